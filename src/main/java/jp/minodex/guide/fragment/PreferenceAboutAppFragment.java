package jp.minodex.guide.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.log.ErrorReport;
import jp.talsaren.pref.bousai.R;

public class PreferenceAboutAppFragment extends CoreFragment {

    /**
     * Overlay view added to the activity's content frame, or null when none is attached;
     * hideActionSheet relies on the null to know there is nothing to remove.
     */
    private View actionSheet;
    private String navigationBackText;
    /**
     * Taps on the version row since the last reset. setupAbout reads it: at 4 or more it shows the
     * detailed version text and the fixed-location row. The tap handler resets it to 0 only after
     * the rebuild, so details stay on screen until the next rebuild with a lower count.
     */
    private int tapCounter = 0;
    /**
     * Separate count of version-row taps; at 8 it flips the Fluentd logging flag and resets to 0,
     * independent of tapCounter.
     */
    private int tapFluentdLogCounter = 0;

    public PreferenceAboutAppFragment() {
        super();
    }

    //================================================================================
    // Overrides
    //================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Optional argument "navigation_back_text" becomes the back button label; when it is
        // absent the field stays null and setupNavigation falls back to the default label.
        if (this.getArguments() != null)
            navigationBackText = this.getArguments().getString("navigation_back_text");

