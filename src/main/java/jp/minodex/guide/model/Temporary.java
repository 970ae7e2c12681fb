/*
 * Stores JSON objects and arrays as strings in the default shared preferences, under keys derived
 * from their content, and reads them back by key. Each key starts with one of two prefixes. The
 * updatable prefix is used by putObject and putArray and is removed by clearUpdatable. The
 * retained prefix is used by the putRetained methods and is removed only by clear.
 */
package jp.minodex.guide.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

import jp.minodex.java.util.Crypto;
import jp.minodex.java.util.Util;
import jp.minodex.java.util.wrapper.JSONWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON データの一時的な保持を行う
 *
 */
public class Temporary {
    private final static String TAG = Temporary.class.getSimpleName();

    private static final String RETAINED_KEY_SUFFIX  = "temporary_retained_";
    private static final String UPDATABLE_KEY_SUFFIX = "temporary_updatable_";

    public static String putObject(Context context, JSONWrapper jsonWrapper) {
        return save(context, jsonWrapper.asObject().toString());
    }
    public static String putRetainedObject(Context context, JSONWrapper jsonWrapper) {
        return save(context, jsonWrapper.asObject().toString(), RETAINED_KEY_SUFFIX);
    }

    /**
     * Returns null both for a missing key and for a stored string that does not parse as an
     * object; getArray behaves the same way for arrays.
     */
    public static JSONWrapper getObject(Context context, String key) {
        String data = Util.getDefaultSharedPreferences(context).getString(key, null);
        if (data == null) return null;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            Log.e(TAG, "getObject: ", e);
            return null;
        }
        return new JSONWrapper(jsonObject);
    }

    public static String putArray(Context context, JSONWrapper jsonWrapper) {
        return save(context, jsonWrapper.asArray().toString());
    }
    public static String putRetainedArray(Context context, JSONWrapper jsonWrapper) {
        return save(context, jsonWrapper.asArray().toString(), RETAINED_KEY_SUFFIX);
    }

    public static JSONWrapper getArray(Context context, String key) {
        String data = Util.getDefaultSharedPreferences(context).getString(key, null);
        if (data == null) return null;

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(data);
        } catch (JSONException e) {
            Log.e(TAG, "getObject: ", e);
            return null;
        }
        return new JSONWrapper(jsonArray);
    }

    private static String save(Context context, String data) {
        return save(context, data, UPDATABLE_KEY_SUFFIX);
    }
    /**
     * The key is the prefix plus the MD5 of the serialized text. Saving identical JSON twice under
     * one prefix therefore writes the same key and returns it again, while the same JSON saved as
     * updatable and as retained gives two entries. apply writes to disk asynchronously.
     */
    private static String save(Context context, String data, String keyPrefix) {
        String key = String.format(Locale.US, "%s%s", keyPrefix, Crypto.MD5(data));
        Util.getDefaultSharedPreferencesEditor(context).putString(key, data).apply();
        return key;
    }

    public static void clearUpdatable(Context context) {
        SharedPreferences sharedPreferences = Util.getDefaultSharedPreferences(context);
        // Walks getAll's key set and removes each matching key through the editor; keys without
        // the prefix, such as other preferences, are left untouched.
        for (String key: sharedPreferences.getAll().keySet()) {
            if (!key.startsWith(UPDATABLE_KEY_SUFFIX)) continue;
            Util.getDefaultSharedPreferencesEditor(context).remove(key).apply();
        }
    }

    public static void clear(Context context) {
        SharedPreferences sharedPreferences = Util.getDefaultSharedPreferences(context);
        for (String key: sharedPreferences.getAll().keySet()) {
            if (!key.startsWith(UPDATABLE_KEY_SUFFIX) && !key.startsWith(RETAINED_KEY_SUFFIX)) continue;
            Util.getDefaultSharedPreferencesEditor(context).remove(key).apply();
        }
    }
}
