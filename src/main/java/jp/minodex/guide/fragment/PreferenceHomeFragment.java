/*
 * Lets the user choose a home location on a Google map and saves it as latitude and longitude in
 * UserDefaults. onCreateView inflates the map, reads an optional "lat_lng" argument, and wires the
 * navigation bar and the map overlay buttons. onResume requests the map asynchronously, and
 * onMapReady installs a one-shot camera listener and a long-press listener, both of which call
 * setupBundledPlace. That method centers the camera once, drops an animated pin at latLng, and
 * reruns setupNavigation when the animation ends, so the save button becomes active once a
 * location exists. Saving and cancelling both remove this fragment and then notify the
 * OnCloseListener.
 */
package jp.minodex.guide.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.talsaren.pref.bousai.R;

/**
 * Kihokuの自宅設定画面フラグメント.<br>
 */
public class PreferenceHomeFragment extends BaseContainerFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Root view inflated in onCreateView; setupNavigation and setupMapSubview look up their child
     * views from it.
     */
    private View view;
    private CoreMapView mapView;
    /**
     * The chosen home position; it comes from the arguments, a long press or the current-location
     * button. While it is null, saving stays disabled.
     */
    private LatLng latLng;
    private String navigationTitleText;
    private OnCloseListener closeListener;
    /**
     * Set once the camera has been centered, so later pin updates do not move the camera again.
     */
    private boolean isArgLatLngPlotted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure while inflating or wiring the view is printed, and null is returned, so the
        // fragment then has no view.
        try {
            this.view = inflater.inflate(R.layout.preference_home_fragment, null);
            if (this.view != null) {
                MapsInitializer.initialize(getActivity());
                mapView = (CoreMapView) this.view.findViewById(R.id.map);
                // The map view's lifecycle must be forwarded; onCreate is passed here, and resume,
                // pause, destroy and low memory are passed in the overrides below.
                mapView.onCreate(savedInstanceState);
                mapView.setFragment(this);
                // 緯度経度が渡されてきていれば取得する
                if (getArguments() != null) {
                    // If no position is passed, latLng stays null and the save button starts out
                    // gray and inactive.
                    this.latLng = getArguments().getParcelable("lat_lng");
                }
                // Runs after latLng is read, because setupNavigation uses it to decide whether
                // saving is enabled.
                this.setupNavigation();
                this.setupMapSubview();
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
        if (mapView != null) {
            mapView.onResume();
            // The map is requested on every resume, so onMapReady and its listener setup can run
            // more than once.
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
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
    public void onMapReady(GoogleMap map) {
        mapView.setMap(map);
        mapView.initializeMap();

        // ズームやスクロールなどのgestureの許可
        UiSettings uiSettings = mapView.getMap().getUiSettings();
        uiSettings.setAllGesturesEnabled(true);

        // カメラが動いた後に地点を取得する
        mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // 初回のみの更新にするために登録を解除する
                PreferenceHomeFragment.this.setupBundledPlace();
                PreferenceHomeFragment.this.mapView.getMap().setOnCameraChangeListener(null);
            }
        });

        // 長押しで地点をセットする
        mapView.getMap().setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng lng) {
                // A long press replaces the chosen position. The camera has already been centered
                // by then, so only the pin moves.
                PreferenceHomeFragment.this.latLng = lng;
                PreferenceHomeFragment.this.setupBundledPlace();
            }
        });
    }

    @Override
    public void onMapLoaded() {
        Log.e("MapView", "onMapLoaded: ");
    }

    /**
     * ナビゲーションを設定する.<br>
     */
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout) this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        this.navigationTitleText = this.getString(R.string.preference_home_initial_title_label);
        ((TextView) navigationTitle.findViewById(androidx.media.R.id.title)).setText(this.navigationTitleText);
        View leftButton = navigation.findViewById(R.id.left_button);
        ((TextView) leftButton.findViewById(androidx.media.R.id.title)).setText(this.getString(R.string.preference_home_navigation_left_label));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHomeFragment.this.cancel();
            }
        });
        View rightButton = navigation.findViewById(R.id.right_button);
        TextView rightButtonTitle = (TextView) rightButton.findViewById(androidx.media.R.id.title);
        rightButtonTitle.setText(this.getString(R.string.preference_home_navigation_right_label));
        // Saving is enabled only when latLng is set at the time this runs; setupBundledPlace calls
        // this again after each pin animation to enable it.
        if (this.latLng != null) {
            rightButtonTitle.setTextColor(getResources().getColor(R.color.blue));
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PreferenceHomeFragment.this.latLng != null) {
                        UserDefaults.getInstance().setHomeLatitude(PreferenceHomeFragment.this.latLng.latitude);
                        UserDefaults.getInstance().setHomeLongitude(PreferenceHomeFragment.this.latLng.longitude);
                    }
                    FragmentManager fManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fTransaction = fManager.beginTransaction();
                    // The fragment removes itself through the activity's support fragment manager.
                    // commitAllowingStateLoss lets this succeed even after state has been saved.
                    fTransaction.remove(PreferenceHomeFragment.this);
                    fTransaction.commitAllowingStateLoss();
                    if (PreferenceHomeFragment.this.closeListener != null) {
                        PreferenceHomeFragment.this.closeListener.onClose();
                    }
                }
            });
        } else {
            rightButtonTitle.setTextColor(getResources().getColor(R.color.light_gray));
        }
    }

    /**
     * 設定に進まず、フラグメントを閉じる.<br>
     */
    public void cancel() {
        FragmentManager fManager = this.getActivity().getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        fTransaction.remove(PreferenceHomeFragment.this);
        fTransaction.commitAllowingStateLoss();
        if (PreferenceHomeFragment.this.closeListener != null) {
            PreferenceHomeFragment.this.closeListener.onClose();
        }
    }

    /**
     * マップビューに乗せるサブビューを設定する.<br>
     */
    private void setupMapSubview() {
        // 現在地登録ボタン
        ImageButton enrollCurrentLocationButton = (ImageButton) this.view.findViewById(R.id.enroll_current_location_button);
        enrollCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the location manager's current fix as the home position and places the pin
                // there.
                PreferenceHomeFragment.this.latLng = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
                PreferenceHomeFragment.this.setupBundledPlace();
            }
        });
        // 現在地ボタン
        ImageButton currentLocationButton = (ImageButton) this.view.findViewById(R.id.current_location_button);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng latLng = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
                // Only recenters the view at zoom 17; unlike the enroll button, it does not change
                // latLng.
                PreferenceHomeFragment.this.mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            }
        });
    }

    /**
     * 地図の場所からピン情報を更新する.<br>
     */
    public void setupBundledPlace() {
        // With no chosen position, the camera centers on the current location and the flag is set,
        // but no pin is drawn and saving stays disabled.
        if (this.latLng == null) {
            LatLng latLng = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
            this.mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            this.isArgLatLngPlotted = true;
            return;
        }
        // Example: when a position comes from the arguments, the first camera change centers on it
        // at zoom 17 once; long presses after that only move the pin.
        if (!this.isArgLatLngPlotted) {
            this.mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            this.isArgLatLngPlotted = true;
        }
        CoreMapView.OnMarkerAnimationListener listener = new CoreMapView.OnMarkerAnimationListener() {
            @Override
            public void onDone() {
                // The flag is already true when this runs, so finishing the animation always
                // rebuilds the navigation and turns the save button blue.
                if (isArgLatLngPlotted) {
                    PreferenceHomeFragment.this.setupNavigation();
                }
            }
        };
        this.mapView.setMarkerAnimationListener(listener);
        // Old markers are cleared before the new pin is animated, so only one home pin is shown.
        this.mapView.clearMarkers();
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_red);
        this.mapView.setGestureEnabled(true);
        this.mapView.animateMarker(this.latLng, descriptor);
    }

    /**
     * リスナーを設定する.<br>
     *
     * @param listener リスナー
     */
    public void setCloseListener(OnCloseListener listener) {
        // Called by both the save and the cancel paths after the fragment's removal has been
        // committed.
        this.closeListener = listener;
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean b) {
    }

    /**
     * 画面を閉じたことを通知するリスナーインターフェース.<br>
     */
    public interface OnCloseListener {
        public void onClose();
    }
}
