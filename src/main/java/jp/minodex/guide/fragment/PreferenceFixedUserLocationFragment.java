/*
 * Lets the user pick a fixed location on a map and save it. The point comes from the "lat_lng"
 * argument or a long-press. A marker is drawn there, and once the marker animation ends, the
 * navigation bar is rebuilt so the save button becomes active. Saving stores the coordinates in
 * UserDefaults and reverse-geocodes them. On success it stores the prefecture and city, clears two
 * NetworkResourceManager data sources, refetches them in sequence, and then closes. On geocoding
 * failure it closes at once. Closing removes the fragment and notifies an optional
 * OnCloseListener. Four taps on the title toggle whether the fixed location is used as the
 * presented location.
 */
package jp.minodex.guide.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.R;

public class PreferenceFixedUserLocationFragment extends BaseContainerFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    private String navigationTitleText;
    /**
     * Chosen point; null until set from the argument or by a long-press, and it decides whether
     * the save button is active.
     */
    private LatLng latLng;
    private CoreMapView mapView;
    /**
     * True once the camera has been moved to a starting point, so later plots only move the marker
     * and leave the camera where the user put it.
     */
    private boolean isArgLatLngPlotted = false;
    private OnCloseListener closeListener;
    private int tapCounter = 0;
    /**
     * Created in onCreateView; the fetch callbacks post cancel through it instead of calling it
     * directly from their callback.
     */
    private Handler handler;
    private View view;

    public static interface OnCloseListener {
        public void onClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup is printed and null is returned, so the fragment then has no
        // view.
        try {
            this.view = inflater.inflate(R.layout.preference_fixed_user_location_fragment, null);

            this.handler = new Handler();


            if (this.view != null) {
                // Initializes the Maps library before the map view is created.
                MapsInitializer.initialize(this.getActivity());
                this.mapView = (CoreMapView)this.view.findViewById(R.id.map);
                // MapView needs the fragment lifecycle forwarded by hand; onCreate here, then
                // onResume, onPause, onDestroy and onLowMemory below.
                this.mapView.onCreate(savedInstanceState);
                this.mapView.setFragment(this);

                if (this.getArguments() != null) this.latLng = this.getArguments().getParcelable("lat_lng");

                setupNavigation();
                setupMapSubview();
            }


            return this.view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.onResume();
            // Requested on every resume, so onMapReady can run more than once and resets its
            // listeners each time.
            this.mapView.getMapAsync(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mapView != null) this.mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mapView != null) this.mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null) this.mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mapView.setMap(googleMap);

        this.mapView.initializeMap();

        mapView.getMap().getUiSettings().setAllGesturesEnabled(true);

        // Place the initial camera/marker once, on the first camera change
        this.mapView.getMap().setOnCameraChangeListener((CameraPosition cameraPosition) -> {
            setupBundledPlace();
            this.mapView.getMap().setOnCameraChangeListener(null);
        });
        // A long-press replaces the chosen point and replots; the camera stays put because
        // isArgLatLngPlotted is already true by then.
        this.mapView.getMap().setOnMapLongClickListener((LatLng latLng) -> {
            this.latLng = latLng;
            setupBundledPlace();
        });
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean flag) {
    }

    /**
     * Called from onCreateView and again after each marker animation. Each call sets labels and
     * listeners again, which is how the save button changes from gray to active once a point
     * exists.
     */
    private void setupNavigation() {
        LinearLayout navigationLayout = (LinearLayout) this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
        navigationLayout.setClickable(true);

        View titleContainer = navigationLayout.findViewById(R.id.navigation_title);
        this.navigationTitleText = this.getString(R.string.preference_fixed_user_location_title);
        TextView titleTextView = (TextView) titleContainer.findViewById(androidx.media.R.id.title);
        titleTextView.setText(this.navigationTitleText);
        // Tapping the title repeatedly toggles using the fixed location as the presented location
        titleTextView.setOnClickListener((View view) -> {
            this.tapCounter++;
            // Every fourth tap flips the flag and resets the count; the toast reads the new value,
            // so it reports the state after the flip.
            if (this.tapCounter >= 4) {
                this.tapCounter = 0;
                UserDefaults.getInstance().setUseFixedUserLocationAsPresentation(!UserDefaults.getInstance().getUseFixedUserLocationAsPresentation());
                Toast.makeText(
                        this.getActivity(),
                        this.getString(
                                UserDefaults.getInstance().getUseFixedUserLocationAsPresentation() ? R.string.preference_fixed_user_location_message_enabled : R.string.preference_fixed_user_location_message_disabled
                        ),
                        Toast.LENGTH_SHORT
                ).show();
            }
        });

        View leftButton = navigationLayout.findViewById(R.id.left_button);
        TextView textView = (TextView) leftButton.findViewById(androidx.media.R.id.title);
        textView.setText(this.getString(R.string.preference_home_navigation_left_label));
        leftButton.setOnClickListener((View view) -> cancel());

        View rightButton = navigationLayout.findViewById(R.id.right_button);
        textView = (TextView) rightButton.findViewById(androidx.media.R.id.title);
        textView.setText(this.getString(R.string.preference_home_navigation_right_label));

        // Without a point the save button is gray and this call sets no listener on it.
        if (this.latLng != null) {
            textView.setTextColor(getResources().getColor(R.color.blue));
            rightButton.setOnClickListener((View view) -> {
                if (this.latLng != null) {
                    Location fixedLocation = new Location();
                    fixedLocation.setLat(this.latLng.latitude);
                    fixedLocation.setLng(this.latLng.longitude);
                    // Coordinates are saved before geocoding starts, so they are stored whatever
                    // the geocoding result.
                    UserDefaults.getInstance().setFixedUserLocation(fixedLocation);

                    android.location.Location location = new android.location.Location("");
                    location.setLatitude(this.latLng.latitude);
                    location.setLongitude(this.latLng.longitude);

                    ReverseGeocoder.getInstance().doReverseGeocode(location, true, new ReverseGeocoder.ReverseGeocoderCallback() {
                        @Override
                        public void reverseGeocodingSuccess(String prefectureName, String cityName) {
                            UserDefaults.getInstance().setPrefectureNameOfFixedUserLocation(prefectureName);
                            UserDefaults.getInstance().setCityNameOfFixedUserLocation(cityName);

                            // Clearing both data sources before fetching makes the fetches load
                            // data for the new location; local identifiers are fetched only after
                            // WRGeo completes.
                            NetworkResourceManager.getInstance().wrgeoDataSource = null;
                            NetworkResourceManager.getInstance().localIdentifiersDataSource = null;
                            NetworkResourceManager.getInstance().fetchWRGeo(() -> {
                                NetworkResourceManager.getInstance().fetchLocalIdentifiers(() -> {
                                    handler.post(() -> {
                                        cancel();
                                    });
                                });
                            }, 0);
                        }

                        @Override
                        public void reverseGeocodingFailure(Exception e) {
                            Log.e(AppUtil.getTag(), "Exception occured.", e);
                            cancel();
                        }
                    });
                } else {
                    cancel();
                }
            });
        } else {
            textView.setTextColor(getResources().getColor(R.color.light_gray));
        }
    }

    public void cancel() {
        // A geocode or fetch that ends after the screen was closed finds nothing left to close.
        if (!isAdded()) return;
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, where commit would throw.
        FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();

        // The listener is told after the removal has been committed, whether the user saved or
        // went back.
        if (this.closeListener != null) this.closeListener.onClose();
    }

    private void setupMapSubview() {
        ImageButton currentLocationButton = (ImageButton) view.findViewById(R.id.current_location_button);
        currentLocationButton.setOnClickListener((View view) -> {
            // Centres the camera on the location CoreLocationManager reports at zoom level 17,
            // without changing the chosen point.
            LatLng latLng = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
            this.mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        });
    }

    public void setupBundledPlace() {
        // With no point yet, the camera centres on the device location at zoom 17 and no marker is
        // drawn. The flag is set here too, so a later long-press only moves the marker.
        if (this.latLng == null) {
            LatLng latLng = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
            mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            this.isArgLatLngPlotted = true;
            return;
        }

        if (!this.isArgLatLngPlotted) {
            this.mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(this.latLng, 17));
            this.isArgLatLngPlotted = true;
        }

        // Set before the marker is animated, so the navigation bar is rebuilt when the animation
        // finishes and the save button picks up the new point.
        this.mapView.setMarkerAnimationListener(() -> {
            if (this.isArgLatLngPlotted) setupNavigation();
        });
        // Clears old markers first so only one pin is on the map, at the latest chosen point.
        this.mapView.clearMarkers();

        int iconID;
        iconID = R.drawable.map_shelter_pin_red;

        BitmapDescriptor iconBitmap = BitmapDescriptorFactory.fromResource(iconID);
        mapView.setGestureEnabled(true);

        this.mapView.animateMarker(this.latLng, iconBitmap);
    }

    /**
     * Only one listener is held; a second call replaces the first, and null removes it.
     */
    public void setCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }
}
