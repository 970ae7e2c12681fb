/*
 * Hosts KihokuMenuFragment as the root of this container's child stack. The first
 * onActivityCreated builds and pushes it, and a connectivity change re-runs that child's onResume
 * so it can refresh.
 */
package jp.minodex.kihoku.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.kihoku.fragment.KihokuMenuFragment;
import jp.talsaren.pref.bousai.R;

public class KihokuMenuContainerFragment extends BaseContainerFragment {
    private KihokuMenuFragment firstFragment;
    private boolean isViewInited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A later onActivityCreated on the same instance, such as after its view is rebuilt, skips
        // the push, so the root is added only once.
        if (!isViewInited) {
            isViewInited = true;
            initView();
        }
    }

    private void initView() {
        firstFragment = new KihokuMenuFragment();
        pushFragment(firstFragment, false);
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean status) {
        // The status value is ignored; only the child's onResume is called again.
        firstFragment.onResume();
    }
}
