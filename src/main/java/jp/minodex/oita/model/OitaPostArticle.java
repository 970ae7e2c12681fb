/*
 * Keeps the app-wide state of citizen posts as a singleton and runs each network call on its own
 * new thread. Results come back through listeners on the worker thread, except fetchList, which
 * builds its list on the caller's handler. A post is made in three steps. validatePostData turns
 * the filled form into post JSON through getPostData. uploadMedias puts local media bytes into it.
 * post then sends it. getDataSourceForForm reverses getPostData so a draft can be edited again.
 * The forms asset is loaded once, lazily, and shared by every form helper.
 */
package jp.minodex.oita.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.oita.model.realm.OitaPostLocalArticle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Citizen posts on the disaster-status board: the open threads with their posts (shown on the
 * map), the user's own posts and drafts, and the forms of the four themes, which are read from
 * the asset OitaPostForms.json: an array of {id, name, items:[{id, title, type ("text",
 * "checkbox" or "radio"), values:[{value}]}]}.
 */
public class OitaPostArticle {

    private static final String TAG = "OitaPostArticle";
    private static final String FORMS_ASSET = "OitaPostForms.json";
    /**
     * Put before the theme name for posts of training threads.
     */
    private static final String TRAINING_PREFIX = "【訓練】";
    /**
     * Checked per content body, that is the whole joined text of one form item.
     */
    private static final int MAX_LENGTH_OF_TEXT = 1000;
    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    private static OitaPostArticle ourInstance = new OitaPostArticle();
    /**
     * Loaded on the first getForm call and kept for the life of the process; a failed load leaves
     * it null so that the next call tries again.
     */
    private static JSONArray forms;

    /** The open threads, each with its "id", "training_flag" and "posts"; null until fetched. */
    public JSONArray threadDataSource;
    /** The user's drafts (OitaPostLocalArticle) followed by the user's posts (JSONObject). */
    public List<Object> listDataSource = new ArrayList<>();
    /** The list's images, keyed by their URL, or by a draft's thumbnail file name. */
    public Map<String, Bitmap> listImages = Collections.synchronizedMap(new HashMap<>());

    /**
     * The codes that tell the failures of a post apart.
     */
    public enum OitaPostArticleErrorCode {
        /**
         * The string must match the "error_code" the server sends for a closed thread.
         */
        kOitaPostArticleErrorThreadHasBeenClosed("thread_has_been_closed"),
        kOitaPostArticleErrorFailedToPost("failed_to_post"),
        kOitaPostArticleErrorInvalidLocation("invalid_location"),
        kOitaPostArticleErrorTooLongText("too_long_text");

        private final String code;

        OitaPostArticleErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * A failed post or form check, with its code and a message for the user.
     */
    public static class OitaPostArticleException extends Exception {
        private final String code;
        private final String errorMessage;

        public OitaPostArticleException(OitaPostArticleErrorCode code, String errorMessage) {
            // The code string also becomes the exception message, so getMessage returns the code,
            // not the user text.
            super(code.getCode());
            this.code = code.getCode();
            this.errorMessage = errorMessage;
        }

        public String getCode() {
            return this.code;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }
    }

    /**
     * onCompleted comes first on the handler's thread; onImageCompleted comes later from a worker
     * thread, after every image has been tried.
     */
    public interface OnFetchedListListener {
        void onCompleted(Exception error);
        void onImageCompleted();
    }

    public interface OnCompletedListener {
        void onCompleted(Exception error);
    }

    /**
     * May throw; uploadMedias catches and logs whatever it throws.
     */
    public interface OnUploadedListener {
        void onCompleted(Exception error) throws Exception;
    }

    public static OitaPostArticle getInstance() {
        return ourInstance;
    }

    private OitaPostArticle() {
    }

    /**
     * Reloads the registration and fetches the threads, so the map can show their posts.
     */
    public void applicationWillEnterForeground(Activity activity) {
        OitaPostAuth.getInstance().applicationWillEnterForeground(activity);
        // Posted: MainActivity.onResume calls this before launch() sets the hostname that the
        // thread URL needs.
        new Handler(Looper.getMainLooper()).post(() -> this.fetchThread(null));
    }

