package jp.talsaren.pref.bousai;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's TabHost shadow replaces TabHost.addTab and TabSpec.setIndicator
 * and makes no tab views. These shadows have no behaviour of their own, so Android's own code makes
 * the tab bar (its views, its taps, the first tab selected). Set in robolectric.properties.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {

    /** Leaves TabHost.TabSpec to Android's own code. */
    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }
}
