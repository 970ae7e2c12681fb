/*
 * Singleton that owns a CoreMotionTracker and forwards its orientation updates to one listener,
 * tracking along the way whether the device is held upright. start(listener) registers this object
 * with the tracker, so each update passes through onUpdate; that updates the upright flag with
 * hysteresis, then relays the arrays unchanged. Plain start starts the tracker without routing
 * updates here. prepare must run before enableSensor, hasOrientationSensor or either start, since
 * they all use the tracker it creates.
 */
package jp.minodex.core.sensor;

import android.content.Context;

public class CoreMotionManager implements CoreMotionInterface, CoreMotionInterface.CoreMotionUpdateListener {
    private static CoreMotionManager ourInstance = new CoreMotionManager();

    private CoreMotionTracker tracker;
    private CoreMotionUpdateListener listener;

    /**
     * Base for the hysteresis in onUpdate: the device counts as lying down above 45 degrees (1.5
     * times this) and as upright again below 30.
     */
    protected static final long PITCH_DEGREE_MARGIN = 30;
    private boolean isRunning;
    private boolean isDeviceRising = true; // デバイスが立っているか

    // ************************************
    // method
    // ************************************

    private CoreMotionManager() {
    }
    public static CoreMotionManager getInstance() {
        return ourInstance;
    }

    public void prepare(Context context) {
        tracker = new CoreMotionTracker(context);
    }

    /**
     * True when the device has an orientation sensor, or has both an accelerometer and a magnetic
     * field sensor.
     */
    public boolean enableSensor() {
        if (tracker.hasOrientationSensor()) {
            return true;
        } else if (tracker.hasAccelerometerSensor() && tracker.hasMagneticFieldSensor()) {
            return true;
        }
        return false;
    }

    public boolean hasOrientationSensor() {
        return tracker.hasOrientationSensor();
    }

    public boolean isRising() {
        return isDeviceRising;
    }

    // ------------------------------------
    // implements CoreMotionInterface
    // ------------------------------------

    @Override
    public void start() {
        if (isRunning) {
            return ;
        }
        tracker.start();
        isRunning = true;
    }

    @Override
    public void start(CoreMotionUpdateListener listener) {
        // While running, a second start(listener) returns without replacing the listener.
        if (isRunning) {
            return ;
        }
        tracker.start(this);
        this.listener = listener;
        isRunning = true;
    }

    @Override
    public void stop() {
        // The null check lets stop run before prepare; the listener is kept.
        if (tracker != null) {
            tracker.stop();
        }
        isRunning = false;
    }

    // ------------------------------------
    // onUpdate リスナ
    // ------------------------------------

    // OnUpdate: センサの向き[ラジアン]更新時の処理
    @Override
    public void onUpdate(float[] orientationRadians, float[] orientationDegrees) {
        // With no listener, the upright flag is not updated either.
        if (listener == null) {
            return;
        }
        // オイラー角に対応した向きを取得 (今回はyに対応する)
        long degrees;
        if (getInstance().hasOrientationSensor()) {
            // ロール値[-180, +180] : degrees
            degrees = Math.round(orientationDegrees[1]);
        } else {
            // ロール値[-180, +180] : radians -> degrees
            degrees = Math.round(Math.toDegrees(orientationRadians[1]));
        }

        // スマホの立っているのか寝ているのか
        // 上向き・下向きの判断 (Phoneが立っている [ 前のめり +45 | 0 | -45 後ろ側 ] : -1 * degrees)
        degrees *= -1;
        // Example: orientationDegrees[1] of -50 negates to 50, which is above 45, so an upright
        // device becomes lying; a later -20 gives 20, below 30, so it becomes upright again;
        // values from 30 to 45 keep the current state.
        if (isDeviceRising && degrees > PITCH_DEGREE_MARGIN * 1.5) {
            // 起き上がっていたのを寝かせた
            isDeviceRising = false;
        } else if (!isDeviceRising && degrees < PITCH_DEGREE_MARGIN * 1.0) {
            // 寝ていたのを起き上がらせた
            isDeviceRising = true;
        }

        listener.onUpdate(orientationRadians, orientationDegrees);
    }
}
