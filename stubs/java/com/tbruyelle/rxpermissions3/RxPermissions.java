/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions3), which no registry here serves. It
 * hands the request on to the activity's own permission request (through its
 * ActivityResultRegistry) and emits the answer through RxJava 3.
 */
package com.tbruyelle.rxpermissions3;

import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.core.Observable;

/**
 * Requests runtime permissions for an activity.
 */
public class RxPermissions {

    private static final AtomicInteger nextRequest = new AtomicInteger();

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Requests the permissions when subscribed and emits one Permission for them all, granted only
     * if every one was granted, then completes.
     */
    public Observable<Permission> requestEachCombined(String... permissions) {
        // An empty list is not refused here, while the real RxPermissions throws
        // IllegalArgumentException when given no permissions.
        return Observable.create(emitter -> {
            AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
            launcher.set(this.activity.getActivityResultRegistry().register("rx_permissions#" + nextRequest.getAndIncrement(), new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> results) -> {
                launcher.get().unregister();
                boolean granted = true;
                for (String permission : permissions) {
                    granted &= Boolean.TRUE.equals(results.get(permission));
                }
                emitter.onNext(new Permission(TextUtils.join(", ", permissions), granted));
                emitter.onComplete();
            }));
            launcher.get().launch(permissions);
        });
    }
}
