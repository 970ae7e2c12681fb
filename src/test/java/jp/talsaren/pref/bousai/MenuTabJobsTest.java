/*
 * Robolectric tests that drive the Menu tab through an AppHost, from the nationwide shelter list
 * to broadcast areas, push categories, background location and water-level subscriptions. Each
 * test starts from setUp, which grants permissions, fixes the phone in Beppu, registers, launches
 * and opens tab index 2. Helpers wait by polling host.runUntil with a 20000 bound rather than
 * sleeping, and find rows by walking up from a view that shows a given text. Results are checked
 * in three places: the views shown, UserDefaults, and what the host's server recorded, either as
 * enrolment URLs or through the subscriptions read-back.
 */
package jp.talsaren.pref.bousai;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.service.SignificantLocationChangeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Menu tab's jobs: the nationwide shelter list, broadcast areas, push categories, water-level alerts. */
@RunWith(RobolectricTestRunner.class)
public class MenuTabJobsTest {

    private AppHost host;
    private MainActivity activity;
    /**
     * Returned by register in setUp, and expected in enrolment URLs and in the subscription
     * read-back path.
     */
    private String uuid;

    /**
     * Leaves every test at the Menu tab with the shelter-list entry on screen, so tests tap
     * entries without navigating there first.
     */
    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        // Also hands FOREGROUND_SERVICE_LOCATION to the grant helper, alongside whatever it grants
        // by default.
        this.host.grantLocationAndNotifications(Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        // in Beppu
        this.host.locate(33.2846, 131.4914);
        this.uuid = this.host.register("44202");
        this.activity = this.host.launchToTop();
        this.host.tapTab(2);
        await("全国避難所リスト");
    }

    /**
     * Polls until findText returns at least one view for the text, with 20000 passed to runUntil
     * as its bound.
     */
    private void await(String text) throws InterruptedException {
        this.host.runUntil(() -> !this.host.findText(text).isEmpty(), 20000);
    }

    /**
     * Matches a substring of any text host.texts reports, so it finds a phrase inside a longer
     * label that an exact lookup could miss.
     */
    private boolean shows(String part) {
        return this.host.texts().stream().anyMatch(text -> text.contains(part));
    }