    public void applicationDidEnterBackground(Activity activity) {
        // Drops the cached bitmaps; the next fetchList loads them again.
        this.listImages.clear();
    }

    /**
     * Fetches the open threads into threadDataSource. The listener, if any, is called on a worker
     * thread; a failure keeps the threads fetched before.
     */
    public void fetchThread(OnCompletedListener listener) {
        // Each call starts its own thread, so overlapping calls may finish in any order, and the
        // last to finish sets the threads.
        new Thread(() -> {
            Exception error = null;
            try {
                String urlString = URLStringFactory.URLForPostThread();
                // A missing URL becomes an error, so the listener still hears about it.
                if (urlString == null) throw new Exception("URLString is null.");
                this.threadDataSource = new JSONArray(HttpClient.getString(urlString, true));
            } catch (Exception e) {
                Log.e(TAG, "fetchThread: ", e);
                error = e;
            }
            if (listener != null) listener.onCompleted(error);
        }).start();
    }

    /**
     * Fetches the user's posts, then builds listDataSource on the handler's thread from the drafts
     * and the posts and calls onCompleted there. The images follow, then onImageCompleted.
     */
    public void fetchList(OnFetchedListListener listener, Handler handler) {
        new Thread(() -> {
            Exception error = null;
            // Starts empty, so a failed fetch still produces a list of the drafts alone, and the
            // error is passed along.
            JSONArray posts = new JSONArray();
            try {
                String urlString = URLStringFactory.URLForPostList();
                if (urlString == null) throw new Exception("URLString is null.");
                posts = new JSONArray(HttpClient.getString(urlString, true));
            } catch (Exception e) {
                Log.e(TAG, "fetchList: ", e);
                error = e;
            }
            // Copies into final variables so the lambda posted to the handler can capture them.
            final JSONArray fetched = posts;
            final Exception fetchError = error;
            handler.post(() -> {
                // Drafts come first; a fetched element that is not an object is dropped.
                List<Object> list = new ArrayList<>(OitaPostLocalArticle.getAllObjects());
                for (int i = 0; i < fetched.length(); i++) {
                    if (fetched.optJSONObject(i) != null) list.add(fetched.optJSONObject(i));
                }
                this.listDataSource = list;
                // The list is usable now; images load afterwards, so the caller redraws again on
                // onImageCompleted.
                listener.onCompleted(fetchError);
                this.fetchListImages(list, listener);
            });
        }).start();
    }

    /**
     * Loads the first media's image of each entry: a draft's thumbnail file, a post's image or
     * the poster of its video.
     */
    private void fetchListImages(List<Object> list, OnFetchedListListener listener) {
        // Each pair holds a key and whether it is a local file name (true) or a URL to download
        // (false).
        List<Pair<String, Boolean>> sources = new ArrayList<>();
        for (Object data : list) {
            try {
                if (data instanceof OitaPostLocalArticle) {
                    // toPost runs on the caller's thread, before the download thread starts.
                    JSONObject post = ((OitaPostLocalArticle) data).toPost();
                    if (post.has("medias") && post.getJSONArray("medias").length() > 0 && post.getJSONArray("medias").getJSONObject(0).has("thumbnail")) {
                        sources.add(new Pair<>(post.getJSONArray("medias").getJSONObject(0).getString("thumbnail"), true));
                    }
                }
                if (data instanceof JSONObject && ((JSONObject) data).has("medias") && ((JSONObject) data).getJSONArray("medias").length() > 0) {
                    String url = URLStringForTypicalImage(((JSONObject) data).getJSONArray("medias").getJSONObject(0));
                    if (url != null) sources.add(new Pair<>(url, false));
                }
            } catch (JSONException e) {
                Log.e(TAG, "fetchListImages: ", e);
            }
        }
        new Thread(() -> {
            for (Pair<String, Boolean> source : sources) {
                // Already cached images are skipped, so a refresh loads only new ones.
                if (this.listImages.get(source.first) != null) continue;
                try {
                    Bitmap bitmap = source.second
                            ? BitmapFactory.decodeFile(new File(MainApplication.getContext().getExternalFilesDir(null), source.first).getAbsolutePath())
                            : HttpClient.getBitmap(source.first);
                    // A failed decode is not cached, so the next fetch tries again.
                    if (bitmap != null) this.listImages.put(source.first, bitmap);
                } catch (Exception e) {
                    Log.e(TAG, "fetchListImages: ", e);
                }
            }
            // Called on a worker thread, even when every image failed; UI work must move to the
            // main thread.
            listener.onImageCompleted();
        }).start();
    }

