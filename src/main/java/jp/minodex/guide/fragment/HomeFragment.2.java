package jp.minodex.guide.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.maps.android.geojson.GeoJsonLayer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.minodex.Additional;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.json.minodex.Section;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.guide.list.item.GeographyItem;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.apache.commons.lang3.StringUtils;

/**
 * ホーム、地図、AR表示を行うフラグメント
 */

public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener, CoreMotionInterface.CoreMotionUpdateListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * View
     */
    private View view;
    private CoreMapView mapView;
    private TextView placeSummaryView;
    private FrameLayout arViewContainer;
    private ImageButton hazardButton = null;
    private ImageButton mapHazardLegendButton = null;
    private LinearLayout zoomMessageForHazard = null;

    /**
     * ハザードのレイヤー
     */
    private GeoJsonLayer hazardLayer = null;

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
     * Starts null. setupMapSubview matches neither null nor NONE, so neither changes any
     * container.
     */
    private LayoutMode layoutMode;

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
     * 地図詳細のレイアウトが完了したらtrueになる
     */
    private boolean didLayoutMapDetail;

    /**
     * 表示する場所情報
     */
    private Place place;
    /**
     * While this is set and place is null, setPlaces routes to the single-place map.
     */
    private GeographyItem item;

    /**
     * 場所情報のJSON文字列
     */
    private String placeResponseString;

    /**
     * 場所情報の取得状態
     */
    private boolean hasPlaces;
    /**
     * Set when the matching add method is called, even if its response later fails to parse.
     */
    private boolean hasYellowPlaces;
    private boolean hasAEDPlaces;

    /**
     * 標高
     */
    private double elevation;
    /**
     * Assigned only when entering HOME mode.
     */
    private String elevationStringFormat;

    /**
     * 遅延処理用のハンドラ
     */
    private Handler handler = new Handler();

    /**
     * マップの移動を伴う場合のみtrue(デフォルトはfalse)
     */
    private boolean isMapPanned;
    private String locationInformationTitle;

    /**
     * 最後に取得した地図の中心
     */
    private Location lastMapCenterLocation;

    /**
     * 取得範囲のモード
     */
    private SearchMode searchMode = SearchMode.CURRENT;

    /**
     * フィルター
     */
    List<Filter> filters = AppConfig.getInstance().defaultFilters();

    /**
     * ARでのホームまでの距離・方向
     */
    private double arHomeDistance = -1.0;
    /**
     * -1 for both means no distance or direction has been measured yet.
     */
    private double arHomeDirection = -1.0;

    /**
     * MapFragmentのレイアウトを行う
     */
    private void setupMapSubview() {

        // コンテナの取得
        View homeContainer = this.view.findViewById(R.id.home_container);
        View mapContainer = this.view.findViewById(R.id.map_container);
        View arContainer = this.view.findViewById(R.id.ar_container);

        // ホーム
        if (this.layoutMode == LayoutMode.HOME) {

            // 標高表示のフォーマット
            String elevationFormat = getString(R.string.map_elevation_current_location_template);
            this.elevationStringFormat = elevationFormat;

            // ハザードマップの消去
            this.mapView.setHazardMode(null);
            // Leaving for HOME clears the hazard mode and also removes any GeoJSON layer still on
            // the map.
            if (this.hazardLayer != null) {
                this.hazardLayer.removeLayerFromMap();
            }

            ImageView mapCenterView = (ImageView) this.view.findViewById(R.id.map_center);
            if (mapCenterView != null) {
                // The map-centre marker is not shown in HOME.
                mapCenterView.setVisibility(View.GONE);
            }
            hideZoomMessageForHazard();

            homeContainer.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.GONE);
            arContainer.setVisibility(View.GONE);

            // 初期化
            this.mapView.initializeMap();

            return;
        }

        // マップ
        else if (this.layoutMode == LayoutMode.MAP) {

            // 表示の変更
            homeContainer.setVisibility(View.GONE);
            mapContainer.setVisibility(View.VISIBLE);
            arContainer.setVisibility(View.GONE);

            // レイアウト変更中のタッチを抑制する
            this.mapView.setOnMarkerClickEnabled(false);
            // Touch and marker taps stay off from here until the block posted below runs 1000 ms
            // later. That block turns them back on and only then sets didLayoutMapDetail and the
            // map listener.
            this.mapView.setGestureEnabled(false);

            // 地図タイルの切り替え
            ImageButton mapTileButton = (ImageButton) mapContainer.findViewById(R.id.map_button_tile);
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
            // The legend button is hidden by default and shown only while a hazard mode is active.
            this.mapHazardLegendButton.setVisibility(View.GONE);
            if (this.mapView != null) {
                if (this.mapView.getHazardMode() != null) {
                    this.mapHazardLegendButton.setVisibility(View.VISIBLE);
                }
            }

            // 注釈テキスト
            this.zoomMessageForHazard = (LinearLayout) mapContainer.findViewById(R.id.map_zoom_message_for_hazard);
            // The hazard zoom message starts hidden each time the map layout is rebuilt.
            this.zoomMessageForHazard.setVisibility(View.GONE);

            // AR
            ImageButton arButton = (ImageButton) mapContainer.findViewById(R.id.map_button_ar);
            arButton.setOnClickListener(view -> {

                // MainActivityであることを確認する
                if (getActivity() instanceof MainActivity == false) {
                    return;
                }

                // センサーの利用可否チェック
                boolean isSensorEnabled = CoreMotionManager.getInstance().enableSensor();
                // If the sensors cannot be enabled, the alert is shown and no camera permission is
                // requested.
                if (isSensorEnabled == false) {
                    this.presentArUnavailableAlert();
                    return;
                }

                // 許可を依頼する
                ((MainActivity) getActivity()).requestPermisionForAR(new MainActivity.PermissionOfARListener() {

                    // On a grant, the mode becomes AR and the whole layout is rebuilt from that
                    // mode.
                    @Override
                    public void onSucceeded() {

                        // 通知
                        AppUtil.gaiSend(HomeFragment.this.getActivity(), "拡大地図：ARカメラ");

                        // 状態をセットする
                        HomeFragment.this.layoutMode = LayoutMode.AR;

                        // 再レイアウト
                        HomeFragment.this.setupLayout();
                    }

                    // On refusal the fragment stays in MAP mode with nothing changed.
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
            // Each entry into MAP mode resets the panned flag, so the information dialog uses the
            // GPS location until the flag is set elsewhere.
            this.isMapPanned = false;

            ImageButton informationButton = (ImageButton) mapContainer.findViewById(R.id.map_button_information);
            informationButton.setOnClickListener(view -> {

                // 現在地
                Location location = CoreLocationManager.getInstance().getLocation();
                // Once the map has been panned, the map centre replaces the GPS location. The
                // provider string is only a label.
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
                this.mapView.setGestureEnabled(true);

                // 現在地表示
                if (this.getActivity() != null && this.mapView.getMap() != null && (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // setMyLocationEnabled needs location permission, and either the fine or the
                    // coarse grant is accepted.
                    this.mapView.getMap().setMyLocationEnabled(true);
                }

                // ラベル再設定
                if (this.isAdded() == true) {
                    // This block runs a second after it was posted, and by then the fragment may
                    // have been detached. The isAdded check keeps setupLabels from running on a
                    // fragment with no host.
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
            mapContainer.setVisibility(View.GONE);
            arContainer.setVisibility(View.VISIBLE);

            // ホーム設定
            ImageButton knowledgeButton = (ImageButton) arContainer.findViewById(R.id.map_button_home);
            // While the home preference screen is open, AR is stopped and the mode is set to NONE.
            // No branch of setupMapSubview matches NONE.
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
                        // The home target may have changed, so distance and direction go back to
                        // -1, the unset value they start with.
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
            hazardButton.setOnClickListener(view -> {

                // アクションシートの表示
                this.presentHazardActionSheet();
            });

            // 拡大地図に戻る
            ImageButton mapButton = (ImageButton) arContainer.findViewById(R.id.map_button_map);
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

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {

                    // Remove the listener before doing any work. A global layout listener fires on
                    // every layout pass, and each pass would otherwise add another camera fragment
                    // and call startAr again.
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
                this.mapView.setGestureEnabled(true);

                // 現在地表示
                if (this.mapView.getMap() != null) {
                    this.mapView.getMap().setMyLocationEnabled(true);
                }

            }, 1000);
        }
    }

    /**
     * インメモリ上のPlaceResponseStringをDBに保存する
     */
    private void savePlaces() {

        // 保存対象がない場合
        if (this.placeResponseString == null) {
            // With no response in memory there is nothing to save.
            return;
        }

        // JSONから場所一覧を取得
        List<Place> placeList = new Gson().fromJson(this.placeResponseString, PlaceResponse.class).getPlaces();

        // トランザクションで処理
        ActiveAndroid.beginTransaction();
        // Every place and additional is written in one transaction. endTransaction in the finally
        // block commits only if setTransactionSuccessful was reached, so an exception anywhere in
        // the loop rolls back the whole batch.
        try {
            for (Place place : placeList) {

                // プレイスの選択
                List<jp.minodex.guide.db.Place> places = new Select().from(jp.minodex.guide.db.Place.class).where("latitude = ? and longitude = ? and title = ? and identifier = ?", place.getLatitude(), place.getLongitude(), place.getTitle(), place.getId()).limit(1).execute();

                // 新規作成の場合
                jp.minodex.guide.db.Place dbPlace = null;
                // The lookup matches on latitude, longitude, title and identifier together. If any
                // one of them changed on the server, a new row is inserted and the old row is left
                // in place.
                if (places.size() == 0) {
                    dbPlace = new jp.minodex.guide.db.Place();
                } else {
                    dbPlace = places.get(0);
                }

                // 属性値をセットする
                dbPlace.identifier = place.getId();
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

                    // An additional is looked up by title and description only. An existing row
                    // with the same pair is reused whatever place it belonged to, and below it is
                    // reassigned to this place.
                    for (Additional additional : place.getAdditional()) {

                        // アディショナルの選択
                        List<jp.minodex.guide.db.Additional> additionals = new Select().from(jp.minodex.guide.db.Additional.class).where("title = ? and description = ?", additional.getTitle(), additional.getDescription()).limit(1).execute();

                        // 新規作成の場合
                        jp.minodex.guide.db.Additional dbAdditional = null;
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
        // getRadius is scaled by 1000 into metres before the bounds are computed, so 1.5 becomes
        // 1500.0 m.
        double minLatitude = CoreLocationManager.getInstance().latitudeFromRadiusInMeter(radius);
        double maxLatitude = CoreLocationManager.getInstance().latitudeToRadiusInMeter(radius);
        double minLongitude = CoreLocationManager.getInstance().longitudeFromRadiusInMeter(radius);
        double maxLongitude = CoreLocationManager.getInstance().longitudeToRadiusInMeter(radius);

        // 範囲が取得できない場合は終了
        if (minLatitude <= 0 || maxLatitude <= 0 || minLongitude <= 0 || maxLongitude <= 0) {
            // Any bound that is zero or negative is taken as "no range available". The query then
            // never runs and placeResponseString keeps its previous value.
            return;
        }

        // テンプレートの取得
        String placeResponseTemplate = "";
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
            // If any one of the three templates fails to load, nothing is generated and
            // placeResponseString is left unchanged.
            Log.e(AppUtil.getTag(), "Exception occured on loading template.");
            return;
        }

        // 出力JSONの生成
        String placesJson = "";
        int limit = UserDefaults.getInstance().getLimit();
        // This is a rectangular latitude/longitude box, not a circle, so places in its corners
        // beyond the radius are included. The limit from UserDefaults caps the number of rows.
        List<jp.minodex.guide.db.Place> placeList = new Select().from(jp.minodex.guide.db.Place.class).where("latitude >= ? and latitude <= ? and longitude >= ? and longitude <= ?", minLatitude, maxLatitude, minLongitude, maxLongitude).limit(limit).execute();
        // With no rows, placesJson stays an empty string and the response template is still
        // formatted. That template gets "null" in seven of its eight slots and the places in the
        // second.
        if (placeList.size() > 0) {

            // JSON
            String[] placeArray = new String[placeList.size()];
            int placeIndex = 0;
            // Each null field is written as a bare null and every other field as a quoted string,
            // so latitude and altitude come out as JSON strings. The 17 arguments (16 fields, then
            // the joined additionals) must stay in the order place_template.txt expects.
            for (jp.minodex.guide.db.Place place : placeList) {
                String additionalsJson = "";

                // 付帯属性
                List<jp.minodex.guide.db.Additional> additionals = new Select().from(jp.minodex.guide.db.Additional.class).where("placeIdentifier = ?", place.identifier).execute();
                if (additionals.size() > 0) {
                    String[] additionalArray = new String[additionals.size()];
                    int additionalIndex = 0;
                    for (jp.minodex.guide.db.Additional additional : additionals) {
                        // additional_template.txt takes two already-quoted values, title then
                        // description. Locale.US keeps the formatting independent of the device
                        // locale.
                        additionalArray[additionalIndex] = String.format(Locale.US, additionalTemplate, "\"" + additional.title + "\"", "\"" + additional.description + "\"");
                        additionalIndex++;
                    }

                    // 連結
                    additionalsJson = StringUtils.join(additionalArray, ',');
                }

                // JSONに反映
                placeArray[placeIndex] = String.format(Locale.US, placeTemplate, place.identifier == null ? "null" : "\"" + place.identifier + "\"", place.latitude == null ? "null" : "\"" + place.latitude + "\"", place.longitude == null ? "null" : "\"" + place.longitude + "\"", place.altitude == null ? "null" : "\"" + place.altitude + "\"", place.title == null ? "null" : "\"" + place.title + "\"", place.zipCode == null ? "null" : "\"" + place.zipCode + "\"", place.address == null ? "null" : "\"" + place.address + "\"", place.tel == null ? "null" : "\"" + place.tel + "\"", place.facility == null ? "null" : "\"" + place.facility + "\"", place.facilityType == null ? "null" : "\"" + place.facilityType + "\"", place.storm_level == null ? "null" : "\"" + place.storm_level + "\"", place.strom_level == null ? "null" : "\"" + place.strom_level + "\"", place.tsunami_level == null ? "null" : "\"" + place.tsunami_level + "\"", place.annotationId == null ? "null" : "\"" + place.annotationId + "\"", place.annotationImage == null ? "null" : "\"" + place.annotationImage + "\"", place.equipment == null ? "null" : "\"" + place.equipment + "\"", additionalsJson);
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
                // If markers are already plotted the bundled place is not added again, so repeated
                // calls draw it at most once.
                return;
            }

            // placeResponseString is cleared here, so a later addYellowPlaces or addAEDPlaces sees
            // no existing data and passes its response straight to setPlaces.
            this.placeResponseString = null;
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
        // The flag is set before the mapView check, so it is true even when nothing could be
        // drawn.
        this.hasPlaces = true;

        this.placeResponseString = placeResponseString;

        // マーカーの追加
        if (this.mapView != null) {

            PlaceResponse placeResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
            if (placeResponse != null) {
                // Only the first place of the response is kept, and the rest are ignored.
                if (placeResponse.getPlaces().size() > 0) {

                    // Placeの設定
                    this.place = placeResponse.getPlaces().get(0);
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
        // While an item is held and no place has been chosen yet, the response is shown as a
        // single-place map. Later calls, once place is set, take the normal path below.
        if (this.item != null && this.place == null) {
            this.setPlacesAsPlaceMap(placeResponseString);
            return;
        }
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
                safetyEnrollButton.setOnClickListener(v -> {

                    // 安否登録画面を表示する
                    ((MainActivity) this.getActivity()).presentSafetyEnroll(true, this.getString(R.string.safety_enroll_section_name_current_location), null);
                });
                // The safety-enroll button is enabled only when MainActivity exists, the network
                // is connected and a location is known.
                AppUtil.setImageButtonEnabled(this.getActivity(), (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected() && CoreLocationManager.getInstance().hasLocation()), safetyEnrollButton, R.drawable.safety_enroll_button_normal);

                // 地図にマーカーを設置する
                // 距離優先の場合はGPSを優先する
                // 範囲優先の場合、地図モードで取得ボタンを押されたら、地図の中心をoriginとする
                LatLng originLatLng = this.mapView.getUserLatLng();
                // When the map has no user position, the map is initialised and the GPS fix
                // becomes the origin.
                if (originLatLng == null && CoreLocationManager.getInstance().hasLocation()) {

                    // 地図の初期化
                    this.mapView.initializeMap();
                    originLatLng = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
                }
                // In MAP search mode the distance origin is the visible map centre instead of the
                // user.
                LatLng originCenterLatLng = this.searchMode == SearchMode.MAP ? this.mapView.getCenterLatLng() : originLatLng;
                // A stored last map centre overrides the origin for this call only. It is cleared
                // right after the markers are added.
                LatLng markerCenterLatLng = this.lastMapCenterLocation != null ? new LatLng(this.lastMapCenterLocation.getLatitude(), this.lastMapCenterLocation.getLongitude()) : originCenterLatLng;

                // 固定ユーザロケーションが存在する場合
                if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation() == true && UserDefaults.getInstance().getFixedUserLocation() != null) {
                    // A fixed user location wins over every other centre, but only when both the
                    // setting and the value are present.
                    markerCenterLatLng = new LatLng(UserDefaults.getInstance().getFixedUserLocation().getLat(), UserDefaults.getInstance().getFixedUserLocation().getLng());
                }

                // マーカーを追加する
                this.mapView.addMarkers(placeResponse, this.filters, this.elevation, markerCenterLatLng);

                // 開設済み避難所を追加する
                this.mapView.addOpenedShelter(this.filters);
                this.lastMapCenterLocation = null;

                // 地図上のタッチを有効化
                if (this.layoutMode != LayoutMode.HOME) {
                    // In HOME mode the map stays non-interactive even after markers are added.
                    this.mapView.setOnMarkerClickEnabled(true);
                    this.mapView.setGestureEnabled(true);
                }

                // テキストの変更
                if (this.placeSummaryView != null) {
                    double maxRadius = UserDefaults.getInstance().getRadius();
                    String radiusString = String.valueOf((int) maxRadius);
                    // Radii under 1 keep one decimal, so 0.5 shows as "0.5". Larger radii are
                    // truncated, so 2.7 shows as "2".
                    if (maxRadius < 1) {
                        radiusString = String.format(Locale.US, "%.1f", maxRadius);
                    }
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
        this.hasYellowPlaces = true;

        // With no existing response, the yellow response becomes the whole response, places
        // included.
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
        // Only the sections of the yellow response are merged and its places are dropped. Sections
        // are appended without de-duplication, so a repeated call adds them again. setPlaces then
        // saves and redraws the merged result.
        sections.addAll(yellowResponse.getSections());
        placeResponse.setSections(sections);

        // 再セット
        String json = new Gson().toJson(placeResponse);
        this.setPlaces(json);

        return;
    }

    /**
     * AEDプレイスを追加する
     *
     * @param placeResponseString 場所情報
     */
    public void addAEDPlaces(String placeResponseString) {
        this.hasAEDPlaces = true;

        // With no existing response, the AED response is used as is.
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
        // As with yellow places, only sections are merged, duplicates included, before setPlaces
        // runs again on the combined JSON.
        sections.addAll(aedResponse.getSections());
        placeResponse.setSections(sections);

        // 再セット
        String json = new Gson().toJson(placeResponse);
        this.setPlaces(json);

        return;
    }

}
