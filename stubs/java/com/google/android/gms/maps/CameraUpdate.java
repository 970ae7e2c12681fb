/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose renderer needs the Google Play
 * services APK. A camera move made by CameraUpdateFactory; GoogleMap applies it to its camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * One camera move. Which fields count depends on how it was made.
 */
public final class CameraUpdate {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final LatLng target;
    private final Float zoom;
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The camera after this move from current, on a view of the given size. A bounds move with no
     * size of its own throws IllegalStateException when the view has no size yet, as the real map
     * does.
     */
    CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float density) {
        if (this.position != null) {
            return new CameraPosition(this.position.target, clamp(this.position.zoom), this.position.tilt, this.position.bearing);
        }
        if (this.bounds == null) {
            return new CameraPosition(this.target, (this.zoom != null ? clamp(this.zoom) : current.zoom), current.tilt, current.bearing);
        }
        int mapWidth = (this.width > 0 ? this.width : viewWidth);
        int mapHeight = (this.height > 0 ? this.height : viewHeight);
        if (mapWidth <= 0 || mapHeight <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = Projection.x(this.bounds.southwest.longitude);
        double spanX = Projection.x(this.bounds.northeast.longitude) - west;
        if (spanX < 0) spanX += 1;
        double north = Projection.y(this.bounds.northeast.latitude);
        double spanY = Projection.y(this.bounds.southwest.latitude) - north;
        double zoomX = zoomToFit(spanX, mapWidth - 2 * this.padding, density);
        double zoomY = zoomToFit(spanY, mapHeight - 2 * this.padding, density);
        LatLng center = new LatLng(Projection.latitude(north + spanY / 2), Projection.longitude(west + spanX / 2));
        return new CameraPosition(center, clamp((float) Math.min(zoomX, zoomY)), 0, 0);
    }

    /**
     * The zoom at which a span (a fraction of the world) fills the pixels.
     */
    private static double zoomToFit(double span, int pixels, float density) {
        if (span <= 0) return MAX_ZOOM;
        return Math.log(Math.max(pixels, 1) / (Projection.TILE_SIZE * density * span)) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
