/*
 * Drives the app's main screen. One fragment switches a single inflated layout between four modes:
 * a home summary, a full map with hazard, tile and filter menus, an AR camera view with compass
 * and place indicators, and an empty mode that detaches the map. Place, elevation, label and feed
 * data arrive as raw JSON strings through public setters. They are cached in fields so each layout
 * rebuild can replay them offline, and places are also written to the local database. Lifecycle
 * order matters: onCreateView inflates and creates mapView, onResume asks for the map, and
 * onMapReady then runs setupLayout and the initial fetches. Background threads do blocking network
 * and geometry work and post view changes back through handler or renderingHandler.
 */
package jp.minodex.guide.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.Translation;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.FeedResponse;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.google.component.Elevation;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.json.minodex.Additional;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.json.minodex.Section;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.core.view.ViewAnimation;
import jp.minodex.core.view.ViewHeightAnimation;
import jp.minodex.guide.list.item.GeographyItem;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;
import jp.minodex.guide.net.controller.HomeController;
import jp.minodex.guide.view.ArDirectionIndicatorView;
import jp.minodex.guide.view.ArIndicatorView;
import jp.minodex.guide.view.ArMeasureView;
import jp.minodex.guide.view.ArPlaceIndicatorView;
import jp.minodex.java.ui.model.StyleManager;
import jp.minodex.java.util.Util;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.oita.fragment.OitaPostFormTheme1Fragment;
import jp.minodex.oita.fragment.OitaPostFormTheme2Fragment;
import jp.minodex.oita.fragment.OitaPostFormTheme3Fragment;
import jp.minodex.oita.fragment.OitaPostFormTheme4Fragment;
import jp.minodex.oita.fragment.OitaPostListFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.model.OitaPostArticle;
import jp.ogwork.camerafragment.camera.CameraFragment;
import jp.ogwork.camerafragment.camera.CameraSurfaceView;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives map pan and tap events (onPan, onClick), sensor updates (onUpdate) and the map-ready
 * callback. onLongPress, onZoom and onMapLoaded have empty bodies, so those events change nothing
 * here.
 */
