/*
 * Shows the push notification settings screen as rows built from a localized property-list asset,
 * with each toggle read from and written to UserDefaults. onCreateView parses the plist (only when
 * arguments are present) and wires the navigation bar. onResume registers a broadcast receiver and
 * builds the rows, and onPause unregisters it; the receiver rebuilds the rows when its broadcast
 * arrives. Every notification toggle writes its preference, shows the indicator and re-enrolls the
 * device token with the current location. The enrollment callback then hides the indicator and
 * rebuilds the rows through the shared handler. A separate row switches the location change
 * monitoring service on or off.
 */
package jp.minodex.guide.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.fragment.NetFragment;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.talsaren.pref.bousai.R;
import jp.talsaren.pref.bousai.service.SignificantLocationChangeService;

public class PreferencePushNotificationFragment extends NetFragment {

    /**
     * Parsed asset, or null if arguments were absent or parsing failed; setupList draws nothing
     * while it is null.
     */
    private PList plist;
    private String assetPath;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the fragment;
     * enrollment callbacks use it to get back there before touching views.
     */
    private Handler handler = new Handler();
    /**
     * Label for the back button taken from the arguments; setupNavigation falls back to a default
     * string when it is null or too long.
     */
    private String navigationBackText;

    /**
     * Created in onCreateView and registered only between onResume and onPause, so the list is
     * rebuilt on the broadcast only while the fragment is visible.
     */
    ReloadBroadcastReceiver reloadBroadcastReceiver;
    IntentFilter intentFilter;

    /**
     * Sets no arguments, so a fragment made here skips parsePlist unless the caller adds arguments
     * before the view is created.
     */
    public static PreferencePushNotificationFragment newInstance() {
        PreferencePushNotificationFragment fragment = new PreferencePushNotificationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The asset name is resolved through AppUtil.i18nAssetPath, so the same name can map to a
        // per-language file; parsePlist reads this field and must run after it is set.
        assetPath = AppUtil.i18nAssetPath("PushNotification.plist", getActivity());

        Log.e(AppUtil.getTag(), "onCreateView: " + assetPath);

        // The plist is parsed only when arguments exist, and the back-button text comes from the
        // same bundle.
        if (getArguments() != null) {
            navigationBackText = getArguments().getString("navigation_back_text");
            parsePlist();
        }

        view = inflater.inflate(R.layout.preference_push_notification_fragment, null);

        this.setupNavigation();

        // The receiver and filter are built once per view; onResume and onPause reuse these same
        // objects so that registering and unregistering refer to the same receiver.
        reloadBroadcastReceiver = new ReloadBroadcastReceiver();
        intentFilter = new IntentFilter("jp.minodex.intent.modal_hidden");

        return view;
    }

    @Override
    public void onResume() {

        // Registration here pairs with the unregister call in onPause; an unregister without a
        // matching register makes Android throw IllegalArgumentException, so the two calls must
        // stay in these two callbacks. setupList also runs on each resume to pick up changes made
        // elsewhere.
        super.onResume();

        // register receivers
        MainApplication.registerExportedReceiver(reloadBroadcastReceiver, intentFilter);

        // setup views
        this.setupList();

    }

    @Override
    public void onPause() {
        // Unregistering here means no broadcast can rebuild the rows while the fragment is paused.
        super.onPause();

        // unregister receivers
        MainApplication.getContext().unregisterReceiver(reloadBroadcastReceiver);

    }

