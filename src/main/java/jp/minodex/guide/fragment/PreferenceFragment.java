/*
 * Builds a settings screen whose rows show the search radius and result limit stored in
 * UserDefaults, plus rows that open the home-location screen, a cache-clearing confirmation and a
 * staff web page. onCreateView loads the picker label arrays and inflates the layout, and onResume
 * rebuilds every row through setupLayout, so the values shown track UserDefaults. Picker sheets
 * and the cache alert are inflated on demand and added to the activity's root content FrameLayout,
 * above all other views. They are held in the actionSheet and alert fields until removed, and
 * onPause removes both. A settled picker choice is written to UserDefaults, and setupLayout then
 * runs again to refresh the row text.
 */
package jp.minodex.guide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.map.TileImageStorage;
import jp.minodex.core.net.URLStringFactory;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

/**
 * Kihokuの設定フラグメント.<br>
 */
public class PreferenceFragment extends CoreFragment {

    /**
     * Picker overlay attached to the activity's content frame; hideActionSheet detaches it and
     * sets it back to null.
     */
    private View actionSheet;
    /**
     * Cache-removal confirmation overlay; null whenever it is not shown, which hideAlert relies
     * on.
     */
    private View alert;
    /**
     * Optional back-button label from the "navigation_back_text" argument; used only when it is
     * shorter than 6 characters.
     */
    private String navigationBackText;
    /**
     * Labels for the radius picker; the chosen entry is parsed with Double.valueOf, so each entry
     * must be a plain number.
     */
    private String[] radiuses;
    /**
     * Labels for the limit picker; the chosen entry is parsed with Integer.valueOf, so each entry
     * must be a whole number.
     */
    private String[] limits;
    /**
     * Position at which the radius picker last stopped scrolling; used to index radiuses when
     * saving.
     */
    private int radiusIndex = 0;
    private int limitIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are optional; without them navigationBackText stays null and setupNavigation
        // falls back to the default back label.
        if (this.getArguments() != null) {
            this.navigationBackText = this.getArguments().getString("navigation_back_text");
        }
        // Both arrays are loaded before any picker can open, because the pickers use them as their
        // displayed values and value range.
        this.radiuses = getResources().getStringArray(R.array.radius);
        this.limits = getResources().getStringArray(R.array.limit);
        this.view = inflater.inflate(R.layout.preference_fragment, null);
        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt on every resume, so the radius and limit text read UserDefaults afresh
        // each time the screen comes back.
        this.setupLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Overlays live in the activity's content frame rather than in this fragment's view, so
        // they would stay on top of the next screen if they were not removed here.
        this.hideActionSheet();
        this.hideAlert();
    }

    /**
     * レイアウトを設定する.<br>
     */
    private void setupLayout() {
        // Both steps only overwrite texts, visibilities and listeners, so setupLayout can run
        // repeatedly after every settings change.
        this.setupNavigation();
        this.setupPreference();
    }

    /**
     * ナビゲーションを設定する.<br>
     */
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout) this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        this.navigationTitleText = this.getString(R.string.preference_initial_title_label);
        ((TextView) navigationTitle.findViewById(androidx.media.R.id.title)).setText(this.navigationTitleText);
        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView) leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        TextView leftButtonTitle = (TextView) leftButton.findViewById(androidx.media.R.id.title);
        // Example: a 4-character label such as "Menu" is shown as given; a null label or one of 6
        // or more characters is replaced by the default back label.
        if (this.navigationBackText != null && this.navigationBackText.length() < 6) {
            leftButtonTitle.setText(this.navigationBackText);
        } else {
            leftButtonTitle.setText(this.getString(R.string.navigation_back_button_label));
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is delegated to the main activity's onBackPressed rather than
                // removing this fragment directly.
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });
    }

    /**
     * 設定のレイアウトを設定する.<br>
     */
    private void setupPreference() {
        // 検索範囲の半径
        LinearLayout preferenceRadius = (LinearLayout) this.view.findViewById(R.id.pref_radius);
        // The radius is shown as a whole number when it is 1 or more, so 3.0 shows "3" and 2.5
        // shows "2" because of the int cast.
        double radius = UserDefaults.getInstance().getRadius();
        String pattern = String.valueOf((int) radius);
        // Values below 1 keep one decimal place, so 0.5 shows "0.5"; Locale.US keeps the decimal
        // separator a period.
        if (radius < 1.0d) {
            pattern = String.format(Locale.US, "%.1f", radius);
        }
        LinearLayout radiusContentView = (LinearLayout) preferenceRadius.findViewById(R.id.content_view);
        ((TextView) preferenceRadius.findViewById(R.id.header)).setText(this.getString(R.string.kihoku_preference_header_radius));
        ((TextView) preferenceRadius.findViewById(R.id.value)).setText(String.format(this.getString(R.string.preference_value_radius), pattern));
        TextView preferenceFooter = (TextView) preferenceRadius.findViewById(R.id.footer);
        preferenceFooter.setText(this.getString(R.string.preference_footer_radius));
        // Only the header and the value are visible; the footer text is set but hidden.
        preferenceFooter.setVisibility(View.GONE);
        ((ImageView) preferenceRadius.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
        // Tapping the row opens the radius picker overlay; the value is saved only when the picker
        // settles.
        radiusContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceFragment.this.presentRadiusActionSheet();
            }
        });

        // 検索数
        LinearLayout preferenceLimit = (LinearLayout) this.view.findViewById(R.id.pref_limit);
        LinearLayout limitContentView = (LinearLayout) preferenceLimit.findViewById(R.id.content_view);
        ((TextView) preferenceLimit.findViewById(R.id.header)).setText(this.getString(R.string.kihoku_preference_header_limit));
        ((TextView) preferenceLimit.findViewById(R.id.value)).setText(String.format(Locale.US, this.getString(R.string.preference_value_limit), UserDefaults.getInstance().getLimit()));
        TextView preferenceLimitFooter = (TextView) preferenceLimit.findViewById(R.id.footer);
        preferenceLimitFooter.setText(this.getString(R.string.preference_footer_limit));
        preferenceLimitFooter.setVisibility(View.GONE);
        ((ImageView) preferenceLimit.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
        limitContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceFragment.this.presentLimitActionSheet();
            }
        });

        // 自宅
        LinearLayout preferenceHome = (LinearLayout) this.view.findViewById(R.id.pref_home);
        LinearLayout homeContentView = (LinearLayout) preferenceHome.findViewById(R.id.content_view);
        ((TextView) preferenceHome.findViewById(R.id.header)).setText(this.getString(R.string.kihoku_preference_header_home));
        ((TextView) preferenceHome.findViewById(R.id.value)).setText(this.getString(R.string.kihoku_preference_value_home));
        ((TextView) preferenceHome.findViewById(R.id.footer)).setVisibility(View.GONE);
        // Opens the home-location screen through the main activity; this row shows a fixed label,
        // not the stored coordinates.
        homeContentView.setOnClickListener(v -> this.presentHome());
        ((LinearLayout.LayoutParams) preferenceHome.getLayoutParams()).bottomMargin = 1;
        // Setting the mutated params back requests a relayout, which applies the 1 px bottom
        // margin; changing the field alone does not.
        preferenceHome.setLayoutParams(preferenceHome.getLayoutParams());
        ((LinearLayout.LayoutParams) homeContentView.getLayoutParams()).topMargin = 0;
        homeContentView.setLayoutParams(homeContentView.getLayoutParams());

        // キャッシュ情報を全削除
        LinearLayout preferenceCache = (LinearLayout) this.view.findViewById(R.id.pref_cache_size);
        LinearLayout cacheContentView = (LinearLayout) preferenceCache.findViewById(R.id.content_view);
        ((TextView) preferenceCache.findViewById(R.id.header)).setVisibility(View.GONE);
        ((TextView) preferenceCache.findViewById(R.id.value)).setText(this.getString(R.string.kihoku_preference_value_cache_size));
        ((TextView) preferenceCache.findViewById(R.id.footer)).setVisibility(View.GONE);
        ((ImageView) preferenceCache.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
        // Tapping only opens the confirmation; nothing is deleted until the confirm button is
        // pressed.
        cacheContentView.setOnClickListener(v -> {
            PreferenceFragment.this.presentRemoveCacheAlert();
        });
        ((LinearLayout.LayoutParams) preferenceCache.getLayoutParams()).bottomMargin = 1;
        preferenceCache.setLayoutParams(preferenceCache.getLayoutParams());
        ((LinearLayout.LayoutParams) cacheContentView.getLayoutParams()).topMargin = 0;
        cacheContentView.setLayoutParams(cacheContentView.getLayoutParams());

        // スタッフ編集画面
        LinearLayout preferenceStaff = (LinearLayout) this.view.findViewById(R.id.pref_staff);
        LinearLayout staffContentView = (LinearLayout) preferenceStaff.findViewById(R.id.content_view);
        ((TextView) preferenceStaff.findViewById(R.id.header)).setVisibility(View.GONE);
        ((TextView) preferenceStaff.findViewById(R.id.value)).setText(this.getString(R.string.oita_preference_value_staff));
        ((TextView) preferenceStaff.findViewById(R.id.footer)).setVisibility(View.GONE);
        ((ImageView) preferenceStaff.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
        staffContentView.setOnClickListener(v -> {
            // The cast requires the hosting activity to be MainActivity.
            MainActivity mainActivity = ((MainActivity) this.getActivity());
            mainActivity.presentKihokuWebBrowser(URLStringFactory.URLForOitaStaff());
        });
        ((LinearLayout.LayoutParams) preferenceStaff.getLayoutParams()).bottomMargin = 1;
        preferenceStaff.setLayoutParams(preferenceStaff.getLayoutParams());
        ((LinearLayout.LayoutParams) staffContentView.getLayoutParams()).topMargin = 0;
        staffContentView.setLayoutParams(staffContentView.getLayoutParams());

    }

    /**
     * 範囲の選択肢を表示する.<br>
     */
    private void presentRadiusActionSheet() {
        // Each call inflates a fresh sheet and overwrites actionSheet. Tapping the sheet's
        // background or its close button detaches it.
        this.actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
        this.actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceFragment.this.hideActionSheet();
            }
        });
        ((TextView) this.actionSheet.findViewById(androidx.media.R.id.title)).setText(R.string.kihoku_preference_header_radius);
        ((ImageButton) this.actionSheet.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceFragment.this.hideActionSheet();
            }
        });
        NumberPicker pickerView = (NumberPicker) this.actionSheet.findViewById(R.id.picker);
        // Picker values 0 to length-1 map directly onto radiuses indices, and setDisplayedValues
        // shows the labels instead of the numbers.
        pickerView.setMaxValue(this.radiuses.length - 1);
        pickerView.setMinValue(0);
        pickerView.setDisplayedValues(this.radiuses);
        pickerView.setFocusable(true);
        pickerView.setFocusableInTouchMode(true);
        pickerView.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                // Saving waits for the idle scroll state, so intermediate values passed during a
                // fling are never written.
                if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    PreferenceFragment.this.radiusIndex = view.getValue();
                    // Example: an entry of "0.5" is stored as 0.5. setupLayout then redraws the
                    // row while the sheet stays open.
                    UserDefaults.getInstance().setRadius(Double.valueOf(PreferenceFragment.this.radiuses[PreferenceFragment.this.radiusIndex]));
                    PreferenceFragment.this.setupLayout();
                }
            }
        });
        // Adding the sheet to android.R.id.content places it above the whole activity, not just
        // inside this fragment.
        FrameLayout container = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
        container.addView(this.actionSheet);
    }

    /**
     * 最大個数の選択肢を表示する.<br>
     */
    private void presentLimitActionSheet() {
        // Mirrors presentRadiusActionSheet, but uses the limits array and the limit setting.
        this.actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
        this.actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceFragment.this.hideActionSheet();
            }
        });
        ((TextView) this.actionSheet.findViewById(androidx.media.R.id.title)).setText(R.string.kihoku_preference_header_limit);
        ((ImageButton) this.actionSheet.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceFragment.this.hideActionSheet();
            }
        });
        NumberPicker pickerView = (NumberPicker) this.actionSheet.findViewById(R.id.picker);
        pickerView.setMaxValue(this.limits.length - 1);
        pickerView.setMinValue(0);
        pickerView.setDisplayedValues(this.limits);
        pickerView.setFocusable(true);
        pickerView.setFocusableInTouchMode(true);
        pickerView.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    PreferenceFragment.this.limitIndex = view.getValue();
                    // Example: an entry of "20" is stored as the integer 20, and the row is then
                    // redrawn with the new count.
                    UserDefaults.getInstance().setLimit(Integer.valueOf(PreferenceFragment.this.limits[PreferenceFragment.this.limitIndex]));
                    PreferenceFragment.this.setupLayout();
                }
            }
        });
        FrameLayout container = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
        container.addView(this.actionSheet);
    }

    /**
     * アクションシートを非表示にする.<br>
     */
    private void hideActionSheet() {
        FrameLayout container = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
        // Removes whichever sheet is currently held, then clears the field so the overlay can be
        // garbage collected.
        container.removeView(this.actionSheet);
        this.actionSheet = null;
    }

    /**
     * 通知設定画面を表示する.<br>
     */
    private void presentPushNotificationSettings() {
        Bundle bundle = new Bundle();
        // The next screen receives this screen's title as its back-button label under the same
        // argument key this class reads.
        bundle.putString("navigation_back_text", this.getString(R.string.preference_initial_title_label));
        PreferencePushNotificationFragment fragment = PreferencePushNotificationFragment.newInstance();
        // The new screen is pushed onto the parent container's stack, so the parent fragment must
        // be a BaseContainerFragment.
        fragment.setArguments(bundle);
        ((BaseContainerFragment) this.getParentFragment()).pushFragment(fragment, true);
    }

    /**
     * 自宅設定画面を表示する.<br>
     */
    private void presentHome() {
        AppConfig.getInstance().getMainActivity().presentPreferenceHome(null);
    }

    /**
     * キャッシュ削除のアラートを表示する.<br>
     */
    private void presentRemoveCacheAlert() {
        // The alert is inflated on each call and, like the sheets, overlays the whole activity
        // until hideAlert removes it.
        this.alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.preference_remove_cache_alert, null);
        ((Button) this.alert.findViewById(R.id.change_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alert is removed before the stored tiles are deleted, and the rows are then
                // rebuilt.
                PreferenceFragment.this.hideAlert();
                TileImageStorage.removeCache(PreferenceFragment.this.getActivity());
                PreferenceFragment.this.setupLayout();
            }
        });
        ((Button) this.alert.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceFragment.this.hideAlert();
            }
        });
        FrameLayout container = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
        container.addView(this.alert);
    }

    /**
     * アラートを非表示にする.<br>
     */
    public void hideAlert() {
        // The null guard lets onPause call this when no alert is shown, and stops a second call
        // from removing anything.
        if (this.alert == null) {
            return;
        }
        FrameLayout container = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
        container.removeView(this.alert);
        this.alert = null;
    }
}
