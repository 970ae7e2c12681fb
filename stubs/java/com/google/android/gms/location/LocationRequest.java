/*
 * Stand-in for play-services-location: the fused location provider lives in the Google Play
 * services APK, which isn't here. How often and how precisely updates are wanted.
 */
package com.google.android.gms.location;

/**
 * A request for location updates.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    private long interval = 3600000;
    private long fastestInterval = 600000;

    private LocationRequest() {
    }

    /**
     * A request with the default values.
     */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Sets how precise the locations are to be (a PRIORITY_ value).
     */
    public LocationRequest setPriority(int priority) {
        // Any value is kept, unlike the real request, which rejects unknown priorities with
        // IllegalArgumentException.
        this.priority = priority;
        return this;
    }

    /**
     * Sets the wanted time between updates in ms.
     */
    public LocationRequest setInterval(long interval) {
        // Negative values are kept; the real request throws IllegalArgumentException for them.
        this.interval = interval;
        return this;
    }

    /**
     * Sets the shortest time between updates in ms.
     */
    public LocationRequest setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    /**
     * The wanted time between updates in ms.
     */
    long getInterval() {
        return this.interval;
    }

    /**
     * True when the request wants GPS precision.
     */
    boolean isHighAccuracy() {
        return this.priority == PRIORITY_HIGH_ACCURACY;
    }
}
