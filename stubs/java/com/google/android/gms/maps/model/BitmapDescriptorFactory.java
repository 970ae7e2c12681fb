/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose factory needs the Google Play
 * services APK to initialise. Makes marker images from drawable ids without decoding them.
 */
package com.google.android.gms.maps.model;

/**
 * Factory of marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * The image of the drawable.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        // No decoding and no initialisation check, unlike the SDK.
        return new BitmapDescriptor(resourceId);
    }
}
