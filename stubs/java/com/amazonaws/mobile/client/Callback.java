/*
 * Stand-in for the AWS Mobile SDK's AWSMobileClient (aws-android-sdk-mobile-client), Amazon's
 * sign-in service, which can't be reached here. The result callback of its calls.
 */
package com.amazonaws.mobile.client;

/**
 * Receives the result of an AWSMobileClient call.
 */
public interface Callback<R> {

    /**
     * Called with the result.
     */
    void onResult(R result);

    /**
     * Called when the call failed.
     */
    void onError(Exception e);
}
