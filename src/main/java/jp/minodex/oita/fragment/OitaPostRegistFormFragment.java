/*
 * Runs a sign-up form whose inputs (name, kana, zip code, driving-license choice, language, year
 * of birth and agreement) are stored in the shared OitaPostAuth singleton as they change, so the
 * singleton holds the form's state. reloadData copies that state back into the views, and it is
 * called after asynchronous results, after picker choices and on resume. The zip button asks the
 * singleton to look up an address. The submit button runs validate and, only if that passes,
 * regist, mapping each error to a localized toast. Results from those calls are posted to the
 * main-thread handler before they touch views, and language and year are chosen through a
 * NumberPicker overlay laid over the activity content.
 */
package jp.minodex.oita.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.oita.model.OitaPostAuth;
import jp.talsaren.pref.bousai.R;

/**
 * Registration screen that keeps no form values in its own fields; every value is read from and
 * written to OitaPostAuth.getInstance().
 */
public class OitaPostRegistFormFragment extends CoreFragment {

    /**
     * Log tag used when the zip lookup reports an error.
     */
    private static String TAG = "OitaPostRegistFormFragment";

    /**
     * Picker overlay currently attached to the activity's content frame, or null when none is
     * shown; each present*Picker call assigns it and hideActionSheet detaches and clears it.
     */
    private View actionSheet = null;
    /**
     * Created in onCreateView on the UI thread so that callbacks from OitaPostAuth can be posted
     * back to it before they touch views or show toasts.
     */
    private Handler handler = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the view that every later findViewById in this class reads, so setupNavigation
        // and reloadData must not run before this line.
        view = inflater.inflate(R.layout.oita_post_regist_form_fragment, null);

        handler = new Handler();
        // Fills the navigation bar before any listeners are attached; the text watchers below call
        // it again on every change.
        setupNavigation();

