/*
 * Lets the user keep, in UserDefaults, the name, alternate name, sex and group code that the
 * safety registration sends, and share that group code by mail. onCreateView reads the optional
 * arguments, then setupNavigation wires the back and save buttons and setupForm fills the fields
 * from UserDefaults. Both the save button and the mail button go through store, which writes every
 * field back only when family and given names are non-empty. Only when store succeeds does save
 * close the modal and, if the arguments asked for it, open the registration screen with the kept
 * section and place.
 */
package jp.minodex.guide.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.net.URLStringFactory;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

/**
 * 安否情報の設定画面
 *
 * Edits the name, alternate name, sex and group code that the safety registration sends, and
 * offers to send the group code to the family by mail. When opened on the way to registering
 * ("will_callback_present_safety_enroll"), saving goes on to the registration screen with the
 * given section and place.
 */
public class SafetyEditFragment extends CoreFragment {

    /** 性別: 未設定 */
    public static final int SEX_UNKNOWN = -1;

    /** 性別: 男性 */
    public static final int SEX_MALE = 0;

    /** 性別: 女性 */
    public static final int SEX_FEMALE = 1;

    /** グループコードの文字 */
    private static final String GROUP_CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** グループコードの長さ */
    private static final int GROUP_CODE_LENGTH = 8;

    /** 保存後に安否登録画面を表示するか */
    private boolean willCallbackPresentSafetyEnroll;

    /** 安否登録に渡すセクション名 */
    private String sectionString;

    /** 安否登録に渡す場所 */
    private Place place;

    /** リンクで受け取ったグループコード */
    private String receivedGroupCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are optional. Without them the flag stays false and the section, place and
        // received code stay null, so save only closes the modal and setupForm falls back to the
        // stored code.
        if (getArguments() != null) {
            this.willCallbackPresentSafetyEnroll = getArguments().getBoolean("will_callback_present_safety_enroll", false);
            this.sectionString = getArguments().getString("section_string");
            this.place = getArguments().getParcelable("place");
            this.receivedGroupCode = getArguments().getString("received_group_code");
        }

        this.view = inflater.inflate(R.layout.safety_edit_fragment, null);
        // A touch outside the text fields takes the focus away from them.
        this.view.setOnTouchListener((v, event) -> {
            this.view.requestFocus();
            // Returning false leaves the touch unconsumed, so the view's own touch handling still
            // runs after the focus moves.
            return false;
        });

        // Both setup steps look views up in this.view, so they must run after the inflate above.
        this.setupNavigation();
        this.setupForm();

