/*
 * Tracks whether the device is online in a process-wide singleton. applicationWillEnterForeground
 * builds a new instance and starts it. start gets the ConnectivityManager, takes an immediate
 * reading through testNetworkState, then listens for changes. On API 24 and later it registers a
 * default-network callback that sets the status directly. On earlier versions it registers a
 * connectivity broadcast receiver that re-runs testNetworkState. applicationDidEnterBackground
 * removes the listener of the matching kind. getInstance throws until a foreground call has run,
 * and getStatus stays null if start found no ConnectivityManager.
 */
package jp.minodex.support.model.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import jp.minodex.core.application.MainApplication;

public class DeviceNetwork {
    private static final String TAG = DeviceNetwork.class.getSimpleName();
    /**
     * Set only by applicationWillEnterForeground, which replaces it on each call; getInstance
     * throws while it is null.
     */
    private static DeviceNetwork instance;

    private ConnectivityManager connectivityManager;
    private Context context;
    /**
     * Written by the callback, the receiver path and testNetworkState; null until the first
     * reading.
     */
    private Status status;

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.e(TAG, "onAvailable: ");
            super.onAvailable(network);
            status = Status.Online;
        }

        @Override
        public void onLost(Network network) {
            Log.e(TAG, "onLost: ");
            super.onLost(network);
            // Losing the default network marks the device offline; a later onAvailable for the
            // next default network sets it back to Online.
            status = Status.Offline;
        }
    };

    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through getInstance rather than the enclosing object, so a broadcast updates
            // whichever instance is current.
            DeviceNetwork.getInstance().testNetworkState();
        }
    };

    private DeviceNetwork(Context context) {
        this.context = context;
    }

    public static DeviceNetwork getInstance() {
        if(instance == null) {
            throw new RuntimeException(TAG + " should be initialized!");
        }
        return instance;
    }

    public static void applicationWillEnterForeground(Context context) {
        // Each call creates a fresh instance and starts it, so it polls the state at once and then
        // follows the system's callbacks until applicationDidEnterBackground stops it.
        instance = new DeviceNetwork(context);
        instance.start();
    }

    public static void applicationDidEnterBackground(Context context) {
        instance.stop();
    }

    public void start() {
        Log.e(TAG, "start: ");
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null) {
            Log.e(TAG, "start: ConnectivityManager is null.");
            return ;
        }
        // Taking a reading before registering means status is set even before any callback or
        // broadcast arrives.
        testNetworkState();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e(TAG, "start: Android N or later.");
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            Log.e(TAG, "start: Previous Android N.");
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            MainApplication.registerExportedReceiver(networkStateReceiver, filter);
        }
    }

    /**
     * Uses the same version check as start, so it removes the same kind of listener that start
     * installed.
     */
    private void stop() {
        Log.e(TAG, "stop: ");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e(TAG, "stop: Android N or later.");
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } else {
            Log.e(TAG, "stop: Previous Android N.");
            if (context != null) {
                context.unregisterReceiver(networkStateReceiver);
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    private void testNetworkState() {
        if(connectivityManager == null) {
            Log.e(TAG, "testNetworkState: Lost(ConnectivityManager is null).");
            status = Status.Offline;
            return ;
        }
        // Only mobile and Wi-Fi are checked, so any other transport counts as offline. Example:
        // Wi-Fi connected and mobile info null gives Online; both present but disconnected gives
        // Offline.
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(
                (mobile != null && mobile.isConnected()) ||
                (wifi != null && wifi.isConnected())
        ) {
            Log.e(TAG, "testNetworkState: Available.");
            status = Status.Online;
        } else {
            Log.e(TAG, "testNetworkState: Lost.");
            status = Status.Offline;
        }
    }

    public enum Status {
        Online,
        Offline,
    }
}
