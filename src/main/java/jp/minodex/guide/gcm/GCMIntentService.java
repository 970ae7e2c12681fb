/*
 * Turns push payload extras into either an alert dialog or a status-bar notification, both of
 * which lead to the main activity. Two payload shapes are recognised: one carrying action,
 * notification_id and body, and one carrying title, body and id. The first shape is checked first,
 * so a payload holding both is treated as the first. generateLocalDialog starts GCMDialogActivity,
 * while generateLocalNotification posts a notification whose tap opens MainActivity with the same
 * extras. Notification IDs come from the shared counter AppConfig notificationIdentifier, which
 * only the second shape advances, cycling from 1 to 5.
 */
package jp.minodex.guide.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

@SuppressWarnings("deprecation")
public class GCMIntentService extends IntentService {
    private static final String TAG = "GCMIntentService";

    /**
     * IntentService needs a name for its worker thread, and the class's simple name is used.
     */
    public GCMIntentService() {
        super(GCMIntentService.class.getSimpleName());
    }

    /**
     * Intents delivered to the service are ignored; all the work is done by the two public
     * methods, which are called directly.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
    }

    // We need the context ref.
    public void generateLocalDialog(final Context context, final Intent intent) {
        // With no extras, or with neither shape complete, nothing is started.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final String action = extras.getString(context.getString(R.string.gcm_key_for_kihoku_action));
            final String notification_id = extras.getString(context.getString(R.string.gcm_key_for_kihoku_notification_id));
            final String body = extras.getString(context.getString(R.string.gcm_key_for_body));
            final String title = extras.getString(context.getString(R.string.gcm_key_for_title));
            final String id = extras.getString(context.getString(R.string.gcm_key_for_id));

            if (action != null && notification_id != null && body != null) {
                // Started from a non-activity context, which Android allows only with
                // FLAG_ACTIVITY_NEW_TASK.
                final Intent intentAlert = new Intent(getBaseContext(), GCMDialogActivity.class);
                intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The title extra is sent empty for this shape, so the dialog's message begins
                // with a blank line before the body.
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_title), "");
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_body), body);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_kihoku_action), action);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_kihoku_notification_id), notification_id);
                getBaseContext().startActivity(intentAlert);
            } else if (title != null && body != null && id != null) {
                final Intent intentAlert = new Intent(getBaseContext(), GCMDialogActivity.class);
                intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_title), title);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_body), body);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_id), id);
                // For this shape, the dialog is shown only while the app's notifications are
                // enabled; the first shape is shown regardless.
                final Boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
                if (areNotificationsEnabled) {
                    getBaseContext().startActivity(intentAlert);
                }
            }
        }
    }

    /**
     * Posts a notification for a recognised payload; tapping it opens MainActivity with the
     * payload extras, the type marker and the notification ID.
     */
    public void generateLocalNotification(final Context context, final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final String action = extras.getString(context.getString(R.string.gcm_key_for_kihoku_action));
            final String notification_id = extras.getString(context.getString(R.string.gcm_key_for_kihoku_notification_id));
            final String body = extras.getString(context.getString(R.string.gcm_key_for_body));
            final String title = extras.getString(context.getString(R.string.gcm_key_for_title));
            final String id = extras.getString(context.getString(R.string.gcm_key_for_id));

            // This shape does not advance the counter, so it reuses the current ID and replaces
            // whatever notification last used that ID.
            if (action != null && notification_id != null && body != null) {
                // Open push notification as a new activity.
                final Intent intentAlert = new Intent(context, MainActivity.class);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_type), context.getString(R.string.gcm_value_for_type));
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_title), title);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_body), body);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_kihoku_action), action);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_kihoku_notification_id), notification_id);
                // The ID is passed along so the opened activity can refer to this notification.
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_notification_id),
                        AppConfig.getInstance().notificationIdentifier);

                // SINGLE_TOP delivers the intent to a MainActivity already on top instead of
                // stacking a new one.
                intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Unique data keeps each notification's intent distinct.
                intentAlert.setData(Uri.parse(context.getString(R.string.gcm_intent_dummy_uri) + id));

                Log.e(AppUtil.getTag(), "NID: " + AppConfig.getInstance().notificationIdentifier + " AID:" + id);
                // The request code is the current ID. FLAG_UPDATE_CURRENT replaces the extras of
                // an existing PendingIntent that has the same request code and an equal intent,
                // and FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, AppConfig.getInstance().notificationIdentifier,
                        intentAlert, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setTicker(context.getString(R.string.app_name));
                builder.setContentTitle(context.getString(R.string.app_name));
                builder.setContentText(body);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.drawable.notification_small_icon);
                builder.setDefaults(
                        Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

                final NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel must be set on the builder before build, or Android 8 and later will
                // not show the notification.
                setupChannel(manager, builder);
                final Notification notification = builder.build();
                // This is an assignment rather than an OR, so FLAG_AUTO_CANCEL is the only flag
                // set, and the notification is removed when tapped.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                // Sound and vibration are already in the defaults set on the builder, so adding
                // them again changes nothing.
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                manager.notify(AppConfig.getInstance().notificationIdentifier, notification);
            } else if (title != null && body != null && id != null) {
                // If the notification limit (5) over just replace old notification.
                if (AppConfig.getInstance().notificationIdentifier >= 5) {
                    AppConfig.getInstance().notificationIdentifier = 0;
                }
                AppConfig.getInstance().notificationIdentifier++;

                final Intent intentAlert = new Intent(context, MainActivity.class);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_type), context.getString(R.string.gcm_value_for_type));
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_title), title);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_body), body);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_id), id);
                intentAlert.putExtra(context.getString(R.string.gcm_key_for_notification_id),
                        AppConfig.getInstance().notificationIdentifier);

                intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Unique data keeps each notification's intent distinct.
                intentAlert.setData(Uri.parse(context.getString(R.string.gcm_intent_dummy_uri) + id));

                Log.e(AppUtil.getTag(), "NID: " + AppConfig.getInstance().notificationIdentifier + " AID:" + id);
                // Without FLAG_UPDATE_CURRENT, an existing PendingIntent with this request code
                // and an equal intent, including the data URI built from id, keeps its original
                // extras.
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, AppConfig.getInstance().notificationIdentifier,
                        intentAlert, PendingIntent.FLAG_IMMUTABLE);

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setTicker(context.getString(R.string.app_name));
                builder.setContentTitle(context.getString(R.string.app_name));
                // Title and body are joined with a space here, while the first shape shows the
                // body only.
                builder.setContentText(title + " " + body);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.drawable.notification_small_icon);
                builder.setDefaults(
                        Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

                final NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                setupChannel(manager, builder);

                final Notification notification = builder.build();

                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                manager.notify(AppConfig.getInstance().notificationIdentifier, notification);
            }
        }
    }

    /**
     * On Android 8 and later, creates the channel once and points the builder at it; earlier
     * versions have no channels and skip this step.
     */
    private static void setupChannel(NotificationManager manager, NotificationCompat.Builder builder) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel alreadyChannel = manager.getNotificationChannel("kihoku_bousai");
            // An app cannot change a channel's importance after creation, so an existing channel
            // is reused as it is.
            if (alreadyChannel == null) {
                final NotificationChannel channel = new NotificationChannel("kihoku_bousai", "kihoku_bousai",
                        NotificationManager.IMPORTANCE_DEFAULT);
                // Private visibility hides the notification content on a secure lock screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                manager.createNotificationChannel(channel);
            }
            builder.setChannelId("kihoku_bousai");
        }
    }
}
