/*
 * Keeps a stack of child fragments in one container view. It swaps them in with replace
 * transactions and pops them through the child back stack. Subclasses must also pass a
 * connectivity flag on to their first child.
 */
package jp.minodex.core.container;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.minodex.core.application.AppConfig;
import jp.talsaren.pref.bousai.R;

public abstract class BaseContainerFragment extends Fragment {

    /**
     * Uses the layout's default container id.
     */
    public void pushFragment(Fragment fragment, boolean isAddToBackStack) {
        pushFragment(fragment, R.id.container_framelayout, isAddToBackStack);
    }

    public void pushFragment(Fragment fragment, int resourceId, boolean isAddToBackStack) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (isAddToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.replace(resourceId, fragment);
        // The transaction is committed only while the main activity exists and is not finishing;
        // otherwise it is dropped and the replace never happens.
        if (AppConfig.getInstance().getMainActivity() != null && !AppConfig.getInstance().getMainActivity().isFinishing()) {
            fragmentTransaction.commitAllowingStateLoss();
        }
        // Runs committed transactions now, so the new child is attached when this method returns.
        getChildFragmentManager().executePendingTransactions();
    }

    public boolean popFragment() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    public void popAllFragment() {
        // popBackStack is asynchronous, so the count stays the same during the loop and one pop is
        // queued per entry; for example, three entries queue three pops.
        for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); ++i) {
            popFragment();
        }
    }

    public abstract void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isConnected);
}
