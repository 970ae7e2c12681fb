/*
 * Loads a sectioned list of links from a JSON endpoint on a background thread and shows each link
 * as a tappable row with an optional downloaded icon. fetch downloads and parses the array, starts
 * one download per distinct icon path, then posts the row build to the handler. Rows live in
 * dataSource from CoreAdapter as (section name, items) pairs, and icons live in images as (path,
 * bitmap) pairs, matched to rows by path each time a row is bound. Tapping a row opens its href in
 * the app's web browser screen.
 */
package jp.minodex.kihoku.model.list.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.kihoku.fragment.KihokuLocalFragment;
import jp.minodex.kihoku.model.list.item.KihokuLocalItem;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class KihokuLocalAdapter extends CoreAdapter {
    /**
     * Bound to the constructing thread's looper, so posted blocks run on that thread, and
     * dataSource and images are only changed inside them.
     */
    private Handler handler;
    /**
     * Keyed by the raw icon_url path from the JSON, not the full URL, so rows can match on their
     * own iconUrl; entries arrive in download-completion order, not row order.
     */
    private List<Pair<String, Bitmap>> images;

    public KihokuLocalAdapter(Fragment fragment) {
        super(fragment);

        handler = new Handler();
        images = new ArrayList<>();
        fetch();
    }

    /**
     * On success the posted block builds rows, hides the indicator and refreshes; a failure on
     * either thread is passed to fetchFailure.
     */
    private void fetch() {
        ((KihokuLocalFragment) this.fragment).presentIndicator();

        Thread thread = new Thread(() -> {
            try {
                String responseString = HttpClient.getString(URLStringFactory.URLStringForKihokuLocal());
                JSONArray responseJsonArray = new JSONArray(responseString);

                // Rows are built on the main thread in the post below, after icon downloads start
                // here. Icon posts may therefore arrive before or after it, and each one refreshes
                // the list.
                fetchImages(responseJsonArray);

                handler.post(() -> {
                    try {
                        generateDataSource(responseJsonArray);
                    } catch (Exception e) {
                        Log.e(TAG, "fetch: ", e);
                        // Sections built before the failing one stay in dataSource, so this
                        // refresh still shows them.
                        notifyDataSetChanged();
                        fetchFailure(e);
                        return;
                    }
                    Log.e(TAG, "fetch: success");
                    ((KihokuLocalFragment) this.fragment).hideIndicator();
                    notifyDataSetChanged();
                });

            } catch (Exception e) {
                Log.e(TAG, "fetch: ", e);
                // This catches a failed download, invalid JSON, or a section without "links". A
                // missing "name" or a non-numeric int field is caught in the posted block.
                fetchFailure(e);
            }
        });
        thread.start();
    }

    /**
     * Collects each distinct icon_url across all sections in first-seen order: rows with a.png,
     * b.png, a.png give [a.png, b.png], so a.png is fetched once. A section without links throws
     * out of here before any download starts.
     */
    private void fetchImages(JSONArray responseJsonArray) throws Exception {
        List<String> iconUrls = new ArrayList<>();
        for (int section_index = 0; section_index < responseJsonArray.length(); section_index++) {
            JSONArray rowJsonArray = responseJsonArray.getJSONObject(section_index).getJSONArray("links");
            for (int row_index = 0; row_index < rowJsonArray.length(); row_index++) {
                JSONObject rowJsonObject = rowJsonArray.getJSONObject(row_index);
                if (rowJsonObject.has("icon_url")) {
                    boolean isAlreadyAdded = false;
                    for(String item : iconUrls) {
                        if(item.equals(rowJsonObject.getString("icon_url"))) {
                            isAlreadyAdded = true;
                            break;
                        }
                    }
                    if(!isAlreadyAdded) iconUrls.add(rowJsonObject.getString("icon_url"));
                }
            }
        }
        fetchImages(iconUrls);
    }

    /**
     * One thread per path; each builds the full URL, downloads and resizes the image, then posts
     * the pair. A failed download or resize is only logged, so rows with that path show no icon.
     */
    private void fetchImages(List<String> iconUrls) {
        for(String icon_path : iconUrls) {
            String icon_url = URLStringFactory.URLForAssetsWithPath(icon_path);
            Log.e(TAG, "fetchImages: "+icon_url);
            Thread thread = new Thread(() -> {
                try {
                    Bitmap bitmap = HttpClient.getImage(icon_url);
                    Pair<String, Bitmap> pair = new Pair<>(icon_path, marginAddToBitmap(bitmap));
                    // images is read on the main thread, so it is only modified there
                    handler.post(() -> {
                        images.add(pair);
                        notifyDataSetChanged();
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "fetchImages: ", e);
                }
            });
            thread.start();
        }
    }

    // Scales the icon down to a third and surrounds it with a transparent margin
    private Bitmap marginAddToBitmap(Bitmap original) {
        // Integer division: a 300x150 image becomes 100x50, and the 12-pixel margin on each side
        // makes the result 124x74. A side under 3 pixels scales to 0, which Bitmap rejects with an
        // exception; fetchImages catches it and drops that icon.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, original.getWidth() / 3, original.getHeight() / 3, false);

        int margin = 12;
        // ARGB_8888 has an alpha channel and a new bitmap starts transparent, so the margin stays
        // see-through.
        Bitmap newBitmap = Bitmap.createBitmap(scaledBitmap.getWidth() + margin*2, scaledBitmap.getHeight() + margin*2, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(scaledBitmap, (float)margin, (float)margin, paint);

        return newBitmap;
    }

    /**
     * Builds one (name, items) pair per section, with rows in JSON order. Only keys present on a
     * row are copied, so absent fields keep KihokuLocalItem's defaults. A missing name, or an int
     * field that getInt cannot read, throws and stops the build midway.
     */
    private void generateDataSource(JSONArray jsonArray) throws Exception {
        // Clearing first keeps a repeat call from appending duplicate sections.
        dataSource.clear();

        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject jsonObject = jsonArray.getJSONObject(index);
            String sectionTitle = jsonObject.getString("name");
            JSONArray rowJsonArray = jsonObject.getJSONArray("links");

            List<KihokuLocalItem> section = new ArrayList<>();
            for (int i = 0; i < rowJsonArray.length(); i++) {
                JSONObject rowJsonObject = rowJsonArray.getJSONObject(i);
                KihokuLocalItem item = new KihokuLocalItem();
                if (rowJsonObject.has("id")) item.setId(rowJsonObject.getInt("id"));
                if (rowJsonObject.has("created_at")) item.setCreatedAt(rowJsonObject.getString("created_at"));
                if (rowJsonObject.has("updated_at")) item.setUpdatedAt(rowJsonObject.getString("updated_at"));
                if (rowJsonObject.has("order_value")) item.setOrderValue(rowJsonObject.getInt("order_value"));
                if (rowJsonObject.has("category_id")) item.setCategoryId(rowJsonObject.getInt("category_id"));
                if (rowJsonObject.has("title")) item.setTitle(rowJsonObject.getString("title"));
                if (rowJsonObject.has("icon_url")) item.setIconUrl(rowJsonObject.getString("icon_url"));
                if (rowJsonObject.has("href")) item.setHref(rowJsonObject.getString("href"));
                section.add(item);
            }

            Pair<String, List<KihokuLocalItem>> dataSourceItem = new Pair<>(sectionTitle, section);
            dataSource.add(dataSourceItem);
        }
    }

    /**
     * Views are recycled, so description and image visibility are reset on every bind before the
     * icon lookup turns the image back on. Each icon post calls notifyDataSetChanged, which
     * rebinds the rows so icons that arrive late still appear.
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }

        final KihokuLocalItem item = (KihokuLocalItem) getItem(position);

        TextView title = (TextView) v.findViewById(R.id.title);
        if (item != null) {
            title.setText(item.getTitle());
        }

        TextView description = (TextView) v.findViewById(R.id.description);
        description.setVisibility(View.GONE);

        ImageView image = (ImageView) v.findViewById(R.id.image);
        image.setVisibility(View.GONE);
        for(Pair<String, Bitmap> item1 : images) {
            if(item.getIconUrl() != null && item1.first.equals(item.getIconUrl())) {
                image.setVisibility(View.VISIBLE);
                image.setImageBitmap(item1.second);
            }
        }

        // The position is read from the tag, which is set on every bind below, so a recycled view
        // reports its current row.
        v.setOnClickListener(v1 -> {
            selectedAtPosition((int) v1.getTag());
        });
        v.setTag(position);
        return v;
    }

    /**
     * Opens the item's href through MainActivity, which must host this fragment for the cast to
     * succeed.
     */
    private void selectedAtPosition(int position) {
        Log.e(TAG, "selectedAtPosition: " + position);
        KihokuLocalItem item = (KihokuLocalItem) getItem(position);
        ((MainActivity) this.fragment.getActivity()).presentKihokuWebBrowser(item.getHref());
    }
}
