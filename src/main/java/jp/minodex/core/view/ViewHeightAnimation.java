/*
 * applyTransformation sets the layout height from the interpolated time on each frame and requests
 * layout, so the parent re-lays out the view as it grows or shrinks.
 */
package jp.minodex.core.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from one value to another, in px.
 */
public class ViewHeightAnimation extends Animation {

    private final View view;
    private final int fromHeight;
    private final int toHeight;

    public ViewHeightAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: from 0 to 300 at interpolated time 0.5 gives 150; the cast truncates toward
        // zero.
        this.view.getLayoutParams().height = (int) (this.fromHeight + (this.toHeight - this.fromHeight) * interpolatedTime);
        this.view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // True because each frame changes the view's size.
        return true;
    }
}
