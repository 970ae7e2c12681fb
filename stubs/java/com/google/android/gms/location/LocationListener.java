/*
 * Stand-in for play-services-location: the fused location provider lives in the Google Play
 * services APK, which isn't here. Receives the locations LocationServices.FusedLocationApi hands
 * on from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location updates.
 */
public interface LocationListener {

    /**
     * Called on the main thread with each new location.
     */
    void onLocationChanged(Location location);
}
