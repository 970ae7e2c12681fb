/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose renderer needs the Google Play
 * services APK. The options a MapView can be built with; the code only passes it on.
 */
package com.google.android.gms.maps;

/**
 * Options for a MapView built in code. None are read.
 */
public final class GoogleMapOptions {
}
