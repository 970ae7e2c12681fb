/*
 * Stops the notification sound when a broadcast arrives, through the shared manager, so it reaches
 * the player started by the sound worker.
 */
package jp.talsaren.pref.bousai.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class  PushNotificationSoundWorkerReceiver extends BroadcastReceiver {
    private static final String TAG = PushNotificationSoundWorkerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationSoundManager.getInstance().stop();
    }
}
