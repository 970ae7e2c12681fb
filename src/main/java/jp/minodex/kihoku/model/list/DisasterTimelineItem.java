package jp.minodex.kihoku.model.list;

import jp.minodex.kihoku.model.realm.DisasterTimeline;

import org.json.JSONObject;

/**
 * One row of a timeline list: the stored DisasterTimeline row (its read flag), the response node it shows and
 * that node's text. A placeholder row has the type "NODATA" and a message as its json.
 */
public class DisasterTimelineItem {

    private String type;
    private String json;
    private JSONObject node;
    private DisasterTimeline disasterTimeline;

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

    /** The stored row of the same identifier, or null when none is stored yet. */
    public DisasterTimeline getDisasterTimeline() {
        return this.disasterTimeline;
    }

    public void setDisasterTimeline(DisasterTimeline disasterTimeline) {
        this.disasterTimeline = disasterTimeline;
    }
}
