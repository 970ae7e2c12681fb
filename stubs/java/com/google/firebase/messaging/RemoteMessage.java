/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging): the real messages come from Google's
 * servers through Google Play services, which aren't here. A received message and its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A received push message.
 */
public final class RemoteMessage {

    private final Map<String, String> data;

    /**
     * The message whose data are the bundle's string values, as the messaging service gets it.
     */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            // Every string entry is kept, where the real getData leaves out reserved keys such as
            // from, collapse_key and google.-prefixed ones.
            if (value != null) data.put(key, value);
        }
        this.data = Collections.unmodifiableMap(data);
    }

    /**
     * The message's key/value data; empty, never null.
     */
    public Map<String, String> getData() {
        return this.data;
    }
}
