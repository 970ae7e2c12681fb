/*
 * An ActiveAndroid table model: each public field maps to the column named in its annotation, and
 * every value, coordinates included, is stored as text, so latitude, longitude and altitude must
 * be parsed before use as numbers. The table uses the annotation's name, not the field's, so
 * renaming a field leaves stored data in place.
 */
package jp.minodex.guide.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A place (shelter) stored on the device, copied from the place API's answers and from the legacy database.
 */
@Table(name = "Place")
public class Place extends Model {
    @Column(name = "identifier")
    public String identifier;

    @Column(name = "latitude")
    public String latitude;

    @Column(name = "longitude")
    public String longitude;

    @Column(name = "altitude")
    public String altitude;

    @Column(name = "title")
    public String title;

    @Column(name = "zipCode")
    public String zipCode;

    @Column(name = "address")
    public String address;

    @Column(name = "tel")
    public String tel;

    @Column(name = "facility")
    public String facility;

    @Column(name = "facilityType")
    public String facilityType;

    @Column(name = "href")
    public String href;

    @Column(name = "storm_level")
    public String storm_level;

    /**
     * storm_level and strom_level are separate columns; writing one leaves the other as it is.
     */
    @Column(name = "strom_level")
    public String strom_level;

    @Column(name = "tsunami_level")
    public String tsunami_level;

    @Column(name = "annotationId")
    public String annotationId;

    @Column(name = "annotationImage")
    public String annotationImage;

    @Column(name = "equipment")
    public String equipment;
}
