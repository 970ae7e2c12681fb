package jp.minodex.guide.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.maps.android.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.commons.FeedResponse;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.guide.list.item.GeographyItem;
import jp.minodex.guide.net.controller.HomeController;
import jp.minodex.guide.view.ArDirectionIndicatorView;
import jp.minodex.guide.view.ArMeasureView;
import jp.minodex.guide.view.ArPlaceIndicatorView;
import jp.minodex.oita.model.OitaPostArticle;
import jp.ogwork.camerafragment.camera.CameraFragment;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

/**
 * Home screen fragment that switches between HOME, MAP, AR and NONE layouts over one shared map
 * view. It also receives map events, motion updates and the map-ready and map-loaded callbacks.
 */
public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener, CoreMotionInterface.CoreMotionUpdateListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    private enum SearchMode {
        CURRENT, MAP;
    }

    public enum InitialActionMode {
        SEARCH,
        TRAFFIC,
        HAZARD_SELECTOR,
        SEDIMENT_DISASTERS_WARNING_FROM_JMA,
        TSUNAMI_FORCAST,
        SEDIMENT_WARNING_MESH,
        NONE;
    }


    public enum LayoutMode {
        HOME,
        MAP,
        AR,
        NONE;
    }

    protected final static String TAG_CAMERA_FRAGMENT = "camera";
    private Display display;
    private int containerHeight = 0;

    private LayoutMode layoutMode;
    private GeographyItem item;
    private Place place;
    private String navigationBackText;

    private Handler handler = new Handler();
    private SearchMode searchMode = SearchMode.CURRENT;

    // ホーム画面の各種に情報表示に使う View への参照
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private View view;
    private View informationViewContainer;          // 縦並びの各情報をまとめるコンテナ
    // 住所・標高の各情報
    private TextView placeSummaryView;
    private TextView elevationView;



    private ImageView needleView;

    // 方位計のコンテナと各ビュー
    private FrameLayout compass;
    private FrameLayout compassHomeView;
    private FrameLayout compassPlaceView;
    private ImageView compassDirectionView;         // 指標 - 方位

    // AR 機能
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AR 有効画面時の親
    private FrameLayout arViewContainer;

    private ArMeasureView majorView;

    // AR 指標または距離表現専用クラス
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private List<ArPlaceIndicatorView> placeIndicatorViews = Collections.synchronizedList(new ArrayList<>());
    private List<ArDirectionIndicatorView> directionIndicatorViews = Collections.synchronizedList(new ArrayList<>());

    /**
     * Starts from the configured default filters for each fragment instance.
     */
    List<Filter> filters = AppConfig.getInstance().defaultFilters();
    List<Filter> filterBackup;

    /**
     * All four AR measures start at -1 before any distance or direction is stored.
     */
    private double arHomeDistance = -1;
    private double arHomeDirection = -1;
    private double arPlaceDistance = -1;
    private double arPlaceDirection = -1;

    private boolean isArRendering;

    /**
     * Handler() takes the looper of the thread that builds the fragment, so renderer runs on that
     * thread.
     */
    private Handler renderingHandler = new Handler();
    /**
     * Render loop. Each run reposts itself 210 ms later, so it keeps going until removeCallbacks
     * in onPause stops it. Posting it twice would make two loops render at once.
     */
    private Runnable renderer = new Runnable() {
        @Override
        public void run() {
            render();
            // ２１０ミリ秒毎に処理呼び出す
            renderingHandler.postDelayed(this, 210);
        }
    };

    private Place arOldPlace;

    // ベースマップ・オーバーレイを表示する地図のラッパー
    private CoreMapView mapView;

    private long compassDirectionHeading;           // コンパス自体が向いている方角
    private long heading;                           // 端末が向いている方角

    private long compassHomeIndicatorHeading;
    private long compassPlaceIndicatorHeading;

    private String locationInformationTitle;
    private double elevation;

    private boolean hasLabel;
    private boolean hasElevation;
    private boolean hasPlaces;
    private boolean didLayoutMapDetail;

    private boolean hasYellowPlaces;
    private boolean hasAEDPlaces;

    // 上下にめくりの要素
    // モード (isTranslated) = False
    private FeedResponse feedResponse;
    // モード (isTranslated) = True
    private FeedResponse feedResponseTranslated;
    // 更新間隔タイマー
    private Timer feedTimer;
    private static long FEED_DURATION = 6000;

    private int trialCountForAED=0;


    // 表示済の Label
    private LabelResponse labelResponse;



    private String labelResponseString;
    private String placeResponseString;
    private String elevationResponseString;
    private boolean elevationIsGoogle;

    // ハザード関連
    private ImageButton hazardButton =null;
    private GeoJsonLayer hazardLayer = null;
    private LinearLayout zoomMessageForHazard = null;

    private Place selectedPlace;

    private String elevationStringFormat;

    private boolean isMapPanned;
    private boolean didTranslateFeed;

    private InitialActionMode initialActionMode = InitialActionMode.NONE;
    private ImageButton mapHazardLegendButton = null;

    // フィード表示用
    private LinearLayout feedFirstView;
    private List<String> stringsForTranslatedFeedFirst;
    /**
     * Both feed indices start at -1, before any entry has been shown.
     */
    private int feedFirstIndex = -1;
    private LinearLayout feedSecondView;
    private List<String> stringsForTranslatedFeedSecond;
    private int feedSecondIndex = -1;

    private FrameLayout help;
    private LinearLayout actionSheet;
    private LinearLayout alert;

    private CameraFragment cameraFragment;
    private String tileModeByNetworkState = AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL;
    /**
     * Reads tileModeByNetworkState when it runs, not when it is posted, so the latest assigned
     * mode wins.
     */
    private Runnable tileModeChangeRunnable = () -> {
        mapView.setTileMode(tileModeByNetworkState);
    };

    private Location lastMapCenterLocation;
    private boolean isMapRemoved;

    private HomeController controller;



    /**
     * HOME is only the default. onCreateView replaces it when arguments are present.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // デフォルト レイアウトは基本的にホーム
        layoutMode = LayoutMode.HOME;
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {


        // Bundle.get returns null for an absent key. With arguments present, a missing
        // "layout_mode" or "initial_action_mode" leaves the field null instead of its default.
        // Then no mode branch or initial action matches.
        if (getArguments() != null) {
            layoutMode = (LayoutMode) getArguments().get("layout_mode");
            initialActionMode = (InitialActionMode) getArguments().get("initial_action_mode");
            item = (GeographyItem) getArguments().getParcelable("item");
            place = (Place) getArguments().getParcelable("place");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        // 既に親に付いている View は外しておく
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        try {
            // Inflated with no root, so it is not attached here. The fragment manager adds the
            // returned view to the container.
            view = aInflater.inflate(R.layout.home_fragment, null);
            controller = new HomeController(this);
            this.display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (view != null) {
                // ホーム画面の各種に情報表示に使う View への参照
                informationViewContainer = view.findViewById(R.id.information_view_container);

                // AR 有効画面時の親
                arViewContainer = (FrameLayout) view.findViewById(R.id.ar_view_container);

                // 地図共通の初期化処理を実行する
                MapsInitializer.initialize(getActivity());

                mapView = (CoreMapView) view.findViewById(R.id.map);
                // The map view needs the fragment's lifecycle calls forwarded: onCreate here, then
                // onResume, onPause, onDestroy and onLowMemory below.
                mapView.onCreate(aSavedInstanceState);
                mapView.setFragment(this);
            }
            return view;
        }
        catch ( Exception e ) {
            Log.e(AppUtil.getTag(), e.getMessage());
        }
        return null;
    }



    @Override
    public void onResume() {
        super.onResume();
        AppUtil.gaiSend(getActivity(), "トップ画面");

        if (mapView != null) {
            mapView.onResume();
            // Requested on every resume, so onMapReady runs again each time. Layout setup and
            // fetches repeat after every return to this screen.
            mapView.getMapAsync(this);
            mapView.initializeMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps the map center from the moment of pausing.
        if (mapView.getCenterLatLng() != null) {
            Location location = new Location("map_center_location");
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);
            lastMapCenterLocation = location;
        }

        stopFeed();
        if (mapView != null) {
            // Captures the selected place so the MAP layout can reopen its callout after the next
            // onMapReady. The HOME layout clears it again.
            selectedPlace = null;
            if (mapView.getSelectedPlace() != null) {
                selectedPlace = mapView.getSelectedPlace();
            }

            if (mapView.getMap() != null) {
                // setMyLocationEnabled throws SecurityException without a location permission. It
                // is only called when either the fine or the coarse permission is granted.
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mapView.getMap().setMyLocationEnabled(false);
                }
            }
            mapView.onPause();
        }

        // Stops the 210 ms render loop so it does not run while paused.
        if (renderer != null) {
            renderingHandler.removeCallbacks(renderer);
        }
        if (layoutMode == LayoutMode.AR) {
            stopAr();
        }


        hideAlert();
        hideActionSheet();
        hideHelp();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Order matters. The map is stored and given the normal Google tile mode, then the layout is
     * built, then overlays are added. The initial action runs last.
     */
    @Override
    public void onMapReady(GoogleMap aMap) {
        mapView.setMap(aMap);
        mapView.initializeMap();
        mapView.setTileMode(AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL);

        if (mapView.getMap() != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mapView.getMap().setMyLocationEnabled(true);
            }
        }

        setupLayout();

        // Oita posts are shown when the data source is null or non-empty. An empty one is skipped.
        if( ( OitaPostArticle.getInstance().threadDataSource == null ) || ( OitaPostArticle.getInstance().threadDataSource.length( ) > 0 ) ) {
            presentOitaPost();
        }
        // In an emergency the camera and rainfall/water-level overlays replace the traffic
        // overlay, and the traffic button is shown gray.
        if( isEmergency( ) ) {
            presentCamera();
            presentRainfallWaterLevel();
            {
                View mapContainer = view.findViewById(R.id.map_container);
                ImageButton trafficButton  = (ImageButton) mapContainer.findViewById(R.id.map_button_traffic);
                trafficButton.setImageResource(R.drawable.map_button_traffic_gray);
            }
        }
        else {
            presentTraffic();
        }

        // Exactly one of item and place decides the startup path and returns early, so
        // initialActionMode is not applied then. When both or neither are set, execution falls
        // through.
        if (item != null && place == null) {
            controller.fetch(item);
            return;
        }
        if (item == null && place != null) {
            setupBundledPlace();
            return;
        }
        // Hazard index per action: SEDIMENT_WARNING_MESH → 0, SEDIMENT_DISASTERS_WARNING_FROM_JMA
        // → 1, TSUNAMI_FORCAST → 3.
        if ( initialActionMode == InitialActionMode.SEDIMENT_WARNING_MESH ) {
            presentHazardWithIndex( 0 );
        }
        if ( initialActionMode == InitialActionMode.SEDIMENT_DISASTERS_WARNING_FROM_JMA ) {
            presentHazardWithIndex( 1 );
        }
        if ( initialActionMode == InitialActionMode.TSUNAMI_FORCAST  ) {
            presentHazardWithIndex( 3 );
        }
        // The three hazard actions also fall into this search. The hazard is shown, then a
        // current-location fetch runs with all result flags cleared. Resetting to NONE keeps a
        // later onMapReady from repeating it.
        if (initialActionMode == InitialActionMode.SEARCH || initialActionMode == InitialActionMode.SEDIMENT_WARNING_MESH || initialActionMode == InitialActionMode.SEDIMENT_DISASTERS_WARNING_FROM_JMA || initialActionMode == InitialActionMode.TSUNAMI_FORCAST) {
            searchMode = SearchMode.CURRENT;
            hasPlaces = false;
            hasElevation = false;
            hasLabel = false;
            hasYellowPlaces = false;
            hasAEDPlaces = false;
            didLayoutMapDetail = false;
            elevationStringFormat = getString(R.string.map_elevation_current_location_template);
            controller.fetch(CoreLocationManager.getInstance().getLocation( ));
            initialActionMode = InitialActionMode.NONE;
            return;
        }
        if( initialActionMode == InitialActionMode.HAZARD_SELECTOR ) {
            presentHazardActionSheet();
            return;
        }
        // Online, HOME and AR clear the result flags and set elevation to -1 before fetching.
        // Offline only the tile mode is reset.
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            if (layoutMode == LayoutMode.HOME || layoutMode == LayoutMode.AR) {
                hasPlaces = false;
                hasElevation = false;
                hasLabel = false;
                elevation = -1;

                controller.fetch();
            }
        }
        else {
            // オフライン時は通常のタイルモードにする
            if (mapView != null) {
                mapView.setTileMode(AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL);
            }
        }



    }

    /**
     * Builds views and data for the current layoutMode. The map keeps a 0.60 weight in HOME and AR
     * and fills the screen (1.0) in MAP. NONE detaches the map.
     */
    private void setupLayout() {
        if (mapView != null) {
            mapView.clearCallout();
        }

        if (layoutMode == LayoutMode.HOME) {
            selectedPlace = null;

            arViewContainer.setVisibility(View.GONE);
            informationViewContainer.setVisibility(View.VISIBLE);

            mapView.setListener(this);

            placeSummaryView = (TextView) view.findViewById(R.id.place_summary_view);
            elevationView = (TextView) view.findViewById(R.id.elevation_view);

            searchMode = SearchMode.CURRENT;
            didLayoutMapDetail = false;

            View mapContainer = view.findViewById(R.id.map_container);

            ImageButton weatherButton = (ImageButton) mapContainer.findViewById(R.id.map_button_weather);
            ImageButton alertButton = (ImageButton) mapContainer.findViewById(R.id.map_button_l_alert);
            ImageView centerIndicatorView = (ImageView) view.findViewById(R.id.map_center);
            if (weatherButton != null) {
                weatherButton.setVisibility(View.GONE);
            }
            if (alertButton != null) {
                alertButton.setVisibility(View.GONE);
            }

            if (centerIndicatorView != null) {
                centerIndicatorView.setVisibility(View.VISIBLE);
            }

            ImageButton safetySearchButton = (ImageButton) view.findViewById(R.id.safety_search_button);
            // The listeners are set again on every setupLayout, replacing the previous ones.
            safetySearchButton.setOnClickListener(view1 -> {
                presentSafetySearchActionSheet();
            });
            // Safety search needs a network connection. Safety enroll also needs a known location.
            AppUtil.setImageButtonEnabled(getActivity(),
                    (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity() .isNetworkConnected()),
                    safetySearchButton, R.drawable.safety_confirm_button_normal);

            ImageButton safetyEnrollButton = (ImageButton) view.findViewById(R.id.safety_enroll_button);
            safetyEnrollButton.setOnClickListener(view1 -> {
                ((MainActivity) getActivity()).presentSafetyEnroll(true, getString(R.string.safety_enroll_section_name_current_location), null);
            });
            AppUtil.setImageButtonEnabled(getActivity(),
                    (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity() .isNetworkConnected() && CoreLocationManager.getInstance().hasLocation()),
                    safetyEnrollButton, R.drawable.safety_enroll_button_normal);

            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.60f));

            setupNavigation();

            setupMapSubview();

            if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity() .isNetworkConnected() ) {
                controller.fetch();
            }
            else {
                // Offline, the last responses received are reused. The place response is built
                // from the local database only when none was kept.
                if (placeResponseString == null) {
                    generatePlaceResponseStringForCurrentLocationFromDB();
                }
                setPlaces(placeResponseString);
                if (elevationResponseString != null) {
                    setElevation(elevationResponseString, elevationIsGoogle);
                }

                if (labelResponseString != null) {
                    setLabel(labelResponseString);
                }
                // Offline, the feed shows the bundled no-data asset. A failure to load it is only
                // logged.
                try {
                    setFeed(AppUtil.loadTextAsset("feed_no_data.json", getActivity()));
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            }
        }
        else if (layoutMode == LayoutMode.MAP) {
            arViewContainer.setVisibility(View.GONE);
            informationViewContainer.setVisibility(View.GONE);

            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            if (placeResponseString == null) {
                generatePlaceResponseStringForCurrentLocationFromDB();
            }

            // With an item or place, onMapReady fetches or sets up those places, so the kept
            // current-location places are not shown here.
            if (item == null && place == null) {
                setPlaces(placeResponseString);
            }
            if (elevationResponseString != null) {
                setElevation(elevationResponseString, elevationIsGoogle);
            }

            if (labelResponseString != null) {
                setLabel(labelResponseString);
            }

            setupNavigation();

            setupMapSubview();

            // Reopens the callout for the place captured in onPause after 500 ms. selectedPlace is
            // read when the runnable runs, so a later change before then is what gets shown.
            handler.postDelayed(() -> {
                Log.e(AppUtil.getTag(), "selectedPlace is " + (selectedPlace == null ? "null." : "not null."));
                if (selectedPlace != null) {
                    mapView.setSelectedPlace(selectedPlace);
                    mapView.presentSelectedCallout();
                }
            }, 500);
        }
        else if (layoutMode == LayoutMode.AR) {
            informationViewContainer.setVisibility(View.GONE);
            didLayoutMapDetail = false;

            ImageView centerIndicatorView = (ImageView) view.findViewById(R.id.map_center);
            if (centerIndicatorView != null) {
                centerIndicatorView.setVisibility(View.GONE);
            }

            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            mapLayout.setVisibility(View.VISIBLE);
            mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.60f));
            // Only the AR layout re-adds a map removed by NONE. Index 0 puts it under the other
            // children of map_layout. The flag prevents a second addView, which throws while the
            // view has a parent.
            if (isMapRemoved) {
                mapLayout.addView(mapView, 0);
                isMapRemoved = false;
            }

            setupNavigation();

            setupMapSubview();
        }
        else if (layoutMode == LayoutMode.NONE) {
            // Removes the camera and detaches the map. isMapRemoved lets the AR layout re-attach
            // it.
            removeCameraFragment();

            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            mapLayout.removeView(mapView);
            isMapRemoved = true;
        }
    }
    /**
     * レイアウトモードに応じてナビゲーションバーのタイトルとボタンを設定する
     */
    private void setupNavigation() {
        LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.navigation);

        View titleView = navigationLayout.findViewById(R.id.navigation_title);
        View leftButton = navigationLayout.findViewById(R.id.left_button);
        View rightButton = navigationLayout.findViewById(R.id.right_button);

        if (layoutMode == LayoutMode.HOME) {
            TextView titleLabel = (TextView) titleView.findViewById(R.id.title);
            titleLabel.setText(getString(R.string.app_name));

            ImageView leftButtonImage = (ImageView) leftButton.findViewById(R.id.image);
            leftButtonImage.setImageResource(R.drawable.help_button);
            TextView leftButtonLabel = (TextView) leftButton.findViewById(R.id.title);
            leftButtonLabel.setText(null);
            leftButton.setOnClickListener(v -> presentHelp());

            TextView rightButtonLabel = (TextView) rightButton.findViewById(R.id.title);
            rightButtonLabel.setText(getString(R.string.navigation_preference_button_label));
            rightButton.setOnClickListener(v -> presentPreference());
        }
        else if (layoutMode == LayoutMode.MAP) {
            TextView titleLabel = (TextView) titleView.findViewById(R.id.title);
            titleLabel.setText(getString(R.string.map_initial_title_label));

            TextView leftButtonLabel = (TextView) leftButton.findViewById(R.id.title);
            leftButtonLabel.setText(getString(R.string.kihoku_home_navigation_left_label));
            // Only whether navigationBackText is set matters here. Its text is not displayed, and
            // the left button then shows the back indicator and back label.
            if( navigationBackText != null ) {
                ImageView leftButtonImage = (ImageView) leftButton.findViewById(R.id.image);
                leftButtonImage.setImageResource(R.drawable.navigation_back_indicator);
                leftButtonLabel.setText( getString( R.string.navigation_back_button_label ));
            }
            // AR is stopped before going back, so it does not keep running after this screen is
            // left.
            leftButton.setOnClickListener(v -> {
                stopAr();
                AppConfig.getInstance().getMainActivity().onBackPressed();
            });

            rightButton.setOnClickListener(view -> {
                presentMapSearchAgainActionSheet();
            });
            TextView rightButtonLabel = (TextView) rightButton.findViewById(R.id.title);
            rightButtonLabel.setText(getString(R.string.navigation_search_again_button_label));
        }
        else if (layoutMode == LayoutMode.AR) {
            TextView titleLabel = (TextView) titleView.findViewById(R.id.title);
            titleLabel.setText(getString(R.string.map_initial_title_label));

            TextView leftButtonLabel = (TextView) leftButton.findViewById(R.id.title);
            leftButtonLabel.setText(getString(R.string.navigation_back_button_label));
            leftButton.setOnClickListener(v -> {
                stopAr();
                AppConfig.getInstance().getMainActivity().onBackPressed();
            });

            // Refresh clears the result flags and the AR subviews before fetching again. Only the
            // views are removed from ar_subview_container; both indicator lists keep their
            // entries.
            rightButton.setOnClickListener(v -> {
                hasPlaces = false;
                hasElevation = false;
                hasLabel = false;
                elevation = -1;
                if (placeIndicatorViews != null) {
                    for (ArPlaceIndicatorView indicatorView : placeIndicatorViews) {
                        FrameLayout subViewContainer = (FrameLayout) arViewContainer.findViewById(R.id.ar_subview_container);
                        subViewContainer.removeView(indicatorView);
                    }
                }
                if (majorView != null) {
                    FrameLayout subViewContainer = (FrameLayout) arViewContainer.findViewById(R.id.ar_subview_container);
                    subViewContainer.removeView(majorView);
                }
                if (directionIndicatorViews != null) {
                    for (ArDirectionIndicatorView indicatorView : directionIndicatorViews) {
                        FrameLayout subViewContainer = (FrameLayout) arViewContainer.findViewById(R.id.ar_subview_container);
                        subViewContainer.removeView(indicatorView);
                    }
                }
                controller.fetch();
            });
            TextView rightButtonLabel = (TextView) rightButton.findViewById(R.id.title);
            rightButtonLabel.setText(getString(R.string.navigation_refresh_button_label));
        }
    }

}
