/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. An image for a marker, known by its drawable id; nothing draws it.
 */
package com.google.android.gms.maps.model;

/**
 * A marker image.
 */
public final class BitmapDescriptor {

    /**
     * Only the id is kept; no bitmap exists.
     */
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The drawable id the image comes from (0 when none was found).
     */
    public int getResourceId() {
        return this.resourceId;
    }
}
