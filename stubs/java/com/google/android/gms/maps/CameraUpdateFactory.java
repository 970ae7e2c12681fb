/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose renderer needs the Google Play
 * services APK. Makes the camera moves GoogleMap.moveCamera and animateCamera apply.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Factory of camera moves.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres on the point, keeping zoom, tilt and bearing.
     */
    public static CameraUpdate newLatLng(LatLng latLng) {
        // Works without a ready map or MapsInitializer having run, unlike the SDK's factory, which
        // must be initialised before use.
        return new CameraUpdate(latLng, null, null, null, 0, 0, 0);
    }

    /**
     * Centres on the point at the zoom, keeping tilt and bearing.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, null, 0, 0, 0);
    }

    /**
     * Moves to the whole position.
     */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(null, null, cameraPosition, null, 0, 0, 0);
    }

    /**
     * Fits the bounds into the map view, less padding px on each side. Applying it before the view
     * has a size throws IllegalStateException.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, null, bounds, 0, 0, padding);
    }

    /**
     * Fits the bounds into a width x height area, less padding px on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, null, null, bounds, width, height, padding);
    }
}
