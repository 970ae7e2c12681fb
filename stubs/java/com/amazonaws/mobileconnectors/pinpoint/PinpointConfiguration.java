/*
 * Stand-in for Amazon Pinpoint (aws-android-sdk-pinpoint), an analytics and targeting service
 * that can't be reached here. What a PinpointManager is built from.
 */
package com.amazonaws.mobileconnectors.pinpoint;

import android.content.Context;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.config.AWSConfiguration;

/**
 * The settings of a PinpointManager.
 */
public class PinpointConfiguration {

    /**
     * All arguments are ignored; the real configuration keeps them for the manager.
     */
    public PinpointConfiguration(Context context, AWSMobileClient credentialsProvider, AWSConfiguration configuration) {
    }
}