    /**
     * Deletes one of the user's posts. The listener is called on a worker thread.
     */
    public void delete(int identifier, OnCompletedListener listener) {
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForPostDelete(identifier);
                if (urlString == null) throw new Exception("URLString is null.");
                // Sends an empty JSON object; the response is not examined, so only a thrown error
                // counts as failure.
                HttpClient.postJson(urlString, new JSONObject().toString());
                listener.onCompleted(null);
            } catch (Exception e) {
                Log.e(TAG, "delete: ", e);
                listener.onCompleted(e);
            }
        }).start();
    }

    /**
     * Puts the content of each media file not yet on the server into its entry (and its
     * poster's) as Base64 "data", so that the post carries it. The listener is called on a worker
     * thread.
     */
    public void uploadMedias(JSONArray medias, OnUploadedListener listener) {
        new Thread(() -> {
            Exception error = null;
            try {
                // A null array is accepted and leaves the loop at once.
                for (int i = 0; medias != null && i < medias.length(); i++) {
                    JSONObject media = medias.getJSONObject(i);
                    encodeFile(media);
                    // A video's poster is a separate file and gets its own data.
                    if (media.has("poster")) encodeFile(media.getJSONObject("poster"));
                }
            } catch (Exception e) {
                Log.e(TAG, "uploadMedias: ", e);
                error = e;
            }
            try {
                listener.onCompleted(error);
            } catch (Exception e) {
                Log.e(TAG, "uploadMedias: ", e);
            }
        }).start();
    }

    private static void encodeFile(JSONObject media) throws Exception {
        // Skipped when the media is already on the server, has no local file name, or was already
        // encoded, so a second call does not read the file again.
        if (media.has("url") || !media.has("filename") || media.has("data")) return;
        File file = new File(MainApplication.getContext().getExternalFilesDir(null), media.getString("filename"));
        // The whole file is read into memory; Base64 then adds about a third, e.g. a 30 MB video
        // becomes a 40 MB string.
        byte[] bytes = AppUtil.readStream(new FileInputStream(file), 8192);
        // NO_WRAP leaves out line breaks, so the value is one unbroken string inside the JSON.
        media.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /**
     * Posts to the thread. A response with an "error_code" fails with that code; a closed thread
     * has its own. The listener is called on a worker thread, with null on success.
     */
    public void post(int threadIdentifier, JSONObject post, OnCompletedListener listener) {
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForPostPost(threadIdentifier);
                if (urlString == null) throw new Exception("URLString is null.");
                JSONObject response = HttpClient.postJson(urlString, post.toString());
                // An "error_code" that is present but null counts as success.
                if (response.has("error_code") && !response.isNull("error_code")) {
                    if (OitaPostArticleErrorCode.kOitaPostArticleErrorThreadHasBeenClosed.getCode().equals(response.getString("error_code"))) {
                        throw new OitaPostArticleException(OitaPostArticleErrorCode.kOitaPostArticleErrorThreadHasBeenClosed, "投稿の受付は終了しました。");
                    }
                    throw new OitaPostArticleException(OitaPostArticleErrorCode.kOitaPostArticleErrorFailedToPost, "投稿できませんでした。");
                }
                listener.onCompleted(null);
            } catch (Exception e) {
                Log.e(TAG, "post: ", e);
                // Network and URL failures reach the listener too; only OitaPostArticleException
                // carries a user message and a code.
                listener.onCompleted(e);
            }
        }).start();
    }

    /**
     * The post built from the form, after checking that it has a location and that no text is
     * longer than 1000 characters.
     */
    public JSONObject validatePostData(Context context, Location location, Integer themeIdentifier, JSONArray dataSource, JSONArray medias) throws OitaPostArticleException, JSONException {
        if (location == null) {
            throw new OitaPostArticleException(OitaPostArticleErrorCode.kOitaPostArticleErrorInvalidLocation, "位置情報を取得できません。");
        }
        // The post is built first, so the check sees the bodies exactly as they would be sent.
        JSONObject post = getPostData(location, themeIdentifier, dataSource, medias);
        JSONArray contents = post.getJSONArray("contents");
        for (int i = 0; i < contents.length(); i++) {
            // Length is counted in UTF-16 units of the joined body, newlines and notes included.
            // Example: two checked lines of 600 characters each join to 1201, which is over 1000,
            // so the post fails.
            if (contents.getJSONObject(i).getString("body").length() > MAX_LENGTH_OF_TEXT) {
                throw new OitaPostArticleException(OitaPostArticleErrorCode.kOitaPostArticleErrorTooLongText,
                        String.format("「%s」は%d文字以内で入力してください。", contents.getJSONObject(i).getString("title"), MAX_LENGTH_OF_TEXT));
            }
        }
        return post;
    }

    /**
     * The post of the form: its theme (name and id), location, medias and one content
     * {title, body} for each item with input. A text item's body is its text; a choice item's
     * body is one line per checked value, with its note after "："; e.g. "冠水：道路が通れない".
     */
    public static JSONObject getPostData(Location location, Integer themeIdentifier, JSONArray dataSource, JSONArray medias) {
        JSONObject post = new JSONObject();
        try {
            // An unknown theme gives an empty name, but its id is still sent.
            post.put("theme", getTitleOfTheme(themeIdentifier));
            post.put("theme_id", themeIdentifier);
            // Without a location, lat and lng are left out; only validatePostData refuses a null
            // location.
            if (location != null) {
                post.put("lat", location.getLatitude());
                post.put("lng", location.getLongitude());
            }
            JSONArray contents = new JSONArray();
            for (int i = 0; dataSource != null && i < dataSource.length(); i++) {
                JSONObject item = dataSource.getJSONObject(i);
                JSONArray values = item.optJSONArray("values");
                // Items without values cannot hold input and are skipped.
                if (values == null) continue;
                List<String> lines = new ArrayList<>();
                for (int j = 0; j < values.length(); j++) {
                    JSONObject value = values.getJSONObject(j);
                    // A text item collects every non-empty value, while a choice item collects
                    // only its checked values.
                    if ("text".equals(item.optString("type"))) {
                        if (value.optString("value", "").length() > 0) lines.add(value.getString("value"));
                    } else if (value.optBoolean("checked", false)) {
                        String text = value.optString("text", "");
                        // A checked value with an empty note is sent as the bare value, with no
                        // "：".
                        lines.add(text.length() > 0 ? value.getString("value") + "：" + text : value.getString("value"));
                    }
                }
                // Items with no input add nothing, so contents may end up empty.
                if (lines.size() > 0) {
                    JSONObject content = new JSONObject();
                    content.put("title", item.optString("title", ""));
                    content.put("body", TextUtils.join("\n", lines));
                    contents.put(content);
                }
            }
            post.put("contents", contents);
            post.put("medias", medias != null ? medias : new JSONArray());
        } catch (JSONException e) {
            Log.e(TAG, "getPostData: ", e);
        }
        return post;
    }

    /**
     * A fresh copy of the theme's form items; empty for an unknown theme.
     */
    public static JSONArray getDataSourceForForm(Integer themeIdentifier) {
        JSONObject form = getForm(themeIdentifier);
        try {
            // Parsing the text again makes a deep copy, so editing the form never changes the
            // cached forms.
            if (form != null && form.has("items")) return new JSONArray(form.getJSONArray("items").toString());
        } catch (JSONException e) {
            Log.e(TAG, "getDataSourceForForm: ", e);
        }
        return new JSONArray();
    }

    /**
     * The theme's form items filled again from a post's contents, the reverse of getPostData.
     */
    public static JSONArray getDataSourceForForm(Integer themeIdentifier, JSONObject post) {
        JSONArray dataSource = getDataSourceForForm(themeIdentifier);
        // Contents are matched to items by title; a content whose title no item has is ignored.
        JSONArray contents = post.optJSONArray("contents");
        try {
            for (int i = 0; contents != null && i < contents.length(); i++) {
                JSONObject content = contents.getJSONObject(i);
                for (int k = 0; k < dataSource.length(); k++) {
                    JSONObject item = dataSource.getJSONObject(k);
                    JSONArray values = item.optJSONArray("values");
                    if (values == null || !item.optString("title").equals(content.optString("title"))) continue;
                    if ("text".equals(item.optString("type"))) {
                        // A text item takes the whole body back into its first value.
                        if (values.length() > 0) values.getJSONObject(0).put("value", content.optString("body"));
                        continue;
                    }
                    // Example: the line "X：note" checks value X and sets its text to "note";
                    // name.length() + 1 skips the single "：" character. The line "X" alone only
                    // checks X.
                    for (String line : content.optString("body").split("\n")) {
                        for (int j = 0; j < values.length(); j++) {
                            JSONObject value = values.getJSONObject(j);
                            String name = value.optString("value");
                            if (line.equals(name)) {
                                value.put("checked", true);
                            } else if (line.startsWith(name + "：")) {
                                value.put("checked", true);
                                value.put("text", line.substring(name.length() + 1));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getDataSourceForForm: ", e);
        }
        return dataSource;
    }

    /**
     * The theme's name; empty for an unknown theme.
     */
    public static String getTitleOfTheme(Integer themeIdentifier) {
        JSONObject form = getForm(themeIdentifier);
        return form != null ? form.optString("name", "") : "";
    }

    /**
     * The name of the post's theme, or of its theme id, marked 【訓練】 for a training thread.
     */
    public static String getTitleOfTheme(JSONObject post, boolean isTraining) {
        String title = "";
        // The theme may be an object (with name or id) or a plain string; anything else gives an
        // empty title.
        Object theme = post.opt("theme");
        if (theme instanceof JSONObject) {
            // Without a name, the id is looked up in the forms; a missing id reads as 0.
            title = ((JSONObject) theme).has("name") ? ((JSONObject) theme).optString("name") : getTitleOfTheme(((JSONObject) theme).optInt("id"));
        } else if (theme instanceof String) {
            title = (String) theme;
        }
        return isTraining ? TRAINING_PREFIX + title : title;
    }

    /**
     * The image that stands for a media: the image itself, or the first poster of a video; null
     * without one.
     */
    public static String URLStringForTypicalImage(JSONObject media) {
        // Only "video/mp4" counts as a video; any other type uses the media's own url.
        if ("video/mp4".equals(media.optString("mime_type"))) {
            JSONArray posters = media.optJSONArray("posters");
            if (posters == null || posters.length() <= 0 || posters.optJSONObject(0) == null) return null;
            // Null is returned when the first poster has no url.
            return posters.optJSONObject(0).optString("url", null);
        }
        return media.optString("url", null);
    }

    /**
     * Synchronized so that concurrent first calls load the asset only once.
     */
    private static synchronized JSONObject getForm(Integer themeIdentifier) {
        if (forms == null) {
            try {
                forms = new JSONArray(AppUtil.loadTextAsset(FORMS_ASSET, MainApplication.getContext()));
            } catch (Exception e) {
                Log.e(TAG, "getForm: ", e);
                return null;
            }
        }
        // A null theme id skips the scan and returns null.
        for (int i = 0; themeIdentifier != null && i < forms.length(); i++) {
            // optInt gives 0 for a form without an id; the comparison unboxes themeIdentifier,
            // which the loop condition already checked for null.
            if (forms.optJSONObject(i) != null && forms.optJSONObject(i).optInt("id") == themeIdentifier) {
                return forms.optJSONObject(i);
            }
        }
        return null;
    }
}