        // Inflated with a null root, so the returned view is attached by the fragment framework
        // and not here.
        this.view = inflater.inflate(R.layout.preference_about_app_fragment, null);
        setupLayout();
        return this.view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any overlay when the screen is paused, so the overlay is not left over other
        // screens.
        hideActionSheet();
    }

    //================================================================================
    // Setup
    //================================================================================
    private void setupLayout() {
        setupNavigation();
        setupAbout();
    }

    private void setupNavigation() {
        // Every lookup below assumes the inflated layout contains these ids; a missing one gives a
        // null view and a NullPointerException on the next call.
        LinearLayout navigationLayout = (LinearLayout) this.view.findViewById(jp.minodex.java.ui.R.id.navigation);

        View titleContainer = navigationLayout.findViewById(R.id.navigation_title);
        this.navigationTitleText = this.getString(R.string.preference_value_about_app);
        TextView titleTextView = (TextView) titleContainer.findViewById(androidx.media.R.id.title);
        titleTextView.setText(this.navigationTitleText);

        View leftButton = navigationLayout.findViewById(R.id.left_button);
        ImageView imageView = (ImageView) leftButton.findViewById(androidx.preference.R.id.image);
        imageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView textView = (TextView) leftButton.findViewById(androidx.media.R.id.title);

        // Short labels only: "Home" (4 characters) is used as given, while "Settings" (8
        // characters) is replaced by the default back label.
        if (navigationBackText != null && navigationBackText.length() < 6)
            textView.setText(navigationBackText);
        else
            textView.setText(this.getString(R.string.navigation_back_button_label));

        leftButton.setOnClickListener((View view) -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });
    }

    /**
     * Rebuilds every row from the current counters and UserDefaults values. Each call sets texts,
     * colours, visibility and click listeners again, replacing those set by the previous call, so
     * it can be re-run at any time to refresh the screen.
     */
    private void setupAbout() {
        LinearLayout aboutAppNameLayout = (LinearLayout) this.view.findViewById(R.id.about_app_name);
        LinearLayout contentViewLayout = (LinearLayout) aboutAppNameLayout.findViewById(R.id.content_view);
        contentViewLayout.setBackgroundColor(this.getResources().getColor(R.color.white));

        TextView headerTextView = (TextView) aboutAppNameLayout.findViewById(R.id.header);
        headerTextView.setText(this.getString(R.string.preference_about_app_header_app));

        TextView titleTextView = (TextView) aboutAppNameLayout.findViewById(androidx.media.R.id.title);
        titleTextView.setText(this.getString(R.string.preference_about_app_title_app_name));

        TextView descriptionTextView = (TextView) aboutAppNameLayout.findViewById(R.id.description);
        descriptionTextView.setText(this.getString(R.string.app_long_name));

        ImageView accessoryDisclosureIndicatorView = (ImageView) aboutAppNameLayout.findViewById(R.id.accessory_disclosure_indicator);
        accessoryDisclosureIndicatorView.setVisibility(View.GONE);

        LinearLayout aboutAppVersionLayout = (LinearLayout) this.view.findViewById(R.id.about_app_version);

        try {
            // Fails with NameNotFoundException only if the package cannot be found. In that case
            // the version row keeps its layout defaults and gets no tap listener, so the hidden
            // details and the Fluentd toggle cannot be reached.
            PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
            contentViewLayout = (LinearLayout) aboutAppVersionLayout.findViewById(R.id.content_view);
            contentViewLayout.setBackgroundColor(this.getResources().getColor(R.color.white));

            headerTextView = (TextView) aboutAppVersionLayout.findViewById(R.id.header);
            headerTextView.setVisibility(View.GONE);

            titleTextView = (TextView) aboutAppVersionLayout.findViewById(androidx.media.R.id.title);
            titleTextView.setText(this.getString(R.string.preference_about_app_title_app_version));

            descriptionTextView = (TextView) aboutAppVersionLayout.findViewById(R.id.description);
            // Locale.US keeps the number and digit formatting fixed whatever the device locale.
            String descriptionString = String.format(Locale.US, this.getString(R.string.preference_about_app_description_app_version_template1), packageInfo.versionName);
            descriptionTextView.setText(descriptionString);
            descriptionTextView.setTextColor(this.getResources().getColor(R.color.black));

            // After enough taps, show detailed build and device information
            if (tapCounter >= 4) {
                String buildDateTime = ErrorReport.getBuildDateTime();

                // Fallback text shown in place of the device token when none is stored.
                String deviceToken = "なし";
                if (UserDefaults.getInstance().getDeviceToken() != null) deviceToken = UserDefaults.getInstance().getDeviceToken();

                // A non-empty build time selects template3, which takes the build time between
                // versionCode and hostname. An empty one selects template2, which has the same
                // arguments without it. The argument order must match the string resources.
                if (buildDateTime.length() > 0) {
                    descriptionString = String.format(this.getString(R.string.preference_about_app_description_app_version_template3), packageInfo.versionName, packageInfo.versionCode, buildDateTime, AppConfig.getInstance().getHostname(), UserDefaults.getInstance().getUUID(), deviceToken);
                } else {
                    descriptionString = String.format(this.getString(R.string.preference_about_app_description_app_version_template2), packageInfo.versionName, packageInfo.versionCode, AppConfig.getInstance().getHostname(), UserDefaults.getInstance().getUUID(), deviceToken);
                }
                descriptionTextView.setText(descriptionString);
                // Blue text marks that Fluentd logging is currently on, so each toggle is visible
                // after the rebuild.
                if (UserDefaults.getInstance().getUseFluentdLog()) {
                    descriptionTextView.setTextColor(this.getResources().getColor(R.color.blue));
                }
            }

            accessoryDisclosureIndicatorView = (ImageView) aboutAppVersionLayout.findViewById(R.id.accessory_disclosure_indicator);
            accessoryDisclosureIndicatorView.setVisibility(View.GONE);
            // Both counters rise on every tap. On tap 4 tapCounter reaches 4, the screen is
            // rebuilt with details, and the count resets. On tap 8 tapFluentdLogCounter reaches 8
            // and tapCounter reaches 4 again. The flag is toggled and the screen rebuilt with
            // details, then rebuilt once more as tapCounter resets.
            contentViewLayout.setOnClickListener((View view) -> {
                tapCounter++;
                tapFluentdLogCounter++;
                // Checked first, so the rebuild after the toggle still sees tapCounter at its
                // value before reset and shows the details with the new colour.
                if (tapFluentdLogCounter >= 8) {
                    UserDefaults.getInstance().setUseFluentdLog(!UserDefaults.getInstance().getUseFluentdLog());
                    this.setupAbout();
                    tapFluentdLogCounter = 0;
                }
                if (tapCounter >= 4) {
                    this.setupAbout();
                    tapCounter = 0;
                }
            });
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(AppUtil.getTag(), "Exception occured.", exception);
        }

        LinearLayout aboutAppCopyrightLayout = (LinearLayout) this.view.findViewById(R.id.about_app_copyright);
        contentViewLayout = (LinearLayout) aboutAppCopyrightLayout.findViewById(R.id.content_view);
        contentViewLayout.setBackgroundColor(this.getResources().getColor(R.color.white));

        headerTextView = (TextView) aboutAppCopyrightLayout.findViewById(R.id.header);
        headerTextView.setVisibility(View.GONE);

        titleTextView = (TextView) aboutAppCopyrightLayout.findViewById(androidx.media.R.id.title);
        titleTextView.setText(this.getString(R.string.preference_about_app_title_app_copyright));

        descriptionTextView = (TextView) aboutAppCopyrightLayout.findViewById(R.id.description);
        descriptionTextView.setText(this.getString(R.string.preference_about_app_description_app_copyright));

        accessoryDisclosureIndicatorView = (ImageView) aboutAppCopyrightLayout.findViewById(R.id.accessory_disclosure_indicator);
        accessoryDisclosureIndicatorView.setVisibility(View.GONE);

        LinearLayout aboutAppChangeLocationLayout = (LinearLayout) this.view.findViewById(R.id.about_app_fixed_user_location);
        // Only a rebuild with tapCounter at 4 or more shows this row; any other rebuild hides it
        // again. presentFixedUserLocation forces the count to 4 before its callback rebuilds the
        // screen.
        if (tapCounter >= 4) {
            aboutAppChangeLocationLayout.setVisibility(View.VISIBLE);
            contentViewLayout = (LinearLayout) aboutAppChangeLocationLayout.findViewById(R.id.content_view);
            contentViewLayout.setBackgroundColor(this.getResources().getColor(R.color.white));

            titleTextView = (TextView) aboutAppChangeLocationLayout.findViewById(androidx.media.R.id.title);
            titleTextView.setText(R.string.preference_about_app_title_fixed_user_location);
            titleTextView.setTextColor(this.getResources().getColor(R.color.black));

            descriptionTextView = (TextView) aboutAppChangeLocationLayout.findViewById(R.id.description);
            descriptionTextView.setText(R.string.preference_about_app_description_fixed_user_location);
            descriptionTextView.setTextColor(this.getResources().getColor(R.color.black));

            // Without a saved location the row keeps only the generic description; with one,
            // coordinates are shown.
            if (UserDefaults.getInstance().getFixedUserLocation() != null) {
                Location fixedUserLocation = UserDefaults.getInstance().getFixedUserLocation();
                String descriptionString = String.format(Locale.US, this.getString(R.string.preference_about_app_description_fixed_user_location_template1), fixedUserLocation.getLat(), fixedUserLocation.getLng());
                // Both names are needed for template2, which takes prefecture, city, latitude and
                // longitude in that order; if either is missing, template1 with latitude and
                // longitude alone is used.
                if (UserDefaults.getInstance().getPrefectureNameOfFixedUserLocation() != null && UserDefaults.getInstance().getCityNameOfFixedUserLocation() != null) {
                    String prefectureName = UserDefaults.getInstance().getPrefectureNameOfFixedUserLocation();
                    String cityName = UserDefaults.getInstance().getCityNameOfFixedUserLocation();
                    descriptionString = String.format(Locale.US, this.getString(R.string.preference_about_app_description_fixed_user_location_template2), prefectureName, cityName, fixedUserLocation.getLat(), fixedUserLocation.getLng());
                }
                descriptionTextView.setText(descriptionString);
                // Blue marks that the saved location is currently used as the presented location,
                // the flag toggled from the picker's title.
                if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation()) descriptionTextView.setTextColor(this.getResources().getColor(R.color.blue));
            }

            contentViewLayout.setOnClickListener((View view) -> {
                this.presentFixedUserLocation();
            });
        } else {
            aboutAppChangeLocationLayout.setVisibility(View.GONE);
        }

        LinearLayout aboutAppCautionLayout = (LinearLayout) this.view.findViewById(R.id.about_app_caution);
        contentViewLayout = (LinearLayout) aboutAppCautionLayout.findViewById(R.id.content_view);
        headerTextView = (TextView) aboutAppCautionLayout.findViewById(R.id.header);
        headerTextView.setText(this.getString(R.string.preference_about_app_header_caution));
        titleTextView = (TextView) aboutAppCautionLayout.findViewById(androidx.media.R.id.title);
        titleTextView.setVisibility(View.GONE);
        descriptionTextView = (TextView) aboutAppCautionLayout.findViewById(R.id.description);
        descriptionTextView.setText(this.getString(R.string.preference_about_app_description_caution_caution));
        // Pushes the terms-of-use page inside the parent container. getParentFragment must be a
        // BaseContainerFragment, or the cast throws ClassCastException. The path includes the
        // default language, e.g. "/oita/html/ja/term_of_use.html" when that language is "ja".
        contentViewLayout.setOnClickListener((View view) -> {
            Bundle bundle = new Bundle();

            String urlString = URLStringFactory.URLForAssetsWithPath("/oita/html/" + AppUtil.getDefaultLanguage() + "/term_of_use.html");
            bundle.putString("url_string", urlString);
            BrowserFragment browserFragment = new BrowserFragment();
            browserFragment.setArguments(bundle);
            ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
        });

        LinearLayout aboutAppPrivacyLayout = (LinearLayout) this.view.findViewById(R.id.about_app_privacy);
        contentViewLayout = (LinearLayout) aboutAppPrivacyLayout.findViewById(R.id.content_view);
        headerTextView = (TextView) aboutAppPrivacyLayout.findViewById(R.id.header);
        headerTextView.setVisibility(View.GONE);
        titleTextView = (TextView) aboutAppPrivacyLayout.findViewById(androidx.media.R.id.title);
        titleTextView.setVisibility(View.GONE);
        descriptionTextView = (TextView) aboutAppPrivacyLayout.findViewById(R.id.description);
        descriptionTextView.setText(this.getString(R.string.preference_about_app_description_caution_privacy));
        // Same push as the terms row, with the privacy policy file name in the path.
        contentViewLayout.setOnClickListener((View view) -> {
            Bundle bundle = new Bundle();

            String urlString = URLStringFactory.URLForAssetsWithPath("/oita/html/" + AppUtil.getDefaultLanguage() + "/privacy_policy.html");
            bundle.putString("url_string", urlString);
            BrowserFragment browserFragment = new BrowserFragment();
            browserFragment.setArguments(bundle);
            ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
        });

        LinearLayout aboutAppLocationLayout = (LinearLayout) this.view.findViewById(R.id.about_app_location);
        contentViewLayout = (LinearLayout) aboutAppLocationLayout.findViewById(R.id.content_view);
        headerTextView = (TextView) aboutAppLocationLayout.findViewById(R.id.header);
        headerTextView.setVisibility(View.GONE);
        titleTextView = (TextView) aboutAppLocationLayout.findViewById(androidx.media.R.id.title);
        titleTextView.setVisibility(View.GONE);
        descriptionTextView = (TextView) aboutAppLocationLayout.findViewById(R.id.description);
        descriptionTextView.setText(this.getString(R.string.preference_about_app_description_caution_location));
        // Same push as the terms row, with the location information file name in the path.
        contentViewLayout.setOnClickListener((View view) -> {
            Bundle bundle = new Bundle();

            String urlString = URLStringFactory.URLForAssetsWithPath("/oita/html/" + AppUtil.getDefaultLanguage() + "/about_location.html");
            bundle.putString("url_string", urlString);
            BrowserFragment browserFragment = new BrowserFragment();
            browserFragment.setArguments(bundle);
            ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
        });
    }

    //================================================================================
    // Method
    //================================================================================
    private void presentCautionLocation() {
        String urlString = AppUtil.i18nAssetURL("file:///android_asset/location_caution.html", this.getActivity());

        Bundle bundle = new Bundle();
        bundle.putString("url_string", urlString);
        bundle.putString("navigation_title_text", this.getString(R.string.preference_about_app_description_caution_location));

        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArguments(bundle);
        ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
    }

    private void presentOpenSupportWebActionSheet() {
        this.actionSheet = this.getActivity().getLayoutInflater().inflate(R.layout.preference_about_app_open_support_web_action_sheet, null);
        this.actionSheet.setOnClickListener((View view) -> {
            this.hideActionSheet();
        });

        Button cancelButton = (Button) actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((View view) -> {
            this.hideActionSheet();
        });

        TextView titleTextView = (TextView) actionSheet.findViewById(androidx.media.R.id.title);
        titleTextView.setText(this.getActivity().getString(R.string.app_support_web_url));

        Button openButton = (Button) actionSheet.findViewById(R.id.open_button);
        openButton.setOnClickListener((View view) -> {
            this.hideActionSheet();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getActivity().getString(R.string.app_support_web_url)));
            this.startActivity(intent);
        });

        FrameLayout contentLayout = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
        contentLayout.addView(actionSheet);
    }

    /**
     * Safe to call when nothing is shown: the null check makes it a no-op. Clearing the field
     * afterwards makes a second call do nothing.
     */
    private void hideActionSheet() {
        if (this.actionSheet == null) return;

        FrameLayout contentLayout = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
        contentLayout.removeView(actionSheet);
        this.actionSheet = null;
    }

    /**
     * Passes setupAbout as the callback, so the screen is rebuilt with the forced count and the
     * fixed-location row stays visible after the picker finishes.
     */
    private void presentFixedUserLocation() {
        this.tapCounter = 4; // 強制的に表示させる
        AppConfig.getInstance().getMainActivity().presentPreferenceFixedUserLocation(this::setupAbout);
    }
}
