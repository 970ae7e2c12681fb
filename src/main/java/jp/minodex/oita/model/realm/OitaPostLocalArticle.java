/*
 * Stores posts saved on the device in the default Realm, one row per primary key, with the post
 * body kept as a raw JSON string. addOrUpdate writes a row inside a transaction and, when no key
 * is given, derives one from the thread, the JSON and the current time. delete removes a row by
 * key. getAllObjects reads all rows with the most recently updated first, and toPost turns one row
 * back into a JSON object by merging its own fields with selected keys from the stored JSON.
 */
package jp.minodex.oita.model.realm;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.minodex.core.application.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OitaPostLocalArticle extends RealmObject {

    // ===== static methods =====
    public static RealmResults<OitaPostLocalArticle> getAllObjects() {
        RealmResults<OitaPostLocalArticle> results =
                Realm.getDefaultInstance()
                        .where(OitaPostLocalArticle.class)
                        .findAll()
                        .sort("updatedAt", Sort.DESCENDING);
        return results;
    }
    public static String getPrimaryKey(Integer threadIdentifier,
                                       String json,
                                       Date updatedAt) {
        // The time is cut to whole seconds in the default time zone, so two calls with the same
        // thread and JSON within one second give the same key. For thread 12 and json {"a":1}, the
        // joined string is 12{"a":1} followed by the formatted time, and that string is what
        // AppUtil.MD5 receives.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String primaryKeyString = String.format(Locale.US, "%d%s%s", threadIdentifier, json, sdf.format(updatedAt));
        String primaryKey = AppUtil.MD5(primaryKeyString);
        return primaryKey;
    }
    public static void addOrUpdate(Integer threadIdentifier,
                                   Integer themeIdentifier,
                                   String json,
                                   String primaryKey) {

        Date now = new Date();

        // create primary key
        if (primaryKey == null) {
            primaryKey = OitaPostLocalArticle.getPrimaryKey(threadIdentifier, json, now);
        }

        // Realm or DB
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        {
            OitaPostLocalArticle object =
                    realm.where(OitaPostLocalArticle.class)
                            .equalTo("primaryKey", primaryKey).findFirst();
            // createdAt is set only when the row is first created, while updatedAt below is set on
            // every call, so an update keeps the original creation time.
            if (object == null) {
                // add
                object = realm.createObject(OitaPostLocalArticle.class, primaryKey);
                object.setCreatedAt(now);
            }
            object.setThreadIdentifier(threadIdentifier);
            object.setThemeIdentifier(themeIdentifier);
            object.setJson(json);
            object.setUpdatedAt(now);
        }
        realm.commitTransaction();

        return;
    }
    /**
     * theme.id and thread_id come from the row's own fields, while theme.name and the optional
     * lat, lng, contents and medias come from the stored JSON. JSONException is thrown if the
     * stored string does not parse as a JSON object.
     */
    public JSONObject toPost() throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject json = new JSONObject(this.getJson());

        JSONObject theme = new JSONObject();
        if (json.has("theme")) {
            theme.put("name", json.getString("theme"));
        }
        theme.put("id", this.getThemeIdentifier());

        JSONObject obj = new JSONObject();
        obj.put("primaryKey", this.getPrimaryKey());
        obj.put("theme", theme);
        obj.put("thread_id", this.getThreadIdentifier());
        // lat and lng are copied only as a pair, so if either key is missing, neither appears in
        // the output.
        if (json.has("lat") && json.has("lng")) {
            obj.put("lat", json.getDouble("lat"));
            obj.put("lng", json.getDouble("lng"));
        }
        if (json.has("contents")) {
            obj.put("contents", json.getJSONArray("contents"));
        }
        if (json.has("medias")) {
            obj.put("medias", json.getJSONArray("medias"));
        }
        obj.put("updated_at", sdf.format(this.getUpdatedAt()));

        return obj;
    }
    public static void delete(String primaryKey) {
        // Realm or DB
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        {
            OitaPostLocalArticle object =
                    realm.where(OitaPostLocalArticle.class)
                            .equalTo("primaryKey", primaryKey).findFirst();
            // Cancelling before the return keeps a missing key from leaving the transaction open,
            // so deleting an absent key changes nothing.
            if (object == null) {
                realm.cancelTransaction();
                return;
            }

            object.deleteFromRealm();
        }
        realm.commitTransaction();

        return;
    }

    // ===== properties =====
    @PrimaryKey
    @Required
    private String primaryKey;
    private Integer threadIdentifier;
    private Integer themeIdentifier;
    private String json;

    private Date createdAt;
    private Date updatedAt;

    public String getPrimaryKey() { return  primaryKey; }
    public Integer getThreadIdentifier() { return threadIdentifier; }
    public void setThreadIdentifier(Integer threadIdentifier) { this.threadIdentifier = threadIdentifier; }
    public Integer getThemeIdentifier() { return themeIdentifier; }
    public void setThemeIdentifier(Integer themeIdentifier) { this.themeIdentifier = themeIdentifier; }
    public String getJson() { return json; }
    public void setJson(String json) { this.json = json; }
    public Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
    public Date getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }
}
