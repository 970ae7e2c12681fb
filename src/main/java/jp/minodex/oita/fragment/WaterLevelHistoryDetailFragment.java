/*
 * Shows one entry of the shared water-level history timeline in detail and lets the user step to
 * the neighbouring entries. onCreateView copies the grouped timeline from NetworkResourceManager
 * into dataSource, and each onResume or up/down tap runs updateContent. updateContent first calls
 * setupNavigation, which resolves the entry at the flat index position, replaces commons with that
 * entry's record and marks its history read. Only then does it choose how to render commons:
 * composed HTML for the "OitaInformation" category, an htmlize page when the body holds a URL, or
 * otherwise a list whose attachment images load one after another. Playback and the browser push
 * are called back from CommonsDetailAdapter.
 */
package jp.minodex.oita.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.NetAudioFragment;
import jp.minodex.core.fragment.NetFragment;
import jp.minodex.core.json.commons.Attachment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.list.adapter.CommonsDetailAdapter;
import jp.minodex.guide.list.item.CommonsDetailItem;
import jp.minodex.kagawa.model.KagawaInformationHTMLComposer;
import jp.minodex.kihoku.model.list.WaterLevelHistoryItem;
import jp.minodex.kihoku.model.realm.WaterLevelHistory;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.R;

/**
 * Inherits audio playback and the fetch(url, BitmapListener) download helper from
 * NetAudioFragment.
 */
public class WaterLevelHistoryDetailFragment extends NetAudioFragment {
    private Commons commons;
    private AmazingListView listView;
    private WebView webView;
    private CommonsDetailAdapter adapter;
    private CommonsDetailItem playingItem;
    private KagawaInformationHTMLComposer composer;

    public String navigationTitleText;

    /**
     * Downloaded attachment bitmaps keyed by attachment URL; the adapter reads them through
     * getImages after each reloadData.
     */
    private HashMap<String, Bitmap> images = new HashMap<>();

    private Boolean isPushed;
    private String navigationBackText;
    /**
     * Flat index across every group of dataSource, read from the "position" argument (-1 when
     * absent) and shifted by the up/down buttons.
     */
    private int position;
    private int index;

    /**
     * The shared grouped timeline; it is read here only to build dataSource.
     */
    private List<Pair<String, List<WaterLevelHistoryItem>>> analizedTimelineDataSource;
    /**
     * Per-screen copy of the grouped timeline that getItem walks; it stays null when no arguments
     * were passed.
     */
    public List<Pair<String, List<WaterLevelHistoryItem>>> dataSource;
    private WaterLevelHistoryItem current;

    private OitaTimelineListFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Reads the launch arguments and inflates the layout; the content is filled later in onResume,
     * once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(getArguments() != null) {
            this.commons = getArguments().getParcelable("commons");
            this.isPushed = getArguments().getBoolean("isPushed", false);
            this.navigationBackText = getArguments().getString("navigation_back_text");

            // Without a position the copy below is skipped, so dataSource stays empty, getItem
            // returns null and both step buttons end up disabled.
            this.position = getArguments().getInt("position", -1);
            this.analizedTimelineDataSource = NetworkResourceManager.getInstance().waterLevelHistoryDataSource;

            this.dataSource = new ArrayList<>();

            if (this.position != -1) {
                for (Pair<String, List<WaterLevelHistoryItem>> item : this.analizedTimelineDataSource) {
                    // Each group's list is copied so that changes to the shared lists' contents
                    // cannot shift the indexes used here.
                    List<WaterLevelHistoryItem> sub = new ArrayList<>(item.second);
                    dataSource.add(new Pair<>(item.first, sub));
                }
            }
        }


