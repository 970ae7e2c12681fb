/*
 * Receives Firebase Cloud Messaging callbacks. Token handling matches FCMService: the token is
 * cached, passed to Pinpoint, and enrolled with the current location if one is known. Each
 * incoming data message is converted to a JSONObject, wrapped in JSONWrapper and handed to
 * PushNotificationDisposer together with the base context. No notification is built here; what a
 * message causes is left to the disposer.
 */
package jp.talsaren.pref.bousai.service;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.model.PushNotificationDisposer;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.oita.model.Pinpoint;

import org.json.JSONObject;

public class PushNotificationService extends FirebaseMessagingService {

    private static final String TAG = PushNotificationService.class.getSimpleName();

    public PushNotificationService() {
        super();
    }

//    ============================================================================================
//  Override methods
//  ============================================================================================
    /**
     * デバイストークン登録
     * LBSトラッキングのため、onNewTokenだけでは足りずに、位置情報からサービスを呼び出しておく
     */
    @Override public void onNewToken(String s) {
        Log.e(TAG, "DEVICE TOKEN: " +  s);

        // キャッシュ
        UserDefaults.getInstance().setDeviceToken(s);

        // Pinpointに登録
        Pinpoint.getInstance().registerDeviceToken(s);

        // LBSトラッキングのため、位置情報取得済みの場合はデバイストークンを登録
        if(CoreLocationManager.getInstance().getLocation() != null){
            // Without a known location nothing is enrolled now; enrollment then waits for
            // SignificantLocationChangeReceiver.
            SignificantLocationChangeService.enrollDeviceToken(CoreLocationManager.getInstance().getLocation());
        }
    }

    /**
     * FCMからPUSH通信が来た時の受け取り
     * PushNotificationDisposerに処理を委譲
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String,String> map = message.getData();
        Context context = getBaseContext();
        Log.e(TAG, "onMessageReceived: " + map);

        // A new disposer is created for every message and dispose() is called at once. The data
        // map's keys and values become JSON properties with the same names.
        new PushNotificationDisposer(context, new JSONWrapper(new JSONObject(map))).dispose();
    }
}
