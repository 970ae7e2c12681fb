/*
 * Extends the base timeline row with a RadioTimeline reference that callers fill after building
 * the row.
 */
package jp.minodex.kihoku.model.list;

import jp.minodex.kihoku.model.realm.RadioTimeline;

/**
 * One row of a timeline list with the stored RadioTimeline row (its read flag).
 */
public class RadioTimelineItem extends TimelineItem {

    /**
     * Null until set; matching it to the row's node is left to the caller.
     */
    private RadioTimeline radioTimeline;

    /** The stored row of the same identifier, or null when none is stored yet. */
    public RadioTimeline getRadioTimeline() {
        return this.radioTimeline;
    }

    public void setRadioTimeline(RadioTimeline radioTimeline) {
        this.radioTimeline = radioTimeline;
    }
}
