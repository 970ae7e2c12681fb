/*
 * Runs GET requests behind a one-time lockdown gate. The first caller arriving while requests are
 * not allowed queues its task and asks WebAPILockdown to fetch the status. It then blocks on the
 * lockdown latch and afterwards opens the gate, so queued tasks run one by one on a background
 * thread. Each task either fetches live data and caches it through WebAPIResponse.upsert under
 * countKey, or answers from that cached copy when lockdown is in force. The allowed and pending
 * flags and the task queue are shared state guarded by the instance monitor, and
 * applicationWillEnterForeground must run before getInstance.
 */
package jp.minodex.streamline;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.minodex.core.net.HttpClient;
import jp.minodex.java.util.wrapper.JSONWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class WebAPIGETManager {

    private static final String TAG = WebAPIGETManager.class.getSimpleName();
    private static WebAPIGETManager instance;

    private final Context context;
    /**
     * Tasks queued while the gate is closed, drained in insertion order; every access happens
     * inside synchronized(this) or the synchronized setAllowed.
     */
    private final Queue<Runnable> pendingTasks;
    /**
     * One worker thread, so queued tasks run one at a time in the order they were handed over.
     */
    private final Executor executor;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean allowed;
    /**
     * True while one caller is blocked on the lockdown latch, so other callers only enqueue and
     * return instead of starting a second wait.
     */
    private boolean pending;

    private WebAPIGETManager(Context context) {
        this.context = context;
        this.pendingTasks = new LinkedList<>();
        executor = Executors.newSingleThreadExecutor();
    }

    @NonNull
    public static WebAPIGETManager getInstance() {
        if (instance == null) {
            throw new RuntimeException(TAG + " should be initialized!");
        }
        return instance;
    }

    /**
     * Each call builds a fresh instance with an empty queue and both flags false, replacing any
     * earlier one.
     */
    public static void applicationWillEnterForeground(Context context) {
        WebAPIGETManager.instance = new WebAPIGETManager(context);
        WebAPIGETManager.instance.allowed = false;
        WebAPIGETManager.instance.pending = false;
    }

    /**
     * Resets only the flags and keeps queued tasks; it dereferences instance, so
     * applicationWillEnterForeground must have run first.
     */
    public static void applicationDidEnterBackground(Context context) {
        WebAPIGETManager.instance.allowed = false;
        WebAPIGETManager.instance.pending = false;
    }

    public interface WebAPIGETStringListener {
        void onCompleted(String response, Exception error);
    }

    /**
     * 文字列としてGETリクエストを送信し、取得する
     */
    public void getString(@NonNull final String urlString, @NonNull String countKey, @NonNull final Class<?> type,
                          @NonNull final WebAPIGETStringListener listener) {
        Log.e(TAG, "API Lockdown: " + countKey);

        // The task checks the lockdown state when it runs, not when it is queued, so a task
        // released later sees the status fetched by the waiting caller.
        Runnable task = () -> {
            try {
                if (WebAPILockdown.getInstance().lifted()) {
                    Log.e(TAG, "API Lockdown: API status is lifted.");
                    String response = HttpClient.getString(urlString);

                    JSONWrapper jWrapper = null;
                    // Only JSONObject, JSONArray and XML type classes cause caching; XML is
                    // converted to a JSONObject and stored as an object. Any other class, for
                    // example String.class, gets the raw response with nothing cached. A parse
                    // error lands in the catch below, so the listener gets (null, error) even
                    // though the HTTP call succeeded.
                    if (type.equals(JSONObject.class)) {
                        jWrapper = new JSONWrapper(new JSONObject(response));
                    }
                    if (type.equals(JSONArray.class)) {
                        jWrapper = new JSONWrapper(new JSONArray(response));
                    }
                    if (type.equals(XML.class)) {
                        jWrapper = new JSONWrapper(XML.toJSONObject(response));
                    }
                    if (jWrapper != null) {
                        WebAPIResponse.upsert(countKey, urlString, jWrapper);
                    }

                    listener.onCompleted(response, null);
                    return;
                }
                // Wipes lockdown data only when the app is not in the foreground, so the next
                // foreground session fetches status again.
                WebAPILockdown.clearIfNeeded();
                Log.e(TAG, "API Lockdown: API status is lockdown.");
                // Only a cached JSON object or array is turned back into a string; when the cache
                // holds nothing usable, the listener is not called at all.
                Object webAPIResponseObject = WebAPIResponse.responseObject(countKey);
                String responseString = null;
                if (webAPIResponseObject instanceof JSONWrapper) {
                    JSONWrapper jsonWrapper = (JSONWrapper) webAPIResponseObject;
                    if (jsonWrapper.type.equals(JSONWrapper.JSONWrapperType.OBJECT)) {
                        responseString = jsonWrapper.asObject().toString();
                    }
                    if (jsonWrapper.type.equals(JSONWrapper.JSONWrapperType.ARRAY)) {
                        responseString = jsonWrapper.asArray().toString();
                    }
                }
                if (responseString != null) {
                    listener.onCompleted(responseString, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "getString: " + urlString, e);
                listener.onCompleted(null, e);
            }
        };

        // Three outcomes: gate open, run now; gate closed with a waiter already present, queue and
        // return; gate closed with no waiter, queue and become the waiter.
        synchronized (this) {
            if (allowed) {
                Log.e(TAG, "API Lockdown: Allowed.");
                executor.execute(task);
                return;
            } else {
                pendingTasks.add(task);
                if (pending) {
                    Log.e(TAG, "API Lockdown: Pending.");
                    return;
                }
            }
            pending = true;
        }

        // This runs on the caller's thread, so getString blocks here until fetchDataSource counts
        // the latch down.
        try {
            Log.e(TAG, "API Lockdown: Acquire semaphore.");
            WebAPILockdown.getInstance().fetchDataSource();
            // The latch has a count of one for each foreground session, so once it has been
            // counted down, later awaits return immediately.
            WebAPILockdown.getInstance().getCountDownLatch().await();
        } catch (InterruptedException e) {
            Log.e(TAG, "API Lockdown: ", e);
        }
        synchronized (this) {
            pending = false;
        }
        // Lockdown is in force, so the waiting caller answers from the cache itself instead of
        // sending its own request.
        if (!WebAPILockdown.getInstance().lifted()) {
            WebAPILockdown.clearIfNeeded();
            Log.e(TAG, "API Lockdown: API status is lockdown.");
            Object webAPIResponseObject = WebAPIResponse.responseObject(countKey);
            String responseString = null;
            if (webAPIResponseObject instanceof JSONWrapper) {
                JSONWrapper jsonWrapper = (JSONWrapper) webAPIResponseObject;
                if (jsonWrapper.type.equals(JSONWrapper.JSONWrapperType.OBJECT)) {
                    responseString = jsonWrapper.asObject().toString();
                }
                if (jsonWrapper.type.equals(JSONWrapper.JSONWrapperType.ARRAY)) {
                    responseString = jsonWrapper.asArray().toString();
                }
            }
            if (responseString != null) {
                synchronized (this) {
                    // Dropping this call's own task stops it from delivering a second result when
                    // the queue is drained.
                    pendingTasks.remove(task);
                }
                listener.onCompleted(responseString, null);
            }
            // Both branches release the queue, including this call's own task unless the cached
            // copy was delivered above. Each queued task checks lifted() again when it runs.
            setAllowed(true);
        } else {
            // Lockdown is lifted, so opening the gate lets this call's own task fetch live data on
            // the executor together with the others.
            Log.e(TAG, "API Lockdown: API status is lifted.");
            WebAPILockdown.clearIfNeeded();
            setAllowed(true);
        }
    }

    /**
     * A change from false to true drains the queue; repeating the same value does nothing. Being
     * synchronized, the drain cannot interleave with getString enqueuing.
     */
    public synchronized void setAllowed(boolean allowed) {
        if (this.allowed == allowed) return;
        this.allowed = allowed;
        if (!allowed) return;
        processPendingTasks();
    }

    /**
     * Called with the monitor held; the null check guards poll, which returns null on an empty
     * queue.
     */
    private void processPendingTasks() {
        while (!pendingTasks.isEmpty()) {
            final Runnable task = pendingTasks.poll();
            if (task != null) {
                executor.execute(task);
            }
        }
    }
}
