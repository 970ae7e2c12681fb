/*
 * Shows a walking route on a map and keeps the camera rotated toward the user's direction of
 * travel. onResume asks for the map. onMapReady stores it, connects the location client and calls
 * RouteController.fetch. setDirections then parses a Directions JSON string with Gson, draws the
 * route and markers, puts the route summary in the title, and starts compass tracking. Camera
 * rotation is done in render, which is called by a one-second repeating Runnable, the map's
 * my-location callback and fused location updates; all three share the heading field written by
 * MotionManager.
 */
package jp.minodex.guide.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.google.response.DirectionsResponse;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.MotionManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.net.controller.RouteController;
import jp.minodex.oita.model.OitaPostArticle;
import jp.talsaren.pref.bousai.R;

public class RouteFragment extends Fragment implements CoreMapView.OnMapEventListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Set to "walking" whenever the view is created and read back through getTravelMode.
     */
    private String travelMode;

    private GoogleApiClient googleApiClient;

    private View view;
    private RouteController controller;
    private CoreMapView mapView;
    private MarkerExtra markerExtra;
    private String navigationBackText;
    private String summary;
    /**
     * Latest compass degree from the MotionManager callback; render uses it when a location has no
     * bearing.
     */
    float heading = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment; it reposts renderer every
     * second.
     */
    private Handler renderingHandler = new Handler();
    /**
     * Created in onResume and cleared in onPause; setDirections runs it only when it is non-null,
     * so the repeating rotation starts only while the fragment is resumed.
     */
    private Runnable renderer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            markerExtra = getArguments().getParcelable("marker_extra");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        // A view kept from an earlier onCreateView call may still be attached to an old container,
        // so it is detached before a new one is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }

        // Rebuilt on each view creation; it is connected in onMapReady and disconnected in
        // onPause.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(failedListener)
                .build();

        // Any failure during inflation or map setup is logged and null is returned, so the
        // fragment then has no view.
        try {
            view = inflater.inflate(R.layout.route_fragment, null);

            controller = new RouteController(this);
            travelMode = "walking";

            if (view != null) {

                MapsInitializer.initialize(this.getActivity());
                mapView = (CoreMapView) view.findViewById(R.id.map);
                mapView.onCreate(savedInstanceState);
                mapView.initializeMap();
                mapView.setListener(this);
                mapView.setFragment(this);
            }
            // summary is still null at this point, so the title stays empty until setDirections
            // fills it.
            setupLayout();

        } catch (Exception e) {

            Log.e(AppUtil.getTag(), "Exception occured.", e);
            return null;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // run() renders with a null location, which makes render fall back to
        // CoreLocationManager's location, and then schedules itself again after 1000 ms.
        renderer = new Runnable() {
            @Override
            public void run() {
                render(null);
                renderingHandler.postDelayed(renderer, 1000);
            }
        };

        if (mapView != null) {

            mapView.onResume();
            // The rest of the route setup waits for onMapReady, which arrives after this call.
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

        // Clearing the field keeps setDirections from starting the rotation loop while the
        // fragment is paused.
        renderer = null;

        // Location updates and the compass stop here; the client reconnects on the next
        // onMapReady.
        googleApiClient.disconnect();
        MotionManager.getInstance().stop();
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

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map must be stored before fetch, because setDirections and render read it through
        // mapView.getMap.
        mapView.setMap(googleMap);
        googleApiClient.connect();
        controller.fetch();
    }

    private void setupLayout() {

        this.setupNavigation();
        this.setupMapSubview();
    }

    private void setupNavigation() {

        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
        LinearLayout title = (LinearLayout) navigation.findViewById(R.id.navigation_title);
        TextView titleTexView = (TextView) title.findViewById(R.id.title);
        titleTexView.setText(this.summary);

        View leftButton = navigation.findViewById(R.id.left_button);
        ImageView image = (ImageView) leftButton.findViewById(R.id.image);
        image.setImageResource(R.drawable.navigation_back_indicator);

        TextView titleG = (TextView) leftButton.findViewById(R.id.title);
        // Only labels shorter than six characters are used: "Back" (4) is shown, while "Previous"
        // (8) falls back to the default label.
        if (this.navigationBackText != null && this.navigationBackText.length() < 6) {
            titleG.setText(this.navigationBackText);
        } else {
            titleG.setText(getString(R.string.navigation_back_button_label));
        }

        leftButton.setOnClickListener(view -> AppConfig.getInstance().getMainActivity().onBackPressed());
    }

    private void setupMapSubview() {

        ImageButton currentLocationButton = (ImageButton) view.findViewById(R.id.current_location_button);

        currentLocationButton.setOnClickListener(view -> {

            // Uses the location held by CoreLocationManager and moves the camera there at zoom
            // level 17 without animation.
            LatLng position = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
            mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17.0f));
        });
    }

    public CoreMapView getMapView() {
        return mapView;
    }

    public MarkerExtra getMarkerExtra() {
        return markerExtra;
    }

    public String getTravelMode() {
        return travelMode;
    }

    public void presentIndicator() {

        if (this.view == null) {

            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }

        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) this.view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {
            activityIndicatorView.start();
        }
    }

    public void hideIndicator() {

        if (this.view == null) {

            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }

        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) this.view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {
            activityIndicatorView.stop();
        }
    }



    /**
     * Receives a Google Directions response as a JSON string and parses it into DirectionsResponse
     * before drawing.
     */
    public void setDirections(String directions) {

        this.mapView.initializeMap();

        Gson gson = new Gson();
        DirectionsResponse response = gson.fromJson(directions, DirectionsResponse.class);

        this.mapView.drawPolylines(response);
        this.mapView.addMarkers(response, markerExtra);

        this.mapView.setGestureEnabled(true);

        // Rebuilds the navigation bar so that the title now shows the route summary.
        this.summary = response.getSummary();
        setupNavigation();

        mapView.setOnMarkerClickEnabled(true);
        mapView.setGestureEnabled(true);

        // Oita posts are added unless threadDataSource is an empty string; a null source also
        // leads to adding them.
        if(OitaPostArticle.getInstance().threadDataSource == null ||
                OitaPostArticle.getInstance().threadDataSource.length() > 0){

            mapView.addOitaPost();
        }
        // Starts the one-second rotation loop only when onResume has created the Runnable.
        if (renderer != null) {
            renderer.run();
        }

        final GoogleMap map = mapView.getMap();
        // Without a map, neither compass tracking nor the my-location listener is set up.
        if(map == null){

            return;
        }

        // Each compass reading is stored in heading, which render reads on its next call.
        MotionManager.getInstance().ready(getActivity(), degree -> heading = degree);
        MotionManager.getInstance().start();

        // Each my-location change is saved to CoreLocationManager and rotates the camera
        // immediately.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {

                CoreLocationManager.getInstance().setMapViewLocation(location);
                render(location);
            }
        });
    }

    /**
     * Chooses the camera bearing: a location with bearing 45 gives 45, while a location without a
     * bearing (or no location) uses heading, e.g. 90.
     */
    private void render(Location location){

        GoogleMap map = mapView.getMap();
        if(map == null){
            return;
        }

        // A null location comes from the timer; the last known location from CoreLocationManager
        // replaces it when one exists.
        if(location == null && CoreLocationManager.getInstance().hasLocation()){
            location = CoreLocationManager.getInstance().getLocation();
        }

        float nextDegree = heading;

        if (location != null && location.hasBearing()) {
            nextDegree = location.getBearing();
        }

        Log.e(AppUtil.getTag(), "" + nextDegree);
        // The builder copies the current camera, so only the bearing changes; target, zoom and
        // tilt stay, and the turn animates over 210 ms with no completion callback.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder(map.getCameraPosition()).
                        bearing(nextDegree).build()), 210, null
        );
    }

    GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {

            Log.e(AppUtil.getTag(), "Connected !");

            // Asks for an update every 10 s (10 * 1000 ms) and accepts updates as often as every
            // 16 ms when other requests supply them.
            LocationRequest mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(10 * 1000)
                    .setFastestInterval(16);

            // Without fine or coarse location permission, no updates are requested, and rotation
            // then comes only from the timer and the my-location callback.
            if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


                return;
            }

            LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,mLocationRequest,locationListener);
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };

    GoogleApiClient.OnConnectionFailedListener failedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        }
    };

    /**
     * Each fused location update rotates the camera through render.
     */
    LocationListener locationListener = location -> render(location);


    /**
     * Map gesture events from CoreMapView are accepted but trigger no action.
     */
    @Override
    public void onClick() {

    }

    @Override
    public void onLongPress() {

    }

    @Override
    public void onZoom() {

    }

    @Override
    public void onPan() {

    }

    @Override
    public void onMapLoaded() {

    }
}
