/*
 * Each constant carries its own execute. WillPresentAlert builds and shows an AlertDialog from an
 * Alert, and WillHideAlert closes it. Both post their work to the given handler and share the
 * static presentedDialog, so presenting a new alert replaces any dialog still open.
 */
package jp.minodex.java.ui.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.List;

import jp.minodex.java.ui.model.Alert;

/**
 * Presents and hides the one alert dialog shown at a time. Both run on the given handler's
 * thread, the main thread.
 */
public enum AlertEvent {
    WillPresentAlert {
        @Override
        public void execute(final Activity activity, Handler handler, final Alert alert) {
            handler.post(() -> {
                // The previous dialog is closed first, so even a null alert or a finishing
                // activity leaves no dialog behind.
                dismissPresentedDialog();
                if (alert == null || activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(alert.getTitle())
                        .setMessage(alert.getMessage())
                        .setCancelable(false);
                // As on the alerts this mirrors: the first action is the left button and the
                // last the right one; a single action is the right button.
                List<Alert.Action> actions = alert.getActions();
                // Two actions map to negative then positive, and three map to negative, neutral
                // and positive. With no actions the loop adds nothing, and the non-cancelable
                // dialog stays until the next present or hide.
                int[] buttons = actions.size() == 1 ? new int[]{DialogInterface.BUTTON_POSITIVE}
                        : actions.size() == 2 ? new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}
                        : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
                // Actions beyond the third get no button and are never shown.
                for (int index = 0; index < actions.size() && index < buttons.length; index++) {
                    final Alert.Action action = actions.get(index);
                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        // The reference is cleared only for the dialog being clicked, so a click
                        // that reaches an older dialog cannot drop the reference to a newer one.
                        if (presentedDialog == dialog) {
                            presentedDialog = null;
                        }
                        action.perform();
                    };
                    if (buttons[index] == DialogInterface.BUTTON_POSITIVE) {
                        builder.setPositiveButton(action.getTitle(), listener);
                    } else if (buttons[index] == DialogInterface.BUTTON_NEGATIVE) {
                        builder.setNegativeButton(action.getTitle(), listener);
                    } else {
                        builder.setNeutralButton(action.getTitle(), listener);
                    }
                }
                presentedDialog = builder.show();
            });
        }
    },
    WillHideAlert {
        @Override
        public void execute(Activity activity, Handler handler, Alert alert) {
            handler.post(AlertEvent::dismissPresentedDialog);
        }
    };

    /**
     * The dialog on screen, or null.
     */
    private static AlertDialog presentedDialog;

    public abstract void execute(Activity activity, Handler handler, Alert alert);

    private static void dismissPresentedDialog() {
        // isShowing guards against a dialog already closed by its button; the field is cleared
        // either way.
        if (presentedDialog != null && presentedDialog.isShowing()) {
            presentedDialog.dismiss();
        }
        presentedDialog = null;
    }
}
