/*
 * All three constructors call setup, which adds one centered, indeterminate ProgressBar and hides
 * the view, so a new indicator stays invisible until start. start and stop only change visibility,
 * so calling either again does no harm.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinning indicator that shows only while started.
 */
public class ActivityIndicatorView extends FrameLayout {

    private ProgressBar progressBar;

    public ActivityIndicatorView(Context context) {
        super(context);
        setup(context);
    }

    public ActivityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ActivityIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup(Context context) {
        this.progressBar = new ProgressBar(context);
        this.progressBar.setIndeterminate(true);
        addView(this.progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The frame and its bar are GONE, so a new indicator takes no space in the layout.
        stop();
    }

    /**
     * Shows the indicator spinning.
     */
    public void start() {
        // Both the bar and its frame are shown, since stop hides both.
        this.progressBar.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /**
     * Hides the indicator.
     */
    public void stop() {
        this.progressBar.setVisibility(GONE);
        setVisibility(GONE);
    }

}
