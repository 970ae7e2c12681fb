/*
 * Stand-in for Firebase Analytics (firebase-analytics): the real one needs the app's Firebase
 * project settings, Google Play services' measurement service and Google's servers, none of which
 * are here. It keeps each event that would be sent, in memory, and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs analytics events.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /**
     * The app's instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        // The context is not used.
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Keeps the event (its name and a copy of its parameters) as one to send.
     */
    public void logEvent(String name, Bundle params) {
        synchronized (this.loggedEvents) {
            // Any name is kept, even null or overlong, while the real logEvent drops events whose
            // names break Firebase's naming rules.
            this.loggedEvents.add(new Pair<>(name, (params != null ? new Bundle(params) : null)));
        }
    }

    /**
     * The events kept so far, oldest first.
     */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (this.loggedEvents) {
            return new ArrayList<>(this.loggedEvents);
        }
    }

    /**
     * Event names.
     */
    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    /**
     * Event parameter names.
     */
    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }
}
