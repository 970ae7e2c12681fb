/*
 * Shows a map screen with either one place passed in the arguments or the places fetched through
 * PlaceMapController for a list item or for the map center. The public setters setPlaces,
 * addYellowPlaces, addAEDPlaces, setElevation and setLabel take result JSON and cache it with
 * arrival flags, so later results can merge with or re-apply earlier ones. Fragment lifecycle
 * calls are forwarded to the map view, and a pan clears the cached places and re-checks the hazard
 * overlay's zoom range. An information sheet fetches place count, elevation, place name, alerts
 * and hazard GeoJSON on worker threads and posts each result through the shared handler.
 */
package jp.minodex.guide.fragment;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.google.component.Elevation;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.json.minodex.Section;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.list.item.GeographyItem;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;
import jp.minodex.guide.net.controller.PlaceMapController;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.json.JSONObject;

/**
 * Of the map view's listener events only onPan does work here. Of the two Google Maps callbacks,
 * onMapReady hands the GoogleMap to the map view and restores the bundled place, while onMapLoaded
 * only logs.
 */
public class PlaceMapFragment
extends CoreFragment
implements CoreMapView.OnMapEventListener,
           OnMapReadyCallback,
           GoogleMap.OnMapLoadedCallback
{
    private static final String TAG = "PlaceMapFragment";

    /**
     * Built in onCreateView around this fragment. onResume, the search-again button, the AED fetch
     * and presentTraffic all start their requests through it or through its place fetcher.
     */
    private PlaceMapController controller;
    private CoreMapView mapView;
    private TextView elevationView;
    /**
     * Raw JSON of the most recent place response, kept so that merges and setElevation can rebuild
     * the markers. Null means nothing is cached. That is the state after a pan, a traffic toggle
     * or a bundled place, and in that state addYellowPlaces and addAEDPlaces take the incoming
     * JSON as the whole response.
     */
    private String placeResponseString;
    private String elevationResponseString;
    private boolean elevationIsGoogle;
    /**
     * Passed to addMarkers with each place list. The search-again button resets it to -1.0, and
     * setElevation skips re-applying places while it holds that value.
     */
    private double elevation;

    /**
     * Kept across view creations so that setupMapSubview can re-apply a label from an earlier
     * setLabel call to the buttons of a newly inflated view.
     */
    private String labelResponseString;

    /**
     * Set from the arguments, or by setPlaces when a response holds exactly one place. While it is
     * set, onResume centers the map on it and starts no list fetch.
     */
    private Place place;

    /**
     * Captured in onPause from the map view. The delayed task in setupLayout reads it when the
     * view is rebuilt, so the open callout comes back after the user returns to this screen.
     */
    private Place selectedPlace;
    private String navigationBackText;

    /**
     * hasPlaces, hasElevation and hasLabel record that each kind of result has arrived. The
     * search-again button clears all five flags before a new fetch, and only the first three have
     * public getters and setters.
     */
    private boolean hasPlaces;

    private boolean hasElevation;

    private boolean hasLabel;

    /**
     * hasYellowPlaces and hasAEDPlaces mark that extra sections were merged into the cached
     * response. onPan clears both along with the cache, and setPlaces starts an AED fetch only
     * while hasAEDPlaces is false.
     */
    private boolean hasYellowPlaces;

    private boolean hasAEDPlaces;

    private LabelResponse labelResponse;

    private GeographyItem item;

    /**
     * Bound to the looper of the thread that creates the fragment. The information sheet's worker
     * threads and the traffic callback post their view work here, and setupLayout schedules the
     * callout restore on it.
     */
    private Handler handler = new Handler();

    /**
     * Current filter states. setPlaces checks the entry at index 7 and passes the whole list to
     * addMarkers.
     */
    private List<Filter> filters = AppConfig.getInstance().defaultFilters();

    private List<Filter> filterBackup = AppConfig.getInstance().defaultFilters();

    /**
     * The overlay currently placed over the activity content. hideActionSheet removes it and sets
     * the field back to null.
     */
    private LinearLayout actionSheet;

    private ImageButton hazardButton = null;

    private GeoJsonLayer hazardLayer = null;

    /**
     * Shown when the camera zoom is outside the hazard overlay's range. The null checks in the
     * show and hide helpers cover calls made before setupMapSubview has found it.
     */
    private LinearLayout zoomMessageForHazard = null;


    @Override
    public void onCreate(
        Bundle savedInstanceState
        )
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view kept from an earlier creation is detached from its old parent. A fresh view is
        // still inflated below, so the old one is only released.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // Inflated without a parent, because the fragment framework attaches the returned
            // view. Any exception in this block is printed and null is returned, and the fragment
            // then has no view.
            view = inflater.inflate(R.layout.place_map_fragment, null);
            controller = new PlaceMapController(this);
            if (view != null) {
                // Initializes the Maps SDK before the map view's own onCreate. getMapAsync later
                // delivers the map to onMapReady on this fragment.
                MapsInitializer.initialize(this.getActivity());
                mapView = (CoreMapView) view.findViewById(R.id.map);
                mapView.onCreate(savedInstanceState);
                mapView.setFragment(this);
                mapView.getMapAsync(this);
                if (getArguments() != null) {
                    // Arguments may carry a list item, a place or both. They must be read before
                    // setupLayout, because setupNavigation uses item and place for the title.
                    item = (GeographyItem) getArguments().getParcelable("item");

                    place = getArguments().getParcelable("place");
                    navigationBackText = getArguments().getString("navigation_back_text");
                }

                setupLayout();
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        if (mapView != null) {
            if (mapView.getMap() != null) {
                // Installs a listener that removes itself on the first camera change. It is
                // skipped when the map is not ready yet, and onMapReady installs the same one in
                // that case.
                mapView.getMap().setOnCameraChangeListener(
                    cameraPosition -> mapView.getMap().setOnCameraChangeListener(null)
                    );
            }
            // A bundled place centers the map on its coordinates, which are parsed with
            // Double.valueOf, and then adds its marker. setupBundledPlace returns early once
            // markers exist, so whichever of onResume and onMapReady runs second adds no
            // duplicate.
            if (place != null) {
                LatLng lng = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
                mapView.initializeMap(lng);
                setupBundledPlace();
            } else {
                mapView.initializeMap();
            }
            mapView.onResume();
        }
        // A list item with no bundled place triggers a fetch on every resume. With a place, the
        // single marker replaces the list.
        if ((item != null) && (place == null)) {
            controller.fetch(item);
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if (mapView != null) {
            // Cleared first so that a selection from an earlier pause is not restored when nothing
            // is selected now.
            selectedPlace = null;
            if (mapView.getSelectedPlace() != null) {
                selectedPlace = mapView.getSelectedPlace();
            }
            if (mapView.getMap() != null) {
                // The my-location layer is turned off only when a location permission is granted,
                // where 0 is PackageManager.PERMISSION_GRANTED. setMyLocationEnabled throws a
                // SecurityException when neither permission is held.
                if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == 0) || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == 0)) {
                    mapView.getMap().setMyLocationEnabled(false);
                }
            }
            mapView.onPause();
        }
    }


    @Override
    public void onDestroy()
    {
        // The map view relies on receiving each lifecycle call. onResume, onPause and onLowMemory
        // forward theirs in the same way.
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


    @Override
    public void onMapReady(GoogleMap map) {
        // Stores the map before anything calls getMap. It then adds the bundled marker, which
        // onResume could not add while the map was still missing.
        mapView.setMap(map);
        mapView.getMap().setOnCameraChangeListener(
            cameraPosition -> mapView.getMap().setOnCameraChangeListener(null)
            );
        setupBundledPlace();
    }


    @Override
    public void onMapLoaded() {
        Log.e("MapView", "onMapLoaded: ");
    }


    private void setupLayout()
    {
        setupNavigation();
        setupMapSubview();
        // Restores the selection saved in onPause 310 ms later, on the handler. This only matters
        // when the view is rebuilt after a pause; with no saved selection the task does nothing.
        handler.postDelayed(
            () -> {
                Log.e(AppUtil.getTag(), "selectedPlace is " + (selectedPlace == null ? "null." : "not null."));
                if (selectedPlace != null) {
                    mapView.setSelectedPlace(selectedPlace);
                    mapView.presentSelectedCallout();
                }
            },
            310
            );
    }


    private void setupNavigation()
    {
        LinearLayout navigation = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);

        View titleView = navigation.findViewById(R.id.navigation_title);
        // Title precedence runs from the default label, to the bundled place's title, to the
        // item's title. An item therefore wins when both are given.
        navigationTitleText = getString(R.string.place_initial_title_label);
        if (place != null) {
            navigationTitleText = place.getTitle();
        }
        if (item != null) {
            navigationTitleText = item.getTitle();
        }
        ((TextView) titleView.findViewById(R.id.title)).setText(navigationTitleText);

        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView) leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        TextView textView = (TextView) leftButton.findViewById(R.id.title);
        // The back text is used only when it is shorter than 6 characters. For example, a
        // 4-character text is shown, while an 8-character one falls back to the default back
        // label.
        if ((navigationBackText != null) && (navigationBackText.length() < 6)) {
            textView.setText(navigationBackText);
        } else {
            textView.setText(getString(R.string.navigation_back_button_label));
        }
        leftButton.setOnClickListener(
            v -> AppConfig.getInstance().getMainActivity().onBackPressed());

        View rightButton = navigation.findViewById(R.id.right_button);
        rightButton.setOnClickListener(
            v -> {
                // Searches again at the map center rather than the device location. All five flags
                // are cleared, so setPlaces fetches AED places again when that filter is on, and
                // elevation is reset to -1.0 so setElevation holds off re-applying places until a
                // new value arrives.
                LatLng latLng = mapView.getCenterLatLng();
                Location location = new Location("map_center_location");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                hasPlaces = false;
                hasElevation = false;
                hasLabel = false;
                hasYellowPlaces = false;
                hasAEDPlaces = false;
                elevation = -1.0;
                controller.fetch(location);
            }
            );
        textView = (TextView) rightButton.findViewById(R.id.title);
        textView.setText(getString(R.string.navigation_search_again_button_label));
    }


    private void setupMapSubview()
    {
        mapView.setListener(this);

        elevationView = (TextView) view.findViewById(R.id.elevation_view);

        View homeContainer = view.findViewById(R.id.home_container);
        View mapContainer = view.findViewById(R.id.map_container);
        View arContainer = view.findViewById(R.id.ar_container);
        // Of the three containers only the map one is shown. The AR button is hidden, and the
        // hazard zoom message stays hidden until a pan re-checks the zoom.
        homeContainer.setVisibility(View.GONE);
        mapContainer.setVisibility(View.VISIBLE);
        arContainer.setVisibility(View.GONE);

        ((ImageButton) mapContainer.findViewById(R.id.map_button_tile)).setOnClickListener(
            v -> presentMapTileActionSheet());
        ((ImageButton) mapContainer.findViewById(R.id.map_button_filter)).setOnClickListener(
            v -> presentMapFilterActionSheet());
        hazardButton = (ImageButton) mapContainer.findViewById(R.id.map_button_hazard);
        hazardButton.setOnClickListener(
            v -> presentHazardActionSheet());
        zoomMessageForHazard = (LinearLayout) mapContainer.findViewById(R.id.map_zoom_message_for_hazard);
        zoomMessageForHazard.setVisibility(View.GONE);
        ((ImageButton) mapContainer.findViewById(R.id.map_button_ar)).setVisibility(View.GONE);
        ((ImageButton) mapContainer.findViewById(R.id.map_button_traffic)).setOnClickListener(
            v -> presentTraffic());
        ((ImageButton) mapContainer.findViewById(R.id.map_button_information)).setOnClickListener(
            v -> {
                // The information sheet describes the current map center, not the device position.
                LatLng latLng = mapView.getCenterLatLng();
                Location location = new Location("map_center_location");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                presentInformation(location);
            }
            );

        // Re-applies a label cached from an earlier setLabel call to the buttons of this newly
        // inflated view.
        if (labelResponseString != null) {
            setLabel(labelResponseString);
        }

        mapView.setOnMarkerClickEnabled(true);
        mapView.setGestureEnabled(true);
    }


    public CoreMapView getMapView()
    {
        return mapView;
    }


    public void setupBundledPlace()
    {
        // Adds the bundled place as the only marker, and only when a place exists and no markers
        // are shown yet. Clearing placeResponseString makes a later yellow or AED merge start from
        // its own JSON instead of an older list.
        if (place == null)
            return;
        if ((mapView.getMarkers() != null) && (mapView.getMarkers().size() != 0))
            return;

        placeResponseString = null;
        mapView.setOnMarkerClickEnabled(true);
        mapView.setGestureEnabled(true);
        mapView.addMarker(place);
    }


    public void setPlaces(String json)
    {
        // The flag and the JSON are stored even while the map view is null, so setElevation can
        // re-apply them later.
        hasPlaces = true;
        placeResponseString = json;
        if (mapView != null) {
            // While the filter at index 7 is on and AED places are not yet merged, the AED fetch
            // runs first and rendering waits. addAEDPlaces sets hasAEDPlaces before calling back
            // here with the merged JSON, so that second pass renders instead of fetching again.
            if (filters.get(7).isOn() && ! hasAEDPlaces) {
                fetchAEDPlaces();
                return;
            }
            PlaceResponse response = new Gson().fromJson(placeResponseString, PlaceResponse.class);
            // With more than one place, initializeMap runs and every place becomes a marker,
            // filtered by filters and given the current elevation and map center. With exactly one
            // place, it becomes the bundled place and is shown like a place from the arguments.
            // With zero places or a null parse, the map is left unchanged.
            if ((response != null) && (response.getPlaces().size() > 1)) {
                mapView.initializeMap();
                LatLng location = mapView.getCenterLatLng();
                mapView.addMarkers(response, filters, elevation, location);
                mapView.setOnMarkerClickEnabled(true);
                mapView.setGestureEnabled(true);
            } else if ((response != null) && (response.getPlaces().size() > 0)) {
                place = response.getPlaces().get(0);
                setupBundledPlace();
                hideIndicator();
            }
        }
    }


    public void addYellowPlaces(String json)
    {
        hideIndicator();
        hasYellowPlaces = true;
        // With no cached response, the incoming JSON is rendered as it is. Otherwise its sections
        // are appended to the cached response's sections, and the combined response is
        // re-serialized and rendered through setPlaces, which caches it again.
        if (placeResponseString == null) {
            setPlaces(json);
            return;
        }
        PlaceResponse original = new Gson().fromJson(placeResponseString, PlaceResponse.class);
        PlaceResponse response = new Gson().fromJson(json, PlaceResponse.class);
        Collection<Section> sections = original.getSections();
        sections.addAll(response.getSections());
        original.setSections(sections);
        setPlaces(new Gson().toJson(original));
    }


    public void addAEDPlaces(String json)
    {
        // Set before the merge, so that setPlaces renders this JSON instead of starting another
        // AED fetch. The merge itself works the same way as in addYellowPlaces.
        hasAEDPlaces = true;
        if (placeResponseString == null) {
            setPlaces(json);
            return;
        }
        PlaceResponse original = new Gson().fromJson(placeResponseString, PlaceResponse.class);
        PlaceResponse response = new Gson().fromJson(json, PlaceResponse.class);
        Collection<Section> sections = original.getSections();
        sections.addAll(response.getSections());
        original.setSections(sections);
        setPlaces(new Gson().toJson(original));
    }


    public void setElevation(String jsonString, boolean isGoogle)
    {
        // The response and its source are cached even before the elevation view exists. The Google
        // format carries a list of results of which only the first is used, and the other format
        // carries a single elevation. An empty Google result hides the text and returns before
        // places are re-applied.
        hasElevation = true;
        elevationResponseString = jsonString;
        elevationIsGoogle = isGoogle;
        if (elevationView != null) {
            if (isGoogle) {
                ElevationResponse response = new Gson().fromJson(elevationResponseString, ElevationResponse.class);
                if (response.getResults().size() <= 0) {
                    elevationView.setVisibility(View.GONE);
                    return;
                }
                Elevation elevation = (Elevation) response.getResults().toArray()[0];
                this.elevation = Double.valueOf(elevation.getElevation());
                elevationView.setText(String.format(getString(R.string.map_elevation_current_location_template), Double.valueOf(elevation.getElevation())));
                elevationView.setVisibility(View.VISIBLE);
            } else {
                GSIElevationResponse gsiResponse = new Gson().fromJson(elevationResponseString, GSIElevationResponse.class);
                elevation = Double.valueOf(gsiResponse.getElevation());
                elevationView.setText(String.format(getString(R.string.map_elevation_current_location_template), Double.valueOf(gsiResponse.getElevation())));
                elevationView.setVisibility(View.VISIBLE);
            }
            // Re-applies the cached places after the elevation text is shown. It is skipped when
            // the double field elevation, stored above from the response, is -1.0. The
            // local Elevation in the Google branch shadows that field only inside its block.
            if ((elevation != -1.0) && hasPlaces && (placeResponseString != null)) {
                setPlaces(placeResponseString);
            }
        }
    }


    public void setLabel(String jsonString)
    {
        hasLabel = true;
        labelResponseString = jsonString;
        // Only the first commons entry drives the alert button, and only the first jmx entry
        // drives the weather button. Each button image is looked up by name from the entry's feed
        // level, and getIdentifier yields 0 when no drawable has that name.
        labelResponse = new Gson().fromJson(labelResponseString, LabelResponse.class);
        View mapContainer = view.findViewById(R.id.map_container);
        ImageButton weatherButton = (ImageButton) mapContainer.findViewById(R.id.map_button_weather);
        ImageButton alertButton = (ImageButton) mapContainer.findViewById(R.id.map_button_l_alert);
        if (labelResponse.getCommons().size() > 0) {
            Commons commons = (Commons) labelResponse.getCommons().toArray()[0];
            int id = getResources().getIdentifier("map_button_l_alert_" + commons.getFeed_level(), "drawable", getActivity().getPackageName());
            alertButton.setImageResource(id);
            // A click pushes a detail fragment for this entry and its category onto the parent
            // container. The cast requires the parent fragment to be a BaseContainerFragment.
            alertButton.setOnClickListener(
                v -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("prefecture", null);
                    bundle.putString("city", null);
                    bundle.putString("category", commons.getCommons_category());
                    bundle.putParcelable("commons", commons);
                    bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                    CommonsDetailFragment
                    fragment = new CommonsDetailFragment();
                    fragment.setArguments(bundle);
                    ((BaseContainerFragment) getParentFragment()).pushFragment(fragment, true);
                }
                );
        }
        if (labelResponse.getJmx().size() > 0) {
            Commons commons = (Commons) labelResponse.getJmx().toArray()[0];
            int id = getResources().getIdentifier("map_button_weather_" + commons.getFeed_level(), "drawable", getActivity().getPackageName());
            weatherButton.setImageResource(id);
            weatherButton.setOnClickListener(
                v -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("prefecture", null);
                    bundle.putString("city", null);
                    bundle.putString("category", commons.getCommons_category());
                    bundle.putParcelable("commons", commons);
                    bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                    CommonsDetailFragment
                    fragment = new CommonsDetailFragment();
                    fragment.setArguments(bundle);
                    ((BaseContainerFragment) getParentFragment()).pushFragment(fragment, true);
                }
                );
        }
    }


    /**
     * Getters and setters for the arrival flags. The setters change only the flag and leave the
     * cached JSON untouched.
     */
    public boolean hasPlaces()
    {
        return hasPlaces;
    }


    public void setHasPlaces(boolean flag)
    {
        hasPlaces = flag;
    }


    public boolean hasElevation()
    {
        return hasElevation;
    }


    public void setHasElevation(boolean flag)
    {
        hasElevation = flag;
    }

    public boolean hasLabel()
    {
        return hasLabel;
    }


    public void setHasLabel(boolean flag)
    {
        hasLabel = flag;
    }

    // ---------------------------------------------------------- //
    //  Implementation of CoreMapView.OnMapEventListener protocol //
    // ---------------------------------------------------------- //

    @Override
    public void onClick()
    {
    }


    @Override
    public void onLongPress()
    {
    }


    @Override
    public void onZoom()
    {
    }

    @Override
    public void onPan()
    {
        // A pan discards the merged extras and the cached response, so the next place result
        // starts fresh. It then checks whether the hazard overlay fits the new camera zoom.
        hasYellowPlaces = false;
        hasAEDPlaces = false;
        placeResponseString = null;
        presentHazardZoomMessageIfNeeded();
    }


    private void presentMapFilterActionSheet()
    {
        // Added to the activity's content frame, so it covers the whole screen. Tapping its
        // background or its close button removes it again.
        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_filter, null);
        actionSheet.setOnClickListener((v) -> hideActionSheet());

        ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener((v) -> hideActionSheet());

        setupMapFilterActionSheetRow(R.id.first_row, 0);
        setupMapFilterActionSheetRow(R.id.second_row, 2);
        setupMapFilterActionSheetRow(R.id.third_row, 4);
        setupMapFilterActionSheetRow(R.id.forth_row, 6);

        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }


    private void setupMapFilterActionSheetRow(
        int rowId,
        int filterIndex
        )
    {

    }


    private void presentMapTileActionSheet()
    {

    }

    private void presentHazardActionSheet()
    {

    }

    private void presentHazardLegendActionSheet()
    {
        if (actionSheet != null) {
            hideActionSheet();
        }

        if (mapView.getHazardMode() == null) {
            return;
        }

        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO)) {
            ((MainActivity) getActivity()).presentVolcanoLegend("VolcanoLegendMtFuji.plist");
            return;
        }

        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_hazard_legend, null);
        actionSheet.setOnClickListener((v) -> hideActionSheet());

        ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener((v) -> hideActionSheet());

        ImageView imageView = (ImageView) actionSheet.findViewById(R.id.image_view);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_landslide_warning));

        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_INUNDATION)) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_inundation));
        }

        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) {
            imageView.setVisibility(View.GONE);
            WebView webView = (WebView) actionSheet.findViewById(R.id.web_view);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setBackgroundColor(0);
            webView.setVisibility(View.VISIBLE);
            String path = "file:///android_asset/hazard_legend_active_fault.html";
            webView.loadUrl(AppUtil.i18nAssetURL(path, getActivity()));
        }

        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }


    private void hideActionSheet()
    {
        // Returns when no sheet is shown, so a second call, such as from both a row click and the
        // background, has no further effect.
        if (actionSheet == null) {
            return;
        }
        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.removeView(actionSheet);
        actionSheet = null;
    }


    private void fetchYellowPlaces()
    {
        if ((controller == null) || (mapView.getCenterLatLng() == null)) {
            return;
        }
        if (placeResponseString == null) {
            Location location = new Location("map_center_location");
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);
            controller.getPlaceFetcher().fetch(location, true);
        } else {
            Location location = new Location("map_center_location");
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);
            controller.getPlaceFetcher().fetch(location, false);
        }
    }


    private void fetchAEDPlaces()
    {
        // Nothing starts before the controller exists or while the map has no center. With no
        // cached response the fetcher gets true and no third argument; otherwise it gets false and
        // "9", passed as given.
        if ((controller == null) || (mapView.getCenterLatLng() == null)) {
            return;
        }
        if (placeResponseString == null) {
            Location location = new Location("map_center_location");
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);
            controller.getPlaceFetcher().fetch(location, true);
        } else {
            Location location = new Location("map_center_location");
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);
            controller.getPlaceFetcher().fetch(location, false, "9");
        }
    }


    private void presentInformation(Location location)
    {
        // The sheet is added to the content frame right after its worker thread starts. Each row
        // stays hidden until its result is posted, so the rows fill in one by one as results
        // arrive.
        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_information, null);
        actionSheet.setOnClickListener((v) -> hideActionSheet());

        ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener((v) -> hideActionSheet());

        TextView textView = (TextView) actionSheet.findViewById(R.id.title);
        textView.setText(getString(R.string.map_information_title_map_location));

        ActivityIndicatorView indicatorView = (ActivityIndicatorView) actionSheet.findViewById(R.id.activity_indicator_view);
        LinearLayout locationNameRow = (LinearLayout) actionSheet.findViewById(R.id.location_name_row);
        LinearLayout elevationRow = (LinearLayout) actionSheet.findViewById(R.id.elevation_row);
        LinearLayout commonsSectionTitle = (LinearLayout) actionSheet.findViewById(R.id.commons_section_title);
        LinearLayout jmxRow = (LinearLayout) actionSheet.findViewById(R.id.jmx_row);
        LinearLayout lAlertRow = (LinearLayout) actionSheet.findViewById(R.id.l_alert_row);
        LinearLayout hazardLandslideWarningSectionTitle = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_section_title);
        LinearLayout hazardLandslideWarningSteepTerrainRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_steep_terrain_row);
        LinearLayout hazardLandslideWarningSedimentRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_sediment_row);
        LinearLayout hazardLandslideWarningLandslideRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_landslide_row);
        LinearLayout hazardInundationSectionTitle = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_section_title);
        LinearLayout hazardInundationRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_row);
        TextView placeSummaryTextView = (TextView) actionSheet.findViewById(R.id.place_summary_view);

        // Runs until every fetch of the sheet has finished or failed, as judged by the inner
        // hideIndicator.
        indicatorView.start();

        Thread
        thread;
        thread = new Thread(
            new Runnable() {
                // Timeout passed to the elevation request only; the other requests use
                // HttpClient's defaults.
                private final int TIMEOUT_MILISEC = 5000;
                // The elevation fetch starts with the non-Google service and switches to Google
                // after a failure.
                private boolean isGoogle = false;
                private boolean isFetchingPlace = false;
                private boolean isFetchingElevation = false;
                private boolean isFetchingCommons = false;
                private boolean isFetchingHazard = false;

                @Override
                public void run()
                {
                    // All four flags are raised before the first fetch starts. This keeps an early
                    // result's hideIndicator call from stopping the indicator while other fetches
                    // are still pending.
                    isFetchingPlace = true;
                    isFetchingElevation = true;
                    isFetchingCommons = true;
                    isFetchingHazard = true;

                    // The fetches run one after another on this thread. Reverse geocoding reports
                    // through a callback, and the commons fetch it triggers runs on a thread of
                    // its own.
                    fetchPlace();
                    fetchElevation();
                    fetchReverseGeoCording();
                    fetchHazard();
                }

                // Each failure path clears its own flag before calling here, so the indicator
                // stops once the last pending fetch ends, whether in success or failure. The
                // message is then sent through Logger.
                private void fetchFailure(Exception exception)
                {
                    hideIndicator();
                    LogData data = new LogData();
                    data.prettyFunction = AppUtil.getTag();
                    if (exception != null) {
                        data.message = "Error occured. See exception message in \"response\". ";
                        data.response = exception.getMessage();
                    } else {
                        data.message = "Unknown error occured.";
                        data.response = "No exception message.";
                    }
                    Logger.getInstance().send(getActivity(), data);
                }

                public void fetchPlace()
                {
                    try {
                        // Requests places within the user's radius around the location; the "6"
                        // and true are passed to the URL factory as given. A null URL or any
                        // exception counts as a failure.
                        String urlString = URLStringFactory.URLStringForPlaces(location, UserDefaults.getInstance().getRadius(), "6", true);
                        if (urlString == null) {
                            isFetchingPlace = false;
                            fetchFailure(new Exception("URLString is null."));
                        } else {
                            Log.e(AppUtil.getTag(), urlString);
                            fetchPlaceSuccess(HttpClient.getString(urlString));
                        }
                    } catch (Exception exception) {
                        isFetchingPlace = false;
                        fetchFailure(exception);
                    }
                }

                private void fetchElevation()
                {
                    this.fetchElevation(location);
                }


                // This overload's parameter shadows the sheet's location. The no-argument form
                // passes the outer location, so the retry after a failure asks about the same
                // point.
                private void fetchElevation(Location location)
                {
                    String       urlString = URLStringFactory.URLStringForElevation(location, isGoogle, getActivity());
                    if (urlString == null) {
                        isFetchingElevation = false;
                        fetchFailure(new Exception("URLString is null."));
                    } else {
                        Log.e(AppUtil.getTag(), urlString);
                        Double elevation;
                        String elevationResponseString;
                        try {
                            elevationResponseString = HttpClient.getString(urlString, TIMEOUT_MILISEC, false);
                            // Parse here so that a malformed response falls back to the other service
                            if (isGoogle) {
                                ElevationResponse response = new Gson().fromJson(elevationResponseString, ElevationResponse.class);
                                if (response.getResults().size() <= 0) {
                                    isFetchingElevation = false;
                                    fetchFailure(new Exception("Invalid elevation response."));
                                    return;
                                }
                                Elevation  e = (Elevation) response.getResults().toArray()[0];
                                elevation = Double.valueOf(e.getElevation());
                            } else {
                                GSIElevationResponse gsiResponse = new Gson().fromJson(elevationResponseString, GSIElevationResponse.class);
                                elevation = Double.valueOf(gsiResponse.getElevation());
                            }
                        } catch (Exception exception) {
                            // A failure on the non-Google service, including a parse error, sets
                            // isGoogle and retries once with Google, while a failure there ends
                            // the elevation fetch. For example, a timeout on the first request
                            // leads to one Google request, and a timeout on that one reports a
                            // failure.
                            if (isGoogle) {
                                isFetchingElevation = false;
                                fetchFailure(exception);
                            } else {
                                isGoogle = true;
                                fetchElevation();
                            }
                            return;
                        }
                        // The response is parsed again in fetchElevationSuccess, which reads
                        // isGoogle to pick the format.
                        fetchElevationSuccess(elevationResponseString);
                    }
                }

                private void fetchReverseGeoCording() {
                    ReverseGeocoder reverseGeocoder = ReverseGeocoder.getInstance();
                    reverseGeocoder.doReverseGeocode(
                        location,
                        false,
                        new ReverseGeocoder.ReverseGeocoderCallback() {
                            @Override
                            public void reverseGeocodingSuccess(
                                String prefecture,
                                String city
                            ) {
                                // A successful geocode fills the location-name row, then starts
                                // the commons fetch on a new thread. isFetchingCommons stays
                                // raised until that fetch ends, and a geocoding failure clears it
                                // here.
                                activateVisiblityForLocationNameRow(prefecture, city, "");
                                new Thread(
                                    () -> fetchCommons(prefecture, city)
                                ).start();
                            }

                            @Override
                            public void reverseGeocodingFailure(Exception exception) {
                                isFetchingCommons = false;
                                fetchFailure(exception);
                            }
                        }
                    );
                }

                private void fetchCommons(
                    String prefecture,
                    String city
                    ) {
                    try {
                        // Builds the alert URL from the geocoded prefecture and city. A null URL
                        // or any exception clears the flag and reports a failure.
                        String urlString = URLStringFactory.URLStringForCommonsMap(prefecture, city);
                        if (urlString == null) {
                            isFetchingCommons = false;
                            fetchFailure(new Exception("URLString is null."));
                        } else {
                            Log.e(AppUtil.getTag(), urlString);
                            String
                            httpClientResponseString = HttpClient.getString(urlString);
                            Log.e(AppUtil.getTag(), httpClientResponseString);
                            fetchCommonsSuccess(httpClientResponseString);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        isFetchingCommons = false;
                        fetchFailure(exception);
                    }
                }

                private void fetchHazard()
                {
                    try {
                        String
                        httpClientResponseString = HttpClient.getString(
                            URLStringFactory.URLForHazard(
                                new LatLng(
                                    location.getLatitude(),
                                    location.getLongitude()
                                    )
                                )
                            );
                        // Anything that does not parse to a feature collection is reported as a
                        // failure. Exceptions thrown while ranking features or building rows in
                        // fetchHazardSuccess are caught by this same catch.
                        GeoJSONObject geoJSONObject = GeoJSON.parse(httpClientResponseString);
                        if ( ! (geoJSONObject instanceof FeatureCollection)) {
                            Exception exception = new Exception("URLString is null.");
                            isFetchingHazard = false;
                            fetchFailure(exception);
                        } else {
                            fetchHazardSuccess(geoJSONObject.toJSON());
                        }
                    } catch (Exception exception) {
                        isFetchingHazard = false;
                        fetchFailure(exception);
                    }
                }

                private void fetchPlaceSuccess(String jsonString) {
                    isFetchingPlace = false;
                    // Only the number of places is used, for the summary text.
                    PlaceResponse response = new Gson().fromJson(jsonString, PlaceResponse.class);
                    activateVisiblityForPlaceSummaryTextView(response.getPlaces().size());
                }

                private void fetchElevationSuccess(String jsonString) {
                    isFetchingElevation = false;
                    if (isGoogle) {
                        ElevationResponse response = new Gson().fromJson(jsonString, ElevationResponse.class);
                        if (response.getResults().size() <= 0) {
                            return;
                        }
                        Elevation elevation = (Elevation) response.getResults().toArray()[0];
                        activateVisiblityForElevationRow(Double.valueOf(elevation.getElevation()));
                    } else {
                        GSIElevationResponse gsiResponse = new Gson().fromJson(jsonString, GSIElevationResponse.class);
                        activateVisiblityForElevationRow(Double.valueOf(gsiResponse.getElevation()));
                    }
                }

                private void fetchCommonsSuccess(String jsonString) {
                    Log.e(AppUtil.getTag(), jsonString);
                    isFetchingCommons = false;
                    // Only the first entry of each list is shown, and an empty list leaves its row
                    // hidden.
                    LabelResponse response = new Gson().fromJson(jsonString, LabelResponse.class);

                    if (response.getCommons().size() > 0) {
                        activateVisiblityForLAlertRow((Commons) response.getCommons().toArray()[0]);
                    }

                    if (response.getJmx().size() > 0) {
                        activateVisiblityForJmxRow((Commons) response.getJmx().toArray()[0]);
                    }
                }

                private void fetchHazardSuccess(JSONObject geoJSONObject) {
                    isFetchingHazard = false;
                    GeoJsonLayer
                    layer  = new GeoJsonLayer(null, geoJSONObject);

                    if (layer.getFeatures() == null) {
                        hideIndicator();
                    }

                    List<GeoJsonFeature>
                    features = Lists.newArrayList(layer.getFeatures());
                    List<HazardInformation>
                    hazards = new ArrayList<>();

                    // Picks at most one feature per category, in the order steep terrain,
                    // sediment, landslide, inundation. That order fixes the order of the hazards
                    // list and thus which row gets the key label.
                    int index = getHazardMaxRankIndexForSteepTerrain(features);
                    if (index != -1) {
                        hazards.add(new HazardInformation(features.get(index)));
                    }

                    index = getHazardMaxRankIndexForSediment(features);
                    if (index != -1) {
                        hazards.add(new HazardInformation(features.get(index)));
                    }

                    index = getHazardMaxRankIndexForLandslide(features);
                    if (index != -1) {
                        hazards.add(new HazardInformation(features.get(index)));
                    }

                    index = getHazardMaxRankIndexForInundation(features);
                    if (index != -1) {
                        hazards.add(new HazardInformation(features.get(index)));
                    }

                    activateVisiblityForHazardRow(hazards);
                }

                private void activateVisiblityForPlaceSummaryTextView(int count) {
                    hideIndicator();
                    handler.post(
                        () -> {
                            // Posted tasks return once the fragment is no longer added, because
                            // getString and getResources need a host and would throw without one.
                            if ( ! isAdded()) {
                                return;
                            }
                            double
                            radiusKM = UserDefaults.getInstance().getRadius();
                            String
                            radiusString = String.valueOf((int) radiusKM);
                            // The radius is shown as an integer when it is at least 1, truncated
                            // by the cast, and with one decimal below 1. For example, 3.7 becomes
                            // "3" and 0.5 becomes "0.5", formatted in the default locale.
                            if (radiusKM < 1.0) {
                                radiusString = String.format("%.1f", radiusKM);
                            }
                            placeSummaryTextView.setText(String.format(getString(R.string.map_information_place_summary_template), radiusString, Integer.valueOf(count)));
                            placeSummaryTextView.setVisibility(View.VISIBLE);
                        }
                    );
                }

                private void activateVisiblityForLocationNameRow(
                    String prefecture,
                    String city,
                    String sublocality
                    ) {
                    hideIndicator();
                    handler.post(
                        () -> {
                            if ( ! isAdded()) {
                                return;
                            }
                            ((TextView) locationNameRow.findViewById(R.id.key)).setText(getString(R.string.map_information_key_location_name));
                            TextView
                            locationNameValueTextView = (TextView) locationNameRow.findViewById(R.id.value);
                            locationNameValueTextView.setText(
                                String.format(
                                    getString(R.string.map_information_value_location_name_template),
                                    prefecture,
                                    city
                                    )
                                );
                            // Any non-null sublocality replaces the two-part text with the
                            // three-part template. The only caller passes a non-null value, so
                            // that template is the one shown.
                            if (sublocality != null) {
                                locationNameValueTextView.setText(
                                    String.format(
                                        getString(R.string.map_information_value_location_name_with_sublocality_template),
                                        prefecture, city, sublocality
                                        )
                                    );
                            }
                            locationNameRow.findViewById(R.id.annotation_color).setVisibility(View.GONE);
                            ((ImageView) locationNameRow.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
                            locationNameRow.setVisibility(View.VISIBLE);
                        }
                    );
                }

                private void activateVisiblityForElevationRow(double elevation) {
                    hideIndicator();
                    handler.post(
                        () -> {
                            if ( ! isAdded()) {
                                return;
                            }
                            ((TextView) elevationRow.findViewById(R.id.key)).setText(getString(R.string.map_information_key_elevation));
                            ((TextView) elevationRow.findViewById(R.id.value)).setText(String.format(getString(R.string.map_information_value_elevation_template), elevation));
                            elevationRow.findViewById(R.id.annotation_color).setVisibility(View.GONE);
                            ((ImageView) elevationRow.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
                            elevationRow.setVisibility(View.VISIBLE);
                        }
                    );
                }

                private void activateVisiblityForJmxRow(Commons commons)
                {
                    hideIndicator();
                    handler.post(
                        () -> {
                            if ( ! isAdded()) {
                                return;
                            }
                            // Only feed levels 200, 400 and 500 show this row, with text and color
                            // resources looked up by names built from the level. Other levels
                            // leave the row and the section title hidden.
                            if (
                                commons.getFeed_level().equals("200") ||
                                commons.getFeed_level().equals("400") ||
                                commons.getFeed_level().equals("500")
                                ) {
                                int id = getResources().getIdentifier("map_information_jmx_" + commons.getFeed_level(), "color", getActivity().getPackageName());
                                int id2 = getResources().getIdentifier("map_information_value_jmx_" + commons.getFeed_level(), "string", getActivity().getPackageName());
                                ((TextView) jmxRow.findViewById(R.id.key)).setText(getString(R.string.map_information_key_jmx));
                                Log.e(AppUtil.getTag(), "Level " + commons.getFeed_level());
                                ((TextView) jmxRow.findViewById(R.id.value)).setText(getString(id2));
                                jmxRow.findViewById(R.id.annotation_color).setBackgroundColor(getResources().getColor(id));
                                jmxRow.setOnClickListener(
                                    v -> {
                                        // Closes the sheet before pushing the detail fragment, so
                                        // the overlay does not stay on top of the new screen.
                                        hideActionSheet();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("prefecture", null);
                                        bundle.putString("city", null);
                                        bundle.putString("category", commons.getCommons_category());
                                        bundle.putParcelable("commons", commons);
                                        bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                                        CommonsDetailFragment
                                        fragment = new CommonsDetailFragment();
                                        fragment.setArguments(bundle);
                                        ((BaseContainerFragment) getParentFragment()).pushFragment(fragment, true);
                                    }
                                    );
                                jmxRow.setVisibility(View.VISIBLE);
                                ((TextView) commonsSectionTitle.findViewById(R.id.title)).setText(getString(R.string.commons_initial_title_label));
                                commonsSectionTitle.setVisibility(View.VISIBLE);
                            }
                        }
                    );
                }

                private void activateVisiblityForLAlertRow(
                    Commons commons
                    )
                {
                    hideIndicator();
                    handler.post(
                        () -> {
                            if ( ! isAdded()) {
                                return;
                            }
                            // This row accepts levels 200 through 600 in steps of 100, with text
                            // and color resources named after the level. It shares the commons
                            // section title with the jmx row.
                            if (
                                commons.getFeed_level().equals("200") ||
                                commons.getFeed_level().equals("300") ||
                                commons.getFeed_level().equals("400") ||
                                commons.getFeed_level().equals("500") ||
                                commons.getFeed_level().equals("600")
                                ) {
                                int
                                id = getResources().getIdentifier("map_information_l_alert_" + commons.getFeed_level(), "color", getActivity().getPackageName());
                                int
                                id2 = getResources().getIdentifier("value_location_analysis_commons_evacuation_order_" + commons.getFeed_level(), "string", getActivity().getPackageName());
                                ((TextView) lAlertRow.findViewById(R.id.key)).setText(getString(R.string.map_information_key_jmx));
                                ((TextView) lAlertRow.findViewById(R.id.value)).setText(getString(id2));
                                lAlertRow.findViewById(R.id.annotation_color).setBackgroundColor(getResources().getColor(id));
                                lAlertRow.setOnClickListener(
                                    v -> {
                                        hideActionSheet();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("prefecture", null);
                                        bundle.putString("city", null);
                                        bundle.putString("category", commons.getCommons_category());
                                        bundle.putParcelable("commons", commons);
                                        bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                                        CommonsDetailFragment
                                        fragment = new CommonsDetailFragment();
                                        fragment.setArguments(bundle);
                                        ((BaseContainerFragment) getParentFragment()).pushFragment(fragment, true);
                                    }
                                    );
                                lAlertRow.setVisibility(View.VISIBLE);
                                ((TextView) commonsSectionTitle.findViewById(R.id.title)).setText(getString(R.string.commons_initial_title_label));
                                commonsSectionTitle.setVisibility(View.VISIBLE);
                            }
                        }
                    );
                }

                private void activateVisiblityForHazardRow(List<HazardInformation> hazards) {
                    hideIndicator();
                    handler.post(
                        () -> {
                            if ( ! isAdded()) {
                                return;
                            }
                            // Becomes true after the first hazard of any type, so only the first
                            // row in list order gets the key label. For steep terrain followed by
                            // inundation, the steep row is labeled and the inundation row is not,
                            // even though it sits under its own section title.
                            boolean isSectionTitleAlreadyActivated = false;
                            for (HazardInformation o : hazards) {
                                HazardInformation hazard = o;

                                if (hazard.getType().equals("landslide_warning_steep_terrain")) {
                                    configureHazardRow(hazardLandslideWarningSteepTerrainRow, hazard, isSectionTitleAlreadyActivated);
                                    ((TextView) hazardLandslideWarningSectionTitle.findViewById(R.id.title)).setText(getString(R.string.map_hazard_landslide_warning_title));
                                    hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                    isSectionTitleAlreadyActivated = true;
                                }
                                if (hazard.getType().equals("landslide_warning_sediment")) {
                                    configureHazardRow(hazardLandslideWarningSedimentRow, hazard, isSectionTitleAlreadyActivated);
                                    ((TextView) hazardLandslideWarningSectionTitle.findViewById(R.id.title)).setText(getString(R.string.map_hazard_landslide_warning_title));
                                    hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                    isSectionTitleAlreadyActivated = true;
                                }
                                if (hazard.getType().equals("landslide_warning_landslide")) {
                                    configureHazardRow(hazardLandslideWarningLandslideRow, hazard, isSectionTitleAlreadyActivated);
                                    ((TextView) hazardLandslideWarningSectionTitle.findViewById(R.id.title)).setText(getString(R.string.map_hazard_landslide_warning_title));
                                    hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                    isSectionTitleAlreadyActivated = true;
                                }
                                if (hazard.getType().equals("inundation")) {
                                    configureHazardRow(hazardInundationRow, hazard, isSectionTitleAlreadyActivated);
                                    ((TextView) hazardInundationSectionTitle.findViewById(R.id.title)).setText(getString(R.string.map_hazard_inundation_title));
                                    hazardInundationSectionTitle.setVisibility(View.VISIBLE);
                                    isSectionTitleAlreadyActivated = true;
                                }
                            }
                        }
                    );
                }

                // Sets the row's value text and marker color from the hazard, and sets the key
                // label only when no earlier row has shown it.
                private void configureHazardRow(LinearLayout row, HazardInformation hazard, boolean isSectionTitleAlreadyActivated) {
                    ((TextView) row.findViewById(R.id.value)).setText(hazard.getTitle());
                    row.findViewById(R.id.annotation_color).setBackgroundColor(hazard.getColor());
                    if ( ! isSectionTitleAlreadyActivated) {
                        ((TextView) row.findViewById(R.id.key)).setText(getString(R.string.map_information_key_hazard));
                    }
                    ((ImageView) row.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
                    row.setVisibility(View.VISIBLE);
                }

                private void hideIndicator() {
                    // Stops the indicator only when no fetch is pending; the stop itself runs on
                    // the handler.
                    if (
                        isFetchingPlace ||
                        isFetchingElevation ||
                        isFetchingCommons ||
                        isFetchingHazard
                        ) {
                        return;
                    }
                    handler.post(
                        () -> indicatorView.stop()
                        );
                }
            }
        );
        thread.start();

        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }


    /**
     * Returns at once on inundation code 15 or 27. Otherwise it keeps the highest A31_001, and
     * because of <= a tie goes to the later feature. For codes 11, 23, 23 at indices 0 to 2 the
     * result is 2, and with no inundation feature it is -1. A non-numeric code throws
     * NumberFormatException.
     */
    private int getHazardMaxRankIndexForInundation(List<GeoJsonFeature> features) {
        int maxIndex = -1;
        int maxValidateNumber = 0;
        int index = 0;
        int validateNumber;

        for (GeoJsonFeature feature : features) {
            if (
                feature.hasProperty("A31_001") &&
                feature.hasProperty("type") &&
                feature.getProperty("type").equals("inundation")
                ) {
                validateNumber = Integer.valueOf(feature.getProperty("A31_001")).intValue();
                if (
                    (validateNumber == 15 ) ||
                    (validateNumber == 27 )
                    ) {
                    return index;
                }

                if (maxValidateNumber <= validateNumber) {
                    maxValidateNumber = validateNumber;
                    maxIndex = index;
                }
            }

            index++;
        }

        return maxIndex;
    }


    /**
     * Returns the index of the first feature whose A33_001 is "3" and whose type is
     * v2_landslide_warning, or -1 when there is none.
     */
    private int getHazardMaxRankIndexForLandslide(List<GeoJsonFeature> features) {
        int index = 0;
        int validateNumber;

        for (GeoJsonFeature feature : features) {
            if (
                (
                    feature.hasProperty("A33_001") &&
                    feature.getProperty("A33_001").equals("3")
                ) &&
                feature.hasProperty("type") &&
                feature.getProperty("type").equals("v2_landslide_warning")) {
                validateNumber = Integer.valueOf(feature.getProperty("A33_001")).intValue();

                if (validateNumber == 3) {
                    return index;
                }
            }

            index++;
        }

        return -1;
    }


    private int getHazardMaxRankIndexForSediment(List<GeoJsonFeature> features) {
        // Sediment and steep terrain share the ranking below, filtered by A33_001 values 2 and 1.
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 2);
    }


    private int getHazardMaxRankIndexForSteepTerrain(List<GeoJsonFeature> features) {
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 1);
    }


    /**
     * Among matching features that also have A33_002 and the type v2_landslide_warning, returns at
     * once when A33_002 is 2. Otherwise it keeps the largest A33_002, with ties going to the later
     * feature. Because the maximum starts at 0, a value of 0 still selects its feature and only
     * negative values are passed over. For values 1, 1 the result is the second index.
     */
    private int getHazardMaxRankIndexForLandslideWarningWithValidateNumber(List<GeoJsonFeature> features, int validateNumber) {
        int maxIndex = -1;
        int maxValidateNumber = 0;
        int index = 0;

        for (GeoJsonFeature feature : features) {
            if (
                feature.hasProperty("A33_001") &&
                feature.getProperty("A33_001").equals(String.valueOf(validateNumber)) &&
                feature.hasProperty("A33_002") &&
                feature.hasProperty("type") &&
                feature.getProperty("type").equals("v2_landslide_warning")
                ) {

                int
                targetValidateNumber = Integer.valueOf(feature.getProperty("A33_002")).intValue();

                if (targetValidateNumber == 2) {
                    return index;
                }

                if (maxValidateNumber <= targetValidateNumber) {
                    maxValidateNumber = targetValidateNumber;
                    maxIndex = index;
                }
            }

            index++;
        }

        return maxIndex;
    }


    /**
     * The returned strings are the ones activateVisiblityForHazardRow compares. A31_001 is checked
     * first, so a feature carrying both codes counts as inundation. A33_001 values other than 1, 2
     * and 3 give null, and such a feature fills no row.
     */
    private String getHazardFeatureType(GeoJsonFeature feature) {
        if (feature.hasProperty("A31_001")) {
            return "inundation";
        } else if (feature.hasProperty("A33_001")) {
            if (feature.getProperty("A33_001").equals("3")) {
                return "landslide_warning_landslide";
            }

            String key = feature.getProperty("A33_001");
            switch (key) {
                case "1":
                    return "landslide_warning_steep_terrain";
                case "2":
                    return "landslide_warning_sediment";
                default:
            }
        }

        return null;
    }


    /**
     * Inundation codes 11 to 15 and 21 to 27 each have their own message. Landslide titles are
     * keyed by A33_001 followed by A33_002: 13 reuses 11's message and 14 reuses 12's, while 33
     * and 35 reuse 31's and 34 and 36 reuse 32's. Unknown codes give null.
     */
    private String getHazardFeatureTitle(GeoJsonFeature feature) {
        if (feature.hasProperty("A31_001")) {
            String key = feature.getProperty("A31_001");
            switch (key) {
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

            String key = String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"));
            switch (key) {
                case "11":
                    return getString(R.string.message_hazard_landslide_warning_11);
                case "12":
                    return getString(R.string.message_hazard_landslide_warning_12);
                case "13":
                    return getString(R.string.message_hazard_landslide_warning_11);
                case "14":
                    return getString(R.string.message_hazard_landslide_warning_12);

                case "21":
                    return getString(R.string.message_hazard_landslide_warning_21);
                case "22":
                    return getString(R.string.message_hazard_landslide_warning_22);

                case "31":
                    return getString(R.string.message_hazard_landslide_warning_31);
                case "32":
                    return getString(R.string.message_hazard_landslide_warning_32);
                case "33":
                    return getString(R.string.message_hazard_landslide_warning_31);
                case "34":
                    return getString(R.string.message_hazard_landslide_warning_32);
                case "35":
                    return getString(R.string.message_hazard_landslide_warning_31);
                case "36":
                    return getString(R.string.message_hazard_landslide_warning_32);
            }
        }

        return null;
    }


    /**
     * Colors are ARGB ints with alpha 0x80, drawn half transparent as row markers. Inundation
     * codes 11 and 21, 12 and 22, 13 and 23, 14 and 24, and 15 and 27 share colors. Unmatched
     * codes return Integer.MIN_VALUE, which read as ARGB is 0x80000000.
     */
    private int getHazardFeatureColor(GeoJsonFeature feature) {
        if (feature.hasProperty("A31_001")) { // 浸水
            String key = feature.getProperty("A31_001");

            switch (key) {
                case "11":
                    return 0x80FFFF00;
                case "12":
                    return 0x807FFF7F;
                case "13":
                    return 0x807FFFFF;
                case "14":
                    return 0x8000FFFF;
                case "15":
                    return 0x807F007F;

                case "21":
                    return 0x80FFFF00;
                case "22":
                    return 0x807FFF7F;
                case "23":
                    return 0x807FFFFF;
                case "24":
                    return 0x8000FFFF;
                case "25":
                    return 0x807F7FFF;
                case "26":
                    return 0x80FF7FFF;
                case "27":
                    return 0x807F007F;
            }
        }

        if (feature.hasProperty("A33_001")) {
            // An A33_001 of 3 gets one color whatever its A33_002 is. Other landslide features
            // with no A33_002 get 0, which is fully transparent.
            if (feature.getProperty("A33_001").equals("3")) {
                return 0x800000FF;
            }

            if (!feature.hasProperty("A33_002")) {
                return 0;
            }

            String key = String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"));
            switch (key) {
                case "11":
                    return 0x8000FF00;
                case "12":
                    return 0x80007F00;

                case "21":
                    return 0x80FFFF00;
                case "22":
                    return 0x80FF0000;
            }
        }

        return Integer.MIN_VALUE;
    }


    private void presentHazardZoomMessageIfNeeded() {
        float minZoom;
        float maxZoom;

        // The message is hidden when no hazard mode is set, when the map, projection or camera is
        // unavailable, or when the mode is volcano.
        if (
            (mapView.getHazardMode() == null) ||
                (mapView.getMap() == null) || (mapView.getMap().getProjection() == null) || (mapView.getMap().getCameraPosition() == null) ||
                (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO))
            ) {
            hideZoomMessageForHazard();
            return;
        }

        // The allowed zoom range is 8 to 13 for this mode and 14 to 22 for all other modes, both
        // inclusive.
        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) { // 活断層
            minZoom = 8;
            maxZoom = 13;
        } else {
            minZoom = 14;
            maxZoom = 22;
        }

        float zoomLevel = mapView.getMap().getCameraPosition().zoom;
        // Inside the range the overlay is added if needed; outside it, the overlay is removed and
        // the message asks the user to zoom in or out. For example, zoom 12.5 in a non-fault mode
        // shows the zoom-in message, and zoom 14 in active-fault mode shows the zoom-out one.
        if ((minZoom <= zoomLevel) && (zoomLevel <= maxZoom)) {
            hideZoomMessageForHazard();
            mapView.addHazardOverlayIfNeeded();
        } else {
            mapView.removeHazardOverlay();
            if (zoomLevel < minZoom) {
                showZoomUpMessageForHazard();
            } else {
                showZoomDownMessageForHazard();
            }
        }
    }


    private void hideZoomMessageForHazard() {
        if (zoomMessageForHazard == null) {
            return;
        }

        zoomMessageForHazard.setVisibility(View.GONE);
    }


    private void showZoomUpMessageForHazard() {
        if (zoomMessageForHazard == null) {
            return;
        }

        ((TextView) zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard)).setText(getString(R.string.map_zoom_up_message_for_hazard));
        zoomMessageForHazard.setVisibility(View.VISIBLE);
    }


    private void showZoomDownMessageForHazard() {
        if (zoomMessageForHazard == null) {
            return;
        }

        ((TextView) zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard)).setText(getString(R.string.map_zoom_down_message_for_hazard));
        zoomMessageForHazard.setVisibility(View.VISIBLE);
    }


    private void presentTraffic()
    {
        // Toggles the traffic layer. Both branches first clear the cached response, opened
        // shelters, traffic and markers. When traffic was showing, places are fetched again;
        // otherwise traffic is fetched, and its callback posts to the handler to add the layer and
        // move the camera to CoreLocationManager's location at the initial zoom.
        if (mapView.hasOitaTraffic()) {
            placeResponseString = null;
            mapView.removeOpenedShelter();
            mapView.removeOitaTraffic();
            mapView.clearMarkers();
            controller.getPlaceFetcher().fetch();
        } else {
            placeResponseString = null;
            mapView.removeOpenedShelter();
            mapView.removeOitaTraffic();
            mapView.clearMarkers();
            NetworkResourceManager.getInstance().fetchTraffic(
                () -> handler.post(
                    () -> {
                        mapView.addOitaTraffic();
                        LatLng latLng = new LatLng(
                            CoreLocationManager.getInstance().getLocation().getLatitude(),
                            CoreLocationManager.getInstance().getLocation().getLongitude()
                            );
                        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, CoreMapView.INITIAL_MAP_ZOOM_LEVEL));
                    }
                    )
                );
        }
    }

    /**
     * An inner class, so its constructor can call the fragment's feature helpers. Color, title and
     * type are computed once from a feature and read later when the rows are built.
     */
    private class HazardInformation {

        private Integer color;
        private String title;
        private String type;

        public HazardInformation(GeoJsonFeature feature) {
            setColor(getHazardFeatureColor(feature));
            setTitle(getHazardFeatureTitle(feature));
            setType(getHazardFeatureType(feature));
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
    }
}
