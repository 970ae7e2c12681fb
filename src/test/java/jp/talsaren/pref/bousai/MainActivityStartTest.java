/*
 * Checks the plain launch path: AppHost.launch starts MainActivity, its application must be the
 * jp.minodex MainApplication, and the boot view must be visible straight after start.
 */
package jp.talsaren.pref.bousai;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.minodex.core.application.MainApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /** The launcher's start: MainApplication, then MainActivity, with the boot view up. */
    @Test
    public void startShowsTheBootView() {
        AppHost host = new AppHost();
        MainActivity activity = host.launch();

        assertTrue(activity.getApplication() instanceof MainApplication);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boot_view).getVisibility());
    }
}
