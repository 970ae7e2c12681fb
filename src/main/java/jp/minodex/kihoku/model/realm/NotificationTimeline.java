/*
 * Merges a downloaded JSON array of notification timeline entries into the default Realm and
 * returns every entry still unread. Each entry is keyed by an MD5 hash of its full JSON text
 * alone, with no region, so all notifications share one table-wide history.
 * unreadTimelinesWithArray inserts new entries through addWithNode, which opens and commits its
 * own transaction per entry. One final transaction then ages out entries older than 48 hours and
 * keeps at most 100 rows, and the unread rows are queried after that commit.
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

public class NotificationTimeline extends RealmObject {

    @PrimaryKey @Required
    private String primaryKey;
    private Integer identifier;
    private Boolean read;
    private String json;
    private Date createdAt;
    private Date updatedAt;

    public static RealmResults<NotificationTimeline> unreadTimelinesWithArray(JSONArray array) throws JSONException, ParseException {
        // An empty array returns null without touching the database.
        if (array.length() <= 0) return null;
        final Realm realm = Realm.getDefaultInstance();
        {
            int count = realm.where(NotificationTimeline.class).findAll().size();
            // On an empty table every entry is stored as read and null is returned, so the first
            // sync reports nothing as unread.
            if (count <= 0) {
                for (Integer i = 0; i < array.length(); ++i) {
                    NotificationTimeline.addWithNode((JSONObject) array.get(i), true);
                }
                return null;
            }
        }
        {
            // それ以外は新しいものを保存
            for (Integer i = 0; i < array.length(); ++i) {
                JSONObject node = (JSONObject) array.get(i);
                String primaryKey = primaryKeyWithNode(node);

                NotificationTimeline timeline = realm.where(NotificationTimeline.class).equalTo("primaryKey", primaryKey).findFirst();
                // An entry is added only when its exact JSON has not been stored before.
                if (timeline == null) {
                    Boolean read = false;
                    // If a row with the same id exists under a different key, the entry's JSON
                    // changed. The new row copies that row's read flag so an update does not
                    // reappear as unread.
                    RealmResults<NotificationTimeline> checkTimelines = realm.where(NotificationTimeline.class).equalTo("identifier", node.getInt("id")).findAll();
                    if (checkTimelines.size() > 0) {
                        NotificationTimeline checkTimeline = checkTimelines.get(0);
                        if (checkTimeline != null) read = checkTimeline.getRead();
                    }
                    NotificationTimeline.addWithNode(node, read);
                }
            }
        }

        realm.beginTransaction();

        // 過去 2 日(48時間)
        RealmResults<NotificationTimeline> timelinesLt2Days = realm.where(NotificationTimeline.class).equalTo("read", false).findAll().sort("identifier", Sort.ASCENDING);
        Date now = new Date();
        for (NotificationTimeline timeline : timelinesLt2Days) {
            long create = timeline.getCreatedAt().getTime();
            long difference = now.getTime() - create;
            double timeGap = TimeUnit.MILLISECONDS.toSeconds(difference);
            // A gap under 172800 seconds (48 hours) keeps the entry unread. For example, 200000
            // seconds, about 55.6 hours, marks it read.
            if (timeGap < 172800) {
                // 未読
                timeline.setRead(false);
            } else {
                // 既読
                timeline.setRead(true);
            }
        }

        // 過去 100
        RealmResults<NotificationTimeline> timelines100 = realm.where(NotificationTimeline.class).findAll().sort("identifier", Sort.ASCENDING);
        // The 100-row cap counts all notification rows together. Deletion starts from the lowest
        // identifiers in ascending order.
        if (timelines100.size() > 100) {
            for (Integer index = 0; index < (timelines100.size() - 100); ++index) {
                NotificationTimeline timeline = timelines100.get(index);
                if (timeline != null) timeline.deleteFromRealm();
            }
        }

        realm.commitTransaction();

        // 最新の未読のものを取得
        RealmResults<NotificationTimeline> unreadTimelines = realm.where(NotificationTimeline.class).equalTo("read", false).findAll().sort("identifier", Sort.ASCENDING);
        Log.e(AppUtil.getTag(), "unreadTimelinesWithArray: unread count: " + unreadTimelines.size());

        return unreadTimelines;
    }

    private static String primaryKeyWithNode(JSONObject node) {
        // Any change in the JSON text, including a changed "updated_at", yields a different key
        // and so a separate row.
        return AppUtil.MD5(node.toString());
    }

    /**
     * Unlike the disaster version, this always begins its own transaction, so it must be called
     * while no transaction is open, as the loop above does. A missing date throws JSONException,
     * and a malformed one throws ParseException.
     */
    private static void addWithNode(JSONObject node, Boolean read) throws JSONException, ParseException {
        String primaryKey = primaryKeyWithNode(node);
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        final Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        NotificationTimeline timeline = realm.where(NotificationTimeline.class).equalTo("primaryKey", primaryKey).findFirst();
        if (timeline == null) {
            // ついかする
            timeline = realm.createObject(NotificationTimeline.class, primaryKey);
        }
        // 情報の更新
        timeline.setIdentifier(node.getInt("id"));
        timeline.setRead(read);
        timeline.setJson(node.toString());
        timeline.setCreatedAt(dateFormat.parse(node.getString("created_at")));
        timeline.setUpdatedAt(dateFormat.parse(node.getString("updated_at")));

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
