/*
 * Lists commons records in two segments picked with a segmented radio control, showing the online
 * list or the offline view on each resume. One CommonsAdapter is kept for the fragment's life, and
 * a new list view is built around it on each online resume. Choosing a segment reloads the
 * adapter's plain or translated data, depending on that segment's translation flag, and refreshes
 * the translate button. tryToPresentDetail fetches a single record by id on a background thread
 * through the inner Fetcher. It parses the result with Gson and then, on the handler, pushes a
 * CommonsDetailFragment into the parent container.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.CoreSegmentedControl;
import jp.minodex.guide.list.adapter.CommonsAdapter;
import jp.talsaren.pref.bousai.R;

public class CommonsFragment extends CoreFragment {

    /**
     * Mirrors the checked segment; it starts at the l_alert button and is exposed through
     * getCheckedRadioButtonId.
     */
    private int checkedRadioButtonId;
    private AmazingListView listView;
    /**
     * Created on the first online resume and kept afterwards, so its per-segment translation flags
     * survive later resumes.
     */
    private CommonsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.commons_fragment, null);
        this.view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                CommonsFragment.this.view.requestFocus();
                return false;
            }
        });

        // Set before setupSegmentedGroup, whose checks fire the listener that also writes this
        // field.
        this.checkedRadioButtonId = R.id.button_l_alert;
        this.setupNavigation();
        this.setupSegmentedGroup();

        return this.view;
    }

    @Override
    public void onResume() {
        // Reports the screen name to analytics on each resume, before the base class resumes.
        AppUtil.gaiSend(getActivity(), "防災情報");
        super.onResume();

        // Without a main activity or a network connection, the offline view is shown instead of
        // the list.
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            this.setupList();
        } else {
            this.setupOffline();
        }
    }

    private void setupNavigation() {
        View ll = this.view.findViewById(R.id.navigation);
        LinearLayout navigationLL = (LinearLayout) ll;
        View navigationTitle = navigationLL.findViewById(R.id.navigation_title);
        this.navigationTitleText = getString(R.string.commons_initial_title_label);
        TextView tv = navigationTitle.findViewById(R.id.title);
        tv.setText(this.navigationTitleText);
        View rb = navigationLL.findViewById(R.id.left_button);
        // Both side buttons start hidden; setupTranslationButton later shows the right one for
        // non-Japanese languages.
        rb.setVisibility(View.GONE);
        rb = navigationLL.findViewById(R.id.right_button);
        rb.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null adapter: the click handler and the label flags both read it, and it is only
     * called once an adapter exists. The label shows "undo" only when the currently checked
     * segment has been translated.
     */
    public void setupTranslationButton() {
        View ll = this.view.findViewById(R.id.navigation);
        LinearLayout navigationLL = (LinearLayout) ll;
        View rightButton = navigationLL.findViewById(R.id.right_button);
        if (AppUtil.isJapanese()) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);

            // The click listener is set again on each call, replacing the earlier one.
            rightButton.setOnClickListener(v -> {
                CommonsFragment.this.adapter.doTranslation();
            });

            TextView tv = rightButton.findViewById(R.id.title);
            tv.setText(getString(R.string.translate_do_button));

            if (this.getCheckedRadioButtonId() == R.id.button_l_alert && this.adapter.didTranslateLAlert) {
                tv.setText(getString(R.string.translate_undo_button));
            }
            if (this.getCheckedRadioButtonId() == R.id.button_jmx && this.adapter.didTranslateJmx) {
                tv.setText(getString(R.string.translate_undo_button));
            }
        }
    }

    private void setupSegmentedGroup() {
        CoreSegmentedControl segmentedGroup = view.findViewById(R.id.segmented);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Stores the group's checked id, which is the same value as i for the newly
                // checked button.
                CommonsFragment.this.checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                // Before the adapter exists, as on first creation, a segment change only records
                // the id.
                if (adapter != null) {
                    if (i == R.id.button_l_alert) {
                        if (adapter.didTranslateLAlert == true) {
                            adapter.reloadTranslatedData();
                        } else {
                            adapter.reloadData();
                        }
                    }
                    if (i == R.id.button_jmx) {
                        if (adapter.didTranslateJmx == true) {
                            adapter.reloadTranslatedData();
                        } else {
                            adapter.reloadData();
                        }
                    }
                    CommonsFragment.this.setupTranslationButton();
                }
            }
        });
        // Checking l_alert after the listener is registered keeps checkedRadioButtonId and the
        // visible selection in step.
        RadioButton button;
        button = (RadioButton) view.findViewById(R.id.button_l_alert);
        button.setChecked(true);
        button = (RadioButton) view.findViewById(R.id.button_jmx);
        button.setChecked(false);
    }

    private void setupList() {
        if (this.adapter == null) {
            this.adapter = new CommonsAdapter(this);
            // The translate button is set up only when the adapter is first created; segment
            // changes refresh it afterwards.
            this.setupTranslationButton();
        }

        ColorDrawable d = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
        // The previous list view is removed before a new one is added, so repeated resumes leave
        // one list in list_layout.
        if (this.listView != null) {
            ((LinearLayout) this.view.findViewById(R.id.list_layout)).removeView(this.listView);
        }
        this.listView = new AmazingListView(getActivity());
        this.listView.setDivider(d);
        this.listView.setDividerHeight(1);
        this.listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, this.listView, false));
        this.listView.setItemsCanFocus(true);
        this.listView.setAdapter(this.adapter);

        LinearLayout layout = this.view.findViewById(R.id.list_layout);
        layout.addView(this.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public int getCheckedRadioButtonId() {
        return this.checkedRadioButtonId;
    }

    /**
     * Shows the indicator and fetches the record asynchronously; presentDetail runs later on the
     * handler if the fetch succeeds.
     */
    public void tryToPresentDetail(String id) {
        CommonsDetailFetcher commonsDetailFetcher = new CommonsDetailFetcher(this);
        commonsDetailFetcher.setId(id);
        commonsDetailFetcher.fetch();
    }

    public void presentDetail(Commons commons) {
        Bundle bundle = new Bundle();
        // These keys match the ones CommonsDetailFragment reads. With no index or position given,
        // its up/down timeline navigation has no items.
        bundle.putParcelable("commons", commons);
        bundle.putString("navigation_back_text", getNavigationTitleText());
        CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
        commonsDetailFragment.setArguments(bundle);
        // Assumes this fragment sits inside a BaseContainerFragment; the cast fails otherwise.
        BaseContainerFragment parentFragment = (BaseContainerFragment) CommonsFragment.this.getParentFragment();
        parentFragment.pushFragment(commonsDetailFragment, true);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setupOffline() {
        // The offline layout carries its own navigation bar, so its title is set separately.
        super.setupOffline();
        View ll = this.offline.findViewById(R.id.navigation);
        LinearLayout navigationLL = (LinearLayout)ll;
        View navigationTitle = navigationLL.findViewById(R.id.navigation_title);
        TextView tv = navigationTitle.findViewById(R.id.title);
        tv.setText(getString(R.string.commons_initial_title_label));
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class CommonsDetailFetcher extends Fetcher {
        private String id;

        public CommonsDetailFetcher(Fragment fragment) {
            super(fragment);
        }


        @Override
        public void fetch() {
            // The indicator is shown before the URL is built; failures, including a null URL, are
            // routed to fetchFailure.
            this.presentIndicator();
            try {
                final String URLString = URLStringFactory.URLStringForCommonsDetail(this.id);
                if (URLString == null) {
                    this.fetchFailure(new Exception("URLString is null."));
                    return;
                }
                Log.e(AppUtil.getTag(), URLString);
                // The request runs on a new thread, so fetchSuccess also runs there. Gson parsing
                // happens off the main thread, and only the UI work is posted to the handler.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String string = HttpClient.getString(URLString);
                            CommonsDetailFetcher.this.fetchSuccess(string);
                        } catch (Exception exception) {
                            CommonsDetailFetcher.this.fetchFailure(exception);
                        }
                    }
                });
                thread.start();
            } catch (Exception exception) {
                this.fetchFailure(exception);
            }
        }

        @Override
        public void fetchSuccess(String string) {
            final Commons commons = new Gson().fromJson(string, Commons.class);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CommonsDetailFetcher.this.hideIndicator();
                    // The presenting call is made only when the owning fragment is a
                    // CommonsFragment.
                    if (CommonsDetailFetcher.this.fragment instanceof CommonsFragment) {
                        ((CommonsFragment) CommonsDetailFetcher.this.fragment).presentDetail(commons);
                    }
                }
            });
        }

        @Override
        public void presentIndicator() {
            ((CommonsFragment) this.fragment).presentIndicator();
        }

        @Override
        public void hideIndicator() {
            ((CommonsFragment) this.fragment).hideIndicator();
        }


        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