    /** Taps the row of a list that shows the text. */
    private void tapRow(String text) {
        // Starts from the first view that shows the text and climbs until its parent is the
        // AdapterView. A text outside any AdapterView makes this walk fail instead of tapping.
        View row = this.host.findText(text).get(0);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // Clicking through the AdapterView fires its item-click listener with the row's position
        // and id, as a real tap on the row would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Types the keyword into the shelter list's search field and presses Enter. */
    private void search(String keyword) {
        EditText field = this.activity.findViewById(R.id.search_edit_text);
        field.setText(keyword);
        // Only the key-down event is sent, so the screen has to start the search on ACTION_DOWN of
        // Enter.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private void openOitaShelters() throws InterruptedException {
        this.host.tap("全国避難所リスト");
        await("大分県");
        // the list stays as the server gave it once the app has had time to page on
        this.host.runFor(1000);
        // Exactly one row may show the prefecture after the extra second, so rows duplicated by a
        // later page load fail here.
        assertEquals(1, this.host.findText("大分県").size());
        this.host.tap("大分県");
        await("大分駅AED");
    }

    @Test
    public void shelterSearchOpensTheMapOnAResult() throws Exception {
        this.openOitaShelters();
        this.search("市役所");
        // The search has replaced the list once the area's earlier first entry is gone. Only then
        // is the presence of a match meaningful.
        this.host.runUntil(() -> this.host.findText("大分駅AED").isEmpty(), 20000);
        assertFalse(this.host.findText("別府市役所").isEmpty());

        this.host.tap("大分市役所本庁舎");
        // A tapped result has to open a HomeFragment under the "modal_map" tag and also show that
        // place's elevation label.
        this.host.runUntil(() -> this.activity.getSupportFragmentManager().findFragmentByTag("modal_map") instanceof HomeFragment
                && !this.host.findText("標高：5.2m").isEmpty(), 20000);
    }

    @Test
    public void searchWithoutMatchEmptiesTheListAndAnEmptySearchListsTheAreaAgain() throws Exception {
        this.openOitaShelters();
        this.search("存在しない施設");
        this.host.runUntil(() -> this.host.findText("大分駅AED").isEmpty(), 20000);
        // With no match, the list has to lose the area's rows too, not just stay unchanged.
        assertTrue(this.host.findText("別府市役所").isEmpty());

        // An empty keyword has to bring back the area listing, shown by both entries returning.
        this.search("");
        await("別府市役所");
        assertFalse(this.host.findText("大分駅AED").isEmpty());
    }

    /** Menu › broadcast areas › + › the city › the area, then back to the list. */
    private void chooseBroadcastArea(String city, String area) throws InterruptedException {
        this.host.tap("行政防災無線の受信設定");
        await("防災無線の設定");
        // The right button is the "+" that opens the city picker.
        this.activity.findViewById(R.id.right_button).performClick();
        await(city);
        this.host.tap(city);
        await(area);
        this.host.tap(area);
        this.host.tap("キャンセル");
        // After Cancel the list shows city and area joined with no separator, so the wait is on
        // the concatenation.
        await(city + area);
    }

    /** Top › disaster information › broadcasts. */
    private void openBroadcastTimeline() throws InterruptedException {
        this.host.tapTab(0);
        // the entry opens the timeline once it is loaded
        this.host.runUntil(() -> this.activity.findViewById(R.id.disaster_layout).hasOnClickListeners(), 20000);
        this.host.tap("防災情報・お知らせ");
        await("防災無線");
        this.host.findText("防災無線").get(0).performClick();
    }

    @Test
    public void chosenBroadcastAreaIsKeptAndDrivesTheBroadcastTimeline() throws Exception {
        this.chooseBroadcastArea("大分市", "大分市中央地区");

        this.openBroadcastTimeline();
        this.host.runUntil(() -> this.shows("こちらは防災大分です。"), 20000);
        // The phone is in Beppu, so the missing Beppu broadcast shows that the chosen area, not
        // the location, selects the timeline.
        assertFalse(this.shows("こちらは防災別府です。"));
    }

    @Test
    public void deletedBroadcastAreaLeavesTheTimeline() throws Exception {
        this.chooseBroadcastArea("別府市", "別府市北部地区");
        this.activity.findViewById(R.id.right_button).performClick();
        await("大分市");
        this.host.tap("大分市");
        await("大分市中央地区");
        this.host.tap("大分市中央地区");
        this.host.tap("キャンセル");
        await("大分市大分市中央地区");
        // The wait that follows expects the Beppu entry to be the one removed, leaving only the
        // Oita area.
        this.host.tap("削除");
        this.host.runUntil(() -> this.host.findText("別府市別府市北部地区").isEmpty(), 20000);

        this.openBroadcastTimeline();
        this.host.runUntil(() -> this.shows("こちらは防災大分です。"), 20000);
        assertFalse(this.shows("こちらは防災別府です。"));
    }

    /** The toggle of the push settings row that shows the text. */
    private ToggleButton toggleOf(String text) {
        // Climbs from the label to the first ancestor that contains a view with the toggle id,
        // then returns that ancestor's toggle.
        View row = this.host.findText(text).get(0);
        while (row.findViewById(R.id.toggle) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.toggle);
    }

    private void openPushSettings() throws Exception {
        // Set before the screen opens so that enrolments sent from it carry this token in their
        // URL.
        UserDefaults.getInstance().setDeviceToken("token-j26");
        this.host.tap("プッシュ通知選択");
        await("津波");
    }

    @Test
    public void pushCategoryIsKeptAndReEnrolsTheToken() throws Exception {
        this.openPushSettings();
        // Counted before the click, so the wait below detects a new enrolment and not one sent
        // while the screen opened.
        int enrolments = this.host.server.getEnrolments().size();
        assertTrue(this.toggleOf("津波").isChecked());
        this.toggleOf("津波").performClick();
        // The wait also needs the activity indicator hidden, so assertions run only after the
        // request has finished on screen.
        View indicator = this.host.findText("津波").get(0).getRootView().findViewById(R.id.activity_indicator_view);
        this.host.runUntil(() -> this.host.server.getEnrolments().size() > enrolments && !indicator.isShown(), 20000);

        assertNull(UserDefaults.getInstance().getPushNotificationTsunami());
        // The last recorded enrolment is the one caused by the click.
        String enrolment = this.host.server.getEnrolments().get(this.host.server.getEnrolments().size() - 1);
        assertTrue(enrolment, enrolment.contains("/device_token/token-j26/") && enrolment.contains("/uuid/" + this.uuid));
        // Takes the path segment after /settings/ up to the next slash and splits it on commas.
        // For example ".../settings/13,15/..." gives ["13", "15"].
        List<String> settings = Arrays.asList(enrolment.replaceFirst(".*/settings/([^/]*)/.*", "$1").split(","));
        // After the tsunami toggle is off, 14 must be missing from the settings and 13 must still
        // be there.
        assertTrue(enrolment, !settings.contains("14") && settings.contains("13"));
        // Leaving and reopening the screen rebuilds the toggles from stored settings, so this
        // checks persistence and not just the clicked view.
        this.host.tap("各種設定");
        await("プッシュ通知選択");
        this.host.tap("プッシュ通知選択");
        await("津波");
        assertFalse(this.toggleOf("津波").isChecked());
        assertTrue(this.toggleOf("南海トラフ地震に関連する情報").isChecked());
    }

    @Test
    public void earthquakeIntensityTogglesCascade() throws Exception {
        this.openPushSettings();
        this.toggleOf("震度5弱以上の地震").performClick();
        // Switching off the top intensity switches off the lower ones too. Switching on the lowest
        // one, below, switches on those above.
        this.host.runUntil(() -> !this.toggleOf("震度4の地震").isChecked(), 20000);
        assertFalse(this.toggleOf("震度3の地震").isChecked());

        this.toggleOf("震度3の地震").performClick();
        this.host.runUntil(() -> this.toggleOf("震度5弱以上の地震").isChecked(), 20000);
        assertTrue(this.toggleOf("震度4の地震").isChecked());
    }

    @Test
    public void backgroundLocationToggleStopsAndStartsTheService() throws Exception {
        this.openPushSettings();
        // Drains the started-service queue so that the next entry read below is the service
        // started by the toggle.
        while (shadowOf(this.activity).getNextStartedService() != null) {
            // the services started by the launch
        }
        this.toggleOf("バックグラウンドで位置情報を使用").performClick();
        // Read straight after the click with no wait, so the setting has to be written during the
        // click.
        assertFalse(UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());
        Intent stopped = shadowOf(this.activity).getNextStoppedService();
        assertEquals(SignificantLocationChangeService.class.getName(), stopped.getComponent().getClassName());

        this.toggleOf("バックグラウンドで位置情報を使用").performClick();
        Intent started = shadowOf(this.activity).getNextStartedService();
        assertEquals(SignificantLocationChangeService.class.getName(), started.getComponent().getClassName());
    }

    /** The observatories that the server keeps for this user. */
    private String subscriptions() throws Exception {
        // Reads the whole response for this uuid as UTF-8 text. The tests match it with regexes
        // rather than parsing it.
        return new String(new URL("https://timeline.example/oita/waterlevel/observatories/" + this.uuid).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void openWaterLevelSubscriptions() throws InterruptedException {
        this.host.tap("河川水位情報プッシュ通知選択");
        await("大分市");
        // Uses tapRow because the city is a list item, and its item click opens the observatory
        // list.
        tapRow("大分市");
        await("大分川(府内大橋)");
    }

    @Test
    public void waterLevelSubscriptionIsKeptOnTheServer() throws Exception {
        this.openWaterLevelSubscriptions();
        tapRow("大分川(府内大橋)");
        this.host.tap("保存");
        // Saving has finished once the fragment tagged "modal" is gone.
        this.host.runUntil(() -> this.activity.getSupportFragmentManager().findFragmentByTag("modal") == null, 20000);

        // The [^}]* keeps id and selected inside one JSON object, and matches() needs the whole
        // response on one line, since . does not cross line breaks.
        assertTrue(this.subscriptions().matches(".*\"id\":11,[^}]*\"selected\":true.*"));
        assertTrue(this.subscriptions().matches(".*\"id\":12,[^}]*\"selected\":false.*"));
    }

    @Test
    public void waterLevelListArrivingAfterTheAppClosedShowsNothing() throws Exception {
        // Android binds the background service that the closing app hands the location to
        shadowOf(this.host.application).setComponentNameAndServiceForBindService(new ComponentName(this.host.application,
                SignificantLocationChangeService.class), Robolectric.setupService(SignificantLocationChangeService.class).onBind(null));
        this.host.tap("河川水位情報プッシュ通知選択");
        // the app is closed before the observatory list arrives
        this.host.controller.pause().stop().destroy();
        // The only check is this wait, which ends once the observatory list is stored after the
        // activity has been destroyed.
        this.host.runUntil(() -> NetworkResourceManager.getInstance().waterLevelObservatoriesDataSource != null, 20000);
    }

    @Test
    public void savingOverKeptSubscriptionsAsksFirst() throws Exception {
        this.openWaterLevelSubscriptions();
        tapRow("大分川(府内大橋)");
        this.host.tap("保存");
        this.host.runUntil(() -> this.activity.getSupportFragmentManager().findFragmentByTag("modal") == null, 20000);

        this.openWaterLevelSubscriptions();
        // Tapping the same row again switches that observatory off, so this save would replace a
        // kept subscription.
        tapRow("大分川(府内大橋)");
        this.host.tap("保存");
        await("水位の通知設定を保存しますか？");
        this.host.tap("キャンセル");
        // Cancel in the confirmation has to leave the server's earlier selection unchanged.
        assertTrue(this.subscriptions().matches(".*\"id\":11,[^}]*\"selected\":true.*"));

        this.host.tap("保存");
        // Saving again and confirming with OK sends the change, so the observatory reads as not
        // selected.
        this.host.tap("OK");
        this.host.runUntil(() -> this.activity.getSupportFragmentManager().findFragmentByTag("modal") == null, 20000);
        assertTrue(this.subscriptions().matches(".*\"id\":11,[^}]*\"selected\":false.*"));
    }
}
