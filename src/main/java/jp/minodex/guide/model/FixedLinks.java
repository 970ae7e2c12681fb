/*
 * Fetches a fixed list of links as JSON from the app's asset server on a new background thread and
 * hands it to a listener. Each call leads to exactly one onFetched call, made on that background
 * thread, with either the "contents" array or an exception.
 */
package jp.minodex.guide.model;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class FixedLinks {
    private static final String TAG             = "FixedLinks";
    private static final String ASSET_ROOT_PATH = "/oita";
    private static final String ASSET_JSON_PATH = "/json/fixed_links.json";

    public interface OnFetchedListener {
        void onFetched(@Nullable JSONArray data, @Nullable Exception e);
    }

    public static void fetchFixedLinks(@Nonnull OnFetchedListener onFetchedListener) {
        (new Thread(() -> {
            try {
                // The path resolves to /oita/json/fixed_links.json under the assets base URL;
                // network and JSON parse errors fall through to the catch below.
                String response = HttpClient.getString(URLStringFactory.URLForAssetsWithPath(String.format(Locale.US, "%s%s", ASSET_ROOT_PATH, ASSET_JSON_PATH)), false);
                JSONObject jsonObject = new JSONObject(response);
                // A response without a "contents" array is reported as an error rather than passed
                // on as empty.
                if (!jsonObject.has("contents") || !(jsonObject.get("contents") instanceof JSONArray)) {
                    onFetchedListener.onFetched(null, new Exception("Invalid response"));
                    return;
                }

                JSONArray contents = jsonObject.getJSONArray("contents");
                onFetchedListener.onFetched(contents, null);
            } catch (Exception e) {
                onFetchedListener.onFetched(null, e);
            }
        })).start();
    }
}
