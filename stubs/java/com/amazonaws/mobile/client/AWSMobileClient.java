/*
 * Stand-in for the AWS Mobile SDK's AWSMobileClient (aws-android-sdk-mobile-client): Amazon's
 * sign-in service can't be reached here. Nobody signs in: initialize reports SIGNED_OUT.
 */
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;

/**
 * The app's AWS sign-in client.
 */
public final class AWSMobileClient {

    private static AWSMobileClient instance;

    private AWSMobileClient() {
    }

    /**
     * The app's client.
     */
    public static synchronized AWSMobileClient getInstance() {
        if (instance == null) instance = new AWSMobileClient();
        return instance;
    }

    /**
     * Reports the sign-in state to the callback: SIGNED_OUT.
     */
    public void initialize(Context context, AWSConfiguration configuration, Callback<UserStateDetails> callback) {
        // Always SIGNED_OUT, never onError; the real client reports the saved session's state.
        callback.onResult(new UserStateDetails(UserState.SIGNED_OUT));
    }
}
