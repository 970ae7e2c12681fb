package jp.minodex.core.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Sectioned list adapter for AmazingListView: the list pins the header of the section at its top,
 * and asks for the next page when its last row is shown.
 *
 * Paging: page counts from 1; resetPage() and nextPage() keep it in step with what was fetched.
 * Automatic paging starts off, and no adapter here turns it on (URLStringForPage gives the initial
 * geography endpoint back unchanged, so a next page would repeat the first); while on, binding the
 * last row calls onNextPageRequested(page + 1) once and the list shows its loading row until
 * notifyDataSetChanged(). A requested page that brings no new rows ends the paging, and so does a
 * failed fetch or an adapter that does not page.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    public static final String TAG = AmazingAdapter.class.getSimpleName();

    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * Told when a next page is requested and when it has arrived, to show or hide the loading row.
     */
    public interface LoadingListener {
        void onLoadingChanged(boolean loading);
    }

    private int page = 1;
    private boolean hasMorePages;
    private boolean isNextPageRequested;
    private int countAtNextPageRequest;
    private LoadingListener loadingListener;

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
     * Fetches the page. An adapter that does not page keeps this, which ends the paging.
     */
    protected void onNextPageRequested(int nextPageNumber) {
        notifyNoMorePages();
    }

    public void resetPage() {
        this.page = 1;
        setNextPageRequested(false);
    }

    public void nextPage() {
        this.page++;
    }

    /**
     * Sets the listener and tells it at once whether a page is being loaded.
     */
    void setLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
        if (listener != null) {
            listener.onLoadingChanged(this.isNextPageRequested);
        }
    }

    private void setNextPageRequested(boolean requested) {
        this.isNextPageRequested = requested;
        if (this.loadingListener != null) {
            this.loadingListener.onLoadingChanged(requested);
        }
    }

    /**
     * Ends the paging until the next resetPage(), e.g. after a failed fetch.
     */
    protected void notifyNoMorePages() {
        this.hasMorePages = false;
        setNextPageRequested(false);
    }

    @Override
    public void notifyDataSetChanged() {
        // A requested page that brought no rows was the last one.
        if (this.isNextPageRequested) {
            if (getCount() <= this.countAtNextPageRequest) {
                this.hasMorePages = false;
            }
            setNextPageRequested(false);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        if (position == getCount() - 1 && this.hasMorePages && !this.isNextPageRequested) {
            this.countAtNextPageRequest = getCount();
            setNextPageRequested(true);
            onNextPageRequested(this.page + 1);
        }
        return view;
    }
    /**
     * @return whether the pinned header is hidden (no rows, or a section titled "null"), stands at
     * the top, or is pushed up by the next section's first row
     */
    public int getPinnedHeaderState(int position) {
        if (position < 0 || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }
        int section = getSectionForPosition(position);
        Object[] sections = getSections();
        if (section < 0 || section >= sections.length || sections[section] == null || "null".equals(sections[section])) {
            return PINNED_HEADER_GONE;
        }
        if (section + 1 < sections.length && getPositionForSection(section + 1) == position + 1) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }
}
