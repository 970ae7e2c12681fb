/*
 * Shows the detail of one Commons record and picks one of three renderings each time the fragment
 * resumes. Records in the "OitaInformation" category get HTML from KagawaInformationHTMLComposer
 * in a WebView. Bodies containing a URL are turned into an HTML page in a WebView. Anything else
 * goes to a CommonsDetailAdapter list, and its attachments are then downloaded one after another.
 * The arguments give the record, plus an optional index and position into a timeline grouping
 * copied from NetworkResourceManager. The up and down buttons step the position through that
 * grouping, replace the record with the timeline node's record, mark it read and rebuild the
 * content. Outside Japanese, those buttons give way to a translate button, and audio playback
 * comes from NetAudioFragment.
 */
package jp.minodex.guide.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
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
import androidx.legacy.widget.Space;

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
import jp.minodex.guide.list.adapter.CommonsDetailAdapter;
import jp.minodex.guide.list.item.CommonsDetailItem;
import jp.minodex.guide.model.PushNotificationContent;
import jp.minodex.kagawa.model.KagawaInformationHTMLComposer;
import jp.minodex.kihoku.model.list.DisasterTimelineItem;
import jp.minodex.kihoku.model.realm.DisasterTimeline;
import jp.minodex.oita.fragment.OitaTimelineListFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class CommonsDetailFragment extends NetAudioFragment {

    // Internals.
    private Commons commons;
    /**
     * Set from outside through setListFragment; when this fragment pauses, that list's onResume is
     * called so it can refresh.
     */
    private OitaTimelineListFragment listFragment;
    private Boolean isPushed;
    private CommonsDetailAdapter adapter;
    /**
     * Created only for the "OitaInformation" category; reloadContent and the translate button's
     * label and click handler depend on it.
     */
    private KagawaInformationHTMLComposer composer;
    public String navigationTitleText;

    //--------------------------------- AmazingListView ---------------------------------//
    private AmazingListView listView;
    /**
     * Flat index across all groups of dataSource, or -1 when not supplied; with -1 and a non-empty
     * dataSource, getItem(0) still exists, so the down button stays enabled.
     */
    private int position;
    /**
     * Each group's list is a new ArrayList, so adding or removing items in the manager's lists
     * does not change what up/down can reach here.
     */
    public List<Pair<String, List<DisasterTimelineItem>>> dataSource;
    private List<Pair<String, List<DisasterTimelineItem>>> analizedTimelineDataSource;
    private DisasterTimelineItem current;
    /**
     * Selects one grouping from the manager's analizedTimelineDataSource; -1 means no timeline
     * navigation, leaving dataSource null.
     */
    private int index;
    //--------------------------------- ---------- ---------------------------------//


    private WebView webView;
    /**
     * Keyed by attachment URL and filled by fetchImage as each download succeeds.
     */
    private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

    // Audio manager.
    private CommonsDetailItem playingItem;

    private String navigationBackText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Arguments are read here rather than in onCreate, and always before the first onResume
        // calls updateContent.
        if (getArguments() != null) {
            this.commons = getArguments().getParcelable("commons");
            this.isPushed = getArguments().getBoolean("isPushed", false);
            this.navigationBackText = getArguments().getString("navigation_back_text");
            this.index = getArguments().getInt("index", -1);
            // An index outside the manager's list leaves dataSource null, so getItem returns null
            // for every position and both step buttons end up disabled.
            if (this.index != -1 && NetworkResourceManager.getInstance().analizedTimelineDataSource.size() > index) {
                this.analizedTimelineDataSource = NetworkResourceManager.getInstance().analizedTimelineDataSource.get(this.index);
                this.dataSource = new ArrayList<Pair<String, List<DisasterTimelineItem>>>();
                for (Pair<String, List<DisasterTimelineItem>> e : this.analizedTimelineDataSource) {
                    List<DisasterTimelineItem> cache = new ArrayList<>(e.second);
                    this.dataSource.add(new Pair<String, List<DisasterTimelineItem>>(e.first, cache));
                }
            }

            this.position = getArguments().getInt("position", -1);
        }

        // Every setup method below searches this inherited view field for its navigation and
        // list_layout children.
        this.view = inflater.inflate(R.layout.commons_detail_fragment, null);
        // Returning false lets the touch continue to child views after focus moves to the root.
        this.view.setOnTouchListener((view, motionEvent) -> {
            CommonsDetailFragment.this.view.requestFocus();
            return false;
        });

        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Content is rebuilt on every resume, so returning from a pushed page redraws the current
        // record.
        this.updateContent();
    }

    /**
     * setupNavigation must run first, because when position resolves to a timeline item it
     * replaces commons, and the branch below then renders that record.
     */
    private void updateContent() {
        this.setupNavigation();
        // Example: a category of "OitaInformation" always takes this branch, even if its body
        // contains a URL.
        if (this.commons != null && this.commons.getCommons_category() != null && this.commons.getCommons_category().equals("OitaInformation")) {
            this.composer = new KagawaInformationHTMLComposer(this.requireContext(), this.commons);
            this.setupOitaInformation();
        } else if (this.canUseWebView()) {
            this.setupWebView();
        } else {
            this.setupList();
            // Attachment downloads start at index 0 only in the list rendering, the one that shows
            // images through the adapter.
            this.fetchImage(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(this.listFragment != null){
            this.listFragment.onResume();
        }
        // Clears the pending push intent and allows the main activity to fetch the commons index
        // again once the detail leaves view.
        if (AppConfig.getInstance().getMainActivity() != null) {
            AppConfig.getInstance().getMainActivity().setGcmIntent(null);
            AppConfig.getInstance().getMainActivity().canFetchCommonsIndex = true;
        }
    }

    /**
     * Used after a composer translation to show the translated title in place of the record's own.
     */
    public void updateNavigationTitle(String title){
        LinearLayout ll = view.findViewById(R.id.navigation);
        TextView tv = ll.findViewById(R.id.title);
        tv.setText(title);
    }


    //--------------------------------- AmazingListView ---------------------------------//
    private void setupNavigation() {
        // Click listeners are set again on each call, replacing the earlier ones, so repeated
        // updateContent calls do not stack handlers.
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.navigation);

        // The title is read from the commons held when this method starts, and read again below
        // when commons is replaced.
        navigationTitleText = getString(R.string.commons_detail_initial_title_label);
        if (commons != null) navigationTitleText = commons.getPn_title();

        TextView tv = ll.findViewById(R.id.title);
        tv.setText(navigationTitleText);

        //Close
        Button closeButton = ll.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> {
            PushNotificationContent.getInstance().setData(null);
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });


        // Bounds are not checked here; the enabled state computed below keeps position inside the
        // grouping.
        Button go_up_button = ll.findViewById(R.id.go_up_button);
        go_up_button.setOnClickListener(view -> {
            --position;
            updateContent();
        });

        Button go_down_button = ll.findViewById(R.id.go_down_button);
        go_down_button.setOnClickListener(view -> {
            ++position;
            updateContent();
        });

        // Both buttons are re-enabled first, because an earlier call may have disabled one that
        // now has a neighbour.
        go_up_button = ll.findViewById(R.id.go_up_button);
        go_up_button.setEnabled(true);

        go_down_button = ll.findViewById(R.id.go_down_button);
        go_down_button.setEnabled(true);

        // Example: groups of sizes 2 and 3 with position 4 give prev at flat index 3, current at 4
        // and no next, so only the down button is disabled.
        DisasterTimelineItem prev = this.getItem(position - 1);
        this.current = this.getItem(position);
        DisasterTimelineItem next = this.getItem(position + 1);

        if (prev == null) {
            Button up = this.view.findViewById(R.id.go_up_button);
            up.setEnabled(false);
        }

        if (current != null) {
            // The argument record is discarded in favour of the record built from the timeline
            // node, and the title follows it.
            this.commons = NetworkResourceManager.commonsFromTimlineNode(current.getNode());
            if (commons != null) navigationTitleText = commons.getPn_title();
            tv.setText(navigationTitleText);
            DisasterTimeline disasterTimeline = current.getDisasterTimeline();
            if (null != disasterTimeline) {
                // The read flag is written between beginTransaction and commitTransaction, as
                // Realm requires for changes to managed objects.
                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();

                disasterTimeline.setRead(true);

                realm.commitTransaction();

            }
        }

        if (next == null) {
            Button down = this.view.findViewById(R.id.go_down_button);
            down.setEnabled(false);
        }
    }

    /**
     * Walks the groups in order, keeping in distance the flat index where each group starts.
     * Example: sizes [2,3] and position 3 skip group 0 (distance becomes 2), then return item 1 of
     * group 1. Returns null for a null dataSource, a negative position or one at or past the total
     * count.
     */
    private DisasterTimelineItem getItem(int position) {
        if (dataSource == null) return null;
        int distance = 0;
        for (int i = 0; i < dataSource.size(); ++i) {
            if (position >= distance && position < distance + dataSource.get(i).second.size()) {
                return dataSource.get(i).second.get(position - distance);
            }
            distance += dataSource.get(i).second.size();
        }
        return null;
    }
    //--------------------------------- AmazingListView ---------------------------------//

    private boolean canUseWebView() {
        // True only when at least one line of the detail body contains a match for extractURL's
        // pattern.
        if (this.commons == null) return false;

        String detailBody = this.commons.getDetail_body();
        boolean hasUrl = hasURL(detailBody);

        if (hasUrl) {
            return true;
        }

        return false;
    }

    private void setupWebView() {
        if (this.commons == null) {
            // An adapter is created in the web path too, because setupTranslationButton reads its
            // didTranslateCommons flag.
            this.adapter = new CommonsDetailAdapter(this, true);
        } else {
            this.adapter = new CommonsDetailAdapter(this, this.commons, true);
        }

        LinearLayout linearLayout = (LinearLayout) this.view.findViewById(R.id.list_layout);

        // Whichever content view the previous render added is removed, so repeated calls leave
        // exactly one view in list_layout.
        if (this.webView != null) {
            linearLayout.removeView(this.webView);
        }

        if (this.listView != null) {
            linearLayout.removeView(this.listView);
        }

        String string = htmlize(this.commons.getDetail_title(), this.commons.getDetail_body());
        Log.e(AppUtil.getTag(), string);
        // A fresh WebView is created on each render rather than reusing the old one.
        this.webView = new WebView(getActivity());
        this.webView.loadDataWithBaseURL("", string, "text/html", "UTF-8", "");

        linearLayout.addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        this.setupTranslationButton();
    }

    private void setupOitaInformation() {
        if (this.commons == null) return;

        this.adapter = new CommonsDetailAdapter(this, this.commons);

        LinearLayout linearLayout = (LinearLayout) this.view.findViewById(R.id.list_layout);

        if (this.webView != null) {
            linearLayout.removeView(this.webView);
        }

        if (this.listView != null) {
            linearLayout.removeView(this.listView);
        }

        // The composer returns a complete HTML document, unlike the htmlize path, which wraps the
        // body itself.
        String string = this.composer.compose();
        Log.e(AppUtil.getTag(), string);
        this.webView = new WebView(getActivity());
        this.webView.loadDataWithBaseURL("", string, "text/html", "UTF-8", "");

        linearLayout.addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        this.setupTranslationButton();
    }

    /**
     * Reuses the WebView added by setupOitaInformation, so it needs both webView and composer to
     * be set already; it is called after translation finishes.
     */
    private void reloadContent() {
        WebView wv = this.webView;
        wv.clearHistory();
        wv.loadDataWithBaseURL(null, composer.compose(), "text/html", "utf-8", null);
    }

    private void setupList() {
        if (this.commons == null) {
            this.adapter = new CommonsDetailAdapter(this);
        } else {
            this.adapter = new CommonsDetailAdapter(this, this.commons);
        }

        LinearLayout linearLayout = (LinearLayout) this.view.findViewById(R.id.list_layout);

        if (this.webView != null) {
            linearLayout.removeView(this.webView);
        }

        if (this.listView != null) {
            linearLayout.removeView(this.listView);
        }

        ColorDrawable d = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
        this.listView = new AmazingListView(getActivity());
        this.listView.setDivider(d);
        this.listView.setDividerHeight(1);
        this.listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, this.listView, false));
        this.listView.setItemsCanFocus(true);
        this.listView.setAdapter(this.adapter);

        linearLayout.addView(this.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Without a record the adapter is attached but not reloaded.
        if (this.commons != null) {
            this.adapter.reloadData();
        }

        this.setupTranslationButton();
    }

    /**
     * Japanese shows the up/down buttons and their spacers and hides translate; other languages do
     * the reverse. The label reads "undo" when the composer (Oita) or the adapter (other records)
     * reports a finished translation, and "do" otherwise.
     */
    public void setupTranslationButton() {
        View navigation = this.view.findViewById(R.id.navigation);
        if (AppUtil.isJapanese()) {
            Button go_up_button = navigation.findViewById(R.id.go_up_button);
            go_up_button.setVisibility(View.VISIBLE);
            Space spacer1 = navigation.findViewById(R.id.spacer1);
            spacer1.setVisibility(View.VISIBLE);

            Button go_down_button = navigation.findViewById(R.id.go_down_button);
            go_down_button.setVisibility(View.VISIBLE);
            Space spacer2 = navigation.findViewById(R.id.spacer2);
            spacer2.setVisibility(View.VISIBLE);

            Button button = navigation.findViewById(R.id.translate_button);
            button.setVisibility(View.GONE);
        } else {
            Button go_up_button = navigation.findViewById(R.id.go_up_button);
            go_up_button.setVisibility(View.GONE);
            Space spacer1 = navigation.findViewById(R.id.spacer1);
            spacer1.setVisibility(View.GONE);

            Button go_down_button = navigation.findViewById(R.id.go_down_button);
            go_down_button.setVisibility(View.GONE);
            Space spacer2 = navigation.findViewById(R.id.spacer2);
            spacer2.setVisibility(View.GONE);

            Button button = navigation.findViewById(R.id.translate_button);
            button.setVisibility(View.VISIBLE);

            Button button2 = navigation.findViewById(R.id.translate_button);
            button2.setText(getString(R.string.translate_do_button));

            if (this.commons != null && "OitaInformation".equals(this.commons.getCommons_category()) && this.composer != null && this.composer.didTranslate()) {
                Button button3 = navigation.findViewById(R.id.translate_button);
                button3.setText(getString(R.string.translate_undo_button));
            } else if (this.adapter.didTranslateCommons) {
                Button button3 = navigation.findViewById(R.id.translate_button);
                button3.setText(getString(R.string.translate_undo_button));
            }

            Button button3 = navigation.findViewById(R.id.translate_button);
            // For Oita records, translation runs asynchronously with the indicator shown. Its
            // callback hides the indicator and rebuilds the navigation. It then sets the
            // composer's title, which overrides the title setupNavigation just wrote, and reloads
            // the page. Other records hand the translation to the adapter.
            button3.setOnClickListener(v -> {
                if (this.commons != null && "OitaInformation".equals(this.commons.getCommons_category()) && this.composer != null) {
                    CommonsDetailFragment.this.presentIndicator();
                    this.composer.doTranslate(() -> {
                        CommonsDetailFragment.this.hideIndicator();
                        this.setupNavigation();
                        this.updateNavigationTitle(this.composer.title());
                        this.reloadContent();
                    });
                }
                else{
                    CommonsDetailFragment.this.adapter.doTranslation();
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////


    private void fetchImage(final int index) {
        // Downloads run one at a time in list order: each result, success or failure, starts the
        // next index. Example: three attachments fetch 0, 1 and 2, then index 3 is past the last
        // one and the chain stops. Each success stores the bitmap and reloads the adapter.
        if (this.commons == null || this.commons.getAttachments() == null || this.commons.getAttachments().size() <= 0) return;

        if (index > this.commons.getAttachments().size() - 1) return;

        final Attachment attachment = this.commons.getAttachments().get(index);
        Log.e(AppUtil.getTag(), attachment.getUrl());
        this.fetch(attachment.getUrl(), new NetFragment.BitmapListener() {
            @Override
            public void onSucceeded(Bitmap bitmap) {
                CommonsDetailFragment.this.images.put(attachment.getUrl(), bitmap);
                CommonsDetailFragment.this.adapter.reloadData();
                CommonsDetailFragment.this.fetchImage(index + 1);
            }

            @Override
            public void onFailed(Exception exception) {
                CommonsDetailFragment.this.fetchImage(index + 1);
            }
        });
    }

    /**
     * Returns the fragment's own map, not a copy.
     */
    public HashMap<String, Bitmap> getImages() {
        return this.images;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void presentWeb(String url) {
        // A detail shown as a modal (from a timeline row, a push or a map label) has no container
        // to push into: its links open in the in-app browser, as its header's pages do.
        if (!(CommonsDetailFragment.this.getParentFragment() instanceof BaseContainerFragment)) {
            ((MainActivity) this.requireActivity()).presentKihokuWebBrowser(url);
            return;
        }
        // Inside a container, a BrowserFragment is pushed, with this record's title as its back
        // text.
        Bundle bundle = new Bundle();
        bundle.putString("url_string", url);
        bundle.putString("navigation_back_text", this.navigationTitleText);
        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArguments(bundle);
        BaseContainerFragment parentFragment = (BaseContainerFragment) CommonsDetailFragment.this.getParentFragment();
        parentFragment.pushFragment(browserFragment, true);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void playNetMp3(Button button, CommonsDetailItem item) {
        playingItem = item;
        this.setPlayingButton(button);
        this.playNetMp3(item.getUrl());
    }

    /**
     * After stopping, the button is rebound so the next tap stops any playback and starts this
     * same item again.
     */
    public void stop(final Button button, final CommonsDetailItem item) {
        super.stop();

        button.setOnClickListener(view -> {
            stop();
            playNetMp3(button, item);
        });
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static List<String> lines(String string) {
        // String.split drops trailing empty strings, so trailing blank lines produce no entries.
        return Arrays.asList(string.split("\n"));
    }

    private static boolean hasURL(String string) {
        for (String line : lines(string)) {
            List<String> urls = extractURL(line);
            if (urls.size() > 0) {
                return true;
            }
        }

        return false;
    }

    private static List<String> extractURL(String input) {
        List<String> result = new ArrayList<String>();
        String regex = "((https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+))";

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            result.add(input.substring(matcher.start(0), matcher.end(0)));
        }

        return result;
    }

    /**
     * Newlines become <br />, and the result is parsed as HTML. Linkify.ALL adds link spans for
     * web URLs, emails, phone numbers and map addresses, and Html.toHtml writes the spans back as
     * markup. The title is inserted unescaped into both <title> and <h1>.
     */
    public static String htmlize(String title, String detailBody) {
        SpannableString string;
        string = new SpannableString(Html.fromHtml(ln2br(detailBody)));
        Linkify.addLinks(string, Linkify.ALL);

        String html = "";

        html = htmlStartWithTitle(title);
        html += "<body>";
        html += "<h1>" + title + "</h1>";
        html += "<p>";
        html += Html.toHtml(string);
        html += "</p>";
        html += "</body>";
        html += htmlEnd();

        return html;
    }

    private static String htmlStartWithTitle(String title) {
        // Locale.US fixes the formatting locale; the only substitution is the title in %s.
        String string = String.format(Locale.US, "<!doctype html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><title>%s</title><style type=\"text/css\"> html,body { padding:0; margin: 0; } p { padding:8px; } h1 { font-size: medium; font-weight: bold; background: #f6f6f6; border-top: 1px solid #da9000; padding:4px; margin: 0; } </style></head>", title);
        return string;
    }

    private static String htmlEnd() {
        return "</html>";
    }

    /**
     * Example: "a\nb" becomes "a<br />b<br />", with a break after every line, including the last.
     */
    private static String ln2br(String string) {
        String result = "";
        for (String line : lines(string)) {
            result += line + "<br />";
        }
        return result;
    }

    public WebView getWebView() {
        return this.webView;
    }

    public void setListFragment(OitaTimelineListFragment listFragment) {
        this.listFragment = listFragment;
    }
}
