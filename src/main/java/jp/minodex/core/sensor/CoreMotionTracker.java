/*
 * The constructor looks up the three sensors once. start registers either the orientation sensor
 * alone or the accelerometer and magnetic sensor together, and onSensorChanged fills the two
 * shared orientation arrays and hands copies to the listener. On the accelerometer and magnetic
 * path the latest reading of each is kept, and nothing is sent until both have arrived; stop
 * clears them, so a restart waits for fresh readings. With neither source, start registers nothing
 * and the listener is never called.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the orientation sensor where the device has one, else to the accelerometer and the
 * magnetic sensor, and hands each new orientation to its listener: the radians computed from the
 * accelerometer and magnetic readings, and the orientation sensor's degrees.
 */
public class CoreMotionTracker implements SensorEventListener, CoreMotionInterface {

    /**
     * Null when the system gives no sensor service; start and stop then do nothing.
     */
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private Sensor accelerometerSensor;
    private Sensor magneticFieldSensor;
    private CoreMotionUpdateListener listener;

    /**
     * Latest raw readings; null until the sensor first reports, and again after stop.
     */
    private float[] accelerometerValues;
    private float[] magneticFieldValues;
    /**
     * Reused for every event; listeners get clones, so an array a listener keeps does not change
     * under it.
     */
    private final float[] orientationRadians = new float[3];
    private final float[] orientationDegrees = new float[3];

    @SuppressWarnings("deprecation")
    public CoreMotionTracker(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (this.sensorManager != null) {
            this.orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            this.accelerometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.magneticFieldSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    public boolean hasOrientationSensor() {
        return this.orientationSensor != null;
    }

    public boolean hasAccelerometerSensor() {
        return this.accelerometerSensor != null;
    }

    public boolean hasMagneticFieldSensor() {
        return this.magneticFieldSensor != null;
    }

    /**
     * Starts listening, keeping the listener already set.
     */
    @Override
    public void start() {
        if (this.sensorManager == null) {
            return;
        }
        // The orientation sensor wins when present, so on such a device the accelerometer and
        // magnetic sensor are never registered.
        if (hasOrientationSensor()) {
            this.sensorManager.registerListener(this, this.orientationSensor, SensorManager.SENSOR_DELAY_GAME);
        } else if (hasAccelerometerSensor() && hasMagneticFieldSensor()) {
            this.sensorManager.registerListener(this, this.accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
            this.sensorManager.registerListener(this, this.magneticFieldSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void start(CoreMotionUpdateListener listener) {
        // Replaces any earlier listener before registering.
        this.listener = listener;
        start();
    }

    @Override
    public void stop() {
        if (this.sensorManager != null) {
            // Unregisters this tracker from every sensor it was registered for.
            this.sensorManager.unregisterListener(this);
        }
        // Cleared so that after a restart no orientation is computed from a reading taken before
        // stop.
        this.accelerometerValues = null;
        this.magneticFieldValues = null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                // azimuth, pitch and roll in degrees
                for (int i = 0; i < 3; i++) {
                    this.orientationDegrees[i] = event.values[i];
                    // Example: an azimuth of 90 degrees gives about 1.5708 radians.
                    this.orientationRadians[i] = (float) Math.toRadians(event.values[i]);
                }
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // Cloned because the system may reuse the event's values array.
                this.accelerometerValues = event.values.clone();
                // Until both readings exist, or while no rotation matrix can be found, the
                // listener is not told.
                if (!computeOrientation()) return;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                this.magneticFieldValues = event.values.clone();
                if (!computeOrientation()) return;
                break;
            default:
                // Events of any other sensor type are ignored.
                return;
        }
        if (this.listener != null) {
            this.listener.onUpdate(this.orientationRadians.clone(), this.orientationDegrees.clone());
        }
    }

    /**
     * @return false until both the accelerometer and the magnetic sensor have reported
     */
    private boolean computeOrientation() {
        if (this.accelerometerValues == null || this.magneticFieldValues == null) {
            return false;
        }
        float[] rotationMatrix = new float[9];
        // getRotationMatrix returns false when the readings give no usable matrix, such as in free
        // fall; the previous orientation is then kept.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, this.accelerometerValues, this.magneticFieldValues)) {
            return false;
        }
        // Writes azimuth, pitch and roll into the shared array.
        SensorManager.getOrientation(rotationMatrix, this.orientationRadians);
        for (int i = 0; i < 3; i++) {
            // Example: a pitch of -0.5236 radians gives about -30 degrees.
            this.orientationDegrees[i] = (float) Math.toDegrees(this.orientationRadians[i]);
        }
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
