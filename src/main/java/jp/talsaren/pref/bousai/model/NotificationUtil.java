/*
 * Builds and posts a notification described by a NotificationMeta. presentNotification builds it,
 * registers the meta's channel and posts it under the meta's id, so a later post with the same id
 * replaces it. The text comes from the payload's title, subtitle and body keys, each defaulting to
 * an empty string. Tapping the notification opens MainActivity with the whole payload attached as
 * an extra.
 */
package jp.talsaren.pref.bousai.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import jp.talsaren.pref.bousai.MainActivity;

public class NotificationUtil {
    private static final String TAG = NotificationUtil.class.getSimpleName();
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_BODY = "body";
    public static final String KEY_SOUND_URL = "sound-url";
    public static final String KEY_SOUND_VOLUME = "sound-volume";
    public static final String KEY_CONTENT_DATA = "push_notification_content_data";

    public static void presentNotification(NotificationMeta meta) {
        Notification notification = generateNotification(meta);
        NotificationManager notificationManager = (NotificationManager)meta.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) {
            Log.e(TAG, "presentNotification: NotificationManager is invalid.");
            return;
        }
        // The channel must be registered before notify, or the notification has no channel to
        // appear on; registering an existing id again is allowed.
        notificationManager.createNotificationChannel(meta.getChannel());
        notificationManager.notify(meta.getId(), notification);
    }

    private static Notification generateNotification(NotificationMeta meta) {
        PendingIntent intent = getNotificationPendingIntent(meta);
        String title = meta.getData().getStr(KEY_TITLE, "");
        String subtitle = meta.getData().getStr(KEY_SUBTITLE, "");
        String body = meta.getData().getStr(KEY_BODY, "");

        // The builder's channel id must match the channel registered in presentNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(meta.getContext(), meta.getChannel().getId());
        builder.setTicker(title);
        // Collapsed, the subtitle is the title line; expanded, the payload title sits over
        // "subtitle", a line break, then body. Example: title "A", subtitle "B", body "C" expands
        // to "A" over "B\nC".
        builder.setContentTitle(subtitle);
        builder.setContentText(body);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(intent);
        builder.setSmallIcon(meta.getIcon());
        builder.setStyle(
            new NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(String.format("%s\n%s", subtitle, body))
        );
        builder.setDefaults(
            Notification.DEFAULT_SOUND
            | Notification.DEFAULT_LIGHTS
            | Notification.DEFAULT_VIBRATE
        );

        Notification notification = builder.build();
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    private static PendingIntent getNotificationPendingIntent(NotificationMeta meta) {
        Intent intent = getNotificationIntent(meta, MainActivity.class);
        // The request code is the meta's id. FLAG_UPDATE_CURRENT replaces the extras if a matching
        // PendingIntent already exists, and FLAG_IMMUTABLE stops receivers from altering it.
        PendingIntent pending = PendingIntent.getActivity(meta.getContext(), meta.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pending;
    }

    private static Intent getNotificationIntent(NotificationMeta meta, Class<?> cls) {
        Intent intent = new Intent(meta.getContext(), cls);
        // A timestamp action makes each intent differ under Intent.filterEquals, so each
        // notification gets its own PendingIntent and payload.
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        intent.putExtra(KEY_CONTENT_DATA, meta.getData());
        return intent;
    }
}
