/*
 * Receives Firebase Cloud Messaging callbacks and turns each data message into a local
 * notification that opens MainActivity. On versions before Android O it also opens a
 * GCMDialogActivity popup. Title, body and id are read from the data map under keys held in string
 * resources, and the same keys are reused as Intent extra names so the receiving activities can
 * read them back. A new token is cached in UserDefaults and passed to Pinpoint, and when
 * CoreLocationManager already holds a location it is also enrolled through
 * SignificantLocationChangeService. Notification ids come from AppConfig's shared
 * notificationIdentifier counter, which each shown notification advances.
 */
package jp.talsaren.pref.bousai.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.gcm.GCMDialogActivity;
import jp.minodex.oita.model.Pinpoint;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = FCMService.class.getSimpleName();

    public FCMService() {
        super();
    }

    /**
     * デバイストークン登録
     * LBSトラッキングのため、onNewTokenだけでは足りずに、位置情報からサービスを呼び出しておく
     */
    @Override public void onNewToken(String s) {
        Log.e(TAG, "onNewToken: " + s );
        // キャッシュ
        UserDefaults.getInstance().setDeviceToken(s);
        // Pinpointに登録
        Pinpoint.getInstance().registerDeviceToken(s);
        // LBSトラッキングのため、位置情報取得済みの場合はデバイストークンを登録
        if(CoreLocationManager.getInstance().getLocation() != null){
            // Enrollment needs a location, so without one the token is only cached and registered
            // here. SignificantLocationChangeReceiver is the other path that calls
            // enrollDeviceToken once a location arrives.
            SignificantLocationChangeService.enrollDeviceToken(CoreLocationManager.getInstance().getLocation());
        }
    }

    // FCMからのPUSHを取得
    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String,String> map = message.getData();
        Log.e(TAG, "onMessageReceived: " + (map == null ? "null" : map.toString()));

        // The notification is always attempted; generateLocalNotification does nothing when the
        // map is null or lacks a title or body.
        generateLocalNotification(getBaseContext(), map);
        // The popup dialog is only started below API 26 (Android O); from O on, only the
        // notification is shown.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            generateLocalDialog(getBaseContext(), map);
        }
    }

    // 通知を取得した場合、ダイアログをだす
    public void generateLocalDialog(Context context, Map<String,String> map){

        if(map != null){

            String title = map.get(context.getString(R.string.gcm_key_for_title));
            String body = map.get(context.getString(R.string.gcm_key_for_body));
            String id = map.get(context.getString(R.string.gcm_key_for_id));

            // A missing title or body shows nothing, but a missing id is still passed on as a null
            // extra.
            if(title != null && body != null){
                Intent intent = new Intent(getBaseContext(), GCMDialogActivity.class);
                // NEW_TASK is required because the activity is started from a service context
                // rather than an activity. CLEAR_TOP clears any activities above an existing
                // GCMDialogActivity in its task before this intent is delivered.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(context.getString(R.string.gcm_key_for_title), title);
                intent.putExtra(context.getString(R.string.gcm_key_for_body), body);
                intent.putExtra(context.getString(R.string.gcm_key_for_id), id);
                this.getBaseContext().startActivity(intent);
            }
        }
    }


    /**
     * 通知メッセージ表示
     */
    public void generateLocalNotification(Context context, Map<String,String> map) {


        if(map != null){
            // 通知出すのに必要
            NotificationManager notificationManager = null;
            // Channels exist only from API 26, and creating a channel whose id already exists does
            // not add a second one, so repeating this on every message leaves one channel. The id
            // must match the one given to the builder below. Below O this manager stays null, and
            // the later notify call fetches its own manager.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("jp.talsaren.pref.bousai.notification", getString(R.string.title_push_notification_initial),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.WHITE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }

            String title = map.get(context.getString(R.string.gcm_key_for_title));
            String body = map.get(context.getString(R.string.gcm_key_for_body));
            String id = map.get(context.getString(R.string.gcm_key_for_id));



            if(title != null && body != null) {
                // 毎回リクエストコードを変えて渡さないとbundle extra の値が前のが残るため、パターンを増やす
                if(AppConfig.getInstance().notificationIdentifier > 12){
                    AppConfig.getInstance().notificationIdentifier = 2;
                }
                ++AppConfig.getInstance().notificationIdentifier;

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra(context.getString(R.string.gcm_key_for_type), context.getString(R.string.gcm_value_for_type));
                intent.putExtra(context.getString(R.string.gcm_key_for_title), title);
                intent.putExtra(context.getString(R.string.gcm_key_for_body), body);
                intent.putExtra(context.getString(R.string.gcm_key_for_id), id);
                intent.putExtra(context.getString(R.string.gcm_key_for_notification_id), AppConfig.getInstance().notificationIdentifier);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The data URI ends with the message id, so intents for different messages differ
                // in data as well as request code, and the system does not treat their
                // PendingIntents as the same. A null id gives the literal suffix null through
                // string concatenation.
                intent.setData(Uri.parse(context.getString(R.string.gcm_intent_dummy_uri) + id));

                Log.e(AppUtil.getTag(), "NID: " + AppConfig.getInstance().notificationIdentifier + " AID:" + id);

                // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, which is
                // why request code and data are varied above. FLAG_IMMUTABLE keeps the extras from
                // being altered when the intent is sent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, AppConfig.getInstance().notificationIdentifier, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "jp.talsaren.pref.bousai.notification");
                mBuilder.setTicker(context.getString(R.string.app_name));
                mBuilder.setContentTitle(context.getString(R.string.app_name));
                // The visible title is always the app name, and the message's title and body are
                // joined with one space as the text.
                mBuilder.setContentText(title + " " + body);
                mBuilder.setWhen(System.currentTimeMillis());
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.notification_small_icon);
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

                Notification notification = mBuilder.build();

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Assigning rather than OR-ing replaces every flag the builder set and leaves only
                // FLAG_AUTO_CANCEL, so tapping the notification dismisses it.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                // Posting with an id that is already showing replaces that notification, so after
                // the counter wraps at most eleven from this path stay visible.
                mNotificationManager.notify(AppConfig.getInstance().notificationIdentifier, notification);
            }
        }
    }
}
