/*
 * Lists the areas registered for the device token and lets the user delete one or open the
 * geography picker to add one. reload chooses between a network fetch and a redraw from settings
 * cached in UserDefaults. PsnSettingsListener caches each reply and hands it to setupList, which
 * switches between the list and a help text. Delete replies go through the same listener, so the
 * server's answer to a delete becomes the new full list.
 */
package jp.minodex.guide.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.fragment.NetFragment;
import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.AutoShrinkTextView;
import jp.minodex.guide.list.adapter.PsnSettingsAdapter;
import jp.talsaren.pref.bousai.R;

/**
 * Shows the areas registered for this device's token. It reloads on resume and whenever the
 * "jp.minodex.intent.modal_hidden" broadcast arrives while resumed.
 */
public class PreferencePsnSettingsFragment extends NetFragment {

    /**
     * フラグメントを生成するファクトリーメソッド
     */
    public static PreferencePsnSettingsFragment newInstance() {
        final PreferencePsnSettingsFragment fragment = new PreferencePsnSettingsFragment();
        return fragment;
    }

    /**
     * Null whenever the help text is shown; setupList rebuilds it, together with listView, when
     * non-null settings arrive again.
     */
    private PsnSettingsAdapter adapter;
    private String navigationBackText;
    IntentFilter intentFilter;
    ReloadBroadcastReceiver reloadBroadcastReceiver;
    private AmazingListView listView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            navigationBackText = arguments.getString("navigation_back_text");
        }
        this.view = inflater.inflate(R.layout.preference_psn_settings_fragment, null);
        setupNavigation(true);

        // Created here so both exist before onResume registers the receiver.
        this.reloadBroadcastReceiver = new ReloadBroadcastReceiver();
        this.intentFilter = new IntentFilter("jp.minodex.intent.modal_hidden");

        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered on each pause, so the receiver is registered
        // exactly once while the fragment is resumed.
        MainApplication.registerExportedReceiver(reloadBroadcastReceiver, intentFilter);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApplication.getContext().unregisterReceiver(reloadBroadcastReceiver);
    }

    /**
     * リロード
     */
    private void reload() {
        // Offline shows the cached settings and disables the add button.
        if ((AppConfig.getInstance().getMainActivity() == null) || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setupOffline();

        } else {
            // Re-enables the add button that an earlier offline pass may have disabled.
            setupNavigation(true);
            this.fetch(URLStringFactory.URLForPsnSettings(UserDefaults.getInstance().getDeviceToken()), new PsnSettingsListener());
        }
    }

    /**
     * ナビゲーションを設定
     */
    private void setupNavigation(Boolean enabled) {
        final LinearLayout navigation = this.view.findViewById(jp.minodex.java.ui.R.id.navigation);

        final View title = navigation.findViewById(R.id.navigation_title);
        ((TextView)title.findViewById(androidx.media.R.id.title)).setText(R.string.title_psn_settings_initial);

        final View left_button = navigation.findViewById(R.id.left_button);
        ((TextView)left_button.findViewById(androidx.media.R.id.title)).setText(
                (navigationBackText == null || navigationBackText.length() >= 6) ? getString(R.string.navigation_back_button_label) : navigationBackText
        );
        left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });
        ((ImageView) left_button.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);

        final View right_button = navigation.findViewById(R.id.right_button);
        right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the geography picker through the main activity.
                AppConfig.getInstance().getMainActivity().presentPsnGeography();
            }
        });
        ((ImageView) right_button.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.add_button);
        ((ImageView) right_button.findViewById(androidx.preference.R.id.image)).setVisibility(View.VISIBLE);
        ((AutoShrinkTextView) right_button.findViewById(androidx.media.R.id.title)).setVisibility(View.GONE);

        // Offline, adding is disabled while the back button stays active.
        right_button.setEnabled(enabled);
    }

    /**
     * リストをセットアップ
     */
    private void setupList(Setting[] settings, Boolean flag) {
        final LinearLayout listLayout = (LinearLayout)this.view.findViewById(R.id.list_layout);
        final TextView helpView = (TextView)this.view.findViewById(R.id.help);
        // Hidden first so that it becomes visible only in the null branch below.
        helpView.setVisibility(View.GONE);

        // 引数がnullの場合はリストを外してヘルプテキストを表示
        if (settings == null) {
            // The list view is removed from the layout and both references are dropped, so the
            // next non-null settings build a fresh list.
            if ((this.adapter != null) && (this.listView != null)) {
                listLayout.removeView(this.listView);
                this.listView = null;
                this.adapter = null;
            }
            helpView.setVisibility(View.VISIBLE);
            return;
        }

        // flag affects only the adapter's construction; a reused adapter just gets the new
        // settings.
        if ((this.adapter != null) && (this.listView != null)) {
            this.adapter.setSettings(settings);
            this.adapter.reloadData();

        } else {
            final ColorDrawable divider_color = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
            this.adapter = new PsnSettingsAdapter(PreferencePsnSettingsFragment.this, settings, flag);
            this.listView = new AmazingListView(this.getActivity());
            this.listView.setDivider(divider_color);
            this.listView.setDividerHeight(1);
            this.listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_orange, listView, false));
            this.listView.setItemsCanFocus(true);
            this.listView.setAdapter(adapter);
            listLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * オフライン時に端末に保存された設定からセットアップ
     */
    private void setupOffline() {
        setupNavigation(false);
        // Null when nothing has been cached, which shows the help text.
        setupList(UserDefaults.getInstance().getPsnSettings(), false);
    }

    /**
     * エリアを削除
     */
    public void delete(String areaIdentifier) {
        if ((AppConfig.getInstance().getMainActivity() == null) || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setupOffline();

        } else {
            // The reply is parsed as the full settings list, so the screen shows whatever the
            // server returns after the deletion.
            this.fetch(URLStringFactory.URLForPsnDeleteArea(UserDefaults.getInstance().getDeviceToken(), areaIdentifier), new PsnSettingsListener());
        }
    }

    /**
     * 再読み込み用
     */
    private class ReloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PreferencePsnSettingsFragment.this.reload();
        }
    }

    /**
     * PSN設定一覧取得時のリスナ
     */
    private class PsnSettingsListener implements StringListener {

        @Override
        public void onSucceeded(String string) {
            Log.e(AppUtil.getTag(), string);

            // サーバーからのレスポンスが空配列のケース
            if (string.equals("[]")) {
                // An empty list clears the cache and shows the help text instead of an empty list.
                UserDefaults.getInstance().setPsnSettings(null);
                PreferencePsnSettingsFragment.this.setupList(null, true);

            } else {
                try {
                    Gson gson = new Gson();
                    // An empty body parses to null, which is cached as null and also shows the
                    // help text. There is no non-empty check here, so "[ ]" shows an empty list.
                    final Setting[] settings = gson.fromJson(string, Setting[].class);
                    // Cached before the redraw, so a later offline reload shows this same list.
                    UserDefaults.getInstance().setPsnSettings(settings);
                    PreferencePsnSettingsFragment.this.setupList(settings, true);

                } catch (Exception exception) {
                    onFailed(exception);
                }
            }
        }

        @Override
        public void onFailed(Exception exception) {
            // One message covers every failure, including parse errors.
            String text = getString(R.string.error_message_when_getting_psn_settings);
            final Context context = PreferencePsnSettingsFragment.this.getActivity();
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            Log.e(AppUtil.getTag(), exception.getMessage());
        }
    }
}
