/*
 * Shows a horizontally scrolling row of text tabs for an OitaPager and keeps it in step with the
 * pager. setViewPager builds one TextView per adapter page into an inner LinearLayout and
 * registers a page listener, so it needs the adapter set beforehand. Taps, swipes and
 * setSelectedPosition all lead into select. select records selectedPosition, recolours the tabs,
 * scrolls the chosen tab toward the centre and invalidates, so onDraw paints the bar under the tab
 * at selectedPosition.
 */
package jp.minodex.oita.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Scrolling tab strip over an OitaPager: one tab per page, titled by the adapter's page title.
 * Tapping a tab shows its page, and the selected tab is drawn bold with a bar beneath it.
 */
public class OitaPagerTab extends HorizontalScrollView {

    private static final int SELECTED_COLOR = Color.rgb(0x1A, 0x4D, 0x8F);
    private static final int UNSELECTED_COLOR = Color.rgb(0x66, 0x66, 0x66);

    /**
     * This is the scroll view's only child, and each child's index equals its page position.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private OitaPager pager;
    /**
     * Read when tabs are built, so setting it before setViewPager also takes effect.
     */
    private boolean allCaps = true;
    private int selectedPosition = 0;

    public OitaPagerTab(Context context) {
        this(context, null);
    }

    public OitaPagerTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the container to the full width when the tabs are narrower, so their weights
        // spread them across it.
        this.setFillViewport(true);
        this.setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips its own onDraw by default, and the indicator bar depends on it
        // running.
        this.setWillNotDraw(false);
        this.tabsContainer = new LinearLayout(context);
        this.tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(this.tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.indicatorPaint.setColor(SELECTED_COLOR);
    }

    /**
     * Whether tab titles are shown in capitals. Applies to the tabs built afterwards and to the
     * current ones.
     */
    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        // The cast holds because setViewPager adds only TextViews.
        for (int i = 0; i < this.tabsContainer.getChildCount(); i++) {
            ((TextView) this.tabsContainer.getChildAt(i)).setAllCaps(allCaps);
        }
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager's page changes.
     */
    public void setViewPager(OitaPager pager) {
        this.pager = pager;
        // Swipes reach select through this listener, so callers need not forward page changes.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Old tabs are removed so that a repeated call rebuilds the row instead of appending to
        // it.
        this.tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // Without an adapter no tabs are built, and select then has nothing to mark.
        int count = adapter != null ? adapter.getCount() : 0;
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(this.getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setAllCaps(this.allCaps);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            // A tap only changes the pager. The page listener then calls select, so taps and
            // swipes share one path.
            tab.setOnClickListener((View v) -> this.pager.setCurrentItem(position));
            // Weight 1 on a wrap-content width shares any leftover width equally. When the tabs
            // are too wide to fit, the strip scrolls instead.
            this.tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        }
        this.select(pager.getCurrentItem());
    }

    /**
     * Shows the page at position, when the pager has it, and marks its tab.
     */
    public void setSelectedPosition(int position) {
        // A position out of range, or a missing pager or adapter, skips the page change.
        if (this.pager != null && this.pager.getAdapter() != null && position >= 0 && position < this.pager.getAdapter().getCount()) {
            this.pager.setCurrentItem(position, false);
        }
        // The mark follows the pager's actual page, so an out-of-range request re-marks the
        // current page. Without a pager, the requested position is used as given.
        this.select(this.pager != null ? this.pager.getCurrentItem() : position);
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    private void select(int position) {
        this.selectedPosition = position;
        for (int i = 0; i < this.tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) this.tabsContainer.getChildAt(i);
            tab.setTextColor(i == position ? SELECTED_COLOR : UNSELECTED_COLOR);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        View tab = this.tabsContainer.getChildAt(position);
        if (tab != null) {
            // Posted so that layout has set the tab's left edge and width. For example, a tab at
            // left 500, 100 wide, in a 400-wide strip scrolls to 500 - 150 = 350. Targets below 0
            // are clamped to 0.
            this.post(() -> this.smoothScrollTo(Math.max(0, tab.getLeft() - (this.getWidth() - tab.getWidth()) / 2), 0));
        }
        // Forces onDraw to move the bar.
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = this.tabsContainer.getChildAt(this.selectedPosition);
        // An index with no tab, as before any tabs are built, draws no bar.
        if (tab == null) {
            return;
        }
        // The bar is 3dp tall along the bottom edge, spanning the selected tab's left and right
        // edges.
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics());
        canvas.drawRect(tab.getLeft(), this.getHeight() - height, tab.getRight(), this.getHeight(), this.indicatorPaint);
    }
}
