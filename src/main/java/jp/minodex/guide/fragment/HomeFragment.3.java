package jp.minodex.guide.fragment;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.FeedResponse;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.google.component.Elevation;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.core.view.ViewAnimation;
import jp.minodex.core.view.ViewHeightAnimation;
import jp.minodex.guide.net.controller.HomeController;
import jp.talsaren.pref.bousai.R;

/**
 * Home screen: map, elevation, label, indicator and feed handling.
 */
public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener, CoreMotionInterface.CoreMotionUpdateListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    public enum LayoutMode {
        HOME, MAP, AR, NONE
    }

    private enum SearchMode {
        CURRENT, MAP
    }

    private enum IndicatorType {
        REGIONAL_INFO, DISASTER_INFO, MAP;
    }

    private View view;
    private LayoutMode layoutMode;
    private CoreMapView mapView;

    private String locationInformationTitle;
    private String elevationStringFormat;
    private String labelResponseString;
    private LabelResponse labelResponse;
    private boolean hasElevation;
    private boolean hasLabel;

    private boolean isMapPanned;
    private boolean hasAEDPlaces;
    private boolean hasYellowPlaces;
    private String placeResponseString;
    private boolean hasPlaces;

    private boolean didLayoutMapDetail;
    private double elevation;
    private String elevationResponseString;
    private TextView elevationView;

    private boolean elevationIsGoogle;
    private int containerHeight = 0;
    private View informationViewContainer;

    private static long FEED_DURATION = 6000L;
    private Timer feedTimer;
    private boolean didTranslateFeed;
    private int feedFirstIndex = -1;
    private int feedSecondIndex = -1;
    private LinearLayout feedFirstView;
    private LinearLayout feedSecondView;
    private FeedResponse feedResponse;
    private FeedResponse feedResponseTranslated;

    private List<String> stringsForTranslatedFeedFirst;
    private List<String> stringsForTranslatedFeedSecond;
    private SearchMode searchMode = SearchMode.CURRENT;

    private HomeController controller;

    private int trialCountForAED = 0;

    private void fetchYellowPlaces () {
        if (controller == null || mapView.getCenterLatLng() == null) {
            return;
        }
        Location location = new Location("map_center_location");
        location.setLatitude(mapView.getCenterLatLng().latitude);
        location.setLongitude(mapView.getCenterLatLng().longitude);
        if (searchMode == SearchMode.CURRENT && CoreLocationManager.getInstance().hasLocation()) {
            location = CoreLocationManager.getInstance().getLocation();
        }
        // The first fetch, with no stored place response, uses the flag form. Later fetches pass
        // the string argument instead.
        if (placeResponseString == null) {
            controller.getPlaceFetcher().fetch(location, true);
        } else {
            controller.getPlaceFetcher().fetch(location, false, "6");
        }
    }

    private void fetchAEDPlaces () {
        if (controller == null || mapView.getCenterLatLng() == null) {
            return;
        }
        // Defaults to the map center. In CURRENT mode the device location replaces it when one is
        // known.
        Location location = new Location("map_center_location");
        location.setLatitude(mapView.getCenterLatLng().latitude);
        location.setLongitude(mapView.getCenterLatLng().longitude);
        if (searchMode == SearchMode.CURRENT && CoreLocationManager.getInstance().hasLocation()) {
            location = CoreLocationManager.getInstance().getLocation();
        }
        // Retry a few times while no valid location is available yet.
        if (location.getLatitude() <= 0 || location.getLongitude() <= 0) {
            if (trialCountForAED < 5) {
                handler.postDelayed(() -> {
                    fetchAEDPlaces();
                    ++ trialCountForAED;
                }, 310);
            } else {
                trialCountForAED = 0;
            }
            return;
        }
        if (placeResponseString == null) {
            controller.getPlaceFetcher().fetch(location, true);
        } else {
            controller.getPlaceFetcher().fetch(location, false, "9");
        }
    }

    /**
     * hasElevation is set before parsing, so it stays true even when the response cannot be
     * parsed.
     */
    public void setElevation (String elevationResponseString, boolean isGoogle) {
        hasElevation = true;
        this.elevationResponseString = elevationResponseString;
        this.elevationIsGoogle = isGoogle;
        elevationView = view.findViewById(R.id.elevation_view);
        if (elevationIsGoogle) {
            ElevationResponse elevationResponse = new Gson().fromJson(this.elevationResponseString, ElevationResponse.class);
            // A missing or empty Google result hides the view and returns early, skipping the
            // place refresh below.
            if (elevationResponse == null || elevationResponse.getResults() == null || elevationResponse.getResults().size() <= 0) {
                elevationView.setVisibility(View.GONE);
                return;
            }
            try {
                // Only the first Google result is used.
                elevation = Double.valueOf( ( ( Elevation ) elevationResponse.getResults().toArray()[0] ).getElevation() );
                // Locale.US keeps the decimal point as '.' whatever the device locale is.
                elevationView.setText(String.format(Locale.US, elevationStringFormat, elevation));
                elevationView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
        } else {
            try {
                GSIElevationResponse elevationResponse = new Gson().fromJson(this.elevationResponseString, GSIElevationResponse.class);
                elevation = Double.valueOf(elevationResponse.getElevation());
                elevationView.setText(String.format(Locale.US, elevationStringFormat, elevation));
                elevationView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
        }
        // Re-applies place data that arrived before the elevation, so places are laid out again
        // with the new value.
        if (elevation != -1 && this.hasPlaces && this.placeResponseString != null) {
            setPlaces(this.placeResponseString);
        }
    }

    /**
     * hasLabel is set even when parsing yields null. setupLabels then hides both buttons.
     */
    public void setLabel (String response) {
        hasLabel = true;
        this.labelResponseString = response;
        this.labelResponse = new Gson().fromJson(this.labelResponseString, LabelResponse.class);
        setupMapSubview();
    }

    private void setupLabels () {
        View mapContainer = view.findViewById(R.id.map_container);
        ImageButton buttonWeather = mapContainer.findViewById(R.id.map_button_weather);
        ImageButton buttonAlert = mapContainer.findViewById(R.id.map_button_l_alert);
        // With no label response, both buttons are hidden. With empty lists, their visibility is
        // left unchanged.
        if (labelResponse == null) {
            buttonAlert.setVisibility(View.GONE);
            buttonWeather.setVisibility(View.GONE);
        } else {
            if (labelResponse.getCommons().size() > 0) {
                Commons commons = (Commons) labelResponse.getCommons().toArray()[0];
                // The drawable name is built from the feed level, e.g. level 3 gives
                // "map_button_l_alert_3".
                buttonAlert.setImageResource(
                        getResources().getIdentifier("map_button_l_alert_" + commons.getFeed_level(), "drawable", getActivity().getPackageName())
                );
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
                    // Allows the commit after state is saved, at the cost of possibly losing the
                    // transaction on restore.
                    ft.commitAllowingStateLoss();
                });
                buttonAlert.setVisibility(View.VISIBLE);
            }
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

    @Override
    public void onPan() {
        if (layoutMode == LayoutMode.HOME) { Log.e(AppUtil.getTag(), "HOME"); }
        if (layoutMode == LayoutMode.MAP) { Log.e(AppUtil.getTag(), "MAP"); }
        if (layoutMode == LayoutMode.AR) { Log.e(AppUtil.getTag(), "AR"); }
        if (didLayoutMapDetail) { Log.e(AppUtil.getTag(), "didLayoutMapDetail is true."); }
        // Panning acts only in MAP mode.
        if (layoutMode == LayoutMode.MAP) {
            // The label buttons are hidden and the center marker is shown once the map detail
            // layout exists.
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
                    View navigation = view.findViewById(jp.minodex.java.ui.R.id.navigation);
                    View rightButton = navigation.findViewById(R.id.right_button);
                    rightButton.setOnClickListener(view -> presentMapSearchAgainActionSheet());
                    TextView titleView = rightButton.findViewById(androidx.media.R.id.title);
                    titleView.setBackgroundResource(R.drawable.bg_rounded_button_blue);
                }
            }
            // After a pan, texts refer to the map location instead of the current location.
            locationInformationTitle = getString(R.string.map_information_title_map_location);
            elevationStringFormat = getString(R.string.map_elevation_map_location_template);
            this.isMapPanned = true;
            // Marks both place kinds as not loaded for the new map position.
            this.hasYellowPlaces = false;
            this.hasAEDPlaces = false;
            presentHazardZoomMessageIfNeeded();
        }
    }

    @Override
    public void onClick() {
        // A tap only expands HOME into MAP. Other modes ignore it.
        if (layoutMode == LayoutMode.HOME) {
            AppUtil.gaiSend(getActivity(), "トップ：マップ拡大");
            layoutMode = LayoutMode.MAP;
            setupLayout();
        }
    }

    private void presentContainer (Animation.AnimationListener listener) {
        ViewHeightAnimation animation = new ViewHeightAnimation(informationViewContainer, 0, containerHeight);
        animation.setDuration(100);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    private void hideContainer (Animation.AnimationListener listener) {
        // Stores the current height so presentContainer can restore it. Before any hide,
        // containerHeight is 0, and presenting animates 0 to 0.
        containerHeight = informationViewContainer.getLayoutParams().height;
        ViewHeightAnimation animation = new ViewHeightAnimation(informationViewContainer, containerHeight, 0);
        animation.setDuration(100);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Returns null when the view is not created or the layout is missing. Every caller checks for
     * null.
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

    public void setFeed (String response) {
        try {
            // Clears any earlier translation so stale translated strings are not shown against the
            // new feed.
            didTranslateFeed = false;
            stringsForTranslatedFeedFirst = null;
            stringsForTranslatedFeedSecond = null;
            // Any parse failure, including a null response that leaves feedResponse null, is
            // caught below and only logged. In that case the feed is not restarted.
            String feedNoDataJson = AppUtil.loadTextAsset("feed_no_data.json", AppConfig.getInstance().getMainActivity());
            FeedResponse noDataFeedResponse = new Gson().fromJson(feedNoDataJson, FeedResponse.class);
            // Parsed twice so the "no data" substitution below changes feedResponse only, never
            // feedResponseTranslated.
            feedResponse = new Gson().fromJson(response, FeedResponse.class);
            feedResponseTranslated = new Gson().fromJson(response, FeedResponse.class);
            // Empty feeds are replaced by the bundled "no data" entries.
            if (feedResponse.getFirst() != null && feedResponse.getFirst().isEmpty()) {
                feedResponse.setFirst(noDataFeedResponse.getFirst());
            }
            if (feedResponse.getSecond() != null && feedResponse.getSecond().isEmpty()) {
                feedResponse.setSecond(noDataFeedResponse.getSecond());
            }
            setupTranslationButton();
            startFeed();
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }

    private void stopFeed () {
        if (feedTimer != null) {
            // purge drops cancelled tasks from the queue, and cancel stops any future runs. The
            // field keeps the cancelled timer.
            feedTimer.purge();
            feedTimer.cancel();
        }
    }

    private void startFeed () {
        // Does nothing before the view exists. setFeed still keeps the parsed data.
        if (view == null) { return; }
        feedFirstView = ( (FrameLayout) view.findViewById(R.id.regional_info_view) ).findViewById(R.id.content_view);
        feedSecondView = ( (FrameLayout) view.findViewById(R.id.disaster_info_view) ).findViewById(R.id.content_view);
        standbyContent();
    }

    private void standbyContent () {
        standbyContent(true, feedFirstIndex, feedFirstView);
        standbyContent(false, feedSecondIndex, feedSecondView);
    }

    /**
     * Shows the next item of one feed cell and schedules the rotation after it. Both cells share
     * the single feedTimer, so each call first cancels whatever rotation is pending. The cycle is:
     * fade in, wait FEED_DURATION (6000 ms), fade out, then standbyContent() advances both cells.
     */
    private void standbyContent (boolean isFirst, int currentIndex, View cell) {
        if (feedTimer != null) {
            feedTimer.purge();
            feedTimer.cancel();
        }
        List<Commons> commonsList = (List< Commons >)feedResponse.getFirst();
        List<String> strings = stringsForTranslatedFeedFirst;
        if (!isFirst) {
            commonsList = (List< Commons >)feedResponse.getSecond();
            strings = stringsForTranslatedFeedSecond;
        }
        // Advances and wraps the index. Indices start at -1, so the first call shows item 0. With
        // 3 items and currentIndex 2, index 3 > 2 wraps to 0. The wrap also keeps a stale index in
        // range after setFeed loads a shorter list.
        int index = currentIndex + 1;
        if (index > commonsList.size() - 1) {
            index = 0;
        }
        final Commons commons;
        if (isFirst) { feedFirstIndex = index; commons = commonsList.get(index); }
        else { feedSecondIndex = index; commons = commonsList.get(index); }
        TextView titleView = cell.findViewById(androidx.media.R.id.text);
        TextView detailView = cell.findViewById(R.id.detail);
        ImageView accessoryView = cell.findViewById(R.id.accessory_disclosure_indicator);
        ImageView levelView = cell.findViewById(R.id.feed_level);
        levelView.setVisibility(View.GONE);
        // Returns before the click listener and the animation are set, so this cell starts no
        // timer of its own.
        if (commons.getCommons_category() != null && commons.getCommons_category().equals("NoData")) {
            titleView.setText(getString(R.string.commons_no_data_title));
            detailView.setText(getString(R.string.commons_no_data_body));
            accessoryView.setVisibility(View.INVISIBLE);
            return;
        }

        // When didTranslateFeed is true, the title comes from strings at index and the detail from
        // index + 1. The translated list must therefore hold at least index + 2 entries.
        titleView.setText(this.didTranslateFeed ? strings.get(index) : (commons.getPn_title() != null ? commons.getPn_title() : ""));
        detailView.setText(didTranslateFeed ? strings.get(index + 1) : (commons.getPn_body() != null ? commons.getPn_body() : ""));
        if (commons.getCommons_category() != null && commons.getFeed_level() != null) {
            // The negative start value stays only when the category matches neither branch.
            // getIdentifier returns 0 for a missing drawable, so the > 0 test below covers both
            // cases.
            int imageResourceID = -999999;
            if (commons.getCommons_category().equals("EvacuationOrder")) {
                imageResourceID = getResources().getIdentifier("feed_commons_l_alert_" + commons.getFeed_level(), "drawable", getActivity().getPackageName());
            }
            if (commons.getCommons_category().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
                imageResourceID = getResources().getIdentifier("feed_commons_jmx_" + commons.getFeed_level(), "drawable", getActivity().getPackageName());
            }
            if (imageResourceID > 0) {
                levelView.setVisibility(View.VISIBLE);
                levelView.setImageResource(imageResourceID);
            }
        }
        // This runs after the level icon is set, so an attachment icon replaces any level icon.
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
        ViewAnimation.transitionCrossDissolveIn(getActivity(), cell, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // TimerTask runs on the Timer's own thread, so the view work is posted through
                // handler.
                feedTimer = new Timer();
                feedTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(() -> {
                            // The fragment may have been detached during the wait; without an
                            // activity the animation cannot run.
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
     * Created with the fragment, so posts run on the looper of the thread that constructed it.
     */
    private Handler handler = new Handler();
}
