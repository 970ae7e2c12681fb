/*
 * Covers the first launch under Robolectric: with no stored UUID, MainActivity opens the area
 * picker, and choosing an area through region, prefecture and city registers it and leads to the
 * tabs. Each test gets its own AppHost with permissions and a location fix. The expected weather
 * texts come from the replacement server's data for that area, and the last test registers
 * beforehand to check that the picker is skipped.
 */
package jp.talsaren.pref.bousai;


import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.kihoku.fragment.KihokuTopFragment;
import jp.minodex.oita.fragment.OitaLocalIndexFragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The first launch: the area picker, then one area registered, then the three tabs. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    private AppHost host;

    @Before
    public void setUp() {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications();
        // in Beppu, where the replacement server's data has no emergency: the Top tab shows the weather
        this.host.locate(33.2846, 131.4914);
    }

    @Test
    public void firstLaunchOpensTheAreaPicker() throws Exception {
        MainActivity activity = this.host.launch();
        // Waits for the label of the picker's main slot, which shows that the picker is up.
        this.host.runUntil(() -> !this.host.findText("メインの地域を選択").isEmpty(), 20000);

        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("modal_loop_launch");
        assertTrue(picker instanceof OitaLocalIndexFragment);
        assertFalse(this.host.findText("地域の選択").isEmpty());
    }

    @Test
    public void registeringAnAreaOpensTheTabs() throws Exception {
        MainActivity activity = this.host.launch();
        this.host.runUntil(() -> !this.host.findText("メインの地域を選択").isEmpty(), 20000);

        this.chooseBeppu();
        // Choosing an area stores a UUID in the settings.
        assertNotNull(UserDefaults.getInstance().getUUID());

        // Back closes the picker once an area is chosen, and the tabs follow.
        activity.onBackPressed();
        this.host.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tab_1") != null, 20000);
        Fragment top = activity.getSupportFragmentManager().findFragmentByTag("tab_1");
        this.host.runUntil(() -> !this.host.findText("最高：15℃").isEmpty(), 20000);
        assertFalse(this.host.findText("最低：7℃").isEmpty());
        // The Top tab's first screen is the one that shows the weather.
        assertTrue(top.getChildFragmentManager().getFragments().get(0) instanceof KihokuTopFragment);
    }

    @Test
    public void backOnTheEmptyPickerKeepsItAndItsCloseButtonThenOpensTheTabs() throws Exception {
        MainActivity activity = this.host.launch();
        this.host.runUntil(() -> !this.host.findText("メインの地域を選択").isEmpty(), 20000);
        // With nothing chosen, back leaves the picker up, which the next wait checks.
        activity.onBackPressed();
        this.host.runUntil(() -> !this.host.findText("メインの地域を選択").isEmpty(), 20000);

        this.chooseBeppu();
        // This time the picker is closed with its right button instead of back.
        activity.getSupportFragmentManager().findFragmentByTag("modal_loop_launch").getView().findViewById(R.id.right_button).performClick();
        this.host.runUntil(() -> !this.host.findText("最高：15℃").isEmpty(), 20000);
    }

    /** Chooses 別府市 in the picker's main slot, as the user taps through region and prefecture. */
    private void chooseBeppu() throws InterruptedException {
        this.host.tap("メインの地域を選択");
        this.host.runUntil(() -> !this.host.findText("九州・沖縄").isEmpty(), 20000);
        this.host.tap("九州・沖縄");
        this.host.runUntil(() -> !this.host.findText("大分県").isEmpty(), 20000);
        this.host.tap("大分県");
        this.host.runUntil(() -> !this.host.findText("別府市").isEmpty(), 20000);
        this.host.tap("別府市");
        // back on the picker, the slot holds the area that the server keeps for this UUID
        this.host.runUntil(() -> !this.host.findText("大分県別府市").isEmpty(), 20000);
    }

    @Test
    public void aRegisteredUserGoesStraightToTheTabs() throws Exception {
        this.host.register("44202");
        MainActivity activity = this.host.launchToTop();

        this.host.runUntil(() -> !this.host.findText("最高：15℃").isEmpty(), 20000);
        // A registered user never gets the picker fragment at all.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("modal_loop_launch") == null);
    }
}
