/*
 * Stand-in for the Google Maps SDK (play-services-maps): the real map is drawn by a renderer from
 * the Google Play services APK, which isn't here. This map lives in memory: it keeps its markers,
 * shapes, tile overlays, camera, map type and listeners, and hands camera changes, finished
 * animations and map-loaded calls to the main looper, never from inside the call that caused them.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();

    final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;

    OnMarkerClickListener markerClickListener;
    OnMapLongClickListener mapLongClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMapLoadedCallback mapLoadedCallback;

    private boolean cameraChangePosted;
    private Runnable animation;
    private CancelableCallback animationCallback;
    private android.location.LocationListener myLocationListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /**
     * Adds a marker.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this.markers);
        this.markers.add(marker);
        return marker;
    }

    /**
     * Adds a polyline.
     */
    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, this.polylines);
        this.polylines.add(polyline);
        return polyline;
    }

    /**
     * Adds a polygon.
     */
    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, this.polygons);
        this.polygons.add(polygon);
        return polygon;
    }

    /**
     * Adds a tile overlay.
     */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, this.tileOverlays);
        this.tileOverlays.add(overlay);
        return overlay;
    }

    /**
     * Moves the camera at once, ending a running animation (its callback gets onCancel). The
     * camera-change listener hears of it later, on the main looper.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(this.camera, this.view.getWidth(), this.view.getHeight(), density());
        cancelAnimation();
        setCamera(position);
    }

    /**
     * Moves the camera to where the update leads once durationMs have passed, then calls the
     * callback's onFinish. A new move before then cancels it.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        final CameraPosition position = update.apply(this.camera, this.view.getWidth(), this.view.getHeight(), density());
        cancelAnimation();
        this.animationCallback = callback;
        // Nothing moves until the delay ends, and then the camera jumps to the target, whereas the
        // SDK moves it step by step over the duration.
        this.animation = () -> {
            this.animation = null;
            this.animationCallback = null;
            setCamera(position);
            if (callback != null) callback.onFinish();
        };
        this.handler.postDelayed(this.animation, durationMs);
    }

    /**
     * animateCamera with no animation time of its own.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // With zero the jump is posted with no delay, whereas the SDK's two-argument animateCamera
        // animates for a default duration of its own.
        animateCamera(update, 0, callback);
    }

    /**
     * The camera now.
     */
    public CameraPosition getCameraPosition() {
        return this.camera;
    }

    /**
     * The projection for the camera now and the view's size now.
     */
    public Projection getProjection() {
        return new Projection(this.camera, this.view.getWidth(), this.view.getHeight(), density());
    }

    /**
     * The map's control and gesture switches.
     */
    public UiSettings getUiSettings() {
        return this.uiSettings;
    }

    /**
     * Sets the base map type, one of the MAP_TYPE_ values.
     */
    public void setMapType(int mapType) {
        // Only stored: nothing here reads it or draws tiles of any type.
        this.mapType = mapType;
    }

    /**
     * Turns the my-location layer on or off. On, it follows Android's LocationManager (GPS and
     * network, whichever the permissions allow) and reports each fix, the newest known one first,
     * to the my-location listener.
     */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) this.view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (this.myLocationListener != null) {
            locationManager.removeUpdates(this.myLocationListener);
            this.myLocationListener = null;
        }
        if (!enabled) return;
        this.myLocationListener = location -> {
            if (this.myLocationChangeListener != null) this.myLocationChangeListener.onMyLocationChange(location);
        };
        Location newest = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!locationManager.getAllProviders().contains(provider)) continue;
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) newest = last;
                // Without a permission the provider is skipped without an error, whereas the SDK's
                // setMyLocationEnabled(true) throws SecurityException when no location permission
                // is granted.
                locationManager.requestLocationUpdates(provider, 1000, 0, this.myLocationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // GPS needs the fine permission; the network provider may still be allowed.
            }
        }
        if (newest != null) {
            final Location location = newest;
            final android.location.LocationListener listener = this.myLocationListener;
            this.handler.post(() -> {
                if (this.myLocationListener == listener) listener.onLocationChanged(location);
            });
        }
    }

    /**
     * Sets the callback called once the map view has a size.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        this.mapLoadedCallback = callback;
        deliverMapLoaded();
    }

    /**
     * Sets the listener of marker taps.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /**
     * Sets the listener of the my-location layer's fixes.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.myLocationChangeListener = listener;
    }

    /**
     * Sets the listener of camera changes (null for none). It is the one set when a change is
     * delivered that hears of it.
     */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    /**
     * Sets the listener of long presses on the map.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.mapLongClickListener = listener;
    }

    /**
     * Posts the map-loaded callback once the view has a size; MapView calls it again on a resize.
     */
    void deliverMapLoaded() {
        // A size is all this stub waits for; the SDK calls onMapLoaded only once the tiles have
        // been fetched and drawn.
        if (this.mapLoadedCallback == null || this.view.getWidth() <= 0 || this.view.getHeight() <= 0) return;
        this.handler.post(() -> {
            OnMapLoadedCallback callback = this.mapLoadedCallback;
            this.mapLoadedCallback = null;
            if (callback != null) callback.onMapLoaded();
        });
    }

    /**
     * Sets the camera and posts one camera-change call for all changes made before it runs.
     */
    void setCamera(CameraPosition position) {
        this.camera = position;
        if (this.cameraChangePosted) return;
        this.cameraChangePosted = true;
        this.handler.post(() -> {
            this.cameraChangePosted = false;
            if (this.cameraChangeListener != null) this.cameraChangeListener.onCameraChange(this.camera);
        });
    }

    private void cancelAnimation() {
        if (this.animation == null) return;
        this.handler.removeCallbacks(this.animation);
        CancelableCallback callback = this.animationCallback;
        this.animation = null;
        this.animationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private float density() {
        return this.view.getResources().getDisplayMetrics().density;
    }

    /**
     * Told when the map has loaded.
     */
    public interface OnMapLoadedCallback {

        /**
         * Called once the map view has a size.
         */
        void onMapLoaded();
    }

    /**
     * Told of marker taps.
     */
    public interface OnMarkerClickListener {

        /**
         * Called with the tapped marker; true consumes the tap.
         */
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Told of the my-location layer's fixes.
     */
    public interface OnMyLocationChangeListener {

        /**
         * Called with each fix.
         */
        void onMyLocationChange(Location location);
    }

    /**
     * Told of camera changes.
     */
    public interface OnCameraChangeListener {

        /**
         * Called with the camera after it has moved.
         */
        void onCameraChange(CameraPosition position);
    }

    /**
     * Told of long presses on the map.
     */
    public interface OnMapLongClickListener {

        /**
         * Called with the pressed point.
         */
        void onMapLongClick(LatLng latLng);
    }

    /**
     * Told how a camera animation ended.
     */
    public interface CancelableCallback {

        /**
         * Called when the animation has finished.
         */
        void onFinish();

        /**
         * Called when another move stopped the animation.
         */
        void onCancel();
    }
}
