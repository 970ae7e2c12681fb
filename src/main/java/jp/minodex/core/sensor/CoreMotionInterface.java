/*
 * Declares start with or without a listener, and stop; each update a listener gets carries both
 * orientation arrays.
 */
package jp.minodex.core.sensor;

/**
 * Common API of the orientation providers.
 */
public interface CoreMotionInterface {

    /**
     * Told of each new orientation: azimuth, pitch and roll in radians as computed from the
     * accelerometer and magnetic sensors, and the raw values of the orientation sensor in degrees
     * where the device has one.
     */
    interface CoreMotionUpdateListener {
        void onUpdate(float[] orientationRadians, float[] orientationDegrees);
    }

    void start();

    void start(CoreMotionUpdateListener listener);

    void stop();
}
