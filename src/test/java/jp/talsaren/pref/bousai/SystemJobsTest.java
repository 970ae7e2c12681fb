/*
 * Tests work the system starts outside the user's taps: deep links, FCM token enrolment,
 * background location monitoring, boot, Pinpoint profiles and analytics events. setUp grants every
 * permission, places the device at Beppu, registers area 44202, and binds
 * SignificantLocationChangeService for its exact intent. Results are read from the fake server's
 * enrolment paths, Robolectric's service and alarm shadows, and the fragment under
 * MainActivity.MODAL_TAG. Tests that wait on enrolments use enrolmentOf, which polls and then
 * picks the path for one token.
 */
package jp.talsaren.pref.bousai;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.fragment.SafetyEditFragment;
import jp.minodex.oita.fragment.GroupFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.model.Pinpoint;
import jp.talsaren.pref.bousai.service.PushNotificationService;
import jp.talsaren.pref.bousai.service.SignificantLocationChangeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that the system starts: links, the legacy push, token enrolment, background monitoring, boot, Pinpoint and analytics. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications(Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        this.host.locate(33.2846, 131.4914);
        this.host.register("44202");
        // the system binds SignificantLocationChangeService as Android would: created, then its binder handed over
        Intent service = new Intent(this.host.application, SignificantLocationChangeService.class);
        // The ForIntent variant only matches this intent, so a bind with it receives the binder of
        // the freshly set-up service.
        shadowOf(this.host.application).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(this.host.application, SignificantLocationChangeService.class),
                Robolectric.setupService(SignificantLocationChangeService.class).onBind(service));
    }



    /**
     * Returns null when no modal is shown; aLinkWithoutCodeOpensOnlyTheTabs relies on that.
     */
    private Fragment modal() {
        return this.host.controller.get().getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_TAG);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** FCM's delivery of a new registration token. */
    private void newToken(String token) {
        // Calls onNewToken directly on a service instance created by Robolectric.
        Robolectric.setupService(PushNotificationService.class).onNewToken(token);
    }

    private String enrolmentOf(String token) throws InterruptedException {
        // Polls up to 10 s for a path containing /device_token/<token>/. If none has arrived,
        // findFirst().get() on the next line throws NoSuchElementException.
        this.host.runUntil(() -> this.host.server.getEnrolments().stream().anyMatch(path -> path.contains("/device_token/" + token + "/")), 10000);
        return this.host.server.getEnrolments().stream().filter(path -> path.contains("/device_token/" + token + "/")).findFirst().get();
    }

    @Test
    public void aGroupJoinLinkOpensTheJoinPage() throws Exception {
        this.host.launchToTop();
        this.host.controller.pause().stop();
        // The link is delivered through newIntent to the stopped activity, as it would be to an
        // app already running.
        this.host.controller.newIntent(link("jp.talsaren.pref.bousai://group/join/x/owner-1/y/77")).restart().resume();
        this.host.runUntil(() -> modal() instanceof GroupFragment, 20000);
        // The href keeps owner-1 and 77, drops x and y, and puts the device UUID before them.
        assertEquals("https://family-group.example/oita/group/join/" + UserDefaults.getInstance().getUUID() + "/owner-1/77",
                modal().getArguments().getString("href"));
    }

    @Test
    public void aGroupJoinLinkOpensTheClosedAppOnTheJoinPage() throws Exception {
        this.host.launch(link("jp.talsaren.pref.bousai://group/join/x/owner-1/y/77"));
        this.host.runUntil(() -> modal() instanceof GroupFragment, 20000);
        assertTrue(modal().getArguments().getString("href").endsWith("/owner-1/77"));
    }

    @Test
    public void aSafetyCodeLinkOpensTheSafetyEditorWithTheCode() throws Exception {
        this.host.launch(link("jp.talsaren.pref.bousai://safety?code=AB12"));
        this.host.runUntil(() -> modal() instanceof SafetyEditFragment, 20000);
        // The code query parameter, AB12, is passed on as received_group_code.
        assertEquals("AB12", modal().getArguments().getString("received_group_code"));
    }

    @Test
    public void aLinkWithoutCodeOpensOnlyTheTabs() throws Exception {
        this.host.launch(link("jp.talsaren.pref.bousai://safety"));
        this.host.runUntil(() -> !this.host.findText("最高：15℃").isEmpty(), 20000);
        // Without a code, only the tabs come up and no modal is added.
        assertNull(modal());
    }

    @Test
    public void aNewTokenIsEnrolledWithTheLocationAreaAndSettings() throws Exception {
        this.host.launchToTop();
        newToken("token-1");
        String enrolment = enrolmentOf("token-1");
        assertTrue(enrolment, enrolment.contains("/uuid/" + UserDefaults.getInstance().getUUID() + "/"));
        // Coordinates are written with six decimals, so 33.2846 becomes 33.284600. The settings
        // segment starts with 1,14.
        assertTrue(enrolment, enrolment.contains("/lat/33.284600/lng/131.491400/settings/1,14,"));
        assertEquals("token-1", UserDefaults.getInstance().getDeviceToken());
    }

    @Test
    public void aMutedCategoryIsLeftOutOfTheEnrolment() throws Exception {
        this.host.launchToTop();
        // With this setting set to the empty string, category 14 drops out of the enrolment while
        // 1 stays.
        UserDefaults.getInstance().setPushNotificationTsunami("");
        newToken("token-2");
        // The regex keeps only the segment between /settings/ and the next slash, for example
        // 1,14,… out of the full path.
        String settings = enrolmentOf("token-2").replaceFirst(".*/settings/([^/]*)/.*", "$1");
        assertTrue(settings, Arrays.asList(settings.split(",")).contains("1"));
        assertFalse(settings, Arrays.asList(settings.split(",")).contains("14"));
    }

    @Test
    public void leavingTheAppMonitorsTheLocationAndEnrolsEachFix() throws Exception {
        this.host.launchToTop();
        newToken("token-3");
        enrolmentOf("token-3");
        // Clearing the list means the later enrolmentOf only sees enrolments made after leaving
        // the app.
        this.host.server.getEnrolments().clear();

        this.host.controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignificantLocationChangeService.class.getName(), shadowOf(this.host.application).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) this.host.application.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Sending the alarm's PendingIntent fires it now, as the alarm would. The new location is
        // then expected to produce an enrolment with 33.238200 and 131.612600.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        this.host.locate(33.2382, 131.6126);
        assertTrue(enrolmentOf("token-3").contains("/lat/33.238200/lng/131.612600/"));
    }

    @Test
    public void bootProbesTheHostAndRestartsTheMonitoring() throws Exception {
        // the user's monitoring toggle (Menu) is on
        PreferenceManager.getDefaultSharedPreferences(this.host.application).edit().putString("UserDefaultsKeyForUseSignificantLocationChangeMonitoring", "true").commit();
        this.host.application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 100 × 50 ms = 5 s with peek, which does not consume the entry, so the get
        // below still finds it.
        for (int i = 0; i < 100 && shadowOf(this.host.application).peekNextStartedService() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(SignificantLocationChangeService.class.getName(), shadowOf(this.host.application).getNextStartedService().getComponent().getClassName());
        // After the boot probe, the hostname in use is the first entry of HOSTNAMES.
        assertEquals(AppConfig.HOSTNAMES.get(0), AppConfig.getInstance().getHostname());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf((AlarmManager) this.host.application.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void eachResumeUpdatesThePinpointEndpoint() throws Exception {
        this.host.launchToTop();
        // the areas as the app keeps them once the user has registered them in the area picker
        UserDefaults.getInstance().setLocalIdentifiers(NetworkResourceManager.getInstance().localIdentifiersDataSource);
        this.host.controller.pause().stop().restart().resume();
        this.host.runUntil(() -> !this.host.findText("最高：15℃").isEmpty(), 20000);
        List<String> sent = Pinpoint.getPinpointManager(this.host.application).getTargetingClient().getSentProfiles();
        // Only the last profile sent is checked; it must carry area 44202 and SettingNumbers.
        String last = sent.get(sent.size() - 1);
        assertTrue(last, last.contains("44202") && last.contains("SettingNumbers"));
    }

    @Test
    public void screensAreLoggedToAnalytics() throws Exception {
        MainActivity activity = this.host.launchToTop();
        // Tab 1's screen shows 大分県防災情報ポータル, and its SCREEN_VIEW event is logged with the screen
        // name リンク集.
        this.host.tapTab(1);
        this.host.runUntil(() -> !this.host.findText("大分県防災情報ポータル").isEmpty(), 10000);
        assertTrue(FirebaseAnalytics.getInstance(this.host.application).getLoggedEvents().stream().anyMatch(e -> e.first.equals(FirebaseAnalytics.Event.SCREEN_VIEW)
                && "リンク集".equals(e.second.getString(FirebaseAnalytics.Param.SCREEN_NAME))));
    }
}
