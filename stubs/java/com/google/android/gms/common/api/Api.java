/*
 * Stand-in for play-services-base's Api: the real client connects to the Google Play services
 * APK, which isn't here. Names an API a GoogleApiClient is built for.
 */
package com.google.android.gms.common.api;

/**
 * An API a client can be built for.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
