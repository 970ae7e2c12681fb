/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. What a new polyline is made of.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a polyline to add.
 */
public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10;

    /**
     * Adds a point at the end.
     */
    public PolylineOptions add(LatLng point) {
        this.points.add(point);
        return this;
    }

    /**
     * Sets the colour (ARGB).
     */
    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /**
     * Sets the width in px.
     */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
