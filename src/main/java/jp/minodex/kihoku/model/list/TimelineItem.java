/*
 * Holds the data of one row as three independent mutable fields, and each kind of timeline
 * subclasses it to add its stored record.
 */
package jp.minodex.kihoku.model.list;

import org.json.JSONObject;

/**
 * One row of a timeline list: the response node it shows and that node's text; each kind of
 * timeline adds its stored row (its read flag). A placeholder row has the type "NODATA" and a
 * message as its json.
 */
public class TimelineItem {

    private String type;
    /**
     * This is set separately from node, so nothing here keeps it equal to the node's text; callers
     * keep the two in step.
     */
    private String json;
    private JSONObject node;

    /** "NODATA" marks the placeholder row shown when nothing was fetched. */
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The node's text, or the message of a placeholder row. */
    public String getJson() {
        return this.json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /** The response node the row shows; null on a placeholder row. */
    public JSONObject getNode() {
        return this.node;
    }

    public void setNode(JSONObject node) {
        this.node = node;
    }
}
