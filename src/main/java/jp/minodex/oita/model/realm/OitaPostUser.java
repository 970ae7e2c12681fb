/*
 * Keeps the app user's profile in the default Realm and turns it into a JSON object. addOrUpdate
 * writes the profile under a given primary key inside a transaction. getUser and delete work on
 * whatever row the query finds first, without a key, so the code treats the table as holding a
 * single user. toJSON checks the required fields before it builds the object.
 */
package jp.minodex.oita.model.realm;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

import org.json.JSONObject;

public class OitaPostUser extends RealmObject {

    // ===== TAG =====
    private static final String TAG = "OitaPostUser";

  // ==== statics ======
  public static OitaPostUser getUser() {
    OitaPostUser object = Realm.getDefaultInstance().where(OitaPostUser.class).findFirst();
    return object;
  }
    public static void addOrUpdate(String primaryKey,
                                   String name,
                                   String kana,
                                   String zipcode,
                                   String address,
                                   Integer license,
                                   String language,
                                   Integer yearOfBirth
    ) {

        Date now = new Date();

        // Realm or DB
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        {
            OitaPostUser user =
                    realm.where(OitaPostUser.class)
                            .equalTo("primaryKey", primaryKey).findFirst();
            // A missing key creates a new row with createdAt set. An existing row keeps its
            // createdAt, but every profile field is overwritten, including with any null values
            // passed in.
            if (user == null) {
                // add
                user = realm.createObject(OitaPostUser.class, primaryKey);
                user.setCreatedAt(now);
            }

            user.setName(name);
            user.setKana(kana);
            user.setZipcode(zipcode);
            user.setAddress(address);
            user.setlicense(license);
            user.setLanguage(language);
            user.setYearOfBirth(yearOfBirth);
        }
        realm.commitTransaction();

        return;
    }
    public static void delete() {
      Realm realm = Realm.getDefaultInstance();
      realm.beginTransaction();
      {
        OitaPostUser user = realm.where(OitaPostUser.class).findFirst();
        // With no user stored, an error is logged and the transaction is cancelled, so it is not
        // left open.
        if (user == null) {
          Log.e(TAG, "delete: user is null.");
          realm.cancelTransaction();
          return;
        }

        user.deleteFromRealm();
      }
      realm.commitTransaction();
      return;
    }

  // ==== methods ====
    public JSONObject toJSON() throws Exception{
        if (this.getName() == null || this.getZipcode() == null || this.getAddress() == null
                || this.getlicense() == null || this.getLanguage() == null || this.getYearOfBirth() == null) {
            throw new Exception("Invalid parameters.");
        }

        JSONObject obj = new JSONObject();
        obj.put("name", this.getName());
        if (this.getKana() != null) {
            obj.put("kana", this.getKana());
        }
        obj.put("zipcode", this.getZipcode());
        obj.put("address", this.getAddress());
        obj.put("license", this.getlicense());
        obj.put("language", this.getLanguage());
        // The output key is the snake_case year_of_birth, not the field name yearOfBirth.
        obj.put("year_of_birth", this.getYearOfBirth());

        return obj;
    }

    // ===== properties =====
    @PrimaryKey
    @Required
    private String primaryKey;
    private String name;
    private String kana;
    private String zipcode;
    private String address;
    /**
     * license is held as an Integer and written into the JSON output as a number.
     */
    private Integer license;
    private String language;
    private Integer yearOfBirth;

    private Date createdAt;
    private Date updatedAt;

    public String getPrimaryKey() { return  primaryKey; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getKana() { return this.kana; }
    public void setKana(String kana) { this.kana = kana; }
    public String getZipcode() { return zipcode; }
    public void setZipcode(String zipcode) { this.zipcode = zipcode; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public Integer getlicense() { return license; }
    public void setlicense(Integer license) { this.license = license; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public Integer getYearOfBirth() { return yearOfBirth; }
    public void setYearOfBirth(Integer yearOfBirth) { this.yearOfBirth = yearOfBirth; }
    public Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
    public Date getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }
}
