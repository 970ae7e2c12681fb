/*
 * Tracks whether API requests are under lockdown for the current app session. It fetches a JSON
 * status document holding a busy_until time once per session, uses a one-count latch to release
 * waiters when that fetch ends by any route, and answers lifted() from the device network state,
 * user interaction and busy_until. applicationWillEnterForeground creates the instance, resets its
 * state and makes a new latch, and it must precede getInstance and clear. clear resets the fetched
 * data, the session-completed flag and user interaction.
 */
package jp.minodex.streamline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.MainApplication;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.support.model.device.DeviceNetwork;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAPILockdown {

    private static final String TAG = WebAPILockdown.class.getSimpleName();
    @SuppressLint("StaticFieldLeak")
    private static WebAPILockdown instance;

    /**
     * Every ending of fetchDataSource counts this down; with a count of one, extra countDowns have
     * no effect.
     */
    private CountDownLatch countDownLatch;
    private JSONWrapper dataSource;
    /**
     * A boxed Boolean read by unboxing in fetchDataSource; clear sets it to false right after
     * construction, so it is non-null once the instance is set up.
     */
    private Boolean sessionCompleted;
    private final Context context;
    private Handler handler;
    /**
     * When true and the device is online, lifted() returns true regardless of busy_until.
     */
    private Boolean userInteracted;

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public void setUserInteracted(Boolean userInteracted) {
        // The argument must be non-null, because the ternary unboxes it.
        Log.e(TAG, "API Lockdown: userInteracted will be changed to " + (userInteracted ? "true" : "false"));
        this.userInteracted = userInteracted;
    }

    private WebAPILockdown(Context context) {
        this.context = context;
    }

    @NonNull
    public static WebAPILockdown getInstance() {
        if (instance == null) {
            throw new RuntimeException(TAG + " should be initialized!");
        }
        return instance;
    }

    /**
     * The instance is assigned before clear(), because clear writes through
     * WebAPILockdown.instance.
     */
    public static void applicationWillEnterForeground(Context context) {
        WebAPILockdown.instance = new WebAPILockdown(context);
        clear();
        WebAPILockdown.instance.countDownLatch = new CountDownLatch(1);
        WebAPILockdown.instance.handler = new Handler(Looper.getMainLooper());
    }

    public static void applicationDidEnterBackground(Context context) {
        clear();
    }

    public static void clearIfNeeded() {
        if (MainApplication.getInstance().isAppForeground()) {
            Log.e(TAG, "API Lockdown: No clear data when app is active.");
        } else {
            Log.e(TAG, "API Lockdown: Will clear data when app is inactive.");
            clear();
        }
    }

    private static void clear() {
        WebAPILockdown.instance.dataSource = null;
        WebAPILockdown.instance.sessionCompleted = false;
        WebAPILockdown.instance.setUserInteracted(false);
    }

    /**
     * Returns right after enqueueing the request; callers learn that it has finished only through
     * the latch.
     */
    public void fetchDataSource() {
        // 1.  すでにAPIリミットデータの取得済か否か
        // 2.  端末がオフライン状態か否か
        if (sessionCompleted || DeviceNetwork.getInstance().getStatus() == DeviceNetwork.Status.Offline) {
            Log.e(TAG, "API Lockdown: No need to fetch.");
            countDownLatch.countDown();
            return;
        }

        // Picks the debug or production status host from the build configuration.
        String domain = AppConfig.DEBUG ? "dev-api-limit.service.example" : "pro-api-limit.service.example";
        String urlString = String.format(Locale.US, "%s://%s/status.json", "https", domain);

        Log.e(TAG, "API Lockdown: " + urlString);
        // The no-store header and the null client cache make each fetch read a fresh status.
        Request request = new Request.Builder()
            .url(urlString)
            .addHeader("Cache-Control", "no-store")
            .build();

        OkHttpClient client = new OkHttpClient().newBuilder()
            .cache(null)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                Log.e(TAG, "API Lockdown: ", error);
                WebAPILockdown.this.sessionCompleted = true;
                WebAPILockdown.this.countDownLatch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status or a missing body is handled like a failure.
                if (!response.isSuccessful() || response.body() == null) {
                    Log.e(TAG, "API Lockdown: Invaid response status or invalid response body.");
                    WebAPILockdown.this.sessionCompleted = true;
                    WebAPILockdown.this.countDownLatch.countDown();
                    return;
                }
                try {
                    // Reading the body consumes and closes it.
                    String responseBody = response.body().string();
                    JSONObject jObject = new JSONObject(responseBody);
                    WebAPILockdown.this.dataSource = new JSONWrapper(jObject);
                    WebAPILockdown.this.sessionCompleted = true;
                    Log.e(TAG, "API Lockdown: " + WebAPILockdown.this.dataSource.getStr("busy_until", "null"));
                    WebAPILockdown.this.countDownLatch.countDown();
                } catch (JSONException | IOException e) {
                    Log.e(TAG, "API Lockdown: JSON parse error. Invaid response body.");
                    WebAPILockdown.this.sessionCompleted = true;
                    WebAPILockdown.this.countDownLatch.countDown();
                }
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    public Boolean lifted() {
        if (DeviceNetwork.getInstance().getStatus() == DeviceNetwork.Status.Offline) {
            Log.e(TAG, "API Lockdown: Device is offline.");
            return false;
        }

        if (userInteracted) {
            return true;
        }

        if (dataSource == null || dataSource.getStr("busy_until", null) == null) {
            Log.e(TAG, "API Lockdown: Invalid data source.");
            return true;
        }
        try {
            // The pattern has no time zone, so busy_until is read in the device's default zone;
            // with busy_until 12:00:00 on a given day, lifted() is false until that instant in
            // local time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String busyUntil = dataSource.getStr("busy_until");
            Date date = dateFormat.parse(busyUntil);
            if (date == null) {
                throw new ParseException("Invalid date string: " + busyUntil, busyUntil.length());
            }
            // Uses a strict after, so at the exact millisecond of busy_until the result is still
            // false.
            return new Date().after(date);
        } catch (ParseException error) {
            Log.e(TAG, "API Lockdown: ", error);
            return true;
        }
    }
}
