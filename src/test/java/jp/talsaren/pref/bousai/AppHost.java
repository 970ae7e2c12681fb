package jp.talsaren.pref.bousai;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a launch, shared by the start and the tests: the replacement server, the
 * androidx start-up provider, granted permissions, a location fix, MainActivity through its
 * lifecycle, and the main looper run while the app's own threads work.
 */
public class AppHost {

    public final Application application = RuntimeEnvironment.getApplication();
    public final ReplacementServer server = ReplacementServer.getInstance();
    public ActivityController<MainActivity> controller;
    /** The phone's network, kept while it is taken away. */
    private NetworkInfo network;

    /**
     * The app's singletons, made afresh for each launch as a new process would: the settings first,
     * what MainActivity keeps from its starting intent before it is created, the others once it is
     * created (some read its assets when they are made). Those that MainApplication.onCreate renews
     * itself (network state, the API gate) are left to it.
     */
    private static final String[] SETTINGS = {"jp.minodex.core.application.AppConfig", "jp.minodex.core.application.UserDefaults"};
    private static final String[] INTENT_CONTENTS = {"jp.minodex.guide.model.PushNotificationContent", "jp.minodex.guide.model.URLSchemeContent"};
    private static final String[] SINGLETONS = {
        "jp.minodex.oita.model.NetworkResourceManager",
        "jp.minodex.oita.model.Pinpoint", "jp.minodex.oita.model.OitaPostAuth", "jp.minodex.oita.model.OitaPostArticle",
        "jp.minodex.oita.model.OitaPostMedia", "jp.minodex.core.sensor.CoreMotionManager",
        "jp.minodex.core.sensor.MotionManager", "jp.minodex.core.sensor.CoreLocationManager",
        "jp.minodex.kihoku.model.CommonsManager",
        "jp.minodex.kihoku.model.AreaManager", "jp.minodex.kihoku.model.TileDownloadManager",
        "jp.talsaren.pref.bousai.model.PushNotificationSoundManager"};

    public AppHost() {
        renew(SETTINGS);
        Robolectric.setupContentProvider(InitializationProvider.class, "jp.talsaren.pref.bousai.androidx-startup");
    }

    private static void renew(String[] singletons) {
        for (String name : singletons) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        Object fresh = null;
                        try {
                            Constructor<?> constructor = type.getDeclaredConstructor();
                            constructor.setAccessible(true);
                            fresh = constructor.newInstance();
                        } catch (NoSuchMethodException e) {
                            // made lazily by getInstance()
                        }
                        field.set(null, fresh);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }

    /** Grants runtime permissions as the user would in the system dialog. */
    public void grant(String... permissions) {
        shadowOf(this.application).grantPermissions(permissions);
    }

    /** What a user allows on a first launch: location (background too) and notifications, and any more. */
    public void grantLocationAndNotifications(String... more) {
        this.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        this.grant(more);
    }

    /**
     * Gives the phone its last GPS fix, taken 20 minutes ago as on a phone in use: MainActivity goes
     * on at once with a fix older than AppConfig.MAX_TIME (it waits for one otherwise, and a test
     * that ended sooner would leave that wait running into the next).
     */
    public void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) this.application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis() - 20 * 60 * 1000);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * A returning user: the areas (city ids of the server's data) registered on the server under a
     * new UUID, as the area picker does, and the UUID kept in the app's settings. Returns the UUID.
     */
    public String register(String... localIds) throws IOException {
        String uuid = UUID.randomUUID().toString();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.backend.example/token-api/local_ids/" + uuid).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("local_ids=" + String.join(",", localIds)).getBytes(StandardCharsets.UTF_8));
        if (connection.getResponseCode() != 200) {
            throw new IOException("registration refused: " + connection.getResponseCode());
        }
        PreferenceManager.getDefaultSharedPreferences(this.application).edit().putString("UserDefaultsKeyForUUID", uuid).commit();
        return uuid;
    }

    /** Launches MainActivity for a registered user and runs it until the Top tab is up. */
    public MainActivity launchToTop() throws InterruptedException {
        MainActivity activity = this.launch();
        this.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tab_1") != null
                && !activity.getSupportFragmentManager().findFragmentByTag("tab_1").getChildFragmentManager().getFragments().isEmpty(), 20000);
        return activity;
    }

    /** Launches MainActivity as the launcher does. */
    public MainActivity launch() {
        return this.launch(new Intent(this.application, MainActivity.class));
    }

    /** Starts MainActivity with the intent, as when a link or a notification opens the closed app. */
    public MainActivity launch(Intent intent) {
        renew(INTENT_CONTENTS);
        this.controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        renew(SINGLETONS);
        this.controller.start().postCreate(null).resume().visible();
        return this.controller.get();
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    public void runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in " + timeoutMillis + " ms; it shows " + this.texts()
                        + " with " + this.controller.get().getSupportFragmentManager().getFragments());
            }
            Thread.sleep(50);
        }
    }

    /** Runs the main looper, its clock following real time, for the given time. */
    public void runFor(int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        this.runUntil(() -> System.currentTimeMillis() > end, millis + 5000);
    }

    /** How many requests the replacement server has had that contain the given part. */
    public long requests(String part) {
        return this.server.getRequests().stream().filter(request -> request.contains(part)).count();
    }

    /** The texts shown, in the window and the dialogs. */
    public List<String> texts() {
        List<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, null, found);
        }
        List<String> texts = new ArrayList<>();
        for (View view : found) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The first shown view of the type in the tree below the root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown views (in the window and the dialogs) whose text is the given one. */
    public List<View> findText(String text) {
        List<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, text, found);
        }
        return found;
    }

    private static void collect(View view, String text, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && (text == null ? ((TextView) view).length() > 0 : text.contentEquals(((TextView) view).getText()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** Taps the shown text as a user would: the tap lands on the nearest view that takes it. */
    public void tap(String text) {
        List<View> found = this.findText(text);
        if (found.isEmpty()) {
            throw new AssertionError("no \"" + text + "\" on the screen");
        }
        View view = found.get(0);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The network goes away (false) or comes back (true), as Android tells the app. */
    public void setOnline(boolean online) {
        ConnectivityManager connectivity = this.application.getSystemService(ConnectivityManager.class);
        if (this.network == null) {
            this.network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(online ? this.network : null);
        this.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Taps the tab bar's tab (0 for the first) as a user would: a touch down and up on its view. */
    public void tapTab(int index) {
        View tab = this.controller.get().tabHost.getTabWidget().getChildTabViewAt(index);
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tab.getWidth() / 2f, tab.getHeight() / 2f, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, tab.getWidth() / 2f, tab.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen on top of a tab's stack; the tabs are tagged "tab_1" to "tab_3". */
    public Fragment topOf(String tab) {
        List<Fragment> screens = this.controller.get().getSupportFragmentManager().findFragmentByTag(tab).getChildFragmentManager().getFragments();
        return screens.get(screens.size() - 1);
    }

    /** The area picker of a first launch, or the tabs with the boot view gone. */
    public boolean firstScreenIsUp() {
        MainActivity activity = this.controller.get();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("modal_loop_launch");
        View boot = activity.findViewById(R.id.boot_view);
        return (picker != null && picker.isResumed()) || (boot != null && boot.getVisibility() != View.VISIBLE);
    }
}
