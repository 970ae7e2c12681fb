/*
 * Shows a timeline screen with three tabs chosen through a RadioGroup: disaster entries hosted in
 * a child OitaTimelineIndexFragment, plus radio and water-level history entries shown in
 * AmazingListViews backed by the two inner CoreAdapters. Switching tabs goes through
 * setupSubViews, which records the checked id in selectedIndex, tears down the previous tab's
 * content, builds the new list and then reconfigures the navigation bar's right button for that
 * tab and the device language. The adapters read section lists cached on the
 * NetworkResourceManager singleton and start a fetch when the cache is empty, rebuilding the list
 * from the callback only if the same tab is still selected. Read state lives in Realm objects:
 * tapping a row marks it read, and the "read all" overlay marks every DisasterTimeline,
 * WaterLevelHistory and RadioTimeline read and zeroes the shared unread count.
 */
package jp.minodex.oita.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Attachment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.view.AutoShrinkTextView;
import jp.minodex.kihoku.model.list.RadioTimelineItem;
import jp.minodex.kihoku.model.list.WaterLevelHistoryItem;
import jp.minodex.kihoku.model.realm.DisasterTimeline;
import jp.minodex.kihoku.model.realm.RadioTimeline;
import jp.minodex.kihoku.model.realm.WaterLevelHistory;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * このクラスはタイムラインです:CoreFragment
 */
