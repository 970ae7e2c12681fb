/*
 * Lets the user tick areas of one zone and stores the choice as Realm Area rows. onCreateView
 * loads the zone's area nodes from AreaManager and seeds the ticked set from rows already stored.
 * Each onResume builds the navigation bar and a one-section list whose adapter moves ids between
 * addedIdentifiers and removedIdentifiers as rows are tapped. The save button asks for
 * confirmation when any Area row exists. save() then rewrites the rows in one transaction, marks
 * every NotificationTimeline read and navigates back.
 */
package jp.minodex.kihoku.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.kihoku.model.AreaManager;
import jp.minodex.kihoku.model.realm.Area;
import jp.minodex.kihoku.model.realm.NotificationTimeline;
import jp.talsaren.pref.bousai.R;

import org.json.JSONObject;

public class KihokuAreaFragment extends CoreFragment {
    private final static String TAG = KihokuAreaFragment.class.getSimpleName();
    private AmazingListView			listView;
    /**
     * Area nodes of zoneName, each a JSONObject with at least an "id". save() and the node lookups
     * search this list. It stays null if loading in onCreateView fails.
     */
    private List<JSONObject> areas;
    /**
     * Ids currently ticked. They are seeded from stored rows, grown by selectedAt and shrunk by
     * deselectedAt; save() writes a row for each one.
     */
    private List<Integer> addedIdentifiers;
    /**
     * Unticked ids that had a stored row; save() deletes their rows. The two arrange methods keep
     * this list disjoint from addedIdentifiers.
     */
    private List<Integer> removedIdentifiers;
    /**
     * Stored Area ids that also appear in areas, rebuilt on every onResume.
     */
    private List<Integer> loadedIdentifiers;
    /**
     * Confirmation overlay while it is shown, null otherwise; hideAlert relies on the null to
     * return early on extra calls.
     */
    private LinearLayout alert = null;
    private Button saveButton;
    /**
     * Read from the "zone" argument. It stays null when the fragment has no arguments, and that
     * null is passed on to AreaManager.
     */
    private String zoneName;

