/*
 * Stand-in for the Google Maps SDK's MapView (play-services-maps): the real view loads its
 * renderer from the Google Play services APK, which isn't here. This one is a plain FrameLayout
 * that hands out one in-memory GoogleMap and turns a tap on a marker, a long press and a drag into
 * that map's marker click, long click and camera move, as the real view does.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

/**
 * A view showing a map.
 */
public class MapView extends FrameLayout {

    /** How near (in dp) a tap must be to a marker's point to hit it. */
    private static final float MARKER_HIT_DP = 32;

    private GoogleMap map;
    private final GestureDetector gestureDetector;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.gestureDetector = new GestureDetector(context, new MapGestures());
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, (AttributeSet) null);
    }

    /**
     * Hands the view's map to the callback on the main looper. The map is the same on every call.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here, whereas the SDK throws IllegalStateException when
        // getMapAsync is called from another thread.
        if (this.map == null) this.map = new GoogleMap(this);
        final GoogleMap readyMap = this.map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
    }

    /**
     * Lifecycle call; the in-memory map needs nothing here.
     */
    public final void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Lifecycle call; the in-memory map needs nothing here.
     */
    public final void onResume() {
    }

    /**
     * Lifecycle call; the in-memory map needs nothing here.
     */
    public final void onPause() {
    }

    /**
     * Lifecycle call; the in-memory map needs nothing here.
     */
    public final void onDestroy() {
    }

    /**
     * Lifecycle call; the in-memory map needs nothing here.
     */
    public final void onLowMemory() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.map != null) this.gestureDetector.onTouchEvent(event);
        super.dispatchTouchEvent(event);
        // The map takes every touch, as the real one does.
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (this.map != null) this.map.deliverMapLoaded();
    }

    /**
     * Marker taps, long presses and drags on the map.
     */
    private class MapGestures extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            GoogleMap map = MapView.this.map;
            if (map.markerClickListener == null) return true;
            Projection projection = map.getProjection();
            // A circle of this radius around the marker's point stands in for the marker's icon,
            // which the SDK tests instead.
            float reach = MARKER_HIT_DP * getResources().getDisplayMetrics().density;
            // The marker added last is drawn on top, so it is hit first.
            for (int index = map.markers.size() - 1; index >= 0; index--) {
                Marker marker = map.markers.get(index);
                Point point = projection.toScreenLocation(marker.getPosition());
                if (Math.hypot(point.x - event.getX(), point.y - event.getY()) <= reach) {
                    // The result is ignored, whereas in the SDK false also lets the default run,
                    // centring the camera on the marker and opening its info window.
                    map.markerClickListener.onMarkerClick(marker);
                    break;
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            GoogleMap map = MapView.this.map;
            if (map.mapLongClickListener == null) return;
            Point point = new Point((int) event.getX(), (int) event.getY());
            map.mapLongClickListener.onMapLongClick(map.getProjection().fromScreenLocation(point));
        }

        @Override
        public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
            GoogleMap map = MapView.this.map;
            if (!map.getUiSettings().gesturesEnabled) return false;
            // Dragging is the only gesture: there is no pinch zoom, rotation, tilt or double-tap
            // zoom.
            Point center = new Point(Math.round(getWidth() / 2f + distanceX), Math.round(getHeight() / 2f + distanceY));
            map.moveCamera(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(center)));
            return true;
        }
    }
}
