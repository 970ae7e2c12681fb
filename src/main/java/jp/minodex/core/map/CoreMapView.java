/*
 * Wraps a GoogleMap, supplied through setMap, in a touch-aware view that adds and animates
 * markers, draws route polylines, tile and hazard overlays and mesh polygons, and shows custom
 * callout views over tapped markers. Place, route and person markers live in one list of Marker
 * and MarkerExtra pairs. Each data layer keeps its own map from Marker to the JSON record it was
 * built from, and the marker click listener looks a tapped marker up in each of these in turn. A
 * callout appears in two steps: the camera pans to the marker, then after a short delay a view is
 * inflated, added off screen to the host fragment's map_layout, and moved above the marker once it
 * has been measured. The camera change listener is swapped between a default one that reports
 * onPan and one-shot ones that close a callout or fit bounds, and those one-shot listeners put the
 * default back. setMap and setFragment must come before initializeMap and the marker methods,
 * which call getMap() and use fragment and display.
 */
package jp.minodex.core.map;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Note;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.json.google.response.DirectionsResponse;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceFragment;
import jp.minodex.guide.fragment.RouteFragment;
import jp.minodex.oita.fragment.OitaPostDetailFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.model.OitaPostArticle;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreMapView extends MapView implements GestureDetector.OnGestureListener {

    /**
     * Receives every touch event from dispatchTouchEvent and calls back into this class's
     * onSingleTapUp and onLongPress; the other listener methods return false, so they add nothing.
     */
    private GestureDetector gestureDetector;

    /**
     * Set only through setMap. Most methods read it through getMap(); some check it for null,
     * while others, such as addMarker, the AR markers and the layer loaders, assume it is already
     * set.
     */
    private GoogleMap map;
    /**
     * Holds the last camera update built by the addMarkers and addMarker variants or by
     * animateRouteGuidanceTo. It is overwritten each time and is only read right after it is
     * assigned.
     */
    private CameraUpdate cameraUpdate;

    /**
     * Place, route, travel and person markers, each paired with the MarkerExtra that describes it.
     * Callouts, getMarkerWithPlace and the route-guidance index all search or index this list.
     * Data-layer and AR markers are kept elsewhere, and clearMarkers replaces this list with a new
     * empty one rather than emptying it.
     */
    private List<Pair<Marker, MarkerExtra>> markers;

    /**
     * Last location reported by the map's my-location layer; it stays null until the first
     * onMyLocationChange after initializeMap.
     */
    private Location userLocation;

    /**
     * The single callout view shown at a time, shared by place callouts and every data-layer
     * callout. It is assigned only after the view has been measured and placed, and set back to
     * null whenever a clear method removes it from map_layout.
     */
    private LinearLayout callout;
    /**
     * Route-guidance sheet while it sits in the activity's content frame; null when it is not
     * shown.
     */
    LinearLayout actionSheet;

    /**
     * Host fragment. Its view supplies the map_layout frame that callouts are added to, its
     * activity supplies the display and the permission checks, and its fragment manager is used to
     * push detail screens.
     */
    private Fragment fragment;

    /**
     * Receives onPan, onZoom, onClick and onLongPress. Every call site checks it for null, so the
     * view works without one.
     */
    private OnMapEventListener listener;

    /**
     * Zoom seen at the last draw. The value -1 is below any camera zoom, so the first draw with a
     * map reports onZoom.
     */
    private float oldZoomLevel = -1.0f;
    /**
     * Camera target recorded at the end of the previous touch; onTouchEvent compares against it to
     * tell a tap from a drag.
     */
    private LatLng oldCenterLatLng;

    private OnMarkerAnimationListener markerAnimationListener;

    private boolean isMapTouched;

    /**
     * Makes sure a single touch sequence reports onClick at most once, whether onSingleTapUp or
     * the ACTION_UP check in onTouchEvent sees it first; ACTION_DOWN resets it.
     */
    private boolean isSingleTapReported;

    /**
     * Position in markers of the travel marker added by addRouteGuidance; it is -1 until then.
     */
    private int indexForRouteGuidanceMarker = -1;

    /**
     * Created on the constructing thread's looper, so the callout pop-ups delayed through it run
     * on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Every polyline added by addPolylines, kept so that clearPolylines can remove them all.
     */
    private List<Polyline> polylines;

    /**
     * Default display of the fragment's activity, taken in setFragment; initializeMap uses its
     * size when the view itself cannot give one.
     */
    private Display display;

    /**
     * Place whose callout is showing. popupCallout sets it and clearCallout clears it, and
     * presentSelectedCallout uses it to show the callout again.
     */
    private Place selectedPlace;

    /**
     * Custom tile overlay added by setTileMode for non-Google modes; each setTileMode call removes
     * it first.
     */
    private TileOverlay tileOverlay;
    private TileImageProvider tileImageProvider;
    /**
     * Starts as Google normal, but initializeMap replaces it according to network state whenever a
     * main activity exists.
     */
    private String tileMode = AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL;

    /**
     * Hazard tile overlay, drawn above the base tiles; it exists only after
     * addHazardOverlayIfNeeded has run with a tile-based hazard mode.
     */
    private TileOverlay hazardOverlay;
    private HazardImageProvider hazardImageProvider;
    private String hazardMode = null;

    /**
     * Zoom used when initializeMap centres on a single location with no markers. It is public and
     * not final, so changing it affects every instance.
     */
    public static float INITIAL_MAP_ZOOM_LEVEL = 14.0f;

    /**
     * Read only by the four-argument addMarkers. When it is false, markers are still added but the
     * camera and the camera listener are left alone.
     */
    private boolean canMoveCameraAfterAddMarker = true;

    public void setCanMoveCameraAfterAddMarker(boolean canMoveCameraAfterAddMarker) {
        this.canMoveCameraAfterAddMarker = canMoveCameraAfterAddMarker;
    }

    /**
     * All four constructors pass straight through to MapView and then run commonSetup, so every
     * instance gets the same detector and the same empty marker collections.
     */
    public CoreMapView(Context context) {

        super(context);
        commonSetup(context);
    }

    public CoreMapView(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);
        commonSetup(context);
    }

    public CoreMapView(Context context, AttributeSet attributeSet, int arg) {

        super(context, attributeSet, arg);
        commonSetup(context);
    }

    public CoreMapView(Context context, GoogleMapOptions googleMapOptions) {

        super(context, googleMapOptions);
        commonSetup(context);
    }

    private void commonSetup(Context context) {

        // Layout previews skip the setup, which leaves the detector and all collections null.
        if (isInEditMode()) return;

        // The detector uses this view as its listener; dispatchTouchEvent feeds it every event.
        gestureDetector = new GestureDetector(this);

        // Map.
        initializeMap();

        // These collections are created after initializeMap. That order works only because
        // getMap() is still null during construction, so initializeMap returns before reading
        // markers.
        markers = new ArrayList<>();

        polylines = new ArrayList<>();

        // Each data layer owns a separate Marker-to-JSON map, so a tap can be routed to the layer
        // that created the marker. The has, add, remove and lookup methods read these maps without
        // null checks.
        oitaTrafficMarkers = new HashMap<>();
        oitaCameraMarkers = new HashMap<>();
        oitaRainfallMarkers = new HashMap<>();
        oitaWaterLevelMarkers = new HashMap<>();
        oitaSedimentWarningMeshes = new ArrayList<>();
        openedShelterMarkers = new HashMap<>();
        oitaPostMarkers = new HashMap<>();
    }

    public void initializeMap() {

        // Centres on the location manager's last known position when it has one. Otherwise it
        // passes null, which sets the map up without moving the camera. It does nothing while no
        // map is set.
        if (this.getMap() != null) {
            // Map.
            if (CoreLocationManager.getInstance().hasLocation()) initializeMap(new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude()));
            else initializeMap(null);
        }
    }

    public String getHazardMode() {
        return hazardMode;
    }

    public void setHazardMode(String hazardMode) {
        // Setting null only records the mode; an overlay already on the map stays there until
        // removeHazardOverlay is called.
        this.hazardMode = hazardMode;

        if (hazardMode == null) return;

        this.addHazardOverlayIfNeeded();
    }

    public void addHazardOverlayIfNeeded() {
        // A null mode and the sediment-warning mode add no tiles here. A new provider is built on
        // every call, but an overlay is added only when none exists, so an existing overlay keeps
        // its earlier provider unless removeHazardOverlay runs first.
        if (hazardMode == null || hazardMode.equals(AppConfig.MAP_HAZARD_MODE_SEDIMENT_WARNING)) return;

        hazardImageProvider = new HazardImageProvider(getContext(), hazardMode, "png");
        // zIndex 1 keeps hazard tiles above the base tile overlay, which sits at zIndex 0.
        if (hazardOverlay == null) hazardOverlay = getMap().addTileOverlay(new TileOverlayOptions().zIndex(1.0f).visible(true).tileProvider(hazardImageProvider));
    }

    public void removeHazardOverlay() {
        if (hazardOverlay != null) {
            // Nulling the field lets the next addHazardOverlayIfNeeded call add a fresh overlay.
            hazardOverlay.remove();
            hazardOverlay = null;
        }
    }

    public String getTileMode() {
        return tileMode;
    }

    public void setTileMode(String tileMode) {
        this.tileMode = tileMode;

        // Any earlier custom tile overlay is removed first, so at most one base tile overlay is on
        // the map.
        if (this.tileOverlay != null) this.tileOverlay.remove();

        // Takes one of three paths. The development mode adds a 256-pixel tile provider created
        // with setVisible(false). The three Google modes only switch the built-in map type:
        // terrain, satellite or normal. Any other mode, such as the offline mode picked by
        // initializeMap, adds a visible 256-pixel overlay at zIndex 0. Only the Google path checks
        // for a missing map.
        if (this.tileMode.equals(AppConfig.MAP_TILE_MODE_DEV)) {

            // Map type.
            Log.e(AppUtil.getTag(), "20200420/setTileMode: A " + this.tileMode);
            tileImageProvider = new TileImageProvider(getContext(), 256, 256, "map", "std");
            tileImageProvider.setVisible(false);
            this.tileOverlay = getMap().addTileOverlay(new TileOverlayOptions().visible(true).tileProvider(tileImageProvider));
        } else if ((tileMode.equals(AppConfig.MAP_TILE_MODE_GOOGLE_SATELLITE) || tileMode.equals(AppConfig.MAP_TILE_MODE_GOOGLE_TERRAIN) || tileMode.equals(AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL)) && getMap() != null) {

            // Map type.
            getMap().setMapType((!tileMode.equals(AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL) ? (tileMode.equals(AppConfig.MAP_TILE_MODE_GOOGLE_TERRAIN) ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_SATELLITE) : GoogleMap.MAP_TYPE_NORMAL));
        } else {
            Log.e(AppUtil.getTag(), "20200420/setTileMode: B " + this.tileMode);
            tileImageProvider = new TileImageProvider(getContext(), 256, 256, "map", "std");
            tileImageProvider.setVisible(true);
            this.tileOverlay = getMap().addTileOverlay(new TileOverlayOptions().zIndex(0).visible(true).tileProvider(tileImageProvider));
        }
    }

    /**
     * Configures a map once it is set: tile mode by network state, controls and gestures off, a
     * load callback for the my-location layer, a click listener that swallows marker taps, and a
     * location listener. It then places the camera from latLng and the current markers.
     */
    public void initializeMap(LatLng latLng) {

        if (this.getMap() != null) {

            Log.e(AppUtil.getTag(), "20200420/initializeMap: A");

            // Without a main activity the tile mode is left as it was, so network state is checked
            // only when an activity exists.
            if (AppConfig.getInstance().getMainActivity() != null) {
                // Connected gives the Google normal map. Offline gives the GSI_STD mode, which
                // goes through setTileMode's custom-tile branch.
                this.setTileMode((AppConfig.getInstance().getMainActivity().isNetworkConnected() ? AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL : AppConfig.MAP_TILE_MODE_GSI_STD));
                Log.e(AppUtil.getTag(), "20200420/initializeMap: B " + tileMode);
            }

            // Zoom controls.
            this.getMap().getUiSettings().setZoomControlsEnabled(false);

            // Current location button.
            this.getMap().getUiSettings().setMyLocationButtonEnabled(false);

            // Ignore gestures.
            this.getMap().getUiSettings().setAllGesturesEnabled(false);

            // Current location.
            this.getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                // The my-location layer is turned on only after the map has loaded, and only when
                // fine or coarse location permission is granted. fragment must be set by then,
                // because its activity is used for the check.
                @Override
                public void onMapLoaded() {
                    if (ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    getMap().setMyLocationEnabled(true);
                }
            });

            // Prevent callout.
            this.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                // Returning true marks the tap as handled, so the map shows no info window and
                // does not move; setOnMarkerClickEnabled later replaces this listener.
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });

            // User location.
            this.getMap().setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                // Each location is kept here for getUserLocation and getUserLatLng and is also
                // handed to CoreLocationManager.
                @Override
                public void onMyLocationChange(Location location) {
                    userLocation = location;
                    CoreLocationManager.getInstance().setMapViewLocation(location);
                }
            });

            // A null latLng skips every camera move below, but the default camera listener is
            // still installed at the end.
            if (latLng != null) {
                // If there are markers, include them in the view.
                if (markers.size() > 0) {

                    // When markers exist the given location is ignored, and the camera fits all
                    // markers instead.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Pair<Marker, MarkerExtra> pair : markers) {
                        builder.include(pair.first.getPosition());
                    }
                    // Reads display, so setFragment must have run before this path.
                    Log.e(AppUtil.getTag(), display.getWidth() + ", " + display.getHeight());
                    // newLatLngBounds with only a padding throws while the map view has no size.
                    // The fallback passes the screen size explicitly with the same 50-pixel
                    // padding.
                    try {

                        // Handle exceptions in case the CoreMapView is not sized accordingly.
                        getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                    } catch (Exception e) {
                        getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), display.getWidth(), display.getHeight(), 50));
                    }

                    // This early return skips installing defaultCameraChangeListener on the marker
                    // path.
                    return;

                } else {

                    // If there's no marker, center map to the given location.
                    getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, INITIAL_MAP_ZOOM_LEVEL));
                }
            }

            // From here on, every camera change is reported to the listener as onPan.
            if (this.getMap() != null) getMap().setOnCameraChangeListener(defaultCameraChangeListener);
        }
    }

    public void setOnMarkerClickEnabled(boolean enabled) {
        // Replaces the swallowing listener from initializeMap. When enabled, a tapped marker is
        // looked up in the traffic, camera, rainfall, water-level, opened-shelter and post layers
        // in that order, and the first layer that owns it shows its callout; a marker owned by
        // none falls through to the place callout. When disabled, taps are still consumed and
        // nothing is shown.
        Log.e(AppUtil.getTag(), "setOnMarkerClickEnabled: called.");
        if (this.getMap() == null) {
            Log.e(AppUtil.getTag(), "setOnMarkerClickEnabled: map is null.");
            return;
        }
        // The lambda captures enabled, so changing it means calling this method again. Returning
        // true in every branch stops the map's own info window and camera move.
        this.getMap().setOnMarkerClickListener(marker -> {
            Log.e(AppUtil.getTag(), "setOnMarkerClickEnabled: clicked.");
            if (enabled) {
                if (this.getOitaTrafficJSONObjectFromMarker(marker) != null) {
                    this.presentOitaTrafficCallout(marker);
                    return true;
                } else if (this.getOitaCameraJSONObjectFromMarker(marker) != null) {
                    this.presentOitaCameraCallout(marker);
                    return true;
                } else if (this.getOitaRainfallJSONObjectFromMarker(marker) != null) {
                    this.presentOitaRainfallCallout(marker);
                    return true;
                } else if (this.getOitaWaterLevelJSONObjectFromMarker(marker) != null) {
                    this.presentOitaWaterLevelCallout(marker);
                    return true;
                } else if (this.getOpenedShelterJSONObjectFromMarker(marker) != null) {
                    this.presentOpenedShelterCallout(marker);
                    return true;
                } else if (this.getOitaPostJSONObjectFromMarker(marker) != null) {
                    this.presentOitaPostCallout(marker);
                    return true;
                }
                this.presentCallout(marker);
            }
            return true;
        });
    }

    public void setGestureEnabled(boolean gestureEnabled) {

        if (this.getMap() == null) return;

        // initializeMap turns all gestures off, so this is the way to switch pan and zoom back on.
        this.getMap().getUiSettings().setAllGesturesEnabled(gestureEnabled);
    }

    public LatLng getCenterLatLng() {

        // Converts the view's centre pixel to a coordinate through the current projection; a 1080
        // by 1920 view asks for pixel (540, 960). Returns null when there is no map.
        if (this.getMap() == null) return null;

        int width = this.getWidth();
        int height = this.getHeight();
        Point p = new Point(width / 2, height / 2);

        LatLng latLng = this.getMap().getProjection().fromScreenLocation(p);

        return latLng;
    }

    // ----------------------------------------------------------------
    // Markers.
    // ----------------------------------------------------------------

    public List<Pair<Marker, MarkerExtra>> getMarkers() {

        // Returns the live list, so callers see later additions, but a list taken before
        // clearMarkers keeps the old pairs.
        return markers;
    }

    public void setMarkerAnimationListener(OnMarkerAnimationListener markerAnimationListener) {

        // animateMarker calls this listener once, when its drop animation finishes.
        this.markerAnimationListener = markerAnimationListener;
    }

    // ----------------------------------------------------------------

    public Location getUserLocation() {

        return userLocation;
    }

    public LatLng getUserLatLng() {

        // Null until the map has reported a location.
        if (this.userLocation == null) {
            return null;
        }

        LatLng latLng = new LatLng(this.userLocation.getLatitude(), this.userLocation.getLongitude());

        return latLng;
    }

    public void setListener(OnMapEventListener listener) {

        this.listener = listener;
    }

    // ----------------------------------------------------------------
    // Events.
    // ----------------------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Handle Touch event.
        super.dispatchTouchEvent(ev);

        // Handle Gesture event.
        gestureDetector.onTouchEvent(ev);

        // Any touch, moves included, closes the current callout. This runs after the map and the
        // detector have seen the event.
        this.clearCallout();

        // onTouchEvent always returns true, so this view always claims the event after the map has
        // handled it.
        return this.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // On lift, a tap is assumed when there is no earlier centre, or when the camera target's
        // latitude or longitude is unchanged since the previous lift; a drag that changes both
        // coordinates skips onClick. For example, the first lift after creation always counts,
        // because oldCenterLatLng is null.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            isMapTouched = false;

            // This is the final center location of the map when the touch is done.
            if (getMap() != null) {

                LatLng latLng = getMap().getCameraPosition().target;

                if (oldCenterLatLng == null || (oldCenterLatLng.latitude == latLng.latitude || oldCenterLatLng.longitude == latLng.longitude)) {
                    if (listener != null && !isSingleTapReported) {

                        isSingleTapReported = true;
                        listener.onClick();
                    }
                }

                // Recorded on every lift, so the next touch compares against where this one ended.
                oldCenterLatLng = getMap().getCameraPosition().target;
            }
        }
        // A new touch sequence re-arms the single onClick report.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isMapTouched = true;
            isSingleTapReported = false;
        }

        return true;
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {

        // super draws the map first. The zoom check then runs on every frame, so onZoom fires once
        // for each frame whose zoom differs from the previous one, which can be many times in one
        // pinch.
        super.dispatchDraw(canvas);

        if (getMap() != null) {

            if (getMap().getCameraPosition().zoom != oldZoomLevel) {

                if (listener != null) {

                    listener.onZoom();
                }
            }

            oldZoomLevel = getMap().getCameraPosition().zoom;
        }
    }

    // ----------------------------------------------------------------
    // GestureDetector.OnGestureListener methods.
    // ----------------------------------------------------------------

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // Shares isSingleTapReported with onTouchEvent, so a tap seen by both paths reports
        // onClick once.
        if (listener != null && !isSingleTapReported) {

            isSingleTapReported = true;
            listener.onClick();
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

        // Long presses are forwarded every time; they do not use the single-report flag.
        if (listener != null) {

            listener.onLongPress();
        }
    }


    // ----------------------------------------------------------------
    // Map actions.
    // ----------------------------------------------------------------

    public GoogleMap getMap() {

        return map;
    }

    public void setMap(GoogleMap map) {

        // Only stores the map and configures nothing. It must come before initializeMap and any
        // marker, overlay or polyline method.
        this.map = map;
    }

    // ----------------------------------------------------------------
    // Route guidance.
    // ----------------------------------------------------------------

    public void clearMarkers() {

        // Hides each info window before removing the marker, then swaps in a new list. Data-layer
        // markers, AR markers and polylines are not touched.
        if (markers.size() < 1) return;

        for (Pair<Marker, MarkerExtra> pair : markers) {
            pair.first.hideInfoWindow();
            pair.first.remove();
        }

        markers = new ArrayList<>();
    }

    public void addMarkers(DirectionsResponse request, MarkerExtra markerExtra) {

        // Marks both ends of a route and frames it. The second terminal point gets the green pin
        // titled as the current location, and the first gets the red pin titled from markerExtra.
        // Both titles need fragment to be set.
        Pair<LatLng, LatLng> terminalLocations = request.getTerminalPoints();

        // Terminal.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_green);
        addMarker(terminalLocations.second, fragment.getString(R.string.map_route_guidance_current_location_title), null, icon, null);

        // Shelter.
        icon = BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_red);
        addMarker(terminalLocations.first, markerExtra.getTitle(), null, icon, null);

        // A route with no polyline points leaves the builder empty, and build() then throws
        // IllegalStateException, which is not caught here.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : request.getPolylinePoints()) {
            builder.include(latLng);
        }
        cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);

        if (this.getMap() != null) {
            // The first move fits the whole route with 50-pixel padding, only to learn a zoom that
            // shows all of it.
            this.getMap().moveCamera(cameraUpdate);

            // Keep the zoom of the whole route, centered on the current location.
            CameraPosition cameraPosition = this.getMap().getCameraPosition();
            // Recentres on the current-location end while keeping the fitted zoom, tilt and
            // bearing. For example, if the fit gave zoom 15, the camera ends at zoom 15 centred on
            // terminalLocations.second.
            cameraPosition = new CameraPosition(terminalLocations.second, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing);
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
            this.getMap().moveCamera(update);
        }
    }

    public void addMarkers(PlaceResponse request, List<Filter> filters, double currentAltitude, LatLng currentLatLng) {

        // Replaces every place marker with those from request that pass filters, then frames them
        // around latLng. A null request leaves no place markers and does not move the camera.
        clearMarkers();
        clearCallout();

        LatLng latLng;
        if (currentLatLng == null) {
            // With no currentLatLng, the view's centre becomes the point the camera ends on.
            latLng = getCenterLatLng();
        } else {
            latLng = currentLatLng;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Counts markers plus the current-location point, so the camera moves only when the bounds
        // hold at least one point and build() cannot throw for emptiness.
        int addedMarkerCounter = 0;

        if (request != null) {

            for (Place place : request.getPlaces()) {

                boolean toDraw = false;
                // A place is drawn only if some filter's key equals its annotation image and that
                // filter is on. The first matching filter decides, and a place matching no filter
                // is skipped. annotationImage must be non-null, since equals is called on it.
                for (Filter filter : filters) {

                    if (place.getAnnotationImage().equals(filter.getKey())) {

                        toDraw = filter.isOn();

                        break;
                    }
                }

                if (!toDraw) continue;

                String filename = "";
                // Splits CamelCase into words so the annotation name becomes a resource name.
                // ShelterPinAed splits into Shelter, Pin and Aed and becomes shelter_pin_aed; a
                // run of capitals stays together, so AEDPin becomes aed_pin.
                String[] sections = place.getAnnotationImage().split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])");
                for (String section : sections) {
                    filename += section.toLowerCase(Locale.getDefault()) + "_";
                }
                // Drops the underscore added after the last section.
                filename = filename.substring(0, filename.length() - 1);

                // Regular bitmap.
                String filepath = "drawable/map_" + filename;
                // The caption defaults to the address; altitude or distance text may replace it
                // below.
                String filenameForLevel = place.getAddress();

                // Altitude based bitmap.
                if (place.getAltitude() != null && Double.valueOf(place.getAltitude()) > (currentAltitude + 6.0)) {
                    // A place more than 6 metres above the current altitude uses the _high icon
                    // variant. With currentAltitude 10, a place at 16.5 gets it and one at 16 does
                    // not. Any place with an altitude shows it as the caption, whether it is high
                    // or not.
                    filepath = "drawable/map_" + filename + "_high";
                    filenameForLevel = fragment.getString(R.string.place_caption_for_level_altitude) + place.getAltitude() + "m";
                }
                else if (place.getAltitude() != null) {

                    filenameForLevel = fragment.getString(R.string.place_caption_for_level_altitude) + place.getAltitude() + "m";
                }

                // The drawable is looked up by name in this package, and the name comes only from
                // the annotation image. Each drawn annotation value therefore needs a matching
                // map_ drawable, plus a _high one where altitudes apply.
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(filepath, null, getContext().getPackageName()));

                // Coordinates arrive as strings; Double.valueOf throws NumberFormatException on
                // anything non-numeric, and nothing here catches it.
                LatLng location = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));

                // Distance
                if (place.getAnnotationImage() != null && place.getAnnotationImage().equals("ShelterPinAed") && place.getDistance() != null && place.getDistance().length() > 0 && CoreLocationManager.getInstance().hasLocation()) {
                    // Only AED pins with a non-empty distance field and a known current location
                    // get a distance caption, and that distance is computed here from the current
                    // position rather than read from the field. Distances of 1000 or more switch
                    // to kilometres with one decimal: 850 shows as 850 with the metre unit, and
                    // 1534 as 1.5 with the kilometre unit.
                    double distance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()), 1);
                    String after = String.format(Locale.US, "%.0f", distance);
                    String unit = fragment.getString(R.string.ar_compass_distance_unit_m);
                    if (distance >= 1000) {
                        unit = fragment.getString(R.string.ar_compass_distance_unit_km);
                        after = String.format(Locale.US, "%.1f", distance / 1000);
                    }
                    filenameForLevel = fragment.getString(R.string.place_caption_for_level_distance) + after + unit;
                }

                addMarker(location, place.getTitle(), filenameForLevel, icon, place);

                builder.include(location);
                // Adds a second point per marker, derived from latLng and the marker, to the
                // bounds. Because the fit below is followed by recentring on latLng, the bounds
                // only decide the zoom.
                builder.include(CoreLocationManager.getOppositeLatLng(latLng, location)); // To show the both side of location in the map.

                addedMarkerCounter++;
            }

            // Adding current location when there are no places.
            if (CoreLocationManager.getInstance().hasLocation()) {
                // Only an empty response adds the current location. A response whose places were
                // all filtered out adds nothing, and the camera then stays where it is.
                if (request.getPlaces().size() <= 0) {
                    builder.include(new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude()));

                    addedMarkerCounter++;
                }
            }

            if (this.getMap() != null && canMoveCameraAfterAddMarker) {
                Log.e(AppUtil.getTag(), "addMarkers: 20240124: A");

                // Detaching the camera listener keeps the moves below from reporting onPan; one
                // onPan is reported explicitly instead.
                this.getMap().setOnCameraChangeListener(null);
                if (listener != null) {
                    listener.onPan();
                }

                if (addedMarkerCounter > 0) {
                    try {
                        // Fits first to get a zoom that holds every included point, then centres
                        // on latLng at that zoom.
                        LatLngBounds bounds = builder.build();
                        this.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                        this.getMap().moveCamera(CameraUpdateFactory.newLatLng(latLng));

                    } catch (IllegalStateException ex) {

                        // The map has no size yet; retry after layout.
                        if (this.getViewTreeObserver().isAlive()) {
                            // Runs once after the next layout and removes itself first. By then
                            // the default camera listener is back, so these moves do report onPan.
                            this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    CoreMapView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    CoreMapView.this.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                                    CoreMapView.this.getMap().moveCamera(CameraUpdateFactory.newLatLng(latLng));
                                }
                            });
                        }
                    }
                }
                if (this.getMap() != null) {
                    this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
                }
            }
        }
    }

    public void addMarkers(PlaceResponse request, List<Filter> filters, double currentAltitude) {

        // Same marker and filter logic as the four-argument form, but without the extra bounds
        // points, the counter or the canMoveCameraAfterAddMarker switch, and request must be
        // non-null. The camera is not moved now; a one-shot listener fits the bounds on the next
        // camera change, whatever causes it, and then restores the default listener.
        clearMarkers();
        clearCallout();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Place place : request.getPlaces()) {

            boolean toDraw = false;
            for (Filter filter : filters) {

                if (place.getAnnotationImage().equals(filter.getKey())) {

                    toDraw = filter.isOn();

                    break;
                }
            }

            if (!toDraw) continue;

            String filename = "";
            String[] sections = place.getAnnotationImage().split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])");
            for (String section : sections) {
                filename += section.toLowerCase(Locale.getDefault()) + "_";
            }
            filename = filename.substring(0, filename.length() - 1);

            // Regular bitmap.
            String filepath = "drawable/map_" + filename;
            String filenameForLevel = place.getAddress();

            // Altitude based bitmap.
            if (place.getAltitude() != null && Double.valueOf(place.getAltitude()) > (currentAltitude + 6.0)) {
                filepath = "drawable/map_" + filename + "_high";
                filenameForLevel = fragment.getString(R.string.place_caption_for_level_altitude) + place.getAltitude() + "m";
            }
            else if (place.getAltitude() != null) {

                filenameForLevel = fragment.getString(R.string.place_caption_for_level_altitude) + place.getAltitude() + "m";
            }

            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(filepath, null, getContext().getPackageName()));

            LatLng location = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));

            // Distance
            if (place.getAnnotationImage() != null && place.getAnnotationImage().equals("ShelterPinAed") && place.getDistance() != null && place.getDistance().length() > 0 && CoreLocationManager.getInstance().hasLocation()) {
                double distance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()), 1);
                String after = String.format(Locale.US, "%.0f", distance);
                String unit = fragment.getString(R.string.ar_compass_distance_unit_m);
                if (distance >= 1000) {
                    unit = fragment.getString(R.string.ar_compass_distance_unit_km);
                    after = String.format(Locale.US, "%.1f", distance / 1000);
                }
                filenameForLevel = fragment.getString(R.string.place_caption_for_level_distance) + after + unit;
            }

            addMarker(location, place.getTitle(), filenameForLevel, icon, place);

            builder.include(location);
        }

        // Adding current location when there are no places.
        if (CoreLocationManager.getInstance().hasLocation()) if (request.getPlaces().size() <= 0) builder.include(new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude()));

        if (this.getMap() != null) {
            this.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                    if (listener != null) listener.onPan();

                    try {
                        // With no drawn places and no known location the builder is empty, and the
                        // camera stays where it was.
                        CoreMapView.this.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                    } catch (IllegalStateException ex) {
                        // Nothing was included in the bounds, so the camera stays where it was.
                    }
                    if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
                }
            });
        }
    }

    public void addMarker(Place place) {

        // Shows a single place. Its icon comes from its annotation image, or the red shelter pin
        // when it has none. The caption shows altitude or AED distance, the camera moves to zoom
        // 17 on it, and its callout opens 500 ms later. Unlike addMarkers it neither clears
        // existing markers, checks filters, nor uses the _high variant, and getMap() must be set.
        String filename = "shelter_pin_red";
        if (place.getAnnotationImage() != null) {
            filename = "";
            String[] sections = place.getAnnotationImage().split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])");
            for (String section : sections) {
                filename += section.toLowerCase(Locale.getDefault()) + "_";
            }
            filename = filename.substring(0, filename.length() - 1);
        }
        String filepath = "drawable/map_" + filename;
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(filepath, null, getContext().getPackageName()));

        LatLng location = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));

        String filenameForLevel = place.getAddress();
        if (place.getAltitude() != null) {

            filenameForLevel = fragment.getString(R.string.place_caption_for_level_altitude) + place.getAltitude() + "m";
        }

        // Distance.
        if (place.getAnnotationImage() != null && place.getAnnotationImage().equals("ShelterPinAed") && place.getDistance() != null && place.getDistance().length() > 0 && CoreLocationManager.getInstance().hasLocation()) {
            double distance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()), 1);
            String after = String.format(Locale.US, "%.0f", distance);
            String unit = fragment.getString(R.string.ar_compass_distance_unit_m);
            if (distance >= 1000) {
                unit = fragment.getString(R.string.ar_compass_distance_unit_km);
                after = String.format(Locale.US, "%.1f", distance / 1000);
            }
            filenameForLevel = fragment.getString(R.string.place_caption_for_level_distance) + after + unit;
        }

        final Marker marker = addMarker(location, place.getTitle(), filenameForLevel, icon, place);

        // Center map location.
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 17);
        this.getMap().moveCamera(cameraUpdate);

        // Automatically pop up callout.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // presentCallout shows nothing unless the marker's MarkerExtra reports hasCallout,
                // and it pans to the marker again before popping up.
                presentCallout(marker);
            }
        }, 500);
    }

    public Marker addMarkers(Person person) {

        // Adds one red pin per note whose last known location parses as latitude,longitude and
        // fits the camera to them, keeping existing markers. The last usable note is titled as the
        // last known location, with its entry date as snippet; earlier notes use the date as
        // title. Returns that last marker, or null when no note had a usable location.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        Integer counter = 0;

        Marker lastMarker = null;

        int usableNotes = 0;
        // Counting first lets the loop recognise the last usable note. With notes A (usable), B
        // (no location) and C (usable), usableNotes is 2, and C is added when counter is 1. An
        // empty string splits into one part, so this count agrees with the loop's empty check.
        for (Note note : person.getNotes()) if (note.getLastKnownLocation() != null && note.getLastKnownLocation().split(",").length == 2) usableNotes++;

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_red);
        for (Note note : person.getNotes()) {

            if (note.getLastKnownLocation() == null || note.getLastKnownLocation().length() == 0) continue;

            String[] components = note.getLastKnownLocation().split(",");
            if (components.length != 2) continue;

            // Both parts go to Double.valueOf, which ignores surrounding spaces but throws
            // NumberFormatException on other text.
            LatLng latLng = new LatLng(Double.valueOf(components[0]), Double.valueOf(components[1]));

            if (counter == usableNotes - 1) {
                lastMarker = addMarker(latLng, getContext().getString(R.string.title_safty_map_last_known_location), AppUtil.parseEntryDate(note.getEntryDate()), icon, null);
            } else {
                addMarker(latLng, AppUtil.parseEntryDate(note.getEntryDate()), null, icon, null);
            }
            builder.include(latLng);

            counter++;
        }

        if (this.getMap() != null) {
            // Skipped when no note had a usable location, since builder.build() would throw
            // IllegalStateException.
            if (counter > 0) this.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
            if (this.getMap() != null) {
                this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            }
        }

        return lastMarker;
    }

    public void addMarker(LatLng latLng, BitmapDescriptor icon) {

        // Adds an untitled marker with no place and zooms to 17 on it. Since it carries no Place,
        // getMarkerWithPlace never returns it.
        addMarker(latLng, null, null, icon, null);

        cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17);
        this.getMap().moveCamera(cameraUpdate);
    }

    private Marker addMarker(LatLng latLng, String title, String snippet, BitmapDescriptor icon, Place place) {

        return addMarker(latLng, title, snippet, icon, place, null);
    }

    private Marker addMarker(LatLng latLng, String title, String snippet, BitmapDescriptor icon, Place place, Pair<Float, Float> anchor) {

        // A null position adds nothing and returns null.
        if (latLng == null) return null;

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        if (title != null) markerOptions.title(title);
        if (snippet != null) markerOptions.snippet(snippet);
        if (icon != null) markerOptions.icon(icon);
        // The anchor is given as fractions of the icon size; (0.5, 0.5) centres the icon on the
        // point, as the route travel marker does.
        if (anchor != null) markerOptions.anchor(anchor.first, anchor.second);

        // The MarkerExtra records the same position, title, snippet and place, and it is what
        // callouts and detail screens read later.
        return addMarker(markerOptions, new MarkerExtra(latLng, title, snippet, place));
    }

    public Marker addMarker(MarkerOptions options, MarkerExtra markerExtra) {

        // Every list-tracked marker except the animated one is registered here, so markers follows
        // what those methods put on the map.
        Marker marker = this.getMap().addMarker(options);

        markers.add(new Pair<Marker, MarkerExtra>(marker, markerExtra));

        return marker;
    }

    // ----------------------------------------------------------------
    // Animate new marker.
    // ----------------------------------------------------------------

    public void animateMarker(final LatLng latLng, BitmapDescriptor icon) {

        // Drops a single marker onto latLng. All place markers are cleared, and the new marker
        // starts 200 screen pixels above the target and falls with a bounce.
        if (this.getMap() == null) return;

        clearMarkers();

        final Projection proj = this.getMap().getProjection();
        Point startPoint = proj.toScreenLocation(latLng);
        startPoint.offset(0, -200); // Start 200px above the target.
        // The start point is converted back through the projection, so the drop height is constant
        // in pixels whatever the zoom.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);

        // Marker.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(startLatLng);
        markerOptions.icon(icon);

        final Marker marker = this.getMap().addMarker(markerOptions);

        // An empty MarkerExtra keeps the pair shape of markers for this marker.
        MarkerExtra markerExtra = new MarkerExtra();
        markers.add(new Pair<Marker, MarkerExtra>(marker, markerExtra));

        // A local handler on the calling thread drives the frames.
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final long duration = 1000;

        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {

                long elapsed = SystemClock.uptimeMillis() - startTime;
                // Turns elapsed time into a fraction of the 1000 ms duration, so 500 ms gives an
                // input of 0.5; the bounce curve then maps it to a position fraction.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                // Blends start and target linearly: t of 0 is the start, 1 is the target, and 0.5
                // is the midpoint.
                double lng = t * latLng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * latLng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Frames repeat every 16 ms until the fraction reaches 1, and then onDone is
                // reported once.
                if (t < 1.0) {

                    // Post again 16ms later.
                    handler.postDelayed(this, 16);

                } else {

                    if (markerAnimationListener != null) {

                        markerAnimationListener.onDone();
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------
    // AR.
    // ----------------------------------------------------------------

    private Marker arHomeArrow;

    public void clearArHomeArrow() {

        // Removes the current arrow; addArHomeArrow calls this first, so only one home arrow is
        // added at a time.
        if (arHomeArrow != null) arHomeArrow.remove();
    }

    public void addArHomeArrow(LatLng latLng, double degrees) {

        // Drops the previous arrow before adding the new one.
        this.clearArHomeArrow();

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_ar_home);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(icon);
        // A centred anchor makes the rotation by degrees turn the icon about the position itself.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.rotation((float) degrees);

        arHomeArrow = this.getMap().addMarker(markerOptions);
    }

    // ----------------------------------------------------------------

    private Marker arIndicator;

    public void clearArIndicator() {

        // Removes the current indicator; addArIndicator calls this first, so only one indicator is
        // added at a time.
        if (arIndicator != null) arIndicator.remove();
    }

    public void addArIndicator(LatLng latLng, double degrees) {

        this.clearArIndicator();

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_ar_indicator);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(icon);
        // A centred anchor makes the rotation by degrees turn the icon about the position itself.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.rotation((float) degrees);

        arIndicator = this.getMap().addMarker(markerOptions);
    }

    // ----------------------------------------------------------------
    // Marker animation.
    // ----------------------------------------------------------------

    public interface OnMarkerAnimationListener {

        /**
         * Called once when animateMarker's bounce reaches its end.
         */
        void onDone();
    }

    // ----------------------------------------------------------------
    // Callout.
    // ----------------------------------------------------------------

    private Marker getMarkerWithPlace(Place place) {

        // Matches by equal latitude and longitude strings rather than object identity, so a Place
        // rebuilt from the same data still finds its marker. When two places share the same
        // coordinate strings, the first in the list wins. Pairs without a place are skipped.
        if (place == null || markers == null || markers.size() == 0) return null;

        for (Pair<Marker, MarkerExtra> pair : markers) {

            if (pair.second != null && pair.second.getPlace() != null) {

                Place place2 = pair.second.getPlace();

                if (place2.getLatitude().equals(place.getLatitude()) && place2.getLongitude().equals(place.getLongitude())) {

                    return pair.first;
                }
            }
        }

        return null;
    }

    private Marker getSelectedMarker() {

        if (selectedPlace == null) return null;

        return getMarkerWithPlace(selectedPlace);
    }

    public void setCallout(LinearLayout callout) {

        // Only stores the view without adding it anywhere; the clear methods will later try to
        // remove it from map_layout.
        this.callout = callout;
    }

    public LinearLayout getCallout() {

        return callout;
    }

    public void setFragment(Fragment fragment) {

        this.fragment = fragment;
        // Also captures the default display, so the fragment must be attached to an activity when
        // this is called.
        display = ((WindowManager) fragment.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public void clearCallout() {

        // Resets the selection and hides info windows first. The callout view is then removed only
        // if the fragment still has a view; when it has none, callout stays set until a later call
        // removes it.
        selectedPlace = null;

        // markers is null only when commonSetup was skipped in edit mode.
        if (markers != null) {

            for (Pair<Marker, MarkerExtra> pair : markers) {

                pair.first.hideInfoWindow();
            }

            if (callout != null && fragment != null && fragment.getView() != null) {
                FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);

                sublayout.removeView(callout);

                callout = null;
            }
        }
    }

    public void presentSelectedCallout() {

        // Because the marker is found again by coordinates, this still works after the markers
        // have been rebuilt from the same places.
        if (selectedPlace == null) return;

        Marker marker = getSelectedMarker();
        if (marker != null) presentCallout(marker);
    }

    private void presentCallout(final Marker marker) {

        // Finds the marker's pair and pans to it in 30 ms. Once the pan finishes it reports onPan,
        // schedules popupCallout for 310 ms later and restores the default camera listener. A
        // cancelled pan shows nothing, and a marker whose MarkerExtra has no callout is ignored.
        if (this.getMap() == null) {
            Log.e(AppUtil.getTag(), "Google map is null.");
            return;
        }

        // clearCallout also resets selectedPlace; popupCallout sets it again.
        clearCallout();

        for (final Pair<Marker, MarkerExtra> pair : markers) {

            // Only the first matching pair is used.
            if (marker.equals(pair.first) && pair.second.hasCallout()) {

                // Move center, then show the callout once the camera has settled.
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
                this.getMap().animateCamera(cameraUpdate, 30, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {

                        if (listener != null) listener.onPan();

                        handler.postDelayed(() -> popupCallout(pair), 310);

                        if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
                    }

                    @Override
                    public void onCancel() {
                    }
                });

                break;
            }
        }
    }

    private void popupCallout(final Pair<Marker, MarkerExtra> pair) {

        // Builds the place callout. AED places get their own layout, title and snippet come from
        // MarkerExtra, and both buttons open the place detail except on RouteFragment, where the
        // callout shrinks to its title. The view is added far off screen, measured, then centred
        // over the marker and lifted above it, and a one-shot camera listener closes it on the
        // next camera move.
        if (fragment == null) return;
        if (pair.second != null && pair.second.getPlace() != null) selectedPlace = pair.second.getPlace();
        // Inflated with no parent, so layout params are set explicitly below.
        final LinearLayout callout = (LinearLayout) AppConfig.getInstance().getMainActivity().getLayoutInflater().inflate(pair != null && pair.second != null && pair.second.getPlace() != null && pair.second.getPlace().getAnnotationImage() != null && pair.second.getPlace().getAnnotationImage().equals("ShelterPinAed") ? R.layout.map_callout_for_aed : R.layout.map_callout, null);

        // The title view is looked up by androidx.media's title id, so every callout layout must
        // define a view with that id.
        TextView title = (TextView) callout.findViewById(androidx.media.R.id.title);
        title.setText(pair.second.getTitle());

        TextView description = (TextView) callout.findViewById(R.id.description);
        description.setText(pair.second.getSnippet());

        ImageButton leftButton = (ImageButton) callout.findViewById(R.id.button_left);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // On the route screen the callout only shows information; the buttons are also
                // hidden below.
                if ((CoreMapView.this.fragment instanceof RouteFragment)) return;

                CoreMapView.this.presentPlaceFragment(pair);
            }
        });

        LinearLayout rightButton = (LinearLayout) callout.findViewById(R.id.button_right);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if ((CoreMapView.this.fragment instanceof RouteFragment)) return;

                CoreMapView.this.presentPlaceFragment(pair);
            }
        });

        // Small callout on route fragment.
        if ((fragment instanceof RouteFragment)) {

            // Hiding the buttons, description and indicator leaves only the title, and measure(0,
            // 0) asks for an unspecified size so the smaller size is known before layout.
            ImageView indicator = (ImageView) callout.findViewById(R.id.accessory_disclosure_indicator);

            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);

            // Update callout size.
            callout.measure(0, 0);
        }

        // To edit content.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // If the fragment lost its view between the delayed post and now, nothing is added.
        if (fragment.getView() == null) return;
        final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);
        params.topMargin = -9999; // Hide this callout for the initial layout transition.
        params.leftMargin = 8;
        params.rightMargin = 8;
        callout.setLayoutParams(params);

        sublayout.addView(callout);

        final LatLng markerLatLng = pair.first.getPosition();
        // The marker's screen point is taken now, before layout. The camera has just finished
        // panning to it, so it sits near the view centre.
        final Point point = this.getMap().getProjection().toScreenLocation(markerLatLng);

        callout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                final int width = callout.getMeasuredWidth();
                final int height = callout.getMeasuredHeight();

                callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Centres the callout on the marker and lifts it by its own height plus 38 dp.
                // With density 3, a marker at (540, 900) and a 400 by 150 callout, leftMargin is
                // 340 and topMargin is 900 - 150 - 114 = 636.
                params.leftMargin = point.x - width / 2;
                params.topMargin = point.y - height - (int) (38.0f * fragment.getResources().getDisplayMetrics().density);

                callout.setLayoutParams(params);

                // The clear methods can remove this callout only from this point on.
                CoreMapView.this.callout = callout;

                // Removing and re-adding moves the callout to the end of map_layout's children, so
                // it draws above anything added since.
                sublayout.removeView(CoreMapView.this.callout);
                sublayout.addView(CoreMapView.this.callout);

                // Show this callout.
                CoreMapView.this.callout.setVisibility(VISIBLE);
            }
        });

        // Close the callout when the camera moves.
        this.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // One-shot: the first camera change after the popup closes the callout and hands
                // the listener back to the default.
                if (listener != null) listener.onPan();
                clearCallout();
                if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            }
        });
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

    public void setSelectedPlace(Place selectedPlace) {
        this.selectedPlace = selectedPlace;
    }

    // ----------------------------------------------------------------
    // Pop up features.
    // ----------------------------------------------------------------

    private void presentPlaceFragment(Pair<Marker, MarkerExtra> pair) {
        if (fragment == null) return;

        // Passes a fixed label to AppUtil.gaiSend before opening the detail screen.
        AppUtil.gaiSend(fragment.getActivity(), "拡大地図：避難所詳細");
        Bundle bundle = new Bundle();
        // The whole MarkerExtra, including its Place, is handed to PlaceFragment as a Parcelable.
        bundle.putParcelable("marker_extra", pair.second);
        bundle.putString("navigation_back_text", fragment.getString(R.string.navigation_back_button_label));

        PlaceFragment placeFragment = new PlaceFragment();
        placeFragment.setArguments(bundle);

        // When a HomeFragment with an item sits on a non-empty back stack, the top entry is popped
        // first so the detail replaces it instead of stacking, and the new transaction is tagged
        // modal_map; otherwise the detail is simply pushed. commitAllowingStateLoss lets this run
        // even after state is saved, and the transaction can then be lost on restore.
        if ((fragment instanceof HomeFragment) && ((HomeFragment)fragment).getItem() != null && (fragment.getFragmentManager().getBackStackEntryCount() > 0)) {
            fragment.getFragmentManager().popBackStack();
            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(android.R.id.content, placeFragment, "modal_map");
            transaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(android.R.id.content, placeFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void presentRouteGuidanceActionSheet(final Pair<Marker, MarkerExtra> pair) {

        // Shows a sheet over the activity's content with route, navicon and cancel buttons.
        // Tapping the sheet background, cancel or route closes it, while navicon leaves it open.
        if (fragment == null) return;

        AppUtil.gaiSend(fragment.getActivity(), "拡大地図：避難所ルート案内");

        // ----------------------------------------------------------------
        // Layout.
        // ----------------------------------------------------------------

        actionSheet = (LinearLayout) fragment.getActivity().getLayoutInflater().inflate(R.layout.map_route_guidance_action_sheet, null);

        actionSheet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CoreMapView.this.hideRouteGuidanceActionSheet();
            }
        });

        Button route = (Button) actionSheet.findViewById(R.id.route_button);
        route.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CoreMapView.this.hideRouteGuidanceActionSheet();

                Bundle bundle = new Bundle();
                bundle.putParcelable("marker_extra", pair.second);
                bundle.putString("navigation_back_text", fragment.getString(R.string.navigation_back_button_label));

                RouteFragment routeFragment = new RouteFragment();
                routeFragment.setArguments(bundle);

                // fragment's parent must be a BaseContainerFragment, or the cast throws; the route
                // screen is pushed onto it.
                BaseContainerFragment containerFragment = ((BaseContainerFragment) fragment.getParentFragment());
                containerFragment.pushFragment(routeFragment, true);
            }
        });

        Button navicon = (Button) actionSheet.findViewById(R.id.navicon_button);
        navicon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hands the place's title and position to AppConfig.presentNavicon.
                AppConfig.getInstance().presentNavicon(pair.second.getTitle(), pair.second.getLatLng());
            }
        });

        Button cancel = (Button) actionSheet.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CoreMapView.this.hideRouteGuidanceActionSheet();
            }
        });

        View title = actionSheet.findViewById(androidx.media.R.id.title);
        // AED places hide the sheet title.
        if (pair != null && pair.second != null && pair.second.getPlace() != null && pair.second.getPlace().getAnnotationImage() != null && pair.second.getPlace().getAnnotationImage().equals("ShelterPinAed")) title.setVisibility(View.GONE);

        // ----------------------------------------------------------------

        FrameLayout layout = (FrameLayout) fragment.getActivity().findViewById(android.R.id.content);

        // Added to android.R.id.content, over the whole screen rather than inside map_layout.
        layout.addView(actionSheet);
    }

    private void hideRouteGuidanceActionSheet() {

        if (fragment == null && actionSheet == null) return;

        FrameLayout layout = (FrameLayout) fragment.getActivity().findViewById(android.R.id.content);

        // Removes the sheet from the same content frame it was added to.
        layout.removeView(actionSheet);

        actionSheet = null;
    }

    // ----------------------------------------------------------------
    // Route.
    // ----------------------------------------------------------------

    public void addRouteGuidance(DirectionsResponse request) {

        // Adds the travel marker, centred, at the second terminal point, and remembers its list
        // position. That index stays valid only until markers is cleared or rebuilt.
        Pair<LatLng, LatLng> terminalLocations = request.getTerminalPoints();

        // Terminal.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_travel);
        addMarker(terminalLocations.second, null, null, icon, null, new Pair<Float, Float>(0.5f, 0.5f));

        indexForRouteGuidanceMarker = markers.size() - 1;
    }

    public void animateRouteGuidanceTo(final List<LatLng> latLngs) {

        // Returns when the remembered index is past the end of markers.
        if (markers.size() <= indexForRouteGuidanceMarker) return;

        // Needs at least three points; only the point at index 1 is used as the marker's next
        // position.
        if (latLngs.size() < 3) return;

        // Move center.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : latLngs) {
            builder.include(latLng);
        }
        cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);

        // The animated fit runs first, and the marker moves only if the fit completes; onCancel
        // does nothing.
        this.getMap().animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                Pair<Marker, MarkerExtra> pair = markers.get(indexForRouteGuidanceMarker);

                // For points [p0, p1, p2, ...] the marker slides from where it is to p1, the
                // second point.
                animateMarkerTo(pair.first, latLngs.get(1));
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void animateMarkerTo(final Marker marker, final LatLng finalLatLng) {

        // Slides the marker from its current position to finalLatLng along a straight line in
        // latitude and longitude, over 500 ms at one frame every 16 ms.
        final LatLng startLatLng = marker.getPosition();

        // Handler.
        final Handler handler = new Handler();

        final long startTime = SystemClock.uptimeMillis();
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {

                long elapsed = SystemClock.uptimeMillis() - startTime;
                // LinearInterpolator returns its input, so t equals the elapsed fraction: 250 ms
                // gives 0.5, the midpoint.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * finalLatLng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * finalLatLng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // The last frame is the first one run at or after 500 ms. No listener is told when
                // it ends.
                if (t < 1.0) {

                    // Post again 16ms later.
                    handler.postDelayed(this, 16);

                }
            }
        });
    }

    // ----------------------------------------------------------------
    // Animate polyline.
    // ----------------------------------------------------------------

    public void clearPolylines() {

        // Removes every tracked polyline and swaps in a new list.
        if (polylines.size() < 1) return;

        for (Polyline polyline : polylines) {
            polyline.remove();
        }

        polylines = new ArrayList<>();
    }

    public void drawPolylines(DirectionsResponse request) {

        // Route polylines replace any earlier ones.
        clearPolylines();

        addPolylines(request.getPolylinePoints());
    }

    public void drawPolylines(Person person) {

        // Joins the person's parseable last-known locations in note order. Unlike the route form
        // it does not clear first, so earlier lines stay.
        List<LatLng> latLngs = new ArrayList<>();
        for (Note note : person.getNotes()) {

            if (note.getLastKnownLocation() == null || note.getLastKnownLocation().length() == 0) continue;

            String[] components = note.getLastKnownLocation().split(",");
            if (components.length != 2) continue;

            latLngs.add(new LatLng(Double.valueOf(components[0]), Double.valueOf(components[1])));
        }

        addPolylines(latLngs);
    }

    private void addPolylines(List<LatLng> points) {

        // Draws one line through the points in order and tracks it for clearPolylines.
        PolylineOptions options = new PolylineOptions();
        for (LatLng point : points) {
            options.add(point);
        }
        // Alpha 166 of 255 leaves the purple line about 65 percent opaque, and the width is in
        // screen pixels.
        options.color(Color.argb(166, 125, 55, 211));
        options.width(12.f);

        Polyline polyline = this.getMap().addPolyline(options);

        polylines.add(polyline);
    }

    // ----------------------------------------------------------------
    // Map event listener.
    // ----------------------------------------------------------------

    public interface OnMapEventListener {

        /**
         * Implemented by the host. onPan comes from camera changes and explicit pans, onZoom when
         * the drawn zoom changes, onClick at most once per tap, and onLongPress from the gesture
         * detector.
         */
        abstract void onPan();

        abstract void onZoom();

        abstract void onClick();

        abstract void onLongPress();
    }

    // ----------------------------------------------------------------
    // Events.
    // ----------------------------------------------------------------

    private GoogleMap.OnCameraChangeListener defaultCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        // Installed by initializeMap and restored after each one-shot camera listener; it only
        // forwards camera changes as onPan.
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (listener != null) {
                Log.e(AppUtil.getTag(), "Dispatch #onPan().");
                listener.onPan();
            }
        }
    };

    // ----------------------------------------------------------------
    // Oita Traffic
    // ----------------------------------------------------------------
    private HashMap<Marker, JSONObject> oitaTrafficMarkers;

    public void changeMapProviderType() {
    }

    public boolean hasOitaTraffic() {
        // True while any traffic marker from addOitaTraffic is on the map.
        return oitaTrafficMarkers.size() > 0;
    }

    public void removeOitaTraffic() {
        // Removes the layer's markers from the map and starts a new empty map.
        for (Marker marker : oitaTrafficMarkers.keySet()) {
            marker.remove();
        }
        oitaTrafficMarkers = null;
        oitaTrafficMarkers = new HashMap<>();
    }

    public void addOitaTraffic() {
        // Adds one marker per record in the traffic data source without clearing earlier ones, so
        // a second call without removeOitaTraffic doubles the markers. The pin is picked from
        // MI_KiseiShubetsu: each listed value has its own drawable, and any other value keeps the
        // normal pin. A JSON error ends the loop and keeps the markers added so far.
        try {

            for (JSONObject infoObject : NetworkResourceManager.getInstance().trafficDataSource) {

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(infoObject.getDouble("MI_Lattitude"), infoObject.getDouble("MI_Longitude")));

                String drawableName = "drawable/oita_map_traffic_pin_normal";
                if (infoObject.getString("MI_KiseiShubetsu").equals("全面通行止")) drawableName = "drawable/oita_map_traffic_pin_completely_closed";
                if (infoObject.getString("MI_KiseiShubetsu").equals("大型車通行止")) drawableName = "drawable/oita_map_traffic_pin_large_car_closed";
                if (infoObject.getString("MI_KiseiShubetsu").equals("片側交互通行")) drawableName = "drawable/oita_map_traffic_pin_one_side_alternating";
                if (infoObject.getString("MI_KiseiShubetsu").equals("車線規制")) drawableName = "drawable/oita_map_traffic_pin_lane_restriction";
                if (infoObject.getString("MI_KiseiShubetsu").equals("すべり止め必要")) drawableName = "drawable/oita_map_traffic_pin_non_slip";
                if (infoObject.getString("MI_KiseiShubetsu").equals("その他の規制")) drawableName = "drawable/oita_map_traffic_pin_other";

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(drawableName, null, getContext().getPackageName()));
                markerOptions.icon(icon);

                Marker marker = this.getMap().addMarker(markerOptions);
                oitaTrafficMarkers.put(marker, infoObject);
            }

        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "addOitaTraffic: ", e);
        }
    }

    private void presentOitaTrafficCallout(final Marker marker) {

        // Pans to the marker in 30 ms and pops the traffic callout 310 ms after the pan finishes.
        // This path leaves the camera listener as it is.
        JSONObject object = this.getOitaTrafficJSONObjectFromMarker(marker);
        if (object == null) return;

        this.clearOitaTrafficCallout();

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
        this.getMap().animateCamera(cameraUpdate, 30, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                if (listener != null) listener.onPan();

                handler.postDelayed(() -> popupOitaTrafficCallout(marker), 310);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void clearOitaTrafficCallout() {

        // With no traffic markers it returns before touching the shared callout.
        if (this.oitaTrafficMarkers == null || this.oitaTrafficMarkers.size() <= 0) return;

        for (final Marker marker : this.oitaTrafficMarkers.keySet()) {

            marker.hideInfoWindow();
        }

        if (callout != null && fragment != null && fragment.getView() != null) {
            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);

            sublayout.removeView(callout);

            callout = null;
        }
    }

    private void popupOitaTrafficCallout(final Marker marker) {

        // fragment must be set; its view may be gone by the time the delayed post runs, and then
        // nothing is shown.
        if (fragment.getView() == null) return;

        final JSONObject object = this.getOitaTrafficJSONObjectFromMarker(marker);
        if (object == null) return;

        // Traffic callouts hold a WebView. The view is attached only after the HTML has loaded, is
        // measured over two layout passes, and the camera is shifted so the callout fits above the
        // marker before it is placed.
        try {

            // Create content.
            final LinearLayout callout = (LinearLayout) AppConfig.getInstance().getMainActivity().getLayoutInflater().inflate(R.layout.oita_map_traffic_callout, null);
            String html = this.getOitaTrafficHtmlFromMarker(marker);
            WebView webView = callout.findViewById(R.id.web_view);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // A page with an invalid certificate is not opened, whichever button is tapped.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("SSL証明書が正しくないページです。開いてもよろしいですか？");
                    builder.setPositiveButton("はい", (dialog, which) -> handler.cancel());
                    builder.setNegativeButton("いいえ", (dialog, which) -> handler.cancel());
                    // The back key on the dialog also cancels the load and dismisses the dialog.
                    builder.setOnKeyListener((dialog, keyCode, event) -> {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            handler.cancel();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                // Each finished load adds the callout to map_layout, off screen at first; its size
                // is read only after the web content has laid out.
                @Override
                public void onPageFinished(WebView view, String url) {

                    // To edit content.
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);
                    params.topMargin = -9999; // Hide this callout for the initial layout transition.
                    params.leftMargin = 8;
                    params.rightMargin = 8;
                    callout.setLayoutParams(params);
                    sublayout.addView(callout);

                    webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // Content size is computed a while later.
                            callout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                    // Re-adding brings the callout to the front before it becomes
                                    // visible.
                                    sublayout.removeView(callout);
                                    sublayout.addView(callout);

                                    callout.setVisibility(VISIBLE);

                                    final int width = callout.getMeasuredWidth();
                                    final int height = callout.getMeasuredHeight();

                                    Point calloutPoint = getMap().getProjection().toScreenLocation(marker.getPosition()); // We want the top of center.
                                    // Moving the camera target up by half the callout height moves
                                    // the marker down on screen by the same amount. With the
                                    // marker at y 900 and a 400-pixel callout, the screen point at
                                    // y 700 becomes the new target and the marker shifts 200
                                    // pixels down.
                                    calloutPoint.y = calloutPoint.y - height / 2;
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(getMap().getProjection().fromScreenLocation(calloutPoint));
                                    getMap().animateCamera(cameraUpdate, 300, new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {

                                            // The marker's point is read again after the move,
                                            // since the earlier one no longer matches the screen.
                                            Point point = getMap().getProjection().toScreenLocation(marker.getPosition());

                                            params.leftMargin = point.x - width / 2;
                                            params.topMargin = point.y - height - (int) (38.0f * fragment.getResources().getDisplayMetrics().density);

                                            callout.setLayoutParams(params);

                                            // The clear methods can remove this callout only from
                                            // here on, after the camera animation has finished.
                                            CoreMapView.this.callout = callout;
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
            webView.setWebChromeClient(new WebChromeClient());
            // Geolocation, JavaScript and DOM storage are switched on for the callout's page. The
            // wide viewport is shown in overview mode, and built-in zoom is enabled without
            // on-screen controls.
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // There is no base URL, so the page has no origin of its own. The HTML is an empty
            // string when building it failed.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF8", null);
        }  catch (Exception e) {
            Log.e(AppUtil.getTag(), "popupOitaTrafficCallout: ", e);
        }
    }

    private JSONObject getOitaTrafficJSONObjectFromMarker(final Marker marker) {

        // A linear scan over the layer's markers using equals; null means the marker belongs to
        // another layer or to none.
        for (Marker _marker : oitaTrafficMarkers.keySet()) {

            if (_marker.equals(marker)) return oitaTrafficMarkers.get(_marker);
        }

        return null;
    }

    private String getOitaTrafficHtmlFromMarker(final Marker marker) {

        // Builds a small HTML table with one row for each field that is present as a non-empty
        // string, every value escaped through getOitaTrafficSanitizeString. The period row shows
        // start〜end, start〜 or 〜end depending on which times exist. Any exception, including an
        // unparseable time, turns the whole result into an empty string.
        final JSONObject object = this.getOitaTrafficJSONObjectFromMarker(marker);
        if (object == null) return "";

        try {

            // Create content.
            String style = "<style>\n"
                    + "* { margin:0; padding:0; font-family:\"ヒラギノ角ゴ Pro W3\", \"Hiragino Kaku Gothic Pro\", Osaka, \"ＭＳ Ｐゴシック\", \"MS PGothic\", sans-serif; font-size:100%; font-style:normal; line-height:1.3em; font-weight:normal; font-variant:normal; list-style-type:none; }\n"
                    + "table { border-spacing:0; width:210px; }\n"
                    + "th { padding:3px; background:#BAE1FF; border:1px #BDBAAF solid; border-collapse:collapse; text-align:left; white-space:nowrap; }\n"
                    + "td { padding:3px; border:1px #BDBAAF solid; border-collapse:collapse; text-align:left; }\n"
                    + "#info { width:auto; height:auto; margin:auto; padding:0px!important; color:#333333; font-family:\"ＭＳ ゴシック\", \"MS Gothic\", \"Osaka－等幅\", Osaka-mono, monospace; font-size:small; text-align:left; line-height:1.5em; }\n"
                    + "</style>\n";
            String html = "<!doctype html>\n"
                    + "<head>\n"
                    + "<meta charset=\"UTF-8\">\n"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">\n"
                    + "<title>" + this.getContext().getString(R.string.oita_title_for_traffic_control_information) + "</title>\n"
                    + style
                    + "</head>\n"
                    + "<body>\n"
                    + "<div id=\"info\">\n"
                    + "<table>\n";

            if (object.has("MI_RouteName") && object.get("MI_RouteName") instanceof String && object.getString("MI_RouteName").length() > 0) {
                html = html + String.format("<tr><th>%s</th><td>%s</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_route_name), this.getOitaTrafficSanitizeString(object.getString("MI_RouteName")));
            }

            if (object.has("MI_KiseiShubetsu") && object.get("MI_KiseiShubetsu") instanceof String && object.getString("MI_KiseiShubetsu").length() > 0) {
                html = html + String.format("<tr><th>%s</th><td>%s</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_kisei_naiyou), this.getOitaTrafficSanitizeString(object.getString("MI_KiseiShubetsu")));
            }

            if (object.has("MI_KiseiGenin") && object.get("MI_KiseiGenin") instanceof String && object.getString("MI_KiseiGenin").length() > 0) {
                html = html + String.format("<tr><th>%s</th><td>%s</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_kisei_genin), this.getOitaTrafficSanitizeString(object.getString("MI_KiseiGenin")));
            }

            if (object.has("MI_KiseiKasho") && object.get("MI_KiseiKasho") instanceof String && object.getString("MI_KiseiKasho").length() > 0) {
                html = html + String.format("<tr><th>%s</th><td>%s</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_genzai_joukyou), this.getOitaTrafficSanitizeString(object.getString("MI_KiseiKasho")));
            }

            if (object.has("MI_KaishiTime") && object.get("MI_KaishiTime") instanceof String && object.getString("MI_KaishiTime").length() > 0 &&
                object.has("MI_KaijoTime") && object.get("MI_KaijoTime") instanceof String && object.getString("MI_KaijoTime").length() > 0) {
                String dateString1 = this.getOitaTrafficDateString(this.getOitaTrafficSanitizeString(object.getString("MI_KaishiTime")));
                String dateString2 = this.getOitaTrafficDateString(this.getOitaTrafficSanitizeString(object.getString("MI_KaijoTime")));
                html = html + String.format("<tr><th>%s</th><td>%s\u301c%s</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_kisei_kikan), dateString1, dateString2);
            } else if (object.has("MI_KaishiTime") && object.get("MI_KaishiTime") instanceof String && object.getString("MI_KaishiTime").length() > 0) {
                String dateString = this.getOitaTrafficDateString(this.getOitaTrafficSanitizeString(object.getString("MI_KaishiTime")));
                html = html + String.format("<tr><th>%s</th><td>%s\u301c</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_kisei_kikan), dateString);
            } else if (object.has("MI_KaijoTime") && object.get("MI_KaijoTime") instanceof String && object.getString("MI_KaijoTime").length() > 0) {
                String dateString = this.getOitaTrafficDateString(this.getOitaTrafficSanitizeString(object.getString("MI_KaijoTime")));
                html = html + String.format("<tr><th>%s</th><td>\u301c%s</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_kisei_kikan), dateString);
            }

            if (object.has("MI_Ukairo") && object.get("MI_Ukairo") instanceof String && object.getString("MI_Ukairo").length() > 0) {
                html = html + String.format("<tr><th>%s</th><td>%s</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_memo), this.getOitaTrafficSanitizeString(object.getString("MI_Ukairo")));
            }

            if (object.has("MI_Memo") && object.get("MI_Memo") instanceof String && object.getString("MI_Memo").length() > 0) {
                html = html + String.format("<tr><th>%s</th><td>%s</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_memo), this.getOitaTrafficSanitizeString(object.getString("MI_Memo")));
            }

            if (object.has("MI_OfficeName") && object.get("MI_OfficeName") instanceof String && object.getString("MI_OfficeName").length() > 0) {
                html = html + String.format("<tr><th>%s</th><td>%s</td></tr>\n", this.getContext().getString(R.string.oita_title_for_traffic_office_name), this.getOitaTrafficSanitizeString(object.getString("MI_OfficeName")));
            }

            html = html + "</table>\n"
                    + "</div>\n"
                    + "</body>\n"
                    + "</html>";

            return html;
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "getOitaTrafficHtmlFromMarker: ", e);
        }

        return "";
    }

    private String getOitaTrafficSanitizeString(String string) {

        // Encodes &, <, >, and quotes first. It then turns the encoded forms of the entities &#xA;
        // and &#x20; back into a line break and a non-breaking space. "A&#xA;B" becomes
        // "A&amp;#xA;B" after encoding and then "A<br />B".
        string = TextUtils.htmlEncode(string);
        string = string.replace("&amp;#xA;", "<br />");
        string = string.replace("&amp;#x20;", "&nbsp;");

        return string;
    }

    private String getOitaTrafficDateString(String string) throws ParseException {

        // Times must match yyyy-MM-dd HH:mm. The output pattern comes from a string resource, so
        // each locale can order the fields its own way. A ParseException propagates to the HTML
        // builder.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN).parse(string);
        string = new SimpleDateFormat(this.getContext().getString(R.string.oita_title_for_traffic_kisei_kikan_format), Locale.JAPAN).format(date);

        return string;
    }

    // ----------------------------------------------------------------
    // Oita Sediment Warning
    // ----------------------------------------------------------------
    private List<Polygon> oitaSedimentWarningMeshes;

    public void removeSedimentWarningMesh() {
        // Removes every mesh polygon and starts a new list.
        for (Polygon polygon : oitaSedimentWarningMeshes) {
            polygon.remove();
        }
        oitaSedimentWarningMeshes = null;
        oitaSedimentWarningMeshes = new ArrayList<>();
    }

    public void addSedimentWarningMesh() {

        // Reads the mesh data line by line: after the headers, each line gives a mesh code and a
        // level separated by commas. The code is treated as the mesh's bottom-left corner, and
        // AppUtil derives the other three corner codes and all four coordinates. Polygons are
        // added without clearing earlier ones.
        Integer lineCounter = 0;
        Scanner scanner = new Scanner(NetworkResourceManager.getInstance().sedimentWarningMesh);
        while (scanner.hasNextLine()) {

            // Skip the header lines.
            lineCounter++;
            if (lineCounter < 8) {

                scanner.nextLine();
                continue;
            }

            String line = scanner.nextLine();
            String[] components = line.split(",");
            if (components.length < 2) continue;

            String code = components[0];
            String level = components[1];
            // Codes shorter than eight characters and rows at level -2 get no polygon.
            if (code.length() < 8) continue;
            if (level.equals("-2")) continue;

            String topLeftCode = AppUtil.meshForLeftTopFromLeftBottom(code);
            String topRightCode = AppUtil.meshForRightTopFromLeftTop(topLeftCode);
            String bottomRightCode = AppUtil.meshForRightBottomFromLeftBottom(code);
            LatLng bottomLeftLatLng = AppUtil.coordinateByMesh(code);
            LatLng topLeftLatLng = AppUtil.coordinateByMesh(topLeftCode);
            LatLng topRightLatLng = AppUtil.coordinateByMesh(topRightCode);
            LatLng bottomRightLatLng = AppUtil.coordinateByMesh(bottomRightCode);

            PolygonOptions polygonOptions = new PolygonOptions();
            // Corners run clockwise from top-left with north up, ending at bottom-left so the ring
            // closes back on the start.
            polygonOptions.add(topLeftLatLng, topRightLatLng, bottomRightLatLng, bottomLeftLatLng);
            polygonOptions.strokeWidth(1.0f);
            // Levels 0 to 4 each get their own stroke and fill colours; any other level is drawn
            // with the default polygon colours.
            if (level.equals("0")) {
                polygonOptions.strokeColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_0_stroke));
                polygonOptions.fillColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_0_fill));
            }
            if (level.equals("1")) {
                polygonOptions.strokeColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_1_stroke));
                polygonOptions.fillColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_1_fill));
            }
            if (level.equals("2")) {
                polygonOptions.strokeColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_2_stroke));
                polygonOptions.fillColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_2_fill));
            }
            if (level.equals("3")) {
                polygonOptions.strokeColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_3_stroke));
                polygonOptions.fillColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_3_fill));
            }
            if (level.equals("4")) {
                polygonOptions.strokeColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_4_stroke));
                polygonOptions.fillColor(this.getContext().getResources().getColor(R.color.oita_sediment_warning_level_4_fill));
            }
            Polygon polygon = this.getMap().addPolygon(polygonOptions);
            oitaSedimentWarningMeshes.add(polygon);
        }
    }

    // ----------------------------------------------------------------
    // Opened Shelter
    // ----------------------------------------------------------------
    private HashMap<Marker, JSONObject> openedShelterMarkers;

    public void removeOpenedShelter() {
        for (Marker marker : openedShelterMarkers.keySet()) {
            marker.remove();
        }
        openedShelterMarkers = null;
        openedShelterMarkers = new HashMap<>();
    }

    public void addOpenedShelter(List<Filter> filters) {
        // Clears the layer first, then draws it only when a filter keyed ShelterPinOpened is on;
        // with several such filters the last one decides. A null data source leaves the layer
        // empty.
        removeOpenedShelter();

        boolean toDraw = false;
        for (Filter filter : filters) {
            if (filter.getKey().equals("ShelterPinOpened")) {
                toDraw = filter.isOn();
            }
        }
        if (!toDraw) return;

        try {

            JSONArray shelters = NetworkResourceManager.getInstance().openedShelterDataSource;
            if (shelters != null) {

                // Each record needs numeric lat and lng. The first bad record ends the loop, and
                // the markers added before it are kept.
                for (Integer index = 0; index < shelters.length(); index++) {

                    JSONObject shelter = shelters.getJSONObject(index);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(shelter.getDouble("lat"), shelter.getDouble("lng")));

                    String drawableName = "drawable/map_shelter_pin_opened";

                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(drawableName, null, getContext().getPackageName()));
                    markerOptions.icon(icon);

                    Marker marker = this.getMap().addMarker(markerOptions);
                    openedShelterMarkers.put(marker, shelter);
                }
            }
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "addOpenedShelter: ", e);
        }
    }

    private void presentOpenedShelterCallout(final Marker marker) {

        // Clears both the place callout and this layer's callout before panning. After the pan it
        // reports onPan, schedules the popup 310 ms later and restores the default camera
        // listener.
        JSONObject object = this.getOpenedShelterJSONObjectFromMarker(marker);
        if (object == null) return;

        this.clearCallout();

        this.clearOpenedShelterCallout();

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
        this.getMap().animateCamera(cameraUpdate, 30, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                if (listener != null) listener.onPan();

                handler.postDelayed(() -> popupOpenedShelterCallout(marker), 310);

                if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void popupOpenedShelterCallout(final Marker marker) {

        // name is required and becomes the title, and address is shown only when it is a string.
        // Tapping the callout opens the detail screen.
        if (fragment.getView() == null) return;

        final JSONObject object = this.getOpenedShelterJSONObjectFromMarker(marker);
        if (object == null) return;

        try {
            final LinearLayout callout = (LinearLayout) AppConfig.getInstance().getMainActivity().getLayoutInflater().inflate(R.layout.map_callout, null);

            TextView title = (TextView) callout.findViewById(androidx.media.R.id.title);
            title.setText(object.getString("name"));

            TextView description = (TextView) callout.findViewById(R.id.description);
            description.setVisibility(View.GONE);
            if (object.has("address") && object.get("address") instanceof String) {
                description.setText(object.getString("address"));
                description.setVisibility(View.VISIBLE);
            }

            callout.setOnClickListener(view -> {
                try {
                    presentOpenedShelterDetail(marker);
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "popupOpenedShelterCallout: ", e);
                }
            });

            // To edit content.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);
            params.topMargin = -9999; // Hide this callout for the initial layout transition.
            params.leftMargin = 8;
            params.rightMargin = 8;
            callout.setLayoutParams(params);
            sublayout.addView(callout);

            LatLng markerLatLng = marker.getPosition();
            final Point point = this.getMap().getProjection().toScreenLocation(markerLatLng);
            callout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    final int width = callout.getMeasuredWidth();
                    final int height = callout.getMeasuredHeight();

                    callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    params.leftMargin = point.x - width / 2;
                    params.topMargin = point.y - height - (int) (38.0f * fragment.getResources().getDisplayMetrics().density);
                    callout.setLayoutParams(params);
                    CoreMapView.this.callout = callout;

                    sublayout.removeView(CoreMapView.this.callout);
                    sublayout.addView(CoreMapView.this.callout);

                    callout.setVisibility(VISIBLE);
                }
            });

            // One-shot listener: the next camera change closes the callout and restores the
            // default.
            getMap().setOnCameraChangeListener(cameraPosition -> {
                if (listener != null) listener.onPan();
                clearCallout();
                if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            });
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "popupOitaCameraCallout: ", e);
        }
    }

    public void clearOpenedShelterCallout() {

        if (this.openedShelterMarkers == null || this.openedShelterMarkers.size() <= 0) return;

        for (final Marker marker : this.openedShelterMarkers.keySet()) {

            marker.hideInfoWindow();
        }

        if (callout != null && fragment != null && fragment.getView() != null) {
            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);

            sublayout.removeView(callout);

            callout = null;
        }
    }

    private void presentOpenedShelterDetail(final Marker marker) throws Exception {

        // Renames fields so Gson can fill a Place: name becomes title, lat and lng become latitude
        // and longitude as strings, and additionals becomes additional. These puts change the
        // record stored in openedShelterMarkers. address must also exist, or getString throws and
        // the click handler logs it.
        if (fragment == null) return;

        JSONObject object = this.getOpenedShelterJSONObjectFromMarker(marker);
        if (object == null) return;

        AppUtil.gaiSend(fragment.getActivity(), "拡大地図：避難所詳細");

        // Adjust tags.
        object.put("title", object.getString("name"));
        // getString turns a numeric lat into its string form, which matches Place's string
        // coordinates.
        object.put("latitude", object.getString("lat"));
        object.put("longitude", object.getString("lng"));
        object.put("additional", object.getJSONArray("additionals"));

        Place place = new Gson().fromJson(object.toString(), Place.class);
        MarkerExtra extra = new MarkerExtra(marker.getPosition(), object.getString("name"), object.getString("address"), place);

        Bundle bundle = new Bundle();
        bundle.putParcelable("marker_extra", extra);
        bundle.putString("navigation_back_text", fragment.getString(R.string.navigation_back_button_label));

        PlaceFragment placeFragment = new PlaceFragment();
        placeFragment.setArguments(bundle);

        if ((fragment instanceof HomeFragment) && ((HomeFragment)fragment).getItem() != null && (fragment.getFragmentManager().getBackStackEntryCount() > 0)) {
            fragment.getFragmentManager().popBackStack();
            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(android.R.id.content, placeFragment, "modal_map");
            transaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(android.R.id.content, placeFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private JSONObject getOpenedShelterJSONObjectFromMarker(final Marker marker) {

        for (Marker _marker : openedShelterMarkers.keySet()) {

            if (_marker.equals(marker)) return openedShelterMarkers.get(_marker);
        }

        return null;
    }

    // ----------------------------------------------------------------
    // Oita Post
    // ----------------------------------------------------------------
    private HashMap<Marker, JSONObject> oitaPostMarkers;

    public void removeOitaPost() {
        // Removes the layer's markers from the map and starts a new empty map.
        for (Marker marker : oitaPostMarkers.keySet()) {
            marker.remove();
        }
        oitaPostMarkers = null;
        oitaPostMarkers = new HashMap<>();
    }

    public void addOitaPost() {
        // Clears first, then adds one marker per post across every thread. Each post is tagged
        // with is_training from its thread's training_flag, which changes the shared data source's
        // objects; the callout reads this tag later.
        removeOitaPost();

        try {
            JSONArray threads = OitaPostArticle.getInstance().threadDataSource;
            for (int i = 0; i < threads.length(); i++) {
                JSONObject thread = threads.getJSONObject(i);
                JSONArray posts = thread.getJSONArray("posts");

                for (int j = 0; j < posts.length(); j++) {

                    JSONObject post = posts.getJSONObject(j);
                    post.put("is_training", thread.getInt("training_flag") == 1);

                    Log.e(AppUtil.getTag(), "addOitaPost: " + post.toString());

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(post.getDouble("lat"), post.getDouble("lng")));

                    int drawable = this.getOitaPostPinIdentifier(post);

                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(drawable);
                    markerOptions.icon(icon);

                    Marker marker = this.getMap().addMarker(markerOptions);
                    oitaPostMarkers.put(marker, post);
                }
            }
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "addOitaPost: ", e);
        }
    }

    private int getOitaPostPinIdentifier(JSONObject post) throws JSONException {

        // Defaults to pin theme 1. A theme object whose pin_id is 4 or less picks
        // oita_post_pin_theme plus that number, so 3 gives theme3 and 7 stays on theme1. Values of
        // 4 or less, including zero or negatives, go into the name as they are.
        int drawable = getResources().getIdentifier("drawable/oita_post_pin_theme1", null, getContext().getPackageName());

        if (!post.has("theme") || !(post.get("theme") instanceof JSONObject)) return drawable;

        JSONObject theme = post.getJSONObject("theme");
        if (theme.has("pin_id")) {

            int id = theme.getInt("pin_id");
            if (id <= 4) {

                drawable = getResources().getIdentifier("drawable/oita_post_pin_theme" + id, null, getContext().getPackageName());
            }
        }

        return drawable;
    }

    private void presentOitaPostCallout(final Marker marker) {

        // Clears the place callout and this layer's callout, pans in 30 ms, then reports onPan,
        // schedules the popup 310 ms later and restores the default camera listener.
        JSONObject post = this.getOitaPostJSONObjectFromMarker(marker);
        if (post == null) return;

        this.clearCallout();

        this.clearOitaPostCallout();

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
        this.getMap().animateCamera(cameraUpdate, 30, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                if (listener != null) listener.onPan();

                handler.postDelayed(() -> popupOitaPostCallout(marker), 310);

                if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void popupOitaPostCallout(final Marker marker) {

        if (fragment.getView() == null) return;

        final JSONObject post = this.getOitaPostJSONObjectFromMarker(marker);
        if (post == null) return;

        try {
            // The title comes from the post's theme and the is_training tag set in addOitaPost. A
            // post without that tag throws, and no callout is shown.
            String title = OitaPostArticle.getTitleOfTheme(post, post.getBoolean("is_training"));

            final LinearLayout callout = (LinearLayout) AppConfig.getInstance().getMainActivity().getLayoutInflater().inflate(R.layout.oita_post_callout, null);

            TextView title1 = (TextView) callout.findViewById(androidx.media.R.id.title);
            title1.setText(title);

            TextView description = (TextView) callout.findViewById(R.id.description);
            description.setVisibility(View.GONE);
            if (post.has("created_at") && post.get("created_at") instanceof String) {
                description.setText(post.getString("created_at"));
                description.setVisibility(View.VISIBLE);
            }

            // A tap opens the post's detail screen.
            callout.setOnClickListener(view -> presentOitaPostDetail(marker));

            // To edit content.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);
            params.topMargin = -9999; // Hide this callout for the initial layout transition.
            params.leftMargin = 8;
            params.rightMargin = 8;
            callout.setLayoutParams(params);
            sublayout.addView(callout);

            LatLng markerLatLng = marker.getPosition();
            final Point point = this.getMap().getProjection().toScreenLocation(markerLatLng);
            callout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    final int width = callout.getMeasuredWidth();
                    final int height = callout.getMeasuredHeight();

                    callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    params.leftMargin = point.x - width / 2;
                    params.topMargin = point.y - height - (int) (38.0f * fragment.getResources().getDisplayMetrics().density);
                    callout.setLayoutParams(params);
                    CoreMapView.this.callout = callout;

                    sublayout.removeView(CoreMapView.this.callout);
                    sublayout.addView(CoreMapView.this.callout);

                    callout.setVisibility(VISIBLE);
                }
            });

            getMap().setOnCameraChangeListener(cameraPosition -> {
                if (listener != null) listener.onPan();
                clearCallout();
                if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            });
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "popupOitaCameraCallout: ", e);
        }
    }

    public void clearOitaPostCallout() {

        if (this.oitaPostMarkers == null || this.oitaPostMarkers.size() <= 0) return;

        for (final Marker marker : this.oitaPostMarkers.keySet()) {

            marker.hideInfoWindow();
        }

        if (callout != null && fragment != null && fragment.getView() != null) {
            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);

            sublayout.removeView(callout);

            callout = null;
        }
    }

    private void presentOitaPostDetail(final Marker marker) {

        // Hands the post to OitaPostDetailFragment as a JSON string, using the same back-stack
        // rule as presentPlaceFragment.
        if (fragment == null) return;

        JSONObject post = this.getOitaPostJSONObjectFromMarker(marker);
        if (post == null) return;

        Bundle bundle = new Bundle();
        bundle.putString("article", post.toString());

        OitaPostDetailFragment oitaPostDetailFragment = new OitaPostDetailFragment();
        oitaPostDetailFragment.setArguments(bundle);

        if ((fragment instanceof HomeFragment) && ((HomeFragment)fragment).getItem() != null && (fragment.getFragmentManager().getBackStackEntryCount() > 0)) {
            fragment.getFragmentManager().popBackStack();
            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(android.R.id.content, oitaPostDetailFragment, "modal_map");
            transaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(android.R.id.content, oitaPostDetailFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private JSONObject getOitaPostJSONObjectFromMarker(final Marker marker) {

        for (Marker _marker : oitaPostMarkers.keySet()) {

            if (_marker.equals(marker)) return oitaPostMarkers.get(_marker);
        }

        return null;
    }

    // ----------------------------------------------------------------
    // Oita Camera
    // ----------------------------------------------------------------
    private HashMap<Marker, JSONObject> oitaCameraMarkers;

    public boolean hasOitaCamera() {
        // True while any camera marker from addOitaCamera is on the map.
        return oitaCameraMarkers.size() > 0;
    }

    public void removeOitaCamera() {
        // Removes the layer's markers from the map and starts a new empty map.
        for (Marker marker : oitaCameraMarkers.keySet()) {
            marker.remove();
        }
        oitaCameraMarkers = null;
        oitaCameraMarkers = new HashMap<>();
    }

    public void addOitaCamera() {
        // Adds one marker per record without clearing. type_id 2 and 3 pick the river and other
        // pins, and any other value picks the road pin. Positions come from lttd and lgtd.
        try {

            for (JSONObject infoObject : NetworkResourceManager.getInstance().cameraDataSource) {

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(infoObject.getDouble("lttd"), infoObject.getDouble("lgtd")));

                String drawableName = "drawable/oita_map_camera_pin_road";
                if (infoObject.getString("type_id").equals("2")) drawableName = "drawable/oita_map_camera_pin_river";
                if (infoObject.getString("type_id").equals("3")) drawableName = "drawable/oita_map_camera_pin_other";

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(drawableName, null, getContext().getPackageName()));
                markerOptions.icon(icon);

                Marker marker = this.getMap().addMarker(markerOptions);
                oitaCameraMarkers.put(marker, infoObject);
            }

        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "addOitaCamera: ", e);
        }
    }

    private void presentOitaCameraCallout(final Marker marker) {

        // Pans in 30 ms and pops the camera callout 310 ms after; the camera listener is not
        // touched on this path.
        JSONObject object = this.getOitaCameraJSONObjectFromMarker(marker);
        if (object == null) return;

        this.clearOitaCameraCallout();

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
        this.getMap().animateCamera(cameraUpdate, 30, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                if (listener != null) listener.onPan();

                handler.postDelayed(() -> popupOitaCameraCallout(marker), 310);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void clearOitaCameraCallout() {

        // With no camera markers it returns before touching the shared callout.
        if (this.oitaCameraMarkers == null || this.oitaCameraMarkers.size() <= 0) return;

        for (final Marker marker : this.oitaCameraMarkers.keySet()) {

            marker.hideInfoWindow();
        }

        if (callout != null && fragment != null && fragment.getView() != null) {
            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);

            sublayout.removeView(callout);

            callout = null;
        }
    }

    private void popupOitaCameraCallout(final Marker marker) {

        if (fragment.getView() == null) return;

        final JSONObject object = this.getOitaCameraJSONObjectFromMarker(marker);
        if (object == null) return;

        try {

            // Create content.
            final LinearLayout callout = (LinearLayout) AppConfig.getInstance().getMainActivity().getLayoutInflater().inflate(R.layout.oita_map_camera_callout, null);

            // The title falls back from facility_name, to address with title in brackets, to
            // address alone; with none of these, the layout's own text stays. An address X with
            // title Y shows as X[Y].
            TextView title = (TextView) callout.findViewById(androidx.media.R.id.title);
            if (object.has("facility_name") && object.get("facility_name") instanceof String && object.getString("facility_name").length() > 0) {
                title.setText(object.getString("facility_name"));
            } else if (object.has("address") && object.get("address") instanceof String && object.getString("address").length() > 0 && object.has("title") && object.get("title") instanceof String && object.getString("title").length() > 0) {
                title.setText(String.format("%s[%s]", object.getString("address"), object.getString("title")));
            } else if (object.has("address") && object.get("address") instanceof String && object.getString("address").length() > 0) {
                title.setText(object.getString("address"));
            }

            TextView description = (TextView) callout.findViewById(R.id.description);
            // The address goes into the description only when facility_name is the title;
            // otherwise the address is already part of the title and the description is hidden.
            if (object.has("facility_name") && object.get("facility_name") instanceof String && object.getString("facility_name").length() > 0 && object.has("address") && object.get("address") instanceof String && object.getString("address").length() > 0) {
                description.setText(object.getString("address"));
            } else {
                description.setVisibility(View.GONE);
            }

            // A tap passes this camera's HTML page to the main activity's presentKihokuWebBrowser.
            callout.setOnClickListener(view -> CoreMapView.this.presentOitaCameraDetail(marker));

            // To edit content.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);
            params.topMargin = -9999; // Hide this callout for the initial layout transition.
            params.leftMargin = 8;
            params.rightMargin = 8;
            callout.setLayoutParams(params);
            sublayout.addView(callout);

            LatLng markerLatLng = marker.getPosition();
            final Point point = this.getMap().getProjection().toScreenLocation(markerLatLng);
            callout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    final int width = callout.getMeasuredWidth();
                    final int height = callout.getMeasuredHeight();

                    callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    params.leftMargin = point.x - width / 2;
                    params.topMargin = point.y - height - (int) (38.0f * fragment.getResources().getDisplayMetrics().density);
                    callout.setLayoutParams(params);
                    CoreMapView.this.callout = callout;

                    sublayout.removeView(CoreMapView.this.callout);
                    sublayout.addView(CoreMapView.this.callout);

                    callout.setVisibility(VISIBLE);
                }
            });

            getMap().setOnCameraChangeListener(cameraPosition -> {
                if (listener != null) listener.onPan();
                clearCallout();
                if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            });

        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "popupOitaCameraCallout: ", e);
        }
    }

    private JSONObject getOitaCameraJSONObjectFromMarker(final Marker marker) {

        for (Marker _marker : oitaCameraMarkers.keySet()) {

            if (_marker.equals(marker)) return oitaCameraMarkers.get(_marker);
        }

        return null;
    }

    private String getOitaCameraHtmlFromMarker(final Marker marker) {

        // Builds a standalone page. The title follows the same fallback as the callout, followed
        // by the image, the facility name, the address with its title, and a contact link when
        // both contact and url exist, with tel in parentheses when it is also present. Every field
        // value is HTML-escaped, and any error yields an empty string.
        final JSONObject object = this.getOitaCameraJSONObjectFromMarker(marker);
        if (object == null) return "";

        try {

            // Create content.
            String style = "<style>\n"
                    + "* { margin:0; padding:0; font-family:\"ヒラギノ角ゴ Pro W3\", \"Hiragino Kaku Gothic Pro\", Osaka, \"ＭＳ Ｐゴシック\", \"MS PGothic\", sans-serif; font-size:100%; font-style:normal; line-height:1.3em; font-weight:normal; font-variant:normal; list-style-type:none; }\n"
                    + "th { padding:3px; background:#BAE1FF; border:1px #BDBAAF solid; border-collapse:collapse; text-align:left; white-space:nowrap; }\n"
                    + "td { padding:3px; border:1px #BDBAAF solid; border-collapse:collapse; text-align:left; }\n"
                    + "#info { width:auto; height:auto; margin:auto; padding:0px!important; color:#333333; font-family:\"ＭＳ ゴシック\", \"MS Gothic\", \"Osaka－等幅\", Osaka-mono, monospace; font-size:small; text-align:left; line-height:1.5em; }\n"
                    + "#info img { width:100%; height:auto; margin:auto; text-align:center; }\n"
                    + "</style>\n";
            String html = "<!doctype html>\n"
                    + "<head>\n"
                    + "<meta charset=\"UTF-8\">\n"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">\n"
                    + style;

            if (object.has("facility_name") && object.get("facility_name") instanceof String && object.getString("facility_name").length() > 0) {
                html = html + "<title>" + TextUtils.htmlEncode(object.getString("facility_name")) + "</title>\n";
            } else if (object.has("address") && object.get("address") instanceof String && object.getString("address").length() > 0 && object.has("title") && object.get("title") instanceof String && object.getString("title").length() > 0) {
                html = html + "<title>" + TextUtils.htmlEncode(String.format("%s[%s]", object.getString("address"), object.getString("title"))) + "</title>\n";
            } else if (object.has("address") && object.get("address") instanceof String && object.getString("address").length() > 0) {
                html = html + "<title>" + TextUtils.htmlEncode(object.getString("address")) + "</title>\n";
            }

            html = html + "</head>\n"
                    + "<body>\n"
                    + "<div id=\"info\">\n";

            if (object.has("image_url") && object.get("image_url") instanceof String && object.getString("image_url").length() > 0) {
                html = html + "<p><img src=\"" + TextUtils.htmlEncode(object.getString("image_url")) + "\" /></p>\n";
            }

            if (object.has("facility_name") && object.get("facility_name") instanceof String && object.getString("facility_name").length() > 0) {
                html = html + TextUtils.htmlEncode(object.getString("facility_name")) + "<br />\n";
            }

            if (object.has("address") && object.get("address") instanceof String && object.getString("address").length() > 0 && object.has("title") && object.get("title") instanceof String && object.getString("title").length() > 0) {
                html = html + TextUtils.htmlEncode(object.getString("address")) + "[" + TextUtils.htmlEncode(object.getString("title")) + "]<br />\n";
            } else if (object.has("address") && object.get("address") instanceof String && object.getString("address").length() > 0) {
                html = html + TextUtils.htmlEncode(object.getString("address")) + "<br />\n";
            }

            if (object.has("contact") && object.get("contact") instanceof String && object.getString("contact").length() > 0 &&
                    object.has("url") && object.get("url") instanceof String && object.getString("url").length() > 0 &&
                    object.has("tel") && object.get("tel") instanceof String && object.getString("tel").length() > 0) {
                html = html + "連絡先：<a href=\"" + TextUtils.htmlEncode(object.getString("url")) + "\">" + TextUtils.htmlEncode(object.getString("contact")) + "</a>（" + TextUtils.htmlEncode(object.getString("tel")) + "）<br />\n";
            } else if (object.has("contact") && object.get("contact") instanceof String && object.getString("contact").length() > 0 &&
                    object.has("url") && object.get("url") instanceof String && object.getString("url").length() > 0) {
                html = html + "連絡先：<a href=\"" + TextUtils.htmlEncode(object.getString("url")) + "\">" + TextUtils.htmlEncode(object.getString("contact")) + "</a><br />\n";
            }

            html = html + "※カメラの位置はおおよその位置です。<br />"
                    + "</div>\n"
                    + "</body>\n"
                    + "</html>";

            return html;
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "getOitaCameraHtmlFromMarker: ", e);
        }

        return "";
    }

    private void presentOitaCameraDetail(final Marker marker) {

        Bundle bundle = new Bundle();
        bundle.putString("html", this.getOitaCameraHtmlFromMarker(marker));

        AppConfig.getInstance().getMainActivity().presentKihokuWebBrowser(bundle);
    }

    // ----------------------------------------------------------------
    // Oita Rainfall/Water Level
    // ----------------------------------------------------------------
    private HashMap<Marker, JSONObject> oitaRainfallMarkers;
    private HashMap<Marker, JSONObject> oitaWaterLevelMarkers;

    public boolean hasOitaRainfallWaterLevel() {
        // True while either rainfall or water-level markers exist.
        return oitaRainfallMarkers.size() + oitaWaterLevelMarkers.size() > 0;
    }

    public void removeOitaRainfallWaterLevel() {
        // Removes both layers' markers from the map and starts two new empty maps.
        for (Marker marker : oitaRainfallMarkers.keySet()) {
            marker.remove();
        }
        oitaRainfallMarkers = null;
        oitaRainfallMarkers = new HashMap<>();

        for (Marker marker : oitaWaterLevelMarkers.keySet()) {
            marker.remove();
        }
        oitaWaterLevelMarkers = null;
        oitaWaterLevelMarkers = new HashMap<>();
    }

    public void addOitaRainfallWaterLevel() {
        // Adds rainfall markers, then water-level markers, without clearing. The pin name appends
        // the record's alarm status, so status 30 gives map_pin_rainfall_30; without a string
        // status the _90 pin is used. Both loops share one try, so an error in the rainfall loop
        // also skips every water-level marker.
        try {

            for (JSONObject rainfallObject : NetworkResourceManager.getInstance().rainfallDataSource) {

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(rainfallObject.getDouble("rainfallinfo_Latitude"), rainfallObject.getDouble("rainfallinfo_Longitude")));

                String drawableName = "drawable/map_pin_rainfall_90";
                if (rainfallObject.has("rainfallinfo_AlarmStatus") && rainfallObject.get("rainfallinfo_AlarmStatus") instanceof String) {
                    drawableName = String.format(Locale.US, "drawable/map_pin_rainfall_%s", rainfallObject.getString("rainfallinfo_AlarmStatus"));
                }

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(drawableName, null, getContext().getPackageName()));
                markerOptions.icon(icon);

                Marker marker = this.getMap().addMarker(markerOptions);
                oitaRainfallMarkers.put(marker, rainfallObject);
            }

            for (JSONObject waterLevelObject : NetworkResourceManager.getInstance().waterLevelDataSource) {

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(waterLevelObject.getDouble("waterlevelinfo_Latitude"), waterLevelObject.getDouble("waterlevelinfo_Longitude")));

                String drawableName = "drawable/map_pin_water_level_90";
                if (waterLevelObject.has("waterlevelinfo_AlarmStatus") && waterLevelObject.get("waterlevelinfo_AlarmStatus") instanceof String) {
                    drawableName = String.format(Locale.US, "drawable/map_pin_water_level_%s", waterLevelObject.getString("waterlevelinfo_AlarmStatus"));
                }

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(drawableName, null, getContext().getPackageName()));
                markerOptions.icon(icon);

                Marker marker = this.getMap().addMarker(markerOptions);
                oitaWaterLevelMarkers.put(marker, waterLevelObject);
            }

        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "addOitaCamera: ", e);
        }
    }

    // ----------------------------------------------------------------

    private JSONObject getOitaRainfallJSONObjectFromMarker(final Marker marker) {

        // A linear scan using equals; null means the marker is not a rainfall marker.
        for (Marker _marker : oitaRainfallMarkers.keySet()) {

            if (_marker.equals(marker)) return oitaRainfallMarkers.get(_marker);
        }

        return null;
    }

    private void presentOitaRainfallCallout(final Marker marker) {

        // Pans in 30 ms and pops the rainfall callout 310 ms after; the camera listener is not
        // touched on this path.
        JSONObject object = this.getOitaRainfallJSONObjectFromMarker(marker);
        if (object == null) return;

        this.clearOitaRainfallCallout();

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
        this.getMap().animateCamera(cameraUpdate, 30, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                if (listener != null) listener.onPan();

                handler.postDelayed(() -> popupOitaRainfallCallout(marker), 310);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void clearOitaRainfallCallout() {

        // With no rainfall markers it returns before touching the shared callout.
        if (this.oitaRainfallMarkers == null || this.oitaRainfallMarkers.size() <= 0) return;

        for (final Marker marker : this.oitaRainfallMarkers.keySet()) {

            marker.hideInfoWindow();
        }

        if (callout != null && fragment != null && fragment.getView() != null) {
            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);

            sublayout.removeView(callout);

            callout = null;
        }
    }

    private void popupOitaRainfallCallout(final Marker marker) {

        if (fragment.getView() == null) return;

        final JSONObject object = this.getOitaRainfallJSONObjectFromMarker(marker);
        if (object == null) return;

        try {

            // Create content.
            final LinearLayout callout = (LinearLayout) AppConfig.getInstance().getMainActivity().getLayoutInflater().inflate(R.layout.oita_map_rainfall_callout, null);

            TextView title = (TextView) callout.findViewById(androidx.media.R.id.title);
            // The title requires rainfallinfo_KansokujoName; a record without it throws, and no
            // callout is shown.
            title.setText(object.getString("rainfallinfo_KansokujoName"));

            TextView kansokujoName = (TextView) callout.findViewById(R.id.kansokujo_name);
            kansokujoName.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_rainfall_kansokujo_name, "rainfallinfo_KansokujoName"));

            TextView datetime = (TextView) callout.findViewById(R.id.datetime);
            datetime.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_rainfall_datetime, "rainfallinfo_ObsrvtnTime"));

            TextView rainFall1H = (TextView) callout.findViewById(R.id.rainfall1h);
            rainFall1H.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_rainfall_rainfall_1h, "rainfallinfo_RailFall1H"));

            TextView cumulativeRainFall = (TextView) callout.findViewById(R.id.cumulative_rainfall);
            cumulativeRainFall.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_rainfall_cumulative_rain_fall, "rainfallinfo_CumulativeRainFall"));

            TextView alarmStatus = (TextView) callout.findViewById(R.id.alarm_status);
            alarmStatus.setText(this.getOitaRainfallWaterLevelStatus(R.string.oita_template_for_rainfall_alarm_status, object, "oita_rainfall_alarm_status_%s", "rainfallinfo_AlarmStatus"));

            // A tap opens rainfallinfo_DetailURL through presentKihokuWebBrowser; when the URL is
            // missing, the error is only logged.
            callout.setOnClickListener(view -> {
                try {
                    CoreMapView.this.presentOitaRainfallDetail(object);
                } catch (JSONException e) {
                    Log.e(AppUtil.getTag(), "popupOitaRainfallCallout: ", e);
                }
            });

            // To edit content.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);
            params.topMargin = -9999; // Hide this callout for the initial layout transition.
            params.leftMargin = 8;
            params.rightMargin = 8;
            callout.setLayoutParams(params);
            sublayout.addView(callout);

            LatLng markerLatLng = marker.getPosition();
            final Point point = this.getMap().getProjection().toScreenLocation(markerLatLng);
            callout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    final int width = callout.getMeasuredWidth();
                    final int height = callout.getMeasuredHeight();

                    callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    params.leftMargin = point.x - width / 2;
                    params.topMargin = point.y - height - (int) (38.0f * fragment.getResources().getDisplayMetrics().density);
                    callout.setLayoutParams(params);
                    CoreMapView.this.callout = callout;

                    sublayout.removeView(CoreMapView.this.callout);
                    sublayout.addView(CoreMapView.this.callout);

                    callout.setVisibility(VISIBLE);
                }
            });

            getMap().setOnCameraChangeListener(cameraPosition -> {
                if (listener != null) listener.onPan();
                clearCallout();
                if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            });
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "popupOitaCameraCallout: ", e);
        }
    }

    private void presentOitaRainfallDetail(final JSONObject object) throws JSONException {

        Bundle bundle = new Bundle();
        bundle.putString("href", object.getString("rainfallinfo_DetailURL"));

        AppConfig.getInstance().getMainActivity().presentKihokuWebBrowser(bundle);
    }

    // ----------------------------------------------------------------

    private JSONObject getOitaWaterLevelJSONObjectFromMarker(final Marker marker) {

        // A linear scan using equals; null means the marker is not a water-level marker.
        for (Marker _marker : oitaWaterLevelMarkers.keySet()) {

            if (_marker.equals(marker)) return oitaWaterLevelMarkers.get(_marker);
        }

        return null;
    }

    private void presentOitaWaterLevelCallout(final Marker marker) {

        // Pans in 30 ms and pops the water-level callout 310 ms after; the camera listener is not
        // touched on this path.
        JSONObject object = this.getOitaWaterLevelJSONObjectFromMarker(marker);
        if (object == null) return;

        this.clearOitaWaterLevelCallout();

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
        this.getMap().animateCamera(cameraUpdate, 30, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                if (listener != null) listener.onPan();

                handler.postDelayed(() -> popupOitaWaterLevelCallout(marker), 310);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void clearOitaWaterLevelCallout() {

        // With no water-level markers it returns before touching the shared callout.
        if (this.oitaWaterLevelMarkers == null || this.oitaWaterLevelMarkers.size() <= 0) return;

        for (final Marker marker : this.oitaWaterLevelMarkers.keySet()) {

            marker.hideInfoWindow();
        }

        if (callout != null && fragment != null && fragment.getView() != null) {
            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);

            sublayout.removeView(callout);

            callout = null;
        }
    }

    private void popupOitaWaterLevelCallout(final Marker marker) {

        if (fragment.getView() == null) return;

        final JSONObject object = this.getOitaWaterLevelJSONObjectFromMarker(marker);
        if (object == null) return;

        try {

            // Create content.
            final LinearLayout callout = (LinearLayout) AppConfig.getInstance().getMainActivity().getLayoutInflater().inflate(R.layout.oita_map_water_level_callout, null);

            TextView title = (TextView) callout.findViewById(androidx.media.R.id.title);
            // Same flow as the rainfall callout with more stage fields; the title requires
            // waterlevelinfo_KansokujoName.
            title.setText(object.getString("waterlevelinfo_KansokujoName"));

            TextView kansokujoName = (TextView) callout.findViewById(R.id.kansokujo_name);
            kansokujoName.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_water_level_kansokujo_name, "waterlevelinfo_KansokujoName"));

            TextView river = (TextView) callout.findViewById(R.id.river);
            river.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_water_level_river, "waterlevelinfo_River"));

            TextView datetime = (TextView) callout.findViewById(R.id.datetime);
            datetime.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_water_level_datetime, "waterlevelinfo_ObsrvtnTime"));

            TextView riverWaterLevel = (TextView) callout.findViewById(R.id.river_water_level);
            riverWaterLevel.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_water_level_river_water_level, "waterlevelinfo_RiverWaterLevel"));

            TextView gnlWarStage = (TextView) callout.findViewById(R.id.gnl_warn_stage);
            gnlWarStage.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_water_level_gnl_warn_stage, "waterlevelinfo_GnlWarnStage"));

            TextView warnStage = (TextView) callout.findViewById(R.id.warn_stage);
            warnStage.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_water_level_warn_stage, "waterlevelinfo_WarnStage"));

            TextView spclWarnStage = (TextView) callout.findViewById(R.id.spcl_warn_stage);
            spclWarnStage.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_water_level_spcl_warn_stage, "waterlevelinfo_SpclWarnStage"));

            TextView dngStage = (TextView) callout.findViewById(R.id.dng_stage);
            dngStage.setText(this.getOitaRainfallWaterLevelString(object, R.string.oita_template_for_water_level_dng_stage, "waterlevelinfo_DngStage"));

            TextView alarmStatus = (TextView) callout.findViewById(R.id.alarm_status);
            alarmStatus.setText(this.getOitaRainfallWaterLevelStatus(R.string.oita_template_for_water_level_alarm_status, object, "oita_water_level_alarm_status_%s", "waterlevelinfo_AlarmStatus"));

            callout.setOnClickListener(view -> {
                try {
                    CoreMapView.this.presentWaterLevelDetail(object);
                } catch (JSONException e) {
                    Log.e(AppUtil.getTag(), "popupOitaWaterLevelCallout: ", e);
                }
            });

            // To edit content.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final FrameLayout sublayout = (FrameLayout) fragment.getView().findViewById(R.id.map_layout);
            params.topMargin = -9999; // Hide this callout for the initial layout transition.
            params.leftMargin = 8;
            params.rightMargin = 8;
            callout.setLayoutParams(params);
            sublayout.addView(callout);

            LatLng markerLatLng = marker.getPosition();
            final Point point = this.getMap().getProjection().toScreenLocation(markerLatLng);
            callout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    final int width = callout.getMeasuredWidth();
                    final int height = callout.getMeasuredHeight();

                    callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    params.leftMargin = point.x - width / 2;
                    params.topMargin = point.y - height - (int) (38.0f * fragment.getResources().getDisplayMetrics().density);
                    callout.setLayoutParams(params);
                    CoreMapView.this.callout = callout;

                    sublayout.removeView(CoreMapView.this.callout);
                    sublayout.addView(CoreMapView.this.callout);

                    callout.setVisibility(VISIBLE);
                }
            });

            getMap().setOnCameraChangeListener(cameraPosition -> {
                if (listener != null) listener.onPan();
                clearCallout();
                if (CoreMapView.this.getMap() != null) CoreMapView.this.getMap().setOnCameraChangeListener(defaultCameraChangeListener);
            });
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "popupOitaCameraCallout: ", e);
        }
    }

    private void presentWaterLevelDetail(final JSONObject object) throws JSONException {

        Bundle bundle = new Bundle();
        // A missing waterlevelinfo_DetailURL throws JSONException back to the click handler, which
        // logs it.
        bundle.putString("href", object.getString("waterlevelinfo_DetailURL"));

        AppConfig.getInstance().getMainActivity().presentKihokuWebBrowser(bundle);
    }

    // ----------------------------------------------------------------

    private String getOitaRainfallWaterLevelString(JSONObject object, int resourceId, String key) throws JSONException {

        // Fills one field into its template, showing --- when the field is missing, not a string,
        // or empty.
        String string = "---";
        if (object.has(key) && object.get(key) instanceof String && object.getString(key).length() > 0) string = object.getString(key);

        // For the two datetime templates in Japanese, the value is split at spaces and the first
        // two parts fill the template's two slots. A value with no space, such as ---, goes to the
        // fallback, and every other case fills a single slot.
        if (AppUtil.isJapanese() && (resourceId == R.string.oita_template_for_water_level_datetime || resourceId == R.string.oita_template_for_rainfall_datetime)) {
            String[] components = string.split(" ");
            if (components.length < 2) return this.getOitaRainfallWaterLevelFallbackString(resourceId, string);
            string = String.format(Locale.US, this.getContext().getString(resourceId), components[0], components[1]);
        } else {
            string = String.format(Locale.US, this.getContext().getString(resourceId), string);
        }

        return string;
    }

    private String getOitaRainfallWaterLevelFallbackString(int resourceId, String string) throws JSONException {

        // Uses the first line of a multi-line template with the single value; a one-line template
        // returns the value unformatted.
        String[] components = this.getContext().getString(resourceId).split("\n");
        if (components.length < 2) return string;
        string = String.format(Locale.US, components[0], string);

        return string;
    }

    // ----------------------------------------------------------------

    private String getOitaRainfallWaterLevelStatus(int resourceId, JSONObject object, String pattern, String key) throws JSONException {

        // A status of two or more characters is used as it is, and anything shorter falls back to
        // 90; with the rainfall pattern, status 30 looks up oita_rainfall_alarm_status_30.
        String string = "90";
        if (object.has(key) && object.get(key) instanceof String && object.getString(key).length() > 1) string = object.getString(key);

        String string2 = String.format(Locale.US, pattern, string);

        // The label is found by resource name. A name with no resource gives id 0, getString then
        // throws Resources.NotFoundException, and the popup's catch logs it without showing the
        // callout.
        int id = this.getContext().getResources().getIdentifier(string2, "string", this.getContext().getPackageName());

        string2 = this.getContext().getString(id);

        // The status label then fills the outer template's single slot.
        string = String.format(Locale.US, this.getContext().getString(resourceId), string2);

        return string;
    }

    // ----------------------------------------------------------------
}
