/*
 * Forwards start and stop events of the observed lifecycle to the network, lockdown and
 * GET-manager components, passing the context given at construction. On start the network
 * component is notified first. On stop the order is reversed, and then every activity recorded by
 * MainApplication is finished.
 */
package jp.minodex.core.application;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import jp.minodex.streamline.WebAPIGETManager;
import jp.minodex.streamline.WebAPILockdown;
import jp.minodex.support.model.device.DeviceNetwork;

public class ApplicationLifecycleObserver implements LifecycleObserver {
	private static String TAG = "ApplicationLifecycleObserver";
	private Context context;

	public ApplicationLifecycleObserver(Context context) {
		this.context = context;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onMoveToForeground() {
		Log.d(TAG, "onMoveToForeground: ");
		DeviceNetwork.applicationWillEnterForeground(this.context);
		WebAPILockdown.applicationWillEnterForeground(this.context);
		WebAPIGETManager.applicationWillEnterForeground(this.context);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void onMoveToActive() {
		Log.d(TAG, "onMoveToActive: ");
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	public void onMoveToRisignActive() {
		Log.d(TAG, "onMoveToRisignActive: ");
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onMoveToBackground() {
		Log.d(TAG, "onMoveToBackground: ");
		WebAPIGETManager.applicationDidEnterBackground(this.context);
		WebAPILockdown.applicationDidEnterBackground(this.context);
		DeviceNetwork.applicationDidEnterBackground(this.context);
        // Indexes from the last entry down to the first and re-reads the list each step, so
        // removing the entry just finished would not shift the ones still to visit.
        for (int i = MainApplication.getInstance().getActivities().size(); i > 0; i--) {
            Activity a = MainApplication.getInstance().getActivities().get(i - 1);
            a.finish();
        }
	}
}