        this.view = inflater.inflate(R.layout.commons_detail_fragment, null);
        // Returning false lets the touch go on to child views after the root takes focus.
        this.view.setOnTouchListener((v, e) -> {
            view.requestFocus();
            return false;
        });

        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    /**
     * setupNavigation must run first, because it may replace commons, and the branch below then
     * tests that new record.
     */
    private void updateContent() {
        this.setupNavigation();

        if (this.commons != null && this.commons.getCommons_category() != null && this.commons.getCommons_category().equals("OitaInformation")) {
            this.composer = new KagawaInformationHTMLComposer(this.requireContext(), this.commons);
            setupOitaInformation();
        } else if (canUseWebView()) {
            setupWebView();
        } else {
            // The list path is the only one that downloads attachment images, starting the chain
            // at index 0.
            setupList();
            fetchImage(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the timeline list fragment its onResume callback when this detail pauses.
        if (listFragment != null) listFragment.onResume();

        // Clears the pending push intent on the main activity and lets it fetch the commons index
        // again.
        if (AppConfig.getInstance().getMainActivity() != null) {
            AppConfig.getInstance().getMainActivity().setGcmIntent(null);
            AppConfig.getInstance().getMainActivity().canFetchCommonsIndex = true;
        }
    }

    public void updateNavigationTitle(String title) {
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);

        TextView textView = (TextView) navigation.findViewById(R.id.title);
        textView.setText(title);
    }

    /**
     * Sets the title from commons (or the default label), wires close and step buttons, and
     * resolves the neighbours at position-1, position and position+1.
     */
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
        this.navigationTitleText = this.getString(R.string.commons_detail_initial_title_label);
        if (this.commons != null) {
            this.navigationTitleText = this.commons.getPn_title();
        }

        TextView textView = (TextView) navigation.findViewById(R.id.title);
        textView.setText(this.navigationTitleText);

        Button closeButton = (Button) navigation.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());

        Button upButton = (Button) navigation.findViewById(R.id.go_up_button);
        // Stepping only changes position and re-runs updateContent; the neighbour lookups below
        // decide whether the button stays enabled.
        upButton.setOnClickListener(v -> {
            position -= 1;
            updateContent();
        });

        Button downButton = (Button) navigation.findViewById(R.id.go_down_button);
        downButton.setOnClickListener(v -> {
            position += 1;
            updateContent();
        });

        Button upButtonLandscape = (Button) navigation.findViewById(R.id.go_up_button);
        Button downButtonLandscape = (Button) navigation.findViewById(R.id.go_down_button);

        // Both buttons start enabled on every pass, so a button disabled at an edge comes back
        // after stepping away from it.
        upButtonLandscape.setEnabled(true);
        downButtonLandscape.setEnabled(true);


        WaterLevelHistoryItem pivot;
        WaterLevelHistoryItem up = this.getItem(position - 1);
        this.current = this.getItem(position);
        WaterLevelHistoryItem down = this.getItem(position + 1);

        // No entry before position, e.g. position 0, so stepping up is disabled.
        if (up == null) {
            Button upButton2 = (Button) view.findViewById(R.id.go_up_button);
            upButton2.setEnabled(false);
        }

        if (this.current != null) {
            pivot = this.current;

            // The record shown is rebuilt from the current timeline node, replacing any commons
            // passed in the arguments.
            this.commons = NetworkResourceManager.commonsFromTimlineNode(pivot.getNode());
            if (this.commons != null) {
                this.navigationTitleText = this.commons.getPn_title();
            }
            textView.setText(this.navigationTitleText);

            WaterLevelHistory theHistory = pivot.getWaterLevelHistory();
            if (theHistory != null) {
                // Realm writes must happen inside a transaction; setting the read flag here
                // persists it as soon as the entry is shown.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                theHistory.setRead(true);
                realm.commitTransaction();
            }
        }

