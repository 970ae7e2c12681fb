/*
 * Shows the Kihoku local information list. onCreateView inflates the layout and sets up the
 * navigation bar once. Each onResume sends a screen name to analytics, then builds the list
 * through KihokuLocalAdapter when the main activity reports a network connection, and calls
 * setupOffline otherwise. The container fragment calls onResume again on connectivity changes, so
 * the choice and the list are redone each time.
 */
package jp.minodex.kihoku.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import jp.minodex.kihoku.model.list.adapter.KihokuLocalAdapter;
import jp.minodex.kihoku.model.list.item.KihokuLocalItem;
import jp.talsaren.pref.bousai.R;

public class KihokuLocalFragment extends CoreFragment {
    private AmazingListView listView;
    private KihokuLocalAdapter adapter;
    /**
     * Entry being shown, if any. When it is null the title uses the initial resource label and the
     * back button is hidden.
     */
    private KihokuLocalItem item;
    /**
     * Custom back button label, used only when it is shorter than six characters.
     */
    private String navigationBackText;

    public KihokuLocalFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.kihoku_local_fragment, null);
        setupNavigation();
        return view;
    }

    @Override
    public void onResume() {
        // Sent before super.onResume on every resume, including those the container triggers on
        // connectivity changes.
        AppUtil.gaiSend(getActivity(), "紀北町情報");
        super.onResume();
        // A missing main activity counts as offline.
        if (AppConfig.getInstance().getMainActivity() != null
                && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            this.setupList();
        } else {
            this.setupOffline();
        }
    }

    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);

        // layout title
        View title = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.kihoku_local_initial_title_label);
        if (this.item != null) {
            navigationTitleText = this.item.getTitle();
        }
        TextView titleLabel = title.findViewById(androidx.media.R.id.title);
        titleLabel.setText(navigationTitleText);

        // layout back button
        View leftButton = navigation.findViewById(R.id.left_button);
        if (this.item == null) {
            leftButton.setVisibility(View.GONE);
        } else {
            ImageView imageView = leftButton.findViewById(androidx.preference.R.id.image);
            imageView.setImageResource(R.drawable.navigation_back_indicator);

            TextView leftButtonTitle = (TextView) leftButton.findViewById(androidx.media.R.id.title);
            // A label of up to five characters is shown as is. A null label, or one of six
            // characters or more, falls back to the generic back label.
            if (navigationBackText != null && navigationBackText.length() < 6) {
                leftButtonTitle.setText(navigationBackText);
            } else {
                leftButtonTitle.setText(getString(R.string.navigation_back_button_label));
            }
        }

        // The listener is attached even when the button is hidden.
        leftButton.setOnClickListener(view -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });

        // layout right button
        View rightButton = navigation.findViewById(R.id.right_button);
        rightButton.setVisibility(View.GONE);
    }

    /**
     * Each call creates a new adapter and list view. Removing the previous listView first keeps
     * repeated calls from stacking lists in list_layout.
     */
    public void setupList() {
        adapter = new KihokuLocalAdapter(this);
        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.light_gray));
        LinearLayout linearLayout = view.findViewById(R.id.list_layout);
        if (listView != null) {
            linearLayout.removeView(listView);
        }
        listView = new AmazingListView(getActivity());
        listView.setDivider(sage);
        listView.setDividerHeight(1);
        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null);
        listView.setLoadingView(loadingView);
        // The pinned header is inflated with listView as parent, for layout parameters, but is not
        // attached to it.
        View pinnedHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false);
        listView.setPinnedHeaderView(pinnedHeaderView);
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
        linearLayout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
