/*
 * Robolectric tests that drive MainActivity's top tab through an AppHost, which grants
 * permissions, sets a fake location, registers a user for an area code and launches the activity.
 * Each test polls with runUntil and a timeout until the asynchronously loaded screen reaches the
 * expected state, then asserts on views or on the URL loaded in the modal browser. setUp must
 * grant permissions and set the location before any test calls register and launchToTop. Several
 * tests share modalPage, which reads the URL through the Robolectric WebView shadow.
 */
package jp.talsaren.pref.bousai;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.minodex.guide.fragment.CommonsDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Top tab's own jobs: weather and emergency buttons, the JMA page, the COVID notice, My Timeline, the family group. */
@RunWith(RobolectricTestRunner.class)
public class TopTabJobsTest {

    /**
     * Rebuilt in setUp, so no state carries over between tests.
     */
    private AppHost host;

    @Before
    public void setUp() {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications();
        // in Oita city, where the replacement server's data reports an evacuation order
        this.host.locate(33.2382, 131.6126);
    }

    /** The page the modal browser on top of the screen has loaded, once it has one. */
    private String modalPage(MainActivity activity) throws InterruptedException {
        // A one-element array lets the polling lambda, which can only capture effectively final
        // locals, hand its result back out.
        String[] url = new String[1];
        this.host.runUntil(() -> {
            Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("modal");
            // The modal fragment or its view may not exist yet, so the condition stays false until
            // a WebView has loaded a URL or the 20-second timeout is reached.
            WebView web = modal == null || modal.getView() == null ? null : AppHost.find(modal.getView(), WebView.class);
            url[0] = web == null ? null : shadowOf(web).getLastLoadedUrl();
            return url[0] != null;
        }, 20000);
        return url[0];
    }

    @Test
    public void emergencyButtonOpensTheEvacuationOrder() throws Exception {
        String uuid = this.host.register("44201");
        MainActivity activity = this.host.launchToTop();
        // in an emergency the weather gives way to the buttons of the emergencies in force
        View button = activity.findViewById(R.id.commons_button);
        // Waiting for the button first means the hidden-weather checks run after the emergency
        // data arrived, not before anything loaded.
        this.host.runUntil(button::isShown, 20000);
        assertFalse(activity.findViewById(R.id.weather_content_layout).isShown());
        assertFalse(activity.findViewById(R.id.jmx_button).isShown());

        button.performClick();
        this.host.runUntil(() -> !this.host.findText("大雨のため、大分川流域に避難指示を発令しました。速やかに避難してください。").isEmpty(), 10000);
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("tab_1");
        // The detail fragment sits in tab_1's child fragment manager, not the activity's.
        assertTrue(tab.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CommonsDetailFragment && f.isResumed()));

        // the evacuation order's header leads to the user's My Timeline actions for its level
        this.host.runUntil(() -> activity.findViewById(R.id.my_timeline_button) != null && activity.findViewById(R.id.my_timeline_button).isShown(), 5000);
        activity.findViewById(R.id.my_timeline_button).performClick();
        // modalPage runs twice, once for the failure message; after the page loads, each call
        // returns on its first poll.
        assertTrue(this.modalPage(activity), this.modalPage(activity).matches("https://timeline\\.example/oita/show/" + uuid + "/action4"));
    }

    @Test
    public void weatherComesBackWhenTheEmergencyIsOver() throws Exception {
        this.host.register("44201");
        MainActivity activity = this.host.launchToTop();
        this.host.runUntil(activity.findViewById(R.id.commons_button)::isShown, 20000);

        // the user goes to Beppu, where nothing is in force, and comes back to the app there
        this.host.controller.pause().stop();
        this.host.locate(33.2846, 131.4914);
        this.host.controller.restart().start().resume();
        this.host.runUntil(() -> activity.findViewById(R.id.weather_content_layout).isShown(), 20000);
        // With no emergency in force, the evacuation layout must give way to the weather again.
        assertFalse(activity.findViewById(R.id.evacuation_content_layout).isShown());
    }

    @Test
    public void jmaButtonOpensTheForecastPage() throws Exception {
        this.host.register("44202");
        MainActivity activity = this.host.launchToTop();
        this.host.runUntil(() -> !this.host.findText("気象庁の天気予報").isEmpty(), 20000);
        this.host.tap("気象庁の天気予報");
        assertTrue(this.modalPage(activity), this.modalPage(activity).contains("jma.go.jp"));

        // the page's certificate is not valid: whatever the user answers, the page is not opened
        WebView web = AppHost.find(activity.getSupportFragmentManager().findFragmentByTag("modal").getView(), WebView.class);
        // This records which handler method the client calls, so the test can see that proceed is
        // never called.
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        SslCertificate certificate = new SslCertificate("www.jma.go.jp", "an unknown issuer", new Date(), new Date());
        // The certificate error is injected straight into the WebView's client, marked untrusted,
        // for the URL the modal loaded.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, this.modalPage(activity)));
        this.host.runUntil(() -> !this.host.findText("はい").isEmpty(), 5000);
        // Tapping the affirmative answer ("はい") still has to lead to cancel, as the final
        // assertion checks.
        this.host.tap("はい");
        this.host.runUntil(() -> !answers.isEmpty(), 5000);
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void covidNoticeOpensItsPage() throws Exception {
        this.host.register("44202");
        MainActivity activity = this.host.launchToTop();
        this.host.runUntil(() -> !this.host.findText("感染症に関するお知らせ").isEmpty(), 20000);
        this.host.tap("感染症に関するお知らせ");
        // The notice page URL is fixed and carries neither the user id nor the location.
        assertEquals("https://asset.example/oita/html/ja/notice.html", this.modalPage(activity));
    }

    @Test
    public void myTimelineOpensForTheUserAndPlace() throws Exception {
        String uuid = this.host.register("44202");
        MainActivity activity = this.host.launchToTop();
        this.host.tap("マイ・タイムライン");
        String url = this.modalPage(activity);
        // The prefix ends at 33.2, so it checks that setUp's latitude 33.2382 reaches the URL
        // without depending on how its remaining digits are formatted.
        assertTrue(url, url.startsWith("https://timeline.example/oita/index/" + uuid + "/33.2"));
    }

    @Test
    public void familyGroupOpensForTheUser() throws Exception {
        String uuid = this.host.register("44202");
        MainActivity activity = this.host.launchToTop();
        this.host.tap("家族グループ");
        // Exact match: the family group URL holds only the user id and no location.
        assertEquals("https://family-group.example/oita/index/" + uuid, this.modalPage(activity));
    }
}
