/*
 * Stand-in for Amazon Pinpoint (aws-android-sdk-pinpoint), an analytics and targeting service
 * that can't be reached here. The context the Pinpoint clients share; nothing is kept in it.
 */
package com.amazonaws.mobileconnectors.pinpoint.internal.core;

/**
 * The shared context of the Pinpoint clients.
 */
public class PinpointContext {
}
