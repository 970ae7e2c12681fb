/*
 * Shows a sectioned list of links read from NetworkResourceManager, with a navigation button that
 * toggles translation of the links when the device language is not Japanese. On each resume it
 * sends an analytics event. Without a main activity or a network connection it calls setupOffline
 * and stops. Otherwise it shows the indicator and calls fetchLinks: the first callback rebuilds
 * the whole list on the main thread, and the second only refreshes the existing adapter. The
 * adapter reads the manager's shared fields linksDataSource, wrgeoDataSource and assetImages, so
 * the list reflects whatever those hold when setupList runs.
 */
package jp.minodex.oita.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.guide.fragment.TwitterFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OitaLinksFragment extends CoreFragment {

    private OitaLinksAdapter adapter;
    private AmazingListView listView;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.oita_links_fragment, null);
        // Created in onCreateView, which runs on the main thread, so the bound Handler lets the
        // network callbacks below touch views safely.
        this.handler = new Handler();
        this.setupNavigation();
        return view;
    }

    @Override
    public void onResume() {

        AppUtil.gaiSend(getActivity(),"リンク集");

        super.onResume();
        // Offline handling happens after super.onResume and skips the fetch entirely, so the list
        // is not rebuilt while offline.
        if(AppConfig.getInstance().getMainActivity() == null  || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            this.setupOffline();
            return;
        }

        this.presentIndicator();
        NetworkResourceManager.getInstance().fetchLinks(
                () -> {
                    this.handler.post(() -> {
                        this.hideIndicator();
                        this.setupList();
                    });
                },
                () -> {
                    // With no adapter, setupList has not run yet, so there is nothing to notify.
                    if(this.adapter == null) { return; }
                    this.handler.post(() -> this.adapter.reloadData());
                }
        );
    }

    private void setupNavigation() {
        LinearLayout layout = (LinearLayout) this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
        // The title TextView is nested inside the navigation_title view, so the lookup takes two
        // steps.
        TextView t = (TextView) layout.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title);
        t.setText(getString(R.string.oita_title_for_current_location_info));
        layout.findViewById(R.id.left_button).setVisibility(View.GONE);
        View view = layout.findViewById(R.id.right_button);
        // Japanese users get no translate button. Otherwise the label reads undo or do according
        // to didTranslateLinks, and doTranslate calls this method again so the label flips after
        // each toggle.
        if(AppUtil.isJapanese()) {
            view.setVisibility(View.GONE);
        } else {
            view.setOnClickListener(toView->doTranslate());
            t = (TextView) view.findViewById(androidx.media.R.id.title);
            t.setText(getString(R.string.translate_do_button));
            if(NetworkResourceManager.getInstance().didTranslateLinks) {
                t.setText(getString(R.string.translate_undo_button));
            }
        }
    }

    /**
     * Each call builds a new adapter, which copies the current sections out of linksDataSource in
     * its constructor, so new data only appears after this runs again.
     */
    public void setupList() {
        // アダプタの取得
        this.adapter = new OitaLinksAdapter(this);

        // 区切り線のセット
        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        LinearLayout ll = (LinearLayout) this.view.findViewById(R.id.list_layout);

        // Removing the previous list view keeps repeated calls (every resume, every translation)
        // from stacking several lists in list_layout.
        if(this.listView != null) {ll.removeView(this.listView);}
        this.listView = new AmazingListView(this.getActivity());
        this.listView.setDivider(divider);
        this.listView.setDividerHeight(1);

        this.listView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
        this.listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_blue, this.listView, false));

        this.listView.setItemsCanFocus(true);
        this.listView.setAdapter(adapter);    // アダプタのセット
        ll.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The callback also reruns setupNavigation, so the button label matches the new translation
     * state.
     */
    private void doTranslate() {
        try {
            this.presentIndicator();
            NetworkResourceManager.getInstance().doTranslateLinks(
                    () -> {
                        this.handler.post(() -> {
                            this.hideIndicator();
                            this.setupList();
                            this.setupNavigation();
                        });
                    }
            );
        }
        catch(Exception e) {
            // This only covers exceptions thrown while starting the request; it hides the
            // indicator so the screen is not left blocked.
            this.hideIndicator();
            Log.e(AppUtil.getTag(), "doTranslate: ", e);
        }
    }

    /**
     * dataSource holds one Pair per section, pairing a section title with that section's row
     * objects; CoreAdapter maps list positions onto these pairs.
     */
    private class OitaLinksAdapter extends CoreAdapter {

        public OitaLinksAdapter(Fragment fragment) {
            super(fragment);
            this.generateDataSource();
        }

        /**
         * This does not rebuild dataSource. It only rebinds the visible rows, for example to show
         * icons that have since arrived in assetImages.
         */
        public void reloadData() {
            this.notifyDataSetChanged();
        }

        /**
         * Sections are appended in the fixed order fixed, prefecture, local, each only when its
         * key exists. A single try block wraps all three, so an exception in one section drops the
         * sections after it.
         */
        private void generateDataSource() {
            JSONObject ds = NetworkResourceManager.getInstance().linksDataSource;
            Log.e(TAG, "generateDataSource: " + ds.toString());
            this.dataSource.clear();
            try {
                if(ds.has("fixed")) { this.generateFixedDataSource(); }
                if(ds.has("prefecture")) { this.generatePrefectureDataSource(); }
                if(ds.has("local")) { this.generateLocalDataSource(); }
            }
            catch (Exception e) {
                Log.e(TAG, "generateDataSource: ", e);
            }
        }

        /**
         * getJSONArray throws when the key does not hold an array, and the exception reaches
         * generateDataSource's catch.
         */
        private void generateSectionDataSource(String key, String sectionName) throws Exception {
            JSONObject ds = NetworkResourceManager.getInstance().linksDataSource;
            JSONArray a = ds.getJSONArray(key);
            List<JSONObject> ary = new ArrayList<>();
            for(Integer i=0; i<a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                ary.add(o);
            }
            Pair<String, List<JSONObject>> p = new Pair<>(sectionName, ary);
            this.dataSource.add(p);
        }

        private void generateFixedDataSource() throws Exception {
            // The literal title "null" marks a section without a visible header;
            // configurePinnedHeader checks for it.
            this.generateSectionDataSource("fixed", "null");
        }

        private void generatePrefectureDataSource() throws Exception {
            // The prefecture section is skipped, even when links exist, unless wrgeoDataSource
            // supplies a prefecture name to use as its header.
            if(NetworkResourceManager.getInstance().wrgeoDataSource == null
            || !NetworkResourceManager.getInstance().wrgeoDataSource.has("prefecture") ) { return; }

            this.generateSectionDataSource(
                    "prefecture",
                    NetworkResourceManager.getInstance().wrgeoDataSource.getString("prefecture")
            );
        }

        private void generateLocalDataSource() throws Exception {
            // Same rule as the prefecture section, with the city name as the header.
            if(NetworkResourceManager.getInstance().wrgeoDataSource == null
                    || !NetworkResourceManager.getInstance().wrgeoDataSource.has("city") ) { return; }

            this.generateSectionDataSource(
                    "local",
                    NetworkResourceManager.getInstance().wrgeoDataSource.getString("city")
            );
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            String[] sections = (String[]) getSections();
            int section = getSectionForPosition(position);
            String title = sections[section];
            TextView headerView = (TextView) header;
            if(title != null && !title.equals("null")){
                headerView.setText(title);
                headerView.setBackgroundDrawable(this.fragment.getActivity().getResources().getDrawable(R.drawable.table_section_view_blue));
                headerView.setPadding(8, 8, 0, 0);
                // Shifting alpha into the top byte gives black text at that opacity: 255 gives
                // 0xFF000000 (opaque), and 128 gives 0x80000000 (half transparent).
                headerView.setTextColor(alpha<<24);
            } else{
                // For the untitled fixed section, color 0 makes both background and text fully
                // transparent, so the pinned header is invisible.
                headerView.setBackgroundColor(0);
                headerView.setTextColor(0);
            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            JSONObject o = (JSONObject) this.getItem(position);
            // Recycled rows keep their inflated layout, so every field below must be reset on each
            // bind.
            if(convertView == null) {
                convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
            }

            if(o != null) {
                try {
                    View cv = convertView.findViewById(R.id.content_view);
                    TextView t = (TextView) cv.findViewById(androidx.media.R.id.title);
                    t.setText(o.getString("title"));
                    t = (TextView) convertView.findViewById(R.id.description);
                    t.setVisibility(View.GONE);

                    ImageView icon = cv.findViewById(androidx.preference.R.id.image);
                    // Clearing and hiding the icon first stops a recycled row from showing the
                    // previous row's image when this row has none.
                    icon.setImageBitmap(null);
                    icon.setVisibility(View.GONE);

                    // The icon is shown only when assetImages already holds a bitmap keyed by the
                    // row's icon_url. A row without icon_url throws in getString, and the catch
                    // logs it, leaving the title already set.
                    if(NetworkResourceManager.getInstance().assetImages != null
                    && NetworkResourceManager.getInstance().assetImages.containsKey(o.getString("icon_url"))) {
                        Bitmap thumbnail = NetworkResourceManager.getInstance().assetImages.get(o.getString("icon_url"));

                        ImageView image = cv.findViewById(androidx.preference.R.id.image);
                        image.setImageBitmap(marginAddToBitmap(thumbnail));
                        image.setVisibility(View.VISIBLE);
                    }
                }
                catch(Exception e) {
                    Log.e(TAG, "getAmazingView: ", e);
                }
            }
            // The click listener is reattached on every bind so a recycled view always opens the
            // row it currently shows.
            convertView.setTag(position);
            convertView.setOnClickListener( (eview)-> {
                this.selectedAt(position, eview);
            });
            return convertView;
        }

        private void selectedAt(int position, View eview) {
            JSONObject data = (JSONObject) getItem(position);
            AppUtil.gaiSend(OitaLinksFragment.this.getActivity(),"リンク集＞"+data.toString());
            // Rows with an href open in the main activity's web browser and return. Every other
            // row falls through to a TwitterFragment.
            if(data.has("href")) {
                try {
                    ((MainActivity)OitaLinksFragment.this.getActivity()).presentKihokuWebBrowser(data.getString("href"));
                } catch (Exception e) {
                    Log.e(TAG, "selectedAt: ", e);
                }
                return;
            }

            // If title is missing, the fragment is still pushed, just without arguments.
            TwitterFragment fragment = new TwitterFragment();
            try {
                Bundle b = new Bundle();
                b.putString("navigation_title_text", data.getString("title"));
                fragment.setArguments(b);
            } catch (JSONException e) {
                Log.e(TAG, "selectedAt: ", e);
            }
            ((BaseContainerFragment)OitaLinksFragment.this.getParentFragment()).pushFragment(fragment, true);
        }

        /**
         * Shrinks the icon to a third and pads it with a 12-pixel transparent border. For example,
         * a 96×96 bitmap becomes 32×32 and is drawn at (12,12) on a 56×56 bitmap. A side below 3
         * pixels scales to 0, and createBitmap then throws IllegalArgumentException, which
         * getAmazingView catches.
         */
        private Bitmap marginAddToBitmap(Bitmap thumbnail) {
            int margin=12;
            thumbnail = Bitmap.createScaledBitmap(thumbnail, (thumbnail.getWidth()/3), (thumbnail.getHeight()/3), false);
            Bitmap b = Bitmap.createBitmap(thumbnail.getWidth()+(margin*2)  , thumbnail.getHeight()+(margin*2), Bitmap.Config.ARGB_8888);
            Paint p = new Paint();
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(thumbnail, margin, margin, p);
            return b;
        }

    }
}
