/*
 * Builds a PFIF person record, with one note, from the values that SafetyEditFragment stored and
 * from this screen's form, and posts it to the registration URL. onCreateView reads the optional
 * section and place. setupForm shows the stored name, fills the location field and selects the
 * default status. The right button calls enroll, which builds the XML on the main thread and then
 * posts it from a worker thread. A runnable posted to MainApplication's handler then hides the
 * indicator, shows the result and, on success, closes the modal.
 */
package jp.minodex.guide.fragment;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlSerializer;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

/**
 * 安否登録画面
 *
 * Registers the user's own safety status in Google Person Finder: a PFIF 1.4 person record with
 * the saved name, alternate name and sex, and one note by the person with the chosen status, the
 * message, the place ("section_string" and "place", else the current location) and the group code.
 */
public class SafetyEnrollFragment extends CoreFragment {

    /** PFIFの名前空間 */
    private static final String PFIF_NAMESPACE = "http://zesty.ca/pfif/1.4";

    /** レコードIDのドメイン */
    private static final String RECORD_ID_DOMAIN = "jp.talsaren.pref.bousai";

    /** 通信のタイムアウト(ms) */
    private static final int TIMEOUT_MILISEC = 10000;

    /** セクション名 */
    private String sectionString;

    /** 場所 */
    private Place place;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both arguments are optional. With neither, the location field starts empty and
        // last_known_location comes from the device.
        if (getArguments() != null) {
            this.sectionString = getArguments().getString("section_string");
            this.place = getArguments().getParcelable("place");
        }

        this.view = inflater.inflate(R.layout.safety_enroll_fragment, null);
        this.view.setOnTouchListener((v, event) -> {
            // Taking the focus on an outside touch takes it away from the message and location
            // fields.
            this.view.requestFocus();
            return false;
        });

        this.setupNavigation();
        this.setupForm();

