/*
 * Builds a tabbed pager holding one OitaTimelineListFragment page per name from
 * NetworkResourceManager.currentLocalNames(), rebuilding the whole set on every resume and
 * reselecting the tab that was active at the last pause. It also switches the manager's shared
 * analizedTimelineDataSource between its translated and Japanese lists and records which one is
 * active in didTranslate. The handler made in onCreateView is what translation callbacks and the
 * child pages' refresh use to run view work, so the view must exist before either is used.
 */
package jp.minodex.oita.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.view.OitaPageAdapter;
import jp.minodex.oita.view.OitaPager;
import jp.minodex.oita.view.OitaPagerTab;
import jp.talsaren.pref.bousai.R;

public class OitaTimelineIndexFragment extends CoreFragment {
    private static final String TAG = "OitaTimelineIndexFragment";
    private OitaPageAdapter adapter;
    private OitaPagerTab tabs;
    private OitaPager pager;
    public Handler handler;
    /**
     * True once doTranslate's completion has run, false after undoTranslate; tells callers which
     * list analizedTimelineDataSource currently points at.
     */
    public boolean didTranslate = false;
    private List<CoreFragment> containers;
    // タブの選択状況の保持用
    private int selectedTabPosition = 0;

    public OitaTimelineIndexFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.oita_timeline_index_fragment, null);
        // Created on the thread that builds the view, so network callbacks can post view updates
        // back to it.
        handler = new Handler();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here means a changed list of local names is picked up whenever the fragment
        // returns to the foreground.
        updatePages();
    }

    public interface OnDidTranslationListener {
        public abstract void onCompleted();
    }

    public interface OnUndidTranslationListener {
        public abstract void onCompleted();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabs != null) {
            // Kept so the next updatePages, which builds a new pager and rebinds the tabs, can
            // reselect the same tab.
            selectedTabPosition = tabs.getSelectedPosition();
        }
    }

    private void updateContainer() {
        containers = new ArrayList<>();
        Integer i = 0;
        for (String name : NetworkResourceManager.getInstance().currentLocalNames()) {
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            bundle.putString("title", name);
            OitaTimelineListFragment mina = OitaTimelineListFragment.newInstance();
            mina.setArguments(bundle);
            mina.setTitle(name);
            containers.add(mina);
            i++;
        }
    }

    /**
     * Creates new page fragments each time; each page's "index" equals its position in
     * currentLocalNames and picks its slice of analizedTimelineDataSource. For names [A, B, C] the
     * pages get index 0, 1 and 2.
     */
    public void updatePages() {
        containers = new ArrayList<>();
        Integer i = 0;
        for (String name : NetworkResourceManager.getInstance().currentLocalNames()) {
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            bundle.putString("title", name);
            OitaTimelineListFragment mina = OitaTimelineListFragment.newInstance();
            mina.setArguments(bundle);
            mina.setTitle(name);
            containers.add(mina);
            i++;
        }
        Log.e(TAG, "updatePages: " + containers.size());
        adapter = new OitaPageAdapter(getChildFragmentManager(), containers);
        pager = view.findViewById(R.id.pager);
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);

        tabs = view.findViewById(R.id.tabs);
        tabs.setAllCaps(false);
        tabs.setViewPager(pager);
        // 選択状況を保持
        tabs.setSelectedPosition(selectedTabPosition);
    }

    /**
     * Shows the indicator and starts translation. The completion is posted to handler, where the
     * indicator is hidden, the translated list becomes the active data source, the flag is set and
     * the listener runs. Pages are not rebuilt here. If the call throws synchronously, only the
     * indicator is hidden and the listener is not called.
     */
    public void doTranslate(final OnDidTranslationListener listener) {
        presentIndicator();
        try {
            NetworkResourceManager.getInstance().doTranslateTimeline(() -> handler.post(() -> {
                hideIndicator();
                NetworkResourceManager.getInstance().analizedTimelineDataSource = NetworkResourceManager.getInstance().analizedTimelineDataSourceTranslated;
                didTranslate = true;
                if (listener != null) {
                    listener.onCompleted();
                }
            }));
        } catch (Exception e) {
            Log.e(TAG, "setupNavigation: ", e);
            handler.post(this::hideIndicator);
        }
    }

    /**
     * Synchronous and without network access: points the data source back at the Japanese list and
     * calls the listener at once on the calling thread.
     */
    public void undoTranslate(final OnUndidTranslationListener listener) {
        NetworkResourceManager.getInstance().analizedTimelineDataSource = NetworkResourceManager.getInstance().analizedTimelineDataSourceJa;
        didTranslate = false;
        if (listener != null) {
            listener.onCompleted();
        }
    }

    public OitaPager getPager() {
        return pager;
    }
}
