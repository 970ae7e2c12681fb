/*
 * Decides how an incoming push payload reaches the user and carries that out. dispose first checks
 * that a title and body exist. Before Android O, or while the app is in the foreground, it shows
 * an in-app dialog through the main activity. Otherwise it enqueues a worker when a sound value is
 * present, or builds and posts a system notification itself. The notification's tap intent carries
 * the whole payload under KEY_CONTENT_DATA and opens the main activity directly on S and later,
 * going through the broadcast trampoline before that.
 */
package jp.minodex.guide.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.MainApplication;
import jp.minodex.guide.event.PushNotificationEvent;
import jp.minodex.guide.event.PushNotificationListener;
import jp.minodex.java.util.AutoIncrementID;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;
import jp.talsaren.pref.bousai.model.PushNotificationSoundWorker;
import jp.talsaren.pref.bousai.service.PushNotificationTrampoline;

public class PushNotificationDisposer {
    private final static String TAG = PushNotificationDisposer.class.getSimpleName();

    /**
     * These name suffixes are appended to the fixed package string to form the unique work name
     * and the notification channel ID.
     */
    public static final String NAME_WORK_NOTIFICATION_SOUND = ".work.notification.sound";
    public static final String NAME_WORK_REQUEST_TOKEN_API  = ".work.request.token-api";
    public static final String CHANNEL_ID_NORMAL            = ".notification.normal";
    /**
     * Intent extra key under which the payload travels with a notification tap.
     */
    public static final String KEY_CONTENT_DATA = "push_notification_content_data";
    public static final String KEY_TITLE      = "title";
    public static final String KEY_BODY       = "body";
    public static final String KEY_SOUND      = "sound";
    public static final String KEY_NEWS_ID    = "notification_id";
    public static final String KEY_ACTION     = "action";
    public static final String KEY_ID         = "id";

    private Context context;
    private JSONWrapper data;
    /**
     * Bound to the main looper, so dialog presentation runs on the UI thread whichever thread
     * dispose is called from.
     */
    private Handler handler;

    public PushNotificationDisposer(Context context, JSONWrapper data) {
        this.context    = context;
        this.data       = data;
        this.handler    = new Handler(Looper.getMainLooper());
    }

    public void dispose() {
        // Both title and body are required; a payload missing either is logged and dropped without
        // showing any UI.
        if (this.data.getStr(KEY_TITLE, null) == null || this.data.getStr(KEY_BODY, null) == null) {
            Log.e(TAG, "dispose: The data is invalid to display the Commons detail.");
            Log.e(TAG, "dispose: " + this.data.toString());
            return;
        }

        // Below O no notification is built here and the payload always goes to the dialog path;
        // presentNotification relies on NotificationChannel, which exists only from O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            presentDialog();
            return;
        }

        // While the app is in the foreground, the user sees the dialog instead of a tray
        // notification.
        if (MainApplication.getInstance().isAppForeground()) {
            presentDialog();
            return;
        }

