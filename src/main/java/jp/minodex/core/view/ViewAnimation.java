/*
 * Both transitions run an AlphaAnimation over the system's medium animation time with fill-after
 * on, so the view keeps the end alpha. The out transition leaves visibility unchanged, so a faded
 * view still takes its space in the layout.
 */
package jp.minodex.core.view;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Cross-dissolve transitions of a view.
 */
public class ViewAnimation {

    /**
     * Fades the view in from transparent and leaves it shown.
     */
    public static void transitionCrossDissolveIn(Activity activity, View view, Animation.AnimationListener listener) {
        // Made visible first so that the fade-in is drawn.
        view.setVisibility(View.VISIBLE);
        startAlphaAnimation(activity, view, 0.0f, 1.0f, listener);
    }

    /**
     * Fades the view out; it stays transparent when the animation ends.
     */
    public static void transitionCrossDissolveOut(Activity activity, View view, Animation.AnimationListener listener) {
        startAlphaAnimation(activity, view, 1.0f, 0.0f, listener);
    }

    private static void startAlphaAnimation(Activity activity, View view, float from, float to, Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        // The activity is used only for this resource lookup.
        animation.setDuration(activity.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
