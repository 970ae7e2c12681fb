/*
 * Downloads a localized caution HTML page on a background thread and hands it to a listener. The
 * page's title serves only as a validity check: a response without a title element is reported as
 * an error. Otherwise the listener receives the full HTML, on that background thread.
 */
package jp.minodex.guide.model;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;

public class TwitterCaution {
    private static final String TAG                 = "TwitterCaution";
    private static final String ASSET_ROOT_PATH     = "/oita";
    private static final String ASSET_CAUTION_PATH  = "/html/{language}/twitter_caution.html";

    public interface OnFetchedListener {
        void onFetched(@Nullable String summary, @Nullable Exception e);
    }

    public static void fetchCaution(@Nonnull OnFetchedListener onFetchedListener) {
        (new Thread(() -> {
            try {
                // The {language} placeholder is replaced with AppUtil's default language, giving
                // /html/<language>/twitter_caution.html under /oita.
                String path = ASSET_CAUTION_PATH.replace("{language}", AppUtil.getDefaultLanguage());
                String response = HttpClient.getString(URLStringFactory.URLForAssetsWithPath(String.format(Locale.US, "%s%s", ASSET_ROOT_PATH, path)), false);
                String summary = extractTitleFromHTML(response);
                if (summary == null) {
                    onFetchedListener.onFetched(null, new Exception("Invalid response"));
                    return;
                }
                onFetchedListener.onFetched(response, null);
            } catch (Exception e) {
                onFetchedListener.onFetched(null, e);
            }
        })).start();
    }

    /**
     * Returns the text of the first title element, matched case-insensitively and non-greedily;
     * "<TITLE>Notice</TITLE>" gives "Notice". Without a match it returns null, and because the dot
     * does not cross line breaks, a title split over lines is not found.
     */
    public static String extractTitleFromHTML(String html) {
        Pattern pattern = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
}