        // A sound value sends the payload to PushNotificationSoundWorker instead of posting a
        // notification here.
        if (this.data.getStr(KEY_SOUND) != null) {
            registerNotificationSoundWorker();
        } else {
            presentNotification();
        }
    }

    /**
     * Serializes the payload into the work input under "json" and enqueues it as unique work with
     * REPLACE, so a newer payload cancels an earlier one that is still pending. The work runs only
     * once a network connection is available.
     */
    public void registerNotificationSoundWorker() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data inputData = new Data.Builder()
                .putString("json", this.data.asObject().toString())
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PushNotificationSoundWorker.class)
                .setInitialDelay(0, TimeUnit.SECONDS)
                .setInputData(inputData)
                .setConstraints(constraints)
                .addTag(PushNotificationSoundWorker.TAG)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("jp.talsaren.pref.bousai" + NAME_WORK_NOTIFICATION_SOUND, ExistingWorkPolicy.REPLACE, workRequest);
    }

    private void presentDialog() {
        // postAtFrontOfQueue puts the dialog ahead of messages already waiting on the main thread.
        // If no main activity is registered when it runs, the payload is dropped.
        this.handler.postAtFrontOfQueue(() -> {
            PushNotificationListener listener = AppConfig.getInstance().getMainActivity();
            if (listener == null) {
                return;
            }
            listener.onDispatchEvent(PushNotificationEvent.WillDisposePushNotification, this.data);
        });
    }

    private void presentNotification() {
        // Each notification gets a fresh ID from AutoIncrementID, so later posts do not replace
        // earlier ones. The empty-string defaults never apply here, because dispose has already
        // required a title and body.
        NotificationMeta meta = new NotificationMeta(
                "jp.talsaren.pref.bousai" + PushNotificationDisposer.CHANNEL_ID_NORMAL,
                context.getString(R.string.title_push_notification_initial),
                NotificationManager.IMPORTANCE_HIGH,
                AutoIncrementID.getID(),
                this.data.getStr(PushNotificationDisposer.KEY_TITLE, ""),
                this.data.getStr(PushNotificationDisposer.KEY_BODY, "")
        );
        NotificationChannel notificationChannel = getNotificationChannel(meta);
        Notification notification = getNotification(meta);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If no NotificationManager is returned, nothing is posted.
        if (notificationManager == null) {
            return;
        }
        // Creating a channel that already exists does not reset the user's settings for it, so
        // this call runs on every post.
        notificationManager.createNotificationChannel(notificationChannel);
        notificationManager.notify(meta.getNotificationID(), notification);
    }

    private NotificationChannel getNotificationChannel(NotificationMeta meta) {
        // High importance lets the notification appear as a heads-up alert; lights are white and
        // the full content is shown on the lock screen.
        NotificationChannel ch = new NotificationChannel(meta.getChannelID(), meta.getChannelName(), meta.getChannelImportance());
        ch.enableLights(true);
        ch.setLightColor(Color.WHITE);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return ch;
    }

    /**
     * Builds the tap action in one of three ways, each carrying the payload from
     * getNotificationIntent. On S and later it is an activity PendingIntent that opens
     * MainActivity directly, with the notification ID as the request code. Before S, one
     * Build.MANUFACTURER value gets MainActivity wrapped with its parent stack through
     * TaskStackBuilder. All other devices get a broadcast to PushNotificationTrampoline.
     */
    private PendingIntent getNotificationPendingIntent(NotificationMeta meta) {
        Intent intent = getNotificationIntent(PushNotificationTrampoline.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent mainActivityIntent = getNotificationIntent(MainActivity.class);
            return PendingIntent.getActivity(
                    context,
                    meta.getNotificationID(),
                    mainActivityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        // Every notification shares request code 0 on this path, but the time-based action set in
        // getNotificationIntent still keeps their PendingIntents apart.
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.equals("SHARP")) {
            Intent mainActivityIntent = getNotificationIntent(MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(mainActivityIntent);
            return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getBroadcast(
                context,
                meta.getNotificationID(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private Intent getNotificationIntent(Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // A time-based action makes otherwise equal intents differ under Intent.filterEquals, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another notification's pending
        // intent.
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        // The whole payload is attached, so the component that receives the tap has everything it
        // needs to show the detail.
        intent.putExtra(KEY_CONTENT_DATA, this.data);
        return intent;
    }

    private Notification getNotification(NotificationMeta meta) {
        PendingIntent pendingIntent = getNotificationPendingIntent(meta);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, meta.getChannelID());
        builder.setTicker(context.getString(R.string.app_name));
        builder.setContentTitle(meta.getNotificationTitle());
        builder.setContentText(meta.getNotificationBody());
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(R.drawable.notification_small_icon);
        // BigTextStyle lets a long body expand in full when the notification is opened out,
        // instead of being cut to a single line.
        builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(meta.getNotificationTitle()).bigText(meta.getNotificationBody()));

        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        Notification notification = builder.build();
        // This assignment replaces any flags the builder set with FLAG_AUTO_CANCEL alone, so the
        // notification is removed once tapped; the next two lines add sound and vibration to the
        // defaults again.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        return notification;
    }

    /**
     * A plain holder that carries the channel and notification values from presentNotification to
     * the channel and notification builders.
     */
    private static class NotificationMeta {
        private String channelID;
        private String channelName;
        private int channelImportance;
        private int notificationID;
        private String notificationTitle;
        private String notificationBody;

        public NotificationMeta(String channelID, String channelName, int channelImportance, int notificationID, String notificationTitle, String notificationBody) {
            this.channelID = channelID;
            this.channelName = channelName;
            this.channelImportance = channelImportance;
            this.notificationID = notificationID;
            this.notificationTitle = notificationTitle;
            this.notificationBody = notificationBody;
        }

        public String getChannelID() {
            return channelID;
        }

        public void setChannelID(String channelID) {
            this.channelID = channelID;
        }

        public String getChannelName() {
            return channelName;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public int getChannelImportance() {
            return channelImportance;
        }

        public void setChannelImportance(int channelImportance) {
            this.channelImportance = channelImportance;
        }

        public int getNotificationID() {
            return notificationID;
        }

        public void setNotificationID(int notificationID) {
            this.notificationID = notificationID;
        }

        public String getNotificationTitle() {
            return notificationTitle;
        }

        public void setNotificationTitle(String notificationTitle) {
            this.notificationTitle = notificationTitle;
        }

        public String getNotificationBody() {
            return notificationBody;
        }

        public void setNotificationBody(String notificationBody) {
            this.notificationBody = notificationBody;
        }
    }
}
