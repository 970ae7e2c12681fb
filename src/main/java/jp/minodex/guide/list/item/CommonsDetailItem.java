/*
 * Plain holder for one row of a disaster-detail list. type tells which of the other fields a row
 * is meant to carry, such as the URL for a link or an attachment.
 */
package jp.minodex.guide.list.item;

/**
 * One row of a disaster detail: a header, the content, a link or an attachment, told apart by its type.
 */
public class CommonsDetailItem {

    /**
     * Kind of a detail row.
     */
    public enum Type {
        UNKNOWN,
        EVACUATION_HEADER,
        TSUNAMI_HEADER,
        CONTENT,
        OITA_WATERLEVEL_FOOTER,
        LINK,
        ATTACHMENT_IMAGE,
        ATTACHMENT_SOUND
    }

    /**
     * Starts as UNKNOWN, so a row whose type was never set is never null.
     */
    private Type type = Type.UNKNOWN;
    /**
     * Level and category strings are kept exactly as given; nothing here checks them.
     */
    private String level;
    private String category;
    private String subtitle;
    private String body;
    /**
     * False until setJMX is called.
     */
    private boolean isJMX;
    /**
     * Null for rows that carry no link or attachment, unless set.
     */
    private String url;

    /** @return the row's kind */
    public Type getType() {
        return this.type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /** @return the feed level, e.g. "300" */
    public String getLevel() {
        return this.level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /** @return the commons category, e.g. "EvacuationOrder" */
    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** @return whether the content comes from JMA (JMX) */
    public boolean isJMX() {
        return this.isJMX;
    }

    public void setJMX(boolean isJMX) {
        this.isJMX = isJMX;
    }

    /** @return the link's or the attachment's URL */
    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
