/*
 * Records each activity in MainApplication's shared list from creation to destruction, and counts
 * the started ones. Android delivers these callbacks on the main thread in lifecycle order, so the
 * counter is unsynchronised. When one activity opens another, the new one starts before the old
 * one stops, so the count runs 1, 2, 1 and never drops to 0 during the switch.
 */
package jp.minodex.core.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps MainApplication's list of living activities, newest last, and counts the started ones to
 * tell whether the app is in the foreground.
 */
public class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts minus stops; it is back to 0 once every activity is stopped.
     */
    private int startedCount;

    /**
     * @return true while at least one activity is started
     */
    public boolean isForeground() {
        return this.startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        MainApplication.getInstance().getActivities().add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removing on destroy keeps finished activities out of the shared list.
        MainApplication.getInstance().getActivities().remove(activity);
    }
}
