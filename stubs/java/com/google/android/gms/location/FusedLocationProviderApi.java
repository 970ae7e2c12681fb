/*
 * Stand-in for play-services-location: the fused location provider lives in the Google Play
 * services APK, which isn't here. This one hands on to Android's LocationManager: the newest last
 * known fix, and updates from GPS and network delivered on the main looper while the client stays
 * connected. The permission check is the caller's; without one nothing is found or sent.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The fused location provider.
 */
public final class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationApi";

    private final Map<LocationListener, android.location.LocationListener> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest fix LocationManager knows of, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            } catch (SecurityException e) {
                Log.e(TAG, "no permission for " + provider);
            }
        }
        return newest;
    }

    /**
     * Sends the listener LocationManager's updates (GPS, when the request wants high accuracy, and
     * network) until removeLocationUpdates or the client disconnects. A listener asked for again
     * replaces its earlier request.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // There is no connected check, unlike the real API, which throws IllegalStateException for
        // an unconnected client; here such a registration is dropped at its first update.
        final LocationManager locationManager = locationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!client.isConnected()) {
                    removeLocationUpdates(client, listener);
                    return;
                }
                listener.onLocationChanged(location);
            }
        };
        this.registrations.put(listener, forwarder);
        String[] providers = (request.isHighAccuracy() ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER} : new String[] {LocationManager.NETWORK_PROVIDER});
        for (String provider : providers) {
            try {
                // Only the interval reaches LocationManager, with no minimum distance; the fastest
                // interval and priorities other than high accuracy are not honoured as the real
                // provider honours them.
                if (locationManager.getAllProviders().contains(provider)) locationManager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.e(TAG, "no permission for " + provider);
            }
        }
    }

    /**
     * Stops the listener's updates. Safe from any thread.
     */
    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = this.registrations.remove(listener);
        if (forwarder != null) locationManager(client).removeUpdates(forwarder);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
