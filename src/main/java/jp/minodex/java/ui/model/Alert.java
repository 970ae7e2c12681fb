/*
 * Plain model of an alert dialog: a title, a message and a Style, plus actions added in button
 * order with addAction. AlertEvent reads it through the getters to build the buttons, and calls
 * Action.perform when a button is clicked.
 */
package jp.minodex.java.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An alert to present: a title, a message and the actions offered as its buttons, in order.
 * AlertEvent.WillPresentAlert shows it.
 */
public class Alert {

    /**
     * Alert is the only value, and AlertEvent does not read the style.
     */
    public enum Style {
        Alert
    }

    /**
     * One button of an alert; its listener runs after the alert is closed by the button.
     */
    public static class Action {

        public interface ActionListener {
            void onAction();
        }

        private final String title;
        private final ActionListener listener;

        public Action(String title, ActionListener listener) {
            this.title = title;
            this.listener = listener;
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Runs the listener, if any.
         */
        public void perform() {
            if (this.listener != null) {
                this.listener.onAction();
            }
        }
    }

    private final String title;
    private final String message;
    private final Style style;
    /**
     * The list starts empty and only grows; its order is the order of the buttons.
     */
    private final List<Action> actions = new ArrayList<>();

    public Alert(String title, String message, Style style) {
        this.title = title;
        this.message = message;
        this.style = style;
    }

    public void addAction(Action action) {
        this.actions.add(action);
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return this.message;
    }

    public Style getStyle() {
        return this.style;
    }

    /**
     * The list itself is returned, so actions added later through addAction also appear in it.
     */
    public List<Action> getActions() {
        return this.actions;
    }
}
