/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. A marker on the in-memory map; equal only to itself.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map.
 */
public final class Marker {

    private final List<Marker> owner;
    private LatLng position;

    /**
     * Made by GoogleMap.addMarker; owner is the map's list of markers.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        // Only the position is taken from the options; the real Marker also keeps the title,
        // snippet, icon, anchor and rotation.
        this.position = options.position;
    }

    /**
     * Where the marker stands.
     */
    public LatLng getPosition() {
        return this.position;
    }

    /**
     * Moves the marker.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Takes the marker off its map.
     */
    public void remove() {
        this.owner.remove(this);
    }

    /**
     * Hides the info window; the stand-in never shows one.
     */
    public void hideInfoWindow() {
    }
}
