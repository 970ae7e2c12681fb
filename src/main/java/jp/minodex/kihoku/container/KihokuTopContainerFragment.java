/*
 * Hosts KihokuTopFragment as the root of this container's child stack and also stores it in
 * MainActivity's topFragment field so the activity can reach it directly. The root is built and
 * pushed once, on the first onActivityCreated. A connectivity change re-runs its onResume.
 */
package jp.minodex.kihoku.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.kihoku.fragment.KihokuTopFragment;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class KihokuTopContainerFragment extends BaseContainerFragment {
    private KihokuTopFragment firstFragment;
    private boolean isViewInited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A later onActivityCreated on the same instance skips this, so neither the push nor the
        // topFragment assignment repeats.
        if (!isViewInited) {
            isViewInited = true;
            initView();
        }
    }

    private void initView() {
        firstFragment = new KihokuTopFragment();
        ((MainActivity)requireActivity()).topFragment = firstFragment;
        pushFragment(firstFragment, false);
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean status) {
        firstFragment.onResume();
    }

    /**
     * Returns the earliest fragment the child FragmentManager lists, or null when it holds none,
     * for example before initView has run.
     */
    public Fragment getIndexFragment() {
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments.size() > 0) {
            return fragments.get(0);
        } else {
            return null;
        }
    }
}
