/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. A polygon on the in-memory map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A polygon on a map.
 */
public final class Polygon {

    private final List<Polygon> owner;

    /**
     * Made by GoogleMap.addPolygon; owner is the map's list of polygons.
     */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        // The options are not kept, while the real Polygon keeps and draws their points and
        // colours.
        this.owner = owner;
    }

    /**
     * Takes the polygon off its map.
     */
    public void remove() {
        this.owner.remove(this);
    }
}
