/*
 * ActiveAndroid model stored in the "Additional" table, holding a place identifier, a title and a
 * description, plus a column linking each row to a Place record.
 */
package jp.minodex.guide.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Additional")
public class Additional extends Model {
    @Column(name = "placeIdentifier")
    public String placeIdentifier;

    @Column(name = "title")
    public String title;

    @Column(name = "description")
    public String description;

    @Column(name = "place")
    public Place place;
}
