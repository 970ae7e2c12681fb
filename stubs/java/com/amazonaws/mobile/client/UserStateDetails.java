/*
 * Stand-in for the AWS Mobile SDK's AWSMobileClient (aws-android-sdk-mobile-client), Amazon's
 * sign-in service, which can't be reached here. The sign-in state initialize reports.
 */
package com.amazonaws.mobile.client;

/**
 * A user's sign-in state and its details.
 */
public class UserStateDetails {

    private final UserState userState;

    public UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    /**
     * The sign-in state.
     */
    public UserState getUserState() {
        return this.userState;
    }
}
