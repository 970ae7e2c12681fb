/*
 * Hosts one tab whose stack of child fragments starts with the links screen. The view comes from a
 * shared container layout. The first screen is pushed once, on the first onActivityCreated.
 * Connectivity changes reported to the container are forwarded to that first screen.
 */
package jp.minodex.oita.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.oita.fragment.OitaLinksFragment;
import jp.talsaren.pref.bousai.R;

/**
 * Container tab (tab 2) whose child stack starts with an OitaLinksFragment.
 */
public class OitaLinksContainer extends BaseContainerFragment {
    private OitaLinksFragment firstFragment;
    /**
     * Set before initView runs, so a later onActivityCreated on the same instance does not push a
     * second links screen.
     */
    private boolean isViewInited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied.
        return inflater.inflate(R.layout.container_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pushes the first fragment only once per instance.
        if (!isViewInited) {
            isViewInited = true;
            initView();
        }
    }

    private void initView() {
        // Kept so connectivity changes can reach this screen later.
        firstFragment = new OitaLinksFragment();
        pushFragment(firstFragment, false);
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean status) {
        // Back online, setupOnline removes the offline layout before it re-runs onResume.
        if (status) firstFragment.setupOnline(); else firstFragment.onResume();
    }
}
