/*
 * Builds a scrolling legend screen from a plist asset whose path arrives in the fragment
 * arguments. onCreateView parses the asset into the plist field first, and then setupLayout and
 * setupNavigation both read that field, so parsing must come before either of them. When there are
 * no arguments or parsing fails, the field stays null: the list area stays as inflated and only
 * the right navigation button is set up. The plist root is an array of dicts in which "note" and
 * "list" entries become sections, and each "list" item is drawn by a row builder chosen by the
 * item's own "type". Row images are looked up as drawables by a name derived from the plist value.
 */
package jp.minodex.guide.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.regex.Pattern;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.talsaren.pref.bousai.R;

import org.apache.commons.lang3.StringUtils;

public class VolcanoLegendFragment extends BaseContainerFragment {
    /**
     * Root view inflated in onCreateView; setupLayout and setupNavigation find their child views
     * inside it, so it must be set before they run.
     */
    private View view;

    /**
     * Asset path relative to the asset root, the form AssetManager.open expects.
     */
    private String assetURL;
    /**
     * Parsed legend data, or null when no arguments were given or parsing threw.
     */
    private PList plist;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (this.getArguments() != null) {
            final String originURL = AppUtil.i18nAssetURL(getArguments().getString("asset_url"), getActivity());
            this.assetURL = Pattern.compile("file:///android_asset/").matcher(originURL).replaceAll("");
            this.parsePlist();
        }

        // Inflated with no parent; the fragment framework attaches the returned view itself.
        this.view = inflater.inflate(R.layout.volcano_legend_fragment, null);
        // Moves focus to the root on any touch; returning false leaves the touch to be handled
        // normally by the children and by scrolling.
        this.view.setOnTouchListener((final View v, final MotionEvent event) -> {
            view.requestFocus();
            return false; // Do not consume the event
        });

        // Build list items
        setupLayout();
        // Runs after setupLayout but does not depend on it; it needs only the inflated view and,
        // for the middle title, the plist.
        setupNavigation();
        return this.view;
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(final boolean isConnect) {
    }

