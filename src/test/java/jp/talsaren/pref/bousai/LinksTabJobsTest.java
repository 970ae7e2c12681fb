/*
 * Robolectric tests of the Links tab that all start from the state built in setUp: permissions
 * granted, a fixed position, a registered area, the app launched to Top, then switched to the
 * Links tab. After each tap the tests poll through AppHost.runUntil until some text appears or
 * goes away, because the tab's content arrives asynchronously from the host's server. Loaded pages
 * are checked through the Robolectric shadow of the WebView that AppHost.find returns, and offline
 * behaviour through AppHost.setOnline.
 */
package jp.talsaren.pref.bousai;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Links tab: the links for the user's location, their translation, and the official accounts. */
@RunWith(RobolectricTestRunner.class)
public class LinksTabJobsTest {

    /**
     * Built fresh in setUp for every test, so no state carries over between tests through this
     * field.
     */
    private AppHost host;
    private MainActivity activity;

    /** A returning user in Beppu (area 別府市) opens the Links tab. */
    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications();
        this.host.locate(33.2846, 131.4914);
        this.host.register("44202");
        this.activity = this.host.launchToTop();
        // the weather shown: the Top tab's fetches have ended
        this.host.runUntil(() -> !this.host.findText("最高：15℃").isEmpty(), 20000);
        // Waiting for the city link confirms that the city section has loaded, and every test
        // relies on that section.
        this.host.tapTab(1);
        this.waitFor("別府市 防災のページ");
    }


    /**
     * Polls for up to 20 seconds until AppHost.findText returns at least one view for the text.
     */
    private void waitFor(String text) throws InterruptedException {
        this.host.runUntil(() -> !this.host.findText(text).isEmpty(), 20000);
    }

    /** The address that the shown web view loaded. */
    private String loadedUrl() throws InterruptedException {
        // The WebView may be attached some time after the tap, so this waits up to 5 seconds for
        // one to appear; the second lookup repeats the search because the lambda's result is not
        // kept.
        this.host.runUntil(() -> AppHost.find(this.activity.getWindow().getDecorView(), WebView.class) != null, 5000);
        return shadowOf(AppHost.find(this.activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void theLinksForMyLocationOpenInTheBrowser() throws Exception {
        // fixed, prefecture and city links
        assertTrue(this.host.texts().containsAll(Arrays.asList("気象庁 防災情報", "大分県防災情報ポータル", "大分県公式アカウント")));

        this.host.tap("別府市 防災のページ");
        assertEquals("https://asset.example/oita/html/ja/beppu_city.html", this.loadedUrl());
    }

    @Test
    public void thePrefectureAndCityTitlesShowWhereTheirLinksBegin() throws Exception {
        // the fixed links have no title; each other section's title heads its first row, where the pinned header covers it
        int first = this.host.texts().indexOf("気象庁 防災情報");
        assertEquals(Arrays.asList("気象庁 防災情報", "大分県", "大分県防災情報ポータル", "大分県公式アカウント", "別府市", "別府市 防災のページ"),
                this.host.texts().subList(first, first + 6));
    }

    @Test
    public void theLinksAreTranslatedAndBack() throws Exception {
        // the device speaks English (Robolectric's default locale)
        this.host.tap("翻訳");
        // Both a city link and a fixed link must turn to English, so translation has to reach
        // every section, not just one.
        this.waitFor("Beppu disaster page");
        this.waitFor("JMA disaster information");
        // The same button now offers the way back, and the Japanese city label must return.
        this.host.tap("原文");
        this.waitFor("別府市 防災のページ");
    }

    @Test
    public void anOfficialAccountsTimelineOpens() throws Exception {
        this.host.tap("大分県公式アカウント");
        // The accounts entry opens a list of accounts, and the prefecture account's row must
        // appear before it can be tapped.
        this.waitFor("大分県防災");

        this.host.tap("大分県防災");
        assertEquals("https://asset.example/oita/html/ja/timeline_pref.html", this.loadedUrl());
    }

    @Test
    public void theAccountsListIsShownOnceWhenTheAppResumes() throws Exception {
        this.host.tap("大分県公式アカウント");
        this.waitFor("大分県防災");
        // Pausing and resuming must not add the rows again: the list layout in the view of the
        // fragment that topOf returns for tab_2 must hold exactly one child.
        this.host.controller.pause().resume();
        View accounts = this.host.topOf("tab_2").getView();
        assertEquals(1, ((ViewGroup) accounts.findViewById(R.id.list_layout)).getChildCount());
    }

    @Test
    public void withoutNetworkTheTabShowsItIsOfflineUntilTheNetworkComesBack() throws Exception {
        this.host.setOnline(false);
        // Going offline must put up the notice; the message contains a newline, so the looked-up
        // text carries one too.
        this.waitFor("ネットワークに接続されていません。\n接続を確認してください。");

        this.host.setOnline(true);
        // The notice must vanish by itself once the network returns, and the city link must come
        // back without any tap.
        this.host.runUntil(() -> this.host.findText("ネットワークに接続されていません。\n接続を確認してください。").isEmpty(), 20000);
        this.waitFor("別府市 防災のページ");
    }

    @Test
    public void theAccountsListComingBackOfflineShowsItIsOffline() throws Exception {
        this.host.tap("大分県公式アカウント");
        this.waitFor("大分県防災");
        // The network goes off while the accounts list is showing; what is checked is the screen
        // shown on returning to the tab.
        this.host.setOnline(false);

        // away to the Top tab and back: the accounts list is shown again, offline
        this.host.tapTab(0);
        this.waitFor("防災情報・お知らせ");
        this.host.tapTab(1);
        // Both the offline notice and the accounts title must show, so the tab comes back on the
        // accounts list rather than on its first screen.
        this.waitFor("ネットワークに接続されていません。\n接続を確認してください。");
        this.waitFor("公式アカウント");
    }
}
