/*
 * Stores water-level observatory records in the default Realm, built from JSON nodes. addWithNode
 * derives a primary key from the node's id and coordinates, finds or creates the matching row, and
 * copies every field through typed readers. Missing, null or mistyped values fall back to 0, 0.0,
 * an empty string or the current time. addWithNode opens and commits its own transaction only when
 * asked to. clear deletes every row and commits, joining a transaction if one is already open, and
 * getIdentifiers reads back each stored id.
 */
package jp.minodex.oita.model.realm;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterLevelObservatory extends RealmObject {

    private static final String TAG = "WaterLevelObservatory";

    /**
     * Hashed from id and coordinates. Re-importing the same node therefore updates the existing
     * row instead of adding a new one.
     */
    @Required
    @PrimaryKey
    private String primaryKey;
    private Integer identifier;
    private Date createdAt;
    private Date updatedAt;
    private String cityCode;
    private String riverName;
    private String obsName;
    private String obsKana;
    private String obsLocation;
    private String city;
    private String address;
    private Integer obsCode;
    private String obsType;
    private Double latitude;
    private Double longitude;

    public static String primaryKeyWithNode(JSONObject node) {
        // For id 12, lat 33.2, lng 131.6 the formatted text is "12-33.200000,131.600000" before it
        // goes to AppUtil.MD5. %f rounds to six decimals, and a missing value enters as 0.
        return AppUtil.MD5(String.format(Locale.US, "%d-%f,%f", getInteger(node, "id"), getDouble(node, "lat"), getDouble(node, "lng")));
    }

    public static void addWithNode(JSONObject node, Boolean requireBeginTransaction) {
        String key = WaterLevelObservatory.primaryKeyWithNode(node);
        Realm realm = Realm.getDefaultInstance();
        // When false, the caller must already hold a write transaction, because Realm rejects
        // createObject and field writes outside one.
        if (requireBeginTransaction) {
            realm.beginTransaction();
        }
        // Works as an upsert: an existing row is overwritten field by field, otherwise a row is
        // created with the key.
        WaterLevelObservatory object = realm.where(WaterLevelObservatory.class).equalTo("primaryKey", key).findFirst();
        if (object == null) {
            object = realm.createObject(WaterLevelObservatory.class, key);
        }
        object.identifier = getInteger(node, "id");
        object.createdAt = getDate(node, "created_at");
        object.updatedAt = getDate(node, "updated_at");
        object.cityCode = getString(node, "city_code");
        object.riverName = getString(node, "river_name");
        object.obsName = getString(node, "obs_name");
        object.obsKana = getString(node, "obs_kana");
        object.obsLocation = getString(node, "obsLocation");
        object.city = getString(node, "city");
        object.address = getString(node, "address");
        object.obsCode = getInteger(node, "obs_code");
        object.obsType = getString(node, "obs_type");
        object.latitude = getDouble(node, "lat");
        object.longitude = getDouble(node, "lng");
        if (requireBeginTransaction) {
            realm.commitTransaction();
        }
    }

    public static void clear() {
        Realm realm = Realm.getDefaultInstance();
        // When a transaction is already open, the delete joins it.
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        realm.where(WaterLevelObservatory.class).findAll().deleteAllFromRealm();
        // Commits in either case, including a transaction the caller opened.
        realm.commitTransaction();
    }

    public static List<Integer> getIdentifiers() {
        RealmResults<WaterLevelObservatory> observatories = Realm.getDefaultInstance().where(WaterLevelObservatory.class).findAll();
        List<Integer> identifiers = new ArrayList<>();
        for (WaterLevelObservatory observatory : observatories) {
            // Rows imported without an integer id hold 0 here.
            identifiers.add(observatory.getIdentifier());
        }
        return identifiers;
    }

    private static Integer getInteger(JSONObject node, String key) {
        try {
            // Only a JSON Integer passes. A value such as 5.0 or "5" yields 0.
            if (node.has(key) && !node.isNull(key) && node.get(key) instanceof Integer) {
                return node.getInt(key);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getDouble: ", e);
        }
        return 0;
    }

    private static Double getDouble(JSONObject node, String key) {
        try {
            // org.json reads whole numbers such as 131 as Integer, so such a coordinate fails this
            // check and becomes 0.0.
            if (node.has(key) && !node.isNull(key) && node.get(key) instanceof Double) {
                return node.getDouble(key);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getDouble: ", e);
        }
        return 0.00d;
    }

    private static String getString(JSONObject node, String key) {
        try {
            if (node.has(key) && !node.isNull(key) && node.get(key) instanceof String) {
                return node.getString(key);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getDouble: ", e);
        }
        return "";
    }

    private static Date getDate(JSONObject node, String key) {
        String str = getString(node, key);
        try {
            // An empty string from getString fails to parse and falls through to the current time.
            // Parsing uses the device's default time zone.
            return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(str);
        } catch (ParseException e) {
            Log.e(TAG, "getDouble: ", e);
        }
        return new Date();
    }

    public Integer getIdentifier() {
        return identifier;
    }
}
