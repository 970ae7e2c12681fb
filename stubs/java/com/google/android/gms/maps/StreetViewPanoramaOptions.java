/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose Street View renderer needs the
 * Google Play services APK. Keeps where a panorama is to open.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Options of a Street View panorama.
 */
public final class StreetViewPanoramaOptions {

    private LatLng position;

    /**
     * Sets the point whose panorama opens.
     */
    public StreetViewPanoramaOptions position(LatLng position) {
        // Only the position is kept; the SDK's other options are absent.
        this.position = position;
        return this;
    }

    /**
     * The point whose panorama opens, or null.
     */
    public LatLng getPosition() {
        return this.position;
    }
}
