/*
 * Shows the regional information screen: a navigation bar with only a title, and a list driven by
 * RegionalInfoAdapter. On every resume it sends an analytics screen name, then builds a fresh list
 * when the main activity reports a network connection or switches to the offline layout otherwise.
 * setupList replaces any earlier list view, so repeated resumes leave exactly one list in the
 * layout.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.list.adapter.RegionalInfoAdapter;
import jp.talsaren.pref.bousai.R;

public class RegionalInfoFragment extends CoreFragment {

    /**
     * Replaced together with listView on every setupList call.
     */
    private RegionalInfoAdapter adapter;
    private AmazingListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * フラグメントを生成する場合はこのメソッドをオーバーライドして下さい。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.regional_info_fragment, null);

        /**
         * フラグメントをタッチしたらフラグメント自身にフォーカスを移す
         */
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so child views still receive it
                // after focus moves to the root.
                view.requestFocus();
                return false;
            }
        });

        this.setupNavigation();

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        AppUtil.gaiSend(this.getActivity(), "エリア情報");

        // A missing main activity counts as offline, so the online list is built only when the
        // activity exists and reports a connection.
        if (AppConfig.getInstance().getMainActivity() != null &&
                AppConfig.getInstance().getMainActivity().isNetworkConnected()) {

            this.setupList();

        } else {

            this.setupOffline();
        }
    }

    private void setupNavigation() {

        LinearLayout navigation = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);

        View v = navigation.findViewById(R.id.navigation_title);
        // The title is also stored in the inherited navigationTitleText field, not just placed in
        // the view.
        navigationTitleText = getString(R.string.regional_info_initial_title_label);
        TextView title = (TextView) v.findViewById(androidx.media.R.id.title);
        title.setText(navigationTitleText);

        v = navigation.findViewById(R.id.left_button);
        // Both side buttons are hidden, since this screen has no back or right action.
        v.setVisibility(View.GONE);

        v = navigation.findViewById(R.id.right_button);
        v.setVisibility(View.GONE);
    }

    /**
     * Each call creates a new adapter and list view and puts them in list_layout in place of the
     * previous list view.
     */
    public void setupList() {

        // Without this removal, each resume would add another list view below the previous one.
        if (this.listView != null) {
            ((LinearLayout) view.findViewById(R.id.list_layout)).removeView(this.listView);
        }

        this.adapter = new RegionalInfoAdapter(this);

        ColorDrawable sage = new ColorDrawable(this.getResources().getColor(R.color.light_gray));

        this.listView = new AmazingListView(getActivity());
        listView.setDivider(sage);
        listView.setDividerHeight(1);

        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // The header is inflated against listView so it gets that parent's layout params, but it
        // is not attached, because setPinnedHeaderView takes it instead.
        View v = mInflater.inflate(R.layout.table_section_view_blue, listView, false);

        listView.setPinnedHeaderView(v);
        // This lets focusable views inside rows take focus instead of only the row itself.
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);

        LinearLayout mainV = (LinearLayout) view.findViewById(R.id.list_layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainV.addView(listView, layoutParams);
    }

    @Override
    public void setupOffline() {

        // After the inherited offline setup, the title in the offline layout's navigation bar is
        // set to the same label as the online screen.
        super.setupOffline();

        View navigation = offline.findViewById(jp.minodex.java.ui.R.id.navigation);

        View v = navigation.findViewById(R.id.navigation_title);
        TextView title = (TextView) v.findViewById(androidx.media.R.id.title);
        String string = getString(R.string.regional_info_initial_title_label);
        title.setText(string);
    }
}
