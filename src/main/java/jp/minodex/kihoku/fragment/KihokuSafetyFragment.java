/*
 * Shows the safety-information list: onCreateView inflates the layout and fills the navigation
 * bar, and each onResume checks the main activity's network state to either build the list or call
 * setupOffline. setupList swaps any earlier AmazingListView in list_layout for a new one backed by
 * a fresh KihokuSafetyAdapter, so repeated resumes don't stack lists. setupOnline and setupOffline
 * override CoreFragment hooks; setupOffline retitles the inherited offline view.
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

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.kihoku.model.list.adapter.KihokuSafetyAdapter;
import jp.talsaren.pref.bousai.R;

/**
 * 安否情報フラグメント
 */
public class KihokuSafetyFragment extends CoreFragment {

    /**
     * Holds the current list so the next setupList can remove it from its container before adding
     * a new one.
     */
    AmazingListView listView;
    KihokuSafetyAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.kihoku_safety_fragment, null);

        // ナビ
        setupNavigation();

        // 完了
        return view;
    }

    /**
     * If AppConfig holds no MainActivity, the offline branch runs, the same as when there is no
     * connection.
     */
    @Override
    public void onResume() {

        // ガ
        AppUtil.gaiSend(getActivity(), "安否情報");

        // スーパー
        super.onResume();

        // オンライン/オフライン判定
        if (AppConfig.getInstance().getMainActivity() != null &&
                AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            // オンライン
            setupList();
        }
        else {
            // オフライン
            setupOffline();
        }
    }

    /**
     * ナビ
     */
    private void setupNavigation() {

        // ナビゲーション
        LinearLayout navLayout = view.findViewById(jp.minodex.java.ui.R.id.navigation);

        // ナビゲーションタイトル
        View navigationTitle = navLayout.findViewById(R.id.navigation_title);
        // Stores the title in the field inherited from CoreFragment as well as showing it.
        navigationTitleText = getString(R.string.kihoku_safety_initial_title_label);
        ((TextView)navigationTitle.findViewById(androidx.media.R.id.title)).setText(navigationTitleText);

        // 戻るボタン
        View leftButton = navLayout.findViewById(R.id.left_button);
        String backButton = getString(R.string.navigation_back_button_label);
        ((TextView)leftButton.findViewById(androidx.media.R.id.title)).setText(backButton);
        ((ImageView)leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);

        // クリック
        leftButton.setOnClickListener((clickedView) ->
                AppConfig.getInstance().getMainActivity().onBackPressed()
        );

        // 右ボタン
        navLayout.findViewById(R.id.right_button).setVisibility(View.GONE);
    }

    /**
     * 正常なリストを構成する
     */
    private void setupList() {

        // リストビューのアダプター
        adapter = new KihokuSafetyAdapter(this);

        // リストビュー上位コンテナを取得
        LinearLayout container = view.findViewById(R.id.list_layout);

        // リストビューが既にある場合削除
        if (listView != null) container.removeView(listView);

        // 区切り線
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.light_gray));

        // リストビュー
        listView = new AmazingListView(getActivity());
        listView.setDivider(colorDrawable);
        // Draws a one-pixel divider in the light gray set just above.
        listView.setDividerHeight(1);
        // Inflated with listView as parent but not attached, so the header gets layout params
        // without being added as a child.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
        listView.setItemsCanFocus(true);

        // セット
        listView.setAdapter(adapter);

        // コンテナに設定
        container.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * オンライン状態を再度実行する
     */
    @Override
    public void setupOnline() {
        // Rebuilds the list exactly as an online onResume does.
        setupList();
    }

    /**
     * オフライン状態をセットアップする
     */
    @Override
    public void setupOffline() {

        // ナビゲーション
        LinearLayout navLayout = offline.findViewById(jp.minodex.java.ui.R.id.navigation);

        // ナビゲーションタイトル
        View navigationTitle = navLayout.findViewById(R.id.navigation_title);
        ((TextView)navigationTitle.findViewById(androidx.media.R.id.title)).setText(getString(R.string.twitter_initial_title_label));
    }
}
