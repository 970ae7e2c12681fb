/*
 * Adds section headers to a section-indexed adapter. getView is final: it asks the subclass for
 * the row, then shows the row's section view only on the first row of a titled section.
 * getPinnedHeaderState tells AmazingListView whether to draw the floating header and whether the
 * next section is pushing it up. Subclasses supply the count, the sections and the mappings
 * between positions and sections.
 */
package jp.minodex.core.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Sectioned list adapter for AmazingListView: the list pins the header of the section at its top.
 *
 * Paging: the adapters call resetPage() and nextPage() and fetch a page in onNextPageRequested(),
 * but the list never asks for a next page, so those hooks hold nothing: no adapter here turns
 * automatic paging on (URLStringForPage gives the initial geography endpoint back unchanged, so a
 * next page would repeat the first).
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    public static final String TAG = AmazingAdapter.class.getSimpleName();

    /**
     * These are returned by getPinnedHeaderState; AmazingListView draws nothing for GONE and
     * slides the header up for PUSHED_UP.
     */
    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * Binds the row at the position.
     */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * Sets up the pinned header for the section of the row at the position.
     * @param alpha 255 when the header stands at the top, less while the next header pushes it up
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    /**
     * Fetches the page; an adapter that does not page keeps this.
     */
    protected void onNextPageRequested(int nextPageNumber) {
    }

    public void resetPage() {
    }

    public void nextPage() {
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        // A row is the first of its section when its section starts at its own position. With
        // sections of 3 and 2 rows, position 3 maps to section 1, which starts at 3, so that row
        // gets a header, while position 4 does not.
        bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
        return view;
    }

    /**
     * Shows the row's section view (R.id.section), set up as the pinned header that covers it, on
     * the first row of a titled section, and hides it on every other row.
     */
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        View section = view.findViewById(jp.minodex.java.ui.R.id.section);
        // Row layouts without a section view are left unchanged.
        if (section == null) {
            return;
        }
        // The header is also hidden for a "null" or missing title, so untitled sections get no
        // inline header.
        boolean shown = displaySectionHeader && getPinnedHeaderState(position) != PINNED_HEADER_GONE;
        section.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            configurePinnedHeader(section, position, 255);
        }
    }

    /**
     * @return whether the pinned header is hidden (no rows, or a section titled "null"), stands at
     * the top, or is pushed up by the next section's first row
     */
    public int getPinnedHeaderState(int position) {
        // AmazingListView passes a negative position while one of its own header rows is first on
        // screen.
        if (position < 0 || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }
        int section = getSectionForPosition(position);
        Object[] sections = getSections();
        if (section < 0 || section >= sections.length || sections[section] == null || "null".equals(sections[section])) {
            return PINNED_HEADER_GONE;
        }
        // The header is pushed up on the last row of a section: with sections of 3 and 2 rows,
        // position 2 is followed by section 1 starting at 3.
        if (section + 1 < sections.length && getPositionForSection(section + 1) == position + 1) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }
}