    /**
     * Rebuilds every row from the stored preferences when the modal-hidden broadcast arrives.
     */
    private class ReloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            setupList();
        }
    }

    /**
     * Any failure while opening or parsing the asset is logged and swallowed, leaving plist
     * unchanged, so a missing or malformed file results in an empty settings list rather than a
     * crash.
     */
    private void parsePlist() {

        PListXMLParser parser = new PListXMLParser();
        PListXMLHandler handler = new PListXMLHandler();
        parser.setHandler(handler);

        Log.e(AppUtil.getTag(), "parsePlist: " + assetPath);

        try {

            parser.parse(getActivity().getAssets().open(assetPath));
            // The handler is read back from the parser rather than from the local variable; both
            // refer to the handler set just above.
            plist = ((PListXMLHandler) parser.getHandler()).getPlist();

        } catch (Exception e) {

            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }

    /**
     * Sets the fixed title, chooses the back-button label and routes its tap to the main
     * activity's back handling.
     */
    private void setupNavigation() {

        LinearLayout navigation = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);

        View v = navigation.findViewById(R.id.navigation_title);
        TextView title = (TextView) v.findViewById(androidx.media.R.id.title);
        title.setText(R.string.title_push_notification_initial);

        v = navigation.findViewById(R.id.left_button);
        TextView leftButtonLabel = (TextView) v.findViewById(androidx.media.R.id.title);
        // Labels of 6 characters or more are replaced by the default; for example "Settings" (8
        // characters) shows the default label, while "Home" is used as given.
        if (navigationBackText != null && navigationBackText.length() < 6) {
            leftButtonLabel.setText(navigationBackText);
        } else {
            leftButtonLabel.setText(getString(R.string.navigation_back_button_label));
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });

        ImageView leftButtonPictureView = (ImageView) v.findViewById(androidx.preference.R.id.image);
        leftButtonPictureView.setImageResource(R.drawable.navigation_back_indicator);

    }

    /**
     * Fills one row view, chosen by rowId, from a plist item whose "title" is shown and whose
     * integer "id", as a string, is the code stored when the row is switched on. The header shows
     * only on each section's first row; those same rows keep their content margins, and the last
     * row of each section keeps its outer margins.
     */
    private void setupListRow(String sectionTitle, String footer, Dict dict, int rowId, boolean value) {

        String title = dict.getConfiguration("title").getValue();
        String code = String.valueOf(dict.getConfigurationInteger("id").getValue());

        LinearLayout view_ = (LinearLayout) view.findViewById(rowId);
        LinearLayout contentV = (LinearLayout) view_.findViewById(R.id.content_view);

        TextView headerV = (TextView) view_.findViewById(R.id.header);

        // The header is hidden first and shown again only for the two rows that open a section, so
        // a rebuilt row never keeps a stale header.
        headerV.setVisibility(View.GONE);

        if ((rowId == R.id.push_earthquake5nationwide) || (rowId == R.id.push_civil_protection)) {
            headerV.setText(sectionTitle);
            headerV.setVisibility(View.VISIBLE);
        }

        // The first row of the first section also carries a header toggle that switches all three
        // rows of that section at once.
        if (rowId == R.id.push_earthquake5nationwide) {

            // The header toggle is checked only when all three preferences are non-null; if any
            // one is null it shows as off.
            boolean value2 = (UserDefaults.getInstance().getPushNotificationTsunami() != null &&
                    UserDefaults.getInstance().getPushNotificationNankaiTrough() != null &&
                    UserDefaults.getInstance().getPushNotificationEarthquake5Nationwide() != null);

            ToggleButton headerToggle = (ToggleButton) view_.findViewById(R.id.header_toggle);
            headerToggle.setVisibility(View.VISIBLE);
            // The listener is removed before setChecked so that setting the state from storage
            // does not fire it, which would write preferences and start another enrollment on
            // every rebuild.
            headerToggle.setOnCheckedChangeListener(null);
            headerToggle.setChecked(value2);
            headerToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {

                if (isChecked) {

                    // Switching the header on stores these fixed codes for the three rows at once,
                    // rather than the ids from the plist items.
                    UserDefaults.getInstance().setPushNotificationTsunami("14");
                    UserDefaults.getInstance().setPushNotificationNankaiTrough("13");
                    UserDefaults.getInstance().setPushNotificationEarthquake5Nationwide("4");

                } else {

                    // Switching off stores empty strings for all three preferences.
                    UserDefaults.getInstance().setPushNotificationTsunami("");
                    UserDefaults.getInstance().setPushNotificationNankaiTrough("");
                    UserDefaults.getInstance().setPushNotificationEarthquake5Nationwide("");
                }

                // The indicator stays up until the enrollment callback hides it on the handler's
                // thread, then setupList redraws every row so the individual toggles match the new
                // preferences.
                presentIndicator();

                SignificantLocationChangeService.enrollDeviceToken(
                        CoreLocationManager.getInstance().getLocation(),
                        () -> handler.post(() -> {

                            hideIndicator();

                            setupList();

                        }), getActivity());
            });
        }

        // The item title goes into the value label, while the section title is used only for the
        // header.
        TextView valueV = (TextView) view_.findViewById(R.id.value);

        valueV.setText(title);

        TextView footerV = (TextView) view_.findViewById(R.id.footer);

        footerV.setVisibility(View.GONE);

        // The section description is shown as a footer only under the tornado warning row, and
        // only when the section has a description.
        if ((rowId == R.id.push_tornado_warning) && (footer != null)) {
            footerV.setText(footer);
            footerV.setVisibility(View.VISIBLE);
        }

        ImageView indicatorV = (ImageView) view_.findViewById(R.id.accessory_disclosure_indicator);

        indicatorV.setVisibility(View.GONE);

        ToggleButton toggleV = (ToggleButton) view_.findViewById(R.id.toggle);
        toggleV.setVisibility(View.VISIBLE);
        // As with the header toggle, the listener is cleared first so that restoring the stored
        // state during setupList does not trigger a write and a re-enrollment.
        toggleV.setOnCheckedChangeListener(null);
        toggleV.setChecked(value);
        // Each rowId maps to one preference setter; a rowId that matches no branch writes nothing
        // but still re-enrolls.
        toggleV.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {

                if (rowId == R.id.push_civil_protection) {

                    UserDefaults.getInstance().setPushNotificationCivilProtection(code);

                } else if (rowId == R.id.push_tsunami) {

                    UserDefaults.getInstance().setPushNotificationTsunami(code);

                } else if (rowId == R.id.push_volcano) {

                    UserDefaults.getInstance().setPushNotificationVolcano(code);

                } else if (rowId == R.id.push_nankai_trough) {

                    UserDefaults.getInstance().setPushNotificationNankaiTrough(code);

                } else if (rowId == R.id.push_earthquake5nationwide) {

                    UserDefaults.getInstance().setPushNotificationEarthquake5Nationwide(code);

                } else if (rowId == R.id.push_earthquake3) {

                    // Switching on earthquake3 also switches on earthquake4 and earthquake5, and
                    // all three receive this row's code.
                    UserDefaults.getInstance().setPushNotificationEarthquake3(code);
                    UserDefaults.getInstance().setPushNotificationEarthquake4(code);
                    UserDefaults.getInstance().setPushNotificationEarthquake5(code);

                } else if (rowId == R.id.push_earthquake4) {

                    // Switching on earthquake4 also switches on earthquake5, but leaves
                    // earthquake3 as it was.
                    UserDefaults.getInstance().setPushNotificationEarthquake4(code);
                    UserDefaults.getInstance().setPushNotificationEarthquake5(code);

                } else if (rowId == R.id.push_earthquake5) {

                    UserDefaults.getInstance().setPushNotificationEarthquake5(code);

                } else if (rowId == R.id.push_evacuation_order) {

                    UserDefaults.getInstance().setPushNotificationEvacuationOrder(code);

                } else if (rowId == R.id.push_landslide) {

                    UserDefaults.getInstance().setPushNotificationLandslide(code);

                } else if (rowId == R.id.push_inundation) {

                    UserDefaults.getInstance().setPushNotificationInundation(code);

                } else if (rowId == R.id.push_weather_alerm) {

                    UserDefaults.getInstance().setPushNotificationWeatherAlerm(code);

                } else if (rowId == R.id.push_weather_warning) {

                    UserDefaults.getInstance().setPushNotificationWeatherWarning(code);

                } else if (rowId == R.id.push_volcanic_information) {

                    UserDefaults.getInstance().setPushNotificationVolcanicInformation(code);

                } else if (rowId == R.id.push_shelter) {

                    UserDefaults.getInstance().setPushNotificationShelter(code);

                } else if (rowId == R.id.push_localized_heavy_rain_fall) {

                    UserDefaults.getInstance().setPushNotificationLocalizedHeavyRain(code);

                } else if (rowId == R.id.push_tornado_warning) {

                    UserDefaults.getInstance().setPushNotificationTornadoWarning(code);
                }

            } else {

                if (rowId == R.id.push_civil_protection) {

                    UserDefaults.getInstance().setPushNotificationCivilProtection("");

                } else if (rowId == R.id.push_tsunami) {

                    UserDefaults.getInstance().setPushNotificationTsunami("");

                } else if (rowId == R.id.push_volcano) {

                    UserDefaults.getInstance().setPushNotificationVolcano("");

                } else if (rowId == R.id.push_nankai_trough) {

                    UserDefaults.getInstance().setPushNotificationNankaiTrough("");

                } else if (rowId == R.id.push_earthquake5nationwide) {

                    UserDefaults.getInstance().setPushNotificationEarthquake5Nationwide("");

                } else if (rowId == R.id.push_earthquake3) {

                    // Turning off earthquake3 clears only earthquake3; the higher rows stay on.
                    UserDefaults.getInstance().setPushNotificationEarthquake3("");

                } else if (rowId == R.id.push_earthquake4) {

                    // Turning off earthquake4 also clears earthquake3, mirroring the switch-on
                    // rule in the opposite direction.
                    UserDefaults.getInstance().setPushNotificationEarthquake3("");
                    UserDefaults.getInstance().setPushNotificationEarthquake4("");

                } else if (rowId == R.id.push_earthquake5) {

                    // Turning off earthquake5 clears all three, so earthquake3 or earthquake4 is
                    // never left on while earthquake5 is off.
                    UserDefaults.getInstance().setPushNotificationEarthquake3("");
                    UserDefaults.getInstance().setPushNotificationEarthquake4("");
                    UserDefaults.getInstance().setPushNotificationEarthquake5("");

                } else if (rowId == R.id.push_evacuation_order) {

                    UserDefaults.getInstance().setPushNotificationEvacuationOrder("");

                } else if (rowId == R.id.push_landslide) {

                    UserDefaults.getInstance().setPushNotificationLandslide("");

                } else if (rowId == R.id.push_inundation) {

                    UserDefaults.getInstance().setPushNotificationInundation("");

                } else if (rowId == R.id.push_weather_alerm) {

                    UserDefaults.getInstance().setPushNotificationWeatherAlerm("");

                } else if (rowId == R.id.push_weather_warning) {

                    UserDefaults.getInstance().setPushNotificationWeatherWarning("");

                } else if (rowId == R.id.push_volcanic_information) {

                    UserDefaults.getInstance().setPushNotificationVolcanicInformation("");

                } else if (rowId == R.id.push_shelter) {

                    UserDefaults.getInstance().setPushNotificationShelter("");

                } else if (rowId == R.id.push_localized_heavy_rain_fall) {

                    UserDefaults.getInstance().setPushNotificationLocalizedHeavyRain("");

                } else if (rowId == R.id.push_tornado_warning) {

                    UserDefaults.getInstance().setPushNotificationTornadoWarning("");
                }
            }

            // Every change, on or off, sends the updated preferences by re-enrolling the device
            // token with the current location; the callback then redraws all rows so that rows
            // changed by the cascades above are shown with their new state.
            presentIndicator();

            SignificantLocationChangeService.enrollDeviceToken(
                    CoreLocationManager.getInstance().getLocation(),
                    () -> handler.post(() -> {

                        hideIndicator();

                        setupList();

                    }), getActivity());
        });

        // Rows other than the two with a visible header lose their content margins, so rows within
        // a section sit flush against each other.
        if ((rowId != R.id.push_earthquake5nationwide) && (rowId != R.id.push_civil_protection)) {

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentV.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
        }

        // Only the last rows of each section keep their outer margins; every other row has them
        // set to zero.
        if ((rowId != R.id.push_nankai_trough) && (rowId != R.id.push_tornado_warning)) {

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view_.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
        }
    }

    /**
     * Builds the row for location change monitoring with fixed string resources instead of plist
     * data; its state comes from a boolean preference rather than a stored code.
     */
    private void setupUseSignificantLocationChangeMonitoringRow(int rowId, boolean value) {

        LinearLayout view_ = (LinearLayout) view.findViewById(rowId);
        LinearLayout contentV = (LinearLayout) view_.findViewById(R.id.content_view);

        TextView headerV = (TextView) view_.findViewById(R.id.header);

        headerV.setVisibility(View.GONE);

        TextView valueV = (TextView) view_.findViewById(R.id.value);

        valueV.setText(getString(R.string.preference_value_use_significant_location_change_monitoring));

        TextView footerV = (TextView) view_.findViewById(R.id.footer);

        // The footer text is always set here and its visibility is never changed by this method.
        footerV.setText(getString(R.string.preference_footer_use_significant_location_change_monitoring));

        ImageView indicatorV = (ImageView) view_.findViewById(R.id.accessory_disclosure_indicator);

        indicatorV.setVisibility(View.GONE);

        ToggleButton toggleV = (ToggleButton) view_.findViewById(R.id.toggle);
        toggleV.setVisibility(View.VISIBLE);
        toggleV.setOnCheckedChangeListener(null);
        toggleV.setChecked(value);
        // This toggle stores the flag and starts or stops the background service with it. Unlike
        // the notification rows, it does not show the indicator or re-enroll.
        toggleV.setOnCheckedChangeListener((buttonView, isChecked) -> {

            UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(isChecked);
            if (isChecked) {
                AppConfig.getInstance().getMainActivity().startSignificantLocationChangeService();
            } else {
                AppConfig.getInstance().getMainActivity().stopService();
            }
        });
    }

    /**
     * Rebuilds every row from plist and preferences; it is run by onResume, by the receiver and by
     * each enrollment callback. It only updates views that already exist in the layout, so it can
     * be called repeatedly.
     */
    private void setupList() {

        // Without a parsed plist, not even the monitoring row is set up.
        if (plist == null) return;

        setupUseSignificantLocationChangeMonitoringRow(R.id.pref_use_significant_location_change_monitoring, UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());

        // The root must be an array of section dictionaries, each with a "title", an optional
        // "description" and an "items" array; a different shape fails with a ClassCastException.
        Array array = (Array) plist.getRootElement();
        int sectionIndex = 0;
        for (PListObject dict_ : array) {

            Dict dict = (Dict) dict_;
            String sectionTitle = dict.getConfiguration("title").getValue();
            // A section without "description" passes a null footer, which setupListRow treats as
            // no footer.
            String footer = (dict.getConfiguration("description") != null ? dict.getConfiguration("description").getValue() : null);
            int index = 0;
            for (PListObject dict2 : dict.getConfigurationArray("items")) {

                Dict dict3 = (Dict) dict2;
                // These defaults apply to any item that no branch below matches, such as the first
                // item of the second section, which uses the civil protection row.
                boolean value = true;
                int rowId = R.id.push_civil_protection;
                // Row positions are fixed by index: in the first section, items 0 to 2 map to
                // three row views. A toggle shows as checked whenever the stored preference is
                // non-null.
                if (sectionIndex == 0) {

                    if (index == 0) {

                        value = (UserDefaults.getInstance().getPushNotificationEarthquake5Nationwide() != null);
                        rowId = R.id.push_earthquake5nationwide;
                    } else if (index == 1) {

                        value = (UserDefaults.getInstance().getPushNotificationTsunami() != null);
                        rowId = R.id.push_tsunami;

                    } else if (index == 2) {

                        value = (UserDefaults.getInstance().getPushNotificationNankaiTrough() != null);
                        rowId = R.id.push_nankai_trough;
                    }
                }

                // In the second section, items 0 to 13 map in order to fixed row views, so the
                // plist item order must match this list. For example, item 10 drives
                // push_earthquake5 and item 13 drives push_tornado_warning.
                if (sectionIndex == 1) {
                    if (index == 0) {
                        value = (UserDefaults.getInstance().getPushNotificationCivilProtection() != null);
                    } else if (index == 1) {
                        rowId = R.id.push_evacuation_order;
                        value = (UserDefaults.getInstance().getPushNotificationEvacuationOrder() != null);
                    } else if (index == 2) {
                        rowId = R.id.push_shelter;
                        value = (UserDefaults.getInstance().getPushNotificationShelter() != null);
                    } else if (index == 3) {
                        rowId = R.id.push_landslide;
                        value = (UserDefaults.getInstance().getPushNotificationLandslide() != null);
                    } else if (index == 4) {
                        rowId = R.id.push_volcano;
                        value = (UserDefaults.getInstance().getPushNotificationVolcano() != null);
                    } else if (index == 5) {
                        rowId = R.id.push_volcanic_information;
                        value = (UserDefaults.getInstance().getPushNotificationVolcanicInformation() != null);
                    } else if (index == 6) {
                        rowId = R.id.push_inundation;
                        value = (UserDefaults.getInstance().getPushNotificationInundation() != null);
                    } else if (index == 7) {
                        rowId = R.id.push_weather_alerm;
                        value = (UserDefaults.getInstance().getPushNotificationWeatherAlerm() != null);
                    } else if (index == 8) {
                        rowId = R.id.push_weather_warning;
                        value = (UserDefaults.getInstance().getPushNotificationWeatherWarning() != null);
                    } else if (index == 9) {
                        rowId = R.id.push_localized_heavy_rain_fall;
                        value = (UserDefaults.getInstance().getPushNotificationLocalizedHeavyRain() != null);
                    } else if (index == 10) {
                        rowId = R.id.push_earthquake5;
                        value = (UserDefaults.getInstance().getPushNotificationEarthquake5() != null);
                    } else if (index == 11) {
                        rowId = R.id.push_earthquake4;
                        value = (UserDefaults.getInstance().getPushNotificationEarthquake4() != null);
                    } else if (index == 12) {
                        rowId = R.id.push_earthquake3;
                        value = (UserDefaults.getInstance().getPushNotificationEarthquake3() != null);
                    } else if (index == 13) {
                        rowId = R.id.push_tornado_warning;
                        value = (UserDefaults.getInstance().getPushNotificationTornadoWarning() != null);
                    }
                }

                // Each item rewrites its row view completely, including listeners, so repeated
                // calls do not stack handlers.
                this.setupListRow(sectionTitle, footer, dict3, rowId, value);

                ++index;
            }

            ++sectionIndex;
        }
    }
}
