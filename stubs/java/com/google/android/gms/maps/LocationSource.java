/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose renderer needs the Google Play
 * services APK. The interface a provider of the my-location layer implements.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * A source of locations for the my-location layer.
 */
public interface LocationSource {

    /**
     * Starts sending locations to the listener.
     */
    void activate(OnLocationChangedListener listener);

    /**
     * Stops sending locations.
     */
    void deactivate();

    /**
     * Receives each new location.
     */
    interface OnLocationChangedListener {

        /**
         * Called with each new location.
         */
        void onLocationChanged(Location location);
    }
}
