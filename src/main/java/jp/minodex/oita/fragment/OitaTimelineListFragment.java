/*
 * Shows one page of the timeline as a sectioned AmazingListView with a pinned header, reading its
 * index and title from the arguments. On resume it builds an adapter over the index-th element of
 * NetworkResourceManager.analizedTimelineDataSource. Pull-to-refresh clears the manager's local
 * identifiers and timeline, fetches both in turn, then has the parent OitaTimelineIndexFragment
 * rebuild its pages and return to the page that was showing. Tapping a row opens its detail
 * through MainActivity, marks the Realm DisasterTimeline as read and regenerates the rows, which
 * removes the unread dot and the bold title. Row icons are drawables named after the item's
 * commons_category, shrunk and padded.
 */
package jp.minodex.oita.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.base.CaseFormat;

import icepick.Icepick;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.kihoku.model.list.DisasterTimelineItem;
import jp.minodex.kihoku.model.realm.DisasterTimeline;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class OitaTimelineListFragment extends CoreFragment {

    private static final String TAG = "OitaTimelineListFragment";

    private OitaTimelineListAdapter adapter;

    /**
     * Position of this page in the parent's pager; selects this page's data and is passed on to
     * the detail screen.
     */
    private Integer index = 0;

    public OitaTimelineListFragment() {
        // Required empty public constructor
    }

    public static OitaTimelineListFragment newInstance() {
        OitaTimelineListFragment fragment = new OitaTimelineListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        if (getArguments() != null) {
            // Arguments are read after the Icepick restore, so these values win over any restored
            // ones.
            index = getArguments().getInt("index", 0);
            title = getArguments().getString("title", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.oita_timeline_list_fragment, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        setupList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }


    private void setupList() {
        // The adapter is built only on the first resume, so its rows are the data as it stood
        // then; new data arrives through the new page instances that updatePages creates.
        if (adapter == null) {
            adapter = new OitaTimelineListAdapter(this);
        }
        final SwipeRefreshLayout swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipe_refresh.setOnRefreshListener(() -> {
            // Refresh needs the parent's handler and pager, so outside that parent it only stops
            // the spinner and fetches nothing.
            if (!(getParentFragment() instanceof OitaTimelineIndexFragment)) {
                Log.e(TAG, "setupList: " + "The parent fragment is not an instance of OitaTimelineIndexFragment.");
                swipe_refresh.setRefreshing(false);
                return;
            }
            OitaTimelineIndexFragment oitaTimelineIndexFragment = (OitaTimelineIndexFragment) getParentFragment();
            NetworkResourceManager.getInstance().localIdentifiersDataSource = null;
            NetworkResourceManager.getInstance().timelineDataSource = null;
            // Remembered so the page can be restored after updatePages replaces the pager; while
            // the third tab is showing, finalIndex is 2.
            int index = 0;
            if (oitaTimelineIndexFragment.getPager() != null) {
                index = oitaTimelineIndexFragment.getPager().getCurrentItem();
            }
            final int finalIndex = index;
            // Identifiers are fetched first and then the timeline. The first fetchTimeline
            // callback only stops the spinner. The second also rebuilds the parent's pages and
            // moves back to finalIndex, all posted through the parent's handler.
            NetworkResourceManager.getInstance().fetchLocalIdentifiers(() -> NetworkResourceManager.getInstance().fetchTimeline(() -> oitaTimelineIndexFragment.handler.post(() -> swipe_refresh.setRefreshing(false)), () -> {
                swipe_refresh.setRefreshing(false);
                oitaTimelineIndexFragment.handler.post(() -> {
                    swipe_refresh.setRefreshing(false);
                    oitaTimelineIndexFragment.updatePages();
                    if (oitaTimelineIndexFragment.getPager() != null) {
                        oitaTimelineIndexFragment.getPager().setCurrentItem(finalIndex);
                    }
                });
            }, getContext()));
        });
        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        AmazingListView listView = (AmazingListView) view.findViewById(R.id.listView);
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        listView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, listView, false));
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
    }

    private class OitaTimelineListAdapter extends CoreAdapter {

        /**
         * This page's sections as (section title, items) pairs; stays null when the manager has no
         * entry for index.
         */
        List<Pair<String, List<DisasterTimelineItem>>> analizedTimelineDataSource;

        public OitaTimelineListAdapter(Fragment fragment) {
            super(fragment);
            // If the manager holds fewer lists than index + 1 (two lists with index 2, for
            // example), no rows are generated and the adapter stays empty.
            if (NetworkResourceManager.getInstance().analizedTimelineDataSource.size() < index + 1) {
                return;
            }
            analizedTimelineDataSource = NetworkResourceManager.getInstance().analizedTimelineDataSource.get(index);
            generateDataSource();
            notifyDataSetChanged();
        }

        private void generateDataSource() {
            // Copies each section's items into a new list, so dataSource does not share lists with
            // the manager. If there are no sections, it adds a single section titled "null"
            // holding a NODATA item whose json carries the message.
            dataSource.clear();
            for (Pair<String, List<DisasterTimelineItem>> datum : analizedTimelineDataSource) {
                ArrayList data = new ArrayList<>(datum.second);
                dataSource.add(new Pair<String, List<DisasterTimelineItem>>(datum.first, data));
            }
            if (dataSource.size() <= 0) {
                DisasterTimelineItem item = new DisasterTimelineItem();
                item.setType("NODATA");
                item.setJson("現在取得情報はありません。");
                Pair<String, List<DisasterTimelineItem>> pair = new Pair<String, List<DisasterTimelineItem>>("null", Arrays.asList(item));
                dataSource.add(pair);
            }
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            String[] sections = (String[]) getSections();
            String title = sections[getSectionForPosition(position)];
            TextView headerView = (TextView) header;
            // The placeholder section "null" and a missing title get a transparent background and
            // text. Otherwise alpha << 24 gives black text with that alpha: 255 gives 0xFF000000
            // and 128 gives 0x80000000.
            if (title != null && !title.equals("null")) {
                headerView.setText(title);
                headerView.setBackgroundDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.table_section_view_orange));
                headerView.setPadding(8, 8, 0, 0);
                headerView.setTextColor(alpha << 24);
            } else {
                headerView.setBackgroundColor(0);
                headerView.setTextColor(0);
            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Views are recycled, so the image visibility is set in both branches; convertView may
            // come from the other kind of row.
            if (v == null) {
                v = fragment.getActivity().getLayoutInflater().inflate(R.layout.commons_timeline_cell, null);
            }
            DisasterTimelineItem item = (DisasterTimelineItem) getItem(position);
            // The placeholder row shows its message, hides both images and returns before any
            // click listener is set.
            if (item.getType() != null && item.getType().equals("NODATA")) {
                TextView title = (TextView) v.findViewById(R.id.content_view).findViewById(androidx.media.R.id.title);
                title.setText(item.getJson());
                TextView read = (TextView) v.findViewById(R.id.read);
                read.setText("　");
                ImageView imageView = (ImageView) v.findViewById(androidx.preference.R.id.image);
                imageView.setVisibility(View.GONE);
                ImageView accessory = (ImageView) v.findViewById(R.id.accessory_disclosure_indicator);
                accessory.setVisibility(View.GONE);
                return v;
            }
            TextView title = (TextView) v.findViewById(R.id.content_view).findViewById(androidx.media.R.id.title);
            TextView read = (TextView) v.findViewById(R.id.read);
            read.setText("　");
            ImageView imageView = (ImageView) v.findViewById(androidx.preference.R.id.image);
            // The default icon is set first so it stays if the lookup below throws.
            imageView.setImageBitmap(getImageBitmap(R.drawable.kihoku_commons_default));
            imageView.setVisibility(View.VISIBLE);
            try {
                DisasterTimeline timeline = item.getDisasterTimeline();
                // A row counts as unread only when it has a timeline record whose read flag is
                // false; then it gets the dot and a bold first line. Rows without a record show as
                // read.
                if (timeline != null && !timeline.getRead()) {
                    read.setText("●");
                    title.setText(getStyledTitle(item.getNode().getString("detail_title")));
                } else {
                    title.setText(item.getNode().getString("detail_title"));
                }
                imageView.setImageBitmap(getImageBitmap(item));
            } catch (Exception e) {
                // A missing JSON key or a missing drawable ends up here, leaving the default icon
                // and any title already set.
                Log.e(TAG, "getAmazingView: ", e);
            }
            v.setOnClickListener(view -> selectedAt(position));
            return v;
        }

        private int getImageResourceID(DisasterTimelineItem item) throws Exception {
            String identifier = item.getNode().getString("commons_category");
            // A commons_category of "EvacuationOrder" becomes "kihoku_commons_evacuation_order".
            String filename = "kihoku_commons_" + CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, identifier);
            Log.e(TAG, "getImageResourceID: " + filename);
            if (identifier.equals("EvacuationOrder") || identifier.equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
                // For these two categories the feed level is appended and defaults to 100 when it
                // is absent or null: level 3 gives "kihoku_commons_evacuation_order_3", and no
                // level gives "..._100".
                int feed_level = 100;
                if (item.getNode().has("feed_level") && !item.getNode().isNull("feed_level") && String.valueOf(item.getNode().getInt("feed_level")).length() > 0) {
                    feed_level = item.getNode().getInt("feed_level");
                }
                filename += "_" + feed_level;
            }
            // getIdentifier returns 0 when no drawable has this name, and loading that id below
            // then throws, so the caller's catch keeps the default icon.
            return getResources().getIdentifier(filename, "drawable", getActivity().getPackageName());
        }

        private Bitmap getImageBitmap(DisasterTimelineItem item) throws Exception {
            return getImageBitmap(getImageResourceID(item));
        }

        private Bitmap getImageBitmap(int resourceID) {
            BitmapDrawable scaledImage = (BitmapDrawable) getResources().getDrawable(resourceID);
            return marginAddToBitmap(scaledImage.getBitmap());
        }

        /**
         * Opens the detail screen first, then sets the read flag inside a Realm transaction. It
         * then regenerates the rows and notifies the list, so this row is drawn again without the
         * unread marks. Any failure is only logged.
         */
        private void selectedAt(int position) {
            try {
                // タップしたcellから, データを取得
                DisasterTimelineItem item = (DisasterTimelineItem) getItem(position);
                // Json情報を表示できる形式に変換
                Commons commons = NetworkResourceManager.commonsFromTimlineNode(item.getNode());
                // 遷移
                ((MainActivity) getActivity()).presentCommonsDetail(commons, index, position, OitaTimelineListFragment.this);
                // Realmの値を更新
                DisasterTimeline timeline = item.getDisasterTimeline();
                if (timeline != null) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    timeline.setRead(true);
                    realm.commitTransaction();
                }
                generateDataSource();
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(TAG, "selectedAt: ", e);
            }
        }

    }

    /**
     * Bolds the first line and adds a newline after it; the other lines follow with no separators.
     * "A\nB\nC" becomes bold "A", then "\n", then "BC", and a single line "A" becomes "A\n".
     */
    private CharSequence getStyledTitle(String title) {
        String[] splits = title.split("\n");
        SpannableStringBuilder detail_title = new SpannableStringBuilder();
        int start = 0;
        for (String split : splits) {
            detail_title.append(split);
            if (start == 0) {
                // 最初の行の時に, 適応
                detail_title.setSpan(new StyleSpan(Typeface.BOLD), start, detail_title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                detail_title.append("\n");
            }
            start = detail_title.length();
        }
        return detail_title.subSequence(0, detail_title.length());
    }

    /**
     * Shrinks the bitmap to a third of its size (integer division) and places it 12 px in from
     * each edge of a new ARGB_8888 bitmap. The new bitmap starts fully transparent, so the margin
     * stays clear. A 120×90 bitmap becomes 40×30 on a 64×54 canvas.
     */
    private Bitmap marginAddToBitmap(Bitmap bitmap) {
        final int scale = 3;
        Bitmap scaledImage = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale, false);
        int margin = 12;
        Bitmap marginedImage = Bitmap.createBitmap(scaledImage.getWidth() + margin * 2, scaledImage.getHeight() + margin * 2, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(marginedImage);
        canvas.drawBitmap(scaledImage, margin, margin, paint);
        return marginedImage;
    }
}
