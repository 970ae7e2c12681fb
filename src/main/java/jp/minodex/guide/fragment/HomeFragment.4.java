package jp.minodex.guide.fragment;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.guide.net.controller.HomeController;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener,
        OnMapReadyCallback,
        CoreMotionInterface.CoreMotionUpdateListener,
        GoogleMap.OnMapLoadedCallback {

    /**
     * Records which point the last fetch was based on: the device's current location, or the map
     * center picked in the search-again sheet.
     */
    private enum SearchMode {
        CURRENT, MAP
    }

    private HomeController controller;

    //<ActionSheet>--------------------------------------------------------------
    // === ActionSheet ===
    private LinearLayout actionSheet;
    /**
     * Each present method closes this alert first, if one is shown, before adding its own sheet.
     */
    private LinearLayout alert;
    //</ActionSheet>-------------------------------------------------------------

    //<Map>----------------------------------------------------------------------
    private View view;
    private CoreMapView mapView;

    private String locationInformationTitle;
    private String elevationStringFormat;

    /**
     * Assigned only by the map-center search-again handler; it stays null until that path has run.
     */
    private Location lastMapCenterLocation;

    /**
     * These six flags are reset to false together by both search-again handlers just before
     * controller.fetch. A new flag of this kind needs the same reset in both handlers, or it will
     * carry over from the previous location.
     */
    private boolean hasPlaces = false;
    private boolean hasElevation = false;
    private boolean hasLabel = false;
    private boolean didLayoutMapDetail = false;
    private boolean hasYellowPlaces = false;
    private boolean hasAEDPlaces = false;
    /**
     * Has no initializer, so it starts as false; both search-again handlers set it to true.
     */
    private boolean isMapPanned;
    private SearchMode searchMode = SearchMode.CURRENT;
    /**
     * Offers a new search either from the device's current location or from the map center. It
     * closes an open alert but not an existing sheet.
     */
    private void presentMapSearchAgainActionSheet() {
        if (alert != null) hideAlert();

        // Inflated without a parent, so the root's layout_ attributes are dropped; addView below
        // then gives it FrameLayout's default params, which fill the whole content view.
        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_search_again_action_sheet, null);
        // Tapping the sheet's background dismisses it. The buttons handle their own clicks, so
        // tapping one does not reach this listener.
        actionSheet.setOnClickListener(view -> {
            hideActionSheet();
        });

        Button searchAgainFromCurrentLocationButton = (Button)actionSheet.findViewById(R.id.search_again_current_location_button);
        searchAgainFromCurrentLocationButton.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "拡大地図：現在地から再検索");
            hideActionSheet();

            searchMode = SearchMode.CURRENT;

            hasPlaces = false;
            hasElevation = false;
            hasLabel = false;
            hasYellowPlaces = false;
            hasAEDPlaces = false;
            didLayoutMapDetail = false;

            // 現在地で再フェッチ
            controller.fetch(CoreLocationManager.getInstance().getLocation());

            // 位置情報
            this.view.findViewById(R.id.map_container);
            // The title and elevation format are chosen after fetch is called; both follow the
            // current-location variant in this branch.
            locationInformationTitle = getString(R.string.map_information_title_current_location);
            isMapPanned = true;

            // 標高
            elevationStringFormat = getString(R.string.map_elevation_current_location_template);
        });

        Button searchAgainFromMapLocationButton = (Button)actionSheet.findViewById(R.id.search_again_map_location_button);
        searchAgainFromMapLocationButton.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "拡大地図：地図中心から再検索");
            hideActionSheet();

            // Only latitude and longitude are set. The Location has no altitude, accuracy or time,
            // and its provider name is "map_center_location".
            LatLng mapCenterLatLng = mapView.getCenterLatLng();
            Location mapCenterLocation = new Location("map_center_location");
            mapCenterLocation.setLatitude(mapCenterLatLng.latitude);
            mapCenterLocation.setLongitude(mapCenterLatLng.longitude);

            // マップ中心地点を最新のロケーションに設定
            lastMapCenterLocation = mapCenterLocation;

            searchMode = SearchMode.MAP;

            hasPlaces = false;
            hasElevation = false;
            hasLabel = false;
            hasYellowPlaces = false;
            hasAEDPlaces = false;
            didLayoutMapDetail = false;

            // マップ中心位置で再フェッチ
            controller.fetch(mapCenterLocation);

            // 位置情報
            this.view.findViewById(R.id.map_container);
            // The map-center variants of the title and elevation format are used here, matching
            // searchMode MAP.
            locationInformationTitle = getString(R.string.map_information_title_map_location);
            isMapPanned = true;

            // 標高
            elevationStringFormat = getString(R.string.map_elevation_map_location_template);
        });

        Button cancelButton = (Button)actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> {
            hideActionSheet();
        });

        // android.R.id.content is the activity's content FrameLayout, so the sheet is laid over
        // the fragment and every other view on screen. Every present method in this class attaches
        // its sheet here the same way.
        FrameLayout rootView = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootView.addView(actionSheet);
    }
    //</Map>---------------------------------------------------------------------


    //region 地図メニュー関連

    private void presentSafetySearchActionSheet() {
        if (alert != null) hideAlert();

        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.home_safety_search_action_sheet, null);
        actionSheet.setOnClickListener(view -> hideActionSheet());

        Button cancelButton = (Button)actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> hideActionSheet());

        Button googlePersonFinderButton = (Button)actionSheet.findViewById(R.id.google_person_finder_button);
        googlePersonFinderButton.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "安否確認");
            hideActionSheet();
            ((MainActivity)getActivity()).presentSafetySearch();
        });

        Button web171Button = (Button)actionSheet.findViewById(R.id.web171_button);
        web171Button.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "安否確認：災害用伝言板");
            hideActionSheet();
            ((MainActivity)getActivity()).presentModalWeb(URLStringFactory.URLStringForWeb171(), getString(R.string.home_safety_search_web171_initial_title));
        });

        Button jAnpiButton = (Button)actionSheet.findViewById(R.id.j_anpi_button);
        jAnpiButton.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "安否確認：J-anpi検索");
            hideActionSheet();
            ((MainActivity)getActivity()).presentModalWeb(URLStringFactory.URLStringForJAnpi(), getString(R.string.home_safety_search_j_anpi_initial_title));
        });

        FrameLayout rootView = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootView.addView(actionSheet);
    }

    /**
     * Shows the legend for the map's current hazard mode and closes any open alert or sheet first.
     */
    private void presentHazardLegendActionSheet() {
        if (alert != null) hideAlert();
        if (actionSheet != null) hideActionSheet();

        // With no hazard mode selected, nothing is shown. Any alert or sheet has already been
        // closed by the two lines above.
        if (mapView.getHazardMode() == null) return;

        // Volcano mode opens MainActivity's legend screen with a plist name. No sheet is inflated,
        // so actionSheet stays as hideActionSheet left it.
        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO)) {
            ((MainActivity)getActivity()).presentVolcanoLegend("VolcanoLegendMtFuji.plist");
        } else {
            actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_hazard_legend, null);
            actionSheet.setOnClickListener(view -> hideActionSheet());

            ImageButton closeButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
            closeButton.setOnClickListener(view -> hideActionSheet());

            ImageView imageView = (ImageView)actionSheet.findViewById(R.id.image_view);
            // The landslide legend is the default image. Only MAP_HAZARD_MODE_INUNDATION replaces
            // it, and active fault hides it. Any other mode, including INUNDATION_L2, keeps this
            // image.
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_landslide_warning));

            if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_INUNDATION)) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_inundation));
            }

            if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) {
                imageView.setVisibility(View.GONE);

                // For active fault, the HTML legend in the web view takes the image's place. The
                // asset path is passed through AppUtil.i18nAssetURL with the activity.
                WebView webView = (WebView)actionSheet.findViewById(R.id.web_view);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setDatabaseEnabled(true);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(AppUtil.i18nAssetURL("file:///android_asset/hazard_legend_active_fault.html", getActivity()));
            }

            FrameLayout rootView = (FrameLayout) getActivity().findViewById(android.R.id.content);
            rootView.addView(actionSheet);
        }
    }

    /**
     * Hazard picker. Every row passes the same level 14.0 and tilt 22.0. Several rows reuse
     * another mode's drawables: L2 uses the inundation images, and the Nankai, Beppu, Suonada and
     * storm surge rows use the tsunami images.
     */
    private void presentHazardActionSheet() {
        if (alert != null) hideAlert();
        if (actionSheet != null) hideActionSheet();

        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_hazard, null);
        actionSheet.setOnClickListener(view -> hideActionSheet());

        ImageButton closeButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> hideActionSheet());

        TextView textView = (TextView)actionSheet.findViewById(R.id.action_sheet_desc);
        textView.setText(getString(R.string.kihoku_map_action_sheet_desc_hazard));

        setupHazardActionSheetButton(R.id.sediment_warning, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_SEDIMENT_WARNING,
                R.drawable.map_hazard_sediment_warning_on,
                R.drawable.map_hazard_sediment_warning_off,
                R.string.map_hazard_sediment_warning_title);

        setupHazardActionSheetButton(R.id.landslide_warning, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_LANDSLIDE_WARNING,
                R.drawable.map_hazard_landslide_warning_on,
                R.drawable.map_hazard_landslide_warning_off,
                R.string.map_hazard_landslide_warning_title);

        setupHazardActionSheetButton(R.id.inundation, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_INUNDATION,
                R.drawable.map_hazard_inundation_on,
                R.drawable.map_hazard_inundation_off,
                R.string.map_hazard_title_inundation);

        setupHazardActionSheetButton(R.id.inundation_l2, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_INUNDATION_L2,
                R.drawable.map_hazard_inundation_on,
                R.drawable.map_hazard_inundation_off,
                R.string.map_hazard_title_inundation_l2);

        setupHazardActionSheetButton(R.id.tsunami_inundation, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_TSUNAMI_INUNDATION,
                R.drawable.map_hazard_tsunami_inundation_on,
                R.drawable.map_hazard_tsunami_inundation_off,
                R.string.map_hazard_tsunami_inundation_title_03);

        setupHazardActionSheetButton(R.id.tsunami_inundation_nankai, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_TSUNAMI_INUNDATION_NANKAI,
                R.drawable.map_hazard_tsunami_inundation_on,
                R.drawable.map_hazard_tsunami_inundation_off,
                R.string.map_hazard_tsunami_inundation_nankai_title);

        setupHazardActionSheetButton(R.id.tsunami_inundation_beppu, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_TSUNAMI_INUNDATION_BEPPU,
                R.drawable.map_hazard_tsunami_inundation_on,
                R.drawable.map_hazard_tsunami_inundation_off,
                R.string.map_hazard_tsunami_inundation_beppu_title);

        setupHazardActionSheetButton(R.id.tsunami_inundation_suonada, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_TSUNAMI_INUNDATION_SUONADA,
                R.drawable.map_hazard_tsunami_inundation_on,
                R.drawable.map_hazard_tsunami_inundation_off,
                R.string.map_hazard_tsunami_inundation_suonada_title);

        setupHazardActionSheetButton(R.id.storm_surge, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_STORM_SURGE,
                R.drawable.map_hazard_tsunami_inundation_on,
                R.drawable.map_hazard_tsunami_inundation_off,
                R.string.map_hazard_title_storm_surge);

        setupHazardActionSheetButton(R.id.reservoir, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_RESERVOIR,
                R.drawable.map_hazard_reservoir_on,
                R.drawable.map_hazard_reservoir_off,
                R.string.hazard_option_title_for_reservoir);

        setupHazardActionSheetButton(R.id.fault, 14.0F, 22.0F,
                AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT,
                R.drawable.map_hazard_active_fault_on,
                R.drawable.map_hazard_active_fault_off,
                R.string.map_hazard_active_fault_title);

        setupHazardActionSheetDescriptionButton(R.id.hazard_desc,
                R.drawable.map_hazard_description_off,
                R.string.map_hazard_desc_title);

        FrameLayout rootView = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootView.addView(actionSheet);
    }

    /**
     * The row shows its on image only when hazardMode equals the map's current hazard mode. A null
     * mode shows every row as off. The click handler does not hide the sheet itself; it only calls
     * presentHazard with this row's level, tilt and mode.
     */
    private void setupHazardActionSheetButton(int resourceId, float level, float tilt, String hazardMode, int onResourceId, int offResourceId, int titleResourceId) {
        RelativeLayout relativeLayout = (RelativeLayout) actionSheet.findViewById(resourceId);

        ImageView buttonImageView = (ImageView) relativeLayout.findViewById(R.id.button);

        if (mapView.getHazardMode() != null && mapView.getHazardMode().equals(hazardMode)) {
            buttonImageView.setBackgroundDrawable(getResources().getDrawable(onResourceId));
        } else {
            buttonImageView.setBackgroundDrawable(getResources().getDrawable(offResourceId));
        }

        relativeLayout.setOnClickListener(view -> presentHazard(level, tilt, hazardMode));

        // The title is looked up by the androidx.media title id. Every row layout must contain a
        // view with that id, or findViewById returns null and setText throws NullPointerException.
        TextView titleTextView = (TextView) relativeLayout.findViewById(androidx.media.R.id.title);
        titleTextView.setText(getString(titleResourceId));
    }

    /**
     * The description row always shows the same image. It closes the sheet before MainActivity
     * opens the legend browser.
     */
    private void setupHazardActionSheetDescriptionButton(int resourceId, int resourceDrawable, int titleResourceId) {
        RelativeLayout relativeLayout = (RelativeLayout) actionSheet.findViewById(resourceId);

        ImageView buttonImageView = (ImageView) relativeLayout.findViewById(R.id.button);
        buttonImageView.setBackgroundDrawable(getResources().getDrawable(resourceDrawable));

        relativeLayout.setOnClickListener(view -> {
            hideActionSheet();
            ((MainActivity)getActivity()).presentHazardLegendBrowser();
        });

        TextView titleTextView = (TextView) relativeLayout.findViewById(androidx.media.R.id.title);
        titleTextView.setText(getString(titleResourceId));
    }

    /**
     * Tile picker with four rows. A row is drawn as on when its constant equals
     * mapView.getTileMode(). Tapping a row sets that tile mode, then closes the sheet.
     */
    private void presentMapTileActionSheet() {
        if (alert != null) hideAlert();
        if (actionSheet != null) hideActionSheet();

        Log.e(AppUtil.getTag(), "presentMapTileActionSheet: " + mapView.getTileMode());

        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_tile, null);
        actionSheet.setOnClickListener(view -> hideActionSheet());

        ImageButton closeButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> hideActionSheet());

        TextView textView = (TextView)actionSheet.findViewById(R.id.action_sheet_desc);
        textView.setText(getString(R.string.kihoku_map_action_sheet_desc_map));

        RelativeLayout devTileRelativeLayout = (RelativeLayout)actionSheet.findViewById(R.id.dev);
        ImageView devTileButtonImageView = (ImageView)devTileRelativeLayout.findViewById(R.id.button);
        // equals is called on the result of getTileMode(), so a null tile mode throws here. The
        // same holds for the three checks below.
        if (mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL)) {
            devTileButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_dev_on));
        } else {
            devTileButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_dev_off));
        }
        devTileRelativeLayout.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "マップ：Google Map 標準");
            mapView.setTileMode(AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL);
            hideActionSheet();
        });
        TextView devTileTitleTextView = (TextView)devTileRelativeLayout.findViewById(androidx.media.R.id.title);
        devTileTitleTextView.setText(getString(R.string.map_tile_title_dev));

        RelativeLayout gsiOrtTileRelativeLayout = (RelativeLayout)actionSheet.findViewById(R.id.ort);
        ImageView ortTileButtonImageView = (ImageView)gsiOrtTileRelativeLayout.findViewById(R.id.button);
        if (mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GOOGLE_SATELLITE)) {
            ortTileButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_gsi_ort_on));
        } else {
            ortTileButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_gsi_ort_off));
        }
        gsiOrtTileRelativeLayout.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "マップ：航空写真");
            mapView.setTileMode(AppConfig.MAP_TILE_MODE_GOOGLE_SATELLITE);
            hideActionSheet();
        });
        TextView gsiOrtTileTitleTextView = (TextView)gsiOrtTileRelativeLayout.findViewById(androidx.media.R.id.title);
        gsiOrtTileTitleTextView.setText(getString(R.string.map_tile_title_gsi_ort));

        RelativeLayout trnRelativeLayout = (RelativeLayout)actionSheet.findViewById(R.id.trn);
        ImageView trnButtonImageView = (ImageView)trnRelativeLayout.findViewById(R.id.button);
        if (mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GOOGLE_TERRAIN)) {
            trnButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_trn_on));
        } else {
            trnButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_trn_off));
        }
        trnRelativeLayout.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "マップ：地形");
            mapView.setTileMode(AppConfig.MAP_TILE_MODE_GOOGLE_TERRAIN);
            hideActionSheet();
        });
        TextView trnTitleTextView = (TextView)trnRelativeLayout.findViewById(androidx.media.R.id.title);
        trnTitleTextView.setText(getString(R.string.map_tile_title_trn));

        RelativeLayout gsiStdTileRelativeLayout = (RelativeLayout)actionSheet.findViewById(R.id.std);
        ImageView stdTileButtonImageView = (ImageView)gsiStdTileRelativeLayout.findViewById(R.id.button);
        if (mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_STD)) {
            stdTileButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_gsi_std_on));
        } else {
            stdTileButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_gsi_std_off));
        }
        gsiStdTileRelativeLayout.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "マップ：国土地理院　標準地図");
            mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_STD);
            hideActionSheet();
        });
        TextView gsiStdTileTitleTextView = (TextView)gsiStdTileRelativeLayout.findViewById(androidx.media.R.id.title);
        gsiStdTileTitleTextView.setText(getString(R.string.map_tile_title_gsi_std));

        FrameLayout rootView = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootView.addView(actionSheet);
    }

    /**
     * Filter sheet. Unlike the other sheets, it sends its analytics event when opened rather than
     * when an option is chosen.
     */
    private void presentMapFilterActionSheet() {
        AppUtil.gaiSend(getActivity(), "拡大地図：フィルタ");
        if (alert != null) hideAlert();

        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_filter, null);
        actionSheet.setOnClickListener(view -> hideActionSheet());

        ImageButton closeButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> hideActionSheet());

        TextView textView = (TextView)actionSheet.findViewById(R.id.action_sheet_desc);
        textView.setText(getString(R.string.kihoku_map_action_sheet_desc_pin));

        // Rows are indexed 0 to 6 from top to bottom. The index is the only thing that tells
        // setupMapFilterActionSheetRow which row it is filling.
        setupMapFilterActionSheetRow(R.id.first_row, 0);
        setupMapFilterActionSheetRow(R.id.second_row, 1);
        setupMapFilterActionSheetRow(R.id.third_row, 2);
        setupMapFilterActionSheetRow(R.id.forth_row, 3);
        setupMapFilterActionSheetRow(R.id.fifth_row, 4);
        setupMapFilterActionSheetRow(R.id.sixth_row, 5);
        setupMapFilterActionSheetRow(R.id.seventh_row, 6);

        FrameLayout rootView = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootView.addView(actionSheet);
    }

    //endregion
}
