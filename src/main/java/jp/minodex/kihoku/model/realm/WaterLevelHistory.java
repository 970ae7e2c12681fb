/*
 * Mirrors a fetched water level array into Realm and reports which entries are still unread.
 * unreadTimelinesWithArray drives the flow. It seeds the table on first use. It then adds rows for
 * node texts not yet stored, through addWithNode. Next, in one transaction, it marks old unread
 * rows as read and trims the table. Finally it queries the unread rows. addWithNode opens and
 * commits its own transaction, so it runs before that transaction begins and never inside it.
 * Every step uses Realm's default instance on the calling thread.
 */
package jp.minodex.kihoku.model.realm;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.minodex.core.application.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm-stored water level history entry with its read flag, kept like the other timelines: the
 * key is the MD5 of the node's text, and the identifier is the node's "id".
 */
public class WaterLevelHistory extends RealmObject {

    /**
     * Because the key hashes the whole node text, an entry whose content changes under the same id
     * gets a new row; the old row stays until pruning removes it.
     */
    @PrimaryKey @Required
    private String primaryKey;
    /**
     * The node's "id"; several rows can share it when an entry's text changed between fetches.
     */
    private Integer identifier;
    /**
     * Written by addWithNode and then by the 48-hour aging step.
     */
    private Boolean read;
    private String json;
    /**
     * Parsed from the node's "created_at", not the time of fetching; the 48-hour aging measures
     * from this value.
     */
    private Date createdAt;
    private Date updatedAt;

    /**
     * Stores the new entries of the array and returns the unread ones. On the first fetch every
     * entry is stored as read and null is returned. Unread entries older than 48 hours become
     * read, and only the newest 100 entries are kept.
     */
    public static RealmResults<WaterLevelHistory> unreadTimelinesWithArray(JSONArray array) throws JSONException, ParseException {
        // An empty array returns null without touching Realm, which is the same result as a first
        // fetch.
        if (array.length() <= 0) return null;
        final Realm realm = Realm.getDefaultInstance();
        {
            // An empty table marks the first fetch.
            int count = realm.where(WaterLevelHistory.class).findAll().size();
            if (count <= 0) {
                // Seeded entries are stored as read, so nothing from the first fetch counts as
                // unread; each addWithNode call commits its own transaction because none is open
                // here.
                for (Integer i = 0; i < array.length(); ++i) {
                    WaterLevelHistory.addWithNode((JSONObject) array.get(i), true);
                }
                return null;
            }
        }
        {
            // それ以外は新しいものを保存
            for (Integer i = 0; i < array.length(); ++i) {
                // The cast fails if an array element is not an object.
                JSONObject node = (JSONObject) array.get(i);
                String primaryKey = primaryKeyWithNode(node);

                // A key already stored means this exact text was seen before, and that row is left
                // as it is.
                WaterLevelHistory history = realm.where(WaterLevelHistory.class).equalTo("primaryKey", primaryKey).findFirst();
                if (history == null) {
                    // Example: an entry with id 7 is edited on the server. Its new text hashes to
                    // a new key. An older row with identifier 7 was read, so the new row is stored
                    // as read too. A new id finds no row and stays unread. If several rows share
                    // the id, whichever the query returns first decides.
                    Boolean read = false;
                    RealmResults<WaterLevelHistory> checkHistories = realm.where(WaterLevelHistory.class).equalTo("identifier", node.getInt("id")).findAll();
                    if (checkHistories.size() > 0) {
                        WaterLevelHistory checkHistory = checkHistories.get(0);
                        if (checkHistory != null) read = checkHistory.getRead();
                    }
                    WaterLevelHistory.addWithNode(node, read);
                }
            }
        }

        // addWithNode commits any open transaction, so it must not be called between here and
        // commitTransaction.
        realm.beginTransaction();

        // 過去 2 日(48時間)
        RealmResults<WaterLevelHistory> historiesLt2Days = realm.where(WaterLevelHistory.class).equalTo("read", false).findAll().sort("identifier", Sort.ASCENDING);
        Date now = new Date();
        for (WaterLevelHistory history : historiesLt2Days) {
            // Example: created 50 hours ago gives 180000 seconds, which is at least 172800 (48 ×
            // 3600), so the row becomes read. At 47 hours it is set to false, which it already
            // was.
            long difference = now.getTime() - history.getCreatedAt().getTime();
            double timeGap = TimeUnit.MILLISECONDS.toSeconds(difference);
            // createdAt must be set; a row with no date would throw here.
            history.setRead(timeGap >= 172800);
        }

        // 過去 100
        RealmResults<WaterLevelHistory> histories100 = realm.where(WaterLevelHistory.class).findAll().sort("identifier", Sort.ASCENDING);
        if (histories100.size() > 100) {
            for (Integer index = 0; index < (histories100.size() - 100); ++index) {
                WaterLevelHistory history = histories100.get(index);
                if (history != null) history.deleteFromRealm();
            }
        }

        realm.commitTransaction();

        // 最新の未読のものを取得
        RealmResults<WaterLevelHistory> unreadHistories = realm.where(WaterLevelHistory.class).equalTo("read", false).findAll().sort("identifier", Sort.ASCENDING);
        Log.e(AppUtil.getTag(), "unreadTimelinesWithArray: unread count: " + unreadHistories.size());

        return unreadHistories;
    }

    /**
     * Any change anywhere in the node's text gives a different key.
     */
    private static String primaryKeyWithNode(JSONObject node) {
        return AppUtil.MD5(node.toString());
    }

    /**
     * Updates the row with a matching key, or creates one, with the given read flag. It opens its
     * own write transaction unless one is already open, and commits.
     */
    public static void addWithNode(JSONObject node, boolean read) throws JSONException, ParseException {
        String primaryKey = primaryKeyWithNode(node);
        // A new format per call avoids sharing SimpleDateFormat, which is not thread-safe. The
        // pattern has no zone, so dates are read in the device's default time zone, and text of
        // another shape throws ParseException.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final Realm realm = Realm.getDefaultInstance();
        // This lets a caller that already began a transaction group the write with its own.
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        WaterLevelHistory history = realm.where(WaterLevelHistory.class).equalTo("primaryKey", primaryKey).findFirst();
        if (history == null) {
            // ついかする
            history = realm.createObject(WaterLevelHistory.class, primaryKey);
        }
        // 情報の更新
        history.setIdentifier(node.getInt("id"));
        history.setRead(read);
        history.setJson(node.toString());
        history.setCreatedAt(dateFormat.parse(node.getString("created_at")));
        history.setUpdatedAt(dateFormat.parse(node.getString("updated_at")));

        // This commits even a transaction the caller opened, so the caller's transaction ends here
        // too.
        realm.commitTransaction();
    }

    public Integer getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Integer identifier) {
        this.identifier = identifier;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
