/*
 * Stores chosen areas in the default Realm, each row holding the area's id, its name, a city
 * string and the area's JSON form. primaryKeyWithArea makes a key by passing the area's JSON to
 * AppUtil.MD5. addOrUpdate writes a row under a key inside a transaction, delete removes one by
 * key, and identifiers collects the stored area ids.
 */
package jp.minodex.oita.model.realm;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.psn.Area;

public class OitaPsnSetting extends RealmObject {

    // ===== static methods =====
    public static RealmResults<OitaPsnSetting> getAllObjects() {
        RealmResults<OitaPsnSetting> results = Realm.getDefaultInstance().where(OitaPsnSetting.class).findAll();
        return results;
    }
    /**
     * The key depends only on the JSON text of the area, so two areas with identical JSON map to
     * the same row.
     */
    public static String primaryKeyWithArea(Area area) {
        String json = area.toJSON();
        return AppUtil.MD5(json);
    }
    /**
     * The key is used as given and is not checked against primaryKeyWithArea, so passing a
     * different key for the same area creates a second row.
     */
    public static void addOrUpdate(String primaryKey,
                                   String city,
                                   Area area) {

        Date now = new Date();

        // Realm or DB
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        {
            OitaPsnSetting object =
                    realm.where(OitaPsnSetting.class)
                            .equalTo("primaryKey", primaryKey).findFirst();
            if (object == null) {
                // add
                object = realm.createObject(OitaPsnSetting.class, primaryKey);
                object.setCreatedAt(now);
            }
            object.setIdentifier(area.getId());
            object.setCity(city);
            object.setName(area.getName());
            object.setJson(area.toJSON());
            object.setUpdatedAt(now);
        }
        realm.commitTransaction();

        return;
    }
    public static void delete(String primaryKey) {
        // Realm or DB
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        {
            OitaPsnSetting object =
                    realm.where(OitaPsnSetting.class)
                            .equalTo("primaryKey", primaryKey).findFirst();
            // Cancelling here closes the transaction when the key is not found, so deleting an
            // absent key changes nothing.
            if (object == null) {
                realm.cancelTransaction();
                return;
            }

            object.deleteFromRealm();
        }
        realm.commitTransaction();

        return;
    }
    /**
     * Reads all rows through getAllObjects, which applies no sort, and returns their identifiers
     * in that order. The list is empty when nothing is stored, and it can hold repeated ids when
     * rows under different keys share one.
     */
    public static List<String> identifiers() {
        List<String> array = new ArrayList<>();
        for (OitaPsnSetting setting : OitaPsnSetting.getAllObjects()) {
            array.add(setting.getIdentifier());
        }
        return array;
    }

    // ===== properties =====
    @PrimaryKey
    @Required
    private String primaryKey;
    private String identifier;
    private String city;
    private String name;
    private String json;

    private Date createdAt;
    private Date updatedAt;

    public String getPrimaryKey() { return  primaryKey; }
    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getJson() { return json; }
    public void setJson(String json) { this.json = json; }
    public Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
    public Date getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }
}
