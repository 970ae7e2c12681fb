/*
 * Receives a broadcast and opens MainActivity, copying over the serializable extra
 * push_notification_content_data when the broadcast carries one.
 */
package jp.talsaren.pref.bousai.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.talsaren.pref.bousai.MainActivity;

public class PushNotificationTrampoline extends BroadcastReceiver {

    private static final String TAG = PushNotificationTrampoline.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent receivedIntent) {

        Log.e(TAG, "onReceive: " + receivedIntent.toString());
        Intent intent = new Intent(context, MainActivity.class);
        // 値渡し
        if(receivedIntent != null
                && receivedIntent.getSerializableExtra("push_notification_content_data") != null
                )
        {
            // Without that extra, MainActivity is still opened, just with no content data.
            intent.putExtra("push_notification_content_data"
                    , receivedIntent.getSerializableExtra("push_notification_content_data"));
        }
        // NEW_TASK is needed to start an activity from a receiver context. SINGLE_TOP with
        // CLEAR_TOP brings an existing MainActivity to the front and hands it this intent through
        // onNewIntent instead of creating another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
