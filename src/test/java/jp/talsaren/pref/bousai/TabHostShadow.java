package jp.talsaren.pref.bousai;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part: Android's TabHost.addTab selects the first tab added (and so FragmentTabHost
 * makes its fragment), which Robolectric's TabHost shadow leaves out. Set in robolectric.properties.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec tabSpec) {
        super.addTab(tabSpec);
        if (getSpecByTag(tabSpec.getTag()) == tabSpec && getCurrentTabSpec() == tabSpec) {
            setCurrentTab(0);
        }
    }
}
