/*
 * Stores rows grouped into titled sections and answers the list and section queries by walking the
 * sections in order, so a flat position maps to a section and an offset within it. Row binding and
 * filling dataSource are left to subclasses. It also logs fetch failures and then hides the
 * fragment's indicator on the main thread. mergeResponse combines a fetched JSON page with the
 * held JSON, appending the page's section results to the held section of the same title.
 */
package jp.minodex.core.list;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;

/**
 * Base of the app's list adapters. dataSource holds the sections in order, each a pair of its
 * title (the literal "null" for a section without a header) and its rows; positions run through
 * the rows of all sections. A paged adapter merges each fetched page into jsonObject.
 */
public abstract class CoreAdapter extends AmazingAdapter {

    /**
     * fetchFailure hides this fragment's indicator when it is a CoreFragment.
     */
    protected Fragment fragment;
    /**
     * A null row list counts as an empty section in every method below.
     */
    protected List<Pair<String, ? extends List>> dataSource = new ArrayList<>();
    /**
     * This handler is bound to the main looper, so posted work runs on the UI thread whatever
     * thread reports the failure.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While this is null, mergeResponse returns the page as it is.
     */
    protected JSONObject jsonObject;

    public CoreAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Pair<String, ? extends List> section : this.dataSource) {
            // For example, sections of 3, null and 2 rows give a count of 5.
            count += section.second == null ? 0 : section.second.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (position < 0) {
            return null;
        }
        // Each section's size is subtracted until the position falls inside one: with sections of
        // 3 and 2 rows, position 4 becomes row 1 of the second section.
        for (Pair<String, ? extends List> section : this.dataSource) {
            int size = section.second == null ? 0 : section.second.size();
            if (position < size) {
                return section.second.get(position);
            }
            position -= size;
        }
        // Positions past the last row give null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids change whenever rows are inserted above.
        return position;
    }

    /**
     * @return the section titles, as a String[]
     */
    @Override
    public Object[] getSections() {
        // A new array is built on each call; a section without a header appears as the string
        // "null".
        String[] sections = new String[this.dataSource.size()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = this.dataSource.get(i).first;
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int position = 0;
        // Sums the sizes of the sections before the index; an index past the end gives the total
        // row count, for example 5 for sections of 3 and 2.
        for (int i = 0; i < sectionIndex && i < this.dataSource.size(); i++) {
            List rows = this.dataSource.get(i).second;
            position += rows == null ? 0 : rows.size();
        }
        return position;
    }

    /**
     * @return the section of the row at the position; the last section for a position past the end
     */
    @Override
    public int getSectionForPosition(int position) {
        for (int i = 0; i < this.dataSource.size(); i++) {
            List rows = this.dataSource.get(i).second;
            int size = rows == null ? 0 : rows.size();
            if (position < size) {
                return i;
            }
            position -= size;
        }
        // This is also 0 when there are no sections.
        return Math.max(0, this.dataSource.size() - 1);
    }

    /**
     * Shows the section's title in a TextView header; a "null" section shows none.
     */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // There is nothing to show without sections, and only a TextView header can take the
        // title.
        if (!(header instanceof TextView) || this.dataSource.isEmpty()) {
            return;
        }
        String title = (String) getSections()[getSectionForPosition(position)];
        ((TextView) header).setText(title == null || title.equals("null") ? "" : title);
    }

    /**
     * Logs the failure and hides the fragment's indicator, on the main thread.
     */
    public void fetchFailure(Exception e) {
        Log.e(AppUtil.getTag(), "Fetch failed.", e);
        // Only the indicator change is posted; the log is written on the calling thread.
        this.handler.post(() -> {
            if (this.fragment instanceof CoreFragment) {
                ((CoreFragment) this.fragment).hideIndicator();
            }
        });
    }

    /**
     * Merges a fetched page into jsonObject: its top-level values replace the held ones, and the
     * results of each of its sections are appended to the held section of the same title, or the
     * section is appended.
     * @return the merged object; the page itself when nothing is held
     */
    protected JSONObject mergeResponse(String response) throws JSONException {
        JSONObject page = new JSONObject(response);
        if (this.jsonObject == null) {
            return page;
        }
        // The held object is parsed again from its text, a deep copy, so jsonObject itself is
        // never changed here.
        JSONObject merged = new JSONObject(this.jsonObject.toString());
        JSONArray mergedSections = merged.optJSONArray("sections");
        if (mergedSections == null) {
            mergedSections = new JSONArray();
        }
        // Every key except sections is taken from the page, so those values are replaced, not
        // combined.
        Iterator<String> keys = page.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("sections")) {
                merged.put(key, page.get(key));
            }
        }
        JSONArray sections = page.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            JSONObject heldSection = null;
            for (int j = 0; j < mergedSections.length(); j++) {
                // optString gives "" for a missing title, so untitled sections merge into each
                // other; only the first match is used.
                if (mergedSections.getJSONObject(j).optString("title").equals(section.optString("title"))) {
                    heldSection = mergedSections.getJSONObject(j);
                    break;
                }
            }
            if (heldSection == null) {
                // A title new to the merged object is added as a whole section, with its results
                // in page order.
                mergedSections.put(section);
                continue;
            }
            JSONArray heldResults = heldSection.optJSONArray("results");
            if (heldResults == null) {
                // The new array is attached to the held section first; otherwise the results
                // appended below would be lost.
                heldResults = new JSONArray();
                heldSection.put("results", heldResults);
            }
            JSONArray results = section.optJSONArray("results");
            for (int k = 0; results != null && k < results.length(); k++) {
                // Results are appended without deduplication, so a row sent on two pages appears
                // twice.
                heldResults.put(results.get(k));
            }
        }
        // This is needed when the held object had no sections array, because mergedSections was
        // then a new array that was not yet attached.
        merged.put("sections", mergedSections);
        return merged;
    }
}
