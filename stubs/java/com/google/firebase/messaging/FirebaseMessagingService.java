/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging): the real service is fed by Google's
 * servers through Google Play services, which aren't here. A plain Service whose two callbacks the
 * app overrides; whatever stands in for the messaging host calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives push messages and token changes.
 */
public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
        super();
    }

    /**
     * Called with a new registration token.
     */
    public void onNewToken(String token) {
    }

    /**
     * Called with each received message.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, unlike the real service, which hands one back when bound.
        return null;
    }
}