        EditText nameTextField = (EditText) view.findViewById(R.id.edit_text_name);
        // Each change stores the whole current text as the name, so the singleton always matches
        // what is typed.
        nameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setupNavigation();
                OitaPostAuth.getInstance().name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same pattern as the name field, storing the full text as kana on each change.
        EditText kanaTextField = (EditText) view.findViewById(R.id.edit_text_kana);
        kanaTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setupNavigation();
                OitaPostAuth.getInstance().kana = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        EditText zipcodeTextField = (EditText) view.findViewById(R.id.edit_text_zipcode);
        zipcodeTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setupNavigation();
                // Full-width spaces, then ASCII spaces, then hyphens are stripped before storing.
                // For example, typing "870-0 001" stores "8700001". Because reloadData later
                // writes this stored value back into the field, the visible text loses those
                // characters as well.
                String zipcodeWithoutSpace = s.toString().replace("　", "").replace(" ", "");
                OitaPostAuth.getInstance().zipcode = zipcodeWithoutSpace.replace("-", "");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Lookup flow: hide the keyboard, show the indicator, then let OitaPostAuth resolve the
        // stored zip code into an address asynchronously.
        Button zipcodeButton = (Button) view.findViewById(R.id.button_zipcode);
        zipcodeButton.setOnClickListener((v) -> {
            closeKeyboard();
            presentIndicator();
            OitaPostAuth.getInstance().fetchAddressFromZipcode((error) -> {

                // The callback may arrive off the UI thread, so all view work and toasts are
                // posted to handler.
                handler.post(() -> {
                    hideIndicator();
                    if (error != null) {

                        // A failed lookup drops any address from an earlier lookup, so the
                        // reloadData below blanks the address label instead of showing a stale
                        // one.
                        OitaPostAuth.getInstance().address = null;

                        // Starts from the generic message and swaps in a specific one when the
                        // error text matches a known message exactly; any other text keeps the
                        // default. getMessage() is dereferenced, so errors reaching this point
                        // must carry a message.
                        String message = getString(R.string.oita_post_error_message_for_regist_form_zipcode_default);
                        if (error.getMessage().equals("Not found.")) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_zipcode_not_found);
                        }
                        if (error.getMessage().equals("No valid \"prefecture\" key response.")) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_zipcode_invalid_response);
                        }
                        if (error.getMessage().equals("\"prefecture\" has no prefix \"大分県\".")) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_zipcode_invalid_address);
                        }
                        if (error.getMessage().equals("Zipcode is invalid.")) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_zipcode_invalid_zipcode);
                        }
                        Log.e(TAG, "onCreateView: ", error);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    // Runs after success and failure alike, showing either the looked-up address
                    // or the cleared one.
                    reloadData();
                });
            });
        });
        // license is stored as 1 for with and 0 for without. Unchecking a radio does not change
        // the stored value; only the newly checked radio writes it.
        RadioButton withLicenseRadio = (RadioButton) view.findViewById(R.id.radio_button_license_with);
        withLicenseRadio.setOnCheckedChangeListener((s, isChecked) -> {
            closeKeyboard();
            if (isChecked) {
                OitaPostAuth.getInstance().license = 1;
            }
        });
        RadioButton withoutLicenseRadio = (RadioButton) view.findViewById(R.id.radio_button_license_without);
        withoutLicenseRadio.setOnCheckedChangeListener((s, isChecked) -> {
            closeKeyboard();
            if (isChecked) {
                OitaPostAuth.getInstance().license = 0;
            }
            // Choosing without also refreshes every view from the singleton.
            reloadData();
        });
        Button languageButton = (Button) view.findViewById(R.id.button_language);
        languageButton.setOnClickListener((v) -> {
            presentLanguagePicker();
        });
        Button yearOfBirthButton = (Button) view.findViewById(R.id.button_year_of_birth);
        yearOfBirthButton.setOnClickListener((v) -> {
            presentYearOfBirthPicker();
        });
        // The agreement flag lives only in the singleton, and onPause resets it to false.
        CheckBox agreementCheckBox = (CheckBox) view.findViewById(R.id.checkbox_agreement);
        agreementCheckBox.setOnCheckedChangeListener((s, isChecked) -> {
            OitaPostAuth.getInstance().isAgreed = isChecked;
        });
        // Submit flow: validate first, and call regist only when validation reports no error.
        Button submitButton = (Button) view.findViewById(R.id.button_submit);
        submitButton.setOnClickListener((v) -> {
            presentIndicator();
            OitaPostAuth.getInstance().validate((error) -> {
                if (error != null) {
                    handler.post(() -> {
                        hideIndicator();
                        // The default is the invalid-user text. Each known OitaPostAuthErrorCode
                        // swaps in its own message by comparing getCode() values, and an unknown
                        // code keeps the default.
                        String message = getString(R.string.oita_post_error_message_for_regist_form_enroll_invalid_user);
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.nameRequired.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_name_required);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.nameTooLong.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_name_too_long);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.kanaTooLong.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_kana_too_long);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.kanaInvalid.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_kana_invalid);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.zipcodeRequired.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_zipcode_required);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.zipcodeWithoutOita.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_zipcode_without_oita);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.zipcodeInvalid.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_zipcode_invalid);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.addressRequired.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_address_required);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.licenseRequired.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_license_required);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.languageRequired.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_language_required);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.yearOfBirthRequired.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_year_of_birth_required);
                        }
                        if (error.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.disagreed.getCode())) {
                            message = getString(R.string.oita_post_error_message_for_regist_form_enroll_disagreed);
                        }
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    });
                    // Returning here keeps regist from running on invalid input; the indicator is
                    // hidden inside the posted block above.
                    return;
                }

                // Started from inside the validate callback, so registration only begins after
                // validation has finished without an error.
                OitaPostAuth.getInstance().regist((error1) -> {
                    handler.post(() -> {
                        hideIndicator();
                        // On failure the message is chosen by exact error text, as in the zip
                        // lookup, and falls back to the generic enroll failure.
                        String message = getString(R.string.oita_post_error_message_for_regist_form_enroll_default);
                        if (error1 != null) {
                            if (error1.getMessage().equals("API key is invalid.")) {
                                message = getString(R.string.oita_post_error_message_for_regist_form_enroll_invalid_api_key);
                            }
                            if (error1.getMessage().equals("User not saved.")) {
                                message = getString(R.string.oita_post_error_message_for_regist_form_enroll_failed_to_save_user);
                            }
                            if (error1.getMessage().equals("Invalid user.")) {
                                message = getString(R.string.oita_post_error_message_for_regist_form_enroll_invalid_user);
                            }

                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            // The screen stays open after a failed registration so the user can
                            // correct the form and resubmit.
                            return;
                        }

                        // On success the user is told and the screen is left through the main
                        // activity's back handling.
                        message = getString(R.string.oita_post_message_for_regist_form_success);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        AppConfig.getInstance().getMainActivity().onBackPressed();
                    });
                });
            });
        });

        // Fills the views from the singleton, which also restores values entered on an earlier
        // visit. The text watchers are already attached, so each setText here calls back into
        // them, and they store the same value again.
        reloadData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on return so that changes to the singleton, such as the agreement reset in
        // onPause, appear in the views.
        reloadData();
    }

    @Override
    public void onPause() {
        // The picker overlay was added to the activity's content frame, not to this fragment's
        // view, so it is removed here to keep it from staying over the next screen.
        hideActionSheet();

        // Agreement must be given again each time the screen comes back after a pause.
        OitaPostAuth.getInstance().isAgreed = false;

        super.onPause();
    }

    /**
     * Pushes every OitaPostAuth field into its view; a null text value is shown as an empty
     * string.
     */
    private void reloadData() {
        EditText nameTextField = (EditText) view.findViewById(R.id.edit_text_name);
        nameTextField.setText(OitaPostAuth.getInstance().name != null ? OitaPostAuth.getInstance().name : "");
        EditText kanaTextField = (EditText) view.findViewById(R.id.edit_text_kana);
        kanaTextField.setText(OitaPostAuth.getInstance().kana != null ? OitaPostAuth.getInstance().kana : "");
        EditText zipcodeTextField = (EditText) view.findViewById(R.id.edit_text_zipcode);
        zipcodeTextField.setText(OitaPostAuth.getInstance().zipcode != null ? OitaPostAuth.getInstance().zipcode : "");
        TextView addressTextField = (TextView) view.findViewById(R.id.text_view_address);
        addressTextField.setText(OitaPostAuth.getInstance().address != null ? OitaPostAuth.getInstance().address : "");

        // license is a nullable Integer. null clears both radios, 1 checks with, and 0 checks
        // without; any other value leaves the radios as they are.
        if (OitaPostAuth.getInstance().license == null) {
            RadioButton withLicenseRadio = (RadioButton) view.findViewById(R.id.radio_button_license_with);
            withLicenseRadio.setChecked(false);
            RadioButton withoutLicenseRadio = (RadioButton) view.findViewById(R.id.radio_button_license_without);
            withoutLicenseRadio.setChecked(false);
        } else {
            if (OitaPostAuth.getInstance().license == 1) {
                RadioButton withLicenseRadio = (RadioButton) view.findViewById(R.id.radio_button_license_with);
                withLicenseRadio.setChecked(true);
                RadioButton withoutLicenseRadio = (RadioButton) view.findViewById(R.id.radio_button_license_without);
                withoutLicenseRadio.setChecked(false);
            }
            if (OitaPostAuth.getInstance().license == 0) {
                RadioButton withLicenseRadio = (RadioButton) view.findViewById(R.id.radio_button_license_with);
                withLicenseRadio.setChecked(false);
                RadioButton withoutLicenseRadio = (RadioButton) view.findViewById(R.id.radio_button_license_without);
                withoutLicenseRadio.setChecked(true);
            }
        }

        // Maps the stored language code to its display name by scanning userLanguagesPList for an
        // entry with that code. An unmatched code shows an empty label, and a null language leaves
        // the button text unchanged.
        if (OitaPostAuth.getInstance().language != null) {
            String languageValue = "";

            Array configurationsArray = (Array) OitaPostAuth.getInstance().userLanguagesPList.getRootElement();
            for (PListObject pListObject : configurationsArray) {
                Dict dict = (Dict) pListObject;
                String nameElement = dict.getConfiguration("name").getValue();
                String codeElement = dict.getConfiguration("code").getValue();

                if (OitaPostAuth.getInstance().language.equals(codeElement)) {
                    languageValue = nameElement;
                    break;
                }
            }

            Button languageButton = (Button) view.findViewById(R.id.button_language);
            languageButton.setText(languageValue);
        }

        if (OitaPostAuth.getInstance().yearOfBirth != null) {
            Button yearOfBirthButton = (Button) view.findViewById(R.id.button_year_of_birth);
            // The year is formatted with the same template that the year picker uses for its
            // labels, so button text and picker entries look alike.
            yearOfBirthButton.setText(String.format(getString(R.string.oita_post_template_for_regist_form_year_of_birth), OitaPostAuth.getInstance().yearOfBirth));
        }

        CheckBox agreementCheckBox = (CheckBox)view.findViewById(R.id.checkbox_agreement);
        agreementCheckBox.setChecked(OitaPostAuth.getInstance().isAgreed);
    }

    /**
     * Sets up the navigation bar: a fixed title, a back button routed to the main activity's back
     * handling, and a hidden right button. It reads only resources, so the repeated calls from the
     * text watchers redraw the same content.
     */
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)view.findViewById(jp.minodex.java.ui.R.id.navigation);
        TextView titleText = (TextView)navigation.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title);
        String title = getString(R.string.oita_post_title_for_auth);
        titleText.setText(title);
        // left button
        View left = navigation.findViewById(R.id.left_button);
        String leftButtonTitle = getString(R.string.navigation_back_button_label);
        TextView leftText = (TextView)left.findViewById(androidx.media.R.id.title);
        leftText.setText(leftButtonTitle);
        ImageView leftImage = (ImageView)left.findViewById(androidx.preference.R.id.image);
        leftImage.setImageResource(R.drawable.navigation_back_indicator);
        left.setOnClickListener((v) -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });
        View right = navigation.findViewById(R.id.right_button);
        right.setVisibility(View.GONE);
    }

    // 言語のピッカー
    private void presentLanguagePicker() {
        closeKeyboard();

        // 選択肢
        Array configurationsArray = (Array) OitaPostAuth.getInstance().userLanguagesPList.getRootElement();
        // Display names and codes are built in two passes over the same plist array, so index i in
        // one list matches index i in the other.
        List<String> valueList = new ArrayList<String>();
        for (PListObject pListObject : configurationsArray) {
            Dict dict = (Dict) pListObject;
            String nameElement = dict.getConfiguration("name").getValue();
            valueList.add(nameElement);
        }
        List<String> languages = new ArrayList<String>();
        for (PListObject pListObject : configurationsArray) {
            Dict dict = (Dict) pListObject;
            String nameElement = dict.getConfiguration("code").getValue();
            languages.add(nameElement);
        }
        // 選択肢の項目表示のための変数
        String[] displayedValues = valueList.toArray(new String[0]);
        // 選択済みのindex
        int value = 0;
        // Preselects the entry whose code equals the stored language. With no match, or no
        // language yet, index 0 is shown. If codes repeat, the last match wins.
        for (int i=0; i<languages.size(); i++) {
            if (languages.get(i).equals(OitaPostAuth.getInstance().language)) {
                value = i;
            }
        }

        // presentation
        actionSheet = getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
        // Tapping the overlay background or the close button dismisses the picker.
        actionSheet.setOnClickListener((v) -> {
            hideActionSheet();
        });
        TextView textView = (TextView)actionSheet.findViewById(androidx.media.R.id.title);
        textView.setText(R.string.oita_post_title_for_regist_form_language);
        ImageButton imageButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
        imageButton.setOnClickListener((v) -> {
            hideActionSheet();
        });
        NumberPicker picker = (NumberPicker)actionSheet.findViewById(R.id.picker);
        // The picker works on indexes 0 to n-1 and shows the display names in place of the
        // numbers.
        picker.setMaxValue(displayedValues.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(displayedValues);
        picker.setValue(value);
        // Focus is blocked so the picker's inner text field cannot be edited and does not raise
        // the keyboard.
        picker.setFocusable(false);
        picker.setFocusableInTouchMode(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The choice is saved only when scrolling comes to rest. The label at the final index is
        // matched by name to recover its code, and with duplicate names the first entry wins. For
        // example, stopping at index 2 takes displayedValues[2] and stores the code of the first
        // entry with that name.
        picker.setOnScrollListener((v, scrollState) -> {
            if (scrollState != NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                return;
            }

            for (PListObject pListObject : configurationsArray) {
                Dict dict = (Dict) pListObject;
                String nameElement = dict.getConfiguration("name").getValue();
                String codeElement = dict.getConfiguration("code").getValue();

                if (nameElement.equals(displayedValues[v.getValue()])) {
                    OitaPostAuth.getInstance().language = codeElement;
                    break;
                }
            }

            reloadData();
        });
        // The overlay is added on top of the whole activity content rather than inside this
        // fragment's view.
        FrameLayout layout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        layout.addView(actionSheet);
    }

    // 出生年のピッカー
    private void presentYearOfBirthPicker() {
        closeKeyboard();

        // 選択肢
        Array configurationsArray = (Array) OitaPostAuth.getInstance().userYearOfBirthesPList.getRootElement();
        // Each plist name is parsed as an integer and formatted with the year template. A name
        // that is not an integer makes Integer.valueOf throw NumberFormatException.
        List<String> valueList = new ArrayList<String>();
        for (PListObject pListObject : configurationsArray) {
            Dict dict = (Dict)pListObject;
            String nameElement = dict.getConfiguration("name").getValue();
            String value = String.format(getString(R.string.oita_post_template_for_regist_form_year_of_birth), Integer.valueOf(nameElement));
            valueList.add(value);
        }
        // 選択肢の項目表示のための変数
        String[] displayedValues = valueList.toArray(new String[0]);
        // 選択済みのindex
        int value = 0;
        // Finds the preselected index by formatting the stored year with the same template and
        // comparing labels. Index 0 is used when no year is stored or no label matches.
        for (int i=0; i<displayedValues.length; i++) {
            String item = displayedValues[i];
            if (OitaPostAuth.getInstance().yearOfBirth != null) {
                String yearMenuItem = String.format(getString(R.string.oita_post_template_for_regist_form_year_of_birth), OitaPostAuth.getInstance().yearOfBirth);
                if (item.equals(yearMenuItem)) {
                    value = i;
                }
            }
        }

        // presentation
        actionSheet = getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
        actionSheet.setOnClickListener((v) -> {
            hideActionSheet();
        });
        TextView textView = (TextView)actionSheet.findViewById(androidx.media.R.id.title);
        textView.setText(R.string.oita_post_title_for_regist_form_year_of_birth);
        ImageButton imageButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
        imageButton.setOnClickListener((v) -> {
            hideActionSheet();
        });
        NumberPicker picker = (NumberPicker)actionSheet.findViewById(R.id.picker);
        picker.setMaxValue(displayedValues.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(displayedValues);
        picker.setValue(value);
        picker.setFocusable(false);
        picker.setFocusableInTouchMode(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // When scrolling stops, each entry is formatted again until its label equals the one
        // shown, and that entry's integer becomes yearOfBirth.
        picker.setOnScrollListener((v, scrollState) -> {
            if (scrollState != NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                return;
            }

            for (PListObject pListObject : configurationsArray) {
                Dict dict = (Dict) pListObject;
                String name = dict.getConfiguration("name").getValue();
                String yearMenuLabel = String.format(getString(R.string.oita_post_template_for_regist_form_year_of_birth), Integer.valueOf(name));
                if (yearMenuLabel.equals(displayedValues[v.getValue()])) {
                    OitaPostAuth.getInstance().yearOfBirth = Integer.valueOf(name);
                    break;
                }
            }

            reloadData();
        });
        // The overlay is attached to the activity content frame, as for the language picker.
        FrameLayout layout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        layout.addView(actionSheet);
    }

    // 言語/出生年のピッカーを隠す処理
    private void hideActionSheet() {
        // Detaches the current overlay from the activity's content frame and forgets it. It is
        // also called from onPause, when no overlay may be open.
        FrameLayout layout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        layout.removeView(actionSheet);
        actionSheet = null;
    }

    // キーボードを隠すメソッド.
    protected void closeKeyboard() {
        // Does nothing when the fragment is detached or no view holds focus, because the window
        // token comes from the focused view.
        if (getActivity() == null || getActivity().getCurrentFocus() == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }
}
