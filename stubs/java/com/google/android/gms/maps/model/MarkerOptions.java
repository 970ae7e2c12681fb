/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. What a new marker is made of.
 */
package com.google.android.gms.maps.model;

/**
 * The values of a marker to add.
 */
public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    float rotation;

    /**
     * Sets where the marker stands.
     */
    public MarkerOptions position(LatLng position) {
        // A null position is stored as given, whereas the real MarkerOptions throws
        // IllegalArgumentException for it.
        this.position = position;
        return this;
    }

    /**
     * Sets the info window's title.
     */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Sets the info window's text.
     */
    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /**
     * Sets the image.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Sets which point of the image (fractions of its width and height) stands on the position.
     */
    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    /**
     * Sets the image's rotation in degrees clockwise.
     */
    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }
}