    /**
     * Fills the inflated ScrollView with one vertical LinearLayout holding all sections.
     * onCreateView ignores the return value, so the effect that matters is adding the container to
     * the scroll view. With a null plist it returns a detached empty View and changes nothing.
     */
    private View setupLayout() {
        final Context context = getActivity();
        if (this.plist == null) {
            return new View(context);
        }

        final ScrollView scrollView = view.findViewById(R.id.scroll_view);
        // The casts assume the plist root is an array and each element is a dict; a differently
        // shaped file throws ClassCastException out of onCreateView.
        final Array rootArray = (Array) this.plist.getRootElement();
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.special_gray));
        // Each recognised root entry adds a spacer before its content. For example, a note
        // followed by a list of three items yields spacer, note title, note row, spacer and three
        // rows, then the closing spacer below. Entries of any other type add nothing.
        for (final PListObject listObject : rootArray) {
            final Dict dict = (Dict) listObject;
            final String key = dict.getConfiguration("type").getValue();

            if (key.equals("note")) {
                addSectionMarginToLayout(linearLayout);
                addNoteToLayout(linearLayout, dict);
                continue;
            } else if (key.equals("list")) {
                addSectionMarginToLayout(linearLayout);
                // Each item dict goes to addRowToLayout, which picks the row style by the item's
                // own "type".
                for (final PListObject listItemObject : dict.getConfigurationArray("items")) {
                    addRowToLayout(linearLayout, (Dict) listItemObject);
                }
            }
        }
        // Closing spacer, so the last section does not sit against the bottom edge.
        addSectionMarginToLayout(linearLayout);

        // A ScrollView may hold only one direct child, which is why every section goes into the
        // single linearLayout rather than straight into the scroll view.
        scrollView.addView(linearLayout);
        return scrollView;
    }

    /**
     * Adds an empty spacer view; in a vertical LinearLayout it spans the width, and its height
     * comes from the minimum of 88 pixels (not dp).
     */
    private void addSectionMarginToLayout(final LinearLayout linearLayout) {
        final View view = new View(linearLayout.getContext());
        view.setMinimumHeight(88);
        linearLayout.addView(view);
    }

    /**
     * Note section: the title is drawn on a transparent background so the gray container shows
     * through as a header, and below it a white row holds the description, inset 16 pixels on each
     * side.
     */
    private void addNoteToLayout(final LinearLayout linearLayout, final Dict dict) {
        final Context context = linearLayout.getContext();

        final TextView title = new TextView(context);
        final LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(titleLayoutParams);
        title.setText(dict.getConfiguration("title").getValue());
        title.setTextColor(context.getResources().getColor(R.color.black));
        title.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        linearLayout.addView(title);

        final LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

        final TextView description = new TextView(context);
        final LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descriptionLayoutParams.setMargins(16, 16, 16, 16);
        descriptionLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        description.setLayoutParams(descriptionLayoutParams);
        description.setText(dict.getConfiguration("description").getValue());
        description.setTextColor(context.getResources().getColor(R.color.black));
        description.setBackgroundColor(context.getResources().getColor(R.color.white));
        rowLayout.addView(description);

        linearLayout.addView(rowLayout);
    }

    /**
     * Picks the row builder by exact, case-sensitive match on the item's "type", and an
     * unrecognised type adds no row. The checks are separate ifs, but the values are distinct, so
     * at most one builder runs.
     */
    private void addRowToLayout(final LinearLayout linearLayout, final Dict dict) {
        final String type = dict.getConfiguration("type").getValue();

        if (type.equals("MountainTail")) {
            addMountainTailToLayout(linearLayout, dict);
        }

        if (type.equals("Proviso")) {
            addProvisoToLayout(linearLayout, dict);
        }

        if (type.equals("WalkOrForestRoad")) {
            addWalkOrForestRoadToLayout(linearLayout, dict);
        }

        if (type.equals("EvacuationArea")) {
            addEvacuationAreaToLayout(linearLayout, dict);
        }
    }

    /**
     * Row with an icon on the left and a bold 16sp title beside it, both vertically centred.
     * Margins are in pixels, while setTextSize with no unit is in sp.
     */
    private void addMountainTailToLayout(final LinearLayout linearLayout, final Dict dict) {
        final Context context = linearLayout.getContext();

        final LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

        final ImageView image = new ImageView(context);
        final LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageLayoutParams.setMargins(16, 16, 16, 16);
        imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        image.setLayoutParams(imageLayoutParams);
        final String imageName = sanitizePlistImageName(dict.getConfiguration("image").getValue());
        // getIdentifier finds the drawable by the sanitized name at run time and returns 0 when no
        // drawable has that name.
        final int imageID = getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        image.setImageResource(imageID);
        rowLayout.addView(image);

        final TextView title = new TextView(context);
        final LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.setMargins(16, 16, 16, 16);
        titleLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        title.setLayoutParams(titleLayoutParams);
        title.setText(dict.getConfiguration("title").getValue());
        title.setTextColor(context.getResources().getColor(R.color.black));
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setBackgroundColor(context.getResources().getColor(R.color.white));
        rowLayout.addView(title);

        linearLayout.addView(rowLayout);
    }

    /**
     * Row containing only the item's description, inset 16 pixels and vertically centred on white.
     */
    private void addProvisoToLayout(final LinearLayout linearLayout, final Dict dict) {
        final Context context = linearLayout.getContext();

        final LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

        final TextView description = new TextView(context);
        final LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descriptionLayoutParams.setMargins(16, 16, 16, 16);
        descriptionLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        description.setLayoutParams(descriptionLayoutParams);
        description.setText(dict.getConfiguration("description").getValue());
        description.setTextColor(context.getResources().getColor(R.color.black));
        description.setBackgroundColor(context.getResources().getColor(R.color.white));
        rowLayout.addView(description);

        linearLayout.addView(rowLayout);
    }

    /**
     * Uses the same icon-and-title row as MountainTail.
     */
    private void addWalkOrForestRoadToLayout(final LinearLayout linearLayout, final Dict dict) {
        this.addMountainTailToLayout(linearLayout, dict);
    }

    /**
     * Full-width row with an icon on the left and, to its right, a vertical block with a bold
     * title above a plain description.
     */
    private void addEvacuationAreaToLayout(final LinearLayout linearLayout, final Dict dict) {
        final Context context = linearLayout.getContext();

        final LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

        final ImageView image = new ImageView(context);
        final LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageLayoutParams.setMargins(16, 16, 16, 16);
        imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        image.setLayoutParams(imageLayoutParams);
        final String imageName = sanitizePlistImageName(dict.getConfiguration("image").getValue());
        final int imageID = getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        image.setImageResource(imageID);
        rowLayout.addView(image);

        // A nested vertical layout stacks the title and description while the outer horizontal row
        // keeps the icon beside them.
        final LinearLayout textLayout = new LinearLayout(context);
        final LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMargins(16, 16, 16, 16);
        textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        textLayout.setLayoutParams(textLayoutParams);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView title = new TextView(context);
        final LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(titleLayoutParams);
        title.setText(dict.getConfiguration("title").getValue());
        title.setTextColor(context.getResources().getColor(R.color.black));
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setBackgroundColor(context.getResources().getColor(R.color.white));
        textLayout.addView(title);

        final TextView description = new TextView(context);
        final LayoutParams descriptionLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        description.setLayoutParams(descriptionLayoutParams);
        description.setText(dict.getConfiguration("description").getValue());
        description.setTextColor(context.getResources().getColor(R.color.black));
        description.setBackgroundColor(context.getResources().getColor(R.color.white));
        textLayout.addView(description);

        rowLayout.addView(textLayout);
        linearLayout.addView(rowLayout);
    }

    /**
     * Configures the navigation bar inside the inflated view: the right button always gets its
     * label and a back action, while the middle title is filled only when a plist was loaded.
     */
    private void setupNavigation() {
        final LinearLayout navigationLayout = view.findViewById(jp.minodex.java.ui.R.id.navigation);
        // Right
        final View rightButtonView = navigationLayout.findViewById(R.id.right_button);
        final TextView rightButtonTitleView = rightButtonView.findViewById(androidx.media.R.id.title);
        rightButtonTitleView.setText(getString(R.string.volcano_legend_navigation_right_label));
        rightButtonTitleView.setTextColor(getResources().getColor(R.color.blue));
        // Hands back navigation to the main activity stored in AppConfig, which leaves this
        // screen.
        rightButtonView.setOnClickListener((final View v) -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });
        // Middle
        if (this.plist == null) {
            return;
        }
        final Array rootArray = (Array) this.plist.getRootElement();
        // The bar title comes from the first root entry, so the plist must begin with a dict that
        // has a "title" key.
        final Dict headDict = (Dict) rootArray.get(0);

        final View middleView = navigationLayout.findViewById(R.id.navigation_title);
        final TextView titleView = middleView.findViewById(androidx.media.R.id.title);
        titleView.setText(headDict.getConfiguration("title").getValue());
    }

    /**
     * Parses the asset at assetURL into plist. The handler is attached to the parser, fills as the
     * XML is read, and is read back after parse. Any exception, including a missing asset, is
     * logged and leaves plist null, so the layout and the title fall back as described above.
     */
    private void parsePlist() {
        final PListXMLHandler handler = new PListXMLHandler();
        final PListXMLParser parser = new PListXMLParser();
        parser.setHandler(handler);

        try {
            parser.parse(getActivity().getAssets().open(this.assetURL));
            this.plist = ((PListXMLHandler) parser.getHandler()).getPlist();
        } catch (final Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }

    /**
     * Turns a plist image name into a drawable resource name. Each uppercase letter after the
     * first character becomes an underscore plus its lowercase form, everything is lowercased, and
     * slashes are removed. For example, "MountainTail" gives "mountain_tail", and
     * "icons/EvacuationArea" becomes "icons/_evacuation_area" and then "icons_evacuation_area".
     * Null or empty input is returned unchanged.
     */
    private String sanitizePlistImageName(final String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return fileName;
        }
        // Convert CamelCase to snake_case
        final StringBuilder s = new StringBuilder(fileName.length() + fileName.length());
        // The builder capacity of twice the length covers the worst case, where every character
        // gains an underscore.
        for (int i = 0; i < fileName.length(); i++) {
            final char c = fileName.charAt(i);
            if (Character.isUpperCase(c)) {
                // No underscore is added before an uppercase first character, so a name never
                // starts with "_" from this step.
                s.append(s.length() == 0 ? "" : '_').append(Character.toLowerCase(c));
            } else {
                s.append(Character.toLowerCase(c));
            }
        }
        final String result = s.toString();
        // Slashes are dropped only after the conversion, so an underscore added after a slash
        // remains, as in the example above.
        final String replace = Pattern.compile("/").matcher(result).replaceAll("");
        Log.e(AppUtil.getTag(), "" + replace);
        return replace;
    }
}
