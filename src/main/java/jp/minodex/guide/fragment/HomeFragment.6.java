package jp.minodex.guide.fragment;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.guide.view.ArDirectionIndicatorView;
import jp.minodex.guide.view.ArIndicatorView;
import jp.minodex.guide.view.ArMeasureView;
import jp.minodex.guide.view.ArPlaceIndicatorView;
import jp.talsaren.pref.bousai.R;
import org.json.JSONObject;

public class HomeFragment extends Fragment
        implements
            CoreMapView.OnMapEventListener,
            CoreMotionInterface.CoreMotionUpdateListener,
            OnMapReadyCallback,
            GoogleMap.OnMapLoadedCallback {

    /**
     * Shared by the compass rotation and the render loop's repost interval, so each rotation lasts
     * exactly one frame and ends as the next one begins.
     */
    private static final long ANIMATION_DURATION = 210;

    public enum LayoutMode {
        HOME, MAP, AR, NONE
    }

    private Handler handler = new Handler();

    // ヘルプ表示ビュー
    private FrameLayout help;

    // Layout view
    private View view;

    private LayoutMode layoutMode;

    private long compassPlaceIndicatorHeading, compassHomeIndicatorHeading;

    private List<ArPlaceIndicatorView> placeIndicatorViews = Collections
            .synchronizedList(new ArrayList<>());
    private List<ArDirectionIndicatorView> directionIndicatorViews = Collections
            .synchronizedList(new ArrayList<>());

    List<Filter> filters = AppConfig.getInstance().defaultFilters();
    List<Filter> filterBackup;

    // 主表示の計測ビュー
    private ArMeasureView majorView;

    // AR 管理
    private FrameLayout arViewContainer, compass, compassHomeView, compassPlaceView;
    /**
     * -1 means "not known". Every reader tests >= 0 before using these four values.
     */
    private double arHomeDistance = -1;
    private double arHomeDirection = -1;
    private double arPlaceDistance = -1;
    private double arPlaceDirection = -1;

    private Display display;

    private boolean hasAEDPlaces = false;

    private boolean hasYellowPlaces = false;

    private long heading;

    private Handler renderingHandler = new Handler();

    private boolean isArRendering;

    /**
     * Runs render() and then reposts itself every ANIMATION_DURATION ms until its callbacks are
     * removed from renderingHandler.
     */
    private Runnable renderer = new Runnable() {

        @Override
        public void run() {

            HomeFragment.this.render();
            HomeFragment.this.renderingHandler.postDelayed(this, ANIMATION_DURATION);
        }
    };

    // コンパス管理
    private void renderCompassIndicatorViews() {

        // アニメーション停止
        compassHomeView.clearAnimation();
        compassPlaceView.clearAnimation();

        // いったん非表示
        compassHomeView.setVisibility(View.GONE);
        for (int i = 0; i < compassHomeView.getChildCount(); i++)
            compassHomeView.getChildAt(i).setVisibility(View.INVISIBLE);

        // 自宅がある場合
        if (arHomeDirection >= 0) {

            // Rotation is the target bearing minus the heading. For example, heading 30 and home
            // at 90 turn the arrow +60.
            final float toDegrees = (float) -(heading - arHomeDirection);

            final RotateAnimation rotateAnimation = new RotateAnimation(
                    compassHomeIndicatorHeading, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(ANIMATION_DURATION);
            rotateAnimation.setFillAfter(true);

            // Stores the end angle, truncated to whole degrees, so the next animation starts where
            // this one stopped. setFillAfter keeps the view there between frames.
            compassHomeIndicatorHeading = (long) toDegrees;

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

            float toDegrees = (float) -(heading - arPlaceDirection);

            final RotateAnimation rotateAnimation = new RotateAnimation(
                    compassPlaceIndicatorHeading, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(ANIMATION_DURATION);
            rotateAnimation.setFillAfter(true);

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

        new Thread(() -> {

            String resultTitle = "";
            String resultValue = "";
            String resultUnit = "";

            // When both distances are set, the place distance below overwrites the home one. If
            // neither is set, all three texts are cleared to empty.
            if (arHomeDistance >= 0) {

                // 距離設定
                Pair<String, String> pair = generateDistanceStringPair(arHomeDistance);
                resultTitle = getString(R.string.ar_compass_distance_title);
                resultValue = pair.first;
                resultUnit = pair.second;
            }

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

            // Text views are only touched back on the handler's thread, never from the worker
            // thread.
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

        // Iterating a synchronizedList requires holding its lock, or a concurrent add or remove
        // can throw ConcurrentModificationException.
        synchronized (directionIndicatorViews) {
            for (ArDirectionIndicatorView arIndicatorView : directionIndicatorViews)
                renderIndicatorView(arIndicatorView, heading);
        }

        // Place view
        synchronized (placeIndicatorViews) {
            for (ArPlaceIndicatorView placeIndicatorView : placeIndicatorViews)
                renderIndicatorView(placeIndicatorView, heading);
        }
    }

    private void renderIndicatorView(final ArIndicatorView arIndicatorView, final long heading) {

        // View positions are only changed on the main thread. Calls from other threads are dropped
        // rather than posted.
        if (!isMainThread())
            return;

        long h = heading;
        float p = (float) arIndicatorView.getDirection();

        // 0度/360度の境目をまたぐ場合は方位を補正する
        if (0 <= h && h <= 18.9F && 341.1F <= p)
            h += 360;
        if (341.1F <= h && p <= 18.9F)
            h -= 360;

        // The offset is -(h - p) * width / 37.8, so 37.8 degrees of heading span the full display
        // width. It is then shifted to centre the content inside the view. For example, width 1080
        // and h - p = 10 give about -285.7 px before centring.
        double degree = (h - p) * display.getWidth();
        degree /= 37.8;
        degree *= -1;
        degree -= arIndicatorView.getContentWidth() / 2.0;
        degree += ((double) arIndicatorView.getWidth()) / 2.0;

        if (arIndicatorView instanceof ArPlaceIndicatorView) {

            ArPlaceIndicatorView v = (ArPlaceIndicatorView) arIndicatorView;

            if (v.getPlace().getTitle().equals("旧元町小学校"))
                Log.e(AppUtil.getTag(), "{ " + degree + ", " + h + ", " + heading + ", "
                        + display.getWidth() + ", " + arIndicatorView.getWidth() + ", "
                        + arIndicatorView.getContentWidth() + "}");
        }

        arIndicatorView.setPositionX((float) degree);
    }

    @Override
    public void onUpdate(float[] orientation, float[] sensorValues) {

        // Heading is only tracked in AR mode. hasOrientationSensor() selects sensorValues[0] as
        // is; otherwise orientation[0] is taken as radians and converted to degrees.
        if (layoutMode == LayoutMode.AR) {

            heading = CoreMotionManager.getInstance().hasOrientationSensor()
                    ? Math.round(sensorValues[0])
                    : Math.round(Math.toDegrees(orientation[0]));

            // The flag is set after the first run, so sensor updates start the loop once instead
            // of stacking extra self-reposting callbacks.
            if (!isArRendering) {

                renderer.run();
                isArRendering = true;
            }
        }
    }

    /**
     * With no activity or looper to compare against, this reports true so that callers still
     * proceed.
     */
    private boolean isMainThread() {

        if (Thread.currentThread() == null || getActivity() == null
                || getActivity().getMainLooper() == null
                || getActivity().getMainLooper().getThread() == null)
            return true;
        return Thread.currentThread().equals(getActivity().getMainLooper().getThread());
    }

    private void fetchHazard(Location location) {

        try {
            final GeoJSONObject result = GeoJSON
                    .parse(HttpClient.getString(URLStringFactory.URLForHazard(new LatLng(
                            location.getLatitude(), location.getLongitude()))));

            // Only a FeatureCollection is processed. Any other GeoJSON type leaves the AR hazard
            // panel unchanged.
            if (result instanceof FeatureCollection == false)
                return;

            final JSONObject json = result.toJSON();
            final GeoJsonLayer layer = new GeoJsonLayer(null, json);

            if (layer.getFeatures() == null)
                return;

            final List<GeoJsonFeature> features = Lists.newArrayList(layer.getFeatures());

            final List<HazardInformation> informations = new ArrayList<>();

            // Each helper returns the index of its category's top-rank feature, or -1 when there
            // is none. At most one entry per category is added, in this order.
            int index = this.getHazardMaxRankIndexForSteepTerrain(features);
            if (index != -1)
                informations.add(new HazardInformation(features.get(index)));

            index = getHazardMaxRankIndexForSediment(features);
            if (index != -1)
                informations.add(new HazardInformation(features.get(index)));

            index = getHazardMaxRankIndexForLandslide(features);
            if (index != -1)
                informations.add(new HazardInformation(features.get(index)));

            index = getHazardMaxRankIndexForInundation(features);
            if (index != -1)
                informations.add(new HazardInformation(features.get(index)));

            // Only the first inundation entry that has a colour string is shown. The other
            // categories are collected but not displayed here.
            for (HazardInformation information : informations)
                if (information.getType().equals("inundation")
                        && information.getColorString() != null) {

                    Log.e(AppUtil.getTag(),
                            "fetchHazard: " + information.getColorString());

                    String name = "kihoku_ar_inundation_" + information.getColorString();

                    // getIdentifier returns 0 when no drawable matches the built name.
                    final int id = getResources().getIdentifier(name, "drawable",
                            getActivity().getPackageName());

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

            // Every failure, network and parsing included, is logged and swallowed. The panel then
            // keeps its previous content.
            Log.e(AppUtil.getTag(), "fetchHazard: ", ex);
        }
    }

    public void toggleAED() {

        hasYellowPlaces = false;

        hasAEDPlaces = false;

        // The backup is taken before the filters change, so restoreFilters can bring back the
        // prior on/off states.
        backupFilters();

        // Leaves only the filter with id 9 switched on.
        for (final Filter filter : filters)
            filter.setOn(filter.getId() == 9);

        fetchAEDPlaces();
    }

    private void restoreFilters() {

        if (filterBackup == null)
            return;

        // Rebuilds from copies so that later setOn calls on filters never alter the saved state.
        // Clearing the backup makes a second restore a no-op.
        filters = new ArrayList<>(filterBackup.size());

        for (final Filter filterOriginal : filterBackup) {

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

        // Each call replaces any earlier backup. Copies are field by field, so the backup holds no
        // reference to the live Filter objects.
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
     * Also true when no filter is on at all, or when the list is empty.
     */
    private boolean isAEDOnly() {

        for (final Filter filter : filters) {

            if (filter.isOn() && filter.getId() != 9)
                return false;
        }

        return true;
    }

    private void presentPreference() {

        AppUtil.gaiSend(getActivity(), "トップ：各種設定");

        Bundle args = new Bundle();
        args.putString("navigation_back_text",
                getString(R.string.navigation_back_button_label));

        PreferenceFragment fragment = new PreferenceFragment();
        fragment.setArguments(args);

        ((BaseContainerFragment) getParentFragment()).pushFragment(fragment, true);
    }

    private void presentHelp() {

        AppUtil.gaiSend(getActivity(), "トップ：ヘルプ画面");

        // Inflated with no parent and added over the activity's content view, so it covers the
        // whole screen rather than only this fragment.
        help = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.home_help, null);

        final Gallery gallery = help.findViewById(R.id.gallery);
        ImageButton close = help.findViewById(R.id.close_button);
        final ImageButton prev = help.findViewById(R.id.prev_button);
        final ImageButton next = help.findViewById(R.id.next_button);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                prev.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);

                // Position 3 is treated as the last page, so the adapter is expected to hold four
                // items. Prev and next are hidden at either end.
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

            gallery.setSelection(gallery.getSelectedItemPosition() - 1, true);
        });

        next.setOnClickListener(v -> {

            gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
        });

        gallery.setSpacing(4);
        gallery.setAdapter(new HelpAdapter(getActivity()));

        ((FrameLayout) getActivity().findViewById(android.R.id.content)).addView(help);
    }

    private void hideHelp() {

        if (help == null)
            return;

        ((FrameLayout) getActivity().findViewById(android.R.id.content)).removeView(help);
        // Clearing the reference makes repeated hideHelp calls no-ops.
        help = null;
    }
}
