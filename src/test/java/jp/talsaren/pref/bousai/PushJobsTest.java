/*
 * Tests pushes as FCM hands them to the app, both while MainActivity is in front and after it has
 * gone to the background. push builds a data-message Bundle, resolves the messaging-event service
 * from the package manager and calls onMessageReceived on a fresh instance. The activity's state
 * comes from the host's controller: leave pauses and stops it, and reopen delivers an intent,
 * restarts it and waits for a modal under MainActivity.MODAL_TAG. Posted notifications are read
 * from the shadow NotificationManager. Sound work runs on the test WorkManager set up in setUp.
 */
package jp.talsaren.pref.bousai;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.foreground.SystemForegroundService;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.oita.fragment.GroupFragment;
import jp.minodex.oita.fragment.WaterLevelHistoryDetailFragment;
import jp.talsaren.pref.bousai.model.PushNotificationSoundWorkerReceiver;
import jp.talsaren.pref.bousai.service.PushNotificationService;
import jp.talsaren.pref.bousai.service.PushNotificationTrampoline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push as FCM hands it to the app: the in-app alert, the notification, the alarm sound and a tap's content. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * The intent action that Firebase messaging services declare, used here both to resolve the
     * one service and to query all of them.
     */
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications();
        this.host.locate(33.2846, 131.4914);
        // Installed before any push, so the sound worker's work is queued on a test WorkManager
        // whose constraints the test can mark as met.
        WorkManagerTestInitHelper.initializeTestWorkManager(this.host.application);
        this.host.register("44202");
    }

    /** FCM's delivery of a data message to the service that the package manager resolves for it. */
    private void push(String... keyValues) throws Exception {
        // Arguments are read as key, value pairs. An odd count throws on the last key.
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        // Resolving by action inside this package, rather than naming a class, makes the manifest
        // declaration part of what is tested.
        ResolveInfo resolved = this.host.application.getPackageManager().resolveService(new Intent(MESSAGING_EVENT).setPackage(this.host.application.getPackageName()), 0);
        // setupService creates the service and runs its onCreate before the message is delivered.
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.setupService(Class.forName(resolved.serviceInfo.name).asSubclass(Service.class));
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void pushesReachPushNotificationServiceAloneAndWorkManagersServicesAreDeclared() {
        PackageManager manager = this.host.application.getPackageManager();
        List<ResolveInfo> receivers = manager.queryIntentServices(new Intent(MESSAGING_EVENT).setPackage(this.host.application.getPackageName()), 0);
        // Exactly one service may take messaging events in this package, so a second declaration
        // fails here.
        assertEquals(1, receivers.size());
        assertEquals(PushNotificationService.class.getName(), receivers.get(0).serviceInfo.name);
        // WorkManager's foreground and job services must also be declared, since both must
        // resolve.
        assertNotNull(manager.resolveService(new Intent(this.host.application, SystemForegroundService.class), 0));
        assertNotNull(manager.resolveService(new Intent(this.host.application, SystemJobService.class), 0));
    }

    /** The notifications the app has posted. */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) this.host.application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The app goes to the background as when the user leaves it. */
    private void leave() {
        // Paused and stopped but not destroyed, so reopen can restart the same activity.
        this.host.controller.pause().stop();
    }

    /** The user opens the app again with an intent (a tapped notification) and it shows the given modal. */
    private void reopen(Intent intent, Class<? extends Fragment> modal) throws InterruptedException {
        // The intent is delivered before restart and resume, so the activity handles it as it
        // comes back.
        this.host.controller.newIntent(intent).restart().resume();
        MainActivity activity = this.host.controller.get();
        this.host.runUntil(() -> modal.isInstance(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_TAG)), 20000);
    }

    /** A tap on a notification below Android 12: the trampoline relays its content to MainActivity. */
    private void tapThroughTrampoline(Class<? extends Fragment> modal, String... keyValues) throws Exception {
        // Pairs are put into JSON and wrapped under the "push_notification_content_data" extra
        // that the trampoline reads.
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put(keyValues[i], keyValues[i + 1]);
        }
        Intent tap = new Intent(this.host.application, PushNotificationTrampoline.class);
        tap.putExtra("push_notification_content_data", new JSONWrapper(json));
        leave();
        // The trampoline starts an activity instead of showing anything itself. That started
        // intent is taken from the shadow application and replayed into MainActivity.
        new PushNotificationTrampoline().onReceive(this.host.application, tap);
        reopen(shadowOf(this.host.application).getNextStartedActivity(), modal);
    }

    @Test
    public void aPushWhileInFrontAsksAndOpensTheDetail() throws Exception {
        MainActivity activity = this.host.launchToTop();
        push("title", "大雨警報", "body", "別府市に大雨警報が発表されました。", "id", "5003");
        this.host.runUntil(() -> !this.host.findText("別府市に大雨警報が発表されました。").isEmpty(), 5000);
        // While the app is in front, the push shows as on-screen text and no notification is
        // posted.
        assertTrue(notifications().isEmpty());

        // Accepting the on-screen alert opens the detail modal for the pushed id.
        this.host.tap("はい");
        this.host.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_TAG) instanceof CommonsDetailFragment, 20000);
    }

    @Test
    public void aPushInTheBackgroundIsANotificationWhoseTapOpensTheDetail() throws Exception {
        this.host.launchToTop();
        leave();
        push("title", "大雨警報", "body", "別府市に大雨警報が発表されました。", "id", "5003");
        // In the background the same push posts exactly one notification, titled with the push's
        // title.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("大雨警報", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The notification's content intent is replayed as if tapped, and has to open the detail.
        reopen(shadowOf(notification.contentIntent).getSavedIntent(), CommonsDetailFragment.class);
    }

    @Test
    public void aPushWithMissingFieldsShowsNothing() throws Exception {
        // A push lacking either title or body posts nothing, checked here with no activity
        // running.
        push("body", "本文だけ", "id", "5003");
        push("title", "題だけ", "id", "5003");
        assertTrue(notifications().isEmpty());

        // in front, the alert needs the id of what it would open
        this.host.launchToTop();
        push("title", "大雨警報", "body", "番号のない通知");
        // Runs the main looper's pending work, so an alert the push might queue would be on screen
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(this.host.findText("番号のない通知").isEmpty());
    }

    @Test
    public void anAlarmPushPlaysTheSoundUntilStopped() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source reports 60000 ms of playback and no preparation delay, so the sound is
        // still playing when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = (AudioManager) this.host.application.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 3, so the check after stopping can show it was restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        push("title", "緊急", "subtitle", "大分市", "body", "津波警報が発表されました。", "sound", "alarm.wav");
        // An alarm push posts nothing at once. The notification only appears once the queued
        // worker runs.
        assertTrue(notifications().isEmpty());
        WorkManager workManager = WorkManager.getInstance(this.host.application);
        WorkInfo work = workManager.getWorkInfosByTag("PushNotificationSoundWorker").get().get(0);
        // Marking the first work tagged "PushNotificationSoundWorker" as ready lets it run.
        WorkManagerTestInitHelper.getTestDriver(this.host.application).setAllConstraintsMet(work.getId());
        this.host.runUntil(() -> !notifications().isEmpty(), 5000);
        // The notification's title here is the push's subtitle, not its title.
        assertEquals("大分市", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        assertTrue(players.get(0).isPlaying());
        // While the alarm plays, music volume is raised to the stream's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // stopped before its end, the sound gives the music its volume back
        new PushNotificationSoundWorkerReceiver().onReceive(this.host.application, new Intent());
        assertFalse(players.get(0).isPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aTappedNotificationRelayedByTheTrampolineOpensItsContent() throws Exception {
        this.host.launchToTop();
        // Each relayed tap's action picks the modal: a water-level history detail with an id, the
        // group list, and a news detail keyed by "notification_id".
        tapThroughTrampoline(WaterLevelHistoryDetailFragment.class, "title", "府内大橋", "body", "氾濫注意水位", "action", "waterlevel_history", "id", "9001");
        tapThroughTrampoline(GroupFragment.class, "title", "グループ", "body", "招待", "action", "group_list");
        // The group modal is closed before the third tap.
        this.host.controller.get().hideModal();
        tapThroughTrampoline(CommonsDetailFragment.class, "title", "お知らせ", "body", "本文", "action", "news_notification", "notification_id", "5003");
    }
}
