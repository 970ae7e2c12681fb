/*
 * Declares a tracker's lifecycle, start with or without a listener and stop, and two pairs of
 * queries: hasLocation with getLocation, and hasPossiblyStaleLocation with
 * getPossiblyStaleLocation.
 */
package jp.minodex.core.sensor;

import android.location.Location;

/**
 * Common API of the location trackers.
 */
public interface CoreLocationInterface {

    /**
     * Told of each new fix together with the previous one and the times they arrived.
     */
    interface CoreLocationUpdateListener {
        void onUpdate(Location oldLocation, long oldLocationTime, Location location, long locationTime);
    }

    void start();

    void start(CoreLocationUpdateListener listener);

    void stop();

    boolean hasLocation();

    boolean hasPossiblyStaleLocation();

    Location getLocation();

    Location getPossiblyStaleLocation();
}
