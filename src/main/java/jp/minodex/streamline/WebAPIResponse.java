/*
 * Realm model that caches one API response per primary key as Base64 text with a numeric type
 * code, the request URL, a schema version and created and updated times. upsert encodes a JSON
 * wrapper, Bitmap or byte array and writes it in a transaction, and responseObject decodes a row
 * back into the matching object. The realmGet$ and realmSet$ accessors implement the proxy
 * interface by reading and writing the plain fields.
 */
package jp.minodex.streamline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_minodex_streamline_WebAPIResponseRealmProxyInterface;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import jp.minodex.java.util.wrapper.JSONWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class WebAPIResponse extends RealmObject implements jp_minodex_streamline_WebAPIResponseRealmProxyInterface {

    private static final String TAG = WebAPIResponse.class.getSimpleName();
    /**
     * Stamped only when a row is first created, never on later updates.
     */
    private static final Integer WEB_API_RESPONSE_VERSION = 1;

    @PrimaryKey
    @Required
    private String primaryKey;
    /**
     * Set once, when upsert first creates the row.
     */
    private Integer version;
    private String URLString;
    private String base64String;
    private Date updatedAt;
    private Date createdAt;
    /**
     * Holds a WebAPIResponseType int code; upsert sets it together with base64String.
     */
    private Integer type;

    public WebAPIResponse() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * These int codes are persisted, so renumbering them would make existing rows decode as the
     * wrong kind.
     */
    public enum WebAPIResponseType {
        WEB_API_RESPONSE_UNKNOWN(0),
        WEB_API_RESPONSE_DATA(1),
        WEB_API_RESPONSE_JSON_OBJECT(2),
        WEB_API_RESPONSE_JSON_ARRAY(3),
        WEB_API_RESPONSE_IMAGE(4);

        private final int intValue;

        WebAPIResponseType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }
    }

    /**
     * Queries the default Realm on the calling thread and returns null when no row has this key.
     */
    public static WebAPIResponse objectForPrimaryKey(String primaryKey) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(WebAPIResponse.class).equalTo("primaryKey", primaryKey).findFirst();
    }

    /**
     * Encodes before the transaction starts, then finds or creates the row. URL and updatedAt are
     * always rewritten, while type and data change only when the object could be encoded. For
     * example, a String object leaves the earlier payload in place but updates the URL. It returns
     * true on every normal exit, and exceptions propagate.
     */
    public static boolean upsert(String primaryKey, String urlString, Object object) {
        Date date = new Date();
        WebAPIResponseType type = getType(object);
        String base64String = getBase64String(object);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        WebAPIResponse webAPIResponse = objectForPrimaryKey(primaryKey);
        if (webAPIResponse == null) {
            // The key is passed at creation because a Realm primary key cannot be set afterwards.
            webAPIResponse = realm.createObject(WebAPIResponse.class, primaryKey);
            webAPIResponse.realmSet$createdAt(date);
            webAPIResponse.realmSet$version(WEB_API_RESPONSE_VERSION);
        }
        webAPIResponse.realmSet$URLString(urlString);
        if (base64String != null) {
            webAPIResponse.realmSet$type(type.getIntValue());
            webAPIResponse.realmSet$base64String(base64String);
        }
        webAPIResponse.realmSet$updatedAt(date);
        realm.commitTransaction();

        return true;
    }

    /**
     * Any JSONWrapper that is not an OBJECT is classed as an array.
     */
    private static WebAPIResponseType getType(Object object) {
        if (object instanceof JSONWrapper) {
            JSONWrapper jsonWrapper = (JSONWrapper) object;
            if (jsonWrapper.type.equals(JSONWrapper.JSONWrapperType.OBJECT)) {
                return WebAPIResponseType.WEB_API_RESPONSE_JSON_OBJECT;
            }
            return WebAPIResponseType.WEB_API_RESPONSE_JSON_ARRAY;
        }
        if (object instanceof Bitmap) {
            return WebAPIResponseType.WEB_API_RESPONSE_IMAGE;
        }
        if (object instanceof byte[]) {
            return WebAPIResponseType.WEB_API_RESPONSE_DATA;
        }
        return WebAPIResponseType.WEB_API_RESPONSE_UNKNOWN;
    }

    private static String getBase64String(Object object) {
        byte[] dataToSave = null;
        if (object instanceof JSONWrapper) {
            JSONWrapper jsonWrapper = (JSONWrapper) object;
            String jsonString = "";
            if (jsonWrapper.type == JSONWrapper.JSONWrapperType.OBJECT) jsonString = jsonWrapper.asObject().toString();
            if (jsonWrapper.type == JSONWrapper.JSONWrapperType.ARRAY) jsonString = jsonWrapper.asArray().toString();
            dataToSave = jsonString.getBytes(StandardCharsets.UTF_8);
        }
        if (object instanceof Bitmap) {
            Bitmap image = (Bitmap) object;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the image round-trips through responseObject unchanged in
            // pixels.
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);
            dataToSave = baos.toByteArray();
        }
        if (object instanceof byte[]) {
            dataToSave = (byte[]) object;
        }

        // Unsupported objects yield null, which upsert reads as "keep the stored payload".
        if (dataToSave == null) return null;

        // Encoded with the same DEFAULT flags that responseObject uses to decode.
        return Base64.encodeToString(dataToSave, Base64.DEFAULT);
    }

    /**
     * Returns null for a missing row or missing data. If the JSON fails to parse, the code falls
     * through to the later checks and returns the raw bytes, which WebAPIGETManager then ignores
     * as not a JSONWrapper.
     */
    public static Object responseObject(String primaryKey) {
        WebAPIResponse webAPIResponse = objectForPrimaryKey(primaryKey);
        if (webAPIResponse == null) return null;
        if (webAPIResponse.realmGet$base64String() == null) return null;
        byte[] data = Base64.decode(webAPIResponse.realmGet$base64String(), Base64.DEFAULT);
        // Comparing unboxes type; upsert always sets type together with data, so a row that has
        // data also has a type.
        if (webAPIResponse.realmGet$type() == WebAPIResponse.WebAPIResponseType.WEB_API_RESPONSE_JSON_OBJECT.getIntValue()) {
            try {
                JSONObject jObject = new JSONObject(new String(data, StandardCharsets.UTF_8));
                return new JSONWrapper(jObject);
            } catch (JSONException e) {
                Log.e(TAG, "responseObject: ", e);
            }
        }
        if (webAPIResponse.realmGet$type() == WebAPIResponse.WebAPIResponseType.WEB_API_RESPONSE_JSON_ARRAY.getIntValue()) {
            try {
                JSONArray jArray = new JSONArray(new String(data, StandardCharsets.UTF_8));
                return new JSONWrapper(jArray);
            } catch (JSONException e) {
                Log.e(TAG, "responseObject: ", e);
            }
        }
        if (webAPIResponse.realmGet$type() == WebAPIResponse.WebAPIResponseType.WEB_API_RESPONSE_IMAGE.getIntValue()) {
            // decodeByteArray returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        // DATA, UNKNOWN and failed JSON rows all come back as the decoded byte array.
        return data;
    }

    /**
     * Like every accessor below, this reads or writes the backing field directly, which is how an
     * unmanaged instance stores values.
     */
    @Override
    public String realmGet$URLString() {
        return URLString;
    }

    @Override
    public String realmGet$base64String() {
        return base64String;
    }

    @Override
    public Date realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public String realmGet$primaryKey() {
        return primaryKey;
    }

    @Override
    public Integer realmGet$type() {
        return type;
    }

    @Override
    public Date realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public Integer realmGet$version() {
        return version;
    }

    @Override
    public void realmSet$URLString(String urlString) {
        URLString = urlString;
    }

    @Override
    public void realmSet$base64String(String base64String) {
        this.base64String = base64String;
    }

    @Override
    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$primaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public void realmSet$type(Integer type) {
        this.type = type;
    }

    @Override
    public void realmSet$updatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void realmSet$version(Integer version) {
        this.version = version;
    }
}
