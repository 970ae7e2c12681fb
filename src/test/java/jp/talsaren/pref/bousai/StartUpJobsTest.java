/*
 * Covers the app's start-up and lifetime under Robolectric: the permission and policy onboarding,
 * quitting by back or screen-off, package-replaced broadcasts, the offline banner, area selection
 * from the Menu tab, copying a legacy database, and the crash report offered on the next start.
 * launchReturningUser builds the common state. That state has the permissions granted, the
 * location service's binder registered for bindService, area "44202" registered, the Top tab
 * loaded and a running task whose top activity is MainActivity. Tests that leave the app check the
 * hand-over through assertHandedOver, which needs an alarm scheduled and the service started.
 * Permission dialogs are answered by answer, which pauses and resumes the activity around the
 * delivered result.
 */
package jp.talsaren.pref.bousai;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.db.Additional;
import jp.minodex.guide.db.Geography;
import jp.minodex.guide.db.Place;
import jp.talsaren.pref.bousai.service.SignificantLocationChangeService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-up jobs: permissions, areas again from the Menu tab, quitting, updates and the network. */
@RunWith(RobolectricTestRunner.class)
public class StartUpJobsTest {

    /**
     * Built anew in setUp before each test; permissions are granted per test, so tests that launch
     * without granting meet the onboarding.
     */
    private AppHost host;

    @Before
    public void setUp() {
        this.host = new AppHost();
        // in Beppu, where the replacement server's data has no emergency
        this.host.locate(33.2846, 131.4914);
    }


    /**
     * A returning user with every permission (FOREGROUND_SERVICE_LOCATION is granted at install), the
     * background service bindable as Android binds it, and the app's task running: on the Top tab
     * with its weather.
     */
    private MainActivity launchReturningUser() throws Exception {
        // FOREGROUND_SERVICE_LOCATION is granted in addition to the location and notification
        // permissions.
        this.host.grantLocationAndNotifications(Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        // The service is created here and the binder from its onBind(null) is registered for its
        // ComponentName, so a bindService from the app gets this binder back.
        SignificantLocationChangeService service = Robolectric.buildService(SignificantLocationChangeService.class).create().get();
        shadowOf(this.host.application).setComponentNameAndServiceForBindService(
                new ComponentName(this.host.application, SignificantLocationChangeService.class), service.onBind(null));
        // Registered before the launch, so the app starts with area "44202" kept and does not open
        // the area picker.
        this.host.register("44202");
        MainActivity activity = this.host.launchToTop();
        // the weather shown: the Top tab's fetches have ended
        this.host.runUntil(() -> !this.host.findText("最高：15℃").isEmpty(), 20000);
        // The running-task list names this activity as the task's top, so any check of the running
        // tasks finds it on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        return activity;
    }

    /** Location tracking was handed to the background service: started, and its alarm set. */
    private void assertHandedOver() throws Exception {
        // The alarm is polled for first; getNextStartedService then takes the next recorded
        // started service, and it must be the location service.
        this.host.runUntil(() -> shadowOf(this.host.application.getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null, 5000);
        assertEquals(SignificantLocationChangeService.class.getName(),
                shadowOf(this.host.application).getNextStartedService().getComponent().getClassName());
    }

    /** Taps a shown text, then lets the main looper run what the tap posted (a dialog's buttons do). */
    private void tap(String text) throws Exception {
        this.host.tap(text);
        // The condition is already true and the limit is 0, so this returns after one run of the
        // looper; the callers rely on it for dialog buttons and for taps followed by an immediate
        // check such as isFinishing.
        this.host.runUntil(() -> true, 0);
    }

    /** The user answers the system's permission dialog, which pauses the activity while it shows. */
    private String[] answer(MainActivity activity, boolean granted) {
        // Only the last request is answered; a second call answers the request made after the
        // first answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same result, so the two location permissions
        // are granted or refused together.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // Only a grant is recorded, so a refused permission stays refused for later checks.
            this.host.grant(request.requestedPermissions);
        }
        // The activity is paused before the result arrives and resumed after it, as the system
        // dialog would; onResume therefore runs with the answer already delivered.
        this.host.controller.pause();
        // the system's answer, as Android delivers it
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The result goes through the activity-result path with the "@android:requestPermissions:"
        // key and the extras named above, so the activity's permission callback is reached as on a
        // device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        this.host.controller.resume();
        // The requested names are returned so that a test can check which request was answered.
        return request.requestedPermissions;
    }

    @Test
    public void permissionOnboardingExplainsThenAsksAndGoesOn() throws Exception {
        this.host.register("44202");
        MainActivity activity = this.host.launch();
        this.host.runUntil(() -> !this.host.findText("位置情報の利用について").isEmpty(), 5000);

        // OK on the explanation dialog starts the requests.
        this.tap("OK");
        // notifications first: a refusal does not stop the app
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, this.answer(activity, false));
        // The second request asks for the fine and coarse location permissions together; granting
        // them lets the launch go on to the weather on the Top tab.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                this.answer(activity, true));
        this.host.runUntil(() -> !this.host.findText("最高：15℃").isEmpty(), 20000);
    }

