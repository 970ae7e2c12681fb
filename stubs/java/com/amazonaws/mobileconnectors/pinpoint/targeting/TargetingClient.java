/*
 * Stand-in for Amazon Pinpoint (aws-android-sdk-pinpoint), an analytics and targeting service
 * that can't be reached here. Keeps each endpoint profile update that would be sent.
 */
package com.amazonaws.mobileconnectors.pinpoint.targeting;

import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * This device's endpoint profile and its updates.
 */
public class TargetingClient {

    private final EndpointProfile endpoint = new EndpointProfile();
    private final List<String> sentProfiles = new ArrayList<>();

    /**
     * This device's profile; the same object on every call.
     */
    public EndpointProfile currentEndpoint() {
        return this.endpoint;
    }

    /**
     * Keeps the profile as it is now (its JSON) as one update to send.
     */
    public synchronized void updateEndpointProfile(EndpointProfile profile) {
        // Records the JSON instead of sending it to Pinpoint as the real client does.
        this.sentProfiles.add(profile.toString());
    }

    /**
     * The JSON of each update kept so far, oldest first.
     */
    public synchronized List<String> getSentProfiles() {
        return new ArrayList<>(this.sentProfiles);
    }
}
