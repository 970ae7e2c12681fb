/*
 * Stand-in for Amazon Pinpoint (aws-android-sdk-pinpoint), an analytics and targeting service
 * that can't be reached here. Hands out the clients that keep what would be sent.
 */
package com.amazonaws.mobileconnectors.pinpoint;

import com.amazonaws.mobileconnectors.pinpoint.internal.core.PinpointContext;
import com.amazonaws.mobileconnectors.pinpoint.targeting.TargetingClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;

/**
 * The app's Pinpoint clients.
 */
public class PinpointManager {

    private final PinpointContext pinpointContext = new PinpointContext();
    private final NotificationClient notificationClient = new NotificationClient();
    private final TargetingClient targetingClient = new TargetingClient();

    /**
     * Ignores the configuration and contacts nothing; the real manager builds its clients from it
     * and talks to Pinpoint.
     */
    public PinpointManager(PinpointConfiguration configuration) {
    }

    /**
     * The client of push registration.
     */
    public NotificationClient getNotificationClient() {
        return this.notificationClient;
    }

    /**
     * The client of the endpoint profile.
     */
    public TargetingClient getTargetingClient() {
        return this.targetingClient;
    }

    /**
     * The context shared by the clients.
     */
    public PinpointContext getPinpointContext() {
        return this.pinpointContext;
    }
}
