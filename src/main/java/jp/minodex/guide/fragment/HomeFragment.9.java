package jp.minodex.guide.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geojson.GeoJsonFeature;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.Translation;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.FeedResponse;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.guide.list.item.GeographyItem;
import jp.minodex.java.ui.model.StyleManager;
import jp.minodex.java.util.Util;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.oita.fragment.OitaPostFormTheme1Fragment;
import jp.minodex.oita.fragment.OitaPostFormTheme2Fragment;
import jp.minodex.oita.fragment.OitaPostFormTheme3Fragment;
import jp.minodex.oita.fragment.OitaPostFormTheme4Fragment;
import jp.minodex.oita.fragment.OitaPostListFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ホーム画面
public class HomeFragment extends Fragment implements
        CoreMapView.OnMapEventListener,
        CoreMotionInterface.CoreMotionUpdateListener,
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback {

    private View view;

    private GeographyItem item;

    private Handler handler = new Handler();

    private String tileModeByNetworkState = AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL;
    /**
     * Reads tileModeByNetworkState when it runs, not when posted, so it always applies the latest
     * value.
     */
    private Runnable tileModeChangeRunnable = () -> this.mapView.setTileMode(tileModeByNetworkState);

    /**
     * Cached results for the "first" and "second" translation batches.
     */
    private List<String> stringsForTranslatedFeedFirst;
    private List<String> stringsForTranslatedFeedSecond;
    private FeedResponse feedResponseTranslated;
    /**
     * True while the feed is shown translated.
     */
    private boolean didTranslateFeed;

    /**
     * Builds a one-row section for the hazard type from the data source. Returns null when the
     * type has no section, when the property used as the row key is missing, or when no row has
     * that key.
     */
    private static JSONWrapper getRiskInfoViewHazardDataSourceSection(JSONWrapper properties, String type, JSONWrapper dataSource) throws JSONException {
        JSONWrapper dataSourceSection = dataSource.getObject(type, null);
        if (dataSourceSection == null) {
            return null;
        }

        String rowAlternateKey = null;
        JSONWrapper rowAlternate = new JSONWrapper(new JSONObject());
        // Landslide rows are keyed by A33_001 alone, or failing that by A33_001 followed by
        // A33_002.
        if (type.equals("landslide_warning")) {

            if (properties.getInt("A33_001", null) == null) {
                return null;
            }
            // Locale.US keeps the digits ASCII so the key matches the JSON keys.
            rowAlternateKey = String.format(Locale.US, "%d", properties.getInt("A33_001", null));
            if (dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null) == null) {
                if (properties.getInt("A33_002", null) == null) {
                    return null;
                }
                // Second attempt joins both values with no separator. For example, A33_001 = 1 and
                // A33_002 = 3 give the key "13". It is tried only when the single-value key has no
                // row.
                rowAlternateKey = String.format(Locale.US, "%d%d", properties.getInt("A33_001", null), properties.getInt("A33_002", null));
                if (dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null) == null) {
                    return null;
                }
            }
            rowAlternate = getRiskInfoViewHazardDataSourceRow(dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null), type);
        }

        // "inundation" is keyed by A31_001; the newer inundation and tsunami types are keyed by
        // "level".
        if (type.equals("inundation") || type.equals("v2_inundation_l2") || type.equals("tsunami_inundation_v3")) {
            String key = null;
            if (type.equals("inundation")) {
                key = "A31_001";
            } else {
                key = "level";
            }
            if (properties.getInt(key, null) == null) {
                return null;
            }
            rowAlternateKey = String.format(Locale.US, "%d", properties.getInt(key, null));
            if (dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null) == null) {
                return null;
            }
            rowAlternate = getRiskInfoViewHazardDataSourceRow(dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null), type);
        }

        // rows always holds exactly one entry. For a type matched by neither branch above, that
        // entry is an empty object.
        JSONArray rows = new JSONArray();
        rows.put(rowAlternate.asObject());

        JSONObject section = new JSONObject();
        section.put("title", Util.getStringFromUppercasedKey(MainApplication.getContext(), dataSourceSection.getStr("title", "")));
        section.put("rows", rows);

        return new JSONWrapper(section);
    }

    private static JSONWrapper getRiskInfoViewHazardDataSourceRow(JSONWrapper row, String type) throws JSONException {
        JSONObject result = new JSONObject();

        // For example, "inundation" becomes "hazard_inundation".
        result.put("type", String.format(Locale.US, "hazard_%s", type));
        result.put("title", Util.getStringFromUppercasedKey(MainApplication.getContext(), row.getStr("title", "")));
        result.put("description", Util.getStringFromUppercasedKey(MainApplication.getContext(), row.getStr("description", "")));
        // Color is copied as stored, without a leading '#'. HazardInformation adds it when
        // parsing.
        result.put("color", row.getStr("color", ""));

        return new JSONWrapper(result);
    }

    /**
     * Returns the index of the first feature whose A31_001 is 15 or 27 as soon as it is found.
     * Otherwise it returns the index of the largest A31_001, and the later feature wins a tie
     * because the test is <=. Returns -1 when no "inundation" feature carries A31_001. A
     * non-numeric A31_001 throws NumberFormatException.
     */
    private int getHazardMaxRankIndexForInundation(List<GeoJsonFeature> features) {
        int maxIndex = -1;
        int maxType = 0;
        int index = 0;
        for (GeoJsonFeature feature : features) {
            if (feature.hasProperty("A31_001")) {
                if (feature.hasProperty("type")) {
                    if (feature.getProperty("type").equals("inundation")) {
                        int featureType = Integer.valueOf(feature.getProperty("A31_001"));
                        if (featureType == 15 || featureType == 27) {
                            return index;
                        }
                        // maxType starts at 0, so a value of 0 can be picked, but a negative value
                        // never is.
                        if (maxType <= featureType) {
                            maxIndex = index;
                            maxType = featureType;
                        }
                    }
                }
            }
            index++;
        }
        return maxIndex;
    }

    /**
     * Returns the index of the first feature of this type, or -1 when there is none. No ranking is
     * applied.
     */
    private int getHazardMaxRankIndexForInundationL2(List<GeoJsonFeature> features) {
        int index = 0;
        int targetIndex = -1;
        for (GeoJsonFeature feature : features) {
            if (feature.hasProperty("type")) {
                if (feature.getProperty("type").equals("v2_inundation_l2")) {
                    targetIndex = index;
                    break;
                }
            }
            index++;
        }
        Log.e(AppUtil.getTag(), "getHazardMaxRankIndexForInundationL2: " + targetIndex);
        return targetIndex;
    }

    private int getHazardIndexForTsunami(List<GeoJsonFeature> features) {
        int index = 0;
        int targetIndex = -1;
        for (GeoJsonFeature feature : features) {
            if (feature.hasProperty("type")) {
                if (feature.getProperty("type").equals("tsunami_inundation_v3")) {
                    targetIndex = index;
                    break;
                }
            }
            index++;
        }
        Log.e(AppUtil.getTag(), "getHazardIndexForTsunami: " + targetIndex);
        return targetIndex;
    }

    private int getHazardMaxRankIndexForStormSurge(List<GeoJsonFeature> features) {
        int index = 0;
        int targetIndex = -1;
        for (GeoJsonFeature feature : features) {
            if (feature.hasProperty("type")) {
                if (feature.getProperty("type").equals("a49_storm_surge")) {
                    targetIndex = index;
                    break;
                }
            }
            index++;
        }
        Log.e(AppUtil.getTag(), "getHazardMaxRankIndexForStormSurge: " + targetIndex);
        return targetIndex;
    }

    private int getHazardIndexForReservoir(List<GeoJsonFeature> features) {
        int index = 0;
        int targetIndex = -1;
        for (GeoJsonFeature feature : features) {
            if (feature.hasProperty("type")) {
                if (feature.getProperty("type").equals("oita_reservoir")) {
                    targetIndex = index;
                    break;
                }
            }
            index++;
        }
        Log.e(AppUtil.getTag(), "getHazardIndexForTsunami: " + targetIndex);
        return targetIndex;
    }

    /**
     * Only features whose A33_001 equals number as text count, so number 1 matches "1" but not
     * "01". Among those, an A33_002 of 2 returns at once. Otherwise the largest A33_002 wins, and
     * the later feature takes a tie. Returns -1 when nothing matches.
     */
    private int getHazardMaxRankIndexForLandslideWarningWithValidateNumber(List<GeoJsonFeature> features, int number) {
        int maxIndex = -1;
        int maxType = 0;
        int index = 0;
        for (GeoJsonFeature feature : features) {
            if (feature.hasProperty("A33_001")) {
                if (feature.getProperty("A33_001").equals(String.valueOf(number))) {
                    if (feature.hasProperty("A33_002")) {
                        if (feature.hasProperty("type")) {
                            if (feature.getProperty("type").equals("v2_landslide_warning")) {
                                int featureType = Integer.valueOf(feature.getProperty("A33_002"));
                                if (featureType == 2) {
                                    return index;
                                }
                                if (maxType <= featureType) {
                                    maxIndex = index;
                                    maxType = featureType;
                                }
                            }
                        }
                    }
                }
            }
            index++;
        }
        return maxIndex;
    }

    /**
     * Hidden entirely when the app language is Japanese. Otherwise the label offers translate or
     * undo depending on didTranslateFeed.
     */
    public void setupTranslationButton() {
        Button translateButton = view.findViewById(R.id.translate_button);

        if (AppUtil.isJapanese()) {
            translateButton.setVisibility(View.GONE);
            return;
        }

        translateButton.setText(getString(R.string.translate_do_button));
        if (didTranslateFeed) {
            translateButton.setText(getString(R.string.translate_undo_button));
        }
        translateButton.setVisibility(View.VISIBLE);

        translateButton.setOnClickListener(v -> {
            doTranslation();
        });
    }

    /**
     * Three paths: switch back to the original feed, reuse cached translations, or fetch them.
     */
    private void doTranslation() {
        presentFeedIndicator();

        if (didTranslateFeed) {
            didTranslateFeed = false;
            reloadFeedData();
            return;
        }

        // Both lists are needed to reuse the cache. If the first batch succeeded but the second
        // failed, the first list is set and the second is still null, so both batches are fetched
        // again.
        if (stringsForTranslatedFeedFirst != null && stringsForTranslatedFeedSecond != null) {
            didTranslateFeed = true;
            reloadFeedData();
            return;
        }

        // The two batches run one after the other: "second" is requested only from inside the
        // success callback for "first". Every ending posts reloadFeedData to the handler because
        // it touches views. That call also hides the indicator shown above.
        Translation.TranslationTranslateArrayListener translationTranslateArrayListener = new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> result) {
                Log.e(AppUtil.getTag(), result.toString());
                stringsForTranslatedFeedFirst = result;
                Translation.TranslationTranslateArrayListener translationTranslateArrayListener = new Translation.TranslationTranslateArrayListener() {
                    @Override
                    public void onSucceeded(List<String> result) {
                        Log.e(AppUtil.getTag(), result.toString());
                        stringsForTranslatedFeedSecond = result;
                        didTranslateFeed = true;
                        handler.post(() -> reloadFeedData());
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        Log.e(AppUtil.getTag(), "onFailed: ", exception);
                        didTranslateFeed = false;
                        handler.post(() -> {
                            Toast.makeText(getActivity(), getString(R.string.translation_failure), Toast.LENGTH_LONG).show();
                            reloadFeedData();
                        });
                    }
                };
                Translation.translateArray(translationTranslateArrayListener, feedResponseTranslated.getSortedFeedTranslateSources("second"), "ja", AppUtil.getMSTextTranslateLanguage(), false);
            }

            @Override
            public void onFailed(Exception exception) {
                Log.e(AppUtil.getTag(), "onFailed: ", exception);
                didTranslateFeed = false;
                handler.post(() -> {
                    Toast.makeText(getActivity(), getString(R.string.translation_failure), Toast.LENGTH_LONG).show();
                    reloadFeedData();
                });
            }
        };
        // Source language is always "ja". The target comes from
        // AppUtil.getMSTextTranslateLanguage().
        Translation.translateArray(translationTranslateArrayListener, feedResponseTranslated.getSortedFeedTranslateSources("first"), "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    /**
     * The button is set up after startFeed so its label matches the current didTranslateFeed.
     */
    private void reloadFeedData() {
        startFeed();
        setupTranslationButton();
        hideFeedIndicator();
    }

    public GeographyItem getItem() {
        return item;
    }

    public enum LayoutMode {
        HOME,
        MAP,
        AR,
        NONE,
    }

    private enum SearchMode {
        CURRENT,
        MAP,
    }

    public enum InitialActionMode {
        SEARCH,
        TRAFFIC,
        HAZARD_SELECTOR,
        SEDIMENT_DISASTERS_WARNING_FROM_JMA,
        TSUNAMI_FORCAST,
        SEDIMENT_WARNING_MESH,
        NONE,
    }

    /**
     * Pages through the four help images. Each row view is cast straight to ImageView, so
     * home_help_image must have an ImageView as its root.
     */
    private class HelpAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private final Integer[] images = {
                R.drawable.help_page1,
                R.drawable.help_page2,
                R.drawable.help_page3,
                R.drawable.help_page4,
        };

        public HelpAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return images != null ? images.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.home_help_image, parent, false);
            }

            // A new bitmap is decoded on every call, including for recycled views.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), images[position]);

            ((ImageView) convertView).setImageDrawable(null);
            ((ImageView) convertView).setImageBitmap(null);
            ((ImageView) convertView).setImageBitmap(bmp);

            return convertView;
        }
    }

    private enum IndicatorType {
        REGIONAL_INFO,
        DISASTER_INFO,
        MAP,
    }

    private class HazardInformation {
        private Integer color;
        private String title;
        private String type;
        private String colorString;

        public HazardInformation() {
        }

        public HazardInformation(GeoJsonFeature feature) {
            setColor(getHazardFeatureColor(feature));
            setTitle(getHazardFeatureTitle(feature));
            setType(getHazardFeatureType(feature));
            setColorString(getHazardFeatureColorString(feature));
        }

        public HazardInformation(JSONWrapper dataSource) {
            Log.e(AppUtil.getTag(), "HazardInformation: " + dataSource);

            // Only the first row is read. A missing "rows" array yields an empty object, so every
            // field falls back to "".
            JSONWrapper row = dataSource.getArray("rows", new JSONArray()).getObjectAt(0, new JSONObject());
            // The stored color has no '#', so it is prefixed here. colorString keeps the bare
            // form.
            setColor(StyleManager.getColorFromRGB("#" + row.getStr("color", "")));
            setTitle(row.getStr("description", ""));
            setType(row.getStr("type", ""));
            setColorString(row.getStr("color", ""));
        }

        public Integer getColor() {
            return color;
        }

        public void setColor(Integer color) {
            this.color = color;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getColorString() {
            return colorString;
        }

        public void setColorString(String colorString) {
            this.colorString = colorString;
        }
    }

    private CoreMapView mapView;

    private LinearLayout actionSheet;


    /**
     * Toggles the traffic layer and switches the button between its normal and gray icons. The
     * layer is added only after the fetch completes.
     */
    private void presentTraffic() {
        ImageButton mapTraffic = view.findViewById(R.id.map_container).findViewById(R.id.map_button_traffic);

        if (mapView.hasOitaTraffic()) {
            mapView.removeOitaTraffic();
            mapTraffic.setImageResource(R.drawable.map_button_traffic_gray);
            return;
        }

        mapView.removeOitaTraffic();
        presentMapIndicator();
        NetworkResourceManager.getInstance().fetchTraffic(() -> handler.post(() -> {
            hideMapIndicator();
            mapView.addOitaTraffic();
            mapTraffic.setImageResource(R.drawable.map_button_traffic);

            LatLng currentPosition = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
            
        }));
    }

    /**
     * Toggles the camera layer, which is added after fetchTraffic completes.
     */
    private void presentCamera() {
        ImageButton mapCamera = view.findViewById(R.id.map_container).findViewById(R.id.map_button_camera);

        if (mapView.hasOitaCamera()) {
            mapView.removeOitaCamera();
            mapCamera.setImageResource(R.drawable.map_button_camera_gray);
            return;
        }

        mapView.removeOitaCamera();
        presentMapIndicator();
        NetworkResourceManager.getInstance().fetchTraffic(() -> handler.post(() -> {
            hideMapIndicator();
            mapView.addOitaCamera();
            mapCamera.setImageResource(R.drawable.map_button_camera);

            LatLng currentPosition = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());

        }));
    }

    /**
     * Toggles the rainfall and water-level layer, which is added after its data is fetched.
     */
    private void presentRainfallWaterLevel() {
        ImageButton mapRainfallWaterLevel = view.findViewById(R.id.map_container).findViewById(R.id.map_button_rainfall_water_level);

        if (mapView.hasOitaRainfallWaterLevel()) {
            mapView.removeOitaRainfallWaterLevel();
            mapRainfallWaterLevel.setImageResource(R.drawable.map_button_rainfall_water_level_gray);
            return;
        }

        mapView.removeOitaRainfallWaterLevel();
        presentMapIndicator();
        NetworkResourceManager.getInstance().fetchRainfallWaterLevel(() -> handler.post(() -> {
            hideMapIndicator();
            mapView.addOitaRainfallWaterLevel();
            mapRainfallWaterLevel.setImageResource(R.drawable.map_button_rainfall_water_level);

            LatLng currentPosition = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());

        }));
    }


    /**
     * Only one sheet is shown at a time: any open sheet is removed before the new one is inflated.
     */
    private void presentOitaPostLegend() {
        if (actionSheet != null) {
            hideActionSheet();
        }

        actionSheet = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.oita_post_legend, null);
        // Tapping the background or the close button dismisses the sheet.
        actionSheet.setOnClickListener(view -> hideActionSheet());

        ImageButton closeButton = actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> hideActionSheet());

        // Attached to the activity's content frame, so it covers the whole screen, including this
        // fragment.
        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    public void presentOitaPost() {
        mapView.addOitaPost();
    }

    private void hideOitaPost() {
        mapView.removeOitaPost();
    }

    private void doOitaPost() {
        if (actionSheet != null) {
            hideActionSheet();
        }

        actionSheet = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.oita_post_do, null);
        actionSheet.setOnClickListener(view -> hideActionSheet());

        actionSheet.findViewById(R.id.close_button).setOnClickListener(view -> hideActionSheet());

        actionSheet.findViewById(R.id.button_theme1).setOnClickListener(view -> presentOitaPostForm(1));
        actionSheet.findViewById(R.id.button_theme2).setOnClickListener(view -> presentOitaPostForm(2));
        actionSheet.findViewById(R.id.button_theme3).setOnClickListener(view -> presentOitaPostForm(3));
        actionSheet.findViewById(R.id.button_theme4).setOnClickListener(view -> presentOitaPostForm(4));
        actionSheet.findViewById(R.id.button_list).setOnClickListener(view -> presentOitaPostList());

        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Any theme other than 1 to 4 falls back to the theme 1 form.
     */
    private void presentOitaPostForm(Integer theme) {
        hideActionSheet();

        CoreFragment fragment = null;
        switch (theme) {
            case 1:
                fragment = new OitaPostFormTheme1Fragment();
                break;
            case 2:
                fragment = new OitaPostFormTheme2Fragment();
                break;
            case 3:
                fragment = new OitaPostFormTheme3Fragment();
                break;
            case 4:
                fragment = new OitaPostFormTheme4Fragment();
                break;
            default:
                fragment = new OitaPostFormTheme1Fragment();
        }

        // Set before the transaction so the form has its caller as soon as it is attached.
        fragment.callerFragment = this;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added to the back stack so Back returns to this screen.
        transaction.addToBackStack(null);
        transaction.replace(android.R.id.content, fragment);
        // Allows committing after state is saved; such a transaction can be lost if the activity
        // is restored.
        transaction.commitAllowingStateLoss();
    }

    private void presentOitaPostList() {
        hideActionSheet();

        OitaPostListFragment fragment = new OitaPostListFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(android.R.id.content, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * True only when disaster_mode exists, is not JSON null, is an actual Boolean and is true. A
     * string "true" or the number 1 gives false, and so does a JSONException.
     */
    private boolean isEmergency() {
        try {
            return (NetworkResourceManager.getInstance().emergencyDataSource != null) &&
                    NetworkResourceManager.getInstance().emergencyDataSource.has("disaster_mode") &&
                    !NetworkResourceManager.getInstance().emergencyDataSource.isNull("disaster_mode") &&
                    NetworkResourceManager.getInstance().emergencyDataSource.get("disaster_mode") instanceof Boolean &&
                    NetworkResourceManager.getInstance().emergencyDataSource.getBoolean("disaster_mode");
        } catch (JSONException exception) {
            Log.e(AppUtil.getTag(), "isEmergency: ", exception);
        }

        return false;
    }

    /**
     * Debounce: each change cancels the pending switch and posts a new one 1000 ms later. A burst
     * of changes therefore applies only the last state, and only once it has held for a second.
     */
    public void didNetworkConnectivityChanged(boolean isOnline) {
        handler.removeCallbacks(tileModeChangeRunnable);

        tileModeByNetworkState = AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL;

        if (!isOnline) {
            // Offline falls back to GSI standard tiles; online uses Google normal tiles.
            tileModeByNetworkState = AppConfig.MAP_TILE_MODE_GSI_STD;
        }

        handler.postDelayed(tileModeChangeRunnable, 1000);
    }

    @Override
    public void onLongPress() {

    }

    @Override
    public void onZoom() {

    }

    @Override
    public void onMapLoaded() {
    }
}
