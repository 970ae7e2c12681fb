/*
 * Shows a drill-down list of areas fetched for a prefecture and city pair, and sends add or delete
 * requests for an area tied to the device token. onCreateView reads the identifiers from the
 * arguments, onResume fetches the area list, and the list listener stores the parsed Area array in
 * the shared areas field before building or refreshing the list. Deeper levels are opened by
 * presentGeographyFragment, which pushes a new instance carrying the next identifiers, and each
 * level's back button removes only that level. Add and delete replies are cached as the device's
 * settings in UserDefaults and then trigger a list refresh.
 */
package jp.minodex.guide.fragment;

import android.content.Context;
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
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.fragment.NetFragment;
import jp.minodex.core.json.psn.Area;
import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.list.adapter.PsnGeographyAdapter;
import jp.talsaren.pref.bousai.R;

public class PreferencePsnGeographyFragment extends NetFragment {

    /**
     * フラグメントを生成するファクトリーメソッド
     */
    public static PreferencePsnGeographyFragment newInstance() {
        final PreferencePsnGeographyFragment fragment = new PreferencePsnGeographyFragment();
        return fragment;
    }

    /**
     * Created together with listView on the first successful load; setupList reuses the pair only
     * when both are non-null.
     */
    private PsnGeographyAdapter adapter;
    /**
     * Label for the left button, used only when non-null and shorter than six characters.
     */
    private String navigationBackText;
    /**
     * Null at the top level, in which case setupNavigation leaves the left button unconfigured.
     */
    private String prefectureIdentifier;
    private String cityIdentifier;
    /**
     * Last non-empty list from the server; null until the first successful fetch, so an offline
     * redraw before then shows no list.
     */
    private Area[] areas;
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
            prefectureIdentifier = arguments.getString("prefecture_identifier", null);
            cityIdentifier = arguments.getString("city_identifier", null);
        }

        this.view = inflater.inflate(R.layout.preference_psn_geography_fragment, null);
        setupNavigation(true);

        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing main activity counts as offline too. The fetch runs on every resume, so
        // returning to this level reloads its list.
        if ((AppConfig.getInstance().getMainActivity() == null) || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setupOffline();

        } else {
            this.fetch(URLStringFactory.URLForPsnGeography(prefectureIdentifier, cityIdentifier), new PsnGeographyListListener());
        }
    }

    /**
     * ナビゲーションを設定
     */
    private void setupNavigation(Boolean enabled) {
        final LinearLayout navigation = this.view.findViewById(jp.minodex.java.ui.R.id.navigation);

        final View title = navigation.findViewById(R.id.navigation_title);
        ((TextView)title.findViewById(androidx.media.R.id.title)).setText(R.string.title_psn_geography_initial);

        if (prefectureIdentifier != null) {
            // Only a nested level gets a back button. A back text of "Tokyo" (5 characters) is
            // shown as is, while "Hokkaido" (8) or null falls back to the default back label.
            final View left_button = navigation.findViewById(R.id.left_button);
            ((TextView)left_button.findViewById(androidx.media.R.id.title)).setText(
                (navigationBackText == null || navigationBackText.length() >= 6) ? getString(R.string.navigation_back_button_label) : navigationBackText
            );
            left_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes just this level and shows the level it was pushed over.
                    final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.remove(PreferencePsnGeographyFragment.this);
                    transaction.commit();
                }
            });
            ((ImageView) left_button.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        }

        final View right_button = navigation.findViewById(R.id.right_button);
        ((TextView)right_button.findViewById(androidx.media.R.id.title)).setText(R.string.title_preference_psn_geography_cancel);
        // Cancel goes through the main activity's back handling instead of removing only this
        // fragment.
        right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });
    }

    /**
     * リストをセットアップ
     */
    private void setupList(Boolean flag) {
        // Nothing to draw before the first successful fetch, for example when the first resume
        // happens offline.
        if (this.areas == null) {
            return;
        }

        // Refresh in place. flag reaches the adapter only when it is first constructed, so a later
        // call with a different flag does not change it.
        if ((this.adapter != null) && (this.listView != null)) {
            this.adapter.setAreas(this.areas);
            this.adapter.reloadData();

        } else {
            // First build: a 1-pixel light gray divider, a pinned orange section header, focusable
            // item views, and full width with content height inside list_layout.
            final ColorDrawable divider_color = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
            this.adapter = new PsnGeographyAdapter(PreferencePsnGeographyFragment.this, this.areas, flag);
            this.listView = new AmazingListView(this.getActivity());
            this.listView.setDivider(divider_color);
            this.listView.setDividerHeight(1);
            this.listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_orange, listView, false));
            this.listView.setItemsCanFocus(true);
            this.listView.setAdapter(adapter);
            final LinearLayout listLayout = (LinearLayout)this.view.findViewById(R.id.list_layout);
            listLayout.addView(this.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * オフライン時のセットアップ
     */
    private void setupOffline() {
        setupNavigation(false);
        setupList(false);
    }

    /**
     * フラグメントを生成してプッシュ
     */
    public void presentGeographyFragment(String prefectureIdentifier, String cityIdentifier, String backText) {
        // Identifiers are put only when non-null, so the child's getString(key, null) reads null
        // for the missing ones. The back text is always put; if it is null, the child uses the
        // default label.
        Bundle bundle = new Bundle();
        if (prefectureIdentifier != null) {
            bundle.putString("prefecture_identifier", prefectureIdentifier);
        }
        if (cityIdentifier != null) {
            bundle.putString("city_identifier", cityIdentifier);
        }
        bundle.putString("navigation_back_text", backText);
        final PreferencePsnGeographyFragment fragment = PreferencePsnGeographyFragment.newInstance();
        fragment.setArguments(bundle);
        // Pushed into fragment_container; the child fetches its own list when it resumes.
        pushFragment(fragment, R.id.fragment_container, true);
    }

    public String getPrefectureIdentifier() {
        return this.prefectureIdentifier;
    }

    public Boolean hasPrefecture() {
        return this.prefectureIdentifier != null;
    }

    public String getCityIdentifier() {
        return this.cityIdentifier;
    }

    public Boolean hasCity() {
        return this.cityIdentifier != null;
    }

    /**
     * エリアを追加
     */
    public void add(String areaIdentifier) {
        // Offline, no request is sent and the areas already loaded are redrawn unchanged.
        if ((AppConfig.getInstance().getMainActivity() == null) || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setupOffline();

        } else {
            // The reply is read as the device's full Setting array, not as an area list.
            this.fetch(URLStringFactory.URLForPsnAddArea(UserDefaults.getInstance().getDeviceToken(), areaIdentifier), new PsnGeographyAddDeleteListener());
        }
    }

    /**
     * エリアを削除
     */
    public void delete(String areaIdentifier) {
        if ((AppConfig.getInstance().getMainActivity() == null) || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setupOffline();

        } else {
            this.fetch(URLStringFactory.URLForPsnDeleteArea(UserDefaults.getInstance().getDeviceToken(), areaIdentifier), new PsnGeographyAddDeleteListener());
        }
    }

    /**
     * エリア一覧取得時のリスナ
     */
    private class PsnGeographyListListener implements StringListener {

        @Override
        public void onSucceeded(String string) {
            try {
                Log.e(AppUtil.getTag(), string);

                Gson gson = new Gson();
                // Gson returns null for an empty body. validate then throws a
                // NullPointerException, which is reported below as an unexpected error.
                final Area[] areas = gson.fromJson(string, Area[].class);
                // Rejects an empty array before areas is replaced, so a rejected reply keeps the
                // previous list on screen.
                validate(areas);
                PreferencePsnGeographyFragment.this.areas = areas;

                setupList(true);

            } catch (Exception exception) {
                onFailed(exception);
            }
        }

        /**
         * 正当性を確認
         */
        private void validate(Area[] array) throws Exception {
            if (array.length <= 0) {
                throw new InvalidResponseException();
            }
        }

        @Override
        public void onFailed(Exception exception) {
            String text = getString(R.string.error_message_when_getting_psn_settings);
            // A null exception or an empty-array rejection keeps the settings-fetch message. Any
            // other exception, such as a Gson syntax error, switches to the unexpected-error
            // message.
            if ((exception == null) || (exception instanceof InvalidResponseException)) {
            } else {
                text = getString(R.string.error_message_unexpected);
            }
            if (exception != null) {
                Log.e(AppUtil.getTag(), "----", exception);
            }
            final Context context = PreferencePsnGeographyFragment.this.getActivity();
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

        /**
         * Local to this listener; the add/delete listener's class of the same name is a different
         * type.
         */
        private class InvalidResponseException extends Exception {}
    }

    /**
     * 追加・削除時のリスナ
     */
    private class PsnGeographyAddDeleteListener implements StringListener {

        @Override
        public void onSucceeded(String string) {
            // サーバーからのレスポンスが空配列のケース
            if (string.equals("[]")) {
                // Clears the cached settings, then refreshes the list with the unchanged areas.
                UserDefaults.getInstance().setPsnSettings(null);
                PreferencePsnGeographyFragment.this.setupList(true);

            } else {
                try {
                    Log.e(AppUtil.getTag(), string);

                    Gson gson = new Gson();
                    final Setting[] settings = gson.fromJson(string, Setting[].class);
                    // Only a reply that parses to zero elements without being exactly "[]" reaches
                    // this rejection, for example "[ ]".
                    validate(settings);
                    // Cached before the refresh, so the redraw runs after UserDefaults holds the
                    // new settings.
                    UserDefaults.getInstance().setPsnSettings(settings);

                    PreferencePsnGeographyFragment.this.setupList(true);

                } catch (Exception exception) {
                    onFailed(exception);
                }
            }
        }

        /**
         * 正当性を確認
         */
        private void validate(Setting[] array) throws Exception {
            if (array.length <= 0) {
                throw new InvalidResponseException();
            }
        }

        @Override
        public void onFailed(Exception exception) {
            String text = getString(R.string.error_message_when_getting_psn_settings);
            if ((exception == null) || (exception instanceof InvalidResponseException)) {
            } else {
                text = getString(R.string.error_message_unexpected);
            }
            Log.e(AppUtil.getTag(), "----", exception);
            final Context context = PreferencePsnGeographyFragment.this.getActivity();
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

        private class InvalidResponseException extends Exception {}
    }
}
