/*
 * A plain mutable holder with one getter and setter per field and no checks; fields start at 0,
 * null or false, so a new Filter is off until set.
 */
package jp.minodex.core.map;

/**
 * One kind of map pin the user can show or hide: its id (sent to the API), title, image name
 * (drawable "{image}_on" / "{image}_off"), the annotation key of the places it covers, and
 * whether it is on.
 */
public class Filter {

    private int id;
    private String title;
    private String image;
    private String key;
    /**
     * The only field that changes when the user toggles the filter; the drawable suffix _on or
     * _off follows it.
     */
    private boolean on;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isOn() {
        return this.on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
