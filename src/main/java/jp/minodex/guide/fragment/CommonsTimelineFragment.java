/*
 * Shows a tabbed timeline of disaster, notification and radio entries, where a radio group picks
 * which of four list views sits in list_layout. Each tab switch drops the attached lists and
 * builds a new AmazingListView with a new adapter. Adapters take their rows from the
 * CommonsManager singleton; if its data is not ready, they show an indicator, ask it to fetch, and
 * call showList again on completion so a new adapter reads the loaded data. Tapping a row pushes a
 * CommonsDetailFragment onto the parent container and sets the row's Realm record to read, which
 * turns off its bullet and bold title on later binds. The notification tabs also download icons on
 * background threads and rebind as each one arrives.
 */
package jp.minodex.guide.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.common.base.CaseFormat;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.kihoku.model.CommonsManager;
import jp.minodex.kihoku.model.list.DisasterTimelineItem;
import jp.minodex.kihoku.model.list.NotificationTimelineItem;
import jp.minodex.kihoku.model.realm.DisasterTimeline;
import jp.minodex.kihoku.model.realm.NotificationTimeline;
import jp.talsaren.pref.bousai.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonsTimelineFragment extends CoreFragment {
    private static final String TAG = "CommonsTimelineFragment";

    /**
     * Each field holds the list most recently built for its tab, or null before that tab is first
     * shown. showList removes every non-null one before adding a new list, so after a tab switch
     * at most one of them is attached to list_layout.
     */
    private AmazingListView disasterListView;
    private AmazingListView notification1ListView;
    private AmazingListView notification2ListView;
    private AmazingListView radioListView;

    /**
     * The tab selector. The id of its checked button is what showList switches on.
     */
    private RadioGroup informationGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.commons_timeline_fragment,null);
        // The starting tab comes from the "timeline_button_id" argument. Without arguments, or
        // without that key, it falls back to the disaster tab.
        int buttonID = R.id.disaster_button;
        if (getArguments() != null) buttonID = getArguments().getInt("timeline_button_id", R.id.disaster_button);
        informationGroup = view.findViewById(R.id.information_group);
        // The button is checked before the listener is registered, so this first check does not
        // fire showList. The list for the starting tab is built once, explicitly, a few steps
        // below.
        informationGroup.check(buttonID);
        informationGroup.setOnCheckedChangeListener( ( RadioGroup group, int checkedId ) -> showList(checkedId));
        setupNavigation();
        // This runs after view is assigned above, because showList and every setup method look up
        // list_layout inside it.
        showList(buttonID);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fills in the navigation bar inside the inflated layout. It sets the title text and wires the
     * left button to the main activity's back handling, with a back label and indicator icon.
     */
    private void setupNavigation(){
        LinearLayout navigationView = (LinearLayout)view.findViewById(jp.minodex.java.ui.R.id.navigation);
        TextView titleTextView = (TextView) ((LinearLayout)navigationView.findViewById(R.id.navigation_title)).findViewById(androidx.media.R.id.title);
        titleTextView.setText(getString(R.string.oita_title_for_disaster_info));
        // This local shadows the fragment's view field. From here on, title and image lookups
        // search the left button, not the whole layout.
        View view = navigationView.findViewById(R.id.left_button);
        view.setOnClickListener((View v) -> AppConfig.getInstance().getMainActivity().onBackPressed());
        TextView titleView = (TextView) view.findViewById(androidx.media.R.id.title);
        titleView.setText(getString(R.string.navigation_back_button_label));
        ImageView image = (ImageView)view.findViewById(androidx.preference.R.id.image);
        image.setImageResource(R.drawable.navigation_back_indicator);
    }

    private void setupList(){
        setupDisasterList();
        setupNotification1List();
        setupNotification2List();
        setupRadioList();
    }

    /**
     * Detaches any existing list and builds only the one for buttonID. For example, switching from
     * notification 1 to the disaster tab removes notification1ListView and adds a new
     * disasterListView. An id matching none of the four cases leaves list_layout empty.
     */
    private void showList(int buttonID){
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_layout);
        if (disasterListView != null) layout.removeView(disasterListView);
        if (notification1ListView != null) layout.removeView(notification1ListView);
        if (notification2ListView != null) layout.removeView(notification2ListView);
        if (radioListView != null) layout.removeView(radioListView);
        switch (buttonID) {
            case R.id.disaster_button:
                setupDisasterList();
                break;
            case R.id.notification1_button:
                setupNotification1List();
                break;
            case R.id.notification2_button:
                setupNotification2List();
                break;
            case R.id.radio_button:
                setupRadioList();
                break;
        }
    }

    /**
     * Builds a new disaster list and attaches it to list_layout at full width and wrap-content
     * height. The three setup methods that follow do the same for their own tab and adapter.
     */
    private void setupDisasterList(){
        // The setup methods are also reached from fetch callbacks through showList. getResources
        // and getActivity need the fragment attached, so a detached fragment returns here without
        // building anything.
        if (!isAdded()) return;
        // The adapter is created first. Its constructor either fills rows at once or starts a
        // fetch that will later rebuild this list through showList.
        CoreAdapter adapter = new CommonsTimelineDisasterAdapter(this);

        Drawable lineDivider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_layout);
        // Removing the previous instance keeps a single disaster list in the layout even when this
        // is called without going through showList.
        if (disasterListView != null) layout.removeView(disasterListView);

        disasterListView = new AmazingListView(getActivity());
        disasterListView.setDivider(lineDivider);
        disasterListView.setDividerHeight(1);
        disasterListView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // The header is inflated with the list as parent only so its layout params resolve.
        // Passing false keeps it out of the list's children, and setPinnedHeaderView takes it
        // instead.
        View pinnedHeaderView = layoutInflater.inflate(R.layout.table_section_view_orange, disasterListView, false);
        disasterListView.setPinnedHeaderView(pinnedHeaderView);
        disasterListView.setItemsCanFocus(true);
        disasterListView.setAdapter(adapter);
        layout.addView(disasterListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void setupNotification1List(){
        if (!isAdded()) return;
        CoreAdapter adapter = new CommonsTimelineNotification1Adapter(this);

        Drawable lineDivider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_layout);
        if (notification1ListView != null) layout.removeView(notification1ListView);

        notification1ListView = new AmazingListView(getActivity());
        notification1ListView.setDivider(lineDivider);
        notification1ListView.setDividerHeight(1);
        notification1ListView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View pinnedHeaderView = layoutInflater.inflate(R.layout.table_section_view_orange, notification1ListView, false);
        notification1ListView.setPinnedHeaderView(pinnedHeaderView);
        notification1ListView.setItemsCanFocus(true);
        notification1ListView.setAdapter(adapter);
        layout.addView(notification1ListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void setupNotification2List(){
        if (!isAdded()) return;
        CoreAdapter adapter = new CommonsTimelineNotification2Adapter(this);

        Drawable lineDivider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_layout);
        if (notification2ListView != null) layout.removeView(notification2ListView);

        notification2ListView = new AmazingListView(getActivity());
        notification2ListView.setDivider(lineDivider);
        notification2ListView.setDividerHeight(1);
        notification2ListView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View pinnedHeaderView = layoutInflater.inflate(R.layout.table_section_view_orange, notification2ListView, false);
        notification2ListView.setPinnedHeaderView(pinnedHeaderView);
        notification2ListView.setItemsCanFocus(true);
        notification2ListView.setAdapter(adapter);
        layout.addView(notification2ListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void setupRadioList(){
        if (!isAdded()) return;
        CoreAdapter adapter = new CommonsTimelineRadioAdapter(this);

        Drawable lineDivider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_layout);
        if (radioListView != null) layout.removeView(radioListView);

        radioListView = new AmazingListView(getActivity());
        radioListView.setDivider(lineDivider);
        radioListView.setDividerHeight(1);
        radioListView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View pinnedHeaderView = layoutInflater.inflate(R.layout.table_section_view_orange, radioListView, false);
        radioListView.setPinnedHeaderView(pinnedHeaderView);
        radioListView.setItemsCanFocus(true);
        radioListView.setAdapter(adapter);
        layout.addView(radioListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Bolds the first line of a title and follows it with a line break. The loop starts with start
     * at 0, so only the first segment gets the span and the "\n". Later segments are appended
     * right after, with start moved past each one. Example: "Alert\nDetails" gives a bold "Alert",
     * a break, then plain "Details".
     */
    private CharSequence getStyledTitle( String title ) {
        String[] components = title.split( "\n" );
        int start = 0;
        String d = "\n";
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for ( String s : components ) {
            sb.append( s );
            if ( start == 0 ) {
                sb.setSpan( new StyleSpan( Typeface.BOLD ), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                sb.append( d );
            }
            start = sb.length();
        }
        CharSequence cs = sb.subSequence( 0, sb.length() );
        return cs;
    }


    /**
     * Shrinks a bitmap to a third of its size and centres it on a transparent ARGB_8888 canvas
     * that is 24 px larger in each dimension. Example: a 96x96 icon becomes 32x32 and is drawn at
     * (12, 12) on a 56x56 bitmap. A source under 3 px on a side scales to 0, which
     * createScaledBitmap rejects with an exception.
     */
    private Bitmap marginAddToBitmap( Bitmap bitmap ) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int margin = 24;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap( bitmap, width/3, height/3, false );
        Bitmap newBitmap = Bitmap.createBitmap( scaledBitmap.getWidth() + margin, scaledBitmap.getHeight() + margin, Bitmap.Config.ARGB_8888 );
        Paint paint = new Paint();
        Canvas canvas = new Canvas( newBitmap );
        canvas.drawBitmap( scaledBitmap, (float) margin/2, (float) margin/2, paint );
        return newBitmap;
    }

    /**
     * Adapter for the disaster tab. Its rows are sections of DisasterTimelineItem taken from
     * CommonsManager's disaster data source.
     */
    private class CommonsTimelineDisasterAdapter extends CoreAdapter {
        public CommonsTimelineDisasterAdapter(Fragment fragment) {
            super(fragment);
            // A non-null data source means a fetch has already completed. Otherwise this adapter
            // fetches, and on success showList replaces it with a new adapter that takes the first
            // branch.
            if (CommonsManager.getInstance().getDisasterDataSource() != null) {
                generateDataSource();
                notifyDataSetChanged();
            } else {
                presentIndicator();
                CommonsManager.getInstance().fetchTimelineWithListener(new CommonsManager.OnFetchedTimelineListener() {
                    @Override
                    public void onSucceeded() {
                        hideIndicator();
                        showList(R.id.disaster_button);
                    }

                    @Override
                    public void onFailed() {
                        hideIndicator();
                        DisasterTimelineItem node = new DisasterTimelineItem();
                        node.setType("NODATA");
                        node.setJson("現在取得情報はありません。");
                        Pair<String, List<DisasterTimelineItem>> mainItem = new Pair<>("null", Arrays.asList(new DisasterTimelineItem[]{node}));
                        dataSource.add(mainItem);
                        notifyDataSetChanged();
                    }
                }, getContext());
            }
        }

        /**
         * Copies every section of the manager's data source into this adapter's dataSource. Each
         * section's list is copied into a new ArrayList, so the adapter's rows do not share list
         * objects with the manager. If there are no sections, a single "null" section holding a
         * NODATA item is added, so the list never shows blank.
         */
        private void generateDataSource(){
            dataSource.clear();
            for (Pair<String, List<DisasterTimelineItem>> item : CommonsManager.getInstance().getDisasterDataSource()) {
                List<DisasterTimelineItem> disasterTimelineItems = new ArrayList<>(item.second);
                dataSource.add(new Pair<>(item.first, disasterTimelineItems));
            }
            if (dataSource.size() <= 0) {
                DisasterTimelineItem node = new DisasterTimelineItem();
                node.setType("NODATA");
                node.setJson("現在取得情報はありません。");
                Pair<String, List<DisasterTimelineItem>> p = new Pair<>("null", Arrays.asList(new DisasterTimelineItem[]{node}));
                dataSource.add(p);
            }
        }

        /**
         * Binds one cell, reusing convertView when given. Placeholder rows show only their text
         * with no image, indicator or click. Real rows show the title and category icon, and a
         * bullet with a bold title when their Realm record is unread.
         */
        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater inflator = fragment.getActivity().getLayoutInflater();
                view = inflator.inflate(R.layout.commons_timeline_cell, null);
            }

            DisasterTimelineItem item = (DisasterTimelineItem) getItem(position);
            if (item.getType() != null && item.getType().equals("NODATA")) {
                View contentView = view.findViewById(R.id.content_view);
                TextView textView = (TextView) contentView.findViewById(androidx.media.R.id.title);
                textView.setText(item.getJson());
                TextView readView = (TextView) view.findViewById(R.id.read);
                readView.setText("　");
                ImageView imageView = (ImageView) view.findViewById(androidx.preference.R.id.image);
                // The NODATA row hides the image and disclosure indicator. The other branch sets
                // the image VISIBLE again, which is needed because recycled cells keep this state.
                imageView.setVisibility(View.GONE);
                ImageView accessoryView = (ImageView) view.findViewById(R.id.accessory_disclosure_indicator);
                accessoryView.setVisibility(View.GONE);
                return view;
            } else {
                View contentView = view.findViewById(R.id.content_view);
                TextView textView = (TextView) contentView.findViewById(androidx.media.R.id.title);
                TextView readView = (TextView) view.findViewById(R.id.read);
                readView.setText("　");
                ImageView imageView = (ImageView) view.findViewById(androidx.preference.R.id.image);
                // The default icon is set before the try block. If any later step throws, such as
                // a missing key or no matching drawable, the cell still shows a valid image.
                imageView.setImageBitmap(getImageBitmap(R.drawable.kihoku_commons_default));
                imageView.setVisibility(View.VISIBLE);

                try {
                    DisasterTimeline disasterTimeline = item.getDisasterTimeline();
                    Log.e(TAG, "getAmazingView: " + ((disasterTimeline == null) ? "null" : "not null"));
                    // A null Realm record is treated as read, so the row gets the plain title and
                    // no bullet.
                    if (disasterTimeline != null && !disasterTimeline.getRead()) {
                        readView.setText("●");
                        textView.setText(getStyledTitle(item.getNode().getString("detail_title")));
                    } else {
                        textView.setText(item.getNode().getString("detail_title"));
                    }

                    imageView.setImageBitmap(getImageBitmap(item));
                } catch (Exception e) {
                    Log.e(TAG, "getAmazingView: ", e);
                }

                // The listener captures this bind's position, so a recycled cell always opens the
                // row it currently shows.
                view.setOnClickListener((View v) -> selectedAt(position));

                return view;
            }
        }

        /**
         * Derives a drawable name from commons_category. Guava's LOWER_CAMEL to LOWER_UNDERSCORE
         * turns "EvacuationOrder" into "evacuation_order", giving
         * "kihoku_commons_evacuation_order". For the two listed categories a feed level suffix is
         * added: feed_level 3 gives "..._3", and a missing or null feed_level gives "..._100". If
         * no drawable has that name, getIdentifier returns 0, and the lookup in getImageBitmap
         * then throws.
         */
        private int getImageResourceID(DisasterTimelineItem item) throws Exception {
            String category = item.getNode().getString("commons_category");
            String tmpName = "kihoku_commons_" + CaseFormat.LOWER_CAMEL.to( CaseFormat.LOWER_UNDERSCORE, category );
            String name = tmpName;

            if (category.equals("EvacuationOrder") || category.equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")){
                int feedLevel = 100;
                if ( item.getNode().has( "feed_level" ) && !item.getNode().isNull( "feed_level" )){
                    if (String.valueOf( item.getNode().getInt("feed_level") ).length() > 0) {
                        feedLevel = item.getNode().getInt("feed_level");
                    }
                }
                name = tmpName + "_" + feedLevel;
            }
            return getResources().getIdentifier(name, "drawable", getActivity().getPackageName());
        }

        /**
         * Resolves the item's category icon and returns it with the same margin treatment as the
         * default icon.
         */
        private Bitmap getImageBitmap( DisasterTimelineItem item ) throws Exception {
            return getImageBitmap(getImageResourceID(item));
        }

        private Bitmap getImageBitmap( int id ) {
            // The cast assumes the drawable resource is a bitmap drawable. Vector or other
            // drawable types would throw a ClassCastException here.
            BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(id);
            return marginAddToBitmap(d.getBitmap());
        }

        /**
         * Builds a Commons from the fields present and non-null in the item's JSON, then pushes a
         * detail fragment that receives it under the "commons" key. The Realm record is marked
         * read only after the push succeeds. Any failure, including a parent that is not a
         * BaseContainerFragment, is logged and the row stays unread.
         */
        private void selectedAt(int position) {
            try {
                DisasterTimelineItem item = (DisasterTimelineItem)getItem(position);
                JSONObject node = item.getNode();
                Commons commons = new Commons();
                if (node.has("commons_category") && !node.isNull("commons_category")) commons.setCommons_category(node.getString("commons_category"));
                if (node.has("detail_body") && !node.isNull("detail_body")) commons.setDetail_body(node.getString("detail_body"));
                if (node.has("detail_subtitle") && !node.isNull("detail_subtitle")) commons.setDetail_subtitle(node.getString("detail_subtitle"));
                if (node.has("detail_title") && !node.isNull("detail_title")) commons.setDetail_title(node.getString("detail_title"));
                if (node.has("pn_body") && !node.isNull("pn_body")) commons.setPn_body(node.getString("pn_body"));
                if (node.has("pn_title") && !node.isNull("pn_title")) commons.setPn_title(node.getString("pn_title"));
                if (node.has("feed_level") && !node.isNull("feed_level")) commons.setFeed_level(node.getString("feed_level"));

                Bundle bundle = new Bundle();
                bundle.putParcelable("commons", commons);
                CommonsDetailFragment fragment = new CommonsDetailFragment();
                fragment.setArguments(bundle);
                ((BaseContainerFragment)getParentFragment()).pushFragment(fragment, true);

                DisasterTimeline disasterTimeline = item.getDisasterTimeline();
                if (disasterTimeline != null) {
                    // Realm only allows changes to a managed object inside a write transaction, so
                    // setRead sits between begin and commit.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    disasterTimeline.setRead(true);
                    realm.commitTransaction();
                }

            } catch (Exception e) {
                Log.e(TAG, "selectedAt: ", e );
            }
        }
    }

    /**
     * Notification tab 1 shows items whose information_type id is 1 or 3.
     */
    private class CommonsTimelineNotification1Adapter extends CommonsTimelineNotificationAdapter {
        public CommonsTimelineNotification1Adapter(Fragment fragment) {
            super(fragment);
            // Once the manager reports a finished notification fetch, rows are filtered at once
            // and icon downloads start. Otherwise the fetch callback rebuilds the tab through
            // showList.
            if (CommonsManager.getInstance().isDidFetchNotificationTimeline()) {
                List<Integer> informationTypeIds = new ArrayList<>();
                informationTypeIds.add( 1 );
                informationTypeIds.add( 3 );
                generateDataSource( informationTypeIds );
                notifyDataSetChanged();
                fetchImages();

            } else {
                presentIndicator();
                CommonsManager.getInstance().fetchTimelineForNotificationDataSourceWithListener(() -> {
                    // If the data source is still null, the callback returns early and leaves the
                    // indicator showing.
                    if (CommonsManager.getInstance().getNotificationDataSource() == null) return;
                    hideIndicator();
                    // This call builds the notification 2 list, but the next showList call removes
                    // it again. Only the notification 1 list stays attached.
                    showList(R.id.notification2_button);
                    showList(R.id.notification1_button);
                }, getContext());
            }
        }
    }

    /**
     * Notification tab 2 shows items whose information_type id is 2. Otherwise it mirrors tab 1,
     * including the order of the two showList calls in its callback.
     */
    private class CommonsTimelineNotification2Adapter extends CommonsTimelineNotificationAdapter {
        public CommonsTimelineNotification2Adapter(Fragment fragment) {
            super(fragment);
            if (CommonsManager.getInstance().isDidFetchNotificationTimeline()) {
                List<Integer> informationTypeIds = new ArrayList<>();
                informationTypeIds.add( 2 );
                generateDataSource( informationTypeIds );
                notifyDataSetChanged();
                fetchImages();

            } else {
                presentIndicator();
                CommonsManager.getInstance().fetchTimelineForNotificationDataSourceWithListener(() -> {
                    if (CommonsManager.getInstance().getNotificationDataSource() == null) return;
                    hideIndicator();
                    showList(R.id.notification1_button);
                    showList(R.id.notification2_button);
                }, getContext());
            }
        }
    }

    /**
     * Adapter for the radio tab. It never fetches; it holds one "null" section with a fixed
     * no-data string, and its cells have no click listener.
     */
    private class CommonsTimelineRadioAdapter extends CoreAdapter {
        public CommonsTimelineRadioAdapter(Fragment fragment) {
            super(fragment);
            String node = "現在取得情報はありません。";
            Pair<String, List<String>> mainItem = new Pair<>("null", Arrays.asList(new String[]{node}));
            dataSource.add(mainItem);
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater inflator = fragment.getActivity().getLayoutInflater();
                view = inflator.inflate(R.layout.commons_timeline_cell, null);
            }

            String item = (String) getItem(position);

            View contentView = view.findViewById(R.id.content_view);
            TextView textView = (TextView) contentView.findViewById(androidx.media.R.id.title);
            textView.setText(item);

            TextView readView = (TextView) view.findViewById(R.id.read);
            readView.setText("　");
            ImageView imageView = (ImageView) view.findViewById(androidx.preference.R.id.image);
            imageView.setVisibility(View.GONE);
            ImageView accessoryView = (ImageView) view.findViewById(R.id.accessory_disclosure_indicator);
            accessoryView.setVisibility(View.GONE);

            return view;
        }

    }

    /**
     * Shared base for the notification tabs. It filters items by information_type id, caches
     * downloaded icons by icon_url, and opens a detail view on tap.
     */
    private class CommonsTimelineNotificationAdapter extends CoreAdapter {

        /**
         * Pairs of icon_url path and margin-added bitmap. The list is filled from download threads
         * and read while binding cells to pick each row's icon.
         */
        private List<Pair<String,Bitmap>> images = new ArrayList<>();
        /**
         * Field initializers run after the super constructor and before the subclass constructor
         * body. That order means getResources is used while the adapter is being created, inside
         * an isAdded-guarded setup method.
         */
        private Bitmap defaultIcon = marginAddToBitmap(BitmapFactory.decodeResource(getResources(),(R.drawable.kihoku_info_icon)));

        public CommonsTimelineNotificationAdapter(Fragment fragment) {
            super(fragment);
        }

        /**
         * Gathers distinct icon_url values from every section of the notification data source, not
         * only the rows this tab shows, and downloads them. The labelled continue skips a URL
         * already collected. An item whose JSON read fails is logged and skipped without stopping
         * the scan.
         */
        protected void fetchImages(){
            List<String> urls = new ArrayList<>();
            for ( Pair<String,List<NotificationTimelineItem>> item : CommonsManager.getInstance().getNotificationDataSource()) {
                nextItem:
                for ( NotificationTimelineItem notificationTimelineItem : item.second) {
                    try {
                        if (notificationTimelineItem.getNode().has("information_type") && notificationTimelineItem.getNode().get("information_type") instanceof JSONObject && ((JSONObject) notificationTimelineItem.getNode().get("information_type")).has("icon_url")) {
                            for (String url : urls) {
                                if (url.equals(((JSONObject) notificationTimelineItem.getNode().get("information_type")).getString("icon_url")))
                                    continue nextItem;
                            }
                            urls.add(((JSONObject) notificationTimelineItem.getNode().get("information_type")).getString("icon_url"));
                        }
                    } catch ( JSONException e ){
                        Log.e(TAG, "fetchImages: ", e );
                    }
                }
            }
            fetchImages(urls);
        }

        /**
         * Starts one thread per path. Each thread downloads the asset URL built from that path,
         * adds a margin, and stores the bitmap under the original path, which is the same string
         * getAmazingView compares with icon_url. A failed download is logged, and rows using that
         * icon keep the default.
         */
        protected void fetchImages(List<String> urls){
            for ( String imgPath : urls) {
                String url = URLStringFactory.URLForAssetsWithPath(imgPath);
                Log.e(TAG, "fetchImages: " + url );
                new Thread(() -> {
                    try {
                        Bitmap img = HttpClient.getImage( url );
                        Pair<String,Bitmap> pair = new Pair<>(imgPath, marginAddToBitmap( img ));
                        images.add(pair);
                        // The data-set change is posted through handler instead of being called on
                        // the download thread.
                        handler.post( () -> {
                            notifyDataSetChanged();
                        } );
                    } catch (Exception e) {
                        Log.e(TAG, "fetchImages: ", e );
                    }
                }).start();
            }
        }

        /**
         * Rebuilds dataSource, keeping in each section only items whose information_type.id is in
         * informationTypeIds. Sections with no matches are dropped. Example with ids [1, 3]: an
         * item with id 3 is kept and one with id 2 is skipped. If no section survives, a single
         * NODATA placeholder section is added.
         */
        protected void generateDataSource( List<Integer> informationTypeIds ){
            dataSource.clear();
            for ( Pair<String,List<NotificationTimelineItem>> item : CommonsManager.getInstance().getNotificationDataSource()) {
                List<NotificationTimelineItem> notificationTimelineItems = new ArrayList<>();
                nextItem:
                for ( NotificationTimelineItem notificationTimelineItem : item.second) {
                    // Items without an information_type, or without an id inside it, are skipped
                    // silently. A JSONException while reading the id is logged, and the item is
                    // left out.
                    if (!notificationTimelineItem.getNode().has("information_type")) continue;
                    try {
                        JSONObject o = ((JSONObject) notificationTimelineItem.getNode().get("information_type"));
                        if (!o.has("id")) continue;
                        for ( Integer informationTypeId : informationTypeIds) {
                            if (o.getInt("id") == informationTypeId) {
                                notificationTimelineItems.add(notificationTimelineItem);
                                // Once an id matches, the labelled continue moves to the next
                                // item. An item is therefore added at most once, even if
                                // informationTypeIds holds the same id twice.
                                continue nextItem;
                            }
                        }
                    } catch ( JSONException e ) {
                        Log.e(TAG, "generateDataSource: ", e );
                    }
                }
                if (notificationTimelineItems.size() > 0)
                    dataSource.add(new Pair<>(item.first, notificationTimelineItems ));
            }
            if (dataSource.size() <= 0) {
                NotificationTimelineItem node = new NotificationTimelineItem();
                node.setType("NODATA");
                node.setJson("現在取得情報はありません。");
                Pair<String, List<NotificationTimelineItem>> p = new Pair<>("null", Arrays.asList(new NotificationTimelineItem[]{node}));
                dataSource.add(p);
            }
        }

        /**
         * Binds one notification cell the same way the disaster adapter does. The title comes from
         * the "title" key, or is empty if that key is missing. The icon is the cached download for
         * the item's icon_url if it has arrived, otherwise defaultIcon.
         */
        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater inflator = fragment.getActivity().getLayoutInflater();
                view = inflator.inflate(R.layout.commons_timeline_cell, null);
            }

            NotificationTimelineItem item = (NotificationTimelineItem) getItem(position);
            if (item.getType() != null && item.getType().equals("NODATA")) {
                View contentView = view.findViewById(R.id.content_view);
                TextView textView = (TextView) contentView.findViewById(androidx.media.R.id.title);
                textView.setText(item.getJson());
                TextView readView = (TextView) view.findViewById(R.id.read);
                readView.setText("　");
                ImageView imageView = (ImageView) view.findViewById(androidx.preference.R.id.image);
                imageView.setVisibility(View.GONE);
                ImageView accessoryView = (ImageView) view.findViewById(R.id.accessory_disclosure_indicator);
                accessoryView.setVisibility(View.GONE);
                return view;
            } else {
                View contentView = view.findViewById(R.id.content_view);
                TextView textView = (TextView) contentView.findViewById(androidx.media.R.id.title);
                TextView readView = (TextView) view.findViewById(R.id.read);
                readView.setText("　");
                ImageView imageView = (ImageView) view.findViewById(androidx.preference.R.id.image);
                // defaultIcon is set first so that a recycled cell never keeps a previous row's
                // icon before the matching download is found.
                imageView.setImageBitmap(defaultIcon);
                imageView.setVisibility(View.VISIBLE);


                try {
                    NotificationTimeline notificationTimeline = item.getNotificationTimeline();
                    Log.e(TAG, "getAmazingView: " + ((notificationTimeline == null) ? "null" : "not null"));
                    String titleStr = "";
                    if (item.getNode().has("title"))
                        titleStr = item.getNode().getString("title");
                    if (notificationTimeline != null && !notificationTimeline.getRead()) {
                        readView.setText("●");
                        textView.setText(getStyledTitle(titleStr));
                    } else {
                        textView.setText(titleStr);
                    }

                    // A linear search through the downloaded icons. Until the icon for this row
                    // arrives, no pair matches and the default stays. The next rebind after each
                    // download picks it up.
                    for (Pair<String, Bitmap> image : images) {
                        if (item.getNode().has("information_type") && item.getNode().get("information_type") instanceof JSONObject && ((JSONObject) item.getNode().get("information_type")).has("icon_url") && image.first.equals(((JSONObject) item.getNode().get("information_type")).getString("icon_url"))) {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(image.second);
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getAmazingView: ", e);
                }

                view.setOnClickListener((View v) -> selectedAt(position));


                return view;
            }
        }

        /**
         * Maps the notification JSON onto Commons: body becomes detail_body, subtitle becomes
         * detail_subtitle, and title fills both detail_title and pn_title. It then pushes the
         * detail fragment and marks the Realm record read, like the disaster adapter. Exceptions
         * are logged and leave the record unread.
         */
        protected void selectedAt(int position) {
            try {
                NotificationTimelineItem item = (NotificationTimelineItem)getItem(position);
                JSONObject node = item.getNode();
                Commons commons = new Commons();
                if (node.has("body") && !node.isNull("body")) commons.setDetail_body(node.getString("body"));
                if (node.has("subtitle") && !node.isNull("subtitle")) commons.setDetail_subtitle(node.getString("subtitle"));
                if (node.has("title") && !node.isNull("title")) {commons.setDetail_title(node.getString("title"));commons.setPn_title(node.getString("title"));}

                Bundle bundle = new Bundle();
                bundle.putParcelable("commons", commons);
                CommonsDetailFragment fragment = new CommonsDetailFragment();
                fragment.setArguments(bundle);
                ((BaseContainerFragment)getParentFragment()).pushFragment(fragment, true);

                NotificationTimeline notificationTimeline = item.getNotificationTimeline();
                if (notificationTimeline != null) {
                    // Setting the read flag needs a write transaction on the managed Realm object.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    notificationTimeline.setRead(true);
                    realm.commitTransaction();
                }

            } catch (Exception e) {
                Log.e(TAG, "selectedAt: ", e );
            }
        }
    }
}
