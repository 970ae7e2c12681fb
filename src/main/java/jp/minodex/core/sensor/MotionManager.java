/*
 * Lazily created singleton that turns sensor events into a heading in degrees for a
 * MotionCallback. ready stores the activity and callback and looks up the rotation-vector,
 * gravity, accelerometer and magnetic sensors; start registers the ones present at game rate; stop
 * unregisters them and nulls the activity and stored vectors. Each event stores the latest vector
 * for its sensor type. The gravity vector then decides whether the device is tilted upright. If it
 * is and a rotation vector exists, the heading comes from that vector, wrapped to [0, 360);
 * otherwise it comes from accelerometer plus magnetic field and is not wrapped. getOrientation
 * remaps the rotation matrix for screen rotation before taking the angles.
 */
package jp.minodex.core.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class MotionManager implements SensorEventListener {

    /**
     * Recorded in start as the accuracy of any sensor the device lacks.
     */
    public final static int SENSOR_UNAVAILABLE = -1;
    private Sensor accelerometer;
    private Sensor magneticField;
    private Sensor rotation;
    private Sensor gravity;
    private MotionCallback callback;
    Activity activity;
    /**
     * Set only in start: SENSOR_STATUS_ACCURACY_HIGH for each registered sensor,
     * SENSOR_UNAVAILABLE otherwise.
     */
    int rotationAccuracy, gravityAccuracy, accelerometerAccuracy, magneticFieldAccuracy;
    float[] accelerometerVector;
    float[] magneticFieldVector;
    float[] rotationVector;
    float[] gravityVector;
    /**
     * Each flag turns true on the first event of its type; stop does not reset them, which is why
     * onSensorChanged also null-checks the vectors.
     */
    Boolean isValidRotation = false;
    Boolean isValidGravity = false;
    Boolean isValidAccelerometer = false;
    Boolean isValidMagneticFiled = false;
    SensorManager sensorManager;
    private static MotionManager ourInstance;

    /**
     *
     * @return The unique instance of class MotionManager
     */
    public static MotionManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new MotionManager();
        }
        return ourInstance;
    }

    /**
     * sensor class がこのクラスを初期化する為に、検出するactivityを渡すメソッド
     * @param activity SensorがセットされたActivity
     */
    public void ready(Activity activity, MotionCallback callback) {
        // Activity and callback are stored before the null check, so ready(null, cb) clears the
        // activity but keeps sensors found by an earlier ready.
        this.activity = activity;
        this.callback = callback;
        if (activity == null) {
            return;
        }
        sensorManager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // rotationVector is not preallocated; it stays null until the first rotation event.
        gravityVector = new float[3];
        accelerometerVector = new float[3];
        magneticFieldVector = new float[3];

    }

    /**
     * センサーの値を受け付けるメソッド
     */

    public void start() {
        // Without a prior ready on a non-null activity all sensors are null, so start only marks
        // each one unavailable.
        if (rotation != null) {
            sensorManager.registerListener(this, rotation, sensorManager.SENSOR_DELAY_GAME);
            this.rotationAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        } else {
            this.rotationAccuracy = SENSOR_UNAVAILABLE;
        }
        if (gravity != null) {
            sensorManager.registerListener(this, gravity, sensorManager.SENSOR_DELAY_GAME);
            this.gravityAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        } else {
            this.gravityAccuracy = SENSOR_UNAVAILABLE;
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, sensorManager.SENSOR_DELAY_GAME);
            this.accelerometerAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        } else {
            this.accelerometerAccuracy = SENSOR_UNAVAILABLE;
        }
        if (magneticField != null) {
            sensorManager.registerListener(this, magneticField, sensorManager.SENSOR_DELAY_GAME);
            this.magneticFieldAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        } else {
            this.magneticFieldAccuracy = SENSOR_UNAVAILABLE;
        }
    }

    /***
     * センサの検出を終了する
     */
    public void stop() {
        // With the activity cleared, getScreenRotation returns 0 until ready is called again.
        activity = null;
        magneticFieldVector = null;
        accelerometerVector = null;
        gravityVector = null;
        rotationVector = null;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Interface for motion callback
     */
    public interface MotionCallback {
         void OnMotionChanged(float value);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Values are copied so the stored vector does not depend on the framework's event
                // object, which may be reused.
                accelerometerVector = event.values.clone();
                isValidAccelerometer = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticFieldVector = event.values.clone();
                isValidMagneticFiled = true;
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                rotationVector = event.values.clone();
                isValidRotation = true;
                break;
            case Sensor.TYPE_GRAVITY:
                gravityVector = event.values.clone();
                isValidGravity = true;
                break;
        }
        Boolean isPortrait = false;
        // Normalises gravity in place (repeating this on later events changes nothing), then acos
        // of the z component gives the tilt from flat. Example: (0, 9.81, 0) becomes (0, 1, 0),
        // acos(0) is 90 degrees, so it counts as upright; (0, 0, 9.81) gives 0, so it counts as
        // flat.
        if (isValidGravity && gravityVector != null) {
            double norm_of_g = Math.sqrt(gravityVector[0] * gravityVector[0] + gravityVector[1] * gravityVector[1] + gravityVector[2] * gravityVector[2]);
            gravityVector[0] = (float) (gravityVector[0] / norm_of_g);
            gravityVector[1] = (float) (gravityVector[1] / norm_of_g);
            gravityVector[2] = (float) (gravityVector[2] / norm_of_g);
            int inclination = (int) Math.round(Math.toDegrees(Math.acos(gravityVector[2])));
            isPortrait = inclination >= 25 && inclination <= 155;
        }
        // Upright path: a 16-element array makes getRotationMatrixFromVector fill a 4x4 matrix.
        if(isPortrait && isValidRotation && rotationVector != null){
            float RotationMatrix[] = new float[16];
            sensorManager.getRotationMatrixFromVector(RotationMatrix, rotationVector);
            float Orientation[] = new float[3];
            getOrientation(RotationMatrix, Orientation, isPortrait);
            float yaw = (float) Math.toDegrees(Orientation[0]);
            if (callback != null) {
                // Java's % keeps the dividend's sign, so negatives are shifted up: -30 % 360 is
                // -30, plus 360 gives 330.
                float degrees = yaw % 360f;
                if (!(degrees >= 0.0f)) {
                    degrees += 360f;
                }
                callback.OnMotionChanged(degrees);
            }
        }else {
            // Fallback path; the inclination matrix is created and discarded, and the yaw is
            // passed in the azimuth range of [-180, 180] without wrapping.
            if (isValidAccelerometer && accelerometerVector != null && isValidMagneticFiled && magneticFieldVector != null) {
                float RotationMatrix[] = new float[16];
                SensorManager.getRotationMatrix(RotationMatrix, new float[16], accelerometerVector, magneticFieldVector);
                float Orientation[] = new float[3];
                getOrientation(RotationMatrix, Orientation, isPortrait);
                float yaw = (float) Math.toDegrees(Orientation[0]);
                if (callback != null) {
                    callback.OnMotionChanged(yaw);
                }
            }
        }


    }

    /**
     * Axes start at the ROTATION_0 mapping and are swapped for 90, 180 and 270 so the angles
     * follow the screen; when upright, Y is replaced by AXIS_Z, the remap commonly used for a
     * device held vertically.
     */
    public void getOrientation(float RotationMatrix[], float Orientation[], Boolean isPortra) {
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;
        int rotation = getScreenRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
        }
        axisY = isPortra ? SensorManager.AXIS_Z : axisY;
        float outR[] = new float[16];
        SensorManager.remapCoordinateSystem(RotationMatrix, axisX, axisY, outR);
        SensorManager.getOrientation(outR, Orientation);
    }


    /**
     * Returns 0, the value of Surface.ROTATION_0, when there is no activity, so getOrientation
     * keeps the default axes.
     */
    public int getScreenRotation() {
        if (activity == null || activity.getWindowManager() == null) {
            return 0;
        } else {
            return activity.getWindowManager().getDefaultDisplay().getRotation();
        }
    }
}
