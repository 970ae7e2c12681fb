/*
 * Static helpers for the location-change service's notification: one starts the service in the
 * foreground with a service type, and one builds a notification channel.
 */
package jp.talsaren.pref.bousai;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

import jp.talsaren.pref.bousai.service.SignificantLocationChangeService;

public final class NotificationApiHelper {

    @SuppressLint({"ObsoleteSdkInt", "NewApi"})
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void startForeground(SignificantLocationChangeService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    @SuppressLint({"ObsoleteSdkInt", "NewApi"})
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        // Returns a new channel object only; it is not registered with the notification manager
        // here.
        return new NotificationChannel(id, name, importance);
    }
}
