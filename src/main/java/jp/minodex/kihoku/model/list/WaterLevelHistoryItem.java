/*
 * Extends the base timeline row with a WaterLevelHistory reference, filled by callers through the
 * setter once the row exists.
 */
package jp.minodex.kihoku.model.list;

import jp.minodex.kihoku.model.realm.WaterLevelHistory;

/**
 * One row of a timeline list with the stored WaterLevelHistory row (its read flag).
 */
public class WaterLevelHistoryItem extends TimelineItem {

    /**
     * Null until set; nothing here checks that the stored history entry matches the row's node.
     */
    private WaterLevelHistory waterLevelHistory;

    /** The stored row of the same identifier, or null when none is stored yet. */
    public WaterLevelHistory getWaterLevelHistory() {
        return this.waterLevelHistory;
    }

    public void setWaterLevelHistory(WaterLevelHistory waterLevelHistory) {
        this.waterLevelHistory = waterLevelHistory;
    }
}
