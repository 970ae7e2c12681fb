/*
 * Builds the settings menu screen: onCreateView inflates the layout and gives each row a click
 * handler that passes a label to AppUtil.gaiSend and then opens the next screen. Some rows push a
 * new fragment onto the parent BaseContainerFragment's stack, and others ask the hosting
 * MainActivity to present a screen itself. The water-level row first fetches the observatory list
 * through NetworkResourceManager and shows an indicator until that fetch calls back. onResume
 * sends the menu's own label each time the menu comes back into view.
 */
package jp.minodex.kihoku.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.guide.fragment.GeographyFragment;
import jp.minodex.guide.fragment.PreferenceAboutAppFragment;
import jp.minodex.guide.fragment.PreferenceFragment;
import jp.minodex.guide.fragment.PreferencePushNotificationFragment;
import jp.minodex.oita.fragment.OitaPsnFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

/**
 * メニュー
 */
public class KihokuMenuFragment extends CoreFragment {

    /**
     * Tag for the Log.e calls in this class.
     */
    private static final String TAG = "KihokuMenuFragment";

    /**
     * Row views found in onCreateView; the radio-settings row is looked up inline and not kept in
     * a field.
     */
    private LinearLayout regionSelect;
    private LinearLayout minodexList;
    private LinearLayout pushNotificationSelect;
    private LinearLayout waterLevelPushNotificationSelect;
    private LinearLayout settings;
    private LinearLayout aboutApp;
    private LinearLayout staffOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigns the view field inherited from CoreFragment, which every findViewById below
        // searches.
        view = inflater.inflate(R.layout.kihoku_menu_fragment, null);

        // 地域選択をクリック
        regionSelect = view.findViewById(R.id.region_select);
        regionSelect.setOnClickListener((clickedView) -> {
            Log.e(TAG, "onClick: 地区選択");

            // ガ
            AppUtil.gaiSend(getActivity(), "各種設定＞地域選択");

            // Cast requires the host activity to be MainActivity; any other host throws
            // ClassCastException on click.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.presentLocalIndexFragment();
        });

        // 避難所リスト選択をクリック
        minodexList = view.findViewById(R.id.minodex_list);
        minodexList.setOnClickListener((clickedView) -> {
            Log.e(TAG, "onClick: 全国避難所リスト");

            // ガ
            AppUtil.gaiSend(getActivity(), "各種設定＞全国避難所リスト");

            // フラグメント生成
            GeographyFragment fragment = new GeographyFragment();

            // スタック
            BaseContainerFragment parentContainer = (BaseContainerFragment) getParentFragment();
            // The parent fragment must be a BaseContainerFragment, because the cast above throws
            // otherwise; the new screen goes on that container's stack.
            parentContainer.pushFragment(fragment, true);
        });

        // 行政防災無線の受信設定
        view.findViewById(R.id.oita_psn_settings).setOnClickListener((clickedView) -> {
            // ガ
            AppUtil.gaiSend(getActivity(), "各種設定＞行政防災無線の受信設定");

            // フラグメント生成
            OitaPsnFragment fragment = new OitaPsnFragment();

            // スタック
            BaseContainerFragment parentContainer = (BaseContainerFragment) getParentFragment();
            parentContainer.pushFragment(fragment, true);
        });

        // プッシュ通知選択をクリック
        pushNotificationSelect = view.findViewById(R.id.push_notification_select);
        pushNotificationSelect.setOnClickListener((clickedView) -> {
            // ガ
            AppUtil.gaiSend(getActivity(), "各種設定＞プッシュ通知選択");

            // サブコンテキスト
            Bundle subContent = new Bundle();
            // The menu's title string goes under the key navigation_back_text, and setArguments
            // runs before pushFragment so the new fragment has it when it is created.
            subContent.putString("navigation_back_text",
                    getString(R.string.preference_initial_title_label));

            // フラグメント生成
            PreferencePushNotificationFragment fragment =
                    PreferencePushNotificationFragment.newInstance();
            fragment.setArguments(subContent);

            // スタック
            BaseContainerFragment parentContainer = (BaseContainerFragment) getParentFragment();
            parentContainer.pushFragment(fragment, true);
        });

        // 河川水位情報プッシュ通知選択をクリック
        waterLevelPushNotificationSelect =
                view.findViewById(R.id.water_level_push_notification_select);
        // presentIndicator runs before the asynchronous fetch starts, and its matching
        // hideIndicator is inside the fetch callback.
        waterLevelPushNotificationSelect.setOnClickListener((clickedView) -> {
            // インジケータ表示
            presentIndicator();

            // 観測所リスト取得
            NetworkResourceManager networkResourceManager = NetworkResourceManager.getInstance();
            // hideIndicator runs before the isAdded check, so the indicator is cleared even when
            // the screen has already gone; the label is sent only after a completed fetch on an
            // attached fragment.
            networkResourceManager.fetchWaterLevelObservatories(() -> {
                // インジケータ非表示にする
                hideIndicator();
                // The fetch may end after this screen has left its activity; nothing is shown then.
                if (!isAdded()) return;

                // ガ
                AppUtil.gaiSend(getActivity(), "各種設定＞河川水位情報プッシュ通知選択");

                // モーダル表示
                MainActivity mainActivity = (MainActivity) requireActivity();
                // requireActivity is used here because the isAdded check above has already ensured
                // an activity exists.
                mainActivity.presentWaterLevelPushNotification();
            });
        });

        // 設定をクリック
        settings = view.findViewById(R.id.settings);
        settings.setOnClickListener((clickedView) -> {
            // ガ
            AppUtil.gaiSend(getActivity(), "各種設定＞各種設定");

            // フラグメント生成
            PreferenceFragment fragment = new PreferenceFragment();

            // スタック
            BaseContainerFragment parentContainer = (BaseContainerFragment) getParentFragment();
            parentContainer.pushFragment(fragment, true);
        });

        // このアプリについてをクリック
        aboutApp = view.findViewById(R.id.about_app);
        aboutApp.setOnClickListener((clickedView) -> {
            // ガ
            AppUtil.gaiSend(getActivity(), "各種設定＞このアプリについて");

            // フラグメント生成
            PreferenceAboutAppFragment fragment = new PreferenceAboutAppFragment();

            // スタック
            BaseContainerFragment parentContainer = (BaseContainerFragment) getParentFragment();
            parentContainer.pushFragment(fragment, true);
        });

        // 完了
        return view;

    }

    @Override
    public void onResume() {

        // Logs and sends the menu label on every resume, including returns from screens pushed
        // from this menu.
        Log.e(TAG, "onResume: ");

        // ガ
        AppUtil.gaiSend(getActivity(), "各種設定");

        // super.onResume runs after the label is sent.
        super.onResume();
    }
}
