/*
 * Shows a confirm with yes and no handlers or an alert with one handler, each with text from a
 * resource id, and hides whichever is shown.
 */
package jp.minodex.core.fragment;

import android.view.View;

/**
 * One confirm or alert overlay at a time over the screen.
 */
public interface OverlayFragmentInterface {
    void presentConfirm(int resourceId, View.OnClickListener yClickListener, View.OnClickListener nClickListener);

    void presentAlert(int resourceId, View.OnClickListener clickListener);

    void hideOverlayView();
}
