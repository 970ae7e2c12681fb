/*
 * Stand-in for the AWS Mobile SDK's AWSConfiguration (aws-android-sdk-core): the real one reads
 * the app's AWS settings for Amazon's sign-in and analytics services, which aren't here.
 */
package com.amazonaws.mobile.config;

import android.content.Context;

/**
 * The app's AWS settings. None are read.
 */
public class AWSConfiguration {

    /**
     * Reads nothing, unlike the real one, which loads the app's AWS configuration file.
     */
    public AWSConfiguration(Context context) {
    }
}
