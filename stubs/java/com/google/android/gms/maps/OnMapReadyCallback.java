/*
 * Stand-in for the Google Maps SDK (play-services-maps): the real map needs a renderer from the
 * Google Play services APK, which isn't here. This is the callback MapView.getMapAsync hands the
 * in-memory GoogleMap to.
 */
package com.google.android.gms.maps;

/**
 * Receives the map once it is ready.
 */
public interface OnMapReadyCallback {

    /**
     * Called on the main thread with the view's map.
     */
    void onMapReady(GoogleMap map);
}
