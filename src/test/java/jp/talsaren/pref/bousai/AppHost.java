package jp.talsaren.pref.bousai;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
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

    public AppHost() {
        Robolectric.setupContentProvider(InitializationProvider.class, "jp.talsaren.pref.bousai.androidx-startup");
    }

    /** Grants runtime permissions as the user would in the system dialog. */
    public void grant(String... permissions) {
        shadowOf(this.application).grantPermissions(permissions);
    }

    /** Gives the phone a GPS fix. */
    public void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) this.application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** Launches MainActivity as the launcher does. */
    public MainActivity launch() {
        this.controller = Robolectric.buildActivity(MainActivity.class).setup();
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
                throw new AssertionError("the app did not get there in " + timeoutMillis + " ms");
            }
            Thread.sleep(50);
        }
    }

    /** The area picker of a first launch, or the tabs with the boot view gone. */
    public boolean firstScreenIsUp() {
        MainActivity activity = this.controller.get();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("modal_loop_launch");
        View boot = activity.findViewById(R.id.boot_view);
        return (picker != null && picker.isResumed()) || (boot != null && boot.getVisibility() != View.VISIBLE);
    }
}
