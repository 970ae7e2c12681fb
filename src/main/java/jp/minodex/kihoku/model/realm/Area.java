/*
 * Stores area records from JSON nodes in the default Realm, keyed by an MD5 hash of the id, the
 * zone and the optional area name. addWithNode inserts or updates one record, addAsZoneWithNode
 * replaces the whole table with one record, and clear empties the table. Each of these runs in its
 * own write transaction on the default instance. getString reads every stored identifier back as
 * one comma-joined string.
 */
package jp.minodex.kihoku.model.realm;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Locale;

import jp.minodex.core.application.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Area extends RealmObject {

    @PrimaryKey @Required
    private String primaryKey;
    private Integer identifier;
    private String zone;
    private String area;

    /**
     * Builds the key text as the id, a dash, the zone and then the area with no separator, using
     * an empty string when "area" is missing. For id 3, zone "A" and no area, the hashed text is
     * "3-A". Locale.US keeps the number in ASCII digits. A missing "id" or "zone" throws
     * JSONException.
     */
    public static String primaryKeyWithNode(JSONObject node) throws JSONException {
        String area = "";
        if (node.has("area")) area = node.getString("area");
        return AppUtil.MD5(String.format(Locale.US, "%d-%s%s", node.getInt("id"), node.getString("zone"), area));
    }

    public static void addWithNode(JSONObject node) throws JSONException {
        String primaryKey = primaryKeyWithNode(node);

        final Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Looking the key up inside the transaction makes this an upsert, so a repeated node
        // updates its existing row instead of adding a second one.
        Area area = realm.where(Area.class).equalTo("primaryKey", primaryKey).findFirst();
        if (area == null) {
            // ついかする
            area = realm.createObject(Area.class, primaryKey);
        }
        // 情報の更新
        area.setIdentifier(node.getInt("id"));
        area.setZone(node.getString("zone"));
        // When the node has no "area", an existing row keeps its earlier area value.
        if (node.has("area")) area.setArea(node.getString("area"));

        realm.commitTransaction();
    }

    public static void addAsZoneWithNode(JSONObject node) throws JSONException {
        String primaryKey = primaryKeyWithNode(node);

        final Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Every Area row is removed first, so after the commit the table holds only this node's
        // record. The lookup below then finds nothing and a new row is created.
        realm.delete(Area.class);

        Area area = realm.where(Area.class).equalTo("primaryKey", primaryKey).findFirst();
        if (area == null) {
            // ついかする
            area = realm.createObject(Area.class, primaryKey);
        }
        // 情報の更新
        area.setIdentifier(node.getInt("id"));
        area.setZone(node.getString("zone"));
        if (node.has("area")) area.setArea(node.getString("area"));

        realm.commitTransaction();
    }

    public static void clear() {
        final Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(Area.class);
        realm.commitTransaction();
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Integer getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Integer identifier) {
        this.identifier = identifier;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    /**
     * Joins the identifiers of all stored areas with commas: rows with ids 1 and 4 give "1,4". The
     * order is whatever the unsorted query returns. Returns null when no area is stored.
     */
    public static String getString() {
        // check area list
        RealmResults<Area> areaRealmResults = Realm.getDefaultInstance().where(Area.class).findAll();
        if (areaRealmResults.size() <= 0){
            return null;
        }
        String areas = "";
        for (Area area : areaRealmResults){
            areas = areas + area.getIdentifier() + ",";
        }
        if (areas.length() <= 0) return null;
        // Drops the trailing comma that the loop leaves after the last identifier.
        areas = areas.substring(0, areas.length() - 1);
        return areas;
    }
}
