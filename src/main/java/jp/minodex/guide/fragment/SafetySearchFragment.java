/*
 * Searches by a typed name or group code. On a worker thread HttpClient fetches PFIF XML,
 * pfifToJSON reshapes it into JSON, and Gson maps that onto PersonFinderResponse. The result, or
 * the failure, reaches SafetyResultAdapter, and the indicator and toast are handled on the main
 * thread through MainApplication's handler. The list is built in code as an AmazingListView that
 * is added to list_layout.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.list.adapter.SafetyResultAdapter;
import jp.talsaren.pref.bousai.R;

/**
 * 安否確認(検索)画面
 *
 * Searches Google Person Finder by a name or a group code and lists the persons found. A row opens
 * SafetyReadFragment in this screen's fragment_container.
 */
public class SafetySearchFragment extends BaseContainerFragment {

    /**
     * The fragment keeps its own view, so setIndicatorRunning can check it for null.
     */
    private View view;
    private SafetyResultAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.safety_search_fragment, null);
        this.view.setOnTouchListener((v, event) -> {
            this.view.requestFocus();
            return false;
        });

        this.setupNavigation();
        this.setupList();

        this.view.findViewById(R.id.search_button).setOnClickListener(v -> this.search());

        return this.view;
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isConnected) {
    }

    /**
     * ナビゲーションの設定
     */
    private void setupNavigation() {
        LinearLayout navigation = this.view.findViewById(jp.minodex.java.ui.R.id.navigation);

        ((TextView) navigation.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title)).setText(R.string.kihoku_safety_confirm_title);

        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView) leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        ((TextView) leftButton.findViewById(androidx.media.R.id.title)).setText(R.string.navigation_back_button_label);
        leftButton.setOnClickListener(v -> getActivity().onBackPressed());

        navigation.findViewById(R.id.right_button).setVisibility(View.GONE);
    }

    /**
     * 結果のリストを設定
     */
    private void setupList() {
        this.adapter = new SafetyResultAdapter(this);

        AmazingListView listView = new AmazingListView(getActivity());
        // Rows are separated by a 1-pixel light gray divider.
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_gray)));
        listView.setDividerHeight(1);
        // The pinned header is inflated with the list as its parent for layout params but not
        // attached, because attachToRoot is false.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
        // setItemsCanFocus(true) lets focusable views inside a row take the focus.
        listView.setItemsCanFocus(true);
        listView.setAdapter(this.adapter);

        LinearLayout listLayout = this.view.findViewById(R.id.list_layout);
        listLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 入力された語で検索する
     */
    private void search() {
        String keyword = ((EditText) this.view.findViewById(R.id.search_text)).getText().toString().trim();
        // An empty or space-only keyword does nothing: no request, no indicator.
        if (keyword.length() == 0) {
            return;
        }
        final String urlString = URLStringFactory.URLStringForSafetySearch(getActivity(), keyword, 0);
        // When no URL can be made, the search stops before the indicator starts.
        if (urlString == null) {
            return;
        }
        Log.e(AppUtil.getTag(), urlString);
        this.setIndicatorRunning(true);
        new Thread(() -> {
            try {
                // The XML goes to a JSONObject, then to a string, then to a PersonFinderResponse.
                // Any failure on the way, whether network, XML or Gson, goes to the catch block.
                final PersonFinderResponse response = new Gson().fromJson(pfifToJSON(HttpClient.getString(urlString)).toString(), PersonFinderResponse.class);
                // The indicator and the adapter are touched only on the main thread, through the
                // posted runnable.
                MainApplication.getHandler().post(() -> {
                    this.setIndicatorRunning(false);
                    this.adapter.setResponse(response);
                });
            } catch (Exception e) {
                this.adapter.fetchFailure(e);
                MainApplication.getHandler().post(() -> {
                    this.setIndicatorRunning(false);
                    // The toast needs an attached fragment for its context. setIndicatorRunning
                    // does its own check.
                    if (this.isAdded()) {
                        Toast.makeText(getActivity(), R.string.safety_search_message_for_failure, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * インジケータの表示・非表示
     */
    private void setIndicatorRunning(boolean isRunning) {
        // The posted runnables may run after the fragment has been detached or before it has a
        // view; in that case nothing happens.
        if (this.view == null || !this.isAdded()) {
            return;
        }
        ActivityIndicatorView indicatorView = this.view.findViewById(R.id.activity_indicator_view);
        // When the layout has no indicator view, the call does nothing.
        if (indicatorView == null) {
            return;
        }
        if (isRunning) {
            indicatorView.start();
        } else {
            indicatorView.stop();
        }
    }

    /**
     * Person Finder の PFIF (XML) を JSON にする: {"pfif": {"persons": [{…, "notes": [{…}]}]}}.
     * Each field is named after its PFIF element ("full_name"), as the JSON models name theirs; the
     * fields the screens read are "" when the element is absent.
     *
     * @param xml PFIF
     * @return JSON
     */
    static JSONObject pfifToJSON(String xml) throws Exception {
        // person and note hold the element being read, and each is null outside it. A closing tag
        // moves the finished note into its person and the finished person into persons.
        JSONArray persons = new JSONArray();
        JSONObject person = null;
        JSONObject note = null;

        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing on, getName gives the local name, so <pfif:full_name> reads as
        // "full_name" whatever prefix the response uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Depth is 1 for the root, 2 for person, 3 for its fields and 4 for a note's
                // fields. Only elements deeper than 2 inside a person are stored, under their own
                // name and in the open note if there is one. nextText leaves the parser on the end
                // tag, which the loop then steps past. A repeated element overwrites the earlier
                // value. An element with child elements makes nextText throw, and the whole search
                // then fails.
                String name = parser.getName();
                if (name.equals("person")) {
                    person = new JSONObject();
                    // These keys start as "", so a missing element reads as an empty string and
                    // not as null.
                    for (String key : new String[] { "person_record_id", "entry_date", "full_name", "alternate_names", "sex", "age", "photo_url" }) {
                        person.put(key, "");
                    }
                    person.put("notes", new JSONArray());
                } else if (name.equals("note") && person != null) {
                    note = new JSONObject();
                    for (String key : new String[] { "entry_date", "last_known_location", "photo_url", "text" }) {
                        note.put(key, "");
                    }
                } else if (person != null && parser.getDepth() > 2) {
                    (note != null ? note : person).put(name, parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                // A note is added to its person only when it closes, and note is reset so the
                // person's later fields go to the person again.
                if (parser.getName().equals("note") && person != null && note != null) {
                    person.getJSONArray("notes").put(note);
                    note = null;
                } else if (parser.getName().equals("person") && person != null) {
                    // A person is added only when it closes, so a truncated person at the end of
                    // the text is dropped.
                    persons.put(person);
                    person = null;
                }
            }
        }

        // The result is wrapped as {"pfif": {"persons": [...]}}, the nesting that
        // PersonFinderResponse is read from.
        JSONObject pfif = new JSONObject();
        pfif.put("persons", persons);
        JSONObject json = new JSONObject();
        json.put("pfif", pfif);
        return json;
    }
}
