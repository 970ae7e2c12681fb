/*
 * Makes a ListView report a height equal to the summed heights of its rows plus dividers, instead
 * of the size it is offered. An exact height from the parent is kept unchanged.
 */
package jp.minodex.oita.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MeasuredListView extends ListView {

    /**
     * Only the first 99 rows are measured, so longer adapters are under-sized.
     */
    private static final int MAX_SIZE = 99;

    public MeasuredListView(Context context) {
        super(context);
    }

    public MeasuredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int listViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        int listViewHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (listViewHeightMode == MeasureSpec.EXACTLY) {
            listViewHeight = getMeasuredHeight();
        } else {
            ListAdapter adapter = getAdapter();
            int totalHeight = 0;
            if (adapter != null && !adapter.isEmpty()) {
                int i = 0;
                for (; i < adapter.getCount() && i < MAX_SIZE; i++) {
                    // Passing null asks the adapter for a fresh view each time, so measuring never
                    // reuses list rows.
                    View mView = adapter.getView(i, null, this);
                    if (mView instanceof ViewGroup) {
                        mView.setLayoutParams(new ListView.LayoutParams(
                                ListView.LayoutParams.WRAP_CONTENT,
                                ListView.LayoutParams.WRAP_CONTENT));
                    }
                    // Each row is measured with the list's own specs.
                    mView.measure(widthMeasureSpec, heightMeasureSpec);
                    totalHeight += mView.getMeasuredHeight();
                }
                // Adds one divider per measured row: 3 rows of 40 px with a 2 px divider give 120
                // + 6 = 126.
                totalHeight += getDividerHeight() * i;
            }
            // With AT_MOST the height is capped at the available size
            if (listViewHeightMode != MeasureSpec.AT_MOST || totalHeight <= listViewHeight) {
                listViewHeight = totalHeight;
            }
        }
        setMeasuredDimension(getMeasuredWidth(), listViewHeight);
    }

}