        return this.view;
    }

    /**
     * ナビゲーションの設定
     */
    private void setupNavigation() {
        LinearLayout navigation = this.view.findViewById(jp.minodex.java.ui.R.id.navigation);

        this.navigationTitleText = getString(R.string.kihoku_safety_settings_title);
        ((TextView) navigation.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title)).setText(this.navigationTitleText);

        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView) leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        ((TextView) leftButton.findViewById(androidx.media.R.id.title)).setText(R.string.navigation_back_button_label);
        // Back leaves without calling store, so nothing typed here is kept.
        leftButton.setOnClickListener(v -> getActivity().onBackPressed());

        View rightButton = navigation.findViewById(R.id.right_button);
        ((TextView) rightButton.findViewById(androidx.media.R.id.title)).setText(R.string.safety_edit_save_button_label);
        rightButton.setOnClickListener(v -> this.save());
    }

    /**
     * 入力欄に保存済みの値を設定
     */
    private void setupForm() {
        UserDefaults userDefaults = UserDefaults.getInstance();
        ((EditText) this.view.findViewById(R.id.family_name)).setText(userDefaults.getSafetyFamilyName());
        ((EditText) this.view.findViewById(R.id.given_name)).setText(userDefaults.getSafetyGivenName());
        ((EditText) this.view.findViewById(R.id.alternate_family_name)).setText(userDefaults.getSafetyAlternateFamilyName());
        ((EditText) this.view.findViewById(R.id.alternate_given_name)).setText(userDefaults.getSafetyAlternateGivenName());

        RadioGroup sex = this.view.findViewById(R.id.sex);
        // Any other stored value, SEX_UNKNOWN included, leaves no button checked, and store maps
        // that back to SEX_UNKNOWN.
        if (userDefaults.getSafetySex() == SEX_MALE) {
            sex.check(R.id.sex_male);
        } else if (userDefaults.getSafetySex() == SEX_FEMALE) {
            sex.check(R.id.sex_female);
        }

        // A code received by link replaces the saved one; without either a new code is made, so
        // there is always one to share.
        String groupCode = this.receivedGroupCode != null ? this.receivedGroupCode : userDefaults.getSafetyGroupCode();
        if (groupCode == null || groupCode.length() == 0) {
            // A new code is only put into the field. It reaches UserDefaults when store runs, so
            // leaving with back discards it.
            groupCode = newGroupCode();
        }
        ((EditText) this.view.findViewById(R.id.group_code)).setText(groupCode);

        // The mail button runs store first, so the code that is mailed is the one on screen, and
        // mailing needs the names to be filled in.
        this.view.findViewById(R.id.group_code_mail_button).setOnClickListener(v -> this.presentGroupCodeMailer());
        this.view.findViewById(R.id.about_google_person_finder_button).setOnClickListener(v -> this.presentExternalWebSite(URLStringFactory.URLStringForSafetyEditLinkOfAboutGooglePersonFinder()));
        this.view.findViewById(R.id.google_term_of_use_button).setOnClickListener(v -> this.presentExternalWebSite(URLStringFactory.URLStringForSafetyEditLinkOfGoogleTermOfUse()));
    }

    /**
     * 新しいグループコードを生成
     *
     * @return 8文字の英数字(紛らわしい文字を除く)
     */
    private static String newGroupCode() {
        // Each of the 8 characters is picked uniformly from the 32 allowed ones with nextInt(32).
        // That gives 32^8 = 2^40, about 1.1 trillion, possible codes.
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < GROUP_CODE_LENGTH; i++) {
            builder.append(GROUP_CODE_CHARACTERS.charAt(random.nextInt(GROUP_CODE_CHARACTERS.length())));
        }
        return builder.toString();
    }

    /**
     * 入力欄の文字列(前後の空白を除く)
     */
    private String textOf(int id) {
        // Trimming makes a field that holds only spaces count as empty in store.
        return ((EditText) this.view.findViewById(id)).getText().toString().trim();
    }

    /**
     * 入力を保存する。姓と名は必須
     *
     * @return 保存したか
     */
    private boolean store() {
        String familyName = this.textOf(R.id.family_name);
        String givenName = this.textOf(R.id.given_name);
        // On a missing name nothing at all is written, a toast is shown, and both callers stop.
        if (familyName.length() == 0 || givenName.length() == 0) {
            Toast.makeText(getActivity(), R.string.safety_edit_message_for_name_required, Toast.LENGTH_SHORT).show();
            return false;
        }

        UserDefaults userDefaults = UserDefaults.getInstance();
        userDefaults.setSafetyFamilyName(familyName);
        userDefaults.setSafetyGivenName(givenName);
        // Empty alternate names are stored as empty strings, not null.
        userDefaults.setSafetyAlternateFamilyName(this.textOf(R.id.alternate_family_name));
        userDefaults.setSafetyAlternateGivenName(this.textOf(R.id.alternate_given_name));

        int checkedId = ((RadioGroup) this.view.findViewById(R.id.sex)).getCheckedRadioButtonId();
        // With no button checked, getCheckedRadioButtonId gives -1, which matches neither id, so
        // SEX_UNKNOWN is stored.
        userDefaults.setSafetySex(checkedId == R.id.sex_male ? SEX_MALE : (checkedId == R.id.sex_female ? SEX_FEMALE : SEX_UNKNOWN));

        String groupCode = this.textOf(R.id.group_code);
        // An emptied code is stored as null, so the next setupForm makes a fresh code and the
        // registration note carries no code.
        userDefaults.setSafetyGroupCode(groupCode.length() > 0 ? groupCode : null);
        return true;
    }

    /**
     * 保存して閉じる。安否登録の途中なら安否登録画面へ進む
     */
    private void save() {
        if (!this.store()) {
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.hideModal();
        // The registration screen is opened only when the fragment was started on the way to
        // registering. It gets the same section and place so that its location field shows the
        // same place.
        if (this.willCallbackPresentSafetyEnroll) {
            mainActivity.presentSafetyEnroll(true, this.sectionString, this.place);
        }
    }

    /**
     * 保存したグループコードをメールで送る
     */
    private void presentGroupCodeMailer() {
        if (!this.store()) {
            return;
        }
        // Any failure to open the mail chooser is only logged. The values are already stored by
        // then.
        try {
            ((MainActivity) getActivity()).presentGroupCodeMailerChooser(getString(R.string.safety_edit_body_for_mail_composer));
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }

    /**
     * 外部サイトをブラウザで開く
     */
    private void presentExternalWebSite(String urlString) {
        // If no app can handle ACTION_VIEW for the URL, startActivity throws; the exception is
        // caught and logged, and the screen stays as it is.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }
}
