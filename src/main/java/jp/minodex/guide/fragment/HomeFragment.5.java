package jp.minodex.guide.fragment;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.guide.view.ArDirectionIndicatorView;
import jp.minodex.guide.view.ArMeasureView;
import jp.minodex.guide.view.ArPlaceIndicatorView;
import jp.ogwork.camerafragment.camera.CameraFragment;
import jp.ogwork.camerafragment.camera.CameraSurfaceView;
import jp.talsaren.pref.bousai.R;

public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener, CoreMotionInterface.CoreMotionUpdateListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback
{
    /** AR画面内コンポーネント ********************/
    private View view;
    // 地図ビュー
    private CoreMapView mapView;
    // AR画面コンテナ
    private FrameLayout arViewContainer;
    // アクションシート
    private LinearLayout actionSheet;
    // AR利用不可アラート
    private LinearLayout alert;
    // コンパス
    private FrameLayout compass;
    // コンパスのホームインジケータ
    private FrameLayout compassHomeView;
    // コンパスの場所インジケータ
    private FrameLayout compassPlaceView;
    // コンパス上の方位インジケータ
    private ImageView compassDirectionView;
    // 基準となるArMeasureView
    private ArMeasureView majorView;
    // 中央針
    private ImageView needleView;

    /** ハンドラ **************************/
    private Handler handler = new Handler();

    /** ビュー **************************/
    // プレイスインジケータビューリスト
    private List<ArPlaceIndicatorView> placeIndicatorViews = Collections.synchronizedList(new ArrayList<>());
    // 方角ビューリスト
    private List<ArDirectionIndicatorView> directionIndicatorViews = Collections.synchronizedList(new ArrayList<>());

    /** 変数定義 **************************/
    // フィルタアイテム
    List<Filter> filters = AppConfig.getInstance().defaultFilters();
    // カメラフラグメント
    private CameraFragment cameraFragment;
    // 方位
    private long heading;
    // 方位(コンパス描画用)
    private long compassDirectionHeading;
    // 方位(ホームインジケータ描画用)
    private long compassHomeIndicatorHeading;
    // 方位(場所インジケータ描画用)
    private long compassPlaceIndicatorHeading;
    // 直近のplaceresponse json
    private String placeResponseString;
    // ARホームの距離
    private double arHomeDistance = -1;
    // ARホームの方角
    private double arHomeDirection = -1;
    // ARプレイスの距離
    private double arPlaceDistance = -1;
    // ARプレイスの方角
    private double arPlaceDirection = -1;
    // AR場所
    private Place place;
    // 直近ARを更新した場所(更新条件調査用)
    private Place arOldPlace;
    // プレイス
    private Place selectedPlace;
    // レンダリングハンドラ
    private Handler renderingHandler = new Handler();

    /** フラグ **************************/
    // ARが描画中
    private boolean isArRendering;
    // 地図がパンされている？
    private boolean isMapPanned;

    /**
     * ランナブル定義　ARレンダリング用
     */
    private Runnable renderer = new Runnable() {
        @Override
        public void run() {
            render();
            // Draws a frame and reschedules itself every 210 ms. The loop runs until stopAr
            // removes the callback.
            renderingHandler.postDelayed(this, 210);
        }
    };

    /**
     * [マップフィルター用アクションシートの行をセットアップする]
     *
     * @param actionSheetRowResourceId
     * @param filtersIndex
     */
    private void setupMapFilterActionSheetRow(final int actionSheetRowResourceId, final int filtersIndex) {
        if (actionSheet != null) {
            LinearLayout row = actionSheet.findViewById(actionSheetRowResourceId);

            // アイコン画像
            String resourceNameString = "drawable/" + filters.get(filtersIndex).getImage() + (filters.get(filtersIndex).isOn() ? "_on" : "_off");
            // getIdentifier returns 0 when no drawable named "<image>_on" or "<image>_off" exists.
            final int displayImage = getResources().getIdentifier(resourceNameString, null, getActivity().getPackageName());

            // ボタンリスナー用レイアウト
            LinearLayout button = row.findViewById(R.id.first_button);
            button.setOnClickListener(view -> {
                filters.get(filtersIndex).setOn(!filters.get(filtersIndex).isOn());
                // 切り替わる画像
                String resourceNameString1 = "drawable/" + filters.get(filtersIndex).getImage() + (filters.get(filtersIndex).isOn() ? "_on" : "_off");
                final int displayImage1 = getResources().getIdentifier(resourceNameString1, null, getActivity().getPackageName());
                // アイコンを取得して画像切り替え
                ImageView image = view.findViewById(androidx.preference.R.id.image);
                image.setImageResource(displayImage1);
                // フィルタがOnの地物をマップに表示する
                mapView.clearMarkers();
                mapView.setCanMoveCameraAfterAddMarker(false);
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
                // Only the first row's title is drawn in blue.
                titleLabel.setTextColor(Color.parseColor("#007aff"));
            }
        }
    }

    /**
     * [アクションシート非表示]
     */
    private void hideActionSheet() {
        // Hiding when nothing is shown is a no-op. Nulling the field marks the sheet as hidden.
        if (actionSheet == null) return;
        FrameLayout rootView = getActivity().findViewById(android.R.id.content);
        rootView.removeView(actionSheet);
        actionSheet = null;
    }

    /**
     * [AR利用不可アラート表示]
     */
    private void presentArUnavailableAlert() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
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
        // Hiding when no alert is shown is a no-op. Nulling the field lets the alert be shown
        // again.
        if (alert == null) return;
        FrameLayout rootView = getActivity().findViewById(android.R.id.content);
        rootView.removeView(alert);
        alert = null;
    }

    /**
     * [カメラフラグメントを追加する]
     */
    public void addCameraFragment(final int viewWidth, final int viewHeight, final int containerViewId) {

        cameraFragment = new CameraFragment();

        // リアカメラに設定
        int cameraFace = Camera.CameraInfo.CAMERA_FACING_BACK;
        Bundle arguments = new Bundle();
        arguments.putInt("cameraFacing", cameraFace);
        cameraFragment.setArguments(arguments);

        // カメラプレビューサイズ変更時リスナーセット
        cameraFragment.setOnPreviewSizeChangeListener(new CameraSurfaceView.OnPreviewSizeChangeListener()
        {
            @Override
            public Camera.Size onPreviewSizeChange(List<Camera.Size> previewSizeList)
            {
                return cameraFragment.choosePreviewSize(previewSizeList, 0, 0, viewWidth, viewHeight);
            }

            @Override
            public void onPreviewSizeChanged(Camera.Size previewSize)
            {
                // The preview's width is laid against the view's height, so the preview is treated
                // as turned 90°. It is scaled to fill the view height. For example, a 1280x720
                // preview in a 1080x1920 view gives scale 1.5 and a layout of 1080x1920.
                float scale = (float) viewHeight / previewSize.width;
                int layoutWidth = (int) (scale * previewSize.height);
                int layoutHeight = viewHeight;
                // If the scaled width is narrower than the view, the width is widened to the view.
                // The height is recomputed as scale × preview width, which is about viewHeight
                // again, so only the width changes. For example, a 1920x800 preview gives scale
                // 1.0, so 800 becomes 1080 wide and the height stays 1920.
                if (layoutWidth < viewWidth) {
                    layoutWidth = viewWidth;
                    layoutHeight = (int) (scale * previewSize.width);
                }
                cameraFragment.setLayoutBounds(layoutWidth, layoutHeight);
            }
        });

        // ピクチャサイズ変更時リスナーセット
        cameraFragment.setOnPictureSizeChangeListener(pictureSizeList -> cameraFragment.choosePictureSize(pictureSizeList, 0, 0, viewWidth, viewHeight));
        // commitAllowingStateLoss avoids an IllegalStateException after the activity state is
        // saved. The transaction may be lost if the activity is then recreated.
        getActivity().getSupportFragmentManager().beginTransaction().add(containerViewId, cameraFragment, "camera").commitAllowingStateLoss();
    }

    /**
     * [カメラフラグメントを除去する]
     */
    private void removeCameraFragment() {
        if (cameraFragment == null) return;
        // The field is not cleared here, so a later call removes the same instance again.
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
        // Only fetchHazard gets the map center. The place indicators still measure distance and
        // direction from the device location.
        if (isMapPanned) {
            LatLng centerLatLng = mapView.getCenterLatLng();
            location = new Location("map_center_location");
            location.setLatitude(centerLatLng.latitude);
            location.setLongitude(centerLatLng.longitude);
        }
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
        isArRendering = false;

        // カメラ停止
        removeCameraFragment();

        // ARコンテナから削除
        FrameLayout container = arViewContainer.findViewById(R.id.ar_subview_container);
        // The views are nulled so the next startAr builds them fresh.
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
        mapView.clearArIndicator();

        // 方角インジケータリストの後片付け
        synchronized (directionIndicatorViews) {
            for (ArDirectionIndicatorView directionIndicatorView : directionIndicatorViews) {
                container.removeView(directionIndicatorView);
            }
            // The list is replaced after its views are removed, so the next start begins empty.
            // The lock held is on the old list object.
            directionIndicatorViews = Collections.synchronizedList(new ArrayList<>());
        }

        // 場所インジケータリストの後片付け
        synchronized (placeIndicatorViews) {
            for (ArPlaceIndicatorView placeIndicatorView : placeIndicatorViews) {
                container.removeView(placeIndicatorView);
            }
            placeIndicatorViews = Collections.synchronizedList(new ArrayList<>());
        }

        // MotionManager停止
        CoreMotionManager.getInstance().stop();
    }

    /**
     * [コンパスを生成する]
     */
    private void createCompass() {
        // This must run on the main thread and silently does nothing elsewhere.
        if (!isMainThread()) return;
        compass = arViewContainer.findViewById(R.id.ar_compass_container);
        compassHomeView = compass.findViewById(R.id.ar_compass_home_indicator_container);
        compassPlaceView = compass.findViewById(R.id.ar_compass_place_indicator_container);
        compassDirectionView = compass.findViewById(R.id.ar_compass_direction);
    }

    /**
     * [北東西南のインジケータビューを生成する]
     */
    private void createDirectionIndicatorViews() {
        // This must run off the main thread and silently does nothing on it. View creation happens
        // here, and attaching the views is posted to the main thread.
        if (isMainThread()) return;
        directionIndicatorViews = Collections.synchronizedList(new ArrayList<>());

        // 北
        ArDirectionIndicatorView north = new ArDirectionIndicatorView(getActivity());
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
        // Like the direction views, this builds its views off the main thread and silently returns
        // on it.
        if (isMainThread()) return;
        placeIndicatorViews = Collections.synchronizedList(new ArrayList<>());

        // With no response cached yet, one is built from the database for the current location
        // before parsing.
        if (placeResponseString == null) {
            generatePlaceResponseStringForCurrentLocationFromDB();
        }

        PlaceResponse placeResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);
        // 地物
        for (Place place : placeResponse.getPlaces()) {
            boolean isVisible = false;
            // フィルタがOnの地物のみ表示する
            for (Filter filter : filters) {
                // The first filter whose key matches the place's annotation image decides
                // visibility. A place with no matching filter is never shown.
                if (place.getAnnotationImage().equals(filter.getKey())) {
                    isVisible = filter.isOn();
                    break;
                }
            }
            if (isVisible) {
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
                ArPlaceIndicatorView placeIndicatorView = new ArPlaceIndicatorView(MainApplication.getContext());
                placeIndicatorView.setDistance(distance);
                placeIndicatorView.setDirection(direction);
                placeIndicatorView.setPlace(place);
                placeIndicatorView.createContent();
                placeIndicatorViews.add(placeIndicatorView);
            }
        }

        // The views are attached on the main thread through the handler.
        handler.post(this::addPlaceIndicatorViews);
    }

    /**
     * [北東西南のインジケータビューをAR画面コンテナに登録する]
     */
    private void addDirectionIndicatorViews() {
        // Attaching views is only allowed on the main thread.
        if (!isMainThread()) return;

        // 基準になるViewの生成
        majorView = new ArMeasureView(getActivity());
        FrameLayout container = arViewContainer.findViewById(R.id.ar_subview_container);
        // removeView is a no-op when the view has no parent. Calling it first keeps addView from
        // failing with "child already has a parent" when the same view is added again.
        container.removeView(majorView);
        // -2 is WRAP_CONTENT for both width and height.
        container.addView(majorView, 0, new FrameLayout.LayoutParams(-2, -2));

        // 方角インジケータをARコンテナに登録
        synchronized (directionIndicatorViews) {
            for (ArDirectionIndicatorView directionIndicatorView : directionIndicatorViews) {
                container.removeView(directionIndicatorView);
                // Inserting each view at index 1 puts it just after majorView, so the final order
                // is majorView, W, S, E, N. Place views go in at index 0, behind all of these, and
                // the needle is appended last so it draws on top.
                container.addView(directionIndicatorView, 1, new FrameLayout.LayoutParams(-2, -2));
            }
        }

        // 中央針
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        // The needle is centered horizontally at the top of the container.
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
        if (!isMainThread()) return;
        // 場所インジケータをARコンテナに登録
        synchronized (placeIndicatorViews) {
            for (ArPlaceIndicatorView placeIndicatorView : placeIndicatorViews) {
                FrameLayout container = arViewContainer.findViewById(R.id.ar_subview_container);
                container.removeView(placeIndicatorView);
                container.addView(placeIndicatorView, 0, new FrameLayout.LayoutParams(-2, -2));
            }
        }
    }

    /**
     * [ARをレンダリングする]
     */
    private void render() {
        if (!isMainThread()) return;

        // 計算
        calculateValuesForRendering();
        // コンテンツ
        if (CoreMotionManager.getInstance().isRising()) {
            renderCompass();
        } else {
            renderCamera();
        }
        renderHomeArrowOnMap();
        renderIndicatorOnMap();
        renderInformation();
    }

    /**
     * [計算処理　別スレッド]
     */
    private void calculateValuesForRendering() {

        // The values are computed off the main thread, and view changes are posted back through
        // renderingHandler. The render pass that starts this thread reads the values left by
        // earlier passes.
        new Thread(() -> {
            // Home座標が有効な場合はAR座標を設定する
            if (UserDefaults.getInstance().getHomeLatitude() != -1 && UserDefaults.getInstance().getHomeLatitude() != -1) {
                // 距離と方角を取得
                if (arHomeDistance == -1) {
                    arHomeDistance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), UserDefaults.getInstance().getHomeLatitude(), UserDefaults.getInstance().getHomeLongitude(), 1);
                }
                if (arHomeDirection == -1) {
                    arHomeDirection = CoreLocationManager.direction(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), UserDefaults.getInstance().getHomeLatitude(), UserDefaults.getInstance().getHomeLongitude());
                    // 挙動がおかしくなるのでリセット
                    compassHomeIndicatorHeading = 0;
                    renderingHandler.post(() -> {
                        // 実アニメーション
                        float degree = (float) -(heading - arHomeDirection);
                        RotateAnimation animation = new RotateAnimation(0, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(0);
                        animation.setRepeatCount(0);
                        animation.setFillAfter(true);
                        compassHomeView.startAnimation(animation);
                        compassHomeIndicatorHeading = (long) degree;
                    });
                }
            } else {
                // ホーム座標が無効な場合
                arHomeDistance = -1;
                arHomeDirection = -1;
            }

            // 選択状態にある地物座標が有効な場合はAR座標を設定する
            if (mapView.getSelectedPlace() != null) {
                Place selectedPlace = mapView.getSelectedPlace();

                // 過去のPlaceとの差分チェック
                if (arOldPlace != null && arOldPlace.equals(selectedPlace)) return;
                // 距離と角度を設定する
                arPlaceDistance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(selectedPlace.getLatitude()), Double.valueOf(selectedPlace.getLongitude()), 1);
                arPlaceDirection = CoreLocationManager.direction(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(selectedPlace.getLatitude()), Double.valueOf(selectedPlace.getLongitude()));
                // 差分チェック用
                arOldPlace = selectedPlace;
                // 挙動がおかしくなるのでリセット
                compassPlaceIndicatorHeading = 0;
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
        // The threshold is checked on the raw value. For example, 950.4 gives "950" m, 999.6 gives
        // "1000" m, and 1234 gives "1.2" km. Locale.US keeps the decimal point a '.'.
        String string = String.format(Locale.US, "%.0f", distance);
        // 1000m以上は単位をKmに
        if (distance >= 1000) {
            unit = getString(R.string.ar_compass_distance_unit_km);
            string = String.format(Locale.US, "%.1f", distance / 1000);
        }
        return new Pair<>(string, unit);
    }

    /**
     * ****************************************
     *
     * @text ホームへの矢印を地図上で描画する ****************************************
     */
    private void renderHomeArrowOnMap() {
        // A distance of 10 or less clears the arrow. This also covers the -1 sentinel for an
        // invalid home.
        if (arHomeDistance <= 10.0 || arHomeDirection == -1) {
            mapView.clearArHomeArrow();
            return;
        }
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
        if (!isAdded()) return;
        // テキストを生成し描画する
        final TextView titleLabel = (TextView) arViewContainer.findViewById(R.id.ar_information_title);
        final TextView descriptionLabel = (TextView) arViewContainer.findViewById(R.id.ar_information_description);

        new Thread(() -> {
            // タイトル
            String title = getString(R.string.ar_information_default_description);
            // 説明
            String description = "";
            // ホームとの距離反映
            if (arHomeDistance >= 0) {
                Pair<String, String> distancePair = generateDistanceStringPair(arHomeDistance);
                title = getString(R.string.ar_information_home);
                description = String.format(getString(R.string.ar_information_place_distance_template), distancePair.first, distancePair.second);
            }
            // 場所との距離反映
            if (arPlaceDistance >= 0) {
                Pair<String, String> distancePair = generateDistanceStringPair(arPlaceDistance);
                Place place = mapView.getSelectedPlace();
                if (place != null) {
                    title = place.getTitle();
                    description = String.format(getString(R.string.ar_information_place_distance_template), distancePair.first, distancePair.second);
                    String altitudeDescription = "";
                    if (place.getAltitude() != null) {
                        altitudeDescription = String.format(getString(R.string.ar_information_place_elevation_template), place.getAltitude());
                    }
                    description = String.format("%s", description);
                    if (altitudeDescription.length() > 0) {
                        // When an elevation is present, it is put before the distance text.
                        description = String.format("%s %s", altitudeDescription, description);
                    }
                }
            }

            final String finalTitle = title;
            final String finalDescription = description;
            renderingHandler.post(() -> {
                // isAdded is checked again because the fragment may have been detached while the
                // worker ran. getString needs an attached fragment.
                if (!isAdded()) return;
                titleLabel.setText(finalTitle);
                // 説明がある場合はタイトルを一行・中央寄せにする
                if (finalDescription.length() > 0) {
                    titleLabel.setMaxLines(1);
                    titleLabel.setGravity(Gravity.CENTER);
                    descriptionLabel.setVisibility(View.VISIBLE);
                    descriptionLabel.setText(finalDescription);
                } else {
                    if (isAdded()) {
                        // Only the default title switches to two left-aligned lines. Other titles
                        // keep the line count and gravity set by an earlier frame.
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
        // The compass is made visible on every frame while it is being drawn. stopAr hides it
        // again.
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
        compassDirectionView.clearAnimation();
        // Each frame animates from the angle where the previous one ended to -heading. It runs 210
        // ms, the same as the renderer period, so successive frames join up. The end angle is
        // stored for the next frame.
        RotateAnimation animation = new RotateAnimation(compassDirectionHeading, -heading, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(210L);
        animation.setFillAfter(true);
        compassDirectionView.startAnimation(animation);
        compassDirectionHeading = -heading;
        Log.e(AppUtil.getTag(), "" + compassDirectionHeading);
    }
}
