/*
 * Stand-in for the AWS Mobile SDK's AWSMobileClient (aws-android-sdk-mobile-client), Amazon's
 * sign-in service, which can't be reached here. Whether a user is signed in.
 */
package com.amazonaws.mobile.client;

/**
 * A user's sign-in state.
 */
public enum UserState {
    /**
     * The real enum also has SIGNED_IN and other states.
     */
    SIGNED_OUT
}
