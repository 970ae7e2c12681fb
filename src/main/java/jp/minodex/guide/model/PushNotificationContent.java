/*
 * Holds one push payload in a lazily created shared instance until the main activity is ready;
 * dispose then forwards the stored data to PushNotificationEvent.presentDetail.
 */
package jp.minodex.guide.model;

import android.content.Context;

import jp.minodex.guide.event.PushNotificationEvent;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.talsaren.pref.bousai.MainActivity;

public class PushNotificationContent {
    private final static String TAG = PushNotificationContent.class.getSimpleName();

    private static PushNotificationContent instance;
    private JSONWrapper data;
    private Context context;

    private PushNotificationContent() {

    }

    /**
     * Created on the first call and reused afterwards, so data stored by one caller is what
     * dispose later sees from another.
     */
    public static PushNotificationContent getInstance() {
        if (instance == null) {
            instance = new PushNotificationContent();
        }
        return instance;
    }

    public JSONWrapper getData() {
        return data;
    }

    public void setData(JSONWrapper data) {
        this.data = data;
    }

    public void dispose(MainActivity mainActivity) {
        PushNotificationEvent.presentDetail(mainActivity, this.data);
    }
}
