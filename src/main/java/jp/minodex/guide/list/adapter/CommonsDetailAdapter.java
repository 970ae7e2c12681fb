/*
 * Turns one Commons record into the rows of a detail list, or into one HTML page when a WebView is
 * in use, and switches that content between the Japanese original and a machine translation.
 * reloadData is the single refresh point: it picks the WebView path (generateHtmlForWebView then
 * notifyHtmlChangedForWebView) or the list path (generateDataSource then notifyDataSetChanged).
 * doTranslation flips didTranslateCommons, fetching and caching the translated strings on first
 * use, and then calls reloadData. getAmazingView reads the items built by generateDataSource and
 * the shared translation state to fill each recycled cell.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.fragment.NetFragment;
import jp.minodex.core.json.commons.Attachment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.list.item.CommonsDetailItem;
import jp.minodex.oita.fragment.WaterLevelHistoryDetailFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class CommonsDetailAdapter extends CoreAdapter {
    /**
     * The record shown; generateDataSource does nothing while it is null, and the WebView path
     * reads it without a check.
     */
    private Commons commons;
    /**
     * Last HTML built by generateHtmlForWebView and then loaded by notifyHtmlChangedForWebView; it
     * is only meaningful between those two calls.
     */
    private String html;
    /**
     * Chooses the WebView path in reloadData; it takes effect only if the hosting fragment also
     * returns a non-null WebView.
     */
    private boolean isWebView = false;
    /**
     * True while translated text should be shown. Every reader pairs it with a size check on
     * stringsForTranslatedCommons before indexing.
     */
    public boolean didTranslateCommons;
    /**
     * Translation result, kept after the first success so later toggles reuse it. The code reads
     * index 0 as the section title, 1 as the subtitle, 2 as the body and 3 as the navigation
     * title.
     */
    private List<String> stringsForTranslatedCommons;

    /**
     * Leaves commons null, so the list stays empty until a record is supplied.
     */
    public CommonsDetailAdapter(final Fragment fragment) {
        super(fragment);
    }

    /**
     * Sets the record after the base setup; isWebView keeps its default of false.
     */
    public CommonsDetailAdapter(final Fragment fragment, final Commons inCommons) {
        this(fragment);
        commons = inCommons;
    }

    /**
     * Builds a WebView-mode adapter with no record yet.
     */
    public CommonsDetailAdapter(final Fragment fragment, boolean isWebView) {
        super(fragment);
        this.isWebView = isWebView;
    }

    /**
     * Sets both the record and the WebView flag, so reloadData can take the HTML path at once.
     */
    public CommonsDetailAdapter(final Fragment fragment, final Commons inCommons, boolean isWebView) {
        this(fragment);
        commons = inCommons;
        this.isWebView = isWebView;
    }

    /**
     * Both fragment types have their translation button refreshed and their loading indicator
     * hidden first. This is how the indicator shown by doTranslation is cleared after success,
     * failure or a toggle.
     */
    public void reloadData() {
        if (fragment instanceof CommonsDetailFragment) {
            ((CommonsDetailFragment)fragment).setupTranslationButton();
            ((CommonsDetailFragment)fragment).hideIndicator();

            // Returns early so the list data is not rebuilt when the page is rendered as HTML.
            if (isWebView && ((CommonsDetailFragment)fragment).getWebView() != null) {
                generateHtmlForWebView();
                notifyHtmlChangedForWebView();
                return;
            }
        }
        // Same handling for the water-level history screen; a fragment of neither type falls
        // straight through to the list path.
        if (fragment instanceof WaterLevelHistoryDetailFragment) {
            ((WaterLevelHistoryDetailFragment)fragment).setupTranslationButton();
            ((WaterLevelHistoryDetailFragment)fragment).hideIndicator();

            if (isWebView && ((WaterLevelHistoryDetailFragment)fragment).getWebView() != null) {
                generateHtmlForWebView();
                notifyHtmlChangedForWebView();
                return;
            }
        }
        Log.e(TAG, "reloadData: " + stringsForTranslatedCommons);
        // Rebuilds all rows before the notify, so the list always reflects the current translation
        // state.
        generateDataSource();
        notifyDataSetChanged();
    }

    private void generateHtmlForWebView() {
        // Starts from the original title and body, so the page falls back to Japanese when there
        // is no usable translation.
        html = CommonsDetailFragment.htmlize(commons.getDetail_title(), commons.getDetail_body());

        // Needs at least three strings because index 2 holds the body; a two-element result leaves
        // the original page in place.
        if (didTranslateCommons && stringsForTranslatedCommons.size() > 2) {
            html = CommonsDetailFragment.htmlize(stringsForTranslatedCommons.get(0), stringsForTranslatedCommons.get(2));
        }
        Log.e(TAG, "generateHtmlForWebView: " + html);
    }

    private void notifyHtmlChangedForWebView() {
        // The water-level screen is checked first; any other fragment is cast to
        // CommonsDetailFragment. reloadData only calls this after a null check on the WebView.
        if (fragment instanceof WaterLevelHistoryDetailFragment) {
            ((WaterLevelHistoryDetailFragment)fragment).getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            return;
        }
        ((CommonsDetailFragment)fragment).getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    private void generateDataSource() {
        // Cleared first so repeated reloads never stack sections. If an exception is thrown later,
        // the list stays empty because the pair is only added at the end.
        dataSource.clear();

        if (commons != null) {
            try{
                List<CommonsDetailItem> items = new ArrayList<>();
                String commonsCategory = commons.getCommons_category();
                int level;

                // A missing or empty feed level becomes 100. A non-numeric one throws
                // NumberFormatException, which the catch below logs.
                if (commons.getFeed_level() != null && commons.getFeed_level().length() > 0) {
                    level = Integer.valueOf(commons.getFeed_level());
                } else {
                    level = 100;
                }



                /**
                 * 避難指示の記事の先頭に
                 * ヘッダーを生成する。
                 */
                if (commonsCategory != null && commonsCategory.equals("EvacuationOrder")) {

                    // Only levels 101 to 499, or exactly 600, get the warning header. For example,
                    // "300" gives a header, while "500", "100" and an empty value (which becomes
                    // 100) do not.
                    if ((level > 100 && level < 500) || level == 600) {
                        CommonsDetailItem header = new CommonsDetailItem();
                        header.setType(CommonsDetailItem.Type.EVACUATION_HEADER);
                        header.setLevel(String.valueOf(level));
                        header.setCategory(commons.getCommons_category());
                        items.add(header);
                    }
                }

                // Tsunami forecasts always get a header, with no level check.
                if (commonsCategory != null && commonsCategory.equals("TsunamiForecast")) {
                    CommonsDetailItem header = new CommonsDetailItem();
                    header.setType(CommonsDetailItem.Type.TSUNAMI_HEADER);
                    header.setCategory(commons.getCommons_category());
                    items.add(header);
                }

                // First pass over attachments picks out only .mp3 files, so the sound buttons sit
                // above the content. Image files are added by the second pass further down.
                if (commons.getAttachments() != null && commons.getAttachments().size() > 0) {
                    for (Attachment item : commons.getAttachments()) {
                        CommonsDetailItem.Type type = CommonsDetailItem.Type.UNKNOWN;
                        CommonsDetailItem element = new CommonsDetailItem();
                        element.setUrl(item.getUrl());
                        // Matching is by case-sensitive URL suffix. A null URL would throw here
                        // and empty the whole section.
                        if (item.getUrl().endsWith(".mp3")) {
                            type = CommonsDetailItem.Type.ATTACHMENT_SOUND;
                        }
                        // Attachments of any other extension are skipped in this pass.
                        if (type != CommonsDetailItem.Type.UNKNOWN){
                            element.setType(type);
                            items.add(element);
                        }
                    }
                }

                CommonsDetailItem content = new CommonsDetailItem();
                content.setType(CommonsDetailItem.Type.CONTENT);
                content.setSubtitle(commons.getDetail_subtitle());
                content.setBody(commons.getDetail_body());
                // The content row is styled as a JMX item for real JMX records and also for
                // water-level history records.
                content.setJMX(commons.isJMX() || commons.isOitaWaterLevelHistory());
                content.setLevel(commons.getFeed_level());
                content.setCategory(commons.getCommons_category());

                // Water-level records use a private category marker, which getAmazingView checks
                // to enlarge the title.
                if (commons.getOita_waterlevel_observatory() != null) {
                    content.setCategory("_oita_waterlevel");
                    content.setLevel(commons.getFeed_level());
                }

                items.add(content);


                //水位情報の記事の場合は、末尾にヘッダーを再度表示する。
                if (commons.getOita_waterlevel_observatory() != null) {
                    // The footer reuses the evacuation header layout but hides the warning text,
                    // showing only the action buttons.
                    CommonsDetailItem footer = new CommonsDetailItem();
                    footer.setType(CommonsDetailItem.Type.OITA_WATERLEVEL_FOOTER);
                    footer.setCategory("_oita_waterlevel");
                    footer.setLevel(commons.getFeed_level());
                    items.add(footer);
                }

                // A link row is added only for a non-empty detail URL; tapping it is handled by
                // selectedAtPosition.
                if (commons.getDetail_url() != null && commons.getDetail_url().length() > 0) {
                    CommonsDetailItem link = new CommonsDetailItem();
                    link.setType(CommonsDetailItem.Type.LINK);
                    link.setUrl(commons.getDetail_url());
                    items.add(link);
                }

                if (commons.getAttachments() != null && commons.getAttachments().size() > 0) {
                    for (Attachment item : commons.getAttachments()) {
                        CommonsDetailItem.Type type = CommonsDetailItem.Type.UNKNOWN;
                        CommonsDetailItem element = new CommonsDetailItem();
                        element.setUrl(item.getUrl());
                        // Second pass adds .jpeg, .jpg and .png attachments as image rows after
                        // the content and link rows.
                        if (item.getUrl().endsWith(".jpeg") || item.getUrl().endsWith(".jpg") || item.getUrl().endsWith(".png")) {
                            type = CommonsDetailItem.Type.ATTACHMENT_IMAGE;
                        }
                        if (type != CommonsDetailItem.Type.UNKNOWN){
                            element.setType(type);
                            items.add(element);
                        }
                    }
                }
                // One section is built per record, keyed by its title. When translated, index 0 of
                // the cached list replaces the original title.
                Pair pair = new Pair(didTranslateCommons ? stringsForTranslatedCommons.get(0) : commons.getDetail_title(), items);
                dataSource.add(pair);
            } catch (Exception e) {
                Log.e(TAG, "generateDataSource: ", e);
            }
        }
    }

    /**
     * The indicator is shown first and then hidden by reloadData on every branch, including the
     * asynchronous ones.
     */
    public void doTranslation() {
        ((NetFragment)fragment).presentIndicator();
        // Turning translation off only clears the flag and restores the saved navigation title;
        // the cached strings are kept for the next toggle.
        if (didTranslateCommons) {
            didTranslateCommons = false;
            if (fragment instanceof CommonsDetailFragment) {
                ((CommonsDetailFragment)fragment).updateNavigationTitle(((CommonsDetailFragment)fragment).navigationTitleText);
            }
            reloadData();
        } else {
            // With a cached result, the switch back to translated text is immediate and makes no
            // network call.
            if (stringsForTranslatedCommons != null) {
                // すでに生成された翻訳があればそれを返す
                didTranslateCommons = true;
                if (stringsForTranslatedCommons.size() > 3 && fragment instanceof CommonsDetailFragment) {
                    ((CommonsDetailFragment)fragment).updateNavigationTitle(stringsForTranslatedCommons.get(3));
                }
                reloadData();
            } else {
                // Asks for the record's translate sources to go from "ja" to the app's chosen
                // language. The callbacks post to the handler so the view work runs through it.
                Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
                    @Override
                    public void onSucceeded(List<String> list) {
                        // The flag and the cache are set inside the callback before posting, so
                        // the posted reloadData sees them.
                        didTranslateCommons = true;
                        stringsForTranslatedCommons = list;
                        handler.post(()-> {
                                    if (stringsForTranslatedCommons.size() > 3 && fragment instanceof CommonsDetailFragment) {
                                        ((CommonsDetailFragment)fragment).updateNavigationTitle(stringsForTranslatedCommons.get(3));
                                    }
                                    reloadData();
                                }
                        );
                    }

                    @Override
                    public void onFailed(Exception e) {
                        Log.e(AppUtil.getTag(), "onFailed: ", e);
                        // On failure the flag stays false. The toast and the reload both still
                        // run, and the reload hides the indicator.
                        didTranslateCommons = false;
                        handler.post(()-> {
                            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.translation_failure), Toast.LENGTH_LONG).show();
                            reloadData();
                        });
                    }
                }, commons.getTranslateSources(), "ja", AppUtil.getMSTextTranslateLanguage(), false);

            }
        }

    }


    /**
     * Colour 0 is fully transparent in ARGB, so the pinned header is drawn invisible.
     */
    @Override
    public void configurePinnedHeader(View v, int position, int alpha) {
        TextView headerView = (TextView) v;
        headerView.setBackgroundColor(0);
        headerView.setTextColor(0);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        // getItem is expected to return a CommonsDetailItem from the current dataSource section;
        // null items get no type-specific setup.
        CommonsDetailItem item = (CommonsDetailItem) getItem(position);
        View cellView;

        // A recycled cell is reused when one is given; otherwise a new one is inflated without a
        // parent.
        if (convertView == null)
            cellView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_commons_detail, null);
        else
            cellView =  convertView;

        // Resets every optional part to hidden and default styling. Without this, a reused cell
        // would keep views and text sizes from the row it last showed.
        initializeCell(cellView);

        if (item != null) {

            // For an evacuation header, the normal content view is hidden and replaced by the
            // header layout and its three buttons.
            if (item.getType() == CommonsDetailItem.Type.EVACUATION_HEADER) {
                cellView.findViewById(R.id.content_view).setVisibility(View.GONE);
                ((LinearLayout)cellView.findViewById(R.id.evacuation_header)).setVisibility(View.VISIBLE);

                TextView warningText = cellView.findViewById(R.id.wraning_text);
                warningText.setBackgroundResource(getEvacuationOrderBackgroundResourceID(item));
                warningText.setText(getEvacuationOrderText(item));

                ((ImageButton)cellView.findViewById(R.id.my_timeline_button)).setOnClickListener(v -> {
                    // The UUID is fetched before the timeline URL is built. The browser is then
                    // opened via the handler after the fetch completes.
                    NetworkResourceManager.getInstance().fetchUUID(() -> {
                        handler.post(()->{
                            String url = URLStringFactory.URLForMyTimeline();
                            // Levels 200, 400 and 600 open an action page for timeline levels 3, 4
                            // and 5. Any other level, for example 300, opens the plain timeline
                            // page.
                            Integer level = getMyTimelineLevel(item);
                            if (level !=null) {
                                url = URLStringFactory.URLForMyTimelineAction(level);
                            }
                            Bundle args = new Bundle();
                            args.putString("href", url);
                            ((MainActivity)fragment.requireActivity()).presentKihokuWebBrowser(args);
                        });
                    });
                });

                ((ImageButton)cellView.findViewById(R.id.item_button)).setOnClickListener(v -> {
                    NetworkResourceManager.getInstance().fetchUUID(() -> {
                        handler.post(()->{
                            String url = URLStringFactory.URLForMyTimelineEquipmentItems();
                            Bundle args = new Bundle();
                            args.putString("href", url);
                            ((MainActivity)fragment.requireActivity()).presentKihokuWebBrowser(args);
                        });
                    });
                });

                ((ImageButton)cellView.findViewById(R.id.shelter_button)).setOnClickListener(v -> {
                    ((MainActivity)fragment.getActivity()).presentHomeFragment(HomeFragment.InitialActionMode.HAZARD_SELECTOR);
                });
            }

            // The tsunami header has one tap target, which opens the home screen in
            // tsunami-forecast mode.
            if (item.getType() == CommonsDetailItem.Type.TSUNAMI_HEADER) {
                cellView.findViewById(R.id.content_view).setVisibility(View.GONE);
                ((LinearLayout)cellView.findViewById(R.id.tsunami_header)).setVisibility(View.VISIBLE);


                LinearLayout searchLayout = cellView.findViewById(R.id.search_layout);

                searchLayout.setOnClickListener(v -> {
                    ((MainActivity)fragment.getActivity()).presentHomeFragment(HomeFragment.InitialActionMode.TSUNAMI_FORCAST);
                });
            }


            if (item.getType() == CommonsDetailItem.Type.CONTENT) {
                TextView title = (TextView)cellView.findViewById(androidx.media.R.id.title);
                title.setVisibility(View.VISIBLE);
                title.setText(item.getSubtitle());
                title.setTextColor(fragment.getResources().getColor(R.color.black));
                // JMX text is drawn red except in tsunami forecasts. The color set just above is
                // the default for every other case.
                if (item.isJMX() && !"TsunamiForecast".equals(item.getCategory())) {
                    title.setTextColor(fragment.getResources().getColor(R.color.kihoku_red_color));
                    if (item.getCategory() != null
                            && item.getCategory().equals("_oita_waterlevel")) {
                        // The size is read back in pixels and multiplied by 1.25; for example,
                        // 16sp at density 2 is 32px, which becomes 40px. initializeCell resets it
                        // to 16sp first, so the factor does not compound on reuse.
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * 1.25f);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) title.getLayoutParams();
                        // These margins are in pixels and keep the original start and end margins.
                        layoutParams.setMargins(layoutParams.getMarginStart(), 16, layoutParams.getMarginEnd(), 32);
                        title.setLayoutParams(layoutParams);
                    }
                }
                TextView description = (TextView)cellView.findViewById(R.id.description);
                description.setVisibility(View.VISIBLE);
                description.setText(item.getBody());

                // These override the texts set just above whenever a large enough translation
                // exists. Index 1 is needed for the subtitle and index 2 for the body.
                title.setText(didTranslateCommons && stringsForTranslatedCommons.size() > 1 ? stringsForTranslatedCommons.get(1) : item.getSubtitle());
                description.setText(didTranslateCommons && stringsForTranslatedCommons.size() > 2 ? stringsForTranslatedCommons.get(2) : item.getBody());

                // A two-element translation has no separate subtitle, so the title is blanked and
                // index 1 is shown as the body.
                if (didTranslateCommons && stringsForTranslatedCommons.size() == 2) {
                    title.setText("");
                    description.setText(stringsForTranslatedCommons.get(1));
                }
            }

            // The water-level footer uses the evacuation header layout and its buttons but hides
            // the warning text. Its level decides the timeline link in the same way.
            if (item.getType() == CommonsDetailItem.Type.OITA_WATERLEVEL_FOOTER) {
                cellView.findViewById(R.id.content_view).setVisibility(View.GONE);
                ((LinearLayout)cellView.findViewById(R.id.evacuation_header)).setVisibility(View.VISIBLE);

                TextView warningText = cellView.findViewById(R.id.wraning_text);
                warningText.setVisibility(View.GONE);

                ((ImageButton)cellView.findViewById(R.id.my_timeline_button)).setOnClickListener(v -> {
                    NetworkResourceManager.getInstance().fetchUUID(() -> {
                        handler.post(()->{
                            String url = URLStringFactory.URLForMyTimeline();
                            Integer level = getMyTimelineLevel(item);
                            if (level !=null) {
                                url = URLStringFactory.URLForMyTimelineAction(level);
                            }
                            Bundle args = new Bundle();
                            args.putString("href", url);
                            ((MainActivity)fragment.requireActivity()).presentKihokuWebBrowser(args);
                        });
                    });
                });

                ((ImageButton)cellView.findViewById(R.id.item_button)).setOnClickListener(v -> {
                    NetworkResourceManager.getInstance().fetchUUID(() -> {
                        handler.post(()->{
                            String url = URLStringFactory.URLForMyTimelineEquipmentItems();
                            Bundle args = new Bundle();
                            args.putString("href", url);
                            ((MainActivity)fragment.requireActivity()).presentKihokuWebBrowser(args);
                        });
                    });
                });

                ((ImageButton)cellView.findViewById(R.id.shelter_button)).setOnClickListener(v -> {
                    ((MainActivity)fragment.getActivity()).presentHomeFragment(HomeFragment.InitialActionMode.HAZARD_SELECTOR);
                });
            }

            if (item.getType() == CommonsDetailItem.Type.LINK) {
                // Only link rows get the tappable cell background; initializeCell resets the
                // others to plain white.
                cellView.findViewById(R.id.content_view).setBackgroundResource(R.drawable.table_cell_view);

                TextView title = (TextView)cellView.findViewById(androidx.media.R.id.title);
                title.setVisibility(View.VISIBLE);
                title.setTextColor(fragment.getActivity().getResources().getColor(R.color.blue));
                title.setText(item.getUrl());
                ImageView  indicator = (ImageView)cellView.findViewById(R.id.accessory_disclosure_indicator);
                indicator.setVisibility(View.VISIBLE);
            }

            // Images come from the fragment's URL-keyed map. If the image is not in the map yet,
            // the row stays blank until a later reload.
            if (item.getType() == CommonsDetailItem.Type.ATTACHMENT_IMAGE) {
                HashMap<String,Bitmap> imageMap = ((CommonsDetailFragment)fragment).getImages();
                if (imageMap.containsKey(item.getUrl())) {
                    Bitmap image = imageMap.get(item.getUrl());
                    ImageView  imageView = (ImageView)cellView.findViewById(androidx.preference.R.id.image);
                    imageView.setImageBitmap(image);
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            if (item.getType() == CommonsDetailItem.Type.ATTACHMENT_SOUND) {
                Uri.parse(item.getUrl());
                final String buttonText = fragment.getString(R.string.title_commons_audio_play);
                // Each bind sets a new click listener. The listener stops any current playback
                // before starting this item's MP3 through the fragment.
                Button button = (Button)cellView.findViewById(R.id.audioButton);
                button.setText(buttonText);
                button.setVisibility(View.VISIBLE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((CommonsDetailFragment)fragment).stop(button, item);
                        ((CommonsDetailFragment)fragment).playNetMp3(button, item);
                    }
                });
            }

        }

        // The listener reads the position from the cell's tag. The tag is set below on every bind,
        // so recycled cells report the current row.
        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((Integer) v.getTag());
            }
        });

        cellView.setTag(position);


        return  cellView;
    }

    /**
     * 避難指示のヘッダーの背景を取得する。
     */
    private int getEvacuationOrderBackgroundResourceID(CommonsDetailItem item) {
        // The 200 frame is the default; 300, 400 and 600 each have their own frame. For example,
        // level 450 falls through to the 200 frame.
        String res = Integer.valueOf(item.getLevel()).intValue() == 300 ? "kihoku_commons_evacuation_order_300_frame" : "kihoku_commons_evacuation_order_200_frame";
        res = Integer.valueOf(item.getLevel()).intValue() == 400 ? "kihoku_commons_evacuation_order_400_frame" : res;
        res = Integer.valueOf(item.getLevel()).intValue() == 600 ? "kihoku_commons_evacuation_order_600_frame" : res;
        // The drawable is looked up by name at runtime. getIdentifier returns 0 when no drawable
        // has that name.
        return  fragment.getResources().getIdentifier(res, "drawable", fragment.getActivity().getPackageName());
    }

    /**
     * 避難指示のテキストを取得する。
     */
    private SpannableStringBuilder getEvacuationOrderText(CommonsDetailItem item) {
        // The 200 message is the default. Levels 300 and 400 share the 400 message, and 600 has
        // its own.
        String message =  fragment.getString(R.string.message_for_commons_detail_evacuation_order_200);
        message = Integer.valueOf(item.getLevel()).intValue() == 300 ?  fragment.getString(R.string.message_for_commons_detail_evacuation_order_400) : message;
        message = Integer.valueOf(item.getLevel()).intValue() == 400 ?  fragment.getString(R.string.message_for_commons_detail_evacuation_order_400) : message;
        message = Integer.valueOf(item.getLevel()).intValue() == 600 ?  fragment.getString(R.string.message_for_commons_detail_evacuation_order_600) : message;

        // The message must contain ")\n", or texts[1] throws. Only the text before the first
        // marker and the piece right after it are shown.
        String[] texts = message.split("\\)\n", 0);

        // The ")\n" removed by the split is added back, so the bold first line keeps its closing
        // parenthesis and line break.
        String message1 = texts[0] + ")\n";
        String message2 = texts[1];

        TextAppearanceSpan span1 = new TextAppearanceSpan(fragment.getContext(), R.style.WhiteBoldTextAppearance);
        TextAppearanceSpan span2 = new TextAppearanceSpan(fragment.getContext(), R.style.WhiteNormalTextAppearance);

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(message1);
        spannable.append(message2);
        // The first line is styled bold white and the rest plain white. The two spans meet at
        // message1.length() and do not overlap.
        spannable.setSpan(span1, 0, message1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(span2, message1.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * マイタイムラインの実行レベルを取得する
     */
    private Integer getMyTimelineLevel(CommonsDetailItem item) {
        // Maps feed levels to timeline levels: 200 to 3, 400 to 4 and 600 to 5. A non-numeric
        // level throws NumberFormatException, and a null level also throws.
        if (Integer.valueOf(item.getLevel()) == 200) return 3;
        if (Integer.valueOf(item.getLevel()) == 400) return 4;
        if (Integer.valueOf(item.getLevel()) == 600) return 5;
        return null;
    }

    private void selectedAtPosition(int position) {
        CommonsDetailItem item = (CommonsDetailItem)getItem(position);
        // Only link rows react to a tap; every other row type ignores it here.
        if (item!=null && item.getType() == CommonsDetailItem.Type.LINK) {
            ((CommonsDetailFragment)fragment).presentWeb(item.getUrl());
        }
    }

    /**
     * Puts each part of a cell in a known state before getAmazingView changes only what the
     * current row type needs. The defaults are a visible white content view, 16sp bold title, 14sp
     * plain description and every optional view hidden.
     */
    private void initializeCell(View cell) {
        View contentView = cell.findViewById(R.id.content_view);
        contentView.setBackgroundColor(fragment.getResources().getColor(R.color.white));
        contentView.setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView)cell.findViewById(androidx.preference.R.id.image);
        imageView.setVisibility(View.GONE);

        TextView title = (TextView)cell.findViewById(androidx.media.R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // The single-argument setTextSize uses sp, which undoes the pixel-based enlargement
        // applied to water-level titles.
        title.setTextSize(16.0f);
        title.setGravity(Gravity.LEFT);
        title.setVisibility(View.GONE);

        TextView description = (TextView)cell.findViewById(R.id.description);
        description.setTypeface(Typeface.DEFAULT);
        description.setTextSize(14.0f);
        description.setGravity(Gravity.LEFT);
        description.setVisibility(View.GONE);

        Button audioButton = (Button) cell.findViewById(R.id.audioButton);
        audioButton.setVisibility(View.GONE);

        ImageView  indicator = (ImageView)cell.findViewById(R.id.accessory_disclosure_indicator);
        indicator.setVisibility(View.GONE);

        LinearLayout evacuationHeader = (LinearLayout)cell.findViewById(R.id.evacuation_header);
        evacuationHeader.setVisibility(View.GONE);

        LinearLayout tsunamiHeader = (LinearLayout)cell.findViewById(R.id.tsunami_header);
        tsunamiHeader.setVisibility(View.GONE);
    }
}
