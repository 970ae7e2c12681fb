/*
 * Wraps one Android location provider, picked at construction from the providers the
 * LocationManager reports, and passes its fixes to one update listener. start registers for
 * updates only when a provider was found and fine location permission is granted, and on GPS below
 * Android R it also adds the legacy GPS status callback; stop removes both and drops the listener.
 * onLocationChanged hands each fix to the listener along with the previous fix and its time, then
 * stores the new fix as the latest. The stale-location getters fall back to the provider's last
 * known location when no fix has arrived since start.
 */
package jp.minodex.core.sensor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppUtil;

public class CoreLocationTracker implements LocationListener, GpsStatus.Listener, CoreLocationInterface {

    public enum ProviderType {
        NETWORK, PASSIVE, GPS
    }

    /**
     * Minimum time in ms and distance in metres between requested updates; both are very small, so
     * updates are barely throttled.
     */
    private final static long MIN_UPDATE_TIME = 100;
    private final static float MIN_UPDATE_DISTANCE = 0.1f;

    private LocationManager locationManager;
    private CoreLocationUpdateListener listener;
    /**
     * Latest fix and the wall-clock ms when it arrived; start resets them to null and 0.
     */
    private Location lastLocation;
    private long lastTime;
    private boolean isRunning;

    /**
     * Stays null when the device lists no provider matching the requested type; start then does
     * nothing, and the stale getters return false or null.
     */
    private String provider;
    private Context context;

    // ************************************
    // method
    // ************************************

    public CoreLocationTracker(Context context, ProviderType type) {
        this.context = context;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> list = locationManager.getAllProviders();

        // The enum name is lowercased to match a provider name, e.g. GPS becomes "gps"; the first
        // match sets the provider and ends the loop.
        for (String str : list) {
            // プロバイダ名 ("network" / "passive" / "gps") と種別を照合する
            if (!str.equals(type.name().toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (type == ProviderType.NETWORK) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (type == ProviderType.PASSIVE) {
                provider = LocationManager.PASSIVE_PROVIDER;
            } else {
                provider = LocationManager.GPS_PROVIDER;
            }
            break;
        }
    }

    @Override
    public void start() {
        if (isRunning || provider == null) {
            return;
        }
        // Only fine permission is checked here, while the stale getters also accept coarse
        // permission.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(AppUtil.getTag() + "(" + provider + ")", "No permission !");
            return;
        }

        Log.e(AppUtil.getTag() + "(" + provider + ")", "Location manager request location update !");
        isRunning = true;

        // An identity comparison works here because provider is only ever assigned directly from
        // the LocationManager constants.
        if (provider == LocationManager.GPS_PROVIDER) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                locationManager.addGpsStatusListener(this);
            }
        }
        locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);

        // Cleared after registering, so the first fix after a start is reported with no previous
        // fix and a time of 0.
        lastLocation = null;
        lastTime = 0;
    }

    @Override
    public void start(CoreLocationUpdateListener listener) {
        // The listener is replaced even when already running, where start() returns early; the
        // next fix then goes to the new listener.
        this.listener = listener;
        start();
    }

    @Override
    public void stop() {
        if (!isRunning) {
            return;
        }
        Log.e(AppUtil.getTag() + "(" + provider + ")", "Location manager remove location update !");

        if (provider == LocationManager.GPS_PROVIDER) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                locationManager.removeGpsStatusListener(this);
            }
        }
        locationManager.removeUpdates(this);

        isRunning = false;
        // After stop, a plain start() reports fixes to no listener until start(listener) is called
        // again.
        listener = null;
    }

    @Override
    public boolean hasLocation() {
        return lastLocation != null;
    }

    @Override
    public boolean hasPossiblyStaleLocation() {
        // True when a fix has arrived since start; otherwise asks the provider's last known
        // location, which needs a provider plus fine or coarse permission.
        if (lastLocation != null) {
            return true;
        }

        // 永続的に保存されていた場所を取得する
        if (provider != null && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public Location getLocation() {
        return (lastLocation == null) ? null : lastLocation;
    }

    @Override
    public Location getPossiblyStaleLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }

        // 永続的に保存されていた場所を取得する
        if (provider != null && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(AppUtil.getTag() + "(" + provider + ")", "{ " + location.getLatitude() + ", " + location.getLongitude() + " }");

        long now = System.currentTimeMillis();

        // The listener sees the previous fix and time before they are overwritten, so the first
        // call after start gets (null, 0, location, now).
        if (listener != null) {
            listener.onUpdate(lastLocation, lastTime, location, now);
        }
        lastLocation = location;
        lastTime = now;
    }

    @Override
    public void onGpsStatusChanged(int event) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + provider + " }");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + provider + " }");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + provider + ", " + status + " }");
    }
}
