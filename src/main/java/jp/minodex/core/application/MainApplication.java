/*
 * Application subclass that owns process-wide state and setup. The constructor installs a cookie
 * manager that accepts all cookies as the JVM default and records the static instance. onCreate
 * sets up Realm, the reverse geocoder and the lifecycle observers. Static accessors give other
 * code the application context, a shared Handler and the cookie manager. The instance also holds
 * shared mutable state: a cached translation token, an activity list read as a stack, and the
 * boot-view flag.
 */
package jp.minodex.core.application;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.activeandroid.app.Application;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.minodex.core.net.ReverseGeocoder;

public class MainApplication extends Application {
    private static final String TAG = MainApplication.class.getSimpleName();
    /**
     * Assigned in the constructor. getInstance and getContext return or dereference null until the
     * framework has created the application.
     */
    private static MainApplication instance;
    private static CookieManager cookieManager = new CookieManager();
    /**
     * Created when the class loads, so it is bound to the Looper of that thread, which is the main
     * thread when the framework instantiates the application.
     */
    private static Handler handler = new Handler();

    /**
     * Null means no token is cached. Translation.getToken returns this value without a network
     * call unless it is forced.
     */
    private String msTextTranslationToken = null;
    private FirebaseAnalytics firebaseAnalytics;

    private ApplicationLifecycleObserver lifecycleObserver;
    private ActivityLifecycleObserver activityLifecycleObserver;
    /**
     * Read as a stack: getCurrentActivity returns the last element.
     */
    private List<Activity> activities;

    //起動画面を表示できるかどうか
    private boolean canShowBootView;

    public MainApplication() {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Setting the default handler makes HttpURLConnection-based requests in the process share
        // this cookie store.
        CookieHandler.setDefault(cookieManager);

        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // RealmのDBを使う
        Realm.init(this);
        // When the schema changes, the stored Realm data is deleted rather than migrated.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(config);

        ReverseGeocoder.getInstance();

        activities = new ArrayList<>();
        canShowBootView = true;

        //時間帯
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);

        //ライフサイクル系の処理
        lifecycleObserver = new ApplicationLifecycleObserver(getApplicationContext());
        lifecycleObserver.onMoveToForeground();
        //ライフサイクルと監視したい処理を紐づける
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);

        //これはどのアクティビティを見ているか、バックグランドなのかを調べるための処理（アクティビティが生成・破棄・フォアグランド・パックグランドのときを知りたい時）
        activityLifecycleObserver = new ActivityLifecycleObserver();
        // Registered before any activity starts, so isAppForeground reflects the first activity
        // onward.
        this.registerActivityLifecycleCallbacks(activityLifecycleObserver);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "onTerminate: ");
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: ");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory: ");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory: ");
    }

    public String getMsTextTranslationToken() {
        return msTextTranslationToken;
    }

    public void setMsTextTranslationToken(String msTextTranslationToken) {
        this.msTextTranslationToken = msTextTranslationToken;
    }

    /**
     * Created on first use and reused after that.
     */
    public FirebaseAnalytics getTracker() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must come after super.attachBaseContext, because installing the extra dex files needs
        // the base context.
        MultiDex.install(this);
    }

    /**
     * Only valid once the application has been constructed, since it dereferences the static
     * instance.
     */
    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    public static void registerExportedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 14, receivers registered at runtime must state whether they are exported.
        // This one is exported, so other apps can send it broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {//Android 14以上の場合
            MainApplication.getContext().registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            MainApplication.getContext().registerReceiver(receiver, filter);
        }
    }

    public static CookieManager getCookieManager() {
        return cookieManager;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Throws if called before onCreate has created the observer.
     */
    public boolean isAppForeground() {
        return activityLifecycleObserver.isForeground();
    }

    /**
     * Returns null when the list is empty.
     */
    public Activity getCurrentActivity() {
        if (this.activities.size() > 0) {
            return this.activities.get(this.activities.size() - 1);
        }
        return null;
    }

    /**
     * Returns the live list, so changes made by the caller show in getCurrentActivity.
     */
    public List<Activity> getActivities(){
        return this.activities;
    }

    public void setActivities(List<Activity> activities){
        this.activities = activities;
    }

    public void setCanShowBootView(boolean flag){
        this.canShowBootView = flag;
    }

    public boolean getCanShowBootView(){
        return this.canShowBootView;
    }
}