    @Test
    public void refusedLocationBlocksTheAppAndItsOkEndsIt() throws Exception {
        // No area is registered and no permission is granted, so the onboarding shows.
        MainActivity activity = this.host.launch();
        this.host.runUntil(() -> !this.host.findText("位置情報の利用について").isEmpty(), 5000);
        this.tap("OK");
        // The first request, for notifications, is granted and the second, for location, is
        // refused.
        this.answer(activity, true);
        this.answer(activity, false);

        this.host.runUntil(() -> !this.host.findText("位置情報の利用が許可されていません").isEmpty(), 5000);
        // The fragment tagged "modal_loop_launch" is not added once location is refused.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("modal_loop_launch"));
        this.tap("OK");
        // OK on the refusal dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeTheTabsAreUpAsksToQuit() throws Exception {
        this.host.grantLocationAndNotifications();
        this.host.register("44202");
        MainActivity activity = this.host.launch();
        // The running task is set as in launchReturningUser, since this test launches without that
        // helper.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

        // Back is pressed right after launch, while the tabs are still being built.
        activity.onBackPressed();
        this.host.runUntil(() -> !this.host.findText("アプリを終了しますか？").isEmpty(), 5000);
        // the launch goes on under the dialog; its fetches end before the next test
        this.host.runUntil(() -> !this.host.findText("最高：15℃").isEmpty(), 20000);
    }

    @Test
    public void decliningThePolicyEndsTheApp() throws Exception {
        // Nothing is granted or registered, so the policy dialog comes first.
        MainActivity activity = this.host.launch();
        this.host.runUntil(() -> !this.host.findText("終了する").isEmpty(), 5000);
        this.tap("終了する");
        assertTrue(activity.isFinishing());
        // Declining the policy ends the app before it makes any permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void quittingAtATabRootHandsOverToTheBackgroundService() throws Exception {
        MainActivity activity = this.launchReturningUser();

        activity.onBackPressed();
        this.host.runUntil(() -> !this.host.findText("アプリを終了しますか？").isEmpty(), 5000);
        // "はい" confirms quitting.
        this.tap("はい");
        assertTrue(activity.isFinishing());
        this.assertHandedOver();
    }

    @Test
    public void screenOffEndsTheActivityAndHandsOver() throws Exception {
        MainActivity activity = this.launchReturningUser();

        // The screen-off broadcast goes to the whole application, not only to the activity.
        this.host.application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        this.host.runUntil(activity::isFinishing, 5000);
        // The boot view is visible again once the activity finishes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boot_view).getVisibility());
        this.assertHandedOver();
    }

    @Test
    public void onlyAnUpdateOfThisAppRestartsTheService() throws Exception {
        this.launchReturningUser();

        // A replaced package other than this app starts no service.
        this.host.application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        // Lets the receiver run before checking that nothing was started.
        this.host.runUntil(() -> true, 0);
        assertNull(shadowOf(this.host.application).getNextStartedService());
        // The replaced package named in the data is this app's own, which hands over as quitting
        // does.
        this.host.application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:jp.talsaren.pref.bousai")));
        this.assertHandedOver();
    }

    @Test
    public void theOfflineBannerFollowsTheNetwork() throws Exception {
        this.launchReturningUser();
        // The network is up at first, so the banner is absent.
        assertTrue(this.host.findText("ネットワークに接続されていません").isEmpty());

        this.host.setOnline(false);
        this.host.runUntil(() -> !this.host.findText("ネットワークに接続されていません").isEmpty(), 5000);

        this.host.setOnline(true);
        this.host.runUntil(() -> this.host.findText("ネットワークに接続されていません").isEmpty(), 5000);
    }

