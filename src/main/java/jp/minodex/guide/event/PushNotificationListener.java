package jp.minodex.guide.event;

import jp.minodex.java.util.wrapper.JSONWrapper;

/**
 * Listener of push notifications that PushNotificationDisposer hands on.
 */
public interface PushNotificationListener {
    /**
     * Called with the event to run and the push's content.
     */
    void onDispatchEvent(PushNotificationEvent event, JSONWrapper content);
}
