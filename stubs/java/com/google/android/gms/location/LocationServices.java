/*
 * Stand-in for play-services-location: the fused location provider lives in the Google Play
 * services APK, which isn't here. The entry points the app uses: the API to build a client for and
 * the fused provider, which hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The location APIs.
 */
public final class LocationServices {

    /** The API to build a GoogleApiClient for. */
    public static final Api API = new Api("LocationServices.API");

    /** The fused location provider. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
