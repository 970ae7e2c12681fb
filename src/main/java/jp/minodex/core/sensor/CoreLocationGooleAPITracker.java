/*
 * Wraps a GoogleApiClient connection to the fused location provider, stores the latest fix and
 * forwards fixes to a CoreLocationUpdateListener when one is set. start connects the client, and
 * onConnected either accepts the provider's last known fix if it is under five minutes old or
 * requests high-accuracy updates for one minute. onLocationChanged then records each new fix and
 * its arrival time. stop disconnects, and isRunning turns repeated start or stop calls into
 * no-ops.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.minodex.core.application.AppUtil;

public class CoreLocationGooleAPITracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Set only by start(listener); a plain start() keeps whatever listener was set before.
     */
    private CoreLocationInterface.CoreLocationUpdateListener listener;
    private GoogleApiClient locationClient;
    private LocationRequest locationRequest;
    private boolean isRunning;

    /// GPSトラッカーのステータス取得
    private Location lastLocation;
    /**
     * Wall-clock time of the last fix from onLocationChanged; stays 0 until the first one, and
     * onConnected does not set it.
     */
    private long lastTime;

    private Context context;

    public CoreLocationGooleAPITracker(Context context)
    {
        this.context = context;
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);	// 高精度の位置情報を取得したい
        locationRequest.setInterval(10000);	// 位置情報の更新間隔.10秒ごとに更新
        locationRequest.setFastestInterval(16); // 一番早い更新間隔:16ミリ秒
        locationClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /// Ticker開始
    public void start()
    {
        if (isRunning) {
            return;
        }

        Log.e(AppUtil.getTag() + "(google)", "Location manager request location update !");
        isRunning = true;
        locationClient.connect();
    }

    public void start(CoreLocationInterface.CoreLocationUpdateListener listener)
    {
        this.listener = listener;
        this.start();
    }

    /// Ticker停止
    public void stop()
    {
        if (!isRunning) {
            return;
        }
        Log.e(AppUtil.getTag() + "(google)", "Location manager remove location update !");
        locationClient.disconnect();
        isRunning = false;
    }

    /**
     * Both this and hasPossiblyStaleLocation only test for a stored fix; neither checks its age.
     */
    public boolean hasLocation()
    {
        return (this.lastLocation != null);
    }

    public boolean hasPossiblyStaleLocation()
    {
        return (this.lastLocation != null);
    }

    public Location getLocation()
    {
        if (this.lastLocation == null) {
            return null;
        }
        return this.lastLocation;
    }

    public Location getPossiblyStaleLocation()
    {
        if (this.lastLocation == null) {
            return null;
        }
        return this.lastLocation;
    }

    public void onConnected(Bundle bundle)
    {
        if(locationClient != null) {

            // Clearing first means a reconnect that yields no fresh fix leaves hasLocation false
            // until onLocationChanged delivers one.
            this.lastLocation = null;

            Context context = this.context;
            // Without either location permission nothing is read or requested, and the tracker
            // stays without a fix.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                Location location = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                long now = System.currentTimeMillis();
                // The cached fix must be younger than 300000 ms: one 250000 ms old is used, one
                // 310000 ms old triggers fresh updates instead. The listener receives it as both
                // the previous and the current location.
                if (location != null && now - location.getTime() < 5 * 60 * 1000)
                {
                    this.lastLocation = location;
                    if (this.listener != null) {
                        this.listener.onUpdate(location, this.lastTime, location, now);
                    }
                }
                else
                {
                    if (locationClient.isConnected()) {

                        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);

                        // A new single-thread scheduler is made on each such connect; its task
                        // removes updates 60000 ms later on that scheduler's thread, after which
                        // no onLocationChanged calls arrive until another connect requests them.
                        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

                        // 1分後に位置情報の更新要求を解除する
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, CoreLocationGooleAPITracker.this);
                                Log.e(AppUtil.getTag() + "(google)", "removeLocationUpdates fired.");
                            }
                        }, 1 * 60 * 1000, TimeUnit.MILLISECONDS);

                    }
                }
            }

        }
    }

    /**
     * Suspension and connection failure are not handled; isRunning stays true, so start does not
     * reconnect until stop has been called.
     */
    public void onConnectionSuspended(int i)
    {
    }

    public void onConnectionFailed(ConnectionResult connResult)
    {
    }

    public void onLocationChanged(Location location) {
        Log.e(AppUtil.getTag() + "(google)", "{ " + location.getLatitude() + ", " + location.getLongitude() + " }");
        Location previousLocation = this.lastLocation;
        long time = System.currentTimeMillis();
        if (this.listener != null) {
            // previousLocation holds the earlier fix here. lastTime is still the previous update
            // time (0 before the first) and changes only after the listener returns.
            this.listener.onUpdate(previousLocation, this.lastTime, location, time);
        }
        this.lastLocation = location;
        this.lastTime = time;
    }
}