    @Test
    public void theOfflineBannerFollowsTheNetworkAfterABreak() throws Exception {
        this.launchReturningUser();
        // Takes the activity through pause, stop, restart and resume; the banner must still follow
        // the network afterwards.
        this.host.controller.pause().stop().restart().resume();
        this.host.runUntil(this.host::firstScreenIsUp, 20000);

        this.host.setOnline(false);
        this.host.runUntil(() -> !this.host.findText("ネットワークに接続されていません").isEmpty(), 5000);
    }

    /** Opens the Menu tab's area selection, as the user taps it. */
    private void openAreaSelection() throws Exception {
        // Tab index 2 is the Menu tab.
        this.host.tapTab(2);
        this.host.runUntil(() -> !this.host.findText("地域選択").isEmpty(), 5000);
        this.tap("地域選択");
    }

    /** On the area selection, taps a slot and picks a city of Oita prefecture for it. */
    private void pick(String slot, String city) throws Exception {
        // The slot's label is awaited first, because the list is loaded from the server.
        this.host.runUntil(() -> !this.host.findText(slot).isEmpty(), 20000);
        this.tap(slot);
        // Region, prefecture and city are each awaited and tapped in that order, since each list
        // is filled after the previous tap.
        for (String next : new String[] {"九州・沖縄", "大分県", city}) {
            this.host.runUntil(() -> !this.host.findText(next).isEmpty(), 20000);
            this.tap(next);
        }
        // The picked slot shows prefecture and city joined.
        this.host.runUntil(() -> !this.host.findText("大分県" + city).isEmpty(), 20000);
    }

    @Test
    public void areasAreAddedChangedAndDeletedFromTheMenu() throws Exception {
        MainActivity activity = this.launchReturningUser();
        this.openAreaSelection();

        // "大分市" goes into a new slot, then "中津市" replaces the Beppu slot.
        this.pick("地域を追加", "大分市");
        this.pick("大分県別府市", "中津市");
        assertTrue(this.host.findText("大分県別府市").isEmpty());
        // After "削除", the "大分市" row disappears and only one local identifier remains, with id
        // "44203".
        this.tap("削除");
        this.host.runUntil(() -> this.host.findText("大分県大分市").isEmpty(), 20000);
        assertEquals("44203", UserDefaults.getInstance().getLocalIdentifiers().getJSONObject(0).getString("id"));
        assertEquals(1, UserDefaults.getInstance().getLocalIdentifiers().length());

        // closed and opened again: the list comes back from the server
        activity.onBackPressed();
        // The screen counts as closed once its "大分県中津市" row is gone.
        this.host.runUntil(() -> this.host.findText("大分県中津市").isEmpty(), 5000);
        this.tap("地域選択");
        this.host.runUntil(() -> !this.host.findText("大分県中津市").isEmpty(), 20000);
        // After reopening, two "地域を追加" slots are shown beside the kept area.
        assertEquals(2, this.host.findText("地域を追加").size());
    }

    @Test
    public void areaSelectionClosedBeforeItsAreasArriveLeavesTheMenu() throws Exception {
        MainActivity activity = this.launchReturningUser();
        this.openAreaSelection();
        // Back comes right after opening, before the areas arrive.
        activity.onBackPressed();
        // the areas that the closed screen asked for arrive meanwhile
        this.host.runFor(3000);
        // The Menu's "地域選択" is still shown, so the late areas did not reopen the closed screen.
        assertFalse(this.host.findText("地域選択").isEmpty());
    }

    @Test
    public void areaNamesAreTranslatedAndBack() throws Exception {
        this.launchReturningUser();
        this.openAreaSelection();
        this.host.runUntil(() -> !this.host.findText("地域を追加").isEmpty(), 20000);
        this.tap("地域を追加");
        this.host.runUntil(() -> !this.host.findText("九州・沖縄").isEmpty(), 20000);

        // the device speaks English (Robolectric's default locale)
        this.tap("翻訳");
        this.host.runUntil(() -> !this.host.findText("Kyushu-Okinawa").isEmpty(), 20000);
        this.tap("原文");
        this.host.runUntil(() -> !this.host.findText("九州・沖縄").isEmpty(), 5000);
    }

