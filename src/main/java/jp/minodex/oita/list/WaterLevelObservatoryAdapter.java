package jp.minodex.oita.list;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a collapsible tree list. `items` holds every node; `states` holds only the visible
 * rows, in the same order as `items`.
 */
public class WaterLevelObservatoryAdapter extends BaseAdapter {
    static final String TAG = "WaterLevelObservatoryAdapter";
    List<WaterLevelObservatoryItem> items;
    List<WaterLevelObservatoryItemState> states;

    public void setStates(ArrayList<WaterLevelObservatoryItemState> states) {
        this.states = states;
    }

    /**
     * Constructor
     *
     * @param items all items including closed children.
     */
    public WaterLevelObservatoryAdapter(List<WaterLevelObservatoryItem> items) {
        this.items = items;
        this.states = this.filterStates();
    }

    /**
     * Gets the displays item count.
     *
     * @return displays item count.
     */
    @Override
    public int getCount() {
        return this.states.size();
    }

    /**
     * Gets the item includes cell data.
     *
     * @param i index of item
     * @return item includes cell data.
     */
    @Override
    public WaterLevelObservatoryItemState getItem(int i) {
        return this.states.get(i);
    }

    /**
     * Do nothing.
     *
     * @param i index of item
     * @return 0
     */
    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }

    /**
     * Gets the view of cell.
     *
     * @param i index of item
     * @param view convert view (unused)
     * @param viewGroup listview
     * @return cell view
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The convert view is ignored, so the cell generator builds a fresh view for every row the
        // list asks for.
        return this.getItem(i).getView();
    }

    /**
     * Gets the filter object for hierarchical structure.
     *
     * @return filter object.
     */
    public WaterLevelObservatoryFilter getFilter() {
        return new WaterLevelObservatoryFilter();
    }

    /**
     * Gets the filtered items
     *
     * @return filtered items
     */
    public List<WaterLevelObservatoryItemState> filterStates() {
        List<WaterLevelObservatoryItemState> results = new ArrayList<>();
        // A node is listed only if every ancestor up to a root is opened. The output keeps the
        // order of `items`.
        for (WaterLevelObservatoryItemState state: this.items) {
            WaterLevelObservatoryItemState st = state;

            // 親がいないなら登録
            if (st.getParent() == null) results.add(state);
            else {
                // 全ての親が開いているか
                do {
                    st = st.getParent();

                    // これ以上親がいないなら登録
                    if (st == null) {
                        results.add(state);
                        break;
                    }

                    // 閉じている親がいたら登録しない
                    if (!st.isOpened()) break;
                } while (true);
            }
        }

        return results;
    }

    /**
     * Toggle the open/close of cell item by changing value of isOpened
     * Also close children if children's parent has contains clicking item
     *
     * @param index clicked cell's index
     */
    public void toggle(int index) {
        // The index is a position in the visible `states`, not in `items`.
        WaterLevelObservatoryItemState item = this.states.get(index);
        item.toggle();

        // 子供を閉じる
        for (int i=index; i<this.states.size(); i++) {
            if (i == index) continue;

            WaterLevelObservatoryItemState il = this.states.get(i);
            if (il.getParent() != null && il.getParent().equals(item))
                il.close();
        }
    }

    /**
     * toggle() does not rebuild `states`. Call filter() afterwards to refresh the visible rows.
     */
    public class WaterLevelObservatoryFilter {
        /**
         * Does filter items for toggle them.
         */
        public void filter() {
            new AsyncFilter().execute();
        }

        /**
         * Inner class for async filter at off UI thread.
         */
        class AsyncFilter extends AsyncTask<Void, Void, ArrayList<WaterLevelObservatoryItemState>> {

            /**
             * Does actual filter al async.
             *
             * @param voids nothing.
             * @return filterd items.
             */
            @Override
            protected ArrayList<WaterLevelObservatoryItemState> doInBackground(Void... voids) {
                // The cast holds because filterStates() always builds an ArrayList.
                return (ArrayList<WaterLevelObservatoryItemState>) WaterLevelObservatoryAdapter.this.filterStates();
            }

            /**
             * Filtered items on UI thread.
             *
             * @param states filtered items
             */
            @Override
            protected void onPostExecute(ArrayList<WaterLevelObservatoryItemState> states) {
                // The list is swapped and notified together on the UI thread, so the list view
                // never sees a count change without a notification.
                WaterLevelObservatoryAdapter.this.setStates(states);
                WaterLevelObservatoryAdapter.this.notifyDataSetChanged();
            }
        }
    }

}
