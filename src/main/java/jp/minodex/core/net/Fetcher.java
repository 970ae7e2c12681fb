/*
 * Only fetchFailure has a body here; the request, its parsing and the indicator are left to
 * subclasses. Because fetchFailure posts hideIndicator through handler instead of calling it, it
 * may be called from a worker thread.
 */
package jp.minodex.core.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import jp.minodex.core.application.AppUtil;

/**
 * One background fetch on behalf of a fragment, which may be null. Subclasses start the request in
 * fetch() and parse it in fetchSuccess(); the fragment's indicator is shown and hidden through
 * presentIndicator() and hideIndicator(). Work for the views is posted to handler, on the main
 * thread.
 */
public abstract class Fetcher {

    protected Fragment fragment;
    /**
     * Bound to the main looper at construction, whatever thread builds the Fetcher.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public Fetcher(Fragment fragment) {
        this.fragment = fragment;
    }

    public abstract void fetch();

    public abstract void fetchSuccess(String json);

    public abstract void presentIndicator();

    public abstract void hideIndicator();

    /**
     * Logs the failure and, when a fragment shows the indicator, hides it on the main thread.
     */
    public void fetchFailure(Exception e) {
        Log.e(AppUtil.getTag(), "Fetch failed.", e);
        if (this.fragment != null) {
            this.handler.post(this::hideIndicator);
        }
    }
}
