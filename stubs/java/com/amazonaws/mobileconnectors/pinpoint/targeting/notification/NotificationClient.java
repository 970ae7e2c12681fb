/*
 * Stand-in for Amazon Pinpoint (aws-android-sdk-pinpoint), an analytics and targeting service
 * that can't be reached here. Keeps the device token that would be registered.
 */
package com.amazonaws.mobileconnectors.pinpoint.targeting.notification;

/**
 * Push registration with Pinpoint.
 */
public class NotificationClient {

    private String deviceToken;

    /**
     * Keeps the token as this device's push token.
     */
    public void registerDeviceToken(String deviceToken) {
        // Only kept in memory; the real client registers the token with Pinpoint.
        this.deviceToken = deviceToken;
    }

    /**
     * The token last registered, or null.
     */
    public String getDeviceToken() {
        return this.deviceToken;
    }
}
