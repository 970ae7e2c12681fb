/*
 * Exercises the timeline reached from the Top tab's "防災情報・お知らせ" entry: its area pages, unread
 * marks and badge, read-all, translation, pull-to-refresh, its segments and the detail modals it
 * opens. openTimeline registers areas, launches, waits for the entry's click listener and then for
 * the "大雨警報" row, and returns the user's UUID. That UUID lets registerOnServer change the user's
 * areas on the server behind the app's back. row finds a shown view by the start of its text, and
 * tapRow climbs from it to a clickable ancestor. pullToRefresh drags the shown SwipeRefreshLayout
 * and calls its listener, and some tests store a broadcast setting or an observatory before
 * opening so that a segment has data.
 */
package jp.talsaren.pref.bousai;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import javax.net.ssl.HttpsURLConnection;

import jp.minodex.core.json.psn.Area;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.kihoku.fragment.KihokuWebBrowserFragment;
import jp.minodex.oita.fragment.WaterLevelHistoryDetailFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.model.realm.OitaPsnSetting;
import jp.minodex.oita.model.realm.WaterLevelObservatory;
import jp.talsaren.pref.bousai.service.PushNotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The timeline of disaster information and notices (one page per area, refresh, translation, read
 * all, the unread badge), its broadcast and water-level segments, and the details opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    private AppHost host;
    /**
     * Set by openTimeline or by a test that launches by itself; pullToRefresh and the fragment
     * lookups read it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications();
        // in Beppu: the timeline's first page is the area where the user is
        this.host.locate(33.2846, 131.4914);
    }

    /** Launches for a user of these areas and opens the timeline from the Top tab. Returns the UUID. */
    private String openTimeline(String... areas) throws Exception {
        // The UUID returned by the host's register is passed back to the caller for
        // registerOnServer.
        String uuid = this.host.register(areas);
        this.activity = this.host.launchToTop();
        // the entry opens the timeline once it is loaded
        this.host.runUntil(() -> this.activity.findViewById(R.id.disaster_layout).hasOnClickListeners(), 20000);
        this.host.tap("防災情報・お知らせ");
        // The "大雨警報" row shows that the first page has loaded.
        this.host.runUntil(() -> this.row("大雨警報") != null, 20000);
        return uuid;
    }

    /** The shown row (title, then body) whose text starts with the title. */
    private View row(String title) {
        // Walks the shown texts in the host's order and takes the first text starting with the
        // title; the inner loop returns its first view, or moves on when findText finds none.
        // Returns null when nothing matches.
        for (String text : this.host.texts()) {
            if (text.startsWith(title)) {
                for (View view : this.host.findText(text)) {
                    return view;
                }
            }
        }
        return null;
    }

    private void tapRow(String title) {
        View view = this.row(title);
        // Climbs to the nearest ancestor with a click listener; a title not shown gives a null
        // view here, and with no clickable ancestor the climb ends in an exception.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** A segment's own button: the user's tap checks it. */
    private void selectSegment(String title) {
        // The last view with the text is clicked, so an earlier view carrying the same text is
        // passed over.
        this.host.findText(title).get(this.host.findText(title).size() - 1).performClick();
    }

    /** The user's finger pulls the shown list down and lets go. */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = null;
        // Breadth-first from the content view, so the shallowest shown SwipeRefreshLayout is taken
        // and hidden pages are skipped.
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(this.activity.findViewById(android.R.id.content));
        while (swipe == null) {
            View view = views.poll();
            if (view instanceof SwipeRefreshLayout && view.isShown()) {
                swipe = (SwipeRefreshLayout) view;
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        long time = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // Down at y 10, then moves every 40 px up to 1000, each 40 ms later, then up at 1000: a
        // 990 px pull that must leave the layout refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // the spinner's animation calls the app when it ends; Robolectric draws no frames to end
        // it, so its listener is called as the layout's animation would
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A final copy of swipe, which the lambda needs because swipe is reassigned above.
        SwipeRefreshLayout spinner = swipe;
        this.host.runUntil(() -> !spinner.isRefreshing(), 20000);
    }

    /** The areas kept on the server for this user change, as on another phone of the user. */
    private void registerOnServer(String uuid, String... localIds) throws IOException {
        // setDoOutput makes the request a POST; the body is, for example, "local_ids=44201,44203",
        // and only a 200 reply passes.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.backend.example/token-api/local_ids/" + uuid).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("local_ids=" + String.join(",", localIds)).getBytes(StandardCharsets.UTF_8));
        assertTrue(connection.getResponseCode() == 200);
    }

    @Test
    @Config(qualifiers = "ja")
    public void readAllMarksEveryRowReadAndClearsTheBadge() throws Exception {
        this.host.register("44201", "44203");
        this.activity = this.host.launchToTop();
        // The "未読あり" badge shows once the Top tab has loaded the timeline.
        this.host.runUntil(() -> !this.host.findText("未読あり").isEmpty(), 20000);
        // the Top tab shown again counts the unread rows of its kept timeline once
        int unread = NetworkResourceManager.getInstance().timlineUnreadCount;
        this.host.tapTab(1);
        this.host.tapTab(0);
        this.host.runUntil(() -> !this.host.findText("未読あり").isEmpty(), 20000);
        assertEquals(unread, (int) NetworkResourceManager.getInstance().timlineUnreadCount);
        this.host.tap("防災情報・お知らせ");
        this.host.runUntil(() -> this.row("大雨警報") != null, 20000);
        // a page per area: where the user is, then the registered ones
        assertFalse(this.host.findText("▲別府市").isEmpty());
        assertFalse(this.host.findText("中津市").isEmpty());
        assertFalse(this.host.findText("●").isEmpty());

        this.host.tap("すべて既読");
        this.host.runUntil(() -> !this.host.findText("すべて既読にしますか").isEmpty(), 5000);
        // The second "すべて既読" is the dialog's confirm button; the first is the button that opened
        // it.
        this.host.findText("すべて既読").get(1).performClick();
        this.host.runUntil(() -> this.host.findText("●").isEmpty(), 5000);

        this.activity.onBackPressed();
        this.host.runUntil(() -> !this.host.findText("避難所・ハザードマップ").isEmpty(), 5000);
        // Back on the Top tab, the badge is gone.
        this.host.runUntil(() -> this.host.findText("未読あり").isEmpty(), 5000);
    }

    @Test
    public void translateShowsTheRowsInTheUsersLanguageAndBack() throws Exception {
        this.openTimeline("44201");
        this.host.tap("翻訳");
        this.host.runUntil(() -> this.row("Evacuation order issued") != null, 10000);
        // Once translated, the Japanese title is no longer shown.
        assertTrue(this.row("避難指示　発令") == null);

        this.host.tap("原文");
        this.host.runUntil(() -> this.row("避難指示　発令") != null, 10000);
    }

    @Test
    public void pullToRefreshShowsTheAreasKeptOnTheServer() throws Exception {
        String uuid = this.openTimeline("44201");
        // Only "44201" is registered at first, so no "中津市" page exists.
        assertTrue(this.host.findText("中津市").isEmpty());

        this.registerOnServer(uuid, "44201", "44203");
        this.pullToRefresh();
        this.host.runUntil(() -> !this.host.findText("中津市").isEmpty(), 10000);
    }

    @Test
    public void offlineTheGateAnswersTheTimelineFromTheCache() throws Exception {
        String uuid = this.openTimeline("44201");

        // the phone loses its network, and the server's data for the user changes meanwhile
        ConnectivityManager connectivity = (ConnectivityManager) this.host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each registered network callback gets onLost for the active network, as the system sends
        // when the network drops.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        this.registerOnServer(uuid, "44201", "44203");
        // The request count before the refresh marks where the check for "timelines" requests
        // begins.
        int served = this.host.server.getRequests().size();
        this.pullToRefresh();

        // the last answers, kept by the gate, are shown again, and nothing was asked of the server
        this.host.runUntil(() -> this.row("避難指示　発令") != null, 10000);
        // No "中津市" page appears although the server now keeps that area, which shows the shown
        // rows came from the cache.
        assertTrue(this.host.findText("中津市").isEmpty());
        assertTrue(this.host.server.getRequests().subList(served, this.host.server.getRequests().size()).stream().noneMatch(r -> r.contains("timelines")));
    }

    @Test
    public void broadcastSegmentListsTheChosenAreas() throws Exception {
        // Stores broadcast area "301", in city "44201" and marked available, before opening, so
        // the segment lists only that area's broadcasts.
        OitaPsnSetting.addOrUpdate("301", "大分市", new Gson().fromJson("{\"id\":\"301\",\"name\":\"大分市中心部\",\"city_id\":\"44201\",\"available\":true}", Area.class));
        this.openTimeline("44201");
        this.selectSegment("防災無線");
        this.host.runUntil(() -> this.row("防災行政無線\nこちらは防災大分です。") != null, 10000);
        // The broadcast of an area not chosen is absent.
        assertTrue(this.row("防災行政無線\nこちらは防災別府です。") == null);
    }

    @Test
    public void aSegmentLeftBeforeItsListArrivesDoesNotReplaceTheShownOne() throws Exception {
        OitaPsnSetting.addOrUpdate("301", "大分市", new Gson().fromJson("{\"id\":\"301\",\"name\":\"大分市中心部\",\"city_id\":\"44201\",\"available\":true}", Area.class));
        this.openTimeline("44201");
        this.selectSegment("防災無線");
        // back to the disaster list before the broadcasts arrive
        this.selectSegment("災害情報");
        // A set radioDataSource shows that the broadcasts have arrived; one more second lets any
        // late redraw run.
        this.host.runUntil(() -> NetworkResourceManager.getInstance().radioDataSource != null, 10000);
        this.host.runFor(1000);
        // The disaster list stays shown after the broadcasts arrive.
        assertTrue(this.row("大雨警報") != null);
    }

    @Test
    public void waterLevelRowOpensItsHistoryDetail() throws Exception {
        // Observatory 11 is stored before opening, so the water-level segment lists only its rows.
        WaterLevelObservatory.addWithNode(new JSONObject("{\"id\":11,\"lat\":33.2391,\"lng\":131.6051}"), true);
        this.openTimeline("44201");
        this.selectSegment("水位履歴");
        this.host.runUntil(() -> this.row("大分川 府内大橋 氾濫注意水位") != null, 10000);
        // The row of an observatory not stored is absent.
        assertTrue(this.row("山国川 下唐原") == null);

        this.tapRow("大分川 府内大橋 氾濫注意水位");
        this.host.runUntil(() -> !this.host.findText("府内大橋観測所の水位が氾濫注意水位に達しました。").isEmpty(), 10000);
        // The row opens its history detail as the modal.
        assertTrue(this.activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof WaterLevelHistoryDetailFragment);
    }

    @Test
    public void waterLevelDetailTranslatesItsText() throws Exception {
        WaterLevelObservatory.addWithNode(new JSONObject("{\"id\":11,\"lat\":33.2391,\"lng\":131.6051}"), true);
        this.openTimeline("44201");
        this.selectSegment("水位履歴");
        this.host.runUntil(() -> this.row("大分川 府内大橋 氾濫注意水位") != null, 10000);
        this.tapRow("大分川 府内大橋 氾濫注意水位");
        this.host.runUntil(() -> this.activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof WaterLevelHistoryDetailFragment
                && !this.host.findText("翻訳").isEmpty(), 10000);
        // The last "翻訳" is taken, since the timeline's own "翻訳" behind the modal is found too.
        this.host.findText("翻訳").get(this.host.findText("翻訳").size() - 1).performClick();
        this.host.runUntil(() -> !this.host.findText("原文").isEmpty(), 10000);
        this.host.tap("原文");
        // "原文" brings the "翻訳" button back.
        this.host.runUntil(() -> !this.host.findText("翻訳").isEmpty(), 10000);
    }

    @Test
    public void anAreaWithoutNewsSaysThereIsNothing() throws Exception {
        // Area "44205" is registered; tapping its page "佐伯市" shows the empty message.
        this.openTimeline("44205");
        this.host.tap("佐伯市");
        this.host.runUntil(() -> !this.host.findText("現在取得情報はありません。").isEmpty(), 10000);
    }

    @Test
    public void waterLevelSegmentWithoutObservatoriesSaysThereIsNothing() throws Exception {
        this.openTimeline("44201");
        this.selectSegment("水位履歴");
        // No observatory is stored here, so the segment is empty.
        this.host.runUntil(() -> !this.host.findText("現在取得情報はありません。").isEmpty(), 10000);
    }

    @Test
    @Config(qualifiers = "ja")
    public void rowOpensItsDetailAndTheNextItem() throws Exception {
        this.openTimeline("44201");
        this.tapRow("避難指示　発令");
        this.host.runUntil(() -> !this.host.findText("大雨のため、大分川流域に避難指示を発令しました。速やかに避難してください。").isEmpty(), 10000);
        assertTrue(this.activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof CommonsDetailFragment);

        // "▼" moves to the next item and "▲" back to the previous one.
        this.host.tap("▼");
        this.host.runUntil(() -> !this.host.findText("大分市役所本庁舎を避難所として開設しました。").isEmpty(), 10000);
        this.host.tap("▲");
        this.host.runUntil(() -> !this.host.findText("大雨のため、大分川流域に避難指示を発令しました。速やかに避難してください。").isEmpty(), 10000);
    }

    @Test
    @Config(qualifiers = "ja")
    public void theNextItemShowsItsOwnTitle() throws Exception {
        this.openTimeline("44201");
        this.tapRow("避難指示　発令");
        this.host.runUntil(() -> !this.host.findText("大雨のため、大分川流域に避難指示を発令しました。速やかに避難してください。").isEmpty(), 10000);
        this.host.tap("▼");
        this.host.runUntil(() -> !this.host.findText("大分市役所本庁舎を避難所として開設しました。").isEmpty(), 10000);
        View navigation = this.activity.getSupportFragmentManager().findFragmentByTag("modal").getView().findViewById(R.id.navigation);
        // The navigation's title follows the item now shown.
        assertEquals("避難所開設", ((TextView) navigation.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void detailTranslatesItsText() throws Exception {
        this.openTimeline("44201");
        this.tapRow("避難指示　発令");
        this.host.runUntil(() -> !this.host.findText("翻訳").isEmpty() && this.activity.getSupportFragmentManager().findFragmentByTag("modal") != null, 10000);
        this.host.findText("翻訳").get(this.host.findText("翻訳").size() - 1).performClick();
        this.host.runUntil(() -> !this.host.findText("Oita City").isEmpty(), 10000);
        // After translating, exactly one view still shows "大分市".
        assertTrue(this.host.findText("大分市").size() == 1);
    }

    @Test
    @Config(qualifiers = "ja")
    public void pushedDetailShowsItsImagePlaysItsAudioAndOpensItsLink() throws Exception {
        // the phone's player takes any sound and plays it for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A one-element array, so the listener lambda can count the players it sees created.
        int[] players = new int[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        this.host.register("44201");
        this.activity = this.host.launchToTop();
        Bundle message = new Bundle();
        message.putString("title", "避難指示");
        message.putString("body", "大分川流域に避難指示を発令しました。");
        message.putString("id", "5001");
        // The push is handed straight to the service's onMessageReceived; its "はい" dialog then
        // opens the item's detail.
        Robolectric.setupService(PushNotificationService.class).onMessageReceived(new RemoteMessage(message));
        this.host.runUntil(() -> !this.host.findText("はい").isEmpty(), 5000);
        this.host.tap("はい");
        // Waits until the detail's image map holds the notice image, which shows the image has
        // loaded.
        this.host.runUntil(() -> this.activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof CommonsDetailFragment
                && ((CommonsDetailFragment) this.activity.getSupportFragmentManager().findFragmentByTag("modal")).getImages().containsKey("https://asset.example/oita/images/notice.png"), 20000);

        this.host.tap("音声を再生");
        // the phone's volume is at 0: the app offers to raise it
        this.host.runUntil(() -> !this.host.findText("はい").isEmpty(), 5000);
        this.host.tap("はい");
        this.host.runUntil(() -> !this.host.findText("一時停止").isEmpty(), 10000);
        this.host.tap("一時停止");
        this.host.runUntil(() -> !this.host.findText("音声を再生").isEmpty(), 5000);

        // the user leaves the app and comes back: the raised volume is set back once, and the
        // volume the user sets later is kept
        AudioManager audio = (AudioManager) this.host.application.getSystemService(Context.AUDIO_SERVICE);
        this.host.controller.pause();
        // Leaving the app sets the volume back to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        this.host.controller.resume().pause().resume();
        // The user's later 5 survives a further resume, pause and resume, so the volume is set
        // back only once.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // a sound whose download ends after the user left is not played; back, the user plays it
        this.host.runUntil(() -> !this.host.findText("音声を再生").isEmpty(), 10000);
        this.host.tap("音声を再生");
        int before = players[0];
        this.host.controller.pause();
        this.host.runFor(2000);
        // While paused no new player is created, so the sound whose download ended meanwhile is
        // not played.
        assertEquals(before, players[0]);
        this.host.controller.resume();
        this.host.runUntil(() -> !this.host.findText("音声を再生").isEmpty(), 10000);
        this.host.tap("音声を再生");
        // the detail may rebuild its cells after the tap, so the new player tells that it plays
        this.host.runUntil(() -> players[0] > before, 10000);

        this.host.tap("https://asset.example/oita/html/ja/evacuation.html");
        // Tapping the link opens KihokuWebBrowserFragment as the modal.
        this.host.runUntil(() -> this.activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof KihokuWebBrowserFragment, 5000);
    }
}