public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener, CoreMotionInterface.CoreMotionUpdateListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    /**
     * 取得モード
     */
    private enum SearchMode {

        /**
         * 現在地周辺
         */
        CURRENT,

        /**
         * 地図の表示範囲
         */
        MAP
    }

    /**
     * Comes from the "initial_action_mode" argument. onMapReady maps SEDIMENT_WARNING_MESH,
     * SEDIMENT_DISASTERS_WARNING_FROM_JMA and TSUNAMI_FORCAST to hazard indexes 0, 1 and 3. Those
     * three and SEARCH then start a current-location fetch and reset the mode to NONE.
     * HAZARD_SELECTOR opens the hazard sheet. TRAFFIC has no branch of its own in onMapReady.
     */
    public enum InitialActionMode {
        SEARCH,
        TRAFFIC,
        HAZARD_SELECTOR,
        SEDIMENT_DISASTERS_WARNING_FROM_JMA,
        TSUNAMI_FORCAST,
        SEDIMENT_WARNING_MESH,
        NONE;
    }


    /**
     * レイアウトモード
     */
    public enum LayoutMode {

        /**
         * ホーム
         */
        HOME,

        /**
         * 地図
         */
        MAP,

        /**
         * AR
         */
        AR,

        /**
         * 未設定
         */
        NONE
    }

    /**
     * Holds the same text as the literal tag that addCameraFragment passes when it adds the camera
     * fragment.
     */
    protected final static String TAG_CAMERA_FRAGMENT = "camera";
    /**
     * Default display of the window manager. renderIndicatorView and majorView.setPositionX read
     * its width to turn degrees into horizontal pixel offsets.
     */
    private Display display;
    /**
     * Height recorded by hideContainer so that presentContainer can animate back to it; it stays 0
     * until hideContainer has run once.
     */
    private int containerHeight = 0;

    /**
     * Starts as HOME from onAttach, may be replaced by the "layout_mode" argument, and decides
     * which branch setupLayout, setupNavigation, setupMapSubview, onPan and onUpdate take.
     */
    private LayoutMode layoutMode;
    /**
     * When an item is given without a place, onMapReady fetches by item and setPlaces reroutes to
     * setPlacesAsPlaceMap, so the map shows only that item's first place.
     */
    private GeographyItem item;
    /**
     * 表示する場所情報
     */
    private Place place;
    /**
     * Only checked for null: a non-null value turns the MAP mode left button into a back indicator
     * with the back label.
     */
    private String navigationBackText;

    /**
     * Handler bound to the looper of the thread that creates the fragment. Background threads,
     * timers and network callbacks post their view changes through it.
     */
    private Handler handler = new Handler();
    /**
     * 取得範囲のモード
     */
    private SearchMode searchMode = SearchMode.CURRENT;

    // ホーム画面の各種に情報表示に使う View への参照
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private View view;
    /**
     * Shown only in HOME mode; the MAP and AR branches of setupLayout set it to GONE.
     */
    private View informationViewContainer;          // 縦並びの各情報をまとめるコンテナ
    // 住所・標高の各情報
    private TextView placeSummaryView;
    /**
     * Re-looked-up by setElevation before each use, so it works even when setupLayout has not
     * assigned it yet.
     */
    private TextView elevationView;



    // 中央針
    private ImageView needleView;

    // 方位計のコンテナと各ビュー
    private FrameLayout compass;
    // コンパスのホームインジケータ
    private FrameLayout compassHomeView;
    // コンパスの場所インジケータ
    private FrameLayout compassPlaceView;
    // コンパス上の方位インジケータ
    private ImageView compassDirectionView;         // 指標 - 方位

    // AR 機能
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AR 有効画面時の親
    private FrameLayout arViewContainer;

    // 基準となるArMeasureView
    private ArMeasureView majorView;

    // AR 指標または距離表現専用クラス
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private List<ArPlaceIndicatorView> placeIndicatorViews = Collections.synchronizedList(new ArrayList<>());
    // 方角ビューリスト
    private List<ArDirectionIndicatorView> directionIndicatorViews = Collections.synchronizedList(new ArrayList<>());

    /**
     * Shared by marker placement, AR place indicators and the filter sheet. The sheet addresses
     * indexes 0 to 6, so the list needs at least seven entries when that sheet opens.
     */
    List<Filter> filters = AppConfig.getInstance().defaultFilters();
    /**
     * Deep copy taken by backupFilters before toggleAED narrows the filters; restoreFilters copies
     * it back and sets it to null again.
     */
    List<Filter> filterBackup;

    /**
     * -1 means not yet computed. calculateValuesForRendering fills it once per AR session while
     * home coordinates exist, and the preference-home modal resets it on close.
     */
    private double arHomeDistance = -1;
    /**
     * Bearing to home in degrees, with the same -1 sentinel and reset rules as arHomeDistance.
     */
    private double arHomeDirection = -1;
    // ARプレイスの距離
    private double arPlaceDistance = -1;
    // ARプレイスの方角
    private double arPlaceDirection = -1;

    // ARが描画中
    private boolean isArRendering;

    /**
     * Separate from handler so that removeCallbacks(renderer) in stopAr and onPause only drops AR
     * frames and leaves other posted work in place.
     */
    private Handler renderingHandler = new Handler();
    /**
     * Self-rescheduling frame loop: each run draws one frame and posts itself again after
     * ANIMATION_DURATION, 210 ms, or about 4.8 frames per second. onUpdate starts it once per AR
     * session; stopAr and onPause remove it.
     */
    private Runnable renderer = new Runnable() {

        @Override
        public void run() {

            HomeFragment.this.render();
            // Reposting after the frame is drawn keeps at most one pending frame in the queue, as
            // long as run is entered only from onUpdate's isArRendering guard and from itself.
            HomeFragment.this.renderingHandler.postDelayed(this, ANIMATION_DURATION);
        }
    };

    // 直近ARを更新した場所(更新条件調査用)
    private Place arOldPlace;

    // ベースマップ・オーバーレイを表示する地図のラッパー
    private CoreMapView mapView;

    // 方位(コンパス描画用)
    private long compassDirectionHeading;           // コンパス自体が向いている方角
    // 方位
    private long heading;                           // 端末が向いている方角

    // 方位(ホームインジケータ描画用)
    private long compassHomeIndicatorHeading;
    // 方位(場所インジケータ描画用)
    private long compassPlaceIndicatorHeading;

    /**
     * Title of the information sheet. setupMapSubview sets the current-location text; onPan and
     * the map-center search set the map-location text.
     */
    private String locationInformationTitle;
    /**
     * 標高
     */
    private double elevation;

    /**
     * hasLabel, hasElevation and hasPlaces become true in setLabel, setElevation and setPlaces,
     * and are cleared before each new fetch; the public accessors expose them outside this class.
     */
    private boolean hasLabel;
    private boolean hasElevation;
    private boolean hasPlaces;
    /**
     * 地図詳細のレイアウトが完了したらtrueになる
     */
    private boolean didLayoutMapDetail;

    /**
     * hasYellowPlaces and hasAEDPlaces are set by addYellowPlaces and addAEDPlaces and cleared on
     * pan, on re-search and in toggleAED.
     */
    private boolean hasYellowPlaces;
    private boolean hasAEDPlaces;

    // 上下にめくりの要素
    // モード (isTranslated) = False
    private FeedResponse feedResponse;
    // モード (isTranslated) = True
    private FeedResponse feedResponseTranslated;
    // 更新間隔タイマー
    private Timer feedTimer;
    /**
     * Delay in milliseconds between finishing a feed cell's fade-in and starting its fade-out to
     * the next entry.
     */
    private static long FEED_DURATION = 6000;

    /**
     * Retry counter for fetchAEDPlaces while no usable location is known; compared against 5
     * before another delayed attempt.
     */
    private int trialCountForAED=0;


    // 表示済の Label
    private LabelResponse labelResponse;



    /**
     * Raw label JSON, kept so that setupLayout can replay it through setLabel when rebuilding MAP
     * or offline HOME.
     */
    private String labelResponseString;
    /**
     * 場所情報のJSON文字列
     */
    private String placeResponseString;
    /**
     * Raw elevation JSON together with the flag that picks its parser: Google results format when
     * true, GSI format when false.
     */
    private String elevationResponseString;
    private boolean elevationIsGoogle;

    // ハザード関連
    private ImageButton hazardButton =null;
    /**
     * ハザードのレイヤー
     */
    private GeoJsonLayer hazardLayer = null;
    /**
     * Null until the MAP branch of setupMapSubview finds it; the show and hide helpers return
     * early while it is null.
     */
    private LinearLayout zoomMessageForHazard = null;

    // プレイス
    private Place selectedPlace;

    /**
     * Format string with a single floating-point argument, switched between current-location and
     * map-location templates by setupMapSubview, onPan and the re-search actions.
     */
    private String elevationStringFormat;

    /**
     * When true, the information button and startAr use the map center instead of the device
     * location.
     */
    private boolean isMapPanned;
    /**
     * True while the feed cells show translated strings instead of the server text; setFeed and
     * failed translations clear it.
     */
    private boolean didTranslateFeed;

    /**
     * Cleared to NONE after the search-type initial actions run, so later onMapReady calls from
     * onResume do not repeat them.
     */
    private InitialActionMode initialActionMode = InitialActionMode.NONE;
    /**
     * Assigned only in the MAP branch of setupMapSubview; presentHazard dereferences it without a
     * null check.
     */
    private ImageButton mapHazardLegendButton = null;

    // フィード表示用
    private LinearLayout feedFirstView;
    /**
     * Translated strings for the first feed list. standbyContent reads the entry at index for the
     * title and the entry at index + 1 for the detail.
     */
    private List<String> stringsForTranslatedFeedFirst;
    /**
     * -1 so that the first standbyContent call advances to index 0.
     */
    private int feedFirstIndex = -1;
    private LinearLayout feedSecondView;
    /**
     * Translated strings for the second feed list, read with the same index and index + 1 layout
     * as the first list.
     */
    private List<String> stringsForTranslatedFeedSecond;
    /**
     * -1 for the same reason as feedFirstIndex: the first advance lands on 0.
     */
    private int feedSecondIndex = -1;

    // ヘルプ表示ビュー
    private FrameLayout help;
    // アクションシート
    private LinearLayout actionSheet;
    /**
     * Overlay added to the activity's content frame; hideAlert removes it and sets it back to
     * null.
     */
    private LinearLayout alert;

    // カメラフラグメント
    private CameraFragment cameraFragment;
    /**
     * Tile mode to apply after a connectivity change: GSI_STD when offline, GOOGLE_NORMAL
     * otherwise.
     */
    private String tileModeByNetworkState = AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL;
    /**
     * Reads tileModeByNetworkState when it runs rather than when it is posted, so the last value
     * set before the delay is the one applied.
     */
    private Runnable tileModeChangeRunnable = () -> {
        mapView.setTileMode(tileModeByNetworkState);
    };

    /**
     * Map center saved by onPause and by the map-center re-search. setPlaces uses it once as the
     * marker center and then clears it.
     */
    private Location lastMapCenterLocation;
    /**
     * Set when NONE mode removes mapView from map_layout; the AR branch of setupLayout re-adds the
     * map at index 0 and clears it.
     */
    private boolean isMapRemoved;

    /**
     * Recreated with this fragment on every onCreateView, so it always belongs to the latest
     * inflated view.
     */
    private HomeController controller;



    /**
     * Runs before onCreateView, so HOME is the fallback whenever no arguments bundle exists.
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


    /**
     * When a bundle exists, every field below is taken from it. A missing key yields null, which
     * replaces the HOME default for layoutMode and the NONE default for initialActionMode.
     */
    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {


        if (getArguments() != null) {
            layoutMode = (LayoutMode) getArguments().get("layout_mode");
            initialActionMode = (InitialActionMode) getArguments().get("initial_action_mode");
            item = (GeographyItem) getArguments().getParcelable("item");
            place = (Place) getArguments().getParcelable("place");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        // 既に親に付いている View は外しておく
        if (view != null) {
            // The view field survives view destruction, so the previous view may still sit in an
            // old parent; it is detached before the field is overwritten by a fresh inflation.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        try {
            // Inflated without a parent; the container passed in is never used, so the returned
            // view is attached by the fragment manager.
            view = aInflater.inflate(R.layout.home_fragment, null);
            // A new controller is created per inflated view, so any earlier controller instance is
            // abandoned here.
            controller = new HomeController(this);
            // The display is cached for AR pixel calculations in renderIndicatorView and
            // majorView.setPositionX.
            this.display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (view != null) {
                // ホーム画面の各種に情報表示に使う View への参照
                informationViewContainer = view.findViewById(R.id.information_view_container);

                // AR 有効画面時の親
                arViewContainer = (FrameLayout) view.findViewById(R.id.ar_view_container);

                // 地図共通の初期化処理を実行する
                MapsInitializer.initialize(getActivity());

                // mapView must forward the fragment lifecycle: onCreate here, then onResume,
                // onPause, onDestroy and onLowMemory in the matching callbacks below.
                mapView = (CoreMapView) view.findViewById(R.id.map);
                mapView.onCreate(aSavedInstanceState);
                // CoreMapView is handed this fragment as its owner.
                mapView.setFragment(this);
            }
            return view;
        }
        catch ( Exception e ) {
            // Any failure during inflation or lookup is only logged. The method then returns null,
            // leaving the fragment without a view.
            Log.e(AppUtil.getTag(), e.getMessage());
        }
        return null;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen-view event each time the fragment resumes, not only on first display.
        AppUtil.gaiSend(getActivity(), "トップ画面");

        if (mapView != null) {
            mapView.onResume();
            // getMapAsync calls onMapReady, which runs setupLayout and the initial fetches, so
            // every resume rebuilds the layout and may fetch again.
            mapView.getMapAsync(this);
            mapView.initializeMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The center is saved before pausing so that the next setPlaces after resume centers the
        // markers where the user left the map.
        if (mapView.getCenterLatLng() != null) {
            Location location = new Location("map_center_location");
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);
            lastMapCenterLocation = location;
        }

        // Cancels the feed rotation timer; setFeed or startFeed must run again to restart it.
        stopFeed();
        if (mapView != null) {
            // Remembers the selected marker so that the MAP branch of setupLayout can reopen its
            // callout 500 ms after the next layout.
            selectedPlace = null;
            if (mapView.getSelectedPlace() != null) {
                selectedPlace = mapView.getSelectedPlace();
            }

            if (mapView.getMap() != null) {
                // setMyLocationEnabled needs a location grant; without one the call would throw,
                // so it is skipped.
                if (hasLocationPermission()) {
                    mapView.getMap().setMyLocationEnabled(false);
                }
            }
            mapView.onPause();
        }

        // Stops the AR frame loop; stopAr below does the same and also tears down the camera and
        // the indicator views.
        if (renderer != null) {
            renderingHandler.removeCallbacks(renderer);
        }
        if (layoutMode == LayoutMode.AR) {
            stopAr();
        }


        // Removes any overlays added to the activity's content frame, because they do not belong
        // to this fragment's view and would otherwise stay on screen.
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
     * Called after each getMapAsync in onResume. It wires the map, builds the current layout,
     * shows the overlay layers, and then starts at most one of these, in order: an item fetch, a
     * bundled place, an initial action, or a general fetch.
     */
    @Override
    public void onMapReady(GoogleMap aMap) {
        // setMap is called before initializeMap and setTileMode, so both act on the map just
        // delivered.
        mapView.setMap(aMap);
        mapView.initializeMap();
        mapView.setTileMode(AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL);

        if (mapView.getMap() != null) {
            if (hasLocationPermission()) {
                mapView.getMap().setMyLocationEnabled(true);
            }
        }

        // setupLayout runs before any fetch below, so view lookups and listeners exist when the
        // data arrives.
        setupLayout();

        // Post markers are added when the thread data source is missing or non-empty; an empty,
        // non-null source skips them.
        if( ( OitaPostArticle.getInstance().threadDataSource == null ) || ( OitaPostArticle.getInstance().threadDataSource.length( ) > 0 ) ) {
            presentOitaPost();
        }
        // In emergency mode the camera and rainfall layers are toggled on and the traffic button
        // is shown gray; otherwise the traffic layer is toggled on.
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

        // An item without a place goes straight to an item fetch; the return skips initial actions
        // and the general fetch.
        if (item != null && place == null) {
            controller.fetch(item);
            return;
        }
        // A place without an item is shown as a single marker and nothing else is fetched.
        if (item == null && place != null) {
            setupBundledPlace();
            return;
        }
        // The hazard index chosen here is mapped to a hazard mode by presentHazardWithIndex: 0
        // sediment warning, 1 landslide warning, 3 tsunami inundation.
        if ( initialActionMode == InitialActionMode.SEDIMENT_WARNING_MESH ) {
            presentHazardWithIndex( 0 );
        }
        if ( initialActionMode == InitialActionMode.SEDIMENT_DISASTERS_WARNING_FROM_JMA ) {
            presentHazardWithIndex( 1 );
        }
        if ( initialActionMode == InitialActionMode.TSUNAMI_FORCAST  ) {
            presentHazardWithIndex( 3 );
        }
        // For search and hazard initial actions, every data flag is cleared and elevation text
        // switches to the current-location template, so fresh results replace cached ones.
        if (initialActionMode == InitialActionMode.SEARCH || initialActionMode == InitialActionMode.SEDIMENT_WARNING_MESH || initialActionMode == InitialActionMode.SEDIMENT_DISASTERS_WARNING_FROM_JMA || initialActionMode == InitialActionMode.TSUNAMI_FORCAST) {
            searchMode = SearchMode.CURRENT;
            hasPlaces = false;
            hasElevation = false;
            hasLabel = false;
            hasYellowPlaces = false;
            hasAEDPlaces = false;
            didLayoutMapDetail = false;
            elevationStringFormat = getString(R.string.map_elevation_current_location_template);
            // Fetches around the device location even when the map shows another area.
            controller.fetch(CoreLocationManager.getInstance().getLocation( ));
            // Reset before returning so later onMapReady calls from onResume fall through to the
            // ordinary fetch path.
            initialActionMode = InitialActionMode.NONE;
            return;
        }
        if( initialActionMode == InitialActionMode.HAZARD_SELECTOR ) {
            presentHazardActionSheet();
            return;
        }
        // The general fetch runs only while connected and only for HOME or AR. MAP relies on the
        // cached strings that setupLayout has already replayed.
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            if (layoutMode == LayoutMode.HOME || layoutMode == LayoutMode.AR) {
                hasPlaces = false;
                hasElevation = false;
                hasLabel = false;
                // -1 marks the elevation as unknown; setElevation refreshes the markers only once
                // a value other than -1 arrives.
                elevation = -1;

                controller.fetch();
            }
        }
        else {
            // オフライン時は通常のタイルモードにする
            if (mapView != null) {
                // Without a connection the tile mode is set back to the normal one; setupLayout
                // has already replayed cached data.
                mapView.setTileMode(AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL);
            }
        }



    }

    /**
     * Rebuilds the screen for layoutMode and is called again on every mode switch. HOME and MAP
     * replay cached JSON, AR reattaches the map if needed, and NONE removes the camera and the
     * map. It assumes view and mapView were created by onCreateView.
     */
    private void setupLayout() {
        if (mapView != null) {
            // Clears any open callout; for MAP a saved selection is reopened by the delayed task
            // below.
            mapView.clearCallout();
        }

        if (layoutMode == LayoutMode.HOME) {
            // HOME drops the remembered selection, so a later switch to MAP opens without a
            // callout.
            selectedPlace = null;

            arViewContainer.setVisibility(View.GONE);
            informationViewContainer.setVisibility(View.VISIBLE);

            // This fragment receives pan and tap events, so a tap on the small home map reaches
            // onClick and opens MAP.
            mapView.setListener(this);

            placeSummaryView = (TextView) view.findViewById(R.id.place_summary_view);
            elevationView = (TextView) view.findViewById(R.id.elevation_view);

            // HOME always searches around the device and resets didLayoutMapDetail, because the
            // MAP label buttons are rebuilt later.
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

            // The safety search button needs only a connection.
            ImageButton safetySearchButton = (ImageButton) view.findViewById(R.id.safety_search_button);
            safetySearchButton.setOnClickListener(view1 -> {
                presentSafetySearchActionSheet();
            });
            // Enables the button while MainActivity is present and reports a network connection;
            // otherwise it is shown disabled.
            AppUtil.setImageButtonEnabled(getActivity(),
                    (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity() .isNetworkConnected()),
                    safetySearchButton, R.drawable.safety_confirm_button_normal);

            // The safety enroll button needs a connection and a known location; setPlaces applies
            // the same rule again after each place load.
            ImageButton safetyEnrollButton = (ImageButton) view.findViewById(R.id.safety_enroll_button);
            safetyEnrollButton.setOnClickListener(view1 -> {
                ((MainActivity) getActivity()).presentSafetyEnroll(true, getString(R.string.safety_enroll_section_name_current_location), null);
            });
            AppUtil.setImageButtonEnabled(getActivity(),
                    (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity() .isNetworkConnected() && CoreLocationManager.getInstance().hasLocation()),
                    safetyEnrollButton, R.drawable.safety_enroll_button_normal);

            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            // Weight 0.60 gives the map its share of the home screen; MAP uses 1.0 to fill the
            // screen.
            mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.60f));

            setupNavigation();

            setupMapSubview();

            // Online, fresh data is requested. Offline, everything is rebuilt from the cached
            // strings, from the database when no place JSON exists, and from the bundled no-data
            // feed asset.
            if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity() .isNetworkConnected() ) {
                controller.fetch();
            }
            else {
                if (placeResponseString == null) {
                    // Builds place JSON from rows saved by earlier savePlaces calls; it leaves the
                    // field null when no location bounds are available.
                    generatePlaceResponseStringForCurrentLocationFromDB();
                }
                // Called even when the string is still null; setPlaces then stores null and passes
                // it to the JSON parser.
                setPlaces(placeResponseString);
                if (elevationResponseString != null) {
                    setElevation(elevationResponseString, elevationIsGoogle);
                }

                if (labelResponseString != null) {
                    setLabel(labelResponseString);
                }
                // The bundled no-data feed replaces the server feed while offline; failing to load
                // it is only logged.
                try {
                    setFeed(AppUtil.loadTextAsset("feed_no_data.json", getActivity()));
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            }
        }
        else if (layoutMode == LayoutMode.MAP) {
            // MAP hides both the AR container and the information panel so the map can take the
            // whole weight below.
            arViewContainer.setVisibility(View.GONE);
            informationViewContainer.setVisibility(View.GONE);

            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            // Weight 1.0 makes the map fill the space left by the hidden panel.
            mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            // Fills the place JSON from the database when nothing is cached, as in offline HOME.
            if (placeResponseString == null) {
                generatePlaceResponseStringForCurrentLocationFromDB();
            }

            // Skipped for item or bundled-place maps, so the single marker placed for them is not
            // replaced by the area list.
            if (item == null && place == null) {
                setPlaces(placeResponseString);
            }
            // Replayed elevation also re-runs setPlaces when a value other than -1 arrives.
            if (elevationResponseString != null) {
                setElevation(elevationResponseString, elevationIsGoogle);
            }

            if (labelResponseString != null) {
                setLabel(labelResponseString);
            }

            setupNavigation();

            setupMapSubview();

            // Waits 500 ms before reopening the callout of the place saved in onPause; the wait is
            // given as a fixed delay, not as a wait for marker creation.
            handler.postDelayed(() -> {
                Log.e(AppUtil.getTag(), "selectedPlace is " + (selectedPlace == null ? "null." : "not null."));
                if (selectedPlace != null) {
                    mapView.setSelectedPlace(selectedPlace);
                    mapView.presentSelectedCallout();
                }
            }, 500);
        }
        else if (layoutMode == LayoutMode.AR) {
            // AR keeps map_layout visible at weight 0.60 beside the camera; the map center marker
            // is hidden.
            informationViewContainer.setVisibility(View.GONE);
            didLayoutMapDetail = false;

            ImageView centerIndicatorView = (ImageView) view.findViewById(R.id.map_center);
            if (centerIndicatorView != null) {
                centerIndicatorView.setVisibility(View.GONE);
            }

            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            mapLayout.setVisibility(View.VISIBLE);
            mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.60f));
            // Only a NONE layout removes mapView, so the map is re-added at index 0, under the
            // other children, exactly once.
            if (isMapRemoved) {
                mapLayout.addView(mapView, 0);
                isMapRemoved = false;
            }

            setupNavigation();

            setupMapSubview();
        }
        else if (layoutMode == LayoutMode.NONE) {
            // NONE is a transition state used while the preference-home modal is open; the camera
            // and the map are released until AR is rebuilt.
            removeCameraFragment();

            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            mapLayout.removeView(mapView);
            // Records the removal so the AR branch knows to re-add the map.
            isMapRemoved = true;
        }
    }
    /**
     * レイアウトモードに応じてナビゲーションバーのタイトルとボタンを設定する
     */
    private void setupNavigation() {
        // The navigation bar is shared by all modes, so each branch sets the title, both labels
        // and both click handlers; a NONE layout leaves the previous ones in place.
        LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.navigation);

        View titleView = navigationLayout.findViewById(R.id.navigation_title);
        View leftButton = navigationLayout.findViewById(R.id.left_button);
        View rightButton = navigationLayout.findViewById(R.id.right_button);

        if (layoutMode == LayoutMode.HOME) {
            TextView titleLabel = (TextView) titleView.findViewById(R.id.title);
            titleLabel.setText(getString(R.string.app_name));

            // Only HOME sets the left button image (help icon); MAP with a back text sets the back
            // indicator; AR keeps whichever image is already there.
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
            // Without a back text, MAP keeps the current image and uses the left label string.
            if( navigationBackText != null ) {
                ImageView leftButtonImage = (ImageView) leftButton.findViewById(R.id.image);
                leftButtonImage.setImageResource(R.drawable.navigation_back_indicator);
                leftButtonLabel.setText( getString( R.string.navigation_back_button_label ));
            }
            // MAP stops AR before going back, so sensors and the camera are released even if AR is
            // still running.
            leftButton.setOnClickListener(v -> {
                stopAr();
                AppConfig.getInstance().getMainActivity().onBackPressed();
            });

            // MAP's right button offers searching again from the device or from the map center.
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
            // The AR back button stops the sensors, camera and renderer before asking the activity
            // to go back.
            leftButton.setOnClickListener(v -> {
                stopAr();
                AppConfig.getInstance().getMainActivity().onBackPressed();
            });

            // The AR refresh clears the data flags and elevation, removes the indicator views and
            // the reference view from the AR container, and fetches again. The view lists
            // themselves are not cleared here.
            rightButton.setOnClickListener(v -> {
                hasPlaces = false;
                hasElevation = false;
                hasLabel = false;
                elevation = -1;
                if (placeIndicatorViews != null) {
                    for (ArPlaceIndicatorView indicatorView : placeIndicatorViews) {
                        // The container is looked up for each indicator; every lookup returns the
                        // same ar_subview_container.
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
                // Fetches with the controller's default location logic; the new data reaches the
                // views through the public setters.
                controller.fetch();
            });
            TextView rightButtonLabel = (TextView) rightButton.findViewById(R.id.title);
            rightButtonLabel.setText(getString(R.string.navigation_refresh_button_label));
        }
    }

    /**
     * MapFragmentのレイアウトを行う
     */
    private void setupMapSubview() {

        // コンテナの取得
        View homeContainer = this.view.findViewById(R.id.home_container);
        // Exactly one of the three containers is made visible per branch; the home, map and AR
        // button sets live in different containers.
        View mapContainer = this.view.findViewById(R.id.map_container);
        View arContainer = this.view.findViewById(R.id.ar_container);

        // ホーム
        if (this.layoutMode == LayoutMode.HOME) {

            // 標高表示のフォーマット
            String elevationFormat = getString(R.string.map_elevation_current_location_template);
            // HOME always shows elevation with the current-location template.
            this.elevationStringFormat = elevationFormat;

            // ハザードマップの消去
            this.mapView.setHazardMode(null);
            if (this.hazardLayer != null) {
                this.hazardLayer.removeLayerFromMap();
            }

            ImageView mapCenterView = (ImageView) this.view.findViewById(R.id.map_center);
            if (mapCenterView != null) {
                mapCenterView.setVisibility(View.GONE);
            }
            // The zoom hint belongs to MAP and is hidden when leaving it.
            hideZoomMessageForHazard();

            homeContainer.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.GONE);
            arContainer.setVisibility(View.GONE);

            // 初期化
            this.mapView.initializeMap();

            // initializeMap runs on every HOME layout, resetting the small map before data is
            // replayed.
            return;
        }

        // マップ
        else if (this.layoutMode == LayoutMode.MAP) {

            // 表示の変更
            homeContainer.setVisibility(View.GONE);
            // While MAP lays out, marker taps and gestures are off; the delayed task below turns
            // them back on after 1000 ms.
            mapContainer.setVisibility(View.VISIBLE);
            arContainer.setVisibility(View.GONE);

            // レイアウト変更中のタッチを抑制する
            this.mapView.setOnMarkerClickEnabled(false);
            this.mapView.setGestureEnabled(false);

            // 地図タイルの切り替え
            ImageButton mapTileButton = (ImageButton) mapContainer.findViewById(R.id.map_button_tile);
            // Each button in the map container gets a fresh listener on every MAP layout, which
            // replaces the previous one.
            mapTileButton.setOnClickListener(view -> {

                // アクションシートの表示
                presentMapTileActionSheet();
            });

            // フィルター
            ImageButton filterButton = (ImageButton) mapContainer.findViewById(R.id.map_button_filter);
            filterButton.setOnClickListener(view -> {

                // アクションシートの表示
                presentMapFilterActionSheet();
            });

            // ハザード
            this.hazardButton = (ImageButton) mapContainer.findViewById(R.id.map_button_hazard);
            // The button reference is kept in a field, though presentHazard uses only the legend
            // button.
            this.hazardButton.setOnClickListener(view -> {

                // アクションシートの表示
                presentHazardActionSheet();
            });

            // 凡例
            this.mapHazardLegendButton = (ImageButton) mapContainer.findViewById(R.id.map_button_legend);
            this.mapHazardLegendButton.setOnClickListener(view -> {

                // 凡例の表示
                ((MainActivity) getActivity()).presentHazardLegendBrowser();
            });
            // The legend button is visible only while some hazard mode is active.
            this.mapHazardLegendButton.setVisibility(View.GONE);
            if (this.mapView != null) {
                if (this.mapView.getHazardMode() != null) {
                    this.mapHazardLegendButton.setVisibility(View.VISIBLE);
                }
            }

            // 注釈テキスト
            this.zoomMessageForHazard = (LinearLayout) mapContainer.findViewById(R.id.map_zoom_message_for_hazard);
            // The zoom hint stays hidden until onPan or a hazard selection calls
            // presentHazardZoomMessageIfNeeded.
            this.zoomMessageForHazard.setVisibility(View.GONE);

            // AR
            ImageButton arButton = (ImageButton) mapContainer.findViewById(R.id.map_button_ar);
            arButton.setOnClickListener(view -> {

                // MainActivityであることを確認する
                if (getActivity() instanceof MainActivity == false) {
                    // The AR switch calls MainActivity for permissions, so any other host activity
                    // makes the button do nothing.
                    return;
                }

                // センサーの利用可否チェック
                boolean isSensorEnabled = CoreMotionManager.getInstance().enableSensor();
                if (isSensorEnabled == false) {
                    this.presentArUnavailableAlert();
                    return;
                }

                // 許可を依頼する
                ((MainActivity) getActivity()).requestPermisionForAR(new MainActivity.PermissionOfARListener() {

                    // Only after the permission grant does the fragment switch to AR and rebuild;
                    // startAr runs later from the global-layout listener.
                    @Override
                    public void onSucceeded() {

                        // 通知
                        AppUtil.gaiSend(HomeFragment.this.getActivity(), "拡大地図：ARカメラ");

                        // 状態をセットする
                        HomeFragment.this.layoutMode = LayoutMode.AR;

                        // 再レイアウト
                        HomeFragment.this.setupLayout();
                    }

                    // A denied permission leaves the current MAP layout unchanged.
                    @Override
                    public void onFailed() {
                        return;
                    }
                });
            });

            // 河川情報
            ImageButton rainfallWaterLevelButton = (ImageButton) mapContainer.findViewById(R.id.map_button_rainfall_water_level);
            rainfallWaterLevelButton.setOnClickListener(view -> {

                // 河川情報を表示する
                this.presentRainfallWaterLevel();
            });

            // カメラ
            ImageButton cameraButton = (ImageButton) mapContainer.findViewById(R.id.map_button_camera);
            cameraButton.setOnClickListener(view -> {

                // カメラを表示する
                this.presentCamera();
            });

            // 交通情報
            ImageButton trafficButton = (ImageButton) mapContainer.findViewById(R.id.map_button_traffic);
            trafficButton.setOnClickListener(view -> {

                // 交通情報を表示する
                this.presentTraffic();
            });

            // 情報ダイアログのタイトル
            this.locationInformationTitle = this.getString(R.string.map_information_title_current_location);
            // Each MAP layout starts unpanned, so the information sheet uses the device location
            // until onPan sets the flag.
            this.isMapPanned = false;

            ImageButton informationButton = (ImageButton) mapContainer.findViewById(R.id.map_button_information);
            informationButton.setOnClickListener(view -> {

                // 現在地
                Location location = CoreLocationManager.getInstance().getLocation();
                // A panned map shows information for the map center instead of the device
                // location.
                if (this.isMapPanned == true) {
                    LatLng latlng = this.mapView.getCenterLatLng();
                    location = new Location("map_center_location");
                    location.setLatitude(latlng.latitude);
                    location.setLongitude(latlng.longitude);
                }

                // 情報ダイアログを表示する
                this.presentInformation(location);
            });

            // 地図の表示完了後にタッチを元に戻す
            this.handler.postDelayed(() -> {

                // タッチを有効化
                this.mapView.setOnMarkerClickEnabled(true);
                // After the 1000 ms delay touches come back, labels are refreshed if still
                // attached, and didLayoutMapDetail becomes true; before that, onPan skips hiding
                // the label buttons.
                this.mapView.setGestureEnabled(true);

                // 現在地表示
                if (this.getActivity() != null && this.mapView.getMap() != null && this.hasLocationPermission()) {
                    this.mapView.getMap().setMyLocationEnabled(true);
                }

                // ラベル再設定
                if (this.isAdded() == true) {
                    // setupLabels reads resources and the activity, so it runs only while
                    // attached.
                    this.setupLabels();
                }

                // フラグを立てる
                this.didLayoutMapDetail = true;

                // リスナーをセットする
                this.mapView.setListener(this);

            }, 1000);

            return;
        }

        // AR
        else if (this.layoutMode == LayoutMode.AR) {

            // 表示の変更
            homeContainer.setVisibility(View.GONE);
            // AR shows only the AR container; the MAP buttons are hidden with their container.
            mapContainer.setVisibility(View.GONE);
            arContainer.setVisibility(View.VISIBLE);

            // ホーム設定
            ImageButton knowledgeButton = (ImageButton) arContainer.findViewById(R.id.map_button_home);
            // The home button moves to NONE, which releases the camera and the map while the
            // preference modal is shown, and then returns to AR when the modal closes.
            knowledgeButton.setOnClickListener(view -> {

                // ARを停止する
                this.stopAr();

                // NILモード
                this.layoutMode = LayoutMode.NONE;

                // 設定を変更する
                this.setupLayout();

                // ホームの設定を表示する
                AppConfig.getInstance().getMainActivity().presentPreferenceHome(new MainActivity.OnModalCloseListener() {

                    @Override
                    public void onModalClose() {

                        // ARを停止する
                        HomeFragment.this.stopAr();

                        // ホームまでの距離・方向をリセット
                        HomeFragment.this.arHomeDistance = -1;
                        // Home coordinates may have changed in the modal, so both values go back
                        // to -1 and calculateValuesForRendering recomputes them.
                        HomeFragment.this.arHomeDirection = -1;

                        // ARモード
                        HomeFragment.this.layoutMode = LayoutMode.AR;

                        // 設定を変更する
                        HomeFragment.this.setupLayout();
                    }
                });
            });

            // ハザード
            ImageButton hazardButton = (ImageButton) arContainer.findViewById(R.id.map_button_ar_hazard);
            // The AR hazard button opens the same hazard sheet as MAP; presentHazard then needs
            // mapHazardLegendButton set by an earlier MAP layout.
            hazardButton.setOnClickListener(view -> {

                // アクションシートの表示
                this.presentHazardActionSheet();
            });

            // 拡大地図に戻る
            ImageButton mapButton = (ImageButton) arContainer.findViewById(R.id.map_button_map);
            // Leaves AR for MAP after stopping the sensors, camera and renderer.
            mapButton.setOnClickListener(view -> {

                // ARを停止する
                this.stopAr();

                // MAPモード
                this.layoutMode = LayoutMode.MAP;

                // 設定を変更する
                this.setupLayout();
            });

            // レイアウト完了後にカメラを追加する
            this.arViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                // The listener waits for the first layout pass so that the container has a real
                // size; the camera is sized from it.
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {

                    // Removed on the first call so one layout pass adds exactly one camera
                    // fragment and starts AR once.
                    arViewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // コンテナの大きさでカメラを追加する
                    addCameraFragment(HomeFragment.this.arViewContainer.getWidth(),
                            HomeFragment.this.arViewContainer.getHeight(),
                            R.id.ar_camera_container);

                    // Arの開始
                    HomeFragment.this.startAr();
                }
            });

            // ARを表示する
            this.arViewContainer.setVisibility(View.VISIBLE);

            // 地図の表示完了後にタッチを元に戻す
            this.handler.postDelayed(() -> {

                // タッチを有効化
                this.mapView.setOnMarkerClickEnabled(true);
                // Touches and my-location come back 1000 ms after an AR layout, as in MAP; the AR
                // branch sets no listener or label refresh here.
                this.mapView.setGestureEnabled(true);

                // 現在地表示
                if (this.getActivity() != null && this.mapView.getMap() != null && this.hasLocationPermission()) {
                    this.mapView.getMap().setMyLocationEnabled(true);
                }

            }, 1000);
        }
    }

    /**
     * Either the fine or the coarse location grant is enough for setMyLocationEnabled, which
     * throws SecurityException without one.
     */
    private boolean hasLocationPermission() {
        // Used before every setMyLocationEnabled call, in onPause, onMapReady and the delayed
        // layout tasks.
        return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * インメモリ上のPlaceResponseStringをDBに保存する
     */
    private void savePlaces() {

        // 保存対象がない場合
        if (this.placeResponseString == null) {
            // Nothing to save when no place JSON is cached, for example after setupBundledPlace
            // cleared it.
            return;
        }

        // JSONから場所一覧を取得
        List<Place> placeList = new Gson().fromJson(this.placeResponseString, PlaceResponse.class).getPlaces();

        // トランザクションで処理
        ActiveAndroid.beginTransaction();
        // All rows are written in one transaction; if any step throws, setTransactionSuccessful is
        // skipped and endTransaction in finally discards the writes.
        try {
            // Upsert rule: a row matches on latitude, longitude, title and identifier together, so
            // a changed title creates a new row instead of updating the old one.
            for (Place place : placeList) {

                // プレイスの選択
                List<jp.minodex.guide.db.Place> places = new Select().from(jp.minodex.guide.db.Place.class).where("latitude = ? and longitude = ? and title = ? and identifier = ?", place.getLatitude(), place.getLongitude(), place.getTitle(), place.getId()).limit(1).execute();

                // 新規作成の場合
                jp.minodex.guide.db.Place dbPlace = null;
                // No match means a new row; otherwise the first matching row is overwritten field
                // by field below.
                if (places.size() == 0) {
                    dbPlace = new jp.minodex.guide.db.Place();
                } else {
                    dbPlace = places.get(0);
                }

                // 属性値をセットする
                dbPlace.identifier = place.getId();
                // Every column is copied from the response, including nulls, so stale values are
                // replaced each time.
                dbPlace.latitude = place.getLatitude();
                dbPlace.longitude = place.getLongitude();
                dbPlace.altitude = place.getAltitude();
                dbPlace.title = place.getTitle();
                dbPlace.zipCode = place.getZipCode();
                dbPlace.address = place.getAddress();
                dbPlace.tel = place.getTel();
                dbPlace.facility = place.getFacility();
                dbPlace.facilityType = place.getFacilityType();
                dbPlace.href = place.getHref();
                dbPlace.storm_level = place.getStorm_level();
                dbPlace.strom_level = place.getStrom_level();
                dbPlace.tsunami_level = place.getTsunami_level();
                dbPlace.annotationId = place.getAnnotationId();
                dbPlace.annotationImage = place.getAnnotationImage();
                dbPlace.equipment = place.getEquipment();

                // 保存
                dbPlace.save();

                // 付帯情報
                if (place.getAdditional().size() > 0) {

                    // Additional rows match on title and description only, so identical text under
                    // another place reuses and re-links the same row.
                    for (Additional additional : place.getAdditional()) {

                        // アディショナルの選択
                        List<jp.minodex.guide.db.Additional> additionals = new Select().from(jp.minodex.guide.db.Additional.class).where("title = ? and description = ?", additional.getTitle(), additional.getDescription()).limit(1).execute();

                        // 新規作成の場合
                        jp.minodex.guide.db.Additional dbAdditional = null;
                        // As with places, the first match is reused and a miss creates a new row.
                        if (additionals.size() == 0) {
                            dbAdditional = new jp.minodex.guide.db.Additional();
                        } else {
                            dbAdditional = additionals.get(0);
                        }

                        // 属性値をセットする
                        dbAdditional.title = additional.getTitle();
                        dbAdditional.description = additional.getDescription();

                        // 付帯属性
                        dbAdditional.placeIdentifier = dbPlace.identifier;
                        // The link is stored both as the identifier and as the related row;
                        // generatePlaceResponseStringForCurrentLocationFromDB reads them back by
                        // placeIdentifier.
                        dbAdditional.place = dbPlace;

                        // 保存
                        dbAdditional.save();
                    }
                }
            }

            // トランザクションの成功確定
            ActiveAndroid.setTransactionSuccessful();
        }

        finally {

            // トランザクションの完了
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * DBから現在地周辺の避難所一覧のJSONを生成する
     */
    private void generatePlaceResponseStringForCurrentLocationFromDB() {

        // クエリ用現在地
        double radius = UserDefaults.getInstance().getRadius() * 1000;
        // The bounding box is built from the radius setting in kilometres times 1000; for example
        // a radius of 2 gives 2000 m on each side of the current location.
        double minLatitude = CoreLocationManager.getInstance().latitudeFromRadiusInMeter(radius);
        double maxLatitude = CoreLocationManager.getInstance().latitudeToRadiusInMeter(radius);
        double minLongitude = CoreLocationManager.getInstance().longitudeFromRadiusInMeter(radius);
        double maxLongitude = CoreLocationManager.getInstance().longitudeToRadiusInMeter(radius);

        // 範囲が取得できない場合は終了
        if (minLatitude <= 0 || maxLatitude <= 0 || minLongitude <= 0 || maxLongitude <= 0) {
            // Any bound at or below zero stops here and leaves placeResponseString unchanged, so
            // only boxes with positive latitudes and longitudes reach the query.
            return;
        }

        // テンプレートの取得
        String placeResponseTemplate = "";
        // The three asset templates are format strings filled by String.format below; if any fails
        // to load, nothing is generated.
        String placeTemplate = "";
        String additionalTemplate = "";
        try {

            // PlaceResponse
            placeResponseTemplate = AppUtil.loadTextAsset("place_response_template.txt", this.getActivity());

            // Place
            placeTemplate = AppUtil.loadTextAsset("place_template.txt", this.getActivity());

            // Additional
            additionalTemplate = AppUtil.loadTextAsset("additional_template.txt", this.getActivity());
        }

        catch (Exception exception) {
            // The failure is logged without its exception, and placeResponseString keeps its old
            // value.
            Log.e(AppUtil.getTag(), "Exception occured on loading template.");
            return;
        }

        // 出力JSONの生成
        String placesJson = "";
        // The query is capped at the limit setting, so at most that many places come from the
        // database.
        int limit = UserDefaults.getInstance().getLimit();
        // Rows are selected by range on stored latitude and longitude, then rebuilt into JSON text
        // matching the server response shape.
        List<jp.minodex.guide.db.Place> placeList = new Select().from(jp.minodex.guide.db.Place.class).where("latitude >= ? and latitude <= ? and longitude >= ? and longitude <= ?", minLatitude, maxLatitude, minLongitude, maxLongitude).limit(limit).execute();
        if (placeList.size() > 0) {

            // JSON
            String[] placeArray = new String[placeList.size()];
            int placeIndex = 0;
            for (jp.minodex.guide.db.Place place : placeList) {
                // Starts empty, so a place without Additional rows gets an empty list in the
                // template.
                String additionalsJson = "";

                // 付帯属性
                List<jp.minodex.guide.db.Additional> additionals = new Select().from(jp.minodex.guide.db.Additional.class).where("placeIdentifier = ?", place.identifier).execute();
                if (additionals.size() > 0) {
                    String[] additionalArray = new String[additionals.size()];
                    int additionalIndex = 0;
                    for (jp.minodex.guide.db.Additional additional : additionals) {
                        // JSONObject.quote escapes and wraps each value, so text with quotes or
                        // backslashes stays valid JSON.
                        additionalArray[additionalIndex] = String.format(Locale.US, additionalTemplate, JSONObject.quote(additional.title), JSONObject.quote(additional.description));
                        additionalIndex++;
                    }

                    // 連結
                    additionalsJson = StringUtils.join(additionalArray, ',');
                }

                // JSONに反映
                placeArray[placeIndex] = String.format(Locale.US, placeTemplate, place.identifier == null ? "null" : JSONObject.quote(place.identifier), place.latitude == null ? "null" : JSONObject.quote(place.latitude), place.longitude == null ? "null" : JSONObject.quote(place.longitude), place.altitude == null ? "null" : JSONObject.quote(place.altitude), place.title == null ? "null" : JSONObject.quote(place.title), place.zipCode == null ? "null" : JSONObject.quote(place.zipCode), place.address == null ? "null" : JSONObject.quote(place.address), place.tel == null ? "null" : JSONObject.quote(place.tel), place.facility == null ? "null" : JSONObject.quote(place.facility), place.facilityType == null ? "null" : JSONObject.quote(place.facilityType), place.storm_level == null ? "null" : JSONObject.quote(place.storm_level), place.strom_level == null ? "null" : JSONObject.quote(place.strom_level), place.tsunami_level == null ? "null" : JSONObject.quote(place.tsunami_level), place.annotationId == null ? "null" : JSONObject.quote(place.annotationId), place.annotationImage == null ? "null" : JSONObject.quote(place.annotationImage), place.equipment == null ? "null" : JSONObject.quote(place.equipment), additionalsJson);
                // Each field is quoted when present and written as a bare null when absent, so
                // nullable columns produce JSON null instead of the string "null".
                placeIndex++;
            }

            // 連結
            placesJson = StringUtils.join(placeArray, ',');
        }

        // 出力文字列の生成
        this.placeResponseString = String.format(Locale.US, placeResponseTemplate, "null", placesJson, "null", "null", "null", "null", "null", "null");
    }

    /**
     * MapViewを取得する
     *
     * @return MapView
     */
    public CoreMapView getMapView() {
        // Lets the controller and other classes reach the map wrapper.
        return this.mapView;
    }

    /**
     * 保持しているPlaceを地図にセットする
     */
    public void setupBundledPlace() {

        // データがある場合
        if (this.place != null) {

            // 地図にプロットされたマーカーがあるかどうか
            if (this.mapView.getMarkers() != null &&  this.mapView.getMarkers().size() != 0) {
                // Markers already on the map mean this place is shown; returning keeps repeated
                // onMapReady calls from adding it twice.
                return;
            }

            // Clearing the list JSON makes savePlaces skip and makes later yellow or AED additions
            // start from this single place.
            this.placeResponseString = null;
            // Touch is enabled here, because a bundled place may arrive before the MAP layout's
            // delayed task has run.
            this.mapView.setOnMarkerClickEnabled(true);
            this.mapView.setGestureEnabled(true);

            // マーカーの追加
            this.mapView.addMarker(this.place);
        }
    }

    /**
     * 地図に位置情報を追加する
     *
     * @param placeResponseString 場所情報
     */
    public void setPlacesAsPlaceMap(String placeResponseString) {
        // Used in item mode: the response is stored but not saved to the database, and only its
        // first place is shown.
        this.hasPlaces = true;

        this.placeResponseString = placeResponseString;

        // マーカーの追加
        if (this.mapView != null) {

            PlaceResponse placeResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
            if (placeResponse != null) {
                // An empty list leaves the map unchanged and the loading spinner running.
                if (placeResponse.getPlaces().size() > 0) {

                    // Placeの設定
                    this.place = placeResponse.getPlaces().get(0);
                    // setupBundledPlace returns early when markers already exist, so a second
                    // response does not replace the first marker.
                    this.setupBundledPlace();

                    // インディケータを非表示にする
                    this.hideMapIndicator();
                }
            }
        }
    }

    /**
     * 地図に位置情報を追加する
     *
     * @param placeResponseString 場所情報
     */
    public void setPlaces(String placeResponseString) {
        // Item maps with no bundled place divert every place update, including replays from
        // setupLayout and filter changes, to the single-place path.
        if (this.item != null && this.place == null) {
            this.setPlacesAsPlaceMap(placeResponseString);
            return;
        }
        // The flag is set before parsing, so hasPlaces is true even when the JSON is null or has
        // no places.
        this.hasPlaces = true;

        // 出力JSONのセット
        this.placeResponseString = placeResponseString;

        // DBへの保存
        this.savePlaces();

        // マーカーの追加
        if (this.mapView != null) {

            PlaceResponse placeResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
            if (placeResponse != null) {

                // セーフティ登録のボタン
                ImageButton safetyEnrollButton = (ImageButton) this.view.findViewById(R.id.safety_enroll_button);
                // The enroll button is re-wired here, because its enabled state depends on
                // location, which may be known only after the first fetch.
                safetyEnrollButton.setOnClickListener(v -> {

                    // 安否登録画面を表示する
                    ((MainActivity) this.getActivity()).presentSafetyEnroll(true, this.getString(R.string.safety_enroll_section_name_current_location), null);
                });
                AppUtil.setImageButtonEnabled(this.getActivity(), (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected() && CoreLocationManager.getInstance().hasLocation()), safetyEnrollButton, R.drawable.safety_enroll_button_normal);

                // 地図にマーカーを設置する
                // 距離優先の場合はGPSを優先する
                // 範囲優先の場合、地図モードで取得ボタンを押されたら、地図の中心をoriginとする
                LatLng originLatLng = this.mapView.getUserLatLng();
                // When the map has no user position yet but the location manager has one, the map
                // is re-initialized and the manager's coordinates are used.
                if (originLatLng == null && CoreLocationManager.getInstance().hasLocation()) {

                    // 地図の初期化
                    this.mapView.initializeMap();
                    originLatLng = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
                }
                // In MAP search mode distances are measured from the map center; in CURRENT mode
                // from the user.
                LatLng originCenterLatLng = this.searchMode == SearchMode.MAP ? this.mapView.getCenterLatLng() : originLatLng;
                // A saved map center from onPause or the map-center re-search takes precedence
                // once; it is cleared after the markers are added.
                LatLng markerCenterLatLng = this.lastMapCenterLocation != null ? new LatLng(this.lastMapCenterLocation.getLatitude(), this.lastMapCenterLocation.getLongitude()) : originCenterLatLng;

                // 固定ユーザロケーションが存在する場合
                if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation() == true && UserDefaults.getInstance().getFixedUserLocation() != null) {
                    // A fixed user location, when the setting is on, overrides both of the centers
                    // above.
                    markerCenterLatLng = new LatLng(UserDefaults.getInstance().getFixedUserLocation().getLat(), UserDefaults.getInstance().getFixedUserLocation().getLng());
                }

                // マーカーを追加する
                this.mapView.addMarkers(placeResponse, this.filters, this.elevation, markerCenterLatLng);

                // 開設済み避難所を追加する
                this.mapView.addOpenedShelter(this.filters);
                // Cleared so the next setPlaces call falls back to the search-mode center.
                this.lastMapCenterLocation = null;

                // 地図上のタッチを有効化
                if (this.layoutMode != LayoutMode.HOME) {
                    // HOME keeps its small map non-interactive; MAP and AR get marker taps and
                    // gestures.
                    this.mapView.setOnMarkerClickEnabled(true);
                    this.mapView.setGestureEnabled(true);
                }

                // テキストの変更
                if (this.placeSummaryView != null) {
                    // The summary shows the radius setting: values of 1 or more are truncated to
                    // whole numbers, smaller ones keep one decimal, so 2.7 shows "2" and 0.5 shows
                    // "0.5".
                    double maxRadius = UserDefaults.getInstance().getRadius();
                    String radiusString = String.valueOf((int) maxRadius);
                    if (maxRadius < 1) {
                        radiusString = String.format(Locale.US, "%.1f", maxRadius);
                    }
                    // The count is the number of places in the response, counted before any filter
                    // hides markers.
                    this.placeSummaryView.setText(String.format(Locale.US, this.getString(R.string.map_place_summary_template), radiusString, placeResponse.getPlaces().size()));
                    this.placeSummaryView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 黄色避難所を追加する
     *
     * @param placeResponseString 場所情報
     */
    public void addYellowPlaces(String placeResponseString) {
        // When no list is cached the yellow response is shown as the whole list; otherwise its
        // sections are merged into the cached response.
        this.hasYellowPlaces = true;

        if (this.placeResponseString == null) {
            this.setPlaces(placeResponseString);
            return;
        }

        // 既存の文字列
        PlaceResponse placeResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);

        // 黄色避難所を文字列から取得する
        PlaceResponse yellowResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);

        // セクションの追加
        Collection<Section> sections = placeResponse.getSections();
        // Only sections are merged; the places list of the cached response stays as it was.
        sections.addAll(yellowResponse.getSections());
        placeResponse.setSections(sections);

        // 再セット
        String json = new Gson().toJson(placeResponse);
        // The merged response is serialized and re-applied, which saves it again and rebuilds
        // every marker.
        this.setPlaces(json);

        return;
    }

    /**
     * AEDプレイスを追加する
     *
     * @param placeResponseString 場所情報
     */
    public void addAEDPlaces(String placeResponseString) {
        // Same merge as addYellowPlaces, but for the AED response.
        this.hasAEDPlaces = true;

        if (this.placeResponseString == null) {
            this.setPlaces(placeResponseString);
            return;
        }

        // 既存の文字列
        PlaceResponse placeResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);

        // AEDの箇所を文字列から取得する
        PlaceResponse aedResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);

        // セクションの追加
        Collection<Section> sections = placeResponse.getSections();
        // Sections of the AED response are appended to the cached ones; repeated calls append them
        // again.
        sections.addAll(aedResponse.getSections());
        placeResponse.setSections(sections);

        // 再セット
        String json = new Gson().toJson(placeResponse);
        // Re-running setPlaces stores the merged JSON as the new cache, so later replays include
        // the AED sections.
        this.setPlaces(json);

        return;
    }

    /**
     * Selects which frame getActivityIndicatorView searches for its spinner.
     */
    private enum IndicatorType {
        REGIONAL_INFO, DISASTER_INFO, MAP;
    }

    /**
     * Picks the origin and asks the place fetcher for yellow places; the response is expected to
     * come back through addYellowPlaces or setPlaces.
     */
    private void fetchYellowPlaces () {
        // Without a controller or a map center there is no origin, so nothing is fetched.
        if (controller == null || mapView.getCenterLatLng() == null) {
            return;
        }
        Location location = new Location("map_center_location");
        location.setLatitude(mapView.getCenterLatLng().latitude);
        location.setLongitude(mapView.getCenterLatLng().longitude);
        // CURRENT mode prefers the device fix; MAP mode and a missing fix keep the map center.
        if (searchMode == SearchMode.CURRENT && CoreLocationManager.getInstance().hasLocation()) {
            location = CoreLocationManager.getInstance().getLocation();
        }
        // Without a cached list the fetch asks for the full set (true); otherwise it asks only for
        // category "6".
        if (placeResponseString == null) {
            controller.getPlaceFetcher().fetch(location, true);
        } else {
            controller.getPlaceFetcher().fetch(location, false, "6");
        }
    }

    /**
     * Same origin rule as fetchYellowPlaces, with a retry while the location is not yet usable and
     * category "9" for the incremental request.
     */
    private void fetchAEDPlaces () {
        if (controller == null || mapView.getCenterLatLng() == null) {
            return;
        }
        Location location = new Location("map_center_location");
        location.setLatitude(mapView.getCenterLatLng().latitude);
        location.setLongitude(mapView.getCenterLatLng().longitude);
        if (searchMode == SearchMode.CURRENT && CoreLocationManager.getInstance().hasLocation()) {
            location = CoreLocationManager.getInstance().getLocation();
        }
        // Retry a few times while no valid location is available yet.
        if (location.getLatitude() <= 0 || location.getLongitude() <= 0) {
            // A latitude or longitude at or below zero counts as no fix. The check is retried up
            // to five times 310 ms apart; the counter is incremented after each nested call has
            // checked it, so six delayed retries run before giving up.
            if (trialCountForAED < 5) {
                handler.postDelayed(() -> {
                    fetchAEDPlaces();
                    ++ trialCountForAED;
                }, 310);
            } else {
                // After the last retry the counter returns to 0 and no fetch is made.
                trialCountForAED = 0;
            }
            return;
        }
        // The filter id 9 that toggleAED keeps on is also the category requested here.
        if (placeResponseString == null) {
            controller.getPlaceFetcher().fetch(location, true);
        } else {
            controller.getPlaceFetcher().fetch(location, false, "9");
        }
    }

    /**
     * Stores the raw elevation JSON, shows it with elevationStringFormat, and re-runs setPlaces so
     * the markers get the new elevation.
     */
    public void setElevation (String elevationResponseString, boolean isGoogle) {
        hasElevation = true;
        this.elevationResponseString = elevationResponseString;
        this.elevationIsGoogle = isGoogle;
        // Looked up each time, because this can run before setupLayout has assigned the field.
        elevationView = view.findViewById(R.id.elevation_view);
        if (elevationIsGoogle) {
            ElevationResponse elevationResponse = new Gson().fromJson(this.elevationResponseString, ElevationResponse.class);
            // An empty or unparsable Google response hides the elevation text and keeps the
            // previous elevation value.
            if (elevationResponse == null || elevationResponse.getResults() == null || elevationResponse.getResults().size() <= 0) {
                elevationView.setVisibility(View.GONE);
                return;
            }
            try {
                // Only the first Google result is used; its value replaces the -1 marker set
                // before the fetch.
                elevation = Double.valueOf( ( ( Elevation ) elevationResponse.getResults().toArray()[0] ).getElevation() );
                elevationView.setText(String.format(Locale.US, elevationStringFormat, elevation));
                elevationView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
        } else {
            // The GSI format has one elevation; a parse failure is logged and the previous text
            // stays.
            try {
                GSIElevationResponse elevationResponse = new Gson().fromJson(this.elevationResponseString, GSIElevationResponse.class);
                elevation = Double.valueOf(elevationResponse.getElevation());
                elevationView.setText(String.format(Locale.US, elevationStringFormat, elevation));
                elevationView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
        }
        // setPlaces runs only with a known elevation and an already applied list, because
        // addMarkers receives the elevation.
        if (elevation != -1 && this.hasPlaces && this.placeResponseString != null) {
            setPlaces(this.placeResponseString);
        }
    }

    /**
     * Caches and parses the label JSON, then re-runs setupMapSubview. In MAP this re-wires the
     * buttons and schedules setupLabels 1000 ms later; in HOME the labels are not drawn.
     */
    public void setLabel (String response) {
        hasLabel = true;
        this.labelResponseString = response;
        this.labelResponse = new Gson().fromJson(this.labelResponseString, LabelResponse.class);
        setupMapSubview();
    }

    /**
     * Shows the first alert and first weather entries as map buttons. The icon name is built from
     * the entry's feed level, and a tap opens the detail screen.
     */
    private void setupLabels () {
        View mapContainer = view.findViewById(R.id.map_container);
        ImageButton buttonWeather = mapContainer.findViewById(R.id.map_button_weather);
        ImageButton buttonAlert = mapContainer.findViewById(R.id.map_button_l_alert);
        // With no labels parsed yet both buttons are hidden; lists with no entries leave their
        // button as it was.
        if (labelResponse == null) {
            buttonAlert.setVisibility(View.GONE);
            buttonWeather.setVisibility(View.GONE);
        } else {
            if (labelResponse.getCommons().size() > 0) {
                Commons commons = (Commons) labelResponse.getCommons().toArray()[0];
                // getIdentifier returns 0 when no drawable has that name, so an unknown feed level
                // leaves the button without a matching icon.
                buttonAlert.setImageResource(
                        getResources().getIdentifier("map_button_l_alert_" + commons.getFeed_level(), "drawable", getActivity().getPackageName())
                );
                // The detail fragment replaces the whole activity content and is added to the back
                // stack; commitAllowingStateLoss lets it run even after state has been saved.
                buttonAlert.setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("prefecture", null);
                    bundle.putString("city", null);
                    bundle.putString("category", commons.getCommons_category());
                    bundle.putParcelable("commons", commons);
                    bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                    CommonsDetailFragment frag = new CommonsDetailFragment();
                    frag.setArguments(bundle);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.replace(android.R.id.content, frag);
                    ft.commitAllowingStateLoss();
                });
                buttonAlert.setVisibility(View.VISIBLE);
            }
            // The weather button follows the same rules, using the first jmx entry.
            if (labelResponse.getJmx().size() > 0) {
                Commons commons = (Commons)labelResponse.getJmx().toArray()[0];
                buttonWeather.setImageResource(
                        getResources().getIdentifier("map_button_weather_" + commons.getFeed_level(), "drawable", getActivity().getPackageName())
                );
                buttonWeather.setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("prefecture", null);
                    bundle.putString("city", null);
                    bundle.putString("category", commons.getCommons_category());
                    bundle.putParcelable("commons", commons);
                    bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                    CommonsDetailFragment frag = new CommonsDetailFragment();
                    frag.setArguments(bundle);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.replace(android.R.id.content, frag);
                    ft.commitAllowingStateLoss();
                });
                buttonWeather.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * hasPlaces and the other accessors let outside classes read or reset the fetch-progress
     * flags.
     */
    public boolean hasPlaces() {
        return hasPlaces;
    }

    public void setHasPlaces(boolean hasPlaces) {
        this.hasPlaces = hasPlaces;
    }

    public boolean hasElevation() {
        return hasElevation;
    }

    public void setHasElevation(boolean hasElevation) {
        this.hasElevation = hasElevation;
    }

    public boolean hasLabel() {
        return hasLabel;
    }

    public void setHasLabel(boolean hasLabel) {
        this.hasLabel = hasLabel;
    }

    /**
     * Only MAP reacts to a pan: labels are hidden, the center marker is shown, texts switch to
     * map-location wording, and the hazard zoom check runs.
     */
    @Override
    public void onPan() {
        // These logs only report the current mode and the layout flag; they change no state.
        if (layoutMode == LayoutMode.HOME) { Log.e(AppUtil.getTag(), "HOME"); }
        if (layoutMode == LayoutMode.MAP) { Log.e(AppUtil.getTag(), "MAP"); }
        if (layoutMode == LayoutMode.AR) { Log.e(AppUtil.getTag(), "AR"); }
        if (didLayoutMapDetail) { Log.e(AppUtil.getTag(), "didLayoutMapDetail is true."); }
        if (layoutMode == LayoutMode.MAP) {
            // The label buttons and center marker are changed only after the MAP layout's delayed
            // task has finished.
            if (didLayoutMapDetail) {
                View mapContainer = view.findViewById(R.id.map_container);
                ImageButton buttonWeather = mapContainer.findViewById(R.id.map_button_weather);
                ImageButton buttonAlert = mapContainer.findViewById(R.id.map_button_l_alert);
                ImageView center = view.findViewById(R.id.map_center);
                if (buttonWeather != null) {
                    buttonWeather.setVisibility(View.GONE);
                }
                if (buttonAlert != null) {
                    buttonAlert.setVisibility(View.GONE);
                }
                if (center != null) {
                    center.setVisibility(View.VISIBLE);
                    // The right button is re-wired with the same re-search action and restyled
                    // with a blue rounded background to stand out after panning.
                    View navigation = view.findViewById(jp.minodex.java.ui.R.id.navigation);
                    View rightButton = navigation.findViewById(R.id.right_button);
                    rightButton.setOnClickListener(view -> presentMapSearchAgainActionSheet());
                    TextView titleView = rightButton.findViewById(androidx.media.R.id.title);
                    titleView.setBackgroundResource(R.drawable.bg_rounded_button_blue);
                }
            }
            // The information sheet title and elevation format now describe the map location.
            locationInformationTitle = getString(R.string.map_information_title_map_location);
            elevationStringFormat = getString(R.string.map_elevation_map_location_template);
            // Set so the information button and a later startAr use the map center.
            this.isMapPanned = true;
            // Flags are cleared so yellow and AED places are treated as not loaded for the new
            // area.
            this.hasYellowPlaces = false;
            this.hasAEDPlaces = false;
            // Hazard overlays depend on zoom, so each pan re-checks the thresholds and shows or
            // removes the overlay and hint.
            presentHazardZoomMessageIfNeeded();
        }
    }

    @Override
    public void onClick() {
        // A tap on the small home map opens the full MAP layout.
        if (layoutMode == LayoutMode.HOME) {
            AppUtil.gaiSend(getActivity(), "トップ：マップ拡大");
            layoutMode = LayoutMode.MAP;
            setupLayout();
        }
    }

    /**
     * Grows the panel from 0 back to the height saved by hideContainer over 100 ms; before any
     * hide, containerHeight is 0.
     */
    private void presentContainer (Animation.AnimationListener listener) {
        ViewHeightAnimation animation = new ViewHeightAnimation(informationViewContainer, 0, containerHeight);
        animation.setDuration(100);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Saves the current height first so presentContainer can restore it.
     */
    private void hideContainer (Animation.AnimationListener listener) {
        // This reads the layout-params height, which may be a MATCH_PARENT or WRAP_CONTENT
        // constant instead of a pixel size.
        containerHeight = informationViewContainer.getLayoutParams().height;
        ViewHeightAnimation animation = new ViewHeightAnimation(informationViewContainer, containerHeight, 0);
        animation.setDuration(100);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Returns the spinner inside one of three frames, or null when the view or the frame is
     * missing; callers skip the call on null.
     */
    private ActivityIndicatorView getActivityIndicatorView (IndicatorType type) {
        if (view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return null;
        }
        FrameLayout layout = null;
        if (type == IndicatorType.REGIONAL_INFO) { layout = view.findViewById(R.id.regional_info_view); }
        if (type == IndicatorType.DISASTER_INFO) { layout = view.findViewById(R.id.disaster_info_view); }
        if (type == IndicatorType.MAP) { layout = view.findViewById(R.id.map_layout); }
        // Only the three IndicatorType values are mapped; a null type reaches this branch.
        if (layout == null) {
            Log.e(AppUtil.getTag(), "Layout object for indicator view is null.");
            return null;
        }
        return layout.findViewById(R.id.activity_indicator_view);
    }

    public void presentMapIndicator () {
        ActivityIndicatorView view = getActivityIndicatorView(IndicatorType.MAP);
        if (view != null) {
            view.start();
        }
    }

    public void hideMapIndicator () {
        ActivityIndicatorView view = getActivityIndicatorView(IndicatorType.MAP);
        if (view != null) {
            view.stop();
        }
    }

    /**
     * The feed has two cells, so both spinners start and stop together.
     */
    public void presentFeedIndicator () {
        presentRegionalInfoIndicator();
        presentDisasterInfoIndicator();
    }

    public void hideFeedIndicator () {
        hideRegionalInfoIndicator();
        hideDisasterInfoIndicator();
    }

    private void presentRegionalInfoIndicator () {
        ActivityIndicatorView view = getActivityIndicatorView(IndicatorType.REGIONAL_INFO);
        if (view != null) {
            view.start();
        }
    }

    private void hideRegionalInfoIndicator () {
        ActivityIndicatorView view = getActivityIndicatorView(IndicatorType.REGIONAL_INFO);
        if (view != null) {
            view.stop();
        }
    }

    private void presentDisasterInfoIndicator () {
        ActivityIndicatorView view = getActivityIndicatorView(IndicatorType.DISASTER_INFO);
        if (view != null) {
            view.start();
        }
    }

    private void hideDisasterInfoIndicator () {
        ActivityIndicatorView view = getActivityIndicatorView(IndicatorType.DISASTER_INFO);
        if (view != null) {
            view.stop();
        }
    }

    /**
     * Parses the feed, replaces empty lists with the bundled no-data entries, and restarts the two
     * rotating cells. Any failure, including a missing asset, is logged and leaves the previous
     * feed in place.
     */
    public void setFeed (String response) {
        try {
            // A new feed discards earlier translations, since they belong to the old entries.
            didTranslateFeed = false;
            stringsForTranslatedFeedFirst = null;
            stringsForTranslatedFeedSecond = null;
            // Loads the no-data asset through MainActivity; the catch below logs failure when it
            // is missing.
            String feedNoDataJson = AppUtil.loadTextAsset("feed_no_data.json", AppConfig.getInstance().getMainActivity());
            FeedResponse noDataFeedResponse = new Gson().fromJson(feedNoDataJson, FeedResponse.class);
            feedResponse = new Gson().fromJson(response, FeedResponse.class);
            // Parsed a second time so this copy keeps the server lists unchanged; translation
            // reads from it, not from the display copy changed below.
            feedResponseTranslated = new Gson().fromJson(response, FeedResponse.class);
            // Empty feeds are replaced by the bundled "no data" entries.
            if (feedResponse.getFirst() != null && feedResponse.getFirst().isEmpty()) {
                // Only an empty list is replaced; a null list stays null, and standbyContent then
                // fails for that cell.
                feedResponse.setFirst(noDataFeedResponse.getFirst());
            }
            if (feedResponse.getSecond() != null && feedResponse.getSecond().isEmpty()) {
                feedResponse.setSecond(noDataFeedResponse.getSecond());
            }
            // The translate button is shown or hidden before the rotation starts.
            setupTranslationButton();
            startFeed();
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }

    private void stopFeed () {
        if (feedTimer != null) {
            // purge drops cancelled tasks and cancel ends the timer thread; a cancelled Timer
            // cannot be reused, so a new one is created for each cycle.
            feedTimer.purge();
            feedTimer.cancel();
        }
    }

    private void startFeed () {
        // Returns quietly when no view exists, for example when setFeed arrives before or after
        // the view's lifetime.
        if (view == null) { return; }
        // Each feed cell's content view lives inside its frame.
        feedFirstView = ( (FrameLayout) view.findViewById(R.id.regional_info_view) ).findViewById(R.id.content_view);
        feedSecondView = ( (FrameLayout) view.findViewById(R.id.disaster_info_view) ).findViewById(R.id.content_view);
        // Shows the next entry in both cells and starts the fade cycle.
        standbyContent();
    }

    /**
     * Advances both cells by one entry each time it runs, including when the timer's fade-out
     * ends.
     */
    private void standbyContent () {
        standbyContent(true, feedFirstIndex, feedFirstView);
        standbyContent(false, feedSecondIndex, feedSecondView);
    }

    /**
     * Shows the entry after currentIndex in one cell, stores the new index, wires the tap, and
     * fades in when the list has more than one entry. The fade-in end then schedules the timer for
     * the next advance.
     */
    private void standbyContent (boolean isFirst, int currentIndex, View cell) {
        // Any pending rotation is cancelled first, so at most one timer exists after both cells
        // are refreshed.
        if (feedTimer != null) {
            feedTimer.purge();
            feedTimer.cancel();
        }
        List<Commons> commonsList = (List< Commons >)feedResponse.getFirst();
        List<String> strings = stringsForTranslatedFeedFirst;
        // The second cell reads the second list and its own translations.
        if (!isFirst) {
            commonsList = (List< Commons >)feedResponse.getSecond();
            strings = stringsForTranslatedFeedSecond;
        }
        // Wraps at the end: with three entries, index 2 advances to 3, which is past the last
        // index, so it becomes 0.
        int index = currentIndex + 1;
        if (index > commonsList.size() - 1) {
            index = 0;
        }
        final Commons commons;
        // The index is stored in the matching field so the next call continues from there.
        if (isFirst) { feedFirstIndex = index; commons = commonsList.get(index); }
        else { feedSecondIndex = index; commons = commonsList.get(index); }
        TextView titleView = cell.findViewById(androidx.media.R.id.text);
        TextView detailView = cell.findViewById(R.id.detail);
        ImageView accessoryView = cell.findViewById(R.id.accessory_disclosure_indicator);
        ImageView levelView = cell.findViewById(R.id.feed_level);
        // The level icon is hidden first and shown again only when a known category or attachments
        // apply.
        levelView.setVisibility(View.GONE);
        // No-data entries show fixed strings and return before the tap handler and animation, so
        // no timer is scheduled for this cell.
        if (commons.getCommons_category() != null && commons.getCommons_category().equals("NoData")) {
            titleView.setText(getString(R.string.commons_no_data_title));
            detailView.setText(getString(R.string.commons_no_data_body));
            accessoryView.setVisibility(View.INVISIBLE);
            return;
        }

        // Translated text is read by position: index 1 takes the title from entry 1 and the detail
        // from entry 2 of the translated list.
        titleView.setText(this.didTranslateFeed ? strings.get(index) : (commons.getPn_title() != null ? commons.getPn_title() : ""));
        // Missing title or body text becomes an empty string.
        detailView.setText(didTranslateFeed ? strings.get(index + 1) : (commons.getPn_body() != null ? commons.getPn_body() : ""));
        if (commons.getCommons_category() != null && commons.getFeed_level() != null) {
            // Placeholder below every valid id; only a positive id from getIdentifier shows the
            // level icon.
            int imageResourceID = -999999;
            if (commons.getCommons_category().equals("EvacuationOrder")) {
                imageResourceID = getResources().getIdentifier("feed_commons_l_alert_" + commons.getFeed_level(), "drawable", getActivity().getPackageName());
            }
            if (commons.getCommons_category().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
                imageResourceID = getResources().getIdentifier("feed_commons_jmx_" + commons.getFeed_level(), "drawable", getActivity().getPackageName());
            }
            // getIdentifier returns 0 for an unknown name, which leaves the icon hidden.
            if (imageResourceID > 0) {
                levelView.setVisibility(View.VISIBLE);
                levelView.setImageResource(imageResourceID);
            }
        }
        // Attachments replace any level icon with the attachment icon.
        if (commons.getAttachments() != null && commons.getAttachments().size() > 0) {
            levelView.setVisibility(View.VISIBLE);
            levelView.setImageResource(R.drawable.commons_attachment);
        }

        // NOTE: Tapping the cell shows the Commons detail.
        cell.setOnClickListener(view -> {
            if (isFirst) {
                AppUtil.gaiSend(getActivity(), "トップ：防災情報（上）");
            } else {
                AppUtil.gaiSend(getActivity(), "トップ：防災情報（下）");
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("commons", commons);
            bundle.putString("navigation_back_text", getString(R.string.app_name));
            CommonsDetailFragment frag = new CommonsDetailFragment();
            frag.setArguments(bundle);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.replace(android.R.id.content, frag);
            ft.commitAllowingStateLoss();
        });
        // NOTE: With a single item there is nothing to rotate, so no animation.
        if (commonsList.size() == 1) { return; }
        // The timer is scheduled only after the fade-in finishes, so FEED_DURATION counts from the
        // end of the fade-in.
        ViewAnimation.transitionCrossDissolveIn(getActivity(), cell, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // TimerTask runs on the Timer's own thread, so the view work is posted through
                // handler. The other cell's pending rotation is cancelled, so one timer advances
                // both cells.
                if (feedTimer != null) {
                    feedTimer.cancel();
                }
                feedTimer = new Timer();
                feedTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(() -> {
                            if (getActivity() == null) {
                                return;
                            }
                            ViewAnimation.transitionCrossDissolveOut(getActivity(), cell, new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationEnd(Animation animation) { standbyContent(); }
                                @Override
                                public void onAnimationRepeat(Animation animation) {}
                            });
                        });
                    }
                }, FEED_DURATION);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Offers a re-search from the device location or from the map center; both reset the data
     * flags and keep the map marked as panned.
     */
    private void presentMapSearchAgainActionSheet() {
        if (alert != null) hideAlert();

        // Inflated without a parent and added to the activity content at the end; hideActionSheet
        // removes it.
        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_search_again_action_sheet, null);
        actionSheet.setOnClickListener(view -> {
            hideActionSheet();
        });

        // Current-location search: CURRENT mode and current-location texts, then a fetch at the
        // device fix.
        Button searchAgainFromCurrentLocationButton = (Button)actionSheet.findViewById(R.id.search_again_current_location_button);
        searchAgainFromCurrentLocationButton.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "拡大地図：現在地から再検索");
            hideActionSheet();

            searchMode = SearchMode.CURRENT;

            // The flags are cleared so incoming results replace the cached ones instead of being
            // treated as already loaded.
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
            // isMapPanned is set true here too, so the information button uses the map center even
            // after a current-location search.
            locationInformationTitle = getString(R.string.map_information_title_current_location);
            isMapPanned = true;

            // 標高
            elevationStringFormat = getString(R.string.map_elevation_current_location_template);
        });

        // Map-center search: MAP mode, and the center is stored so setPlaces draws the markers
        // around it once.
        Button searchAgainFromMapLocationButton = (Button)actionSheet.findViewById(R.id.search_again_map_location_button);
        searchAgainFromMapLocationButton.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "拡大地図：地図中心から再検索");
            hideActionSheet();

            // Assumes the map exists; getCenterLatLng must be non-null when this button is tapped.
            LatLng mapCenterLatLng = mapView.getCenterLatLng();
            Location mapCenterLocation = new Location("map_center_location");
            mapCenterLocation.setLatitude(mapCenterLatLng.latitude);
            mapCenterLocation.setLongitude(mapCenterLatLng.longitude);

            // マップ中心地点を最新のロケーションに設定
            lastMapCenterLocation = mapCenterLocation;

            // MAP mode also makes setPlaces measure distances from the map center.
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
            locationInformationTitle = getString(R.string.map_information_title_map_location);
            isMapPanned = true;

            // 標高
            elevationStringFormat = getString(R.string.map_elevation_map_location_template);
        });

        Button cancelButton = (Button)actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> {
            hideActionSheet();
        });

        // The sheet is added to the activity's content frame, above this fragment's view.
        FrameLayout rootView = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootView.addView(actionSheet);
    }
    //</Map>---------------------------------------------------------------------


    //region 地図メニュー関連

    private void presentSafetySearchActionSheet() {
        // Three safety-search options plus cancel; each option sends an event, closes the sheet,
        // and asks MainActivity to open its screen.
        if (alert != null) hideAlert();

        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.home_safety_search_action_sheet, null);
        actionSheet.setOnClickListener(view -> hideActionSheet());

        Button cancelButton = (Button)actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> hideActionSheet());

        // Opens the activity's safety search screen.
        Button googlePersonFinderButton = (Button)actionSheet.findViewById(R.id.google_person_finder_button);
        googlePersonFinderButton.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "安否確認");
            hideActionSheet();
            ((MainActivity)getActivity()).presentSafetySearch();
        });

        // Opens an in-app web page from the URL factory with its own initial title.
        Button web171Button = (Button)actionSheet.findViewById(R.id.web171_button);
        web171Button.setOnClickListener(view -> {
            AppUtil.gaiSend(getActivity(), "安否確認：災害用伝言板");
            hideActionSheet();
            ((MainActivity)getActivity()).presentModalWeb(URLStringFactory.URLStringForWeb171(), getString(R.string.home_safety_search_web171_initial_title));
        });

        // Same pattern as web171 with a different URL and title.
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
     * Shows the legend for the active hazard mode: volcano opens its own legend screen, active
     * fault loads a local HTML page, and the others show one of two images.
     */
    private void presentHazardLegendActionSheet() {
        if (alert != null) hideAlert();
        if (actionSheet != null) hideActionSheet();

        // Nothing to explain without an active hazard mode.
        if (mapView.getHazardMode() == null) return;

        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO)) {
            ((MainActivity)getActivity()).presentVolcanoLegend("VolcanoLegendMtFuji.plist");
        } else {
            actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_hazard_legend, null);
            actionSheet.setOnClickListener(view -> hideActionSheet());

            ImageButton closeButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
            closeButton.setOnClickListener(view -> hideActionSheet());

            // The landslide-warning image is the default; only inundation changes it.
            ImageView imageView = (ImageView)actionSheet.findViewById(R.id.image_view);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_landslide_warning));

            if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_INUNDATION)) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_inundation));
            }

            // Active fault hides the image and shows a WebView instead.
            if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) {
                imageView.setVisibility(View.GONE);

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
                // The asset URL is passed through the app's locale helper before loading.
                webView.loadUrl(AppUtil.i18nAssetURL("file:///android_asset/hazard_legend_active_fault.html", getActivity()));
            }

            FrameLayout rootView = (FrameLayout) getActivity().findViewById(android.R.id.content);
            rootView.addView(actionSheet);
        }
    }

    /**
     * Builds the hazard chooser. Each row shows on or off for the current mode, and a tap toggles
     * that mode through presentHazard.
     */
    private void presentHazardActionSheet() {
        if (alert != null) hideAlert();
        if (actionSheet != null) hideActionSheet();

        // Inflated fresh on every open, so the on and off states reflect the current mode.
        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_hazard, null);
        actionSheet.setOnClickListener(view -> hideActionSheet());

        ImageButton closeButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> hideActionSheet());

        TextView textView = (TextView)actionSheet.findViewById(R.id.action_sheet_desc);
        textView.setText(getString(R.string.kihoku_map_action_sheet_desc_hazard));

        // All rows pass 14 and 22 as the zoom bounds used by setupHazardTile; the sediment warning
        // row takes the mesh path instead.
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

        // The description row opens the legend browser instead of toggling a mode.
        setupHazardActionSheetDescriptionButton(R.id.hazard_desc,
                R.drawable.map_hazard_description_off,
                R.string.map_hazard_desc_title);

        FrameLayout rootView = (FrameLayout)getActivity().findViewById(android.R.id.content);
        rootView.addView(actionSheet);
    }

    /**
     * The level and tilt parameters are passed to presentHazard as the lower and upper zoom
     * bounds.
     */
    private void setupHazardActionSheetButton(int resourceId, float level, float tilt, String hazardMode, int onResourceId, int offResourceId, int titleResourceId) {
        RelativeLayout relativeLayout = (RelativeLayout) actionSheet.findViewById(resourceId);

        ImageView buttonImageView = (ImageView) relativeLayout.findViewById(R.id.button);

        // The row is drawn "on" only when it matches the current mode.
        if (mapView.getHazardMode() != null && mapView.getHazardMode().equals(hazardMode)) {
            buttonImageView.setBackgroundDrawable(getResources().getDrawable(onResourceId));
        } else {
            buttonImageView.setBackgroundDrawable(getResources().getDrawable(offResourceId));
        }

        // Tapping the row of the active mode turns it off inside presentHazard.
        relativeLayout.setOnClickListener(view -> presentHazard(level, tilt, hazardMode));

        TextView titleTextView = (TextView) relativeLayout.findViewById(androidx.media.R.id.title);
        titleTextView.setText(getString(titleResourceId));
    }

    /**
     * The row has a fixed image and always opens the legend browser after closing the sheet.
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
     * Four tile rows; each shows on when it matches the current tile mode and applies its mode on
     * tap.
     */
    private void presentMapTileActionSheet() {
        if (alert != null) hideAlert();
        if (actionSheet != null) hideActionSheet();

        // Logs the current tile mode when the sheet opens.
        Log.e(AppUtil.getTag(), "presentMapTileActionSheet: " + mapView.getTileMode());

        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_tile, null);
        actionSheet.setOnClickListener(view -> hideActionSheet());

        ImageButton closeButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> hideActionSheet());

        TextView textView = (TextView)actionSheet.findViewById(R.id.action_sheet_desc);
        textView.setText(getString(R.string.kihoku_map_action_sheet_desc_map));

        RelativeLayout devTileRelativeLayout = (RelativeLayout)actionSheet.findViewById(R.id.dev);
        ImageView devTileButtonImageView = (ImageView)devTileRelativeLayout.findViewById(R.id.button);
        // getTileMode must be non-null here, because equals is called on it.
        if (mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL)) {
            devTileButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_dev_on));
        } else {
            devTileButtonImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_tile_dev_off));
        }
        // Each row sets its mode and closes the sheet.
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
     * Seven filter rows bound to indexes 0 to 6 of filters.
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

        // The row ids and indexes are paired in order; the fourth id is spelled forth_row in the
        // layout.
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

    /**
     * [マップフィルター用アクションシートの行をセットアップする]
     *
     * @param actionSheetRowResourceId
     * @param filtersIndex
     */
    private void setupMapFilterActionSheetRow(final int actionSheetRowResourceId, final int filtersIndex) {
        // Nothing is wired when the sheet has already been closed.
        if (actionSheet != null) {
            LinearLayout row = actionSheet.findViewById(actionSheetRowResourceId);

            // アイコン画像
            String resourceNameString = "drawable/" + filters.get(filtersIndex).getImage() + (filters.get(filtersIndex).isOn() ? "_on" : "_off");
            // The icon name is "drawable/" plus the filter image and "_on" or "_off";
            // getIdentifier resolves it in this package, and 0 means not found.
            final int displayImage = getResources().getIdentifier(resourceNameString, null, getActivity().getPackageName());

            // ボタンリスナー用レイアウト
            LinearLayout button = row.findViewById(R.id.first_button);
            // A tap flips the filter, swaps the icon, and redraws every marker from the cached
            // JSON with camera movement turned off.
            button.setOnClickListener(view -> {
                filters.get(filtersIndex).setOn(!filters.get(filtersIndex).isOn());
                // 切り替わる画像
                String resourceNameString1 = "drawable/" + filters.get(filtersIndex).getImage() + (filters.get(filtersIndex).isOn() ? "_on" : "_off");
                // The icon is resolved again from the new state, the same way as above.
                final int displayImage1 = getResources().getIdentifier(resourceNameString1, null, getActivity().getPackageName());
                // アイコンを取得して画像切り替え
                ImageView image = view.findViewById(androidx.preference.R.id.image);
                // The image is found inside the tapped view, which is the row's button layout.
                image.setImageResource(displayImage1);
                // フィルタがOnの地物をマップに表示する
                mapView.clearMarkers();
                // Camera movement is off while markers are rebuilt, so toggling a filter keeps the
                // map where it is; it is turned on again right after.
                mapView.setCanMoveCameraAfterAddMarker(false);
                // setPlaces also saves the list again and recalculates the marker center.
                setPlaces(placeResponseString);
                mapView.setCanMoveCameraAfterAddMarker(true);
            });

            // アイコン画像部
            ImageView imageView = button.findViewById(androidx.preference.R.id.image);
            imageView.setImageResource(displayImage);
            TextView titleLabel = button.findViewById(androidx.media.R.id.title);
            titleLabel.setText(filters.get(filtersIndex).getTitle());

            // 第一行のタイトルは青
            if (actionSheetRowResourceId == R.id.first_row) {
                // Only the first row's title is blue.
                titleLabel.setTextColor(Color.parseColor("#007aff"));
            }
        }
    }

    /**
     * [アクションシート非表示]
     */
    private void hideActionSheet() {
        // Returns when no sheet is shown, so it can be called freely before opening another
        // overlay.
        if (actionSheet == null) return;
        // Sheets live in the activity's content frame, so they are removed there, not from this
        // fragment's view.
        FrameLayout rootView = getActivity().findViewById(android.R.id.content);
        rootView.removeView(actionSheet);
        actionSheet = null;
    }

    /**
     * [AR利用不可アラート表示]
     */
    private void presentArUnavailableAlert() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The alert is kept in the shared alert field, so hideAlert and the next sheet remove it.
        alert = (LinearLayout) inflater.inflate(R.layout.home_ar_unavailable_alert, null);
        Button ok = alert.findViewById(R.id.ok_button);
        ok.setOnClickListener(v -> hideAlert());

        FrameLayout rootView = getActivity().findViewById(android.R.id.content);
        rootView.addView(alert);
    }

    /**
     * [AR利用不可アラート非表示]
     */
    private void hideAlert() {
        // Returns when no alert is shown.
        if (alert == null) return;
        FrameLayout rootView = getActivity().findViewById(android.R.id.content);
        rootView.removeView(alert);
        alert = null;
    }

    /**
     * [カメラフラグメントを追加する]
     */
    public void addCameraFragment(final int viewWidth, final int viewHeight, final int containerViewId) {

        // Replaces any earlier reference; removeCameraFragment removes only the newest one.
        cameraFragment = new CameraFragment();

        // リアカメラに設定
        int cameraFace = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back camera is requested through the "cameraFacing" argument.
        Bundle arguments = new Bundle();
        arguments.putInt("cameraFacing", cameraFace);
        cameraFragment.setArguments(arguments);

        // カメラプレビューサイズ変更時リスナーセット
        cameraFragment.setOnPreviewSizeChangeListener(new CameraSurfaceView.OnPreviewSizeChangeListener()
        {
            @Override
            public Camera.Size onPreviewSizeChange(List<Camera.Size> previewSizeList)
            {
                // The preview size is chosen to fit the container size captured when the fragment
                // was added.
                return cameraFragment.choosePreviewSize(previewSizeList, 0, 0, viewWidth, viewHeight);
            }

            @Override
            public void onPreviewSizeChanged(Camera.Size previewSize)
            {
                // Preview width is matched to view height and preview height to view width. For a
                // 1200×1920 view and a 1920×1080 preview, scale is 1.0 and the width 1080 is below
                // 1200, so the bounds become 1200×1920.
                float scale = (float) viewHeight / previewSize.width;
                int layoutWidth = (int) (scale * previewSize.height);
                int layoutHeight = viewHeight;
                // When the scaled width is narrower than the view, the width is set to the view
                // width and the height to the scaled preview width.
                if (layoutWidth < viewWidth) {
                    layoutWidth = viewWidth;
                    layoutHeight = (int) (scale * previewSize.width);
                }
                cameraFragment.setLayoutBounds(layoutWidth, layoutHeight);
            }
        });

        // ピクチャサイズ変更時リスナーセット
        cameraFragment.setOnPictureSizeChangeListener(pictureSizeList -> cameraFragment.choosePictureSize(pictureSizeList, 0, 0, viewWidth, viewHeight));
        // Added through the activity's fragment manager into the given container;
        // commitAllowingStateLoss lets it run after state has been saved.
        getActivity().getSupportFragmentManager().beginTransaction().add(containerViewId, cameraFragment, "camera").commitAllowingStateLoss();
    }

    /**
     * [カメラフラグメントを除去する]
     */
    private void removeCameraFragment() {
        // Returns when no camera was added.
        if (cameraFragment == null) return;
        // The reference stays set after removal, so a second call issues another remove for the
        // same fragment.
        getActivity().getSupportFragmentManager().beginTransaction().remove(cameraFragment).commitAllowingStateLoss();
    }

    /**
     * [AR開始]
     */
    private void startAr() {

        // フィード停止
        stopFeed();

        // モーションマネージャスタート
        CoreMotionManager.getInstance().start(this);

        // コンパス初期化
        createCompass();

        // ロケーションの取得（マップがパンされていた場合は、地図の中心座標をロケーションにセットする）
        Location location = CoreLocationManager.getInstance().getLocation();
        // A panned map uses its center for the hazard fetch; indicators and distances still use
        // the device location.
        if (isMapPanned) {
            LatLng centerLatLng = mapView.getCenterLatLng();
            location = new Location("map_center_location");
            location.setLatitude(centerLatLng.latitude);
            location.setLongitude(centerLatLng.longitude);
        }
        // The view creation and the blocking hazard request run on a new thread, so this method
        // returns at once; the builders post their views back through handler.
        final Location finalLocation = location;
        // 初期化が重いのでサブスレッドにて処理する
        new Thread(() -> {
            // 北・東・南・西
            createDirectionIndicatorViews();
            // プレイス
            createPlaceIndicatorViews();
            // ハザード取得
            fetchHazard(finalLocation);
        }).start();
    }

    /**
     * [AR終了]
     */
    private void stopAr() {

        // ARレンダリング停止
        if (renderer != null) renderingHandler.removeCallbacks(renderer);
        // Clearing the flag lets the next onUpdate restart the frame loop.
        isArRendering = false;

        // カメラ停止
        removeCameraFragment();

        // ARコンテナから削除
        FrameLayout container = arViewContainer.findViewById(R.id.ar_subview_container);
        // The reference view and the needle are removed and nulled, so addDirectionIndicatorViews
        // creates new ones.
        if (majorView != null) {
            container.removeView(majorView);
            majorView = null;
        }
        if (needleView != null) {
            container.removeView(needleView);
            needleView = null;
        }

        // コンパス
        if (compass != null) compass.setVisibility(View.GONE);

        // 矢印やインジケータの後片付け
        mapView.clearArHomeArrow();
        // Clears the home arrow and heading indicator that render drew on the map.
        mapView.clearArIndicator();

        // 方角インジケータリストの後片付け
        synchronized (directionIndicatorViews) {
            // Views are removed while holding the list lock, then the field is replaced by a new
            // synchronized list.
            for (ArDirectionIndicatorView directionIndicatorView : directionIndicatorViews) {
                container.removeView(directionIndicatorView);
            }
            // The old list object is still the lock held here; later synchronized blocks lock the
            // new list.
            directionIndicatorViews = Collections.synchronizedList(new ArrayList<>());
        }

        // 場所インジケータリストの後片付け
        synchronized (placeIndicatorViews) {
            for (ArPlaceIndicatorView placeIndicatorView : placeIndicatorViews) {
                container.removeView(placeIndicatorView);
            }
            // Creating fresh lists means indicator views from a stopped session are never
            // re-added.
            placeIndicatorViews = Collections.synchronizedList(new ArrayList<>());
        }

        // MotionManager停止
        CoreMotionManager.getInstance().stop();
    }

    /**
     * [コンパスを生成する]
     */
    private void createCompass() {
        // Must run on the main thread; it only caches the compass views.
        if (!isMainThread()) return;
        // The compass and its three children are looked up once per AR start and reused by every
        // frame.
        compass = arViewContainer.findViewById(R.id.ar_compass_container);
        compassHomeView = compass.findViewById(R.id.ar_compass_home_indicator_container);
        compassPlaceView = compass.findViewById(R.id.ar_compass_place_indicator_container);
        compassDirectionView = compass.findViewById(R.id.ar_compass_direction);
    }

    /**
     * [北東西南のインジケータビューを生成する]
     */
    private void createDirectionIndicatorViews() {
        // Must run on a background thread and returns at once on the main one. When the activity
        // is gone, isMainThread reports true and the build is skipped.
        if (isMainThread()) return;
        // A new list per run, so views from a previous session are not kept.
        directionIndicatorViews = Collections.synchronizedList(new ArrayList<>());

        // 北
        ArDirectionIndicatorView north = new ArDirectionIndicatorView(getActivity());
        // Four views, north, east, south and west, each built from its type before being added to
        // the list.
        north.setType(ArDirectionIndicatorView.Type.NORTH);
        north.createContent();
        directionIndicatorViews.add(north);

        // 東
        ArDirectionIndicatorView east = new ArDirectionIndicatorView(getActivity());
        east.setType(ArDirectionIndicatorView.Type.EAST);
        east.createContent();
        directionIndicatorViews.add(east);

        // 南
        ArDirectionIndicatorView south = new ArDirectionIndicatorView(getActivity());
        south.setType(ArDirectionIndicatorView.Type.SOUTH);
        south.createContent();
        directionIndicatorViews.add(south);

        // 西
        ArDirectionIndicatorView west = new ArDirectionIndicatorView(getActivity());
        west.setType(ArDirectionIndicatorView.Type.WEST);
        west.createContent();
        directionIndicatorViews.add(west);

        // The views are attached on the main thread through handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                addDirectionIndicatorViews();
            }
        });
    }

    /**
     * [プレイスインジケータビューを生成する]
     */
    private void createPlaceIndicatorViews() {
        // Runs off the main thread for the same reason as createDirectionIndicatorViews.
        if (isMainThread()) return;
        placeIndicatorViews = Collections.synchronizedList(new ArrayList<>());

        // Falls back to database places when no place JSON is cached.
        if (placeResponseString == null) {
            generatePlaceResponseStringForCurrentLocationFromDB();
        }

        // Each place gets an indicator only if its annotation image matches a filter key whose
        // filter is on; places with no matching key are hidden.
        PlaceResponse placeResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);
        // 地物
        for (Place place : placeResponse.getPlaces()) {
            boolean isVisible = false;
            // フィルタがOnの地物のみ表示する
            for (Filter filter : filters) {
                // getAnnotationImage must be non-null for every place, because equals is called on
                // it.
                if (place.getAnnotationImage().equals(filter.getKey())) {
                    isVisible = filter.isOn();
                    break;
                }
            }
            if (isVisible) {
                // Distance and bearing are measured from the device location, not from the panned
                // map center that startAr uses for hazards.
                double distance = CoreLocationManager.distance(
                        CoreLocationManager.getInstance().getLocation().getLatitude(),
                        CoreLocationManager.getInstance().getLocation().getLongitude(),
                        Double.valueOf(place.getLatitude()),
                        Double.valueOf(place.getLongitude()),
                        1
                );
                double direction = CoreLocationManager.direction(
                        CoreLocationManager.getInstance().getLocation().getLatitude(),
                        CoreLocationManager.getInstance().getLocation().getLongitude(),
                        Double.valueOf(place.getLatitude()),
                        Double.valueOf(place.getLongitude())
                );
                // Built with the application context, because this runs off the main thread and
                // may outlive the activity.
                ArPlaceIndicatorView placeIndicatorView = new ArPlaceIndicatorView(MainApplication.getContext());
                placeIndicatorView.setDistance(distance);
                placeIndicatorView.setDirection(direction);
                placeIndicatorView.setPlace(place);
                placeIndicatorView.createContent();
                placeIndicatorViews.add(placeIndicatorView);
            }
        }

        // Attaching happens on the main thread after every view has been built.
        handler.post(this::addPlaceIndicatorViews);
    }

    /**
     * [北東西南のインジケータビューをAR画面コンテナに登録する]
     */
    private void addDirectionIndicatorViews() {
        // Runs only on the main thread, where container changes are allowed.
        if (!isMainThread()) return;

        // 基準になるViewの生成
        majorView = new ArMeasureView(getActivity());
        // A new reference view replaces majorView; it sits at index 0 behind the other AR
        // children.
        FrameLayout container = arViewContainer.findViewById(R.id.ar_subview_container);
        // Removing before adding avoids the exception thrown when adding a view that already has a
        // parent.
        container.removeView(majorView);
        container.addView(majorView, 0, new FrameLayout.LayoutParams(-2, -2));

        // 方角インジケータをARコンテナに登録
        synchronized (directionIndicatorViews) {
            for (ArDirectionIndicatorView directionIndicatorView : directionIndicatorViews) {
                container.removeView(directionIndicatorView);
                // Each direction view is inserted at index 1, so the last added sits directly
                // above majorView and earlier ones move up.
                container.addView(directionIndicatorView, 1, new FrameLayout.LayoutParams(-2, -2));
            }
        }

        // 中央針
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        // The needle is centered horizontally and added last, so it draws above the indicators.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        needleView = new ImageView(getActivity());
        needleView.setImageDrawable(getResources().getDrawable(R.drawable.ar_needle));
        needleView.setLayoutParams(layoutParams);
        container.removeView(needleView);
        container.addView(needleView);
    }

    /**
     * [プレイスインジケータビューをAR画面コンテナに登録する]
     */
    private void addPlaceIndicatorViews() {
        // Place views are inserted at index 0, below the reference view and the direction views.
        if (!isMainThread()) return;
        // 場所インジケータをARコンテナに登録
        synchronized (placeIndicatorViews) {
            for (ArPlaceIndicatorView placeIndicatorView : placeIndicatorViews) {
                FrameLayout container = arViewContainer.findViewById(R.id.ar_subview_container);
                container.removeView(placeIndicatorView);
                // Re-adding after removal keeps a view that is already attached from raising the
                // parent exception.
                container.addView(placeIndicatorView, 0, new FrameLayout.LayoutParams(-2, -2));
            }
        }
    }

    /**
     * [ARをレンダリングする]
     */
    private void render() {
        // Draws one frame: it starts the background calculation, shows either the compass or the
        // camera overlay depending on device pose, and updates the map arrow, the map indicator
        // and the text.
        if (!isMainThread()) return;

        // 計算
        calculateValuesForRendering();
        // コンテンツ
        if (CoreMotionManager.getInstance().isRising()) {
            // When the motion manager reports the device as rising, the compass replaces the
            // camera overlay.
            renderCompass();
        } else {
            renderCamera();
        }
        // The map overlays and the text update in both poses.
        renderHomeArrowOnMap();
        renderIndicatorOnMap();
        renderInformation();
    }

    /**
     * [計算処理　別スレッド]
     */
    private void calculateValuesForRendering() {

        // Runs on its own thread each frame. Home values are computed once per session, and place
        // values only when the selection changes.
        new Thread(() -> {
            // Home座標が有効な場合はAR座標を設定する
            if (UserDefaults.getInstance().getHomeLatitude() != -1 && UserDefaults.getInstance().getHomeLatitude() != -1) {
                // 距離と方角を取得
                if (arHomeDistance == -1) {
                    // Computed only while still -1, so moving with the device does not update home
                    // distance during a session.
                    arHomeDistance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), UserDefaults.getInstance().getHomeLatitude(), UserDefaults.getInstance().getHomeLongitude(), 1);
                }
                if (arHomeDirection == -1) {
                    // When the home bearing first becomes known, the home indicator is snapped to
                    // its angle with a zero-length animation and its stored heading is updated.
                    arHomeDirection = CoreLocationManager.direction(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), UserDefaults.getInstance().getHomeLatitude(), UserDefaults.getInstance().getHomeLongitude());
                    // 挙動がおかしくなるのでリセット
                    compassHomeIndicatorHeading = 0;
                    renderingHandler.post(() -> {
                        // 実アニメーション
                        float degree = (float) -(heading - arHomeDirection);
                        // The angle is the bearing minus heading: heading 90 and bearing 30 give
                        // -60, which rotates the indicator 60 degrees counter-clockwise about its
                        // center.
                        RotateAnimation animation = new RotateAnimation(0, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(0);
                        animation.setRepeatCount(0);
                        animation.setFillAfter(true);
                        compassHomeView.startAnimation(animation);
                        // Stored as the start angle of the next animated rotation in
                        // renderCompassIndicatorViews.
                        compassHomeIndicatorHeading = (long) degree;
                    });
                }
            } else {
                // ホーム座標が無効な場合
                arHomeDistance = -1;
                // Without home coordinates, both values return to -1, which hides the home
                // indicator and distance.
                arHomeDirection = -1;
            }

            // 選択状態にある地物座標が有効な場合はAR座標を設定する
            if (mapView.getSelectedPlace() != null) {
                // Place values are recomputed only when the selected place differs from the last
                // one.
                Place selectedPlace = mapView.getSelectedPlace();

                // 過去のPlaceとの差分チェック
                if (arOldPlace != null && arOldPlace.equals(selectedPlace)) return;
                // 距離と角度を設定する
                arPlaceDistance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(selectedPlace.getLatitude()), Double.valueOf(selectedPlace.getLongitude()), 1);
                // Uses the device location at the time of selection; later movement is not
                // reflected until the selection changes.
                arPlaceDirection = CoreLocationManager.direction(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(selectedPlace.getLatitude()), Double.valueOf(selectedPlace.getLongitude()));
                // 差分チェック用
                arOldPlace = selectedPlace;
                // 挙動がおかしくなるのでリセット
                compassPlaceIndicatorHeading = 0;
                // Same snap as for home, so the place indicator starts from its true angle.
                renderingHandler.post(() -> {
                    // 実アニメーション
                    float degree = (float) -(heading - arPlaceDirection);
                    RotateAnimation animation = new RotateAnimation(0, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(0);
                    animation.setRepeatCount(0);
                    animation.setFillAfter(true);
                    compassPlaceView.startAnimation(animation);
                    compassPlaceIndicatorHeading = (long) degree;
                });
            } else {
                //　選択されている地物座標が無効な場合
                arOldPlace = null;
                // With no selection, clearing arOldPlace makes a later selection of the same place
                // count as new.
                arPlaceDistance = -1;
                arPlaceDirection = -1;
            }
        }).start();
    }

    /**
     * ****************************************
     *
     * @text 指定した距離を表示文字列に変換 ****************************************
     * @param distance
     * @return
     */
    private Pair<String, String> generateDistanceStringPair(double distance) {
        // 1000m未満はメートル表記(小数点以下なし)
        String unit = getString(R.string.ar_compass_distance_unit_m);
        // Below 1000 the distance is rounded to whole metres; 850.4 gives "850", and 999.6 gives
        // "1000" in metres because the check uses the unrounded value.
        String string = String.format(Locale.US, "%.0f", distance);
        // 1000m以上は単位をKmに
        if (distance >= 1000) {
            unit = getString(R.string.ar_compass_distance_unit_km);
            // From 1000 up, kilometres with one decimal: 1234 gives "1.2".
            string = String.format(Locale.US, "%.1f", distance / 1000);
        }
        // first is the number text and second is the unit text.
        return new Pair<>(string, unit);
    }

    /**
     * ****************************************
     *
     * @text ホームへの矢印を地図上で描画する ****************************************
     */
    private void renderHomeArrowOnMap() {
        // The arrow is cleared within 10 m of home or while the bearing is unknown; the -1
        // sentinel also falls under the 10 m test.
        if (arHomeDistance <= 10.0 || arHomeDirection == -1) {
            mapView.clearArHomeArrow();
            return;
        }
        // No arrow without the map's user position.
        if (mapView.getUserLatLng() == null) return;
        // 地図に表示
        LatLng userLatLng = mapView.getUserLatLng();
        mapView.addArHomeArrow(userLatLng, arHomeDirection);
    }

    /**
     * ****************************************
     *
     * @text 地図上にインジケータを描画する ****************************************
     */
    private void renderIndicatorOnMap() {
        // Draws the heading indicator at the user's map position on every frame.
        if (mapView.getUserLatLng() == null) return;
        // 地図に表示
        LatLng userLatLng = mapView.getUserLatLng();
        mapView.addArIndicator(userLatLng, heading);
    }

    /**
     * ****************************************
     *
     * @text 説明テキストをレンダリングする ****************************************
     */
    private void renderInformation() {
        // getString needs an attached fragment, so detached frames stop here.
        if (!isAdded()) return;
        // テキストを生成し描画する
        final TextView titleLabel = (TextView) arViewContainer.findViewById(R.id.ar_information_title);
        // Labels are looked up on the main thread; only the text building moves to the thread
        // below.
        final TextView descriptionLabel = (TextView) arViewContainer.findViewById(R.id.ar_information_description);

        // The text is built on a new thread each frame and posted back through renderingHandler.
        new Thread(() -> {
            // タイトル
            String title = getString(R.string.ar_information_default_description);
            // 説明
            String description = "";
            // ホームとの距離反映
            if (arHomeDistance >= 0) {
                // With a home distance the title becomes the home label with a distance
                // description.
                Pair<String, String> distancePair = generateDistanceStringPair(arHomeDistance);
                title = getString(R.string.ar_information_home);
                description = String.format(getString(R.string.ar_information_place_distance_template), distancePair.first, distancePair.second);
            }
            // 場所との距離反映
            if (arPlaceDistance >= 0) {
                // A selected place overrides the home texts, because it is checked second.
                Pair<String, String> distancePair = generateDistanceStringPair(arPlaceDistance);
                Place place = mapView.getSelectedPlace();
                if (place != null) {
                    title = place.getTitle();
                    description = String.format(getString(R.string.ar_information_place_distance_template), distancePair.first, distancePair.second);
                    // The altitude text is added in front of the distance when the place has an
                    // altitude.
                    String altitudeDescription = "";
                    if (place.getAltitude() != null) {
                        altitudeDescription = String.format(getString(R.string.ar_information_place_elevation_template), place.getAltitude());
                    }
                    description = String.format("%s", description);
                    if (altitudeDescription.length() > 0) {
                        description = String.format("%s %s", altitudeDescription, description);
                    }
                }
            }

            final String finalTitle = title;
            final String finalDescription = description;
            renderingHandler.post(() -> {
                // Checked again on the main thread, since the fragment may detach while the text
                // is built.
                if (!isAdded()) return;
                titleLabel.setText(finalTitle);
                // 説明がある場合はタイトルを一行・中央寄せにする
                if (finalDescription.length() > 0) {
                    // With a description the title is limited to one centered line.
                    titleLabel.setMaxLines(1);
                    titleLabel.setGravity(Gravity.CENTER);
                    descriptionLabel.setVisibility(View.VISIBLE);
                    descriptionLabel.setText(finalDescription);
                } else {
                    if (isAdded()) {
                        // Only the default text switches back to two left-aligned lines; other
                        // titles keep the previous style.
                        if (finalTitle.equals(getString(R.string.ar_information_default_description))) {
                            titleLabel.setMaxLines(2);
                            titleLabel.setGravity(Gravity.LEFT);
                        }
                    }
                    descriptionLabel.setVisibility(View.GONE);
                }
            });
        }).start();
    }

    /**
     * ****************************************
     *
     * @text コンパスを描画する ****************************************
     */
    private void renderCompass() {
        // The compass is shown in rising pose; renderCamera hides it again.
        compass.setVisibility(View.VISIBLE);

        // コンパスの方位を更新する
        renderCompassDirectionView();

        // インジケータを更新する
        renderCompassIndicatorViews();

        // 距離を描画する
        renderCompassDistance((TextView) compass.findViewById(R.id.ar_compass_distance_text_title), (TextView) compass.findViewById(R.id.ar_compass_distance_text_description), (TextView) compass.findViewById(R.id.ar_compass_distance_text_unit));
    }

    /**
     * [コンパスの方位ビューをレンダリングする]
     */
    private void renderCompassDirectionView() {
        // Clearing first keeps each 210 ms rotation from competing with the previous one.
        compassDirectionView.clearAnimation();
        // Rotates from the last shown angle to minus the heading: heading 45 turns the dial to -45
        // so north stays in place on screen.
        RotateAnimation animation = new RotateAnimation(compassDirectionHeading, -heading, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(210L);
        animation.setFillAfter(true);
        compassDirectionView.startAnimation(animation);
        // Saved as the start angle for the next frame.
        compassDirectionHeading = -heading;
        // Logs the stored angle on each frame.
        Log.e(AppUtil.getTag(), "" + compassDirectionHeading);
    }

    /**
     * Also the frame interval of renderer, so each rotation finishes as the next frame starts.
     */
    private static final long ANIMATION_DURATION = 210;

    // コンパス管理
    private void renderCompassIndicatorViews() {

        // アニメーション停止
        compassHomeView.clearAnimation();
        // Both indicators are stopped, then hidden with their children, and shown again only when
        // a bearing is known.
        compassPlaceView.clearAnimation();

        // いったん非表示
        compassHomeView.setVisibility(View.GONE);
        for (int i = 0; i < compassHomeView.getChildCount(); i++)
            compassHomeView.getChildAt(i).setVisibility(View.INVISIBLE);

        // 自宅がある場合
        if (arHomeDirection >= 0) {

            // The bearing minus heading is used without wrapping: heading 350 and bearing 10 give
            // -340 degrees, the same position on screen as +20.
            final float toDegrees = (float) -(heading - arHomeDirection);

            // Animates from the angle stored last frame to the new one over ANIMATION_DURATION.
            final RotateAnimation rotateAnimation = new RotateAnimation(
                    compassHomeIndicatorHeading, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(ANIMATION_DURATION);
            rotateAnimation.setFillAfter(true);

            // Truncated to a whole number of degrees for the next frame's start angle.
            compassHomeIndicatorHeading = (long) toDegrees;

            // The container and each child are made visible before starting, since both were
            // hidden above.
            compassHomeView.setVisibility(View.VISIBLE);
            for (int i = 0; i < compassHomeView.getChildCount(); i++)
                compassHomeView.getChildAt(i).setVisibility(View.VISIBLE);
            compassHomeView.startAnimation(rotateAnimation);
        }

        // いったん非表示
        compassPlaceView.setVisibility(View.GONE);
        for (int i = 0; i < compassPlaceView.getChildCount(); i++)
            compassPlaceView.getChildAt(i).setVisibility(View.INVISIBLE);

        // 場所がある場合
        if (arPlaceDirection >= 0) {

            // The place indicator uses the same angle rule as home.
            float toDegrees = (float) -(heading - arPlaceDirection);

            final RotateAnimation rotateAnimation = new RotateAnimation(
                    compassPlaceIndicatorHeading, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(ANIMATION_DURATION);
            rotateAnimation.setFillAfter(true);

            // Stored the same way as the home angle.
            compassPlaceIndicatorHeading = (long) toDegrees;

            compassPlaceView.setVisibility(View.VISIBLE);
            for (int i = 0; i < compassPlaceView.getChildCount(); i++)
                compassPlaceView.getChildAt(i).setVisibility(View.VISIBLE);
            compassPlaceView.startAnimation(rotateAnimation);
        }
    }

    // コンパス距離管理
    private void renderCompassDistance(final TextView title, final TextView value,
            final TextView unit) {

        // Computes texts on a new thread, with a selected place's distance taking precedence over
        // home; with neither, all three labels become empty.
        new Thread(() -> {

            String resultTitle = "";
            String resultValue = "";
            String resultUnit = "";

            // The home distance is used when known.
            if (arHomeDistance >= 0) {

                // 距離設定
                Pair<String, String> pair = generateDistanceStringPair(arHomeDistance);
                resultTitle = getString(R.string.ar_compass_distance_title);
                resultValue = pair.first;
                resultUnit = pair.second;
            }

            // The place distance is checked second, so it replaces the home values.
            if (arPlaceDistance >= 0) {

                // 距離設定
                Pair<String, String> pair = generateDistanceStringPair(arPlaceDistance);
                resultTitle = getString(R.string.ar_compass_distance_title);
                resultValue = pair.first;
                resultUnit = pair.second;
            }

            final String resultTitle2 = resultTitle;
            final String resultValue2 = resultValue;
            final String resultUnit2 = resultUnit;

            // The labels are set on the main thread through renderingHandler.
            renderingHandler.post(() -> {

                title.setText(resultTitle2);
                value.setText(resultValue2);
                unit.setText(resultUnit2);
            });
        }).start();
    }

    // カメラ位置合わせ
    private void renderCamera() {

        // コンパスを消す
        compass.setVisibility(View.GONE);

        // ポジション更新
        if (majorView != null)
            majorView.setPositionX(heading, display);

        // Each direction view is placed from the current heading while holding the list lock, so
        // stopAr cannot swap the list mid-loop.
        synchronized (directionIndicatorViews) {
            for (ArDirectionIndicatorView arIndicatorView : directionIndicatorViews)
                renderIndicatorView(arIndicatorView, heading);
        }

        // Place view
        synchronized (placeIndicatorViews) {
            // Place views are positioned the same way under their own list's lock.
            for (ArPlaceIndicatorView placeIndicatorView : placeIndicatorViews)
                renderIndicatorView(placeIndicatorView, heading);
        }
    }

    /**
     * Maps the difference between heading and the view's bearing to a horizontal position: 37.8
     * degrees span the display width, then the content is centered on the view's own width.
     */
    private void renderIndicatorView(final ArIndicatorView arIndicatorView, final long heading) {

        // Views may be moved only on the main thread.
        if (!isMainThread())
            return;

        long h = heading;
        // The bearing is read from the view itself, set when it was built.
        float p = (float) arIndicatorView.getDirection();

        // 0度/360度の境目をまたぐ場合は方位を補正する
        if (0 <= h && h <= 18.9F && 341.1F <= p)
            h += 360;
        // Bearings within 18.9 degrees on either side of north are compared across the wrap:
        // heading 5 and bearing 355 become 365 and 355, a 10-degree difference.
        if (341.1F <= h && p <= 18.9F)
            h -= 360;

        // With a 1080 px display, heading 100 and bearing 110 give (100 − 110) × 1080 / 37.8 ≈
        // -285.7, and the sign flip below moves the view 285.7 px right.
        double degree = (h - p) * display.getWidth();
        degree /= 37.8;
        degree *= -1;
        // Subtracting half the content width and adding half the view width centers the content
        // within the view.
        degree -= arIndicatorView.getContentWidth() / 2.0;
        degree += ((double) arIndicatorView.getWidth()) / 2.0;

        if (arIndicatorView instanceof ArPlaceIndicatorView) {

            ArPlaceIndicatorView v = (ArPlaceIndicatorView) arIndicatorView;

            // Logs the position values for one place title only; it changes no state.
            if (v.getPlace().getTitle().equals("旧元町小学校"))
                Log.e(AppUtil.getTag(), "{ " + degree + ", " + h + ", " + heading + ", "
                        + display.getWidth() + ", " + arIndicatorView.getWidth() + ", "
                        + arIndicatorView.getContentWidth() + "}");
        }

        arIndicatorView.setPositionX((float) degree);
    }

    /**
     * Sensor callback from CoreMotionManager. Outside AR it does nothing.
     */
    @Override
    public void onUpdate(float[] orientation, float[] sensorValues) {

        if (layoutMode == LayoutMode.AR) {

            // With an orientation sensor the azimuth is already in degrees; otherwise
            // orientation[0] is in radians and converted. Both are rounded to whole degrees.
            heading = CoreMotionManager.getInstance().hasOrientationSensor()
                    ? Math.round(sensorValues[0])
                    : Math.round(Math.toDegrees(orientation[0]));

            // The first update after startAr or stopAr starts the frame loop; later updates only
            // change heading, which the loop reads.
            if (!isArRendering) {

                // run draws a frame now and schedules the next one.
                renderer.run();
                isArRendering = true;
            }
        }
    }

    /**
     * Reports true when the thread, the activity or its looper is unavailable, so background-only
     * builders return early once the fragment is detached.
     */
    private boolean isMainThread() {

        if (Thread.currentThread() == null || getActivity() == null
                || getActivity().getMainLooper() == null
                || getActivity().getMainLooper().getThread() == null)
            return true;
        return Thread.currentThread().equals(getActivity().getMainLooper().getThread());
    }

    /**
     * Runs on the background thread started by startAr. It fetches hazard features for the
     * location, keeps the top feature of four categories, and shows the first inundation with a
     * color string in the AR inundation box.
     */
    private void fetchHazard(Location location) {

        try {
            // The request is blocking, so it must never run on the main thread.
            final GeoJSONObject result = GeoJSON
                    .parse(HttpClient.getString(URLStringFactory.URLForHazard(new LatLng(
                            location.getLatitude(), location.getLongitude()))));

            // Anything other than a feature collection is ignored.
            if (result instanceof FeatureCollection == false)
                return;

            final JSONObject json = result.toJSON();
            // The layer is built without a map only to read the parsed features.
            final GeoJsonLayer layer = new GeoJsonLayer(null, json);

            if (layer.getFeatures() == null)
                return;

            final List<GeoJsonFeature> features = Lists.newArrayList(layer.getFeatures());

            final List<HazardInformation> informations = new ArrayList<>();

            // Steep terrain and sediment use the v2_landslide_warning ranking; the landslide
            // category takes the first matching feature.
            int index = this.getHazardMaxRankIndexForSteepTerrain(features);
            if (index != -1)
                informations.add(new HazardInformation(features.get(index)));

            index = getHazardMaxRankIndexForSediment(features);
            if (index != -1)
                informations.add(new HazardInformation(features.get(index)));

            index = getHazardMaxRankIndexForLandslide(features);
            if (index != -1)
                informations.add(new HazardInformation(features.get(index)));

            // Inundation picks the highest A31_001 code, or returns at once on 15 or 27.
            index = getHazardMaxRankIndexForInundation(features);
            if (index != -1)
                informations.add(new HazardInformation(features.get(index)));

            // Only inundation entries with a color string are shown; the loop returns after the
            // first one.
            for (HazardInformation information : informations)
                if (information.getType().equals("inundation")
                        && information.getColorString() != null) {

                    Log.e(AppUtil.getTag(),
                            "fetchHazard: " + information.getColorString());

                    // The drawable name ends with the six-digit color string from
                    // getHazardFeatureColorString, and getIdentifier resolves it in this package.
                    String name = "kihoku_ar_inundation_" + information.getColorString();

                    final int id = getResources().getIdentifier(name, "drawable",
                            getActivity().getPackageName());

                    // The image and texts are set on the main thread.
                    handler.post(() -> {

                        final FrameLayout inundationContainer = arViewContainer
                                .findViewById(R.id.ar_inundation_container);
                        ((ImageView) inundationContainer.findViewById(R.id.inundation_image))
                                .setImageResource(id);
                        ((TextView) inundationContainer
                                .findViewById(R.id.inundation_text_title))
                                        .setText(getString(R.string.map_hazard_inundation_title));
                        ((TextView) inundationContainer
                                .findViewById(R.id.inundation_text_body))
                                        .setText(information.getTitle());
                    });
                    return;
                }
        } catch (Exception ex) {

            // Network or parse failures are logged, and the inundation box keeps its previous
            // content.
            Log.e(AppUtil.getTag(), "fetchHazard: ", ex);
        }
    }

    /**
     * Switches markers to AED only: clears the yellow and AED flags, saves the filter state, keeps
     * only filter id 9 on, and fetches AED places.
     */
    public void toggleAED() {

        hasYellowPlaces = false;

        hasAEDPlaces = false;

        // The copy lets restoreFilters put back the user's choices later.
        backupFilters();

        // Every filter except id 9 is turned off.
        for (final Filter filter : filters)
            filter.setOn(filter.getId() == 9);

        fetchAEDPlaces();
    }

    /**
     * Replaces filters with a deep copy of the backup, then drops the backup so a second call does
     * nothing.
     */
    private void restoreFilters() {

        if (filterBackup == null)
            return;

        // A new list is built, so the saved copies are never shared with the live filters.
        filters = new ArrayList<>(filterBackup.size());

        for (final Filter filterOriginal : filterBackup) {

            // Each field is copied through setters, so later toggles do not change the backup.
            final Filter filter = new Filter();

            filter.setId(filterOriginal.getId());
            filter.setTitle(filterOriginal.getTitle());
            filter.setImage(filterOriginal.getImage());
            filter.setKey(filterOriginal.getKey());
            filter.setOn(filterOriginal.isOn());

            filters.add(filter);
        }

        filterBackup = null;
    }

    private void backupFilters() {

        // Deep copy, so toggleAED's changes to filters leave the backup as it was.
        filterBackup = new ArrayList<>(filters.size());

        for (final Filter filterOriginal : filters) {

            final Filter filter = new Filter();
            filter.setId(filterOriginal.getId());
            filter.setTitle(filterOriginal.getTitle());
            filter.setImage(filterOriginal.getImage());
            filter.setKey(filterOriginal.getKey());
            filter.setOn(filterOriginal.isOn());

            filterBackup.add(filter);
        }
    }

    /**
     * True when no filter other than id 9 is on; with every filter off it is also true.
     */
    private boolean isAEDOnly() {

        for (final Filter filter : filters) {

            if (filter.isOn() && filter.getId() != 9)
                return false;
        }

        return true;
    }

    /**
     * Opens preferences inside the parent container fragment, which must be a
     * BaseContainerFragment.
     */
    private void presentPreference() {

        AppUtil.gaiSend(getActivity(), "トップ：各種設定");

        // The back text tells the preference screen which label to show on its back button.
        Bundle args = new Bundle();
        args.putString("navigation_back_text",
                getString(R.string.navigation_back_button_label));

        PreferenceFragment fragment = new PreferenceFragment();
        fragment.setArguments(args);

        ((BaseContainerFragment) getParentFragment()).pushFragment(fragment, true);
    }

    /**
     * Shows a four-page help gallery over the activity content with previous and next buttons.
     */
    private void presentHelp() {

        AppUtil.gaiSend(getActivity(), "トップ：ヘルプ画面");

        help = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.home_help, null);

        // The gallery and its controls come from the inflated overlay, not from this fragment's
        // view.
        final Gallery gallery = help.findViewById(R.id.gallery);
        ImageButton close = help.findViewById(R.id.close_button);
        final ImageButton prev = help.findViewById(R.id.prev_button);
        final ImageButton next = help.findViewById(R.id.next_button);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                prev.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);

                // Position 0 hides previous and position 3 hides next, matching the four images in
                // HelpAdapter.
                if (position == 0)
                    prev.setVisibility(View.GONE);
                if (position == 3)
                    next.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        close.setOnClickListener(v -> {

            hideHelp();
        });

        prev.setOnClickListener(v -> {

            // Moves one page back with animation.
            gallery.setSelection(gallery.getSelectedItemPosition() - 1, true);
        });

        next.setOnClickListener(v -> {

            // Moves one page forward with animation.
            gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
        });

        gallery.setSpacing(4);
        // The adapter decodes each page bitmap when it is shown.
        gallery.setAdapter(new HelpAdapter(getActivity()));

        ((FrameLayout) getActivity().findViewById(android.R.id.content)).addView(help);
    }

    /**
     * Returns when no help is shown.
     */
    private void hideHelp() {

        if (help == null)
            return;

        ((FrameLayout) getActivity().findViewById(android.R.id.content)).removeView(help);
        help = null;
    }

    // Shows the action sheet for the given location and fills in places, elevation,
    // reverse geocoding, commons, hazards and sediment warnings from a background thread.
    private void presentInformation(Location location) {

        // Any alert is removed before the sheet is shown.
        if (alert != null) {
            hideAlert();
        }

        // The sheet's rows start hidden in the layout and are shown as each result arrives.
        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_information, null);

        // Tapping outside the content closes the sheet; background work keeps running and its
        // posted updates still run.
        actionSheet.setOnClickListener(
                view -> hideActionSheet()
        );

        ImageButton closeButton = actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> hideActionSheet());

        TextView title = actionSheet.findViewById(R.id.title);
        title.setText(locationInformationTitle);

        // The spinner starts now and stops through hideIndicator once the tracked fetches finish.
        ActivityIndicatorView indicatorView = actionSheet.findViewById(R.id.activity_indicator_view);

        LinearLayout locationNameRow = actionSheet.findViewById(R.id.location_name_row);
        LinearLayout latlngRow = actionSheet.findViewById(R.id.latlng_row);
        LinearLayout elevationRow = actionSheet.findViewById(R.id.elevation_row);

        LinearLayout commonsSectionTitle = actionSheet.findViewById(R.id.commons_section_title);
        LinearLayout jmxRow = actionSheet.findViewById(R.id.jmx_row);
        LinearLayout lAlertRow = actionSheet.findViewById(R.id.l_alert_row);

        LinearLayout hazardLandslideWarningSectionTitle = actionSheet.findViewById(R.id.hazard_landslide_warning_section_title);
        LinearLayout hazardLandslideWarningSteepTerrainRow = actionSheet.findViewById(R.id.hazard_landslide_warning_steep_terrain_row);
        LinearLayout hazardLandslideWarningSedimentRow = actionSheet.findViewById(R.id.hazard_landslide_warning_sediment_row);
        LinearLayout hazardLandslideWarningLandslideRow = actionSheet.findViewById(R.id.hazard_landslide_warning_landslide_row);

        LinearLayout hazardInundationSectionTitle = actionSheet.findViewById(R.id.hazard_inundation_section_title);
        LinearLayout hazardInundationRow = actionSheet.findViewById(R.id.hazard_inundation_row);

        LinearLayout hazardInundationL2SectionTitle = actionSheet.findViewById(R.id.hazard_inundation_l2_section_title);
        LinearLayout hazardInundationL2Row = actionSheet.findViewById(R.id.hazard_inundation_l2_row);

        LinearLayout hazardTsunamiSectionTitle = actionSheet.findViewById(R.id.hazard_tsunami_section_title);
        LinearLayout hazardTsunamiRow = actionSheet.findViewById(R.id.hazard_tsunami_row);

        LinearLayout hazardStormSurgeSectionTitle = actionSheet.findViewById(R.id.hazard_storm_surge_section_title);
        LinearLayout hazardStormSurgeRow = actionSheet.findViewById(R.id.hazard_storm_surge_row);

        LinearLayout hazardReservoirSectionTitle = actionSheet.findViewById(R.id.hazard_reservoir_section_title);
        LinearLayout hazardReservoirRow = actionSheet.findViewById(R.id.hazard_reservoir_row);

        LinearLayout hazardSedimentWarningSectionTitle = actionSheet.findViewById(R.id.hazard_sediment_warning_section_title);
        LinearLayout hazardSedimentWarningRow = actionSheet.findViewById(R.id.hazard_sediment_warning_row);

        // All rows are captured as locals, so the background Runnable and its posts update this
        // sheet even if a new one replaces the field.
        TextView placeSummaryTextView = actionSheet.findViewById(R.id.place_summary_view);

        // Started before the thread, so the spinner is running while the first request blocks.
        indicatorView.start();

        // One background thread runs the fetches in sequence; reverse geocoding and the sediment
        // mesh finish through callbacks on their own schedule.
        Thread thread = new Thread(new Runnable() {
            // Read timeout in milliseconds for the elevation request.
            private final int TIMEOUT_MILISEC = 5000;
            // Elevation starts with the GSI format and switches to Google only after a GSI
            // failure.
            private boolean isGoogle = false;
            // Fetching flags track outstanding requests; hideIndicator stops the spinner only when
            // place, elevation, commons and hazard are all false.
            private boolean isFetchingPlace = false;
            private boolean isFetchingElevation = false;
            private boolean isFetchingCommons = false;
            private boolean isFetchingHazard = false;
            private boolean isFetchingSedimentWarningMesh = false;

            @Override
            public void run() {

                // All flags are set before the first request, so no early callback stops the
                // spinner while later ones are still pending.
                isFetchingPlace = true;
                isFetchingElevation = true;
                isFetchingCommons = true;
                isFetchingHazard = true;
                isFetchingSedimentWarningMesh = true;

                // Blocking place count request using the radius setting.
                fetchPlace(UserDefaults.getInstance().getRadius());
                fetchElevation();
                // Asynchronous; commons are fetched from its success callback on a new thread.
                fetchReverseGeoCording();
                fetchHazard();
                fetchSedimentWarningMesh();
                // The coordinates row is posted last but needs no network, so it appears as soon
                // as this thread finishes the other steps.
                activateVisiblityForLatLng();
            }

            // Tries to stop the spinner and reports the error through the app logger.
            private void fetchFailure(Exception exception) {

                hideIndicator();

                LogData data = new LogData();
                data.prettyFunction = AppUtil.getTag();

                // With an exception its message is logged as the response; otherwise a fixed text
                // is used.
                if (exception != null) {
                    data.message = "Error occured. See exception message in \"response\". ";
                    data.response = exception.getMessage();
                } else {
                    data.message = "Unknown error occured.";
                    data.response = "No exception message.";
                }

                Logger.getInstance().send(getActivity(), data);
            }

            // Requests places within the radius with category "6" and the final boolean set to
            // true; failures are reported and clear the place flag.
            public void fetchPlace(double radius) {
                try {

                    // A null URL counts as a failure without any network request.
                    String urlString = URLStringFactory.URLStringForPlaces(location, radius, "6", true);

                    if (urlString == null) {
                        isFetchingPlace = false;
                        fetchFailure(new Exception("URLString is null."));
                        return;
                    }

                    Log.e(AppUtil.getTag(), urlString);

                    // Blocking request on the sheet's background thread.
                    String response = HttpClient.getString(urlString);

                    fetchPlaceSuccess(response, radius);

                } catch(Exception exception) {
                    isFetchingPlace = false;
                    fetchFailure(exception);
                }
            }

            // Looks up elevation at the sheet's location.
            private void fetchElevation() {

                Location locationToGetElevation = location;

                fetchElevation(locationToGetElevation);
            }

            // Parses the response once to validate it before fetchElevationSuccess parses it again
            // to show it.
            private void fetchElevation(Location location) {

                // The URL depends on isGoogle, so a retry after a GSI failure goes to the other
                // service.
                String urlString = URLStringFactory.URLStringForElevation(location, isGoogle, getActivity());

                if (urlString == null) {
                    isFetchingElevation = false;
                    fetchFailure(new Exception("URLString is null."));
                    return;
                }

                Log.e(AppUtil.getTag(), urlString);

                String response;

                try {

                    // Uses TIMEOUT_MILISEC, so a slow elevation service fails after 5000 ms.
                    response = HttpClient.getString(urlString, TIMEOUT_MILISEC, false);

                    if (isGoogle) {
                        Gson gson;
                        gson = new Gson();
                        ElevationResponse elevationResponse = gson.fromJson(response, ElevationResponse.class);

                        // An empty Google result counts as failure and ends the elevation step.
                        if (elevationResponse.getResults().size() <= 0) {
                            isFetchingElevation = false;
                            fetchFailure(new Exception("Invalid elevation response."));
                            return;
                        }

                        Double elevation = ((Elevation)elevationResponse.getResults().toArray()[0]).getElevation();
                    } else {
                        GSIElevationResponse elevationResponse;
                        Gson gson = new Gson();
                        elevationResponse = gson.fromJson(response, GSIElevationResponse.class);
                        Double elevation = elevationResponse.getElevation();
                    }
                } catch(Exception exception) {
                    // A Google failure is final; a GSI failure switches to Google and tries once
                    // more.
                    if (isGoogle) {
                        isFetchingElevation = false;
                        fetchFailure(exception);
                    } else {
                        isGoogle = true;
                        fetchElevation();
                    }
                    // Returns after the retry, so fetchElevationSuccess runs only from the attempt
                    // that succeeded.
                    return;
                }

                fetchElevationSuccess(response);
            }

            // Resolves the prefecture and city for the location; success shows the name row and
            // starts commons.
            private void fetchReverseGeoCording() {

                ReverseGeocoder.getInstance().doReverseGeocode(location, false, new ReverseGeocoder.ReverseGeocoderCallback() {
                    @Override
                    public void reverseGeocodingSuccess(String prefecture, String city) {
                        // An empty sublocality is non-null, so the row uses the template with a
                        // sublocality.
                        activateVisiblityForLocationNameRow(prefecture, city, "");
                        // Commons are fetched on a new thread, because this callback's thread is
                        // not known to allow blocking.
                        Thread thread = new Thread(() -> fetchCommons(prefecture, city));
                        thread.start();
                    }

                    // Without a name no commons can be looked up, so the commons flag is cleared.
                    @Override
                    public void reverseGeocodingFailure(Exception exception) {
                        isFetchingCommons = false;
                        fetchFailure(exception);
                    }
                });
            }

            // Fetches alert and weather labels for the area; any failure clears the commons flag.
            private void fetchCommons(String prefecture, String city) {
                try {

                    String urlString = URLStringFactory.URLStringForCommonsMap(prefecture, city);

                    if (urlString == null) {
                        isFetchingCommons = false;
                        fetchFailure(new Exception("URLString is null."));
                        return;
                    }

                    Log.e(AppUtil.getTag(), urlString);

                    // The raw response is logged before parsing.
                    String response = HttpClient.getString(urlString);

                    Log.e(AppUtil.getTag(), response);

                    fetchCommonsSuccess(response);

                } catch(Exception exception) {
                    exception.printStackTrace();
                    isFetchingCommons = false;
                    fetchFailure(exception);
                }
            }

            // Fetches hazard features for the location. A non-collection result or any exception
            // counts as failure.
            private void fetchHazard() {
                try {

                    String urlString;
                    urlString = URLStringFactory.URLForHazard(new LatLng(location.getLatitude(), location.getLongitude()));
                    Log.e(AppUtil.getTag(), urlString);

                    String response = HttpClient.getString(urlString);
                    // Parsed to GeoJSON first; fetchHazardSuccess works on its JSON form.
                    GeoJSONObject geoJSONObject = GeoJSON.parse(response);

                    if (!(geoJSONObject instanceof FeatureCollection)) {
                        Exception exception = new Exception("URLString is null.");
                        isFetchingHazard = false;
                        fetchFailure(exception);
                        return;
                    }

                    // Converts back to JSON for both the config-based landslide lookup and the
                    // feature-based ones.
                    org.json.JSONObject jsonObject = geoJSONObject.toJSON();
                    fetchHazardSuccess(jsonObject);

                } catch(Exception exception) {
                    isFetchingHazard = false;
                    fetchFailure(exception);
                }
            }

            // Fetches the sediment warning mesh and finds the cell containing the location. The
            // callback parses the shared mesh text and fills the sediment row when a cell matches.
            private void fetchSedimentWarningMesh() {

                NetworkResourceManager.getInstance().fetchSedimentWarningMesh(
                        () -> {

                            // Cleared at the start of the callback, though hideIndicator does not
                            // check this flag.
                            isFetchingSedimentWarningMesh = false;

                            Scanner scanner = new Scanner(NetworkResourceManager.getInstance().sedimentWarningMesh);
                            Integer lineCount = 0;
                            HazardInformation hazardInformation = null;

                            while (scanner.hasNextLine()) {
                                lineCount += 1;
                                if (lineCount < 8) {
                                    scanner.nextLine();
                                    continue;
                                }

                                // Each data line is split on commas; only the first two fields,
                                // mesh code and symbol, are used.
                                String[] strings = scanner.nextLine().split(",");

                                if (strings.length < 2) {
                                    continue;
                                }

                                String leftBottomFaceCode = strings[0];
                                String leftSymbol = strings[1];

                                // Codes shorter than 8 characters and symbols "0" or "-2" are
                                // skipped without building a cell.
                                if (leftBottomFaceCode.length() < 8 || leftSymbol.equals("0") || leftSymbol.equals("-2")) {
                                    continue;
                                }

                                // The other three corners of the cell are derived from the
                                // left-bottom code with the AppUtil mesh helpers.
                                String leftTopFaceCode = AppUtil.meshForLeftTopFromLeftBottom(leftBottomFaceCode);
                                String rightTopFaceCode = AppUtil.meshForRightTopFromLeftTop(leftTopFaceCode);
                                String rightBottomFaceCode = AppUtil.meshForRightBottomFromLeftBottom(leftBottomFaceCode);

                                LatLng leftBottom = AppUtil.coordinateByMesh(leftBottomFaceCode);
                                LatLng leftTop = AppUtil.coordinateByMesh(leftTopFaceCode);
                                LatLng rightTop = AppUtil.coordinateByMesh(rightTopFaceCode);
                                LatLng rightBottom = AppUtil.coordinateByMesh(rightBottomFaceCode);

                                // The four corners are listed in order, left-bottom, left-top,
                                // right-top, right-bottom, for the point-in-polygon test.
                                List<LatLng> coordinates = new ArrayList<>();
                                coordinates.add(leftBottom);
                                coordinates.add(leftTop);
                                coordinates.add(rightTop);
                                coordinates.add(rightBottom);

                                // If it contains, break
                                if (AppUtil.coordinateInCoordinates(new LatLng(location.getLatitude(), location.getLongitude()), coordinates)) {
                                    // The first containing cell ends the scan; only symbols "1" to
                                    // "4" set a color and title, so other symbols leave them null.
                                    hazardInformation = new HazardInformation();
                                    if (leftSymbol.equals("1")) {
                                        hazardInformation.setColor(0xFFFFFF00);
                                        hazardInformation.setTitle(getString(R.string.oita_desc_sediment_warning_mesh_level_01));
                                    }
                                    if (leftSymbol.equals("2")) {
                                        hazardInformation.setColor(0xFFFF0400);
                                        hazardInformation.setTitle(getString(R.string.oita_desc_sediment_warning_mesh_level_02));
                                    }
                                    if (leftSymbol.equals("3")) {
                                        hazardInformation.setColor(0xFFCC00FF);
                                        hazardInformation.setTitle(getString(R.string.oita_desc_sediment_warning_mesh_level_03));
                                    }
                                    if (leftSymbol.equals("4")) {
                                        hazardInformation.setColor(0xFF800080);
                                        hazardInformation.setTitle(getString(R.string.oita_desc_sediment_warning_mesh_level_04));
                                    }
                                    break;
                                }
                            }

                            // A matching cell fills the sediment row; no match leaves it hidden.
                            if (hazardInformation != null) {
                                activateVisibilityForSedimentWarningRow(hazardInformation);
                            }

                           hideIndicator();
                        }
                );
            }

            // An empty result retries once with the response's near-by radius when it is positive;
            // otherwise the summary row is shown.
            private void fetchPlaceSuccess(String response, double radius) {

                isFetchingPlace = false;

                Gson gson;
                gson = new Gson();
                PlaceResponse placeResponse = gson.fromJson(response, PlaceResponse.class);

                // With no places, the radius comes from the response's near-by value; the retried
                // request keeps category "6".
                if (placeResponse.getPlaces().size() <= 0) {

                    Integer nearby = placeResponse.getNearBy();
                    // Zero or less ends the search with no summary.
                    if (nearby > 0) {
                        fetchPlace(nearby);
                    }

                    return;
                }

                // The summary uses the radius that produced the result.
                activateVisiblityForPlaceSummaryTextView(placeResponse.getPlaces().size(), radius);
            }

            // Shows the first Google result, or the GSI value, in the elevation row.
            private void fetchElevationSuccess(String response) {

                isFetchingElevation = false;

                if (isGoogle) {
                    Gson gson;
                    gson = new Gson();
                    ElevationResponse elevationResponse = gson.fromJson(response, ElevationResponse.class);

                    if (elevationResponse.getResults().size() <= 0) {
                        return;
                    }

                    Double elevation = ((Elevation)elevationResponse.getResults().toArray()[0]).getElevation();
                    activateVisiblityForElevationRow(elevation);
                } else {
                    GSIElevationResponse elevationResponse;
                    Gson gson = new Gson();
                    elevationResponse = gson.fromJson(response, GSIElevationResponse.class);
                    Double elevation = elevationResponse.getElevation();
                    activateVisiblityForElevationRow(elevation);
                }
            }

            // Shows the first commons entry as the alert row and the first jmx entry as the
            // weather row.
            private void fetchCommonsSuccess(String response) {

                isFetchingCommons = false;

                Gson gson;
                gson = new Gson();
                LabelResponse labelResponse = gson.fromJson(response, LabelResponse.class);

                // Each row is shown only if its list has an entry; the row methods filter again by
                // feed level.
                if (labelResponse.getCommons().size() > 0) {
                    activateVisiblityForLAlertRow((Commons) labelResponse.getCommons().toArray()[0]);
                }

                if (labelResponse.getJmx().size() > 0) {
                    activateVisiblityForJmxRow((Commons) labelResponse.getJmx().toArray()[0]);
                }

                hideIndicator();
            }

            // Builds hazard rows from the response: landslide comes from the bundled risk
            // configuration, the other five from the feature helpers.
            private void fetchHazardSuccess(org.json.JSONObject jsonObject) {

                JSONWrapper hazardConfigurationJsonWrapper;

                try {
                    // A config that fails to load stops here, before the hazard flag is cleared,
                    // so the spinner keeps running.
                    hazardConfigurationJsonWrapper = Util.readJSONObject(MainApplication.getContext(), R.raw.configuration_risk_info_hazard);
                } catch (JSONException exception) {
                    Log.e(AppUtil.getTag(), "fetchHazardSuccess: ", exception);
                    return;
                }

                JSONWrapper hazardJsonWrapper = new JSONWrapper(jsonObject);

                // Cleared before the rows are built.
                isFetchingHazard = false;

                GeoJsonLayer layer;
                layer = new GeoJsonLayer(null, jsonObject);

                // With no features the spinner may stop, but the method carries on to the lookups
                // below.
                if (layer.getFeatures() == null) {
                    hideIndicator();
                }

                List<GeoJsonFeature> hazardFeatures = Lists.newArrayList(layer.getFeatures());

                int index;
                List<HazardInformation> hazardInformations = new ArrayList<>();

                // Landslide uses the raw JSON and the config; its result is wrapped by the
                // JSONWrapper constructor of HazardInformation.
                index = getRiskInfoViewHazardDataSourceOfLandSlideWarningIndexForMaxRank(hazardJsonWrapper);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(Objects.requireNonNull(
                            getRiskInfoViewHazardDataSourceOfLandSlideWarning(hazardJsonWrapper, hazardConfigurationJsonWrapper)
                    )));
                }

                // Each remaining category adds at most one row, in the order shown here.
                index = getHazardMaxRankIndexForInundation(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                index = getHazardMaxRankIndexForInundationL2(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                index = getHazardIndexForTsunami(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                index = getHazardMaxRankIndexForStormSurge(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                index = getHazardIndexForReservoir(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                // The list order decides the order in which rows are configured.
                activateVisiblityForHazardRow(hazardInformations);
            }

            private void activateVisiblityForLatLng() {
                handler.post(
                        () -> {

                            // Posted updates check attachment, because the sheet may outlive the
                            // fragment.
                            if (!isAdded()) return;
                            TextView keyTextView = latlngRow.findViewById(R.id.key);
                            keyTextView.setText(getString(R.string.map_information_key_latlng));

                            TextView valueTextView = latlngRow.findViewById(R.id.value);
                            // Coordinates are formatted with the localized template.
                            valueTextView.setText(String.format(getString(R.string.map_information_value_latlng_template), location.getLatitude(), location.getLongitude()));

                            View colorView = latlngRow.findViewById(R.id.annotation_color);
                            colorView.setVisibility(View.GONE);

                            ImageView disclosureImageView = latlngRow.findViewById(R.id.accessory_disclosure_indicator);
                            disclosureImageView.setVisibility(View.GONE);

                            latlngRow.setVisibility(View.VISIBLE);
                        }
                );
            }

            // Shows how many places are within the radius that produced the result.
            private void activateVisiblityForPlaceSummaryTextView(int places, double radius) {
                handler.post(
                        () -> {

                            // hideIndicator runs before the attachment check; it only posts a
                            // spinner stop.
                            hideIndicator();

                            if (!isAdded()) {
                                // fragment is no longer attached
                                return;
                            }

                            // Same radius text rule as setPlaces: 2.7 shows "2" and 0.5 shows
                            // "0.5".
                            String radiusString = String.valueOf((int)radius);
                            if (radius < 1) {
                                radiusString = String.format(Locale.US, "%.1f", radius);
                            }

                            // Place Summary
                            placeSummaryTextView.setText(String.format(Locale.US, getString(R.string.map_information_place_summary_template), radiusString, places));
                            // Shown only after a non-empty place result.
                            placeSummaryTextView.setVisibility(View.VISIBLE);
                        }
                );
            }

            // Sets the location name row from the geocoded prefecture and city.
            private void activateVisiblityForLocationNameRow(String prefecture, String city, String sublocality) {
                handler.post(
                        () -> {

                            hideIndicator();

                            if (!isAdded()) return;
                            // Location Name
                            TextView keyTextView = locationNameRow.findViewById(R.id.key);
                            keyTextView.setText(getString(R.string.map_information_key_location_name));

                            TextView valueTextView = locationNameRow.findViewById(R.id.value);
                            valueTextView.setText(String.format(getString(R.string.map_information_value_location_name_template), prefecture, city));

                            // A non-null sublocality, even an empty one, switches to the template
                            // with three values.
                            if (sublocality != null) {
                                valueTextView.setText(String.format(getString(R.string.map_information_value_location_name_with_sublocality_template), prefecture, city, sublocality));
                            }

                            View colorView = locationNameRow.findViewById(R.id.annotation_color);
                            colorView.setVisibility(View.GONE);

                            ImageView disclosureImageView = locationNameRow.findViewById(R.id.accessory_disclosure_indicator);
                            disclosureImageView.setVisibility(View.GONE);

                            locationNameRow.setVisibility(View.VISIBLE);
                        }
                );
            }

            // Shows the elevation value with the localized template.
            private void activateVisiblityForElevationRow(double elevation) {
                handler.post(
                        () -> {

                            hideIndicator();

                            if (!isAdded()) return;
                            // Elevation
                            TextView keyTextView = elevationRow.findViewById(R.id.key);
                            keyTextView.setText(getString(R.string.map_information_key_elevation));

                            TextView valueTextView = elevationRow.findViewById(R.id.value);
                            valueTextView.setText(String.format(getString(R.string.map_information_value_elevation_template), elevation));

                            View annotationView = elevationRow.findViewById(R.id.annotation_color);
                            annotationView.setVisibility(View.GONE);

                            ImageView disclosureImageView = elevationRow.findViewById(R.id.accessory_disclosure_indicator);
                            disclosureImageView.setVisibility(View.GONE);

                            elevationRow.setVisibility(View.VISIBLE);
                        }
                );
            }

            // Shows the weather row only for feed levels 200, 400 and 500.
            private void activateVisiblityForJmxRow(Commons commons) {
                handler.post(
                        () -> {

                            if (!isAdded()) return;
                            // Other levels leave the weather row and the commons title hidden.
                            if (!commons.getFeed_level().equals("200")
                                    && !commons.getFeed_level().equals("400")
                                    && !commons.getFeed_level().equals("500")) {
                                return;
                            }

                            // The color and text are looked up by name from the feed level.
                            int levelColor = getResources().getIdentifier("map_information_jmx_" + commons.getFeed_level(), "color", getActivity().getPackageName());
                            int levelString = getResources().getIdentifier("map_information_value_jmx_" + commons.getFeed_level(), "string", getActivity().getPackageName());

                            TextView keyTextView = jmxRow.findViewById(R.id.key);
                            keyTextView.setText(getString(R.string.map_information_key_jmx));

                            Log.e(AppUtil.getTag(), "Level " + commons.getFeed_level());

                            TextView valueTextView = jmxRow.findViewById(R.id.value);
                            valueTextView.setText(getString(levelString));

                            View annotationView = jmxRow.findViewById(R.id.annotation_color);
                            annotationView.setBackgroundColor(getResources().getColor(levelColor));

                            // Tapping closes the sheet and opens the detail for that entry.
                            jmxRow.setOnClickListener(
                                    view -> {
                                        hideActionSheet();

                                        Bundle bundle = new Bundle();
                                        bundle.putString("prefecture", null);
                                        bundle.putString("city", null);
                                        bundle.putString("category", commons.getCommons_category());
                                        bundle.putParcelable("commons", commons);
                                        bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

                                        CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                                        commonsDetailFragment.setArguments(bundle);

                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.replace(android.R.id.content, commonsDetailFragment);
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }
                            );

                            jmxRow.setVisibility(View.VISIBLE);

                            // The commons section title is shown together with its first visible
                            // row.
                            TextView titleTextView = commonsSectionTitle.findViewById(R.id.title);
                            titleTextView.setText(getString(R.string.commons_initial_title_label));

                            commonsSectionTitle.setVisibility(View.VISIBLE);
                        }
                );
            }

            // Shows the alert row for feed levels 200 to 600 in steps of 100.
            private void activateVisiblityForLAlertRow(Commons commons) {
                handler.post(
                        () -> {

                            if (!isAdded()) return;
                            // A missing entry or feed level leaves the row hidden.
                            if (commons != null && commons.getFeed_level() != null) {
                                if (commons.getFeed_level().equals("200")
                                        || commons.getFeed_level().equals("300")
                                        || commons.getFeed_level().equals("400")
                                        || commons.getFeed_level().equals("500")
                                        || commons.getFeed_level().equals("600")) {

                                    // Color and text names follow the same level suffix as the
                                    // weather row.
                                    int levelColor = getResources().getIdentifier("map_information_l_alert_" + commons.getFeed_level(), "color", getActivity().getPackageName());
                                    int levelString = getResources().getIdentifier("value_location_analysis_commons_evacuation_order_" + commons.getFeed_level(), "string", getActivity().getPackageName());

                                    TextView keyTextView = lAlertRow.findViewById(R.id.key);
                                    keyTextView.setText(getString(R.string.map_information_key_l_alert));

                                    TextView valueTextView = lAlertRow.findViewById(R.id.value);
                                    valueTextView.setText(getString(levelString));

                                    View annotationView = lAlertRow.findViewById(R.id.annotation_color);
                                    annotationView.setBackgroundColor(getResources().getColor(levelColor));

                                    lAlertRow.setOnClickListener(
                                            view -> {
                                                hideActionSheet();

                                                Bundle bundle = new Bundle();
                                                bundle.putString("prefecture", null);
                                                bundle.putString("city", null);
                                                bundle.putString("category", commons.getCommons_category());
                                                bundle.putParcelable("commons", commons);
                                                bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

                                                CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                                                commonsDetailFragment.setArguments(bundle);

                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                fragmentTransaction.addToBackStack(null);
                                                fragmentTransaction.replace(android.R.id.content, commonsDetailFragment);
                                                fragmentTransaction.commitAllowingStateLoss();
                                            }
                                    );
                                    lAlertRow.setVisibility(View.VISIBLE);

                                    TextView titleTextView = commonsSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.commons_initial_title_label));

                                    commonsSectionTitle.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
            }

            // Fills the hazard rows. visible tracks whether a landslide row already has its key
            // label, so only the first row in the landslide section shows it.
            private void activateVisiblityForHazardRow(List<HazardInformation> hazardInformations) {
                handler.post(
                        () -> {

                            // May stop the spinner once the other tracked fetches are done.
                            hideIndicator();

                            if (!isAdded()) return;
                            // false means the next configured row gets the "hazard" key label.
                            boolean visible = false;

                            for (HazardInformation information : hazardInformations) {
                                // Entries without a type are skipped.
                                if (information.getType() == null) {
                                    continue;
                                }

                                // Landslide
                                if (information.getType().equals("landslide_warning_steep_terrain")) {
                                    configureHazardRow(hazardLandslideWarningSteepTerrainRow, information, visible);
                                    TextView titleTextView = hazardLandslideWarningSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.map_hazard_landslide_warning_title));
                                    hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                    // After a landslide row, later landslide rows leave their key
                                    // label empty.
                                    visible = true;
                                }
                                if (information.getType().equals("landslide_warning_sediment")) {
                                    // Landslide
                                    configureHazardRow(hazardLandslideWarningSedimentRow, information, visible);
                                    TextView titleTextView = hazardLandslideWarningSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.map_hazard_landslide_warning_title));
                                    hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                    visible = true;
                                }
                                // The config-based landslide row has type
                                // "hazard_landslide_warning", from
                                // getRiskInfoViewHazardDataSourceRow.
                                if (information.getType().equals("landslide_warning_landslide") || information.getType().equals("hazard_landslide_warning")) {
                                    // Landslide
                                    configureHazardRow(hazardLandslideWarningLandslideRow, information, visible);
                                    TextView titleTextView = hazardLandslideWarningSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.map_hazard_landslide_warning_title));
                                    hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                    visible = true;
                                }

                                // Inundation
                                if (information.getType().equals("inundation")) {
                                    configureHazardRow(hazardInundationRow, information, visible);
                                    TextView titleTextView = hazardInundationSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.title_location_analysis_section_hazard_inundation));
                                    hazardInundationSectionTitle.setVisibility(View.VISIBLE);
                                    // The other sections reset the flag, so their rows always get
                                    // the key label.
                                    visible = false;
                                }

                                // Inundation L2
                                if (information.getType().equals("v2_inundation_l2")) {
                                    configureHazardRow(hazardInundationL2Row, information, visible);
                                    TextView titleTextView = hazardInundationL2SectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.title_location_analysis_section_hazard_inundation_l2));
                                    hazardInundationL2SectionTitle.setVisibility(View.VISIBLE);
                                    visible = false;
                                }

                                // Tsunami
                                if (information.getType().equals("tsunami_inundation_v3")) {
                                    configureHazardRow(hazardTsunamiRow, information, visible);
                                    TextView titleTextView = hazardTsunamiSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.map_hazard_tsunami_inundation_section_title));
                                    hazardTsunamiSectionTitle.setVisibility(View.VISIBLE);
                                    visible = false;
                                }

                                // Storm Surge
                                if (information.getType().equals("a49_storm_surge")) {
                                    configureHazardRow(hazardStormSurgeRow, information, visible);
                                    TextView titleTextView = hazardStormSurgeSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.title_location_analysis_section_hazard_storm_surge));
                                    hazardStormSurgeSectionTitle.setVisibility(View.VISIBLE);
                                    visible = false;
                                }

                                // Reservoir
                                if (information.getType().equals("oita_reservoir")) {
                                    configureHazardRow(hazardReservoirRow, information, visible);
                                    TextView titleTextView = hazardReservoirSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.title_location_analysis_section_hazard_reservoir));
                                    hazardReservoirSectionTitle.setVisibility(View.VISIBLE);
                                    visible = false;
                                }
                            }
                        }
                );
            }

            // Shows the sediment row with its key label and section title.
            private void activateVisibilityForSedimentWarningRow(HazardInformation information) {
                handler.post(
                        () -> {

                            hideIndicator();

                            if (!isAdded()) return;
                            // Passing false always writes the key label.
                            configureHazardRow(hazardSedimentWarningRow, information, false);
                            TextView titleTextView = hazardSedimentWarningSectionTitle.findViewById(R.id.title);
                            titleTextView.setText(getString(R.string.map_hazard_sediment_warning_title));
                            hazardSedimentWarningSectionTitle.setVisibility(View.VISIBLE);
                        }
                );
            }

            // Sets the value text and color swatch, and the key label only when visible is false.
            private void configureHazardRow(LinearLayout hazardRow, HazardInformation information, boolean visible) {

                TextView valueTextView = hazardRow.findViewById(R.id.value);
                // A null title from the helpers shows as empty text.
                valueTextView.setText(information.getTitle());

                View annotationColor = hazardRow.findViewById(R.id.annotation_color);
                // The color is an Integer; a null color from an unmatched mesh symbol fails when
                // unboxed here.
                annotationColor.setBackgroundColor(information.getColor());
                annotationColor.setVisibility(View.VISIBLE);

                // The key label is written only for the first row of a section.
                if (!visible) {
                    TextView keyTextView = hazardRow.findViewById(R.id.key);
                    keyTextView.setText(getString(R.string.map_information_key_hazard));
                }

                ImageView disclosureImageView = hazardRow.findViewById(R.id.accessory_disclosure_indicator);
                disclosureImageView.setVisibility(View.GONE);

                hazardRow.setVisibility(View.VISIBLE);
            }

            // Stops the spinner on the main thread once the four tracked fetches have ended.
            private void hideIndicator() {

                // Any flag still true means a request is pending, so the spinner keeps running.
                if (isFetchingPlace || isFetchingElevation || isFetchingCommons || isFetchingHazard) {
                    return;
                }

                handler.post(
                        () -> indicatorView.stop()
                );
            }
        });
        // Started before the sheet is added, so a fast result may post before the sheet is on
        // screen; the rows are already captured.
        thread.start();

        // Added to the activity content, above this fragment's view.
        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Decides whether the hazard overlay is shown at the current zoom, and shows a zoom-in or
     * zoom-out hint when it is not.
     */
    private void presentHazardZoomMessageIfNeeded() {
        // null check
        if (mapView.getHazardMode() == null || mapView.getMap() == null || mapView.getMap().getProjection() == null || mapView.getMap().getCameraPosition() == null) {
            // Without a hazard mode or a ready camera there is nothing to check; the hint is
            // hidden.
            hideZoomMessageForHazard();
            return;
        }

        // no zoom threshold
        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO) || mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_SEDIMENT_WARNING)) {
            // Volcano and sediment warning have no zoom limits, so the hint is hidden and the
            // overlay left as it is.
            hideZoomMessageForHazard();
            return;
        }

        // zoom threshold
        float zoomThresholdLower = 0.0f;
        // Active fault allows zoom 8 to 13; every other mode allows 14 to 22.
        float zoomThresholdUpper = 0.0f;
        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) {
            zoomThresholdLower = 8.0f;
            zoomThresholdUpper = 13.0f;
        } else {
            zoomThresholdLower = 14.0f;
            zoomThresholdUpper = 22.0f;
        }

        // get zoom factor
        final float zoomFactor = mapView.getMap().getCameraPosition().zoom;

        // present overlay where zoom factor is within threshold
        if (zoomThresholdLower <= zoomFactor && zoomFactor <= zoomThresholdUpper) {
            // Inside the range the overlay is added if missing and the hint is hidden.
            hideZoomMessageForHazard();
            mapView.addHazardOverlayIfNeeded();
            return;
        }

        // remove hazard overlay and show zoom message
        mapView.removeHazardOverlay();
        // Outside the range the overlay is removed; zoom 12 with an inundation mode is below 14,
        // so the zoom-in hint appears.
        if (zoomFactor < zoomThresholdLower) {
            showZoomUpMessageForHazard();
        } else {
            showZoomDownMessageForHazard();
        }
    }

    /**
     * Returns when the hint view has not been found yet.
     */
    private void hideZoomMessageForHazard() {
        if (zoomMessageForHazard == null) return;

        zoomMessageForHazard.setVisibility(View.GONE);
    }

    /**
     * Sets the zoom-in text and shows the hint.
     */
    private void showZoomUpMessageForHazard() {
        if (zoomMessageForHazard == null) return;

        final TextView zoomMessageTextView = zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        zoomMessageTextView.setText(getString(R.string.map_zoom_up_message_for_hazard));

        zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the zoom-out text and shows the hint.
     */
    private void showZoomDownMessageForHazard() {
        if (zoomMessageForHazard == null) return;

        final TextView zoomMessageTextView = zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        zoomMessageTextView.setText(getString(R.string.map_zoom_down_message_for_hazard));

        zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    /**
     * Maps 0 to 5 to sediment warning, landslide warning, inundation, tsunami inundation, volcano
     * and active fault; other values do nothing. Every mode gets the 14 to 22 bounds.
     */
    private void presentHazardWithIndex(Integer index) {
        if (index == 0) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_SEDIMENT_WARNING);
        if (index == 1) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_LANDSLIDE_WARNING);
        if (index == 2) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_INUNDATION);
        if (index == 3) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_TSUNAMI_INUNDATION);
        if (index == 4) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_VOLCANO);
        if (index == 5) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT);
    }

    /**
     * Toggles a hazard mode. The same mode turns it off; a different one replaces the current mode
     * through the mesh or tile path.
     */
    private void presentHazard(float zoomThresholdLower, float zoomThresholdUpper, String hazardTarget) {
        // Both overlay kinds are removed first, so switching modes never leaves the old one drawn.
        mapView.removeHazardOverlay();
        mapView.removeSedimentWarningMesh();

        // hide legend button
        mapHazardLegendButton.setVisibility(View.GONE);

        // hazard mode null or not used same mode
        if (mapView.getHazardMode() == null || !mapView.getHazardMode().equals(hazardTarget)) {
            // show legend button
            mapHazardLegendButton.setVisibility(View.VISIBLE);
        }

        // on -> off
        if (mapView.getHazardMode() != null && mapView.getHazardMode().equals(hazardTarget)) {
            // Selecting the active mode clears it and closes the sheet; the legend button stays
            // hidden.
            mapView.setHazardMode(null);
            hideActionSheet();
            return;
        }

        // off -> on
        if (hazardTarget.equals(AppConfig.MAP_HAZARD_MODE_SEDIMENT_WARNING)) {
            // on sediment warning
            setupHazardSedimentWarning(hazardTarget);

        } else {
            // on hazard tile
            setupHazardTile(zoomThresholdLower, zoomThresholdUpper, hazardTarget);
        }
    }

    /**
     * Fetches the mesh with the map spinner running, then on the main thread sets the mode, draws
     * the mesh and closes the sheet.
     */
    private void setupHazardSedimentWarning(String hazardTarget) {
        // show indicator
        presentMapIndicator();

        // update mesh
        NetworkResourceManager.getInstance().fetchSedimentWarningMesh(() -> handler.post(() -> {
            // hide indicator
            hideMapIndicator();

            // set hazard mode
            mapView.setHazardMode(hazardTarget);

            // show mesh
            mapView.addSedimentWarningMesh();

            // hide map action
            hideActionSheet();
        }));
    }

    /**
     * Moves the camera into the allowed zoom range, keeping target, tilt and bearing, and then
     * sets the mode; for example zoom 10 with bounds 14 to 22 moves to 14.
     */
    private void setupHazardTile(float zoomThresholdLower, float zoomThresholdUpper, String hazardTarget) {
        // Requires a ready map, because the camera position is read directly.
        final float zoomFactor = mapView.getMap().getCameraPosition().zoom;
        final float tiltFactor = mapView.getMap().getCameraPosition().tilt;
        final float bearingFactor = mapView.getMap().getCameraPosition().bearing;
        final LatLng targetFactor = mapView.getMap().getCameraPosition().target;

        // move camera if needed
        if (zoomFactor < zoomThresholdLower) {
            // moveCamera jumps without animation.
            final CameraUpdate newCameraPosition = CameraUpdateFactory.newCameraPosition(new CameraPosition(targetFactor, zoomThresholdLower, tiltFactor, bearingFactor));
            mapView.getMap().moveCamera(newCameraPosition);
        }
        // Above the upper bound the camera moves down to it.
        if (zoomFactor > zoomThresholdUpper) {
            final CameraUpdate newCameraPosition = CameraUpdateFactory.newCameraPosition(new CameraPosition(targetFactor, zoomThresholdUpper, tiltFactor, bearingFactor));
            mapView.getMap().moveCamera(newCameraPosition);
        }

        // set hazard mode
        mapView.setHazardMode(hazardTarget);

        // hide map action
        hideActionSheet();
    }

    /**
     * Returns the overlay color for a feature. The same RGB values as getHazardFeatureColorString
     * are used, each with 0x80 in the top byte. Checks run in a fixed order and the first match
     * wins.
     */
    private int getHazardFeatureColor(GeoJsonFeature feature) {
        // Storm surge levels 61 to 68 each have their own color; an unknown level falls through to
        // the next checks.
        if (feature.hasProperty("type") && feature.getProperty("type").equals("a49_storm_surge")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "61":
                        return 0x80ffff00;
                    case "62":
                        return 0x80e8e208;
                    case "63":
                        return 0x80eca900;
                    case "64":
                        return 0x80ff7d2d;
                    case "65":
                        return 0x80ff0d0d;
                    case "66":
                        return 0x80ff0000;
                    case "67":
                        return 0x80e4008e;
                    case "68":
                        return 0x80bb00bb;
                }
            }
        }
        // Reservoir needs both a name and its type.
        if (feature.hasProperty("name") && feature.hasProperty("type") && feature.getProperty("type").equals("oita_reservoir")) {
            return 0x8064ffff;
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "32":
                        return 0x80f7f5a9;
                    case "34":
                        return 0x80ffd8c0;
                    case "35":
                        return 0x80ffb7b7;
                    case "36":
                        return 0x80ff9191;
                    case "37":
                        return 0x80f285c9;
                    case "38":
                        return 0x80dc7adc;
                }
            }
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("tsunami_inundation_v3")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "51":
                        return 0x80ffff00;
                    case "52":
                        return 0x80e8e208;
                    case "53":
                        return 0x80eca900;
                    case "54":
                        return 0x80ff7d2d;
                    case "55":
                        return 0x80ff0d0d;
                    case "56":
                        return 0x80ff0000;
                    case "57":
                        return 0x80e4008e;
                    case "58":
                        return 0x80bb00bb;
                }
            }
        }
        // A31_001 codes share colors in pairs, such as 11 with 21 and 15 with 27.
        if (feature.hasProperty("A31_001")) {
            switch (feature.getProperty("A31_001")) {
                case "11":
                    return 0x80ffff00;
                case "21":
                    return 0x80ffff00;
                case "12":
                    return 0x807fff7f;
                case "22":
                    return 0x807fff7f;
                case "13":
                    return 0x807fffff;
                case "23":
                    return 0x807fffff;
                case "14":
                    return 0x8000ffff;
                case "24":
                    return 0x8000ffff;
                case "15":
                    return 0x807f007f;
                case "27":
                    return 0x807f007f;
                case "25":
                    return 0x807f7fff;
                case "26":
                    return 0x80ff7fff;
            }
        }
        // A33 features need A33_002 too; without it the color is 0.
        if (feature.hasProperty("A33_001")) {
            if (!feature.hasProperty("A33_002")) {
                 // 0 is returned for an A33 feature missing A33_002, distinct from the no-match
                 // value at the end.
                 return 0;
            }
            // The two codes are joined as text: A33_001 "1" and A33_002 "3" give "13", which
            // shares its color with "11".
            switch (String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"))) {
                case "11":
                case "13":
                    return 0x80ffed4c;
                case "12":
                case "14":
                    return 0x80fb684c;
                case "21":
                    return 0x80edd86f;
                case "22":
                    return 0x80c04c63;
                case "31":
                case "33":
                case "35":
                    return 0x80ffb74c;
                case "32":
                case "34":
                case "36":
                    return 0x80ca4c95;
            }
        }

        // No match returns Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    /**
     * Same order and codes as getHazardFeatureColor, as six-digit RGB text. It has no A33 branch,
     * so landslide features return null.
     */
    private String getHazardFeatureColorString(GeoJsonFeature feature) {
        if (feature.hasProperty("type") && feature.getProperty("type").equals("a49_storm_surge")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "61":
                        return "ffff00";
                    case "62":
                        return "e8e208";
                    case "63":
                        return "eca900";
                    case "64":
                        return "ff7d2d";
                    case "65":
                        return "ff0d0d";
                    case "66":
                        return "ff0000";
                    case "67":
                        return "e4008e";
                    case "68":
                        return "bb00bb";
                }
            }
        }
        if (feature.hasProperty("name") && feature.hasProperty("type") && feature.getProperty("type").equals("oita_reservoir")) {
            return "64ffff";
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "32":
                        return "f7f5a9";
                    case "34":
                        return "ffd8c0";
                    case "35":
                        return "ffb7b7";
                    case "36":
                        return "ff9191";
                    case "37":
                        return "f285c9";
                    case "38":
                        return "dc7adc";
                }
            }
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("tsunami_inundation_v3")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "51":
                        return "ffff00";
                    case "52":
                        return "e8e208";
                    case "53":
                        return "eca900";
                    case "54":
                        return "ff7d2d";
                    case "55":
                        return "ff0d0d";
                    case "56":
                        return "ff0000";
                    case "57":
                        return "e4008e";
                    case "58":
                        return "bb00bb";
                }
            }
        }
        // A31_001 pairs share strings, as in the int version.
        if (feature.hasProperty("A31_001")) {
            switch (feature.getProperty("A31_001")) {
                case "11":
                    return "ffff00";
                case "21":
                    return "ffff00";
                case "12":
                    return "7fff7f";
                case "22":
                    return "7fff7f";
                case "13":
                    return "7fffff";
                case "23":
                    return "7fffff";
                case "14":
                    return "00ffff";
                case "24":
                    return "00ffff";
                case "15":
                    return "7f007f";
                case "27":
                    return "7f007f";
                case "25":
                    return "7f7fff";
                case "26":
                    return "ff7fff";
            }
        }

        // null tells callers such as fetchHazard to skip the feature.
        return null;
    }

    /**
     * Returns the localized title for a feature, using the same check order as the color methods;
     * unmatched features give null.
     */
    private String getHazardFeatureTitle(GeoJsonFeature feature) {
        if (feature.hasProperty("type") && feature.getProperty("type").equals("a49_storm_surge")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "61":
                        return getString(R.string.message_hazard_pip_storm_surge_61);
                    case "62":
                        return getString(R.string.message_hazard_pip_storm_surge_62);
                    case "63":
                        return getString(R.string.message_hazard_pip_storm_surge_63);
                    case "64":
                        return getString(R.string.message_hazard_pip_storm_surge_64);
                    case "65":
                        return getString(R.string.message_hazard_pip_storm_surge_65);
                    case "66":
                        return getString(R.string.message_hazard_pip_storm_surge_66);
                    case "67":
                        return getString(R.string.message_hazard_pip_storm_surge_67);
                    case "68":
                        return getString(R.string.message_hazard_pip_storm_surge_68);
                }
            }
        }
        if (feature.hasProperty("name") && feature.hasProperty("type") && feature.getProperty("type").equals("oita_reservoir")) {
            // The reservoir title is built from its name property.
            return String.format(Locale.US, getString(R.string.template_location_analysis_reservoir), feature.getProperty("name"));
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "32":
                        return getString(R.string.message_hazard_pip_inundation_l2_32);
                    case "34":
                        return getString(R.string.message_hazard_pip_inundation_l2_34);
                    case "35":
                        return getString(R.string.message_hazard_pip_inundation_l2_35);
                    case "36":
                        return getString(R.string.message_hazard_pip_inundation_l2_36);
                    case "37":
                        return getString(R.string.message_hazard_pip_inundation_l2_37);
                    case "38":
                        return getString(R.string.message_hazard_pip_inundation_l2_38);
                }
            }
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("tsunami_inundation_v3")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "51":
                        return getString(R.string.message_hazard_pip_tsunami_v3_51);
                    case "52":
                        return getString(R.string.message_hazard_pip_tsunami_v3_52);
                    case "53":
                        return getString(R.string.message_hazard_pip_tsunami_v3_53);
                    case "54":
                        return getString(R.string.message_hazard_pip_tsunami_v3_54);
                    case "55":
                        return getString(R.string.message_hazard_pip_tsunami_v3_55);
                    case "56":
                        return getString(R.string.message_hazard_pip_tsunami_v3_56);
                    case "57":
                        return getString(R.string.message_hazard_pip_tsunami_v3_57);
                    case "58":
                        return getString(R.string.message_hazard_pip_tsunami_v3_58);
                }
            }
        }
        if (feature.hasProperty("A31_001")) {
            switch (feature.getProperty("A31_001")) {
                case "11":
                    return getString(R.string.message_hazard_inundation_11);
                case "12":
                    return getString(R.string.message_hazard_inundation_12);
                case "13":
                    return getString(R.string.message_hazard_inundation_13);
                case "14":
                    return getString(R.string.message_hazard_inundation_14);
                case "15":
                    return getString(R.string.message_hazard_inundation_15);
                case "21":
                    return getString(R.string.message_hazard_inundation_21);
                case "22":
                    return getString(R.string.message_hazard_inundation_22);
                case "23":
                    return getString(R.string.message_hazard_inundation_23);
                case "24":
                    return getString(R.string.message_hazard_inundation_24);
                case "25":
                    return getString(R.string.message_hazard_inundation_25);
                case "26":
                    return getString(R.string.message_hazard_inundation_26);
                case "27":
                    return getString(R.string.message_hazard_inundation_27);
            }
        }
        if (feature.hasProperty("A33_001")) {
            if (!feature.hasProperty("A33_002")) {
                return null;
            }
            // Joined codes map several values to one title: "13" uses the "11" text, and "33" and
            // "35" use the "31" text.
            switch (String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"))) {
                case "11":
                    return getString(R.string.message_hazard_landslide_warning_11);
                case "13":
                    return getString(R.string.message_hazard_landslide_warning_11);
                case "12":
                    return getString(R.string.message_hazard_landslide_warning_12);
                case "14":
                    return getString(R.string.message_hazard_landslide_warning_12);
                case "21":
                    return getString(R.string.message_hazard_landslide_warning_21);
                case "22":
                    return getString(R.string.message_hazard_landslide_warning_22);
                case "31":
                    return getString(R.string.message_hazard_landslide_warning_31);
                case "33":
                    return getString(R.string.message_hazard_landslide_warning_31);
                case "35":
                    return getString(R.string.message_hazard_landslide_warning_31);
                case "32":
                    return getString(R.string.message_hazard_landslide_warning_32);
                case "34":
                    return getString(R.string.message_hazard_landslide_warning_32);
                case "36":
                    return getString(R.string.message_hazard_landslide_warning_32);
            }
        }

        // No match gives null, which configureHazardRow shows as empty text.
        return null;
    }

    /**
     * Classifies a feature by the same priority as the color and title methods; the result selects
     * the section in the information sheet.
     */
    private String getHazardFeatureType(GeoJsonFeature feature) {
        // storm surge
        if (feature.hasProperty("type") && feature.getProperty("type").equals("a49_storm_surge")) {
            return "a49_storm_surge";
        }

        // reservoir
        if (feature.hasProperty("name") && feature.hasProperty("type") && feature.getProperty("type").equals("oita_reservoir")) {
            return "oita_reservoir";
        }

        // v2_inundation_l2
        if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
            return "v2_inundation_l2";
        }

        // feature for tsunami_inundation_v3
        if (feature.hasProperty("type") && feature.getProperty("type").equals("tsunami_inundation_v3")) {
            return "tsunami_inundation_v3";
        }

        // feature for a31_inundation
        if (feature.hasProperty("A31_001")) {
            return "inundation";
        }

        // feature for a33_landslide_warning
        if (feature.hasProperty("A33_001")) {
            // A33_001 "3" is landslide; "1" and "2" are steep terrain and sediment; any other
            // value gives null.
            if (feature.getProperty("A33_001").equals("3")) {
                return "landslide_warning_landslide";
            } else {
                switch (feature.getProperty("A33_001")) {
                    case "1":
                        return "landslide_warning_steep_terrain";
                    case "2":
                        return "landslide_warning_sediment";
                }
                return null;
            }
        }

        return null;
    }

    /**
     * Steep terrain is A33_001 "1" in the shared ranking.
     */
    private int getHazardMaxRankIndexForSteepTerrain(List<GeoJsonFeature> features) {
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 1);
    }

    /**
     * Sediment is A33_001 "2" in the shared ranking.
     */
    private int getHazardMaxRankIndexForSediment(List<GeoJsonFeature> features) {
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 2);
    }

    /**
     * Returns the position of the first feature with A33_001 "3" and type "landslide_warning", or
     * -1.
     */
    private int getHazardMaxRankIndexForLandslide(List<GeoJsonFeature> features) {
        int index = 0;
        // first landslide_warning feature with A33_001 == 3
        for (final GeoJsonFeature feature : features) {
            if (
                    (feature.hasProperty("A33_001"))
                            && (feature.getProperty("A33_001").equals("3"))
                            && (feature.hasProperty("type"))
                            && (feature.getProperty("type").equals("landslide_warning"))
            ) {
                // The numeric parse repeats the text check above, so a matching feature always
                // returns here.
                final int valNumber = Integer.valueOf(feature.getProperty("A33_001"));
                if (valNumber == 3) {
                    return index;
                }
            }
            index++;
        }
        // invalid index / not found
        return -1;
    }

    /**
     * Among "landslide_warning" features with both A33 codes, an A33_002 rank of 2 returns at
     * once; otherwise the last feature with the highest rank wins. Ranks 1, 3, 3 give index 2;
     * ranks 1, 2, 3 give index 1.
     */
    private static int getRiskInfoViewHazardDataSourceOfLandSlideWarningIndexForMaxRank(JSONWrapper anInfoObj) {
        // -1 remains when no feature qualifies.
        int maxIndex = -1;
        int maxRank = 0;
        int index = 0;

        // A missing "features" array becomes an empty array, giving -1.
        final JSONWrapper featuresArray = anInfoObj.getArray("features", new JSONArray());
        for (final JSONWrapper featureObj : featuresArray) {
            // get property
            final JSONWrapper propertyObj = featureObj.getObject("properties", new JSONObject());

            // null check
            if (
                    (propertyObj.getInt("A33_001", null) == null) ||
                            (propertyObj.getInt("A33_002", null) == null) ||
                            (propertyObj.getStr("type", null) == null)
            ) {
                // Features missing either code or the type are skipped, but their position is
                // still counted.
                index++;
                continue;
            }

            // only landslide_warning
            if (!propertyObj.getStr("type", null).equals("landslide_warning")) {
                index++;
                continue;
            }

            // Read as an int after the null check above.
            final int rank = propertyObj.getInt("A33_002", null);

            // return rank 2
            if (rank == 2) {
                return index;
            }

            // keep the last feature with the highest rank so far
            if (maxRank <= rank) {
                // The <= comparison lets later features of equal rank replace earlier ones, and
                // lets a rank of 0 qualify, since maxRank starts at 0.
                maxRank = rank;
                maxIndex = index;
            }

            index++;
        }
        return maxIndex;
    }

    /**
     * Finds the chosen landslide feature and builds its display section from the configuration;
     * returns null when there is none or building fails.
     */
    private static JSONWrapper getRiskInfoViewHazardDataSourceOfLandSlideWarning(JSONWrapper infoObj, JSONWrapper locationObj) {
        // The same index rule as the ranking method, recomputed from the raw JSON.
        final int maxRankIndex = getRiskInfoViewHazardDataSourceOfLandSlideWarningIndexForMaxRank(infoObj);
        // not found maxRankIndex
        if (maxRankIndex == -1) {
            return null;
        }

        // Missing arrays and objects become empty defaults, so the lookups below never see null
        // containers.
        final JSONWrapper featuresArray = infoObj.getArray("features", new JSONArray());
        final JSONWrapper featureObj = featuresArray.getObjectAt(maxRankIndex, new JSONObject());
        final JSONWrapper propertyObj = featureObj.getObject("properties", new JSONObject());

        // each section
        try {
            // Builds the section under the "landslide_warning" config entry.
            return getRiskInfoViewHazardDataSourceSection(propertyObj, "landslide_warning", locationObj);
        } catch (JSONException e) {
            // error
            Log.e(AppUtil.getTag(), "getRiskInfoViewHazardDataSourceOfLandSlideWarning: ", e);
            return null;
        }
    }

    /**
     * Builds {title, rows:[row]} from the config entry for type, choosing the row by the feature's
     * codes. It returns null when the config lacks the section, the code, or the row.
     */
    private static JSONWrapper getRiskInfoViewHazardDataSourceSection(JSONWrapper properties, String type, JSONWrapper dataSource) throws JSONException {
        // A type with no config section gives null.
        JSONWrapper dataSourceSection = dataSource.getObject(type, null);
        if (dataSourceSection == null) {
            return null;
        }

        // Types other than the four handled below keep an empty row object.
        String rowAlternateKey = null;
        JSONWrapper rowAlternate = new JSONWrapper(new JSONObject());
        if (type.equals("landslide_warning")) {

            // Landslide needs A33_001.
            if (properties.getInt("A33_001", null) == null) {
                return null;
            }
            // The row key is tried as A33_001 alone first, for example "1".
            rowAlternateKey = String.format(Locale.US, "%d", properties.getInt("A33_001", null));
            if (dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null) == null) {
                if (properties.getInt("A33_002", null) == null) {
                    return null;
                }
                // Then both codes joined: A33_001 1 with A33_002 2 gives "12".
                rowAlternateKey = String.format(Locale.US, "%d%d", properties.getInt("A33_001", null), properties.getInt("A33_002", null));
                if (dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null) == null) {
                    return null;
                }
            }
            rowAlternate = getRiskInfoViewHazardDataSourceRow(dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null), type);
        }

        // Inundation is keyed by A31_001; the v2 L2 and tsunami types are keyed by "level".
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
            // The key is the integer printed in decimal, for example 12 becomes "12".
            rowAlternateKey = String.format(Locale.US, "%d", properties.getInt(key, null));
            if (dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null) == null) {
                return null;
            }
            rowAlternate = getRiskInfoViewHazardDataSourceRow(dataSourceSection.getObject("row", new JSONObject()).getObject(rowAlternateKey, null), type);
        }

        // The section holds exactly one row.
        JSONArray rows = new JSONArray();
        rows.put(rowAlternate.asObject());

        JSONObject section = new JSONObject();
        // The title is resolved from an uppercased config key through the app's string lookup.
        section.put("title", Util.getStringFromUppercasedKey(MainApplication.getContext(), dataSourceSection.getStr("title", "")));
        section.put("rows", rows);

        return new JSONWrapper(section);
    }

    /**
     * Builds one row with type "hazard_<type>", resolved title and description, and the raw color
     * text; landslide gives "hazard_landslide_warning".
     */
    private static JSONWrapper getRiskInfoViewHazardDataSourceRow(JSONWrapper row, String type) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("type", String.format(Locale.US, "hazard_%s", type));
        result.put("title", Util.getStringFromUppercasedKey(MainApplication.getContext(), row.getStr("title", "")));
        result.put("description", Util.getStringFromUppercasedKey(MainApplication.getContext(), row.getStr("description", "")));
        // Color stays hex text without "#"; HazardInformation adds it when parsing.
        result.put("color", row.getStr("color", ""));

        return new JSONWrapper(result);
    }

    /**
     * Among "inundation" features with A31_001, codes 15 or 27 return at once; otherwise the last
     * feature with the highest code wins. Codes 11, 23, 14 give index 1.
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
                        // These two codes short-circuit regardless of position.
                        if (featureType == 15 || featureType == 27) {
                            return index;
                        }
                        // <= lets later features with an equal code replace earlier ones.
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
     * Returns the first "v2_inundation_l2" feature, with no ranking.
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

    /**
     * Returns the first "tsunami_inundation_v3" feature, with no ranking.
     */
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

    /**
     * Returns the first "a49_storm_surge" feature, with no ranking.
     */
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

    /**
     * Returns the first "oita_reservoir" feature, with no ranking.
     */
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
        // The log text reuses the tsunami method's name.
        Log.e(AppUtil.getTag(), "getHazardIndexForTsunami: " + targetIndex);
        return targetIndex;
    }

    /**
     * Ranks "v2_landslide_warning" features whose A33_001 equals number by A33_002. Rank 2 returns
     * at once; otherwise the last feature with the highest rank wins.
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
                            // Only the v2 type counts here, unlike
                            // getHazardMaxRankIndexForLandslide, which needs "landslide_warning".
                            if (feature.getProperty("type").equals("v2_landslide_warning")) {
                                int featureType = Integer.valueOf(feature.getProperty("A33_002"));
                                if (featureType == 2) {
                                    return index;
                                }
                                // Ties keep the later feature, and rank 0 qualifies, since maxType
                                // starts at 0.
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
     * Hides the button for a Japanese locale; otherwise labels it for translating or reverting and
     * wires it to doTranslation.
     */
    public void setupTranslationButton() {
        Button translateButton = view.findViewById(R.id.translate_button);

        // For a Japanese locale the feed needs no translation, so the button is hidden.
        if (AppUtil.isJapanese()) {
            translateButton.setVisibility(View.GONE);
            return;
        }

        translateButton.setText(getString(R.string.translate_do_button));
        // The label reflects the current state: revert while translated.
        if (didTranslateFeed) {
            translateButton.setText(getString(R.string.translate_undo_button));
        }
        translateButton.setVisibility(View.VISIBLE);

        translateButton.setOnClickListener(v -> {
            doTranslation();
        });
    }

    /**
     * Switches the feed between original and translated text, reusing cached translations and
     * fetching both lists in sequence when none exist.
     */
    private void doTranslation() {
        presentFeedIndicator();

        // Translated means this tap reverts to the originals.
        if (didTranslateFeed) {
            didTranslateFeed = false;
            reloadFeedData();
            return;
        }

        // With both lists cached, translation is switched on without a request.
        if (stringsForTranslatedFeedFirst != null && stringsForTranslatedFeedSecond != null) {
            didTranslateFeed = true;
            reloadFeedData();
            return;
        }

        // The first list is translated first; its success starts the second, and only both
        // together turn translation on.
        Translation.TranslationTranslateArrayListener translationTranslateArrayListener = new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> result) {
                Log.e(AppUtil.getTag(), result.toString());
                // Stored before the second request; a failure of the second still leaves it set,
                // so the cache check above needs both lists.
                stringsForTranslatedFeedFirst = result;
                Translation.TranslationTranslateArrayListener translationTranslateArrayListener = new Translation.TranslationTranslateArrayListener() {
                    @Override
                    public void onSucceeded(List<String> result) {
                        Log.e(AppUtil.getTag(), result.toString());
                        stringsForTranslatedFeedSecond = result;
                        // Both lists arrived, so the reload is posted to the main thread.
                        didTranslateFeed = true;
                        handler.post(() -> reloadFeedData());
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        Log.e(AppUtil.getTag(), "onFailed: ", exception);
                        // Any failure shows a toast and reloads the original text.
                        didTranslateFeed = false;
                        handler.post(() -> {
                            Toast.makeText(getActivity(), getString(R.string.translation_failure), Toast.LENGTH_LONG).show();
                            reloadFeedData();
                        });
                    }
                };
                // The second list's sources come from the unmodified copy, with "ja" as the source
                // language.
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
        // Starts the chain with the first list.
        Translation.translateArray(translationTranslateArrayListener, feedResponseTranslated.getSortedFeedTranslateSources("first"), "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    /**
     * Restarts the rotation from the next index, relabels the button and stops both feed spinners.
     */
    private void reloadFeedData() {
        startFeed();
        setupTranslationButton();
        hideFeedIndicator();
    }

    /**
     * Exposes the item given in the arguments.
     */
    public GeographyItem getItem() {
        return item;
    }

    /**
     * Supplies the four help pages to the gallery.
     */
    private class HelpAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        /**
         * The page order matches the 0 to 3 positions checked in presentHelp.
         */
        private final Integer[] images = {
                R.drawable.help_page1,
                R.drawable.help_page2,
                R.drawable.help_page3,
                R.drawable.help_page4,
        };

        /**
         * The inflater comes from the context passed in, the activity in presentHelp.
         */
        public HelpAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Always 4 here, since the array is created with the adapter.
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
            // Recycled views are reused; a new one is inflated only when none is given.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.home_help_image, parent, false);
            }

            // Each call decodes the page bitmap again; the drawable is cleared before the new
            // bitmap is set.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), images[position]);

            ((ImageView) convertView).setImageDrawable(null);
            ((ImageView) convertView).setImageBitmap(null);
            ((ImageView) convertView).setImageBitmap(bmp);

            return convertView;
        }
    }

    /**
     * Display data for one hazard row: color int, title, type key and color text.
     */
    private class HazardInformation {
        private Integer color;
        private String title;
        private String type;
        private String colorString;

        /**
         * Empty form used by the mesh parser, which sets color and title itself and leaves the
         * type null.
         */
        public HazardInformation() {
        }

        /**
         * Filled from a GeoJSON feature through the four helpers, so unmatched features carry
         * Integer.MIN_VALUE and nulls.
         */
        public HazardInformation(GeoJsonFeature feature) {
            setColor(getHazardFeatureColor(feature));
            setTitle(getHazardFeatureTitle(feature));
            setType(getHazardFeatureType(feature));
            setColorString(getHazardFeatureColorString(feature));
        }

        /**
         * Filled from a config section built by getRiskInfoViewHazardDataSourceSection, reading
         * only its first row.
         */
        public HazardInformation(JSONWrapper dataSource) {
            Log.e(AppUtil.getTag(), "HazardInformation: " + dataSource);

            // A missing rows array or first row becomes an empty object, so every field falls back
            // to an empty string.
            JSONWrapper row = dataSource.getArray("rows", new JSONArray()).getObjectAt(0, new JSONObject());
            // "#" is added to the stored hex color before parsing; the title takes the row's
            // description.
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


    /**
     * Toggles the traffic layer. If shown, it is removed and the button turns gray; otherwise data
     * is fetched and the layer added on the main thread.
     */
    private void presentTraffic() {
        ImageButton mapTraffic = view.findViewById(R.id.map_container).findViewById(R.id.map_button_traffic);

        // A second tap turns it off without fetching.
        if (mapView.hasOitaTraffic()) {
            mapView.removeOitaTraffic();
            mapTraffic.setImageResource(R.drawable.map_button_traffic_gray);
            return;
        }

        // Removed before fetching, so a stale layer never stays under the new one.
        mapView.removeOitaTraffic();
        presentMapIndicator();
        // The layer is added and the button highlighted only after the fetch completes.
        NetworkResourceManager.getInstance().fetchTraffic(() -> handler.post(() -> {
            hideMapIndicator();
            mapView.addOitaTraffic();
            mapTraffic.setImageResource(R.drawable.map_button_traffic);

            LatLng currentPosition = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
            
        }));
    }

    /**
     * Same toggle as traffic for the camera layer; its data request is the same traffic fetch
     * call.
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
     * Same toggle for the rainfall and water level layer, using its own fetch.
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
     * Shows the post legend sheet, replacing any open sheet.
     */
    private void presentOitaPostLegend() {
        if (actionSheet != null) {
            hideActionSheet();
        }

        actionSheet = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.oita_post_legend, null);
        actionSheet.setOnClickListener(view -> hideActionSheet());

        ImageButton closeButton = actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> hideActionSheet());

        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Adds post markers to the map; called from onMapReady depending on the post data source.
     */
    public void presentOitaPost() {
        mapView.addOitaPost();
    }

    /**
     * Removes the post markers from the map.
     */
    private void hideOitaPost() {
        mapView.removeOitaPost();
    }

    /**
     * Shows the post menu: four theme buttons open forms and one opens the list.
     */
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
     * Opens the form for themes 1 to 4; any other value falls back to theme 1.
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

        // The form gets a reference back to this fragment through callerFragment.
        fragment.callerFragment = this;

        // The form replaces the activity content and is added to the back stack.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(android.R.id.content, fragment);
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
     * Reports emergency mode only when disaster_mode exists, is not null, is a Boolean and is
     * true; JSON errors give false.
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
     * Debounces connectivity changes: each call cancels the pending switch and schedules a new one
     * 1000 ms later. Going offline at 0 s and online at 0.5 s applies only GOOGLE_NORMAL, at 1.5
     * s.
     */
    public void didNetworkConnectivityChanged(boolean isOnline) {
        // Cancels a switch still pending from an earlier change.
        handler.removeCallbacks(tileModeChangeRunnable);

        tileModeByNetworkState = AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL;

        if (!isOnline) {
            // Offline uses the GSI standard tile mode.
            tileModeByNetworkState = AppConfig.MAP_TILE_MODE_GSI_STD;
        }

        // The runnable reads the field when it runs, so this call's choice is the one applied.
        handler.postDelayed(tileModeChangeRunnable, 1000);
    }

    /**
     * Long presses change nothing on this screen.
     */
    @Override
    public void onLongPress() {

    }

    /**
     * Zoom events change nothing here; the hazard zoom check runs from onPan.
     */
    @Override
    public void onZoom() {

    }

    /**
     * The map-loaded event changes nothing; setup happens in onMapReady.
     */
    @Override
    public void onMapLoaded() {
    }

}
