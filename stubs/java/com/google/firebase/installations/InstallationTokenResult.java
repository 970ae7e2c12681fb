/*
 * Stand-in for Firebase Installations (firebase-installations): the real one needs the app's
 * Firebase project settings and Google's servers. The token FirebaseInstallations hands out.
 */
package com.google.firebase.installations;

/**
 * An installation's auth token.
 */
public final class InstallationTokenResult {

    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    /**
     * The token.
     */
    public String getToken() {
        return this.token;
    }
}
