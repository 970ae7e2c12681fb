/*
 * Callback through which an AlertEvent and its Alert reach the screen that presents alerts.
 */
package jp.minodex.java.ui.event;

import jp.minodex.java.ui.model.Alert;

/**
 * Receives the alert events of the screen that presents alerts.
 */
public interface AlertListener {
    void onDispatchEvent(AlertEvent event, Alert alert);
}
