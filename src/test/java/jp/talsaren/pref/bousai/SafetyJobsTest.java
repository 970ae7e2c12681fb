/*
 * Exercises the safety hub of the Top tab; setUp grants permissions, places the phone, registers,
 * launches and taps the hub's entry, so every test starts on the hub. Screens open as a fragment
 * tagged "modal", which modal() and field() read, so field() works only once that modal's view
 * exists, and typeName waits for it before typing. Person records are checked through the Person
 * Finder API over HTTPS: registration is verified by searching for it, and searches are prepared
 * by writing a PFIF record first, so the app and the test meet at the same endpoints. Settings are
 * checked in UserDefaults and outgoing intents in the activity's shadow.
 */
package jp.talsaren.pref.bousai;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.fragment.SafetyEditFragment;
import jp.minodex.guide.fragment.SafetyEnrollFragment;
import jp.minodex.guide.fragment.SafetyReadFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The safety hub of the Top tab: settings and group code, registering one's safety, searching a person, Web171, about Person Finder. */
@RunWith(RobolectricTestRunner.class)
public class SafetyJobsTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications();
        this.host.locate(33.2846, 131.4914);
        this.host.register("44202");
        this.activity = this.host.launchToTop();
        this.host.tap("安否登録・確認");
        // Waiting for the settings row means every test begins with the hub's rows laid out and
        // tappable.
        this.host.runUntil(() -> !this.host.findText("安否情報の設定").isEmpty(), 10000);
    }

    private Fragment modal() {
        // Null while no modal is open; tests wait for modal() == null to see a screen close after
        // saving.
        return this.activity.getSupportFragmentManager().findFragmentByTag("modal");
    }

    private EditText field(int id) {
        // Throws NullPointerException if no modal is shown or its view is not yet created, which
        // is why callers wait first.
        return this.modal().getView().findViewById(id);
    }

    /** Opens the settings from the hub and types the name. */
    private void typeName(String familyName, String givenName) throws InterruptedException {
        // Both the settings row and the register row lead to SafetyEditFragment, so typeName
        // serves both paths.
        this.host.runUntil(() -> this.modal() instanceof SafetyEditFragment && this.modal().getView() != null, 10000);
        this.field(R.id.family_name).setText(familyName);
        this.field(R.id.given_name).setText(givenName);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole body is read and decoded as UTF-8 so Japanese text in the response compares as
        // plain strings.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Test
    public void settingsKeepTheNameAndMailTheGroupCode() throws Exception {
        this.host.tap("安否情報の設定");
        this.typeName("大分", "太郎");
        String code = this.field(R.id.group_code).getText().toString();
        // The settings screen fills in an eight-character group code before the user types
        // anything.
        assertEquals(8, code.length());

        this.host.tap("グループコードをメールで送る");
        Intent chooser = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // The mail text is a Spanned, and one of its URL links must carry the same code as a code=
        // parameter.
        assertTrue(Arrays.stream(text.getSpans(0, text.length(), URLSpan.class)).anyMatch(link -> link.getURL().contains("code=" + code)));

        this.host.tap("保存");
        // Saving closes the modal; only after that are the name and code read back from
        // UserDefaults.
        this.host.runUntil(() -> this.modal() == null, 5000);
        assertEquals("大分", UserDefaults.getInstance().getSafetyFamilyName());
        assertEquals(code, UserDefaults.getInstance().getSafetyGroupCode());
    }

    @Test
    public void settingsNeedBothNames() throws Exception {
        this.host.tap("安否情報の設定");
        // A given name of one space counts as empty: the screen stays open and nothing is stored,
        // so the family name is still null.
        this.typeName("大分", " ");
        this.host.tap("保存");
        this.host.runUntil(() -> "姓と名を入力してください".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(this.modal() instanceof SafetyEditFragment);
        assertNull(UserDefaults.getInstance().getSafetyFamilyName());
    }

    @Test
    public void registeringMySafetyAsksTheNameFirstThenWritesTheRecord() throws Exception {
        this.host.tap("安否登録");
        this.typeName("大分", "花子");
        this.host.tap("保存");
        // After the name is saved the flow goes straight on to SafetyEnrollFragment, which shows
        // the family and given names joined by a space.
        this.host.runUntil(() -> this.modal() instanceof SafetyEnrollFragment && this.modal().getView() != null, 10000);
        assertFalse(this.host.findText("大分 花子").isEmpty());

        this.field(R.id.message).setText("無事です。避難所にいます");
        this.host.tap("登録");
        this.host.runUntil(() -> "安否情報を登録しました".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The enroll screen closes itself after the success toast.
        this.host.runUntil(() -> this.modal() == null, 5000);

        // The record is confirmed by searching the given name through the API; the response must
        // hold both the message and is_note_author, so the person and a note by its author were
        // written.
        String found = read(new URL("https://google.org/personfinder/japan/api/search?q=" + URLEncoder.encode("花子", "UTF-8")).openStream());
        assertTrue(found, found.contains("無事です。避難所にいます") && found.contains("is_note_author"));
    }

    @Test
    public void searchingAPersonShowsTheRecordAndItsNotes() throws Exception {
        // another phone has registered its user's safety
        HttpsURLConnection write = (HttpsURLConnection) new URL("https://google.org/personfinder/japan/api/write?key=none").openConnection();
        write.setDoOutput(true);
        write.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><pfif:pfif xmlns:pfif=\"http://zesty.ca/pfif/1.4\"><pfif:person>"
                + "<pfif:person_record_id>test/person.1</pfif:person_record_id><pfif:entry_date>2026-12-15T01:00:00Z</pfif:entry_date>"
                + "<pfif:full_name>別府 次郎</pfif:full_name><pfif:note><pfif:entry_date>2026-12-15T01:00:00Z</pfif:entry_date>"
                + "<pfif:text>別府市役所に避難しました</pfif:text><pfif:last_known_location>33.2846,131.4914</pfif:last_known_location>"
                + "</pfif:note></pfif:person></pfif:pfif>").getBytes(StandardCharsets.UTF_8));
        // A 200 response means the record is stored before the app searches for it; its note
        // carries a last known location.
        assertEquals(200, write.getResponseCode());

        this.host.tap("安否確認");
        this.host.runUntil(() -> this.modal() != null && this.modal().getView() != null, 10000);
        this.field(R.id.search_text).setText("次郎");
        this.host.tap("検索");
        this.host.runUntil(() -> !this.host.findText("別府 次郎").isEmpty(), 10000);

        this.host.tap("別府 次郎");
        this.host.runUntil(() -> this.host.texts().stream().anyMatch(t -> t.contains("別府市役所に避難しました")), 10000);
        // The record opens as a SafetyReadFragment among the modal's child fragments, while the
        // modal itself stays.
        assertTrue(this.modal().getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SafetyReadFragment));
    }

    @Test
    public void aRecordWithNoLocationOpensAndShowsJapanTime() throws Exception {
        HttpsURLConnection write = (HttpsURLConnection) new URL("https://google.org/personfinder/japan/api/write?key=none").openConnection();
        write.setDoOutput(true);
        // The same record shape as the previous test, except that its note has no
        // last_known_location element.
        write.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><pfif:pfif xmlns:pfif=\"http://zesty.ca/pfif/1.4\"><pfif:person>"
                + "<pfif:person_record_id>test/person.2</pfif:person_record_id><pfif:entry_date>2026-12-15T01:00:00Z</pfif:entry_date>"
                + "<pfif:full_name>別府 三郎</pfif:full_name><pfif:note><pfif:entry_date>2026-12-15T01:00:00Z</pfif:entry_date>"
                + "<pfif:text>自宅にいます</pfif:text></pfif:note></pfif:person></pfif:pfif>").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, write.getResponseCode());

        this.host.tap("安否確認");
        this.host.runUntil(() -> this.modal() != null && this.modal().getView() != null, 10000);
        this.field(R.id.search_text).setText("三郎");
        this.host.tap("検索");
        this.host.runUntil(() -> !this.host.findText("別府 三郎").isEmpty(), 10000);
        // the map of the record has no point to show
        this.host.tap("別府 三郎");
        this.host.runUntil(() -> this.host.texts().stream().anyMatch(t -> t.contains("自宅にいます")), 10000);
        // 01:00 UTC is 10:00 in Japan, whatever the phone's time zone
        assertTrue(this.host.texts().stream().anyMatch(t -> t.contains("2026-12-15 10:00:00(JST)")));
    }

    @Test
    public void web171OpensTheMessageBoard() throws Exception {
        this.host.tap("災害用伝言板（web171）");
        this.host.runUntil(() -> this.modal() != null && this.modal().getView() != null, 10000);
        // The web view loads asynchronously, so its URL is polled through the shadow until one has
        // been loaded.
        WebView web = AppHost.find(this.modal().getView(), WebView.class);
        this.host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
        assertEquals("https://www.web171.jp/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aboutPersonFinderLeavesTheAppOnlyAfterOk() throws Exception {
        // the last row of the hub, below the fold
        ListView list = AppHost.find(this.activity.getSupportFragmentManager().findFragmentByTag("tab_1").getView(), ListView.class);
        // Selecting the last row scrolls the list so that row's view is laid out before findText
        // looks for it.
        list.setSelection(list.getCount() - 1);
        this.host.runUntil(() -> !this.host.findText("Google パーソンファインダーについて").isEmpty(), 5000);

        this.host.tap("Google パーソンファインダーについて");
        this.host.runUntil(() -> !this.host.findText("OK").isEmpty(), 5000);
        // Cancelling must close the dialog without starting anything; getNextStartedActivity
        // returning null proves that no intent left the app.
        this.host.tap("キャンセル");
        this.host.runUntil(() -> this.host.findText("OK").isEmpty(), 5000);
        assertNull(shadowOf(this.activity).getNextStartedActivity());

        this.host.tap("Google パーソンファインダーについて");
        this.host.runUntil(() -> !this.host.findText("OK").isEmpty(), 5000);
        this.host.tap("OK");
        // peekNextStartedActivity leaves the intent queued so that getNextStartedActivity can take
        // it next.
        this.host.runUntil(() -> shadowOf(this.activity).peekNextStartedActivity() != null, 5000);
        Intent view = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://support.google.com/personfinder/"));
    }
}
