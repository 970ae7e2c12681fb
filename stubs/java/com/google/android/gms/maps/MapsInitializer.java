/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose renderer needs the Google Play
 * services APK. Nothing has to be loaded for the in-memory map, so initialising always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Prepares the maps classes before use.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Returns ConnectionResult.SUCCESS: the stand-in needs nothing loaded.
     */
    public static int initialize(Context context) {
        // Always SUCCESS, with no Google Play services check.
        return ConnectionResult.SUCCESS;
    }
}