    @Test
    public void anEmptyAreaListKeepsTheUserInThePicker() throws Exception {
        this.host.grantLocationAndNotifications();
        // register() is called with no areas, so the launch ends in the picker for the main area.
        this.host.register();
        MainActivity activity = this.host.launch();
        this.host.runUntil(() -> !this.host.findText("メインの地域を選択").isEmpty(), 20000);

        // its close does nothing, and back only opens it again
        assertFalse(activity.findViewById(R.id.right_button).isEnabled());
        activity.onBackPressed();
        this.host.runUntil(() -> !this.host.findText("メインの地域を選択").isEmpty(), 20000);
        // No "tab_1" fragment exists, so the tabs were never built.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tab_1"));
    }

    @Test
    public void theLegacyDatabaseIsCopiedAndRemoved() throws Exception {
        // The legacy file is made at the app's database path before the launch, so the start-up
        // finds it.
        File legacy = this.host.application.getDatabasePath("GGShelter_v5.db");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        old.execSQL("CREATE TABLE Place (id INTEGER PRIMARY KEY, identifier TEXT, title TEXT, latitude TEXT, longitude TEXT)");
        old.execSQL("CREATE TABLE Geography (id INTEGER PRIMARY KEY, URL TEXT, result TEXT)");
        // Additional.place holds a Place row id; the row below points at id 2.
        old.execSQL("CREATE TABLE Additional (id INTEGER PRIMARY KEY, title TEXT, description TEXT, place INTEGER)");
        old.execSQL("INSERT INTO Place VALUES (1, '9001', '南部公民館', '33.2', '131.6')");
        old.execSQL("INSERT INTO Place VALUES (2, '9002', '北部小学校', '33.3', '131.5')");
        old.execSQL("INSERT INTO Geography VALUES (1, 'https://api.backend.example/v/3/local/index/limit/50/page/1', '[]')");
        old.execSQL("INSERT INTO Additional VALUES (1, '収容人数', '200人', 2)");
        old.close();

        this.launchReturningUser();
        // The launch copies the rows and then deletes the legacy file.
        assertFalse(legacy.exists());
        List<Place> places = new Select().from(Place.class).execute();
        assertEquals(2, places.size());
        assertEquals("[]", ((Geography) new Select().from(Geography.class).execute().get(0)).result);
        Additional additional = new Select().from(Additional.class).<Additional>execute().get(0);
        assertEquals("200人", additional.description);
        // The copied Additional still points at "北部小学校", so the Place ids survive the copy.
        assertEquals("北部小学校", additional.place.title);
    }

    /** A thread of the running app crashes; the app is started again and shows its first screen. */
    private MainActivity crashAndStartAgain() throws Exception {
        // The uncaught exception ends only this thread and does not fail the test thread; join
        // waits for it before the activity is torn down.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        crashing.start();
        crashing.join();
        // The activity is destroyed and a new one launched to the Top tab, as on the next start.
        this.host.controller.pause().stop().destroy();
        return this.host.launchToTop();
    }

    @Test
    public void afterACrashTheNextStartOffersToMailTheReport() throws Exception {
        this.launchReturningUser();
        MainActivity activity = this.crashAndStartAgain();

        this.host.runUntil(() -> !this.host.findText("エラーレポート").isEmpty(), 5000);
        this.tap("送信する");
        // The mailer is started for a result, which is read here.
        ShadowActivity.IntentForResult mail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
        assertEquals("mailto:error.report@mail.example", mail.intent.getDataString());
        // The subject starts with a tag holding the app's package name, and the body holds the
        // exception's message.
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[Error report][jp.talsaren.pref.bousai]"));
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_TEXT).contains("crash for the report"));

        // back from the mailer, the app ends
        shadowOf(activity).receiveResult(mail.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeclinedReportIsNotOfferedAgain() throws Exception {
        this.launchReturningUser();
        this.crashAndStartAgain();
        this.host.runUntil(() -> !this.host.findText("送信しない").isEmpty(), 5000);
        // "送信しない" declines the report.
        this.tap("送信しない");

        // A further start shows no report dialog, so the declined report is not offered again.
        this.host.controller.pause().stop().destroy();
        this.host.launchToTop();
        assertTrue(this.host.findText("エラーレポート").isEmpty());
    }
}