        // No entry after position, e.g. position equal to the total item count minus one, so
        // stepping down is disabled.
        if (down == null) {
            Button downButton2 = (Button) view.findViewById(R.id.go_down_button);
            downButton2.setEnabled(false);
        }
    }

    /**
     * Maps a flat index to an item by skipping whole groups. With group sizes 3 and 2, index 4
     * fails the first range [0,3), count becomes 3, and 4 falls in [3,5), returning item 1 of the
     * second group. Negative or too-large indexes return null.
     */
    private WaterLevelHistoryItem getItem(int position) {
        if (this.dataSource == null) {
            return null;
        }
        int count = 0;
        for (int i=0; i < this.dataSource.size(); i++) {
            if (position >= count && position < count + this.dataSource.get(i).second.size()) {
                return this.dataSource.get(i).second.get(position - count);
            }
            count += this.dataSource.get(i).second.size();
        }
        return null;
    }

    /**
     * The web page path is taken only when the detail body contains at least one http, https or
     * ftp link.
     */
    private boolean canUseWebView() {
        if (commons == null) {
            return false;
        }
        return hasURL(this.commons.getDetail_body());
    }

    /**
     * Any earlier web view or list is removed first, so repeated updateContent calls never stack
     * views in list_layout.
     */
    private void setupWebView() {
        if (this.commons == null) {
            this.adapter = new CommonsDetailAdapter(this, true);
        } else {
            this.adapter = new CommonsDetailAdapter(this, this.commons, true);
        }

        LinearLayout layout = (LinearLayout) this.view.findViewById(R.id.list_layout);

        if (this.webView != null) {
            layout.removeView(this.webView);
        }

        if (this.listView != null) {
            layout.removeView(this.listView);
        }

        // The page is built from the detail title and body, and the body's links, mail addresses
        // and phone numbers are made clickable by htmlize.
        String html = htmlize(this.commons.getDetail_title(), this.commons.getDetail_body());
        Log.e(AppUtil.getTag(), html);

        this.webView = new WebView(this.getActivity());
        this.webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        layout.addView(this.webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setupTranslationButton();
    }

    /**
     * Renders OitaInformation records with the HTML built by composer, which updateContent creates
     * just before this call.
     */
    private void setupOitaInformation() {
        if (this.commons == null) {
            return;
        }

        this.adapter = new CommonsDetailAdapter(this, this.commons);

        LinearLayout layout = (LinearLayout) this.view.findViewById(R.id.list_layout);

        if (this.webView != null) {
            layout.removeView(this.webView);
        }

        if (this.listView != null) {
            layout.removeView(this.listView);
        }

        // compose() also gives the translated text once composer has translated, which
        // reloadContent relies on.
        String html = this.composer.compose();
        Log.e(AppUtil.getTag(), html);

        this.webView = new WebView(this.getActivity());
        this.webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        layout.addView(this.webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setupTranslationButton();
    }

    /**
     * Reloads the existing web view with freshly composed HTML after translation; it needs both
     * webView and composer to have been set up by setupOitaInformation.
     */
    private void reloadContent() {
        this.webView.clearHistory();
        this.webView.loadDataWithBaseURL(
                null,
                this.composer.compose(),
                "text/html",
                "utf-8",
                null);
    }

    /**
     * Builds a fresh AmazingListView backed by CommonsDetailAdapter, with one-pixel light-gray
     * dividers and a pinned orange section header.
     */
    private void setupList() {
        if (this.commons == null) {
            this.adapter = new CommonsDetailAdapter(this);
        } else {
            this.adapter = new CommonsDetailAdapter(this, this.commons);
        }

        LinearLayout layout = (LinearLayout) this.view.findViewById(R.id.list_layout);

        if (this.webView != null) {
            layout.removeView(this.webView);
        }

        if (this.listView != null) {
            layout.removeView(this.listView);
        }

        ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.light_gray));
        this.listView = new AmazingListView(this.getActivity());
        this.listView.setDivider(color);
        this.listView.setDividerHeight(1);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int resource = R.layout.table_section_view_orange;

        this.listView.setPinnedHeaderView(inflater.inflate(resource, this.listView, false));
        this.listView.setItemsCanFocus(true);

        this.listView.setAdapter(this.adapter);
        layout.addView(this.listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Data is loaded only when a record exists; the adapter built without commons is attached
        // but not reloaded.
        if (this.commons != null) {
            this.adapter.reloadData();
        }
        setupTranslationButton();
    }

    /**
     * In Japanese the up/down controls are shown and the translate button hidden; in any other
     * language it is the reverse.
     */
    public void setupTranslationButton() {
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);

        if (AppUtil.isJapanese()) {
            navigation.findViewById(R.id.go_up_button).setVisibility(View.VISIBLE);
            navigation.findViewById(R.id.spacer1).setVisibility(View.VISIBLE);
            navigation.findViewById(R.id.go_down_button).setVisibility(View.VISIBLE);
            navigation.findViewById(R.id.spacer2).setVisibility(View.VISIBLE);
            navigation.findViewById(R.id.translate_button).setVisibility(View.GONE);
            return;
        }

        navigation.findViewById(R.id.go_up_button).setVisibility(View.GONE);
        navigation.findViewById(R.id.spacer1).setVisibility(View.GONE);
        navigation.findViewById(R.id.go_down_button).setVisibility(View.GONE);
        navigation.findViewById(R.id.spacer2).setVisibility(View.GONE);
        navigation.findViewById(R.id.translate_button).setVisibility(View.VISIBLE);

        ((Button) navigation.findViewById(R.id.translate_button)).setText(this.getString(R.string.translate_do_button));

        // The label reads "undo" when the content is already translated, judged by composer for
        // OitaInformation records and by the adapter flag otherwise.
        if (this.commons != null && "OitaInformation".equals(this.commons.getCommons_category()) && this.composer != null && this.composer.didTranslate()) {
            ((Button) navigation.findViewById(R.id.translate_button)).setText(this.getString(R.string.translate_undo_button));
        } else if (this.adapter.didTranslateCommons) {
            ((Button) navigation.findViewById(R.id.translate_button)).setText(this.getString(R.string.translate_undo_button));
        }

        ((Button) navigation.findViewById(R.id.translate_button)).setOnClickListener(v -> {
            // OitaInformation records translate asynchronously through composer; the callback
            // hides the indicator, re-runs navigation, shows the translated title and reloads the
            // page.
            if (this.commons != null && "OitaInformation".equals(this.commons.getCommons_category()) && this.composer != null) {
                presentIndicator();
                this.composer.doTranslate(() -> {
                    hideIndicator();
                    setupNavigation();
                    updateNavigationTitle(this.composer.title());
                    reloadContent();
                });
            } else {
                // Other records let the adapter translate its own rows.
                this.adapter.doTranslation();
            }
        });
    }

    /**
     * Downloads attachments strictly one after another: each success or failure requests index+1,
     * and the chain ends once the index passes the last attachment. With 3 attachments it fetches
     * 0, 1 and 2, then index 3 returns.
     */
    private void fetchImage(int index) {
        if (this.commons == null) return;
        if (this.commons.getAttachments() == null) return;
        if (this.commons.getAttachments().size() <= 0) return;
        if (index > this.commons.getAttachments().size() - 1) return;

        Attachment attachment = this.commons.getAttachments().get(index);
        Log.e(AppUtil.getTag(), attachment.getUrl());

        // The callbacks capture attachment and index, so each download stores its bitmap under its
        // own URL.
        this.fetch(attachment.getUrl(), new NetFragment.BitmapListener() {
            @Override
            public void onSucceeded(Bitmap bitmap) {
                // Reloading after every image lets rows show pictures as they arrive instead of
                // after the last one.
                images.put(attachment.getUrl(), bitmap);
                adapter.reloadData();
                fetchImage(index + 1);
            }

            @Override
            public void onFailed(Exception e) {
                // A failed download is skipped so the remaining attachments still load.
                fetchImage(index + 1);
            }
        });
    }

    public HashMap<String, Bitmap> getImages() {
        return this.images;
    }

    /**
     * Opens the URL in a BrowserFragment pushed onto the parent container, which must be a
     * BaseContainerFragment; the current title becomes its back label.
     */
    public void presentWeb(String url) {
        Bundle arguments = new Bundle();
        arguments.putString("url_string", url);
        arguments.putString("navigation_back_text", this.navigationTitleText);
        BrowserFragment browser = new BrowserFragment();
        browser.setArguments(arguments);

        BaseContainerFragment fragment = (BaseContainerFragment)getParentFragment();
        fragment.pushFragment(browser, true);
    }

    /**
     * Remembers the item being played and hands its button to the base class before starting the
     * stream.
     */
    public void playNetMp3(Button button, CommonsDetailItem item) {
        playingItem = item;
        this.setPlayingButton(button);
        this.playNetMp3(item.getUrl());
    }

    /**
     * After stopping, the same button is rewired so the next tap stops any sound and plays this
     * item again.
     */
    public void stop(Button button, CommonsDetailItem item) {
        super.stop();
        button.setOnClickListener(v -> {
            this.stop();
            this.playNetMp3(button, item);
        });
    }


    /**
     * String.split drops trailing empty strings, so "a\n" gives ["a"] while "a\n\nb" keeps the
     * empty middle line.
     */
    private static List<String> lines(String str) {
        return Arrays.asList(str.split("\n"));
    }

    /**
     * Checks each line in turn and stops at the first one containing a URL.
     */
    private static boolean hasURL(String body) {
        List<String> items = lines(body);
        for (String line : items) {
            List<String> urls = extractURL(line);
            if (urls.size() > 0) {
                return true;
            }
        }
        return false;
    }

    private static List<String> extractURL(String body) {
        // Matches http, https or ftp in any case, then "://" and a run of the listed URL
        // characters; a match ends at the first character outside that set, such as a space.
        String urlRegex = "((https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+))";
        List<String> results = new ArrayList<>();
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(body);
        while (matcher.find()) {
            int matchStart = matcher.start(0);
            int matchEnd = matcher.end(0);

            results.add(body.substring(matchStart, matchEnd));
        }
        return results;
    }

    /**
     * Builds a full HTML page with the title in the head and as an h1, followed by the converted
     * body.
     */
    public static String htmlize(String title, String body) {
        // Newlines become <br /> before parsing, so fromHtml keeps the line breaks it would
        // otherwise fold into spaces.
        Spannable spannable = new SpannableString(Html.fromHtml(ln2br(body)));
        // Linkify adds link spans, which Html.toHtml then writes out as anchor tags.
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

        String html = htmlStartWithTitle(title);
        html += "<body><h1>" + title + "</h1><p>" + Html.toHtml(spannable) + "</p></body>";
        html += htmlEnd();

        return html;
    }

    /**
     * Locale.US keeps the formatting independent of the device locale; the inline style pads
     * paragraphs and draws the title bar.
     */
    private static String htmlStartWithTitle(String title) {
        return String.format(
                Locale.US,
                "<!doctype html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><title>%s</title><style type=\"text/css\"> html,body { padding:0; margin: 0; } p { padding:8px; } h1 { font-size: medium; font-weight: bold; background: #f6f6f6; border-top: 1px solid #da9000; padding:4px; margin: 0; } </style></head>",
                title);
    }

    private static String htmlEnd() {
        return "</html>";
    }

    /**
     * Appends <br /> after every line, the last included, e.g. "a\nb" becomes "a<br />b<br />".
     */
    private static String ln2br(String body) {
        List<String> items = lines(body);
        String string = "";
        for (String item : items) {
            string += item + "<br />";
        }
        return string;
    }

    /**
     * Returns the web view made by the last web or composed render, or null if only the list path
     * has run.
     */
    public WebView getWebView() {
        return this.webView;
    }

    /**
     * Set by the list that opens this detail, so onPause can call back into it.
     */
    public void setListFragment(OitaTimelineListFragment listFragment) {
        this.listFragment = listFragment;
    }
}