        return this.view;
    }

    /**
     * ナビゲーションの設定
     */
    private void setupNavigation() {
        LinearLayout navigation = this.view.findViewById(jp.minodex.java.ui.R.id.navigation);

        this.navigationTitleText = getString(R.string.kihoku_safety_enroll_title);
        ((TextView) navigation.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title)).setText(this.navigationTitleText);

        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView) leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        ((TextView) leftButton.findViewById(androidx.media.R.id.title)).setText(R.string.navigation_back_button_label);
        leftButton.setOnClickListener(v -> getActivity().onBackPressed());

        View rightButton = navigation.findViewById(R.id.right_button);
        ((TextView) rightButton.findViewById(androidx.media.R.id.title)).setText(R.string.safety_enroll_button_label);
        // Pressing this button again while a request is running starts another independent
        // request.
        rightButton.setOnClickListener(v -> this.enroll());
    }

    /**
     * 名前と場所を表示
     */
    private void setupForm() {
        ((TextView) this.view.findViewById(R.id.name)).setText(this.getFullName());

        // The settings screen comes back here after saving.
        this.view.findViewById(R.id.edit_button).setOnClickListener(v -> {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.hideModal();
            // The same section and place are passed on, so the registration comes back with the
            // same location after the settings are saved.
            mainActivity.presentSafetyEnroll(this.sectionString, this.place);
        });

        // The place's title wins over the section name. The field stays editable, and whatever it
        // holds when enroll runs goes into the note text, not into last_known_location.
        String location = this.place != null ? this.place.getTitle() : this.sectionString;
        ((EditText) this.view.findViewById(R.id.location)).setText(location);
        ((RadioGroup) this.view.findViewById(R.id.status)).check(R.id.status_is_note_author);
    }

    /**
     * 姓名(保存された順)
     */
    private String getFullName() {
        // Gives the family name, a space, then the given name. It is used for full_name and for
        // both author_name elements.
        return String.format("%s %s", UserDefaults.getInstance().getSafetyFamilyName(), UserDefaults.getInstance().getSafetyGivenName());
    }

    /**
     * 登録する位置("緯度,経度")。場所があればその位置、なければ現在地
     */
    private String getLastKnownLocation() {
        // The place is used only when both coordinates are present, and they are written with
        // their own string form.
        if (this.place != null && this.place.getLatitude() != null && this.place.getLongitude() != null) {
            return String.format("%s,%s", this.place.getLatitude(), this.place.getLongitude());
        }
        // Otherwise the position comes from the location CoreLocationManager last holds.
        Location location = CoreLocationManager.getInstance().getLocation();
        if (location == null) {
            // An empty result makes addElement leave last_known_location out of the note.
            return "";
        }
        // Locale.US keeps the decimal separator a dot in every locale, with seven decimals, for
        // example "35.6812362,139.7671248".
        return String.format(Locale.US, "%.7f,%.7f", location.getLatitude(), location.getLongitude());
    }

    /**
     * 選ばれた状態(PFIFのstatus)
     */
    private String getStatus() {
        // setupForm checks status_is_note_author, and any id not matched below, including -1 for
        // no selection, falls through to "is_note_author".
        int checkedId = ((RadioGroup) this.view.findViewById(R.id.status)).getCheckedRadioButtonId();
        if (checkedId == R.id.status_believed_missing) {
            return "believed_missing";
        }
        if (checkedId == R.id.status_information_sought) {
            return "information_sought";
        }
        return "is_note_author";
    }

    /**
     * PFIF 1.4 の person レコードを作る
     */
    private String createPfif() throws Exception {
        UserDefaults userDefaults = UserDefaults.getInstance();
        // One UTC timestamp in the form yyyy-MM-ddTHH:mm:ssZ is used for all four date elements,
        // so the person and the note get the same time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        // A fresh random UUID is used on every call, so each enroll sends a new person record id.
        String personRecordId = RECORD_ID_DOMAIN + "/person." + UUID.randomUUID();

        // The trim drops the joining space when one name is empty. When both are empty the result
        // is "" and the element is omitted.
        String alternateNames = String.format("%s %s",
                userDefaults.getSafetyAlternateFamilyName() != null ? userDefaults.getSafetyAlternateFamilyName() : "",
                userDefaults.getSafetyAlternateGivenName() != null ? userDefaults.getSafetyAlternateGivenName() : "").trim();
        // A sex other than male or female gives "", so no sex element is written.
        String sex = userDefaults.getSafetySex() == SafetyEditFragment.SEX_MALE ? "male" : (userDefaults.getSafetySex() == SafetyEditFragment.SEX_FEMALE ? "female" : "");

        // The place and the group code go into the note, so that the family can find the
        // record by the code.
        String text = String.format("%s\n%s\n%s",
                ((EditText) this.view.findViewById(R.id.message)).getText().toString().trim(),
                ((EditText) this.view.findViewById(R.id.location)).getText().toString().trim(),
                userDefaults.getSafetyGroupCode() != null ? userDefaults.getSafetyGroupCode() : "").trim();

        // The note text built above joins the message, location and group code with newlines. The
        // trim only strips the ends, so an empty message or code drops its line, while an empty
        // location between the other two leaves a blank line.
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", null);
        // The prefix is bound before the first start tag, so the namespace is declared on the root
        // and every element is written as pfif:name.
        serializer.setPrefix("pfif", PFIF_NAMESPACE);
        serializer.startTag(PFIF_NAMESPACE, "pfif");
        serializer.startTag(PFIF_NAMESPACE, "person");
        this.addElement(serializer, "person_record_id", personRecordId);
        this.addElement(serializer, "entry_date", now);
        this.addElement(serializer, "author_name", this.getFullName());
        this.addElement(serializer, "source_date", now);
        this.addElement(serializer, "full_name", this.getFullName());
        this.addElement(serializer, "given_name", userDefaults.getSafetyGivenName());
        this.addElement(serializer, "family_name", userDefaults.getSafetyFamilyName());
        this.addElement(serializer, "alternate_names", alternateNames);
        this.addElement(serializer, "sex", sex);
        // The note is nested inside person and also names the same person_record_id.
        serializer.startTag(PFIF_NAMESPACE, "note");
        this.addElement(serializer, "note_record_id", RECORD_ID_DOMAIN + "/note." + UUID.randomUUID());
        this.addElement(serializer, "person_record_id", personRecordId);
        this.addElement(serializer, "entry_date", now);
        this.addElement(serializer, "author_name", this.getFullName());
        // The author is the registering person, so author_made_contact is always "true".
        this.addElement(serializer, "author_made_contact", "true");
        this.addElement(serializer, "status", this.getStatus());
        this.addElement(serializer, "source_date", now);
        this.addElement(serializer, "text", text);
        this.addElement(serializer, "last_known_location", this.getLastKnownLocation());
        serializer.endTag(PFIF_NAMESPACE, "note");
        serializer.endTag(PFIF_NAMESPACE, "person");
        serializer.endTag(PFIF_NAMESPACE, "pfif");
        // endDocument closes any open tags and flushes the output, so the writer holds the whole
        // document only after this call.
        serializer.endDocument();
        return writer.toString();
    }

    /**
     * 要素を追加(空の値は省く)
     */
    private void addElement(XmlSerializer serializer, String name, String value) throws Exception {
        // Null or empty values produce no element at all, so optional fields simply disappear from
        // the record.
        if (value == null || value.length() == 0) {
            return;
        }
        serializer.startTag(PFIF_NAMESPACE, name);
        // text() escapes XML special characters such as & and <, so user input cannot break the
        // markup.
        serializer.text(value);
        serializer.endTag(PFIF_NAMESPACE, name);
    }

    /**
     * 安否を登録する
     */
    private void enroll() {
        final String urlString = URLStringFactory.URLStringForSafetyEnroll(getActivity());
        final String pfif;
        try {
            // The XML is built here on the main thread because it reads the form's views. On
            // failure the error is logged, nothing is sent and no indicator is shown.
            pfif = this.createPfif();
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
            return;
        }
        Log.e(AppUtil.getTag(), urlString);
        // Every path of the worker thread reaches the posted runnable, which calls hideIndicator,
        // so the indicator started here is always stopped.
        this.presentIndicator();
        new Thread(() -> {
            boolean succeeded = false;
            try {
                // The connection runs on a worker thread because Android does not allow network
                // calls on the main thread.
                HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(TIMEOUT_MILISEC);
                connection.setReadTimeout(TIMEOUT_MILISEC);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
                // try-with-resources closes the body stream before getResponseCode, which sends
                // the request and waits for the reply.
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(pfif.getBytes(StandardCharsets.UTF_8));
                }
                // Any status below 400 counts as success, for example 200 or 302, while 4xx and
                // 5xx fail. An IOException here, such as a timeout after 10 s, is caught below and
                // leaves succeeded false.
                succeeded = connection.getResponseCode() < 400;
                connection.disconnect();
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
            // A lambda can capture only effectively final locals, and succeeded is reassigned, so
            // its value is copied into a final local here.
            final boolean didEnroll = succeeded;
            MainApplication.getHandler().post(() -> {
                this.hideIndicator();
                // The indicator is hidden first. If the fragment has been detached meanwhile,
                // there is no activity for the toast or hideModal, so it stops there.
                if (!this.isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), didEnroll ? R.string.safety_enroll_message_for_success : R.string.safety_enroll_message_for_failure, Toast.LENGTH_LONG).show();
                // Only success closes the screen. On failure the form stays so the user can try
                // again.
                if (didEnroll) {
                    ((MainActivity) getActivity()).hideModal();
                }
            });
        }).start();
    }
}
