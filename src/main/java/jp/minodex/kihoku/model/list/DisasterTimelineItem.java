/*
 * Adds a DisasterTimeline reference to the base row; the field is plain and mutable, so it stays
 * null until a caller sets it after building the row.
 */
package jp.minodex.kihoku.model.list;

import jp.minodex.kihoku.model.realm.DisasterTimeline;

/**
 * One row of a timeline list with the stored DisasterTimeline row (its read flag).
 */
public class DisasterTimelineItem extends TimelineItem {

    /**
     * Nothing here ties this entry to the row's node; the caller keeps the two matching.
     */
    private DisasterTimeline disasterTimeline;

    /** The stored row of the same identifier, or null when none is stored yet. */
    public DisasterTimeline getDisasterTimeline() {
        return this.disasterTimeline;
    }

    public void setDisasterTimeline(DisasterTimeline disasterTimeline) {
        this.disasterTimeline = disasterTimeline;
    }
}
