/*
 * Lets the user pick which water level observatories to store for push notifications, grouped
 * under city headers read from the shared observatory JSON in NetworkResourceManager. onCreateView
 * builds a flat list of header and observatory items once. onResume rebuilds the selection from
 * the stored Realm rows and attaches a fresh adapter. Taps go through selectAt and deselectAt,
 * which keep addedIdentifiers (checked ids, also read by the cell builders) and removedIdentifiers
 * (stored ids to drop) in step. The save button rewrites the Realm table from those lists in one
 * transaction, posts the set to the network manager and goes back on the main thread; when rows
 * already exist, an overlay confirmation comes first.
 */
package jp.minodex.oita.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.oita.list.WaterLevelObservatoryAdapter;
import jp.minodex.oita.list.WaterLevelObservatoryItem;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.model.realm.WaterLevelObservatory;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterLevelPushNotificationFragment extends jp.minodex.core.fragment.CoreFragment {
    /**
     * Indentation unit in pixels for list cells. City headers indent their text by twice this
     * (60), observatory rows by three times (90), and every accessory icon keeps this much (30) as
     * its right margin.
     */
    static final int kWaterLevelObservatoryCellMinimumIndentationWidth = 30;
    private final static String TAG = "WaterLevelPushNotificationFragment";
    private Button saveButton;
    /**
     * Flat list fed to the adapter: each city header item is followed directly by its observatory
     * items, in sorted city order. It is filled once in onCreateView.
     */
    List<WaterLevelObservatoryItem> dataSource;
    private ListView listView;
    private LinearLayout alert;
    /**
     * Identifiers of stored observatories the user unchecked; save deletes their rows. Reset to
     * empty on every resume.
     */
    private List<Integer> removedIdentifiers;
    /**
     * Identifiers currently checked. Seeded from stored rows on resume, edited by selectAt and
     * deselectAt, and read by each observatory cell when it is drawn to decide on the checkmark.
     */
    private List<Integer> addedIdentifiers;
    /**
     * Created in onCreateView on the main thread, so runnables posted from the network callback in
     * save run there.
     */
    private Handler handler;
    /**
     * Stored identifiers that also appear as an observatory id somewhere in the data source.
     */
    private List<Integer> loadedIdentifiers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the view field inherited from CoreFragment, which layoutNavigationBar,
        // layoutSubviews and the list code read.
        view = inflater.inflate(R.layout.water_level_observatory_fragment, null);
        handler = new Handler();

        saveButton = (Button) view.findViewById(R.id.save_botton);
        // When observatories are already stored, the user must confirm the overwrite through the
        // overlay alert; with none stored, saving starts at once. Realm or JSON errors are only
        // logged.
        saveButton.setOnClickListener(view -> {
            try {
                if (Realm.getDefaultInstance().where(WaterLevelObservatory.class).findAll().size() > 0) {
                    presentAlertToSave();
                } else {
                    save();
                }
            } catch (Exception e) {
                Log.e(TAG, "onCreateView: ", e);
            }
        });
        // The list is built once per view; onResume wraps this same list in a new adapter each
        // time.
        dataSource = new ArrayList<>();
        updateDataSource();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        layoutNavigationBar();
        try {
            // Order matters: the identifier lists must exist before layoutSubviews attaches an
            // adapter whose observatory cells read addedIdentifiers.
            initializeAddedAndRemovedIdentifiers();
            initializeLoadedIdentifires();
            layoutSubviews();
        } catch (Exception e) {
            Log.e(TAG, "onResume: ", e);
        }
    }

    private void presentAlertToSave() {
        // The alert is a layout added on top of the activity's content frame rather than a dialog,
        // so hideAlert must remove it by hand.
        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.kihoku_area_alert_900, null);
        TextView body = (TextView) alert.findViewById(R.id.body);
        body.setText(getString(R.string.oita_message_for_waterlevel_push_notification_update));

        Button negativeButton = (Button) alert.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener((view) -> {
            hideAlert();
        });

        Button positiveButton = (Button) alert.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener((view) -> {
            // The overlay is removed before saving, so it is gone even if save throws.
            hideAlert();
            try {
                save();
            } catch (Exception e) {
                Log.e(TAG, "presentAlertToSave: ", e);
            }
        });
        FrameLayout mainView = (FrameLayout) getActivity().findViewById(android.R.id.content);
        mainView.addView(alert);
    }

    private void hideAlert() {
        // Returns early when no alert is showing. Clearing the field afterwards makes a repeated
        // call do nothing.
        if (alert == null) return;
        FrameLayout mainView = (FrameLayout) getActivity().findViewById(android.R.id.content);
        mainView.removeView(alert);
        alert = null;
    }

    private void save() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Joins a transaction already open on this Realm instead of starting a nested one, which
        // Realm rejects; the commit below closes it in both cases.
        if(!realm.isInTransaction()){
            realm.beginTransaction();
        }
        // Every stored row is deleted first; nodes whose ids are checked are then passed to
        // WaterLevelObservatory.addWithNode by the loop below.
        RealmResults<WaterLevelObservatory> allObservatories = realm.where(WaterLevelObservatory.class).findAll();
        for (WaterLevelObservatory observatory : allObservatories) {
            observatory.deleteFromRealm();
        }

        Iterator<String> iterator = NetworkResourceManager.getInstance().waterLevelObservatoriesDataSource.keys();
        ArrayList<String> cityNames = new ArrayList<>();
        while (iterator.hasNext()) {
            String cityName = iterator.next();
            cityNames.add(cityName);
        }
        // JSONObject.keys() has no fixed order, so sorting gives the same city order here as in
        // the list built by updateDataSource.
        Collections.sort(cityNames);
        for (String cityName : cityNames) {
            JSONArray array = NetworkResourceManager.getInstance().waterLevelObservatoriesDataSource.getJSONObject(cityName).getJSONArray("observatories");
            for (int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);

                //二重ループ
                boolean addAreaIdentifier = false;
                // Each node is checked by its "id" value against both the checked and the
                // unchecked lists with a linear scan.
                for (Integer identifier : addedIdentifiers) {
                    if (identifier.equals(node.getInt("id"))) {
                        addAreaIdentifier = true;
                        break;
                    }
                }
                boolean removeAreaIdentifier = false;
                for (Integer identifier : removedIdentifiers) {
                    if (identifier.equals(node.getInt("id"))) {
                        removeAreaIdentifier = true;
                        break;
                    }
                }
                // The row is looked up by the key WaterLevelObservatory derives from the node, not
                // by the bare id.
                String primaryKey = WaterLevelObservatory.primaryKeyWithNode(node);
                WaterLevelObservatory observatory = realm.where(WaterLevelObservatory.class).equalTo("primaryKey", primaryKey).findFirst();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                if (addAreaIdentifier) {
                    Log.e(TAG, "save: Add" + node.getInt("id"));
                    WaterLevelObservatory.addWithNode(node, false);
                }
                if (removeAreaIdentifier && observatory != null) {
                    Log.e(TAG, "save: Remove" + node.getInt("id"));
                    observatory.deleteFromRealm();
                }


            }

        }
        realm.commitTransaction();
        // The indicator stays up until the upload callback fires.
        presentIndicator();
        NetworkResourceManager.getInstance().postWaterLevelObservatories(() -> {
            // The callback may arrive off the main thread, so the UI steps are posted to the
            // handler.
            handler.post(() -> {
                hideIndicator();
                // Clears the cached water level history and its fetching flag before leaving the
                // screen.
                NetworkResourceManager.getInstance().isFetchingWaterLevelHistory = false;
                NetworkResourceManager.getInstance().waterLevelHistoryDataSource = null;
                AppConfig.getInstance().getMainActivity().onBackPressed();
            });
        });
    }

    /**
     * Seeds addedIdentifiers with the identifier of every stored row whose key matches a node in
     * the data source, and empties removedIdentifiers. As a result, taps not yet saved are dropped
     * on each resume. Stored rows with no matching node are not listed.
     */
    private void initializeAddedAndRemovedIdentifiers() throws Exception {
        removedIdentifiers = new ArrayList<>();
        addedIdentifiers = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        Iterator<String> iterator = NetworkResourceManager.getInstance().waterLevelObservatoriesDataSource.keys();
        ArrayList<String> cityNames = new ArrayList<>();
        while (iterator.hasNext()) {
            String cityName = iterator.next();
            cityNames.add(cityName);
        }
        Collections.sort(cityNames);
        for (String cityName : cityNames) {
            JSONArray array = NetworkResourceManager.getInstance().waterLevelObservatoriesDataSource.getJSONObject(cityName).getJSONArray("observatories");
            for (int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);
                String primaryKey = WaterLevelObservatory.primaryKeyWithNode(node);
                WaterLevelObservatory areaPushNotification = realm.where(WaterLevelObservatory.class).equalTo("primaryKey", primaryKey).findFirst();
                if (areaPushNotification == null) continue;
                addedIdentifiers.add(areaPushNotification.getIdentifier());
            }

        }
    }

    /**
     * For each stored row, scans every city's observatories for a node with the same id. The break
     * leaves only the current city's loop, so an id listed under two cities is added twice.
     */
    private void initializeLoadedIdentifires() throws Exception {
        loadedIdentifiers = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        RealmResults<WaterLevelObservatory> waterLevelObservatories = realm.where(WaterLevelObservatory.class).findAll();
        for(WaterLevelObservatory observatory: waterLevelObservatories){
            // The sorted city list is rebuilt for every stored row, though its content does not
            // depend on the row.
            Iterator<String> iterator = NetworkResourceManager.getInstance().waterLevelObservatoriesDataSource.keys();
            ArrayList<String> cityNames = new ArrayList<>();
            while (iterator.hasNext()) {
                String cityName = iterator.next();
                cityNames.add(cityName);
            }
            Collections.sort(cityNames);
            for (String cityName : cityNames) {
                JSONArray array = NetworkResourceManager.getInstance().waterLevelObservatoriesDataSource.getJSONObject(cityName).getJSONArray("observatories");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject node = array.getJSONObject(i);
                    if(observatory.getIdentifier() == node.getInt("id")){
                        loadedIdentifiers.add(observatory.getIdentifier());
                        break;
                    }
                }

            }

        }
    }

    private void layoutNavigationBar() {
        // Sets the screen title. The left button is labelled as a close button and goes back; the
        // right button is hidden.
        LinearLayout navigation = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);
        LinearLayout titleView = (LinearLayout) navigation.findViewById(R.id.navigation_title);
        TextView textView = (TextView) titleView.findViewById(androidx.media.R.id.title);
        textView.setText(getString(R.string.oita_title_for_waterlevel_push_notification));
        View leftButton = navigation.findViewById(R.id.left_button);
        leftButton.setOnClickListener((view1 -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        }));
        TextView closeTextView = (TextView) leftButton.findViewById(androidx.media.R.id.title);
        closeTextView.setText(getString(R.string.title_actionsheet_close_button));
        View rightButton = navigation.findViewById(R.id.right_button);
        rightButton.setVisibility(View.GONE);
    }

    private void layoutSubviews() {
        listView = (ListView) view.findViewById(R.id.listView);
        // A new adapter over the same dataSource is created on each resume, so cells redraw
        // against the freshly seeded identifier lists.
        final WaterLevelObservatoryAdapter adapter = new WaterLevelObservatoryAdapter(dataSource);
        ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.light_gray));
        listView.setDivider(drawable);
        listView.setDividerHeight(1);
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
        // Selection bookkeeping runs before the adapter toggles the item and re-applies its
        // filter. selectAt returns early for expandable city headers, so for those only the toggle
        // and the filter take effect.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            selectAt(position);
            WaterLevelObservatoryAdapter observatoryAdapter = (WaterLevelObservatoryAdapter) parent.getAdapter();
            observatoryAdapter.toggle(position);
            ((WaterLevelObservatoryAdapter) parent.getAdapter()).getFilter().filter();
        });
    }

    private void updateDataSource() {
        // Wraps the shared JSON, whose keys are city names and whose values each hold an
        // "observatories" array.
        JSONWrapper object1 = new JSONWrapper(NetworkResourceManager.getInstance().waterLevelObservatoriesDataSource);
        Log.e(TAG, "updateDataSource: " + object1);

        LayoutInflater inflater = LayoutInflater.from(requireActivity());
        Iterator<String> iterator = NetworkResourceManager.getInstance().waterLevelObservatoriesDataSource.keys();
        ArrayList<String> cityNames = new ArrayList<>();
        while (iterator.hasNext()) {
            String cityName = iterator.next();
            cityNames.add(cityName);
        }
        Collections.sort(cityNames);
        for (String cityName : cityNames) {
            JSONWrapper node = object1.getObject(cityName);
            JSONWrapper observatories = node.getArray("observatories", null);
            // Header item with no parent. Its view builder draws the city name with a chevron that
            // points up while the item is opened.
            WaterLevelObservatoryItem areaItem = new WaterLevelObservatoryItem(node, null, (item -> {
                View view = inflater.inflate(R.layout.water_level_observatory_list_cell, null);
                final int white = 0xffffffff;
                view.setBackgroundColor(white);

                JSONWrapper areaNode = (JSONWrapper) item.getData();
                TextView textView = (TextView) view.findViewById(R.id.textView);

                textView.setText(areaNode.getStr("city_name", ""));
                ImageView accessoryView = (ImageView) view.findViewById(R.id.accessoryView);
                accessoryView.setImageResource(R.drawable.ic_chevron_down);
                if (item.isOpened()) {
                    accessoryView.setImageResource(R.drawable.ic_chevron_up);
                }


                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
                lp.setMargins(kWaterLevelObservatoryCellMinimumIndentationWidth * 2, 0, 0, 0);
                textView.setLayoutParams(lp);
                LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams) accessoryView.getLayoutParams();
                ap.setMargins(0, 0, kWaterLevelObservatoryCellMinimumIndentationWidth, 0);
                accessoryView.setLayoutParams(ap);
                return view;
            }));
            dataSource.add(areaItem);
            for (int i = 0; i < observatories.length(); i++) {
                JSONWrapper observatory = observatories.getObjectAt(i);
                // Child items point at their city header. The builder runs each time the cell is
                // drawn, so the checkmark and light blue background follow addedIdentifiers at
                // that moment.
                WaterLevelObservatoryItem observatoryItem = new WaterLevelObservatoryItem(observatory, areaItem, (item -> {
                    View view = inflater.inflate(R.layout.water_level_observatory_list_cell, null);
                    JSONWrapper observatoryNode = (JSONWrapper) item.getData();

                    TextView textView = (TextView) view.findViewById(R.id.textView);
                    // The label reads river name, then observatory name in parentheses; river_name
                    // "A" with obs_name "B" gives "A(B)".
                    textView.setText(String.format(Locale.US, "%s(%s)", observatoryNode.getStr("river_name", ""), observatoryNode.getStr("obs_name", "")));
                    ImageView accessoryView = (ImageView) view.findViewById(R.id.accessoryView);
                    // The accessory is hidden by default and shown as a checkmark only when this
                    // id is checked.
                    accessoryView.setVisibility(View.GONE);
                    for (Integer identifier : addedIdentifiers) {
                        if (observatoryNode.getInt("id") == identifier) {
                            accessoryView.setImageResource(R.drawable.ic_checkmark);
                            accessoryView.setVisibility(View.VISIBLE);
                            final int lightBlue = 0xffc3deff;
                            view.setBackgroundColor(lightBlue);
                        }
                    }
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    lp.setMargins(kWaterLevelObservatoryCellMinimumIndentationWidth * 3, 0, 0, 0);
                    textView.setLayoutParams(lp);

                    LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams) accessoryView.getLayoutParams();
                    ap.setMargins(0, 0, kWaterLevelObservatoryCellMinimumIndentationWidth, 0);
                    accessoryView.setLayoutParams(ap);
                    return view;
                }));
                dataSource.add(observatoryItem);
            }

        }

    }

    /**
     * Toggles the item at position. An id that is already checked goes to deselectAt. Otherwise
     * the id is taken off removedIdentifiers, appended to addedIdentifiers, and the list redraws.
     * For example, after stored id 12 has been unchecked, tapping it again moves 12 from
     * removedIdentifiers back to addedIdentifiers.
     */
    void selectAt(int position) {
        Log.e(TAG, "selectAt: " + addedIdentifiers);
        JSONWrapper node = (JSONWrapper) ((WaterLevelObservatoryAdapter) listView.getAdapter()).getItem(position).getData();

        // A node is selectable when it is flagged inextensible or has no observatories array. A
        // city header with an array and no flag returns here and only expands. An inextensible
        // city with observatories stands for its first observatory, whose id is used.
        if (node.getBool("inextensible", false) || node.getArray("observatories", null) == null) {
            if (node.getBool("inextensible", false) == true && node.getArray("observatories", null) != null && node.getArray("observatories", null).length() > 0) {
                node = node.getArray("observatories").getAt(0, null);
            }
        } else {
            return;
        }
        // The int comparison unboxes identifier, so ids compare by value rather than by Integer
        // reference.
        for (Integer identifier : addedIdentifiers) {
            if (node.getInt("id") == identifier) {
                deselectAt(position);
                return;
            }
        }
        Log.e(TAG, "selectAt: " + addedIdentifiers.size());
        arrangeRemovedIdentifiersWithAreaIdentifier(node.getInt("id"));
        addedIdentifiers.add(node.getInt("id"));
        ((WaterLevelObservatoryAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Unchecks the item. If a row is stored under the node's key, its identifier is queued in
     * removedIdentifiers for save to delete; the id is then dropped from addedIdentifiers. An id
     * that was checked but never saved simply leaves addedIdentifiers.
     */
    void deselectAt(int position) {
        Log.e(TAG, "deselectAt: " + addedIdentifiers.size());
        JSONWrapper node = (JSONWrapper) ((WaterLevelObservatoryAdapter) listView.getAdapter()).getItem(position).getData();

        // Unlike selectAt, a header whose observatories array is empty is also accepted here.
        if (node.getBool("inextensible", false) || node.getArray("observatories", null) == null || node.getArray("observatories", null).length() <= 0) {
            if (node.getBool("inextensible", false) == true && node.getArray("observatories", null) != null && node.getArray("observatories", null).length() > 0) {
                node = node.getArray("observatories").getAt(0, null);
            }
        } else {
            return;
        }
        try {
            Realm realm = Realm.getDefaultInstance();
            // asObject supplies the raw JSONObject that primaryKeyWithNode takes.
            String primaryKey = WaterLevelObservatory.primaryKeyWithNode(node.asObject());
            WaterLevelObservatory areaPushNotification = realm.where(WaterLevelObservatory.class).equalTo("primaryKey", primaryKey).findFirst();
            if (areaPushNotification != null) {
                removedIdentifiers.add(areaPushNotification.getIdentifier());
            }
            arrangeAddedIdentifiersWithAreaIdentifier(node.getInt("id"));
            ((WaterLevelObservatoryAdapter) listView.getAdapter()).notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "deselectAt: ", e);
        }
    }

    /**
     * Removes every occurrence of identifier from removedIdentifiers. Matches are gathered first,
     * because removing while iterating the same list would throw ConcurrentModificationException.
     * Passing an Integer selects remove(Object), not remove(int index).
     */
    private void arrangeRemovedIdentifiersWithAreaIdentifier(Integer identifier) {
        List<Integer> arrangedIdentifiers = new ArrayList<>();
        for(Integer removedIdentifier: removedIdentifiers){
            if(removedIdentifier.equals(identifier)){
                arrangedIdentifiers.add(removedIdentifier);
            }
        }
        if(arrangedIdentifiers.size() > 0){
            for(Integer arrangedIdentifier: arrangedIdentifiers){
                removedIdentifiers.remove(arrangedIdentifier);
            }
        }
    }

    /**
     * Same as the method above, but for addedIdentifiers; for example, [5, 12, 12] with 12 gives
     * [5].
     */
    private void arrangeAddedIdentifiersWithAreaIdentifier(Integer identifier) {
        List<Integer> arrangedIdentifiers = new ArrayList<>();
        for(Integer addedIdentifier: addedIdentifiers){
            if(addedIdentifier.equals(identifier)){
                arrangedIdentifiers.add(addedIdentifier);
            }
        }
        if(arrangedIdentifiers.size() > 0){
            for(Integer arrangedIdentifier: arrangedIdentifiers){
                addedIdentifiers.remove(arrangedIdentifier);
            }
        }




    }

}