public class OitaTimelineFragment extends CoreFragment {
    /**
     * Log tag used by every Log.e call in this class and its adapters.
     */
    private final static String TAG = "CommonsTimelineFragment";
    /**
     * Set to true by the doTranslate callback and back to false by undoTranslate or by view
     * creation; decides whether the disaster tab's right button reads as translate or undo.
     */
    public boolean didDisasterTranslate = false;
    /**
     * Holds the checked RadioGroup button id, not a list position; onResume, the read-all handler
     * and both fetch callbacks compare it against the three tab button ids.
     */
    private Integer selectedIndex;
    private RadioGroup informationGroup;
    /**
     * Only attached to list_layout while the radio tab is shown; the field keeps the last instance
     * after it is removed, so code checks selectedIndex before using it.
     */
    private AmazingListView radioListView;
    /**
     * Same lifecycle as radioListView, but for the water-level history tab.
     */
    private AmazingListView waterLevelHistoryListView;
    /**
     * Overlay added to the activity's content frame by presentAlertOfReadAll; null whenever no
     * overlay is showing.
     */
    private LinearLayout alert;
    /**
     * Non-null only while the disaster tab is shown; setupList removes it from the child fragment
     * manager and clears the field before every tab switch.
     */
    private OitaTimelineIndexFragment disasterFragment;

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onCreateView
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fills the inherited view field that every setup method searches with findViewById;
        // inflating without a parent means the root's layout params are not resolved against a
        // container.
        view = inflater.inflate(R.layout.oita_timeline_fragment, null);
        // A recreated view always starts untranslated, so the right button label begins as the
        // translate label.
        didDisasterTranslate = false;
        selectedIndex = R.id.disaster_button;
        if (getArguments() != null) {
            // Callers can open a specific tab through the "timeline_button_id" argument; an id
            // other than the three tab buttons builds no list and leaves the right button
            // untouched.
            selectedIndex = getArguments().getInt("timeline_button_id", R.id.disaster_button);
        }
        informationGroup = view.findViewById(R.id.information_group);
        // The check happens before the listener is set, so it does not trigger setupSubViews; the
        // explicit call below builds the initial tab exactly once.
        informationGroup.check(selectedIndex);
        informationGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Every tab change rebuilds both the list and the navigation bar from scratch.
            OitaTimelineFragment.this.setupSubViews(checkedId);
        });
        setupSubViews(selectedIndex);
        return view;
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the visible adapter when returning to this screen so read marks changed
        // elsewhere (for example by the detail screens) are reflected; the disaster tab is left to
        // its child fragment.
        if (selectedIndex == R.id.radio_button) {
            ((OitaTimelineRadioAdapter) radioListView.getAdapter()).realoadData();
        } else if (selectedIndex == R.id.water_level_history_button) {
            ((OitaTimelineWaterLevelHistoryAdapter) waterLevelHistoryListView.getAdapter()).realoadData();
        }
    }

    /**
     * setupSubViews
     * @param checkedId
     */
    private void setupSubViews(int checkedId) {
        // Must be stored before setupList runs, because the adapter constructors may start a fetch
        // whose callback compares selectedIndex with its own tab id.
        selectedIndex = checkedId;
        // List first, then navigation; setupDisasterNavigation's click handler relies on
        // disasterFragment, which setupList has just recreated.
        this.setupList(checkedId);
        this.setupNavigation(checkedId);
    }

    /**
     * setupNavigation
     * @param checkedId
     */
    private void setupNavigation(int checkedId) {
        // The navigation bar is looked up again on each call rather than cached, using an id from
        // another R class.
        LinearLayout navigationView = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);
        TextView titleView = navigationView.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title);
        // The title is the same for all three tabs; only the right button differs per tab.
        titleView.setText(getString(R.string.oita_title_for_disaster_info));
        View btn = navigationView.findViewById(R.id.left_button);
        // Back simply forwards to the main activity's back handling.
        btn.setOnClickListener(view -> AppConfig.getInstance().getMainActivity().onBackPressed());

        TextView label = btn.findViewById(androidx.media.R.id.title);
        label.setText(getString(R.string.navigation_back_button_label));
        ImageView imageView = btn.findViewById(androidx.preference.R.id.image);
        imageView.setImageResource(R.drawable.navigation_back_indicator);
        // Each tab branch configures the shared right button; since no branch resets it first, any
        // property a branch does not set keeps its value from the previous tab.
        if (checkedId == R.id.disaster_button) {
            this.setupDisasterNavigation();
        } else if (checkedId == R.id.radio_button) {
            this.setupRadioNavigation();
        } else if (checkedId == R.id.water_level_history_button) {
            this.setupWaterLevelHistoryNavigation();
        }
    }

    /**
     * setupDisasterNavigation
     */
    private void setupDisasterNavigation() {
        // Fetches the same right button the other tabs use and makes it visible for this tab.
        LinearLayout navigationView = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);
        View btn = navigationView.findViewById(R.id.right_button);
        btn.setVisibility(View.VISIBLE);
        // The language is checked at click time: in Japanese the button opens the read-all
        // overlay, otherwise it toggles translation of the disaster entries.
        btn.setOnClickListener(view -> {
            if (AppUtil.isJapanese()) {
                this.presentAlertOfReadAll();
            } else {
                if (didDisasterTranslate) {
                    // The callback flips the flag and reruns setupSubViews, which replaces the
                    // child fragment with a new one and relabels the button from the updated flag.
                    disasterFragment.undoTranslate(() -> {
                        didDisasterTranslate = false;
                        this.setupSubViews(R.id.disaster_button);
                    });
                } else {
                    disasterFragment.doTranslate(() -> {
                        didDisasterTranslate = true;
                        this.setupSubViews(R.id.disaster_button);
                    });
                }
            }
        });
        // In Japanese the icon is hidden and the label shows the read-all text; in other languages
        // the label shows translate or undo depending on didDisasterTranslate.
        if (AppUtil.isJapanese()) {
            ((ImageView) btn.findViewById(androidx.preference.R.id.image)).setVisibility(View.GONE);
            AutoShrinkTextView label = btn.findViewById(androidx.media.R.id.title);
            label.setText(getString(R.string.title_for_bar_button_item_of_read_all));
            label.setVisibility(View.VISIBLE);
        } else {
            TextView label = btn.findViewById(androidx.media.R.id.title);
            label.setText(getString(R.string.translate_do_button));
            // Overrides the translate label just set, e.g. after a successful doTranslate the
            // button offers undo.
            if (didDisasterTranslate) {
                label.setText(getString(R.string.translate_undo_button));
            }
        }
    }

    /**
     * setupWaterLevelHistoryNavigation
     */
    private void setupWaterLevelHistoryNavigation() {
        LinearLayout navigationView = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);
        View btn = navigationView.findViewById(R.id.right_button);
        btn.setVisibility(View.VISIBLE);
        // Only Japanese gets a working read-all button here; for other languages the button ends
        // up GONE, overriding the VISIBLE set just above.
        if (AppUtil.isJapanese()) {
            btn.setOnClickListener(view -> this.presentAlertOfReadAll());
            ((ImageView) btn.findViewById(androidx.preference.R.id.image)).setVisibility(View.GONE);
            AutoShrinkTextView label = btn.findViewById(androidx.media.R.id.title);
            label.setText(getString(R.string.title_for_bar_button_item_of_read_all));
            label.setVisibility(View.VISIBLE);
        } else {
            btn.setOnClickListener(view -> {
                if (AppUtil.isJapanese()) {
                    this.presentAlertOfReadAll();
                }
            });
            // Hidden in non-Japanese languages, so this tab has no right-button action there.
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * setupRadioNavigation
     */
    private void setupRadioNavigation() {
        LinearLayout navigationView = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);
        View btn = navigationView.findViewById(R.id.right_button);
        btn.setVisibility(View.VISIBLE);
        // Same rule as the water-level tab: read-all button in Japanese, hidden button otherwise.
        if (AppUtil.isJapanese()) {
            btn.setOnClickListener(view -> this.presentAlertOfReadAll());
            ((ImageView) btn.findViewById(androidx.preference.R.id.image)).setVisibility(View.GONE);
            AutoShrinkTextView label = btn.findViewById(androidx.media.R.id.title);
            label.setText(getString(R.string.title_for_bar_button_item_of_read_all));
            label.setVisibility(View.VISIBLE);
        } else {
            btn.setOnClickListener(view -> {
                if (AppUtil.isJapanese()) {
                    this.presentAlertOfReadAll();
                }
            });
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * setupList
     * @param checkedId
     */
    private void setupList(int checkedId) {
        // All three kinds of tab content are removed before anything is added, so list_layout only
        // ever holds the content of one tab.
        LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        if (disasterFragment != null) {
            // commit is asynchronous, but transactions run in commit order, so this removal is
            // executed before the add that setupDisasterList commits afterwards.
            getChildFragmentManager().beginTransaction().remove(disasterFragment).commit();
            disasterFragment = null;
        }
        if (waterLevelHistoryListView != null) {
            // The field is not cleared after removal; setupWaterLevelHistoryList replaces it when
            // this tab is rebuilt.
            listLayout.removeView(waterLevelHistoryListView);
        }
        if (radioListView != null) {
            listLayout.removeView(radioListView);
        }
        // Unknown ids fall through, leaving list_layout empty.
        if (checkedId == R.id.disaster_button) {
            this.setupDisasterList();
        } else if (checkedId == R.id.radio_button) {
            this.setupRadioList();
        } else if (checkedId == R.id.water_level_history_button) {
            this.setupWaterLevelHistoryList();
        }
    }

    /**
     * setupDisasterList
     */
    private void setupDisasterList() {
        // When the fragment is not attached, the child fragment manager and resources are not used
        // and the tab stays empty.
        if (!isAdded()) {
            return;
        }
        // After setupList the field is always null here, so each visit to the disaster tab gets a
        // new child fragment.
        if (disasterFragment == null) {
            this.disasterFragment = new OitaTimelineIndexFragment();
        }
        // Adds the child fragment into list_layout, the same container the list views use.
        getChildFragmentManager().beginTransaction().add(R.id.list_layout, disasterFragment).commit();
    }

    /**
     * setupWaterLevelHistoryList
     */
    private void setupWaterLevelHistoryList() {
        if (!isAdded()) {
            return;
        }
        LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        // Also covers calls that do not go through setupList, such as a direct rebuild.
        if (waterLevelHistoryListView != null) {
            listLayout.removeView(waterLevelHistoryListView);
        }
        // Created before the list view; its constructor either copies cached data at once or
        // starts a fetch whose callback calls setupList again.
        OitaTimelineWaterLevelHistoryAdapter adapter = new OitaTimelineWaterLevelHistoryAdapter(this);

        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        waterLevelHistoryListView = new AmazingListView(getActivity());
        waterLevelHistoryListView.setDivider(divider);
        // One pixel high, light gray divider between rows.
        waterLevelHistoryListView.setDividerHeight(1);
        waterLevelHistoryListView.setLoadingView(getActivity().getLayoutInflater()
                .inflate(R.layout.table_cell_loading_view, null));

        // Inflated with the list as parent only to resolve layout params; false keeps it from
        // being attached as a child.
        waterLevelHistoryListView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
                R.layout.table_section_view_orange, waterLevelHistoryListView, false));
        waterLevelHistoryListView.setItemsCanFocus(true);
        waterLevelHistoryListView.setAdapter(adapter);
        // Full width, height wrapping the content inside list_layout.
        listLayout.addView(waterLevelHistoryListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * setupRadioList
     */
    private void setupRadioList() {
        if (!isAdded()) {
            return;
        }
        LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        if (radioListView != null) {
            listLayout.removeView(radioListView);
        }
        OitaTimelineRadioAdapter adapter = new OitaTimelineRadioAdapter(this);
        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        radioListView = new AmazingListView(getActivity());
        radioListView.setDivider(divider);
        radioListView.setDividerHeight(1);
        radioListView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));

        radioListView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
                R.layout.table_section_view_orange, radioListView, false));
        radioListView.setItemsCanFocus(true);
        radioListView.setAdapter(adapter);
        listLayout.addView(radioListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * hideAlert
     */
    private void hideAlert() {
        // The soft keyboard is hidden first, even when no overlay is present.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (alert == null) {
            return;
        }
        // The overlay was attached to the activity's content frame, so it is detached from there
        // rather than from this fragment's view.
        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        if (frameLayout != null) {
            frameLayout.removeView(alert);
        }
        // Clearing the field marks that no overlay is showing, which the null check above relies
        // on next time.
        alert = null;
    }

    /**
     * presentAlertOfReadAll
     */
    private void presentAlertOfReadAll() {
        // The overlay is inflated without a parent; it gets its layout params when added to the
        // content frame below.
        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.alert_of_read_all, null);
        View btn = alert.findViewById(R.id.positive_button);
        // Marks every record of all three timeline types read inside one Realm transaction, so the
        // change is committed together.
        btn.setOnClickListener((view) -> {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            RealmResults<DisasterTimeline> tmlns = realm.where(DisasterTimeline.class).findAll();
            for (DisasterTimeline tmln : tmlns) {
                tmln.setRead(true);
            }
            RealmResults<WaterLevelHistory> histories = realm.where(WaterLevelHistory.class).findAll();
            for (WaterLevelHistory history : histories) {
                history.setRead(true);
            }
            RealmResults<RadioTimeline> radioTimelines = realm.where(RadioTimeline.class).findAll();
            for (RadioTimeline radioTmln : radioTimelines) {
                radioTmln.setRead(true);
            }
            realm.commitTransaction();
            // After the commit, only the currently shown tab is refreshed so its unread marks
            // disappear; other tabs refresh when they are rebuilt.
            if (selectedIndex == R.id.disaster_button) {
                disasterFragment.updatePages();
            } else if (selectedIndex == R.id.radio_button) {
                ((OitaTimelineRadioAdapter) radioListView.getAdapter()).realoadData();
            } else if (selectedIndex == R.id.water_level_history_button) {
                ((OitaTimelineWaterLevelHistoryAdapter) waterLevelHistoryListView.getAdapter()).realoadData();
            }
            // The shared unread counter is set to zero to match the records just marked read.
            NetworkResourceManager.getInstance().timlineUnreadCount = 0;
            this.hideAlert();
        });
        btn = alert.findViewById(R.id.negative_button);
        btn.setOnClickListener((view) -> {
            this.hideAlert();
        });
        // Added on top of the activity's content frame so the overlay covers the whole screen, not
        // just this fragment.
        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        if (frameLayout != null) {
            frameLayout.addView(alert);
        }
    }

    /**
     * getStyledTitle
     */
    private CharSequence getStyledTitle(String str) {
        // Splits on line breaks, bolds the first line and puts one newline after it; later lines
        // are appended with no separator, e.g. "A\nB\nC" becomes "A\nBC" with only "A" bold.
        String[] texts = str.split("\n");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int st = 0;
        for (String text : texts) {
            builder.append(text);
            if (st == 0) {
                StyleSpan bold = new StyleSpan(Typeface.BOLD); // Span to make text bold
                builder.setSpan(bold, st, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append("\n");
            }
            // st holds the builder length at the start of the next line; it is zero only during
            // the first iteration, which is how the first line is singled out.
            st = builder.length();
        }
        // Returns the builder's whole content as a CharSequence that keeps the bold span.
        return builder.subSequence(0, builder.length());
    }

    /**
     * icon margin
     *
     * @param originalIcon
     * @return
     */
    private Bitmap marginAddToBitmap(Bitmap originalIcon) {
        // Shrinks the icon to a third with integer division and nearest-neighbour sampling, e.g.
        // 96x96 becomes 32x32.
        Bitmap icon = Bitmap.createScaledBitmap(
                originalIcon, originalIcon.getWidth() / 3, originalIcon.getHeight() / 3, false);
        int margin = 12;
        // Adds a 12 px border on each side, so a 32x32 icon yields a 56x56 ARGB_8888 bitmap whose
        // border stays transparent.
        Bitmap output = Bitmap.createBitmap(
                icon.getWidth() + margin * 2, icon.getHeight() + margin * 2, Bitmap.Config.ARGB_8888
        );

        Paint paint = new Paint();
        Canvas canvas = new Canvas(output);
        // Drawing at (12, 12) centres the scaled icon inside the border.
        canvas.drawBitmap(icon, margin, margin, paint);
        return output;
    }

    /**
     * Adapter
     */
    private class OitaTimelineWaterLevelHistoryAdapter extends CoreAdapter {
        /**
         * construct
         * @param fragment
         */
        public OitaTimelineWaterLevelHistoryAdapter(Fragment fragment) {
            super(fragment);
            // Cached data is shown at once. Otherwise the indicator is shown and a fetch starts.
            // The callback, posted through handler, hides the indicator and, if data arrived and
            // this tab is still selected, calls setupList. That call replaces this adapter and its
            // list view with new ones built from the now-cached data. Otherwise generateDataSource
            // never runs for this adapter and only the indicator is removed.
            if (NetworkResourceManager.getInstance().waterLevelHistoryDataSource != null) {
                this.generateDataSource();
                this.notifyDataSetChanged();
            } else {
                // The cast requires the owning fragment to be a CoreFragment; here it is always
                // the enclosing OitaTimelineFragment.
                CoreFragment fragment2 = (CoreFragment) fragment;
                fragment2.presentIndicator();
                NetworkResourceManager.getInstance().fetchWaterLevelHistory(fragment.getContext(), () -> {
                    handler.post(() -> {
                        fragment2.hideIndicator();
                        if (NetworkResourceManager.getInstance().waterLevelHistoryDataSource == null
                                || selectedIndex != R.id.water_level_history_button) {
                            return;
                        }
                        setupList(R.id.water_level_history_button);
                    });
                });
            }
        }

        /**
         * generateDataSource
         */
        protected void generateDataSource() {
            // Rebuilds from the shared cache each time; clearing first keeps repeated calls from
            // duplicating sections.
            this.dataSource.clear();
            // With no cache the list shows one section keyed by the string "null" holding a NODATA
            // placeholder, whose json field carries the message that getAmazingView displays.
            if (NetworkResourceManager.getInstance().waterLevelHistoryDataSource == null) {
                WaterLevelHistoryItem emptyItem = new WaterLevelHistoryItem();
                emptyItem.setType("NODATA");
                emptyItem.setJson("現在取得情報はありません。");
                Pair<String, List<WaterLevelHistoryItem>> pair =
                        new Pair<>("null", Arrays.asList(emptyItem));
                this.dataSource.add(pair);
                NetworkResourceManager.getInstance().waterLevelHistoryDataSource = null;
                return;
            }
            List<Pair<String, List<WaterLevelHistoryItem>>> dataSource =
                    NetworkResourceManager.getInstance().waterLevelHistoryDataSource;

            // Copies each section into a new list and skips empty sections while keeping their
            // order, e.g. [("A",[x,y]), ("B",[])] becomes [("A",[x,y])].
            for (Pair<String, List<WaterLevelHistoryItem>> pair : dataSource) {
                List<WaterLevelHistoryItem> newItems = new ArrayList<>();
                for (WaterLevelHistoryItem item : pair.second) {
                    newItems.add(item);
                }
                if (newItems.size() > 0) {
                    this.dataSource.add(new Pair<>(pair.first, newItems));
                }
            }
            // When every section was empty the placeholder is shown and the shared cache is set to
            // null, so the next adapter built starts a fetch instead of reusing the empty cache.
            if (this.dataSource.size() <= 0) {
                WaterLevelHistoryItem emptyItem = new WaterLevelHistoryItem();
                emptyItem.setType("NODATA");
                emptyItem.setJson("現在取得情報はありません。");
                Pair<String, List<WaterLevelHistoryItem>> pair =
                        new Pair<>("null", Arrays.asList(emptyItem));
                this.dataSource.add(pair);
                NetworkResourceManager.getInstance().waterLevelHistoryDataSource = null;
            }
        }

        /**
         * realoadData
         */
        public void realoadData() {
            // Called by onResume and the read-all handler; rereading the cache picks up read flags
            // changed on the Realm objects.
            this.generateDataSource();
            this.notifyDataSetChanged();
        }

        /**
         * getAmazingView
         *
         * @param position
         * @param convertView
         * @param parent
         * @return
         */
        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView when given; cells are otherwise inflated without a parent.
            View cellView = convertView;
            if (cellView == null) {
                LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
                cellView = inflater.inflate(R.layout.commons_timeline_cell, null);
            }
            WaterLevelHistoryItem item;
            item = (WaterLevelHistoryItem) getItem(position);
            // Placeholder rows show only the message, with a blank mark and no icon or disclosure
            // indicator, and get no click listener.
            if (item.getType() != null && item.getType().equals("NODATA")) {
                TextView content = cellView.findViewById(R.id.content_view).findViewById(androidx.media.R.id.title);
                content.setText(item.getJson());
                TextView state = cellView.findViewById(R.id.read);
                state.setText("　");
                cellView.findViewById(androidx.preference.R.id.image).setVisibility(View.GONE);
                cellView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                return cellView;
            }
            TextView content = cellView.findViewById(R.id.content_view).findViewById(androidx.media.R.id.title);
            TextView state = cellView.findViewById(R.id.read);
            // The mark is reset to a blank full-width space before the unread check, since a
            // recycled cell may still show a previous row's mark.
            state.setText("　");
            cellView.findViewById(androidx.preference.R.id.image).setVisibility(View.GONE);
            try {
                String title = "";
                WaterLevelHistory history = item.getWaterLevelHistory();
                Log.e(TAG, "getAmazingView: " + (history == null ? "null" : "not null"));
                Log.e(TAG, "getAmazingView: " + (Looper.myLooper() == Looper.getMainLooper() ? "Main" : "Sub"));
                // A title is built only when pn_title and pn_body are both present, non-null
                // strings; otherwise the cell shows an empty title.
                if (item.getNode().has("pn_title") && !item.getNode().isNull("pn_title") &&
                        item.getNode().get("pn_title") instanceof String &&
                        item.getNode().has("pn_body") && !item.getNode().isNull("pn_body") &&
                        item.getNode().get("pn_body") instanceof String) {
                    // Joined with a newline so getStyledTitle bolds pn_title and appends pn_body
                    // after it.
                    title = String.format(Locale.US, "%s\n%s", item.getNode().getString("pn_title"),
                            item.getNode().getString("pn_body"));
                }
                // Unread rows get the ● mark and a bold first line; read rows and rows without a
                // Realm record show the plain title.
                if (history != null) {
                    if (!history.getRead()) {
                        state.setText("●");
                        content.setText(getStyledTitle(title));
                    } else {
                        content.setText(title);
                    }
                } else {
                    content.setText(title);
                }
            } catch (Exception e) {
                // JSON or rendering errors are only logged; the cell is still returned with
                // whatever was set before the failure.
                Log.e(TAG, "getAmazingView: ", e);
            }
            // Set on every bind so a recycled cell opens the row it currently shows, not the one
            // it was created for.
            cellView.setOnClickListener((view) -> this.selectedAt(position));
            return cellView;
        }

        /**
         * selectedAt
         *
         * @param position
         */
        protected void selectedAt(int position) {
            try {
                WaterLevelHistoryItem item;
                item = (WaterLevelHistoryItem) this.getItem(position);
                JSONObject node = item.getNode();
                Commons commons = new Commons();
                // Each field is copied into Commons only when the key exists and is not JSON null,
                // so absent fields keep Commons' own defaults.
                if (node.has("commons_category") && !node.isNull("commons_category")) {
                    commons.setCommons_category(node.getString("commons_category"));
                }
                if (node.has("pn_title") && !node.isNull("pn_title")) {
                    commons.setPn_title(node.getString("pn_title"));
                }
                if (node.has("pn_body") && !node.isNull("pn_body")) {
                    commons.setPn_body(node.getString("pn_body"));
                }
                if (node.has("detail_title") && !node.isNull("detail_title")) {
                    commons.setDetail_title(node.getString("detail_title"));
                }
                if (node.has("detail_body") && !node.isNull("detail_body")) {
                    commons.setDetail_body(node.getString("detail_body"));
                }
                if (node.has("detail_subtitle") && !node.isNull("detail_subtitle")) {
                    commons.setDetail_subtitle(node.getString("detail_subtitle"));
                }
                if (node.has("feed_level") && !node.isNull("feed_level")) {
                    commons.setFeed_level(node.getString("feed_level"));
                }
                // Only applied when attachments is a JSON array; entries without a url key are
                // skipped, and an entry that is not an object throws and aborts the whole
                // selection in the catch below.
                if (node.has("attachments") && node.get("attachments") instanceof JSONArray) {
                    JSONArray array = node.getJSONArray("attachments");
                    List<Attachment> attachments = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Attachment attachment = new Attachment();
                        if (array.getJSONObject(i).has("url")) {
                            attachment.setUrl(array.getJSONObject(i).getString("url"));
                            attachments.add(attachment);
                        }
                    }
                    commons.setAttachments(attachments);
                }
                // The observatory object is passed on as its JSON text rather than as a parsed
                // object.
                if (node.has("oita_waterlevel_observatory") && node.get("oita_waterlevel_observatory") instanceof JSONObject) {
                    commons.setOita_waterlevel_observatory(node.getJSONObject("oita_waterlevel_observatory").toString());
                }
                // requireActivity throws when the fragment is detached; the catch below then logs
                // and nothing is shown or marked read.
                MainActivity activity = (MainActivity) OitaTimelineFragment.this.requireActivity();
                // The detail screen is presented before the row is marked read, so a failure here
                // leaves the row unread.
                activity.presentWaterLevelHistoryDetail(commons, position);
                WaterLevelHistory history = item.getWaterLevelHistory();
                if (history != null) {
                    // The Realm record is changed inside a transaction on the default instance.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    history.setRead(true);
                    realm.commitTransaction();
                }
                // Regenerated right away so the ● mark is gone when the user comes back to the
                // list.
                this.generateDataSource();
                this.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(TAG, "selectedAt: ", e);
            }
        }
    }

    /**
     * Adapter
     */
    private class OitaTimelineRadioAdapter extends CoreAdapter {
        /**
         * Built once per adapter instance during construction: the audio icon scaled and padded by
         * marginAddToBitmap, then reused for every row.
         */
        private Bitmap defaultIcon = OitaTimelineFragment.this.marginAddToBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.kihoku_commons_audio));

        /**
         * construct
         * @param fragment
         */
        public OitaTimelineRadioAdapter(Fragment fragment) {
            super(fragment);
            // Same cache-or-fetch flow as the water-level adapter, using the radio cache and the
            // radio tab id.
            if (NetworkResourceManager.getInstance().radioDataSource != null) {
                this.generateDataSource();
                this.notifyDataSetChanged();
            } else {
                CoreFragment fragment2 = (CoreFragment) fragment;
                fragment2.presentIndicator();
                // This fetch takes the callback first and the activity second; the callback
                // rebuilds the radio tab only if data arrived and the radio tab is still selected.
                NetworkResourceManager.getInstance().fetchRadioTimelineDataSource(() -> {
                    handler.post(() -> {
                        fragment2.hideIndicator();
                        if (NetworkResourceManager.getInstance().radioDataSource == null
                                || selectedIndex != R.id.radio_button) {
                            return;
                        }
                        setupList(R.id.radio_button);
                    });
                }, fragment.getActivity());
            }
        }

        /**
         * generateDataSource
         */
        protected void generateDataSource() {
            // Same rules as the water-level adapter: a "null"-keyed NODATA placeholder when the
            // cache is missing.
            this.dataSource.clear();
            if (NetworkResourceManager.getInstance().radioDataSource == null) {
                RadioTimelineItem emptyItem = new RadioTimelineItem();
                emptyItem.setType("NODATA");
                emptyItem.setJson("現在取得情報はありません。");
                Pair<String, List<RadioTimelineItem>> pair =
                        new Pair<>("null", Arrays.asList(emptyItem));
                this.dataSource.add(pair);
                NetworkResourceManager.getInstance().radioDataSource = null;
                return;
            }
            List<Pair<String, List<RadioTimelineItem>>> dataSource =
                    NetworkResourceManager.getInstance().radioDataSource;

            // Empty sections are dropped while the others keep their order.
            for (Pair<String, List<RadioTimelineItem>> pair : dataSource) {
                List<RadioTimelineItem> newItems = new ArrayList<>();
                for (RadioTimelineItem item : pair.second) {
                    newItems.add(item);
                }
                if (newItems.size() > 0) {
                    this.dataSource.add(new Pair<>(pair.first, newItems));
                }
            }
            // All sections empty: show the placeholder and clear the cache so the next adapter
            // fetches again.
            if (this.dataSource.size() <= 0) {
                RadioTimelineItem emptyItem = new RadioTimelineItem();
                emptyItem.setType("NODATA");
                emptyItem.setJson("現在取得情報はありません。");
                Pair<String, List<RadioTimelineItem>> pair =
                        new Pair<>("null", Arrays.asList(emptyItem));
                this.dataSource.add(pair);
                NetworkResourceManager.getInstance().radioDataSource = null;
            }
        }

        /**
         * realoadData
         */
        public void realoadData() {
            // Called by onResume and the read-all handler to pick up changed read flags.
            this.generateDataSource();
            this.notifyDataSetChanged();
        }

        /**
         * getAmazingView
         * @param position
         * @param convertView
         * @param parent
         * @return
         */
        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            View cellView = convertView;
            if (cellView == null) {
                LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
                cellView = inflater.inflate(R.layout.commons_timeline_cell, null);
            }
            RadioTimelineItem item;
            item = (RadioTimelineItem) getItem(position);
            // Placeholder rows hide the icon and disclosure indicator and get no click listener.
            if (item.getType() != null && item.getType().equals("NODATA")) {
                TextView content = cellView.findViewById(R.id.content_view).findViewById(androidx.media.R.id.title);
                content.setText(item.getJson());
                TextView state = cellView.findViewById(R.id.read);
                state.setText("　");
                cellView.findViewById(androidx.preference.R.id.image).setVisibility(View.GONE);
                cellView.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.GONE);
                return cellView;
            }
            TextView content = cellView.findViewById(R.id.content_view).findViewById(androidx.media.R.id.title);
            TextView state = cellView.findViewById(R.id.read);
            state.setText("　");
            // The icon is set and made visible on every bind because a recycled placeholder cell
            // has it hidden.
            ImageView view = cellView.findViewById(androidx.preference.R.id.image);
            view.setImageBitmap(defaultIcon);
            view.setVisibility(View.VISIBLE);
            try {
                String title = "";
                RadioTimeline radio = item.getRadioTimeline();
                Log.e(TAG, "getAmazingView: " + (radio == null ? "null" : "not null"));
                // Radio rows use only the node's title key; without it the cell shows an empty
                // title.
                if (item.getNode().has("title")) {
                    title = item.getNode().getString("title");
                }
                // Unread rows get the ● mark and a bold first line; read rows and rows without a
                // Realm record show the plain title.
                if (radio != null) {
                    if (!radio.getRead()) {
                        state.setText("●");
                        content.setText(getStyledTitle(title));
                    } else {
                        content.setText(title);
                    }
                } else {
                    content.setText(title);
                }
            } catch (Exception e) {
                Log.e(TAG, "getAmazingView: ", e);
            }
            // Rebound each time so a recycled cell opens the row it now shows.
            cellView.setOnClickListener((view2) -> this.selectedAt(position));
            return cellView;
        }

        /**
         * selectedAt
         * @param position
         */
        protected void selectedAt(int position) {
            try {
                RadioTimelineItem item;
                item = (RadioTimelineItem) this.getItem(position);
                JSONObject node = item.getNode();
                Commons commons = new Commons();
                // Each field is copied only when present and not JSON null; unlike the water-level
                // adapter no observatory data is passed.
                if (node.has("commons_category") && !node.isNull("commons_category")) {
                    commons.setCommons_category(node.getString("commons_category"));
                }
                if (node.has("pn_title") && !node.isNull("pn_title")) {
                    commons.setPn_title(node.getString("pn_title"));
                }
                if (node.has("pn_body") && !node.isNull("pn_body")) {
                    commons.setPn_body(node.getString("pn_body"));
                }
                if (node.has("detail_title") && !node.isNull("detail_title")) {
                    commons.setDetail_title(node.getString("detail_title"));
                }
                if (node.has("detail_body") && !node.isNull("detail_body")) {
                    commons.setDetail_body(node.getString("detail_body"));
                }
                if (node.has("detail_subtitle") && !node.isNull("detail_subtitle")) {
                    commons.setDetail_subtitle(node.getString("detail_subtitle"));
                }
                if (node.has("feed_level") && !node.isNull("feed_level")) {
                    commons.setFeed_level(node.getString("feed_level"));
                }
                // Only applied when attachments is an array; entries without a url key are
                // skipped.
                if (node.has("attachments") && node.get("attachments") instanceof JSONArray) {
                    JSONArray array = node.getJSONArray("attachments");
                    List<Attachment> attachments = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Attachment attachment = new Attachment();
                        if (array.getJSONObject(i).has("url")) {
                            attachment.setUrl(array.getJSONObject(i).getString("url"));
                            attachments.add(attachment);
                        }
                    }
                    commons.setAttachments(attachments);
                }
                // getActivity may return null when detached; the resulting exception is caught and
                // logged below.
                MainActivity activity = (MainActivity) OitaTimelineFragment.this.getActivity();
                activity.presentCommonsDetail(commons, -1, -1, null);
                // The row is marked read after the detail opens, but the list is not regenerated
                // here; the mark updates on a later reload, such as the one onResume runs while
                // the radio tab is selected.
                RadioTimeline radio = item.getRadioTimeline();
                if (radio != null) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    radio.setRead(true);
                    realm.commitTransaction();
                }
            } catch (Exception e) {
                Log.e(TAG, "selectedAt: ", e);
            }
        }
    }
}
