/*
 * Stand-in for Firebase Installations (firebase-installations): the real one needs the app's
 * Firebase project settings and Google's servers, which aren't here. The token is made locally:
 * the same for the whole process unless a refresh is forced. Tasks are the real ones from
 * play-services-tasks.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * This app installation's identity.
 */
public final class FirebaseInstallations {

    private static FirebaseInstallations instance;

    private String token;

    private FirebaseInstallations() {
    }

    /**
     * The app's instance.
     */
    public static synchronized FirebaseInstallations getInstance() {
        // No FirebaseApp is needed, unlike the real getInstance, which throws
        // IllegalStateException when the default app isn't initialised.
        if (instance == null) instance = new FirebaseInstallations();
        return instance;
    }

    /**
     * A completed task holding the token; forceRefresh makes a new one.
     */
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (this.token == null || forceRefresh) this.token = "fis-" + UUID.randomUUID();
        return Tasks.forResult(new InstallationTokenResult(this.token));
    }
}