    public KihokuAreaFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.kihoku_area_fragment,null);
        saveButton = (Button) view.findViewById(R.id.save_botton);
        if(getArguments() != null) {
            zoneName = getArguments().getString("zone");
        }
        // A failure here is only logged; areas and both id lists then stay null.
        try {
            areas = AreaManager.getInstance().getAreaList(zoneName);
            initializeAddedAndRemovedIdentifiers();
        } catch (Exception e) {
            Log.e(TAG, "onResume: ", e);
        }
        // Any stored Area row, of any zone, leads to the confirmation overlay, which warns that
        // saving marks unread notices read. With no rows, the save runs at once.
        saveButton.setOnClickListener(view -> {
            try {
                Realm realm = Realm.getDefaultInstance();
                RealmQuery<Area> query = realm.where(Area.class);
                RealmResults<Area> list = query.findAll();
                if (list.size() > 0) {
                    presentAlertToSave();
                } else {
                    this.save();
                }
            } catch (Exception e) {
                Log.e(TAG, "onCreateView: ", e);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        layoutNavigationBar();
        // The loaded ids and the list are rebuilt on every resume, so returning to this screen
        // redraws the ticks from the current addedIdentifiers.
        try {
            initializeLoadedIdentifires();
            layoutSubviews();
        } catch (Exception e) {
            Log.e(TAG, "onResume: ", e);
        }
    }

    /**
     * Shows the confirmation as an overlay added to the activity's content frame, not as a dialog.
     * Its text says that changing the area marks all unread notices read. The negative button only
     * hides it; the positive button hides it and then runs save(), whose exceptions are logged.
     */
    private void presentAlertToSave() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        alert = (LinearLayout) inflater.inflate(R.layout.kihoku_area_alert_900, null);

        TextView body = (TextView) alert.findViewById(R.id.body);
        body.setText("地域を変更すると、現在ご利用の地域で未読のお知らせはすべて既読状態になります。\nよろしいですか？");

        Button negativeButton =  (Button) alert.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(view -> {
            hideAlert();
        });

        Button positiveButton =  (Button) alert.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(view -> {
            hideAlert();
            try {
                save();
            } catch (Exception e) {
                Log.e(TAG, "presentAlertToSave: ", e);
            }
        });

        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        frameLayout.addView(alert);
    }

    /**
     * Removes the overlay from the content frame and clears the field, so a second call stops at
     * the null check.
     */
    private void hideAlert() {
        if (alert == null) {
            return;
        }

        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.removeView(alert);
        alert = null;
    }

    /**
     * Applies the selection in one Realm transaction. For example, with added [901, 903] and
     * removed [902], the rows for 901 and 903 are written from their nodes. Any remaining row for
     * 902 is deleted.
     */
    private void save() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Runs before the per-node loop, so every row with identifier 900 or more, in any zone, is
        // deleted first; ticked ids in that range are re-created from their nodes.
        RealmResults<Area> list = realm.where(Area.class).greaterThanOrEqualTo("identifier", 900).findAll();

        for (Iterator<Area> i = list.iterator(); i.hasNext();) {
            Area area = i.next();
            area.deleteFromRealm();
        }

        for (Iterator<JSONObject> i = areas.iterator(); i.hasNext();) {
            JSONObject node = i.next();

            // Both flags come from linear scans of the id lists. A node in neither list leaves its
            // row as the first step left it.
            boolean added = false;
            boolean removed = false;

            for (Iterator<Integer> g = addedIdentifiers.iterator(); g.hasNext();) {
                Integer addedId = g.next();
                if (addedId.equals(node.getInt("id"))) {
                    added = true;
                    break;
                }
            }

            for (Iterator<Integer> g = removedIdentifiers.iterator(); g.hasNext();) {
                Integer removedId = g.next();
                if (removedId.equals(node.getInt("id"))) {
                    removed = true;
                    break;
                }
            }

            Log.e(TAG, "save: " + (added ? "Add" : "") + (removed ? "Remove" : "") + node.getInt("id"));
            String primaryKey = Area.primaryKeyWithNode(node);
            Area area = realm.where(Area.class).equalTo("primaryKey", primaryKey).findFirst();

            if (added) {
                if (area == null) {
                    // createObject needs the primary key up front. An existing row is reused, and
                    // its fields are overwritten below.
                    area = realm.createObject(Area.class, primaryKey);
                }

                area.setIdentifier(node.getInt("id"));
                area.setZone(node.getString("zone"));
                // "area" is optional here. Without it the row keeps its previous area, or the
                // default for a new row.
                if (node.has("area")) {
                    area.setArea(node.getString("area"));
                }
            }

            // Checked after the added branch, so an id present in both lists ends with its row
            // deleted.
            if (removed && area != null) {
                area.deleteFromRealm();
            }
        }

        // Every timeline entry, in every zone, is marked read, matching the warning in
        // presentAlertToSave.
        RealmResults<NotificationTimeline> timelineList = realm.where(NotificationTimeline.class).findAll();
        for (Iterator<NotificationTimeline> i = timelineList.iterator(); i.hasNext();) {
            NotificationTimeline timeline = i.next();
            timeline.setRead(true);
        }

        // An exception thrown before this line skips the commit and the back navigation; both
        // callers only log it.
        realm.commitTransaction();

        // Leaves the screen through the main activity's back handling once the data is committed.
        AppConfig.getInstance().getMainActivity().onBackPressed();
    }

    /**
     * Linear search of areas by "id"; returns null when no node matches.
     */
    private JSONObject areaNode(Integer identifier) throws Exception {
        for (Iterator<JSONObject> i = areas.iterator(); i.hasNext();) {
            JSONObject node = i.next();
            if (identifier.equals(node.getInt("id"))) {
                return node;
            }
        }
        return null;
    }

    /**
     * Seeds the ticked set: each node of the zone whose primary key has a stored Area adds that
     * row's identifier. removedIdentifiers starts empty, so nothing is queued for deletion until
     * the user unticks a row.
     */
    private void initializeAddedAndRemovedIdentifiers() throws Exception {
        removedIdentifiers = new ArrayList<>();
        addedIdentifiers = new ArrayList<>();

        // Fetches the list again into a local that hides the areas field.
        List<JSONObject> areas = AreaManager.getInstance().getAreaList(zoneName);
        Realm realm = Realm.getDefaultInstance();
        for (Iterator<JSONObject> i = areas.iterator(); i.hasNext();) {
            JSONObject node = i.next();
            String primaryKey = Area.primaryKeyWithNode(node);
            Area area = realm.where(Area.class).equalTo("primaryKey", primaryKey).findFirst();
            if (area != null) {
                addedIdentifiers.add(area.getIdentifier());
            }
        }
    }

    /**
     * Keeps each stored Area whose identifier equals the "id" of some node in areas. The break
     * adds a row at most once, even if several nodes share that id.
     */
    private void initializeLoadedIdentifires() throws Exception {
        loadedIdentifiers = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Area> query = realm.where(Area.class);
        RealmResults<Area> list = query.findAll();
        for (Iterator<Area> i = list.iterator(); i.hasNext();) {
            Area object = i.next();
            for (Iterator<JSONObject> j = this.areas.iterator(); j.hasNext();) {
                JSONObject node = j.next();
                if (object.getIdentifier() == node.getInt("id")) {
                    loadedIdentifiers.add(object.getIdentifier());
                    break;
                }
            }
        }
    }

    /**
     * Sets the title to the area-selection label and wires the back button to the main activity's
     * back handling.
     */
    private void layoutNavigationBar() {
        LinearLayout navigation = (LinearLayout)view.findViewById(jp.minodex.java.ui.R.id.navigation);

        // layout navigation title
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        TextView titleLabel = (TextView) navigationTitle.findViewById(androidx.media.R.id.title);
        titleLabel.setText("地域選択");

        // layout back button
        View leftButton = navigation.findViewById(R.id.left_button);
        leftButton.setOnClickListener(view -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });
        TextView leftButtonTitle = (TextView) leftButton.findViewById(androidx.media.R.id.title);
        leftButtonTitle.setText(getString(R.string.navigation_back_button_label));
        ImageView imageView = (ImageView) leftButton.findViewById(androidx.preference.R.id.image);
        imageView.setImageResource(R.drawable.navigation_back_indicator);
    }

    /**
     * Rebuilds the list from a fresh AreaManager call, not from the areas field. On the first
     * resume listView is null and list_layout is left as inflated. On later resumes removeAllViews
     * clears everything in list_layout before the new list is added.
     */
    private void layoutSubviews() throws Exception {
        LinearLayout linearLayout = view.findViewById(R.id.list_layout);
        if (listView != null) {
            linearLayout.removeAllViews();
        }
        List<JSONObject> list = AreaManager.getInstance().getAreaList(zoneName);
        KihokuAreaAdapter kihokuAreaAdapter = new KihokuAreaAdapter(this, list);

        listView = new AmazingListView(getActivity());
        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.light_gray));
        listView.setDivider(sage);
        listView.setDividerHeight(1);
        View pinnedHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, listView, false);
        listView.setPinnedHeaderView(pinnedHeaderView);
        listView.setItemsCanFocus(true);

        listView.setAdapter(kihokuAreaAdapter);
        linearLayout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adapter over a single section of area rows. Taps toggle an id between the fragment's two id
     * lists, and each row's checkmark follows addedIdentifiers.
     */
    private class KihokuAreaAdapter extends CoreAdapter {

        public KihokuAreaAdapter(Fragment fragment) {
            super(fragment);
        }

        public KihokuAreaAdapter(Fragment fragment, List<JSONObject> array) {
            super(fragment);

            generateDataSource(array);
        }

        /**
         * Builds one section that holds every node as a KihokuAreaItem. Unlike save(), this treats
         * "area" as required. A node missing any of the five keys throws, the stack trace is
         * printed and no section is added, which leaves the list empty.
         */
        private void generateDataSource(List<JSONObject> array) {

            try {
                this.dataSource.clear();
                List<KihokuAreaItem> items = new ArrayList<>();
                for (Iterator<JSONObject> i = array.iterator(); i.hasNext();) {
                    JSONObject j = i.next();
                    KihokuAreaItem item = new KihokuAreaItem();
                    item.setId(j.getInt("id"));
                    item.setCreatedAt(j.getString("created_at"));
                    item.setUpdatedAt(j.getString("updated_at"));
                    item.setZone(j.getString("zone"));
                    item.setArea(j.getString("area"));
                    items.add(item);
                }
                // The section title is never visible because configurePinnedHeader makes the
                // header transparent.
                Pair<String, List<KihokuAreaItem>> section = new Pair<>("null", items);
                this.dataSource.add(section);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * for listview header view
         */
        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            // Background and text are both transparent, so the pinned header takes space but shows
            // nothing.
            TextView headerView = (TextView) header;
            headerView.setBackgroundColor(Color.TRANSPARENT);
            headerView.setTextColor(Color.TRANSPARENT);
        }

        @Override public View getAmazingView(int position, View convertView, ViewGroup parent) {

            KihokuAreaItem item = (KihokuAreaItem) this.getItem(position);

            View view = null;
            // Recycled rows are reused, which is why the checkmark below is reset before it is
            // shown again.
            if (convertView != null) {
                view = convertView;
            } else {
                view = fragment.getActivity().getLayoutInflater().inflate(R.layout.kihoku_area_table_cell, null);
            }

            if (item != null) {

                View contentView = view.findViewById(R.id.content_view);

                TextView valueLabel = (TextView) contentView.findViewById(androidx.media.R.id.title);
                valueLabel.setText(item.getArea());

                ImageView accessoryCheckmark =  (ImageView) contentView.findViewById(R.id.accessory_checkmark);
                // Hidden first, then shown only when the item's id is found in addedIdentifiers.
                accessoryCheckmark.setVisibility(View.GONE);
                for (Iterator<Integer> g = addedIdentifiers.iterator(); g.hasNext();) {
                    Integer addedId = g.next();
                    if (addedId.equals(item.getId())) {
                        accessoryCheckmark.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            view.setTag(position);
            // The listener is rebound on every call because a recycled view may now stand for
            // another position.
            view.setOnClickListener(view1 -> {selectedAt(position, view1);});
            return view;
        }

        /**
         * Toggles the row. A ticked id goes to deselectedAt. Otherwise the id is taken off
         * removedIdentifiers and added to addedIdentifiers, and the checkmark is shown on the
         * tapped view without redrawing the list.
         */
        private void selectedAt(int position, View view) {
            KihokuAreaItem item = (KihokuAreaItem) this.getItem(position);
            boolean already_selected = false;
            for (Iterator<Integer> i = addedIdentifiers.iterator(); i.hasNext();) {
                Integer id = i.next();
                if (item.getId().equals(id)) {
                    already_selected = true;
                    break;
                }
            }

            if (already_selected) {
                deselectedAt(position, view);
                return;
            }

            arrangeRemovedIdentifiersWithAreaIdentifier(item.getId());

            addedIdentifiers.add(item.getId());

            View contentView = view.findViewById(R.id.content_view);
            ImageView accessoryCheckmark = (ImageView) contentView.findViewById(R.id.accessory_checkmark);
            accessoryCheckmark.setVisibility(View.VISIBLE);
        }

        /**
         * Unticks the row at position, and only an id with a stored Area row is queued in
         * removedIdentifiers. For example, id 905 ticked in this session but never saved is just
         * dropped from addedIdentifiers, so save() neither creates nor deletes it. If no node
         * matches, nothing changes.
         */
        private void deselectedAt(int position, View view) {
            try {
                Realm realm = Realm.getDefaultInstance();

                JSONObject node = areaNode(position);

                if (node != null) {
                    String primaryKey = Area.primaryKeyWithNode(node);
                    Area area = realm.where(Area.class).equalTo("primaryKey", primaryKey).findFirst();
                    if (area != null) {
                        removedIdentifiers.add(area.getIdentifier());
                    }

                    KihokuAreaItem item = (KihokuAreaItem) this.getItem(position);

                    if (item != null) {
                        arrangeAddedIdentifiersWithAreaIdentifier(item.getId());
                    }

                    View contentView = view.findViewById(R.id.content_view);
                    ImageView accessoryCheckmark = (ImageView) contentView.findViewById(R.id.accessory_checkmark);
                    accessoryCheckmark.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, "deselectedAt: ", e);
            }
        }

        /**
         * Finds the node whose "id" equals that of the item at position, or null when areas has
         * none. Calls to areaNode inside this adapter reach this method because it hides the outer
         * one by name.
         */
        private JSONObject areaNode(int position) throws Exception {
            KihokuAreaItem item = (KihokuAreaItem) this.getItem(position);
            for (Iterator<JSONObject> i = areas.iterator(); i.hasNext();) {
                JSONObject node = i.next();
                if (item.getId().equals(node.getInt("id"))) {
                    return node;
                }
            }
            return null;
        }

        /**
         * Removes every occurrence of identifier from removedIdentifiers. Matches are gathered
         * first and removed afterwards, because removing while iterating would throw
         * ConcurrentModificationException. List.remove(Object) drops one occurrence per entry in
         * tmp.
         */
        private void arrangeRemovedIdentifiersWithAreaIdentifier(Integer identifier) {
            List<Integer> tmp = new ArrayList<Integer>();
            for (Iterator<Integer> i = removedIdentifiers.iterator(); i.hasNext();) {
                Integer id = i.next();
                if (id.equals(identifier)) {
                    tmp.add(id);
                }
            }

            if (tmp.size() > 0) {
                for (Iterator<Integer> i = tmp.iterator(); i.hasNext();) {
                    Integer id = i.next();
                    removedIdentifiers.remove(id);
                }
            }
        }

        /**
         * Same two-pass removal, applied to addedIdentifiers.
         */
        private void arrangeAddedIdentifiersWithAreaIdentifier(Integer identifier) {
            List<Integer> tmp = new ArrayList<Integer>();
            for (Iterator<Integer> i = addedIdentifiers.iterator(); i.hasNext();) {
                Integer id = i.next();
                if (id.equals(identifier)) {
                    tmp.add(id);
                }
            }

            if (tmp.size() > 0) {
                for (Iterator<Integer> i = tmp.iterator(); i.hasNext();) {
                    Integer id = i.next();
                    addedIdentifiers.remove(id);
                }
            }
        }

    }

    /**
     * Holder for one area node's fields. id is boxed, so the adapter compares it with equals
     * against the Integer lists.
     */
    private class KihokuAreaItem {
        private Integer id;
        private String createdAt;
        private String updatedAt;
        private String zone;
        private String area;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }

        public String getArea() {
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public String getZone() {
            return zone;
        }

        public void setZone(String zone) {
            this.zone = zone;
        }
    }
}
