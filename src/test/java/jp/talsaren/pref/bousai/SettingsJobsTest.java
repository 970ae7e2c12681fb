/*
 * Robolectric tests of the Menu tab's settings and about screens, including the diagnostics the
 * about screen reveals after repeated taps on the version label. setUp registers the user and
 * stores a device token in default shared preferences. Each test then calls openMenu, which
 * launches the activity and opens one menu item, so activity is null until that call. Results are
 * read from UserDefaults, from request paths the host counted, from the files under the storage
 * prefix, and from URLs loaded into web views. Two private platform hooks are used directly:
 * NumberPicker's scroll listener and dispatched touch events on the map view.
 */
package jp.talsaren.pref.bousai;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.StorageUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.oita.model.NetworkResourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Menu tab's settings and about screens, with their hidden diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private AppHost host;
    private MainActivity activity;
    /**
     * Returned by register and expected in the diagnostics text.
     */
    private String uuid;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications();
        // in Beppu
        this.host.locate(33.2846, 131.4914);
        this.uuid = this.host.register("44202");
        // the token that the push service has handed over on an earlier run
        PreferenceManager.getDefaultSharedPreferences(this.host.application).edit().putString("UserDefaultsKeyForDeviceToken", "token-j27").commit();
    }

    /**
     * Sets activity on each call, so helpers that read activity work only after it.
     */
    private void openMenu(String item, String shown) throws InterruptedException {
        this.activity = this.host.launchToTop();
        this.host.tapTab(2);
        await(item);
        this.host.tap(item);
        await(shown);
    }

    private void await(String text) throws InterruptedException {
        this.host.runUntil(() -> !this.host.findText(text).isEmpty(), 20000);
    }

    private boolean shows(String part) {
        return this.host.texts().stream().anyMatch(text -> text.contains(part));
    }

    /** The user turns the picker's wheel to the label and lets it settle there. */
    private void pick(String label) throws ReflectiveOperationException {
        // Passes the label's index in the displayed values as the value, so it assumes the
        // picker's minimum value is 0. A missing label gives -1.
        NumberPicker picker = this.activity.findViewById(R.id.picker);
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(label));
        // Firing the private scroll listener with SCROLL_STATE_IDLE stands in for the wheel coming
        // to rest, which is when the screen takes up the value.
        Field listener = NumberPicker.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((NumberPicker.OnScrollListener) listener.get(picker)).onScrollStateChange(picker, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void radiusAndLimitArePickedAndKept() throws Exception {
        this.openMenu("各種設定", "1km");
        this.host.tap("1km");
        this.pick("5");
        await("5km");
        // Closing the radius picker first lets the limit row be tapped next.
        this.activity.findViewById(R.id.close_button).performClick();
        this.host.tap("25件");
        this.pick("100");
        await("100件");

        assertEquals(5.0, UserDefaults.getInstance().getRadius(), 0);
        assertEquals(100, UserDefaults.getInstance().getLimit());
        // the map searches with them
        this.activity.findViewById(R.id.close_button).performClick();
        this.host.tapTab(0);
        await("避難所・ハザードマップ");
        this.host.tap("避難所・ハザードマップ");
        // The map's request path has to contain the picked radius and limit, here 5 and 100.
        this.host.runUntil(() -> this.host.requests("/rad/5/limit/100/") > 0, 20000);
    }

    @Test
    public void storedSettingsOutsideTheirFormShowTheDefaults() throws Exception {
        // A non-numeric radius and a fractional limit are stored, and the screen has to fall back
        // to 0.5km and 25 items.
        PreferenceManager.getDefaultSharedPreferences(this.host.application).edit()
                .putString("UserDefaultsKeyForRadius", "遠く").putString("UserDefaultsKeyForLimit", "2.5").commit();
        this.openMenu("各種設定", "表示件数");

        assertTrue(this.host.texts().toString(), !this.host.findText("0.5km").isEmpty() && !this.host.findText("25件").isEmpty());
    }

    @Test
    public void tileCacheIsKeptOnCancelAndRemovedOnDelete() throws Exception {
        // A single file under a nested tile path. Delete has to remove its directory, not just the
        // file.
        File tile = new File(StorageUtil.prefix(this.host.application.getPackageName()) + "hazard/flood/15/28600/13000");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), new byte[] {1, 2, 3});
        this.openMenu("各種設定", "地図のキャッシュを削除");

        this.host.tap("地図のキャッシュを削除");
        await("地図のキャッシュを削除しますか");
        // Opening the confirmation must not delete anything yet.
        assertTrue(tile.exists());
        this.host.tap("キャンセル");
        this.host.runUntil(() -> this.host.findText("地図のキャッシュを削除しますか").isEmpty(), 20000);
        assertTrue(tile.exists());

        this.host.tap("地図のキャッシュを削除");
        await("地図のキャッシュを削除しますか");
        this.host.tap("削除");
        this.host.runUntil(() -> this.host.findText("地図のキャッシュを削除しますか").isEmpty(), 20000);
        assertFalse(tile.getParentFile().exists());
    }

    /** The page that the web view of the fragment shows. */
    private String page(String tag) throws InterruptedException {
        // A one-slot array lets the polling lambda pass the URL out. Tags starting with "tab_" are
        // looked up through host.topOf, and any others through the fragment manager.
        String[] url = new String[1];
        this.host.runUntil(() -> {
            Fragment fragment = tag.startsWith("tab_") ? this.host.topOf(tag) : this.activity.getSupportFragmentManager().findFragmentByTag(tag);
            // Until the fragment and its view exist there is no web view yet, and polling goes on.
            WebView web = fragment == null || fragment.getView() == null ? null : AppHost.find(fragment.getView(), WebView.class);
            url[0] = web == null ? null : shadowOf(web).getLastLoadedUrl();
            return url[0] != null;
        }, 20000);
        return url[0];
    }

    @Test
    public void staffLoginOpensTheDevicesLoginPage() throws Exception {
        this.openMenu("各種設定", "職員ログイン");
        this.host.tap("職員ログイン");

        // The login URL ends with the device token stored in setUp.
        assertEquals("https://api.backend.example/token-api/staff/login/token-j27", this.page("modal"));
    }

    /** Long-presses the map of the screen at the offset from its centre, as a user would. */
    private void longPressMap(int dx, int dy) throws InterruptedException {
        View map = this.activity.getSupportFragmentManager().findFragmentByTag("modal").getView().findViewById(R.id.map);
        // The touch point is the map's centre plus the offset. For example, dy = -150 lands 150 px
        // above the centre.
        float x = map.getWidth() / 2f + dx;
        float y = map.getHeight() / 2f + dy;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the same downTime, with a second of run time between them, so the map
        // sees a long press instead of a tap.
        this.host.runFor(1000);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for the dropped pin to land, when the save button turns blue, and taps it. */
    private void save() throws InterruptedException {
        TextView save = (TextView) this.host.findText("保存").get(0);
        // The save label turns blue once the pin has landed, and tapping it earlier would not
        // save.
        this.host.runUntil(() -> save.getCurrentTextColor() == this.activity.getResources().getColor(R.color.blue), 20000);
        this.host.tap("保存");
    }

    @Test
    public void homeIsSetToTheCurrentLocation() throws Exception {
        this.openMenu("各種設定", "自宅の場所を設定");
        this.host.tap("自宅の場所を設定");
        await("保存");
        this.activity.findViewById(R.id.enroll_current_location_button).performClick();
        this.save();
        this.host.runUntil(() -> this.activity.getSupportFragmentManager().findFragmentByTag("modal") == null, 20000);

        // Home has to equal the location fixed in setUp, to within 1e-6 degrees.
        assertEquals(33.2846, UserDefaults.getInstance().getHomeLatitude(), 1e-6);
        assertEquals(131.4914, UserDefaults.getInstance().getHomeLongitude(), 1e-6);
    }

    @Test
    public void aboutShowsTheAppAndOpensTermsAndPrivacy() throws Exception {
        this.openMenu("このアプリについて", "1.0.27");
        this.host.tap("ご利用上の注意");
        assertEquals("https://asset.example/oita/html/en/term_of_use.html", this.page("tab_3"));
        // Back returns from the terms page to the about screen, where the privacy link is tapped.
        this.activity.onBackPressed();
        await("プライバシーポリシー");
        this.host.tap("プライバシーポリシー");
        assertEquals("https://asset.example/oita/html/en/privacy_policy.html", this.page("tab_3"));
    }

    @Test
    public void theTermsShowOnePageWhenTheAppResumes() throws Exception {
        this.openMenu("このアプリについて", "1.0.27");
        this.host.tap("ご利用上の注意");
        this.page("tab_3");
        this.host.controller.pause().resume();
        View page = this.host.topOf("tab_3").getView();
        // After a pause and resume, the web layout must still hold exactly one child.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.web_layout)).getChildCount());
    }

    private void tapVersion(int times) {
        for (int i = 0; i < times; i++) {
            // Looks the label up again on each tap by its version prefix, since the label may not
            // read "1.0.27" alone.
            this.host.tap(this.host.texts().stream().filter(text -> text.startsWith("1.0.27")).findFirst().get());
        }
    }

    @Test
    public void fourTapsOnTheVersionShowTheDiagnostics() throws Exception {
        this.openMenu("このアプリについて", "1.0.27");
        this.tapVersion(3);
        // Three taps reveal nothing. The fourth shows the UUID, the token and the fixed-location
        // entry.
        assertFalse(this.shows("UUID"));
        this.tapVersion(1);

        assertTrue(this.shows("UUID: " + this.uuid));
        assertTrue(this.shows("トークン: token-j27"));
        assertFalse(this.host.findText("固定の利用者位置").isEmpty());
    }

    @Test
    public void telemetryToggleSendsLogEntriesToTheReceiver() throws Exception {
        String address = AppConfig.LOG_HOSTNAME;
        // Sends log entries to loopback, and the finally block restores the original host for
        // later tests.
        AppConfig.LOG_HOSTNAME = "127.0.0.1";
        try {
            this.openMenu("このアプリについて", "1.0.27");
            // Eight taps turn on log sending, shown by the setting and by the version label
            // turning blue.
            this.tapVersion(8);
            assertTrue(UserDefaults.getInstance().getUseFluentdLog());
            TextView version = (TextView) this.host.findText(this.host.texts().stream().filter(text -> text.startsWith("1.0.27")).findFirst().get()).get(0);
            assertEquals(this.activity.getResources().getColor(R.color.blue), version.getCurrentTextColor());

            this.activity.onBackPressed();
            await("プッシュ通知選択");
            this.host.tap("プッシュ通知選択");
            await("津波");
            // Counted before the toggle, so the wait below needs a new telemetry entry, and the
            // newest one must report the enrolment.
            int received = this.host.server.getTelemetry().size();
            View row = this.host.findText("津波").get(0);
            // Climbs from the label to the first ancestor that holds the row's toggle.
            while (row.findViewById(R.id.toggle) == null) {
                row = (View) row.getParent();
            }
            row.findViewById(R.id.toggle).performClick();
            this.host.runUntil(() -> this.host.server.getTelemetry().size() > received
                    && this.host.server.getTelemetry().get(this.host.server.getTelemetry().size() - 1).contains("enrollDeviceToken: enrolled."), 20000);
        } finally {
            AppConfig.LOG_HOSTNAME = address;
        }
    }

    @Test
    public void fixedUserLocationIsSavedAndUsedAsPresentation() throws Exception {
        this.openMenu("このアプリについて", "1.0.27");
        this.tapVersion(4);
        this.host.tap("固定の利用者位置");
        await("利用者位置の固定");
        // The map needs a measured width before its centre, and so the long-press point, can be
        // worked out.
        this.host.runUntil(() -> this.activity.getSupportFragmentManager().findFragmentByTag("modal").getView().findViewById(R.id.map).getWidth() > 0, 20000);
        // a point north of the phone's own position
        this.longPressMap(0, -150);
        this.save();
        // Saving shows the chosen point as a Beppu address followed by a parenthesis.
        this.host.runUntil(() -> this.shows("大分県別府市 ("), 20000);

        this.host.tap("固定の利用者位置");
        await("利用者位置の固定");
        // Four taps on the fixed-location heading have to turn on using that point as the
        // presented location.
        for (int i = 0; i < 4; i++) {
            this.host.tap("利用者位置の固定");
        }
        assertTrue(UserDefaults.getInstance().getUseFixedUserLocationAsPresentation());
        double latitude = CoreLocationManager.getInstance().getLocation().getLatitude();
        assertEquals(UserDefaults.getInstance().getFixedUserLocation().getLat(), latitude, 1e-9);
        // The presented latitude comes from the fixed point, which lies north of the phone's own
        // position by more than 1e-4 degrees.
        assertTrue(latitude > 33.2846 + 1e-4);

        // saved again and closed at once: the geocode and fetches that end later find the screen gone
        long asked = this.host.requests("/local_ids/");
        this.host.tap("保存");
        // Cancelling at once closes the screen while its geocode and fetches are still under way.
        // The wait then needs them to finish and the local identifiers to be stored.
        this.host.tap("キャンセル");
        this.host.runUntil(() -> this.host.requests("/local_ids/") > asked && NetworkResourceManager.getInstance().localIdentifiersDataSource != null, 20000);
    }
}
