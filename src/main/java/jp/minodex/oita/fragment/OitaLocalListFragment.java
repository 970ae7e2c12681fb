/*
 * A screen that lets the user drill down through three levels of local areas (region, prefecture,
 * then city) and save a chosen city. One fragment class serves all three levels: its "type"
 * argument picks which JSON array from the shared NetworkResourceManager singleton feeds the list.
 * Choosing a region or prefecture fetches the next level's data, then pushes a new instance of
 * this fragment for that level, carrying the same "local" JSON along. Choosing a city saves it
 * with that JSON and pops back to the index screen. The navigation bar can also fetch translated
 * names and rebuild the list.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.R;
import jp.talsaren.pref.bousai.service.SignificantLocationChangeService;

import org.json.JSONArray;
import org.json.JSONObject;

public class OitaLocalListFragment extends CoreFragment{

    private static final String TAG = "OitaLocalListFragment";

    /**
     * Level codes stored in "type"; they choose the data array, the back behaviour, the translate
     * flags and what a row tap does.
     */
    public static final int REGION = 0;
    public static final int PREFECTURE = 1;
    public static final int CITY = 2;

    private Integer type;
    /**
     * JSON handed unchanged from one level to the next through fragment arguments, and finally
     * passed to updateLocal together with the selected city.
     */
    private JSONObject local;

    /**
     * Built with no arguments in onCreate, so it posts to the main thread's looper; every network
     * callback in this class goes through it before touching views or fragments.
     */
    private Handler handler;
    private AmazingListView listView;
    private OitaLocalListAdapter adapter;

    public static OitaLocalListFragment newInstance() {
        OitaLocalListFragment f = new OitaLocalListFragment();
        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);

        handler = new Handler();

        // Without arguments, type and local both stay null.
        if(getArguments() == null){
            return;
        }

        this.type = getArguments().getInt("type", REGION);

        // If the "local" string is missing or is not valid JSON, the parse error is logged and
        // local stays null, so later levels are pushed without a "local" argument.
        JSONObject local = null;
        try{
            String json = getArguments().getString("local");
            if(json != null){
                local =  new JSONObject(json);
            }

        }catch (Exception e){
            Log.e(TAG, "onCreate: ", e);
        }

        this.local = local;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.oita_local_list_fragment, null);

        Button button = ((Button)view.findViewById(R.id.select_from_app_prefecture_button));
        // Jumps straight to the city list using the fixed id 44, skipping the region and
        // prefecture steps.
        button.setOnClickListener(v -> this.presentCities(44));

        // The shortcut button is shown only on the region level.
        if(this.type != REGION){
            LinearLayout layout = (LinearLayout)view.findViewById(R.id.button_layout);
            layout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupNavigation();
        // Both run on every resume, so the title, the translate label and the list reflect the
        // singleton's current data after a pushed level is popped or a translation finishes.
        setupList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupNavigation(){

        LinearLayout layout = (LinearLayout)this.view.findViewById(jp.minodex.java.ui.R.id.navigation);

        View navigationTitle = layout.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.oita_title_for_select_area);
        ((TextView)navigationTitle.findViewById(androidx.media.R.id.title)).setText(navigationTitleText);

        View leftButton = layout.findViewById(R.id.left_button);
        String leftButtonTitle = getString(R.string.navigation_back_button_label);
        ((TextView)leftButton.findViewById(androidx.media.R.id.title)).setText(leftButtonTitle);
        ((ImageView)leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        leftButton.setOnClickListener(v -> {

            // The back button first clears the translated array and the flag for this level, so
            // the next visit shows untranslated names. From the region level it pops everything up
            // to and including the index fragment's back-stack entry; other levels just go back
            // one step.
            if(this.type == REGION){
                NetworkResourceManager.getInstance().localRegionsDataSourceTranslated = null;
                NetworkResourceManager.getInstance().didTranslateLocalRegions = false;
                getFragmentManager().popBackStack(OitaLocalIndexFragment.TAG, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }

            if(this.type == PREFECTURE){
                NetworkResourceManager.getInstance().localPrefecturesDataSourceTranslated = null;
                NetworkResourceManager.getInstance().didTranslateLocalPrefectures = false;
            }

            if(this.type == CITY){
                NetworkResourceManager.getInstance().localCitiesDataSourceTranslated = null;
                NetworkResourceManager.getInstance().didTranslateLocalCities = false;
            }

            AppConfig.getInstance().getMainActivity().onBackPressed();

        });

        View rightButton = layout.findViewById(R.id.right_button);
        ImageView rightImageView = (ImageView)rightButton.findViewById(androidx.preference.R.id.image);
        rightImageView.setImageDrawable(getResources().getDrawable(R.drawable.modal_close));
        rightImageView.setVisibility(View.VISIBLE);
        rightImageView.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());

        // Japanese locales get no translate action; otherwise the label shows "undo" when this
        // level's flag is already set.
        if(AppUtil.isJapanese()){
            return;
        }

        TextView rightTitle = (TextView)rightButton.findViewById(androidx.media.R.id.title);
        rightTitle.setText(getString(R.string.translate_do_button));

        if(this.type == REGION && NetworkResourceManager.getInstance().didTranslateLocalRegions){
            rightTitle.setText(getString(R.string.translate_undo_button));
        }

        if(this.type == PREFECTURE && NetworkResourceManager.getInstance().didTranslateLocalPrefectures){
            rightTitle.setText(getString(R.string.translate_undo_button));
        }

        if(this.type == CITY && NetworkResourceManager.getInstance().didTranslateLocalCities){
            rightTitle.setText(getString(R.string.translate_undo_button));
        }

        rightTitle.setOnClickListener(v -> doTranslate());
    }

    private void setupList(){

        // A new adapter is built each time, so it reads whichever array the singleton holds at
        // that moment.
        this.adapter = this.new OitaLocalListAdapter(this);

        ColorDrawable sectionColorDrawable = new ColorDrawable(getResources().getColor(R.color.light_gray));

        LinearLayout layout = (LinearLayout)this.view.findViewById(R.id.list_layout);

        // The old list view is removed before the new one is added; without this, each resume or
        // translation would stack another list in the layout.
        if(this.listView != null){
            layout.removeView(this.listView);
            this.listView = null;
        }

        this.listView = new AmazingListView(getActivity());
        this.listView.setDivider(sectionColorDrawable);
        this.listView.setDividerHeight(1);

        this.listView.setLoadingView(
                getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null)
        );

        this.listView.setPinnedHeaderView(
                LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false)
        );

        this.listView.setItemsCanFocus(true);

        this.listView.setAdapter(adapter);

        layout.addView(this.listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the indicator, fetches the prefectures of the region, then on the main thread pushes a
     * PREFECTURE-level fragment. The new fragment reads its rows from the singleton's
     * localPrefecturesDataSource, not from its arguments.
     */
    private void presentPrefectures(Integer regionId){

        presentIndicator();
        NetworkResourceManager.getInstance().fetchLocalPrefectures(regionId, () -> {
            JSONArray dataSource = NetworkResourceManager.getInstance().localPrefecturesDataSource;
            Log.e(TAG, "presentPrefectures: " + dataSource.toString() );
            handler.post(() -> {
                hideIndicator();
                Bundle args = new Bundle();
                args.putInt("type", OitaLocalListFragment.PREFECTURE);
                if(this.local != null){
                    args.putString("local", this.local.toString());
                }

                OitaLocalListFragment localListFragment = OitaLocalListFragment.newInstance();
                localListFragment.setArguments(args);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Adding to the back stack lets the back button return to this level; committing
                // while allowing state loss lets the push go ahead even if the state was saved
                // before the fetch finished.
                transaction.addToBackStack(null);
                transaction.replace(android.R.id.content, localListFragment);
                transaction.commitAllowingStateLoss();
            });
        });

    }

    /**
     * Same flow as presentPrefectures, but it fetches cities for the given prefecture and pushes a
     * CITY-level fragment.
     */
    private void presentCities(Integer prefectureId){

        presentIndicator();
        NetworkResourceManager.getInstance().fetchLocalCities(prefectureId, () -> {
            JSONArray dataSource = NetworkResourceManager.getInstance().localCitiesDataSource;
            Log.e(TAG, "presentPrefectures: " + dataSource.toString() );
            handler.post(() -> {
                hideIndicator();
                Bundle args = new Bundle();
                args.putInt("type", OitaLocalListFragment.CITY);
                if(this.local != null){
                    args.putString("local", this.local.toString());
                }

                OitaLocalListFragment localListFragment = OitaLocalListFragment.newInstance();
                localListFragment.setArguments(args);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.addToBackStack(null);
                transaction.replace(android.R.id.content, localListFragment);
                transaction.commitAllowingStateLoss();
            });
        });

    }

    /**
     * Returns true when the item's "id" equals the "id" of any entry in the singleton's
     * localIdentifiersDataSource, compared as parsed integers. A null or empty array gives false.
     * For example, item "12" against [{"id":"5"},{"id":"12"}] matches on the second entry. A
     * non-numeric id throws, and the caller has to handle it.
     */
    private Boolean isSelectedItem(JSONObject item) throws Exception{

        JSONArray identifiers = NetworkResourceManager.getInstance().localIdentifiersDataSource;
        if(identifiers == null){
            return false;
        }

        for(Integer i = 0; i < identifiers.length(); i++){
            JSONObject identifier = identifiers.getJSONObject(i);
            Integer itemId = Integer.valueOf(item.getString("id"));

            if(itemId.equals(Integer.valueOf(identifier.getString("id")))){
                return true;
            }
        }

        return false;
    }

    /**
     * Tapping a city that is already selected does nothing. Otherwise it fetches a UUID first and
     * only then calls updateLocal. When both finish, it clears the cached timeline so that it
     * reloads, enrolls the device token with the current location, and pops back past the index
     * fragment's entry.
     */
    private void saveAndPopToIndexFragment(JSONObject selectedItem){

        try {

            if(isSelectedItem(selectedItem)){
                return;
            }

            presentIndicator();
            NetworkResourceManager.getInstance().fetchUUID(() -> {
                NetworkResourceManager.getInstance().updateLocal(this.local, selectedItem, () -> {
                    handler.post(() -> {
                        hideIndicator();

                        NetworkResourceManager.getInstance().timelineDataSource = null;

                        SignificantLocationChangeService.enrollDeviceToken(CoreLocationManager.getInstance().getLocation());

                        getFragmentManager().popBackStack(OitaLocalIndexFragment.TAG, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    });
                });
            });

        } catch (Exception e) {
            Log.e(TAG, "saveAndPopToIndexFragment: ", e );
        }
    }

    /**
     * Sends the request to the translation call for the current level; a null or unknown type does
     * nothing.
     */
    private void doTranslate(){

        if(this.type == REGION){
            doTranslateForRegion();
            return;
        }

        if(this.type == PREFECTURE){
            doTranslateForPrefecture();
            return;
        }

        if(this.type == CITY){
            doTranslateForCity();
            return;
        }

    }

    private void doTranslateForRegion(){

        try {

            presentIndicator();

            // On completion the list and navigation are both rebuilt: the list shows the new names
            // and the right button label switches between translate and undo.
            NetworkResourceManager.getInstance().doTranslateLocalRegions(() -> {

                handler.post(() -> {
                    hideIndicator();
                    setupList();
                    setupNavigation();
                });

            });

        } catch (Exception e) {
            Log.e(TAG, "doTranslateForRegion: ", e);
        }
    }

    private void doTranslateForPrefecture(){

        try {

            presentIndicator();

            // Same rebuild sequence as the region variant, using the prefecture translation call.
            NetworkResourceManager.getInstance().doTranslateLocalPrefectures( () -> {

                handler.post(() -> {
                    hideIndicator();
                    setupList();
                    setupNavigation();
                });

            });

        } catch (Exception e) {
            Log.e(TAG, "doTranslateForPrefecture: ", e);
        }

    }

    private void doTranslateForCity(){

        try {

            presentIndicator();

            // Same rebuild sequence as the region variant, using the city translation call.
            NetworkResourceManager.getInstance().doTranslateLocalCities( () -> {

                handler.post(() -> {
                    hideIndicator();
                    setupList();
                    setupNavigation();
                });

            });

        } catch (Exception e) {
            Log.e(TAG, "doTranslateForCity: ", e);
        }

    }

    /**
     * Inner class, so "type" and the helper methods below refer to the enclosing fragment's fields
     * and methods.
     */
    private class OitaLocalListAdapter extends CoreAdapter {

        public OitaLocalListAdapter(Fragment fragment) {
            super(fragment);

            this.generateDataSource();
        }

        /**
         * Builds a single section holding every object of the array chosen by level, with the
         * region array as the default. Only the region level gets a real title; the other levels
         * use the literal string "null", which configurePinnedHeader takes as the mark for an
         * invisible header. If the array is null, the loop throws after clear(), the error is
         * logged, and the list stays empty.
         */
        private void generateDataSource(){

            JSONArray dataSourceForRegion = NetworkResourceManager.getInstance().localRegionsDataSource;

            String sectionTitleForRegion = "null";
            if(type == REGION){
                sectionTitleForRegion = OitaLocalListFragment.this.getString(R.string.oita_title_for_select_area);
            }

            if(type == PREFECTURE){
                dataSourceForRegion = NetworkResourceManager.getInstance().localPrefecturesDataSource;
            }

            if(type == CITY){
                dataSourceForRegion = NetworkResourceManager.getInstance().localCitiesDataSource;
            }

            try{
                List<Object> sectionDataSource = new ArrayList<>();
                Pair section = new Pair<>(sectionTitleForRegion, sectionDataSource);
                dataSource.clear();

                for(Integer i = 0; i < dataSourceForRegion.length(); i++){
                    sectionDataSource.add(dataSourceForRegion.getJSONObject(i));
                }

                dataSource.add(section);

            }catch (Exception e){
                Log.e(TAG, "generateDataSourceForRegion: ", e);
            }

        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            // For the "null" marker, both the background and the text are set to fully
            // transparent, so the header takes space but shows nothing.
            String[] sections = (String[])getSections();
            int sectionIndex = getSectionForPosition(position);
            String title = sections[sectionIndex];
            if(title == null || title.equals("null")){
                TextView headerTextView = (TextView) header;
                headerTextView.setBackgroundColor(0x00000000);
                headerTextView.setTextColor(0x00000000);

            }else{
                TextView headerTextView = (TextView) header;
                headerTextView.setText(title);
                headerTextView.setBackgroundDrawable(
                        fragment.getActivity().getResources().getDrawable(R.drawable.table_section_view_blue));
                headerTextView.setPadding(8, 8, 0, 0);
                // alpha << 24 puts alpha in the top byte with zero RGB, giving black text at that
                // opacity; for example, 255 gives 0xFF000000, opaque black.
                headerTextView.setTextColor(alpha << 24);

            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {

            JSONObject item = (JSONObject)this.getItem(position);

            // Rows are recycled, so everything set below has to be reset on every call.
            if(convertView == null){
                convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.oita_local_list_cell, null);
            }

            if(item != null){
                try{

                    View contentView = convertView.findViewById(R.id.content_view);

                    String name = item.getString("name");
                    TextView textView = (TextView)contentView.findViewById(androidx.media.R.id.title);
                    textView.setText(name);

                    ImageView checkmark = (ImageView)contentView.findViewById(R.id.accessory_checkmark);
                    // The checkmark is hidden first because a recycled row may still show it from
                    // an earlier city; only CITY rows that isSelectedItem matches show it again.
                    checkmark.setVisibility(View.GONE);

                    if(type == CITY){

                        Boolean isSelected = isSelectedItem(item);
                        if(isSelected){
                            checkmark.setVisibility(View.VISIBLE);
                        }
                    }

                }catch (Exception e){
                    Log.e(TAG, "getAmazingView: ", e);
                }
            }

            // The tag and the click listener are rebound on each call so that a recycled row
            // reports its current position, not the one it was built for.
            convertView.setTag(position);
            convertView.setOnClickListener(v -> selectedAt(position, v));

            return convertView;
        }

        private void selectedAt(int position, View v){

            JSONObject item = (JSONObject)this.getItem(position);

            // -1 means no usable id: a missing or non-numeric "id" leaves it at -1, and then
            // region and prefecture taps do nothing. An id of literally -1 is treated the same
            // way.
            Integer itemId = -1;

            try{
                itemId = Integer.valueOf(item.getString("id"));
            }catch (Exception e){
                Log.e(TAG, "getAmazingView: ", e);
            }

            if(itemId != -1){
                if(type == REGION){
                    presentPrefectures(itemId);
                }
            }

            if(itemId != -1){
                if(type == PREFECTURE){
                    presentCities(itemId);
                }
            }

            // City taps skip the id check and pass the whole JSON object to
            // saveAndPopToIndexFragment.
            if(type == CITY){
                saveAndPopToIndexFragment(item);
            }

        }
    }

}
