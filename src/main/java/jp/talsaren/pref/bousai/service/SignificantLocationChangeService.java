/*
 * Keeps a foreground service with an ongoing notification alive while background location is
 * wanted, and lets a bound client arm a repeating wake-up alarm aimed at
 * SignificantLocationChangeReceiver; destroying the service cancels that alarm. alarmIntent
 * rebuilds the alarm's PendingIntent on every call, and because every build is equal, schedule
 * replaces and onDestroy cancels the same alarm. The static enrollDeviceToken path does not use
 * the service instance: it reads the stored token, reverse-geocodes the location, sends the
 * enrolment request on a new thread, and reports through didFinish, which calls the listener once
 * on every path.
 */
package jp.talsaren.pref.bousai.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.log.LogFileWriter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.talsaren.pref.bousai.NotificationApiHelper;
import jp.talsaren.pref.bousai.R;

/**
 * Background location monitoring. While it runs (in the foreground, with a notification) an
 * alarm wakes SignificantLocationChangeReceiver every interval, which takes a location fix and
 * enrolls the device token with it, so area pushes follow the user.
 */
public class SignificantLocationChangeService extends Service {

    /**
     * The action of the alarm's broadcast to SignificantLocationChangeReceiver.
     */
    public static final String ACTION = "jp.talsaren.pref.bousai.service.SignificantLocationChangeService.ACTION";

    private static final String CHANNEL_ID = "jp.talsaren.pref.bousai.significant_location_change";
    /**
     * Must not be 0, because startForeground rejects a zero id.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * 1000 × 60 × 15 = 900000 ms between two wake-ups.
     */
    private static final long INTERVAL = 1000 * 60 * 15;

    /**
     * One binder per service instance; every bind receives this same object.
     */
    private final IBinder binder = new SignificantLocationChangeServiceBinder();

    /**
     * Hands the running service to whoever binds, so it can call schedule.
     */
    public class SignificantLocationChangeServiceBinder extends Binder {
        public SignificantLocationChangeService getService() {
            return SignificantLocationChangeService.this;
        }
    }

    /**
     * Called once the device token has been enrolled, or enrolment has been given up.
     */
    public interface OnEnrolledListener {
        void onCompleted();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26 (O); below it the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance keeps the ongoing notification silent.
            notificationManager.createNotificationChannel(NotificationApiHelper.createNotificationChannel(CHANNEL_ID, "位置情報の利用", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setContentTitle("位置情報を利用しています")
                .setContentText("現在地に応じた防災情報をお届けするため、バックグラウンドで位置情報を利用しています。")
                .setOngoing(true)
                .build();
        // From API 29 (Q) the service passes the location foreground type, which the typed
        // startForeground call takes; that call goes through NotificationApiHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationApiHelper.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            // Below Q the untyped overload is the only one available.
            this.startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, START_STICKY makes the system recreate the service and call
        // this again, possibly with a null intent, which does no harm because the intent is never
        // read; onCreate then re-enters the foreground.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        // Stopping the service ends the monitoring, so the alarm goes with it.
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // cancel matches any alarm whose PendingIntent equals alarmIntent(): same component,
        // action and request code 0. The alarm set by schedule is therefore removed even though a
        // new PendingIntent object is built here.
        alarmManager.cancel(this.alarmIntent());
        super.onDestroy();
    }

    /**
     * Sets the repeating alarm that wakes SignificantLocationChangeReceiver. Setting it again
     * replaces the earlier one.
     */
    public void schedule() {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time through deep sleep and wakes the device. The first
        // trigger comes one INTERVAL after the call, not at once: called at elapsed 1 000 000 ms,
        // it first fires near 1 900 000 ms and then about every 900 000 ms. Because the alarm is
        // inexact, the system picks the exact moment.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, this.alarmIntent());
        LogFileWriter.getInstance().putString(AppUtil.getTag(), "scheduled SignificantLocationChangeService.ACTION");
    }

    private PendingIntent alarmIntent() {
        Intent intent = new Intent(this, SignificantLocationChangeReceiver.class);
        intent.setAction(ACTION);
        // Request code 0 and an equal intent make every call return the same PendingIntent, so
        // FLAG_UPDATE_CURRENT only refreshes extras, and there are none here; FLAG_IMMUTABLE stops
        // its holders from altering the intent.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Enrolls the stored device token with the location, its prefecture and city, and the push
     * settings. Nothing is sent without a token or a location.
     */
    public static void enrollDeviceToken(Location location) {
        enrollDeviceToken(location, null, null);
    }

    /**
     * Same as enrollDeviceToken(Location), then calls the listener, whether or not it succeeded.
     * With an activity, a failure is shown to the user.
     */
    public static void enrollDeviceToken(Location location, OnEnrolledListener listener, FragmentActivity activity) {
        // The token is read once, before any asynchronous step, so a later change to it does not
        // affect this request.
        final String deviceToken = UserDefaults.getInstance().getDeviceToken();
        if (deviceToken == null || location == null) {
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "enrollDeviceToken: no device token or location.");
            // On this early return the listener runs synchronously on the caller's thread, and no
            // failure toast is shown, even with an activity.
            if (listener != null) listener.onCompleted();
            return;
        }
        ReverseGeocoder.getInstance().doReverseGeocode(location, false, new ReverseGeocoder.ReverseGeocoderCallback() {
            @Override
            public void reverseGeocodingSuccess(String prefecture, String city) {
                // The request runs on a fresh thread, off whichever thread delivers the geocoder
                // callback.
                new Thread(() -> {
                    boolean didEnroll = false;
                    try {
                        String urlString = URLStringFactory.URLStringForEnrollingDeviceToken(deviceToken, new LatLng(location.getLatitude(), location.getLongitude()), prefecture, city);
                        // A null URL is turned into an exception so that it takes the same failure
                        // path as a failed request.
                        if (urlString == null) throw new Exception("URLString is null.");
                        // The response is not read; any return without an exception counts as
                        // enrolled.
                        HttpClient.getString(urlString);
                        didEnroll = true;
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "enrollDeviceToken: enrolled.");
                    } catch (Exception e) {
                        Log.e(AppUtil.getTag(), "enrollDeviceToken: ", e);
                    }
                    // Reached both on success and after any caught exception, so the listener is
                    // called exactly once, from this worker thread.
                    didFinish(didEnroll, listener, activity);
                }).start();
            }

            @Override
            public void reverseGeocodingFailure(Exception e) {
                Log.e(AppUtil.getTag(), "enrollDeviceToken: ", e);
                // Runs on the geocoder's callback thread, so the listener may be called there.
                didFinish(false, listener, activity);
            }
        });
    }

    private static void didFinish(boolean didEnroll, OnEnrolledListener listener, FragmentActivity activity) {
        // Only failures with an activity are shown. The toast goes through runOnUiThread because
        // didFinish can run on the worker thread.
        if (!didEnroll && activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "設定を送信できませんでした。通信環境をご確認ください。", Toast.LENGTH_SHORT).show());
        }
        // The listener is not moved to the main thread; it runs on whatever thread called
        // didFinish.
        if (listener != null) listener.onCompleted();
    }
}
