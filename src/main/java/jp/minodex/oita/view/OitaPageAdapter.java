/*
 * Serves a fixed list of CoreFragment pages to a ViewPager, using each fragment's own title. It
 * also records which page the pager last made primary.
 */
package jp.minodex.oita.view;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import jp.minodex.core.fragment.CoreFragment;

/**
 * Fragment表示用カスタムアダプター
 */
public class OitaPageAdapter extends FragmentPagerAdapter {
    /**
     * With a null list the adapter reports zero pages.
     */
    List<CoreFragment> fragments = null;
    CoreFragment currentFragment;

    public OitaPageAdapter(FragmentManager fm, List<CoreFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (currentFragment != object) {
            // Updated on each primary-item change, so getCurrentFragment follows the page the
            // pager shows.
            currentFragment = ((CoreFragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        return (fragments != null) ? fragments.get(position) : null;
    }

    @Override
    public int getCount() {
        return (fragments != null) ? fragments.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Calls getTitle on the fragment at that position.
        return (fragments != null) ? fragments.get(position).getTitle() : "Untitled Page";
    }

    /**
     * Fragment set as the current primary item
     */
    public CoreFragment getCurrentFragment() {
        return currentFragment;
    }
}
