/*
 * An ActiveAndroid table model whose two public fields map to the columns URL and result; saving
 * and querying come from Model.
 */
package jp.minodex.guide.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A cached answer of the geography API: the requested URL and the answer's text.
 */
@Table(name = "Geography")
public class Geography extends Model {
    @Column(name = "URL")
    public String URL;

    @Column(name = "result")
    public String result;
}
