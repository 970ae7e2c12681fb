/*
 * Two asynchronous web calls for text translation, both made with OkHttp. getToken fetches an
 * access token, or hands back the one cached in MainApplication. translateArray posts a JSON array
 * of texts and returns the translated strings through a listener. Replies from the network arrive
 * on OkHttp's callback threads, while cached or invalid-input results are delivered at once on the
 * caller's thread. getTranslations turns the response JSON into a flat list of strings.
 */
package jp.minodex.core.application;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.minodex.core.net.URLStringFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Translation {
    public static void getToken(final TranslationTokenListener listener, boolean force) {
        // The cached path calls the listener synchronously on the caller's thread. Callers must
        // handle both this and the background-thread path.
        if (!force && MainApplication.getInstance().getMsTextTranslationToken() != null) {
            listener.onSucceeded(MainApplication.getInstance().getMsTextTranslationToken());
        } else {
            // A one-field form gives the POST a non-empty body.
            RequestBody formBody = new FormBody.Builder()
                    .add("", "")
                    .build();

            Request request = new Request.Builder()
                    .url("https://api.cognitive.microsoft.com/sts/v1.0/issueToken")
                    .addHeader("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY")
                    .post(formBody)
                    .build();

            // A new client is built on every call, with a 15-second read timeout and 20-second
            // write and connect timeouts.
            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .readTimeout(15000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000, TimeUnit.MILLISECONDS)
                    .connectTimeout(20000, TimeUnit.MILLISECONDS)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onFailed(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx reply is closed and reported with its code, for example a 401
                    // gives "Unexpected code 401".
                    if (!response.isSuccessful()) {
                        response.close();
                        listener.onFailed(new IOException("Unexpected code " + response.code()));
                        return;
                    }
                    // The raw body text is passed on as the token. It is not stored here, so the
                    // next call without force only skips the network if someone has called
                    // setMsTextTranslationToken.
                    listener.onSucceeded(response.body().string());
                }
            });
        }
    }

    public static void translateArray(final TranslationTranslateArrayListener listener, List<String> stringArray, String sourceLocalizeCode, String targetLocalizeCode, boolean force) {
        // A null list fails at once on the caller's thread. An empty list is sent as "[]".
        if (stringArray == null) {
            listener.onFailed(new Exception("String array is null."));
        } else {
            try {
                JSONArray jsonArray = new JSONArray();
                // Input order is kept. For example, ["a","b"] becomes [{"Text":"a"},{"Text":"b"}].
                for (String string : stringArray) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Text", string);
                    jsonArray.put(jsonObject);
                }

                Log.e(AppUtil.getTag(), "translateArray: " + jsonArray);

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                        jsonArray.toString());

                Request request = new Request.Builder()
                        .url(URLStringFactory.URLStringForMicrosoftTextTranslateWithTo(targetLocalizeCode))
                        .addHeader("X-Minodex-Translate-Authentication", "YOUR_TRANSLATE_AUTH_TOKEN")
                        .post(requestBody)
                        .build();

                Log.e(AppUtil.getTag(), "" + request.toString());

                OkHttpClient client = new OkHttpClient()
                        .newBuilder()
                        .readTimeout(15000, TimeUnit.MILLISECONDS)
                        .writeTimeout(20000, TimeUnit.MILLISECONDS)
                        .connectTimeout(20000, TimeUnit.MILLISECONDS)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        listener.onFailed(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The status code is not checked. An error body that is not a JSON array
                        // makes getTranslations throw, and that reaches onFailed.
                        try {
                            String json = response.body().string();
                            Log.e(AppUtil.getTag(), "" + json );
                            listener.onSucceeded(getTranslations(json));
                        } catch (Exception e) {
                            listener.onFailed(e);
                        }
                    }
                });
            } catch (Exception e) {
                // Errors raised while building the request, such as a JSON error or an invalid
                // URL, are reported synchronously on the caller's thread.
                listener.onFailed(e);
            }
        }
    }

    /**
     * Flattens the "text" of every entry in each object's "translations" array into one list.
     * Items that are not objects, or that lack that array, are skipped, so the result can be
     * shorter or longer than the input. Example: [{"translations":[{"text":"Hola"}]},5] gives
     * ["Hola"].
     */
    private static List<String> getTranslations(String str) throws Exception {
        JSONArray jsonArray = new JSONArray(str);
        List<String> translations = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.get(i) instanceof JSONObject) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("translations") && jsonObject.get("translations") instanceof JSONArray) {
                    JSONArray translationsJsonArray = jsonObject.getJSONArray("translations");

                    for (int k = 0; k < translationsJsonArray.length(); k++) {
                        // A non-object element in "translations" makes getJSONObject throw, and
                        // the whole parse fails.
                        JSONObject childObject = translationsJsonArray.getJSONObject(k);
                        if (childObject.has("text") && childObject.get("text") instanceof String) {
                            translations.add(childObject.getString("text"));
                        }
                    }
                }
            }
        }

        return translations;
    }

    private static String generateSchema(String text) {
        return String.format("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">%s</string>\n", new Object[]{text});
    }

    /**
     * Gets exactly one callback per getToken call: the token text or the error.
     */
    public interface TranslationTokenListener {
        void onSucceeded(String token);
        void onFailed(Exception error);
    }

    /**
     * Gets exactly one callback per translateArray call. The list is the flattened output of
     * getTranslations.
     */
    public interface TranslationTranslateArrayListener {
        void onSucceeded(List<String> translations);
        void onFailed(Exception error);
    }
}
