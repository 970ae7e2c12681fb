/*
 * Only interception changes: touches in the panorama band are not intercepted, so the child gets
 * them, and ScrollView's own handling applies everywhere else, or everywhere when the height is
 * null.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The place screen's scroll view. While a panorama of the given height stands at the top of its
 * content, touches on the panorama are left to it (to look around) instead of scrolling the page.
 */
public class PlaceScrollView extends ScrollView {

    private Integer panoramaViewHeight;

    public PlaceScrollView(Context context) {
        super(context);
    }

    public PlaceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaceScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param panoramaViewHeight the panorama's height in px, or null when there is none
     */
    public void setPanoramaViewHeight(Integer panoramaViewHeight) {
        this.panoramaViewHeight = panoramaViewHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Compares in content coordinates, touch y plus scroll offset: with height 600 and scroll
        // 200, a touch at y 350 is at 550, inside the panorama, and is not intercepted; at y 450
        // it is 650 and the page may scroll.
        if (this.panoramaViewHeight != null && ev.getY() + getScrollY() < this.panoramaViewHeight) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
