/*
 * Stand-in for play-services-base's GoogleApiClient: the real client connects to the Google Play
 * services APK, which isn't here, and reports SERVICE_MISSING. This one connects at once (reported
 * on the main looper); LocationServices then works through Android's LocationManager.
 * ConnectionResult is the real class from play-services-basement.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to Google Play services APIs.
 */
public class GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * Connects; each ConnectionCallbacks hears onConnected on the main looper.
     */
    public void connect() {
        if (this.connected || this.connecting) return;
        this.connecting = true;
        this.handler.post(() -> {
            if (!this.connecting) return;
            this.connecting = false;
            this.connected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(this.connectionCallbacks)) callbacks.onConnected(null);
        });
    }

    /**
     * Disconnects; location updates asked through this client stop.
     */
    public void disconnect() {
        this.connecting = false;
        this.connected = false;
    }

    /**
     * True between onConnected and disconnect.
     */
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * The context the client was built with.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Told when the client connects or its connection is suspended.
     */
    public interface ConnectionCallbacks {

        /**
         * Called once connected.
         */
        void onConnected(Bundle connectionHint);

        /**
         * Called when the connection is suspended.
         */
        void onConnectionSuspended(int cause);
    }

    /**
     * Told when connecting fails; the stand-in never fails.
     */
    public interface OnConnectionFailedListener {

        /**
         * Called with why connecting failed.
         */
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Builds a client.
     */
    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Adds an API to connect to.
         */
        public Builder addApi(Api api) {
            // The API is ignored and build accepts a builder with none, unlike the real builder,
            // which throws when addApi was never called.
            return this;
        }

        /**
         * Adds a listener of connection events.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Adds a listener of failures; the stand-in never fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The client.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this.context, this.connectionCallbacks);
        }
    }
}
