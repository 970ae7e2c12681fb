/*
 * Draws a floating copy of the current section's header over the rows. After the rows are drawn,
 * dispatchDraw gets the header state of the first visible row, lets the adapter fill the header
 * view, then measures the view to the list's width and lays it out, moving it above the top while
 * the next section arrives. The header is never added as a child view; it is measured, laid out
 * and drawn by hand.
 */
package jp.minodex.core.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for an AmazingAdapter: it draws the header of the section at its top over the rows
 * (pushed up by the next section's first row). Its loading row stays hidden, as the adapters
 * never fetch a next page (see AmazingAdapter).
 */
public class AmazingListView extends ListView {

    private View pinnedHeaderView;
    /**
     * This is reset on every draw, so a stale header is not drawn once the list empties or reaches
     * an untitled section.
     */
    private boolean pinnedHeaderVisible;
    /**
     * This is null when the adapter is not an AmazingAdapter, and then no header is drawn.
     */
    private AmazingAdapter adapter;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        this.pinnedHeaderView = view;
        // The header is drawn over the rows, so the list must not fade its top edge.
        if (view != null) {
            setFadingEdgeLength(0);
        }
        // The header is not a child view, so this only asks for a new measure pass, in which
        // onMeasure sizes the new header.
        requestLayout();
    }

    /**
     * Adds the view, hidden, as the list's last row.
     */
    public void setLoadingView(View view) {
        // The frame stays in the list while the view inside it is hidden, so the view can be shown
        // later without adding a new footer.
        FrameLayout container = new FrameLayout(getContext());
        container.addView(view);
        view.setVisibility(View.GONE);
        // A null data object and false make the footer row unselectable.
        addFooterView(container, null, false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.pinnedHeaderView != null) {
            measurePinnedHeader();
        }
    }

    private void measurePinnedHeader() {
        // The header gets exactly the list's width and whatever height it asks for.
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        this.pinnedHeaderView.measure(widthSpec, heightSpec);
    }

    /**
     * Sets the header up for the first visible row and places it at the given top.
     */
    private void configurePinnedHeader() {
        this.pinnedHeaderVisible = false;
        if (this.pinnedHeaderView == null || this.adapter == null || getChildCount() == 0) {
            return;
        }
        // The list's own header rows come before adapter positions, so they are subtracted; the
        // result is negative while a header row is first on screen.
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        int state = this.adapter.getPinnedHeaderState(position);
        if (state == AmazingAdapter.PINNED_HEADER_GONE) {
            return;
        }
        measurePinnedHeader();
        int height = this.pinnedHeaderView.getMeasuredHeight();
        int top = 0;
        int alpha = 255;
        if (state == AmazingAdapter.PINNED_HEADER_PUSHED_UP) {
            int bottom = getChildAt(0).getBottom();
            if (bottom < height) {
                // For example, a 40 px header over a row whose bottom is at 25 px moves to top
                // -15, and alpha becomes 255 * 25 / 40 = 159.
                top = bottom - height;
                alpha = 255 * (height + top) / height;
            }
        }
        this.adapter.configurePinnedHeader(this.pinnedHeaderView, position, alpha);
        // The header is measured again because the adapter may have changed its text, and with it
        // the height.
        measurePinnedHeader();
        this.pinnedHeaderView.layout(0, top, this.pinnedHeaderView.getMeasuredWidth(), top + this.pinnedHeaderView.getMeasuredHeight());
        this.pinnedHeaderVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first, so the header drawn after them sits on top.
        super.dispatchDraw(canvas);
        configurePinnedHeader();
        if (this.pinnedHeaderVisible) {
            drawChild(canvas, this.pinnedHeaderView, getDrawingTime());
        }
    }
}
