/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. A polyline on the in-memory map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A polyline on a map.
 */
public final class Polyline {

    private final List<Polyline> owner;

    /**
     * Made by GoogleMap.addPolyline; owner is the map's list of polylines.
     */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        // The options are not kept, while the real Polyline keeps and draws their points, colour
        // and width.
        this.owner = owner;
    }

    /**
     * Takes the polyline off its map.
     */
    public void remove() {
        this.owner.remove(this);
    }
}
