/*
 * Sets an activity's status bar to the solid colour R.color.status_bar_default.
 */
package jp.minodex.java.ui.model;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import jp.minodex.java.ui.R;

/**
 * Status bar colouring.
 */
public class StatusBar {

    /**
     * Gives the activity's status bar the library's default colour.
     */
    public static void asignDefaultColor(Activity activity) {
        Window window = activity.getWindow();
        // A translucent status bar would not show the colour, so that flag is cleared.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor only takes effect when the window draws system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_default));
    }
}
