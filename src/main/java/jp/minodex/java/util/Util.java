/*
 * Static helpers that work with a Context: reading a raw JSON resource into a JSONWrapper, mapping
 * an upper-case key to a localized string resource, and reaching the default SharedPreferences.
 */
package jp.minodex.java.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import jp.minodex.java.util.wrapper.JSONWrapper;

/**
 * Small helpers for resources and the default shared preferences.
 */
public class Util {

    /**
     * Reads a raw resource holding one JSON object.
     * @throws JSONException when the resource cannot be read or is not a JSON object
     */
    public static JSONWrapper readJSONObject(Context context, int resourceId) throws JSONException {
        // try-with-resources closes the resource stream on both success and failure.
        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // The whole resource is collected before decoding, so a multi-byte UTF-8 character
            // split between two 4096-byte chunks is still decoded intact.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return new JSONWrapper(new JSONObject(new String(outputStream.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // A read error becomes a JSONException, so callers handle one exception type for both
            // unreadable and malformed resources.
            throw new JSONException("Raw resource " + resourceId + " could not be read: " + e.getMessage());
        }
    }

    /**
     * Looks a key such as "MESSAGE_HAZARD_INUNDATION_11" up as the string resource of the same name
     * in lower case. A key with no such string is returned as it is.
     */
    public static String getStringFromUppercasedKey(Context context, String key) {
        if (key == null || key.isEmpty()) {
            return key;
        }
        // Locale.US keeps lower-casing independent of the device language; in a Turkish locale "I"
        // would become a dotless i and the resource would be missed.
        int identifier = context.getResources().getIdentifier(key.toLowerCase(Locale.US), "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name.
        if (identifier == 0) {
            return key;
        }
        return context.getString(identifier);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getDefaultSharedPreferencesEditor(Context context) {
        // Each call makes a new editor, and its changes take effect only after the caller applies
        // or commits it.
        return getDefaultSharedPreferences(context).edit();
    }
}
