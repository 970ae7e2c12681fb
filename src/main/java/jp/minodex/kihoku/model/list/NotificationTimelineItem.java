/*
 * Extends the base timeline row with one NotificationTimeline reference that callers fill through
 * the setter after the row itself is built.
 */
package jp.minodex.kihoku.model.list;

import jp.minodex.kihoku.model.realm.NotificationTimeline;

/**
 * One row of a timeline list with the stored NotificationTimeline row (its read flag).
 */
public class NotificationTimelineItem extends TimelineItem {

    /**
     * Null until set; nothing in this class checks that the stored entry has the same identifier
     * as the row's node.
     */
    private NotificationTimeline notificationTimeline;

    /** The stored row of the same identifier, or null when none is stored yet. */
    public NotificationTimeline getNotificationTimeline() {
        return this.notificationTimeline;
    }

    public void setNotificationTimeline(NotificationTimeline notificationTimeline) {
        this.notificationTimeline = notificationTimeline;
    }
}
