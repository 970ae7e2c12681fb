/*
 * Shows a list backed by TwitterAdapter when the device is online, or the inherited offline view
 * otherwise. The navigation title comes from the navigation_title_text argument. On each resume it
 * sends a screen name through AppUtil.gaiSend, then checks the main activity's network state. If
 * the activity isn't set or has no connection, setupOffline runs and sets its own title; otherwise
 * setupList rebuilds the list view from scratch.
 */
package jp.minodex.guide.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.list.adapter.TwitterAdapter;
import jp.talsaren.pref.bousai.R;

public class TwitterFragment extends CoreFragment {

    private AmazingListView listView;
    private TwitterAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.twitter_fragment, null);

        // Each touch asks the root view to take focus; returning false leaves the event unconsumed
        // so normal touch handling continues.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                TwitterFragment.this.view.requestFocus();

                return false;
            }
        });

        if (getArguments() != null) {
            navigationTitleText = getArguments().getString("navigation_title_text");
        }

        setupNavigation();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtil.gaiSend(getActivity(), "Twitterライフライン");

        // A missing main activity is treated the same as having no network.
        if (AppConfig.getInstance().getMainActivity() == null || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setupOffline();
        } else {
            setupList();
        }
    }

    private void setupNavigation() {
        LinearLayout navigationLayout = view.findViewById(jp.minodex.java.ui.R.id.navigation);

        TextView titleTextView = navigationLayout.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title);
        titleTextView.setText(navigationTitleText);

        View leftButton = navigationLayout.findViewById(R.id.left_button);
        leftButton.setOnClickListener(view -> AppConfig.getInstance().getMainActivity().onBackPressed());
        ((TextView) leftButton.findViewById(androidx.media.R.id.title)).setText(getString(R.string.navigation_back_button_label));
        ((ImageView) leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);

        navigationLayout.findViewById(R.id.right_button).setVisibility(View.GONE);

    }

    /**
     * Replaces the list view in list_layout with a new one on each call.
     */
    public void setupList() {
        // The old list view is removed first, because setupList runs on every online resume and
        // would otherwise add another list each time.
        if (listView != null) {
            ((LinearLayout) view.findViewById(R.id.list_layout)).removeView(listView);
        }
        adapter = new TwitterAdapter(this);

        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));

        listView = new AmazingListView(getActivity());

        listView.setDivider(divider);
        // The divider is 1 pixel of light gray.
        listView.setDividerHeight(1);
        // Inflated with listView as parent only for layout params; the header is not attached to
        // it here.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);

        LinearLayout listLayout = view.findViewById(R.id.list_layout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        listLayout.addView(listView, params);
    }

    @Override
    public void setupOffline() {
        // The superclass builds the offline view; only its navigation title is replaced
        // afterwards.
        super.setupOffline();
        ((TextView) offline.findViewById(jp.minodex.java.ui.R.id.navigation).findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title)).setText(getString(R.string.twitter_initial_title_label));

    }
}
