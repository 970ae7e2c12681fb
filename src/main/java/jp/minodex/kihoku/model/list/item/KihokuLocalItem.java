/*
 * Plain holder for one link row, filled field by field through setters by whatever parses the
 * section.
 */
package jp.minodex.kihoku.model.list.item;

/**
 * One link of the local links list: a row of a section's "links" array. A field stays null
 * when the row lacks its key.
 */
public class KihokuLocalItem {

    /**
     * The numeric fields are boxed, but their setters take int and box it, so a numeric field is
     * null exactly when its setter was never called.
     */
    private Integer id;
    private String createdAt;
    private String updatedAt;
    private Integer orderValue;
    private Integer categoryId;
    private String title;
    private String iconUrl;
    private String href;

    /**
     * Takes a primitive, so a caller with a missing key must skip the call rather than pass null;
     * passing a null Integer would fail on unboxing.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setOrderValue(int orderValue) {
        this.orderValue = orderValue;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only title, iconUrl and href can be read back from this class.
     */
    public String getTitle() {
        return this.title;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return this.href;
    }
}
