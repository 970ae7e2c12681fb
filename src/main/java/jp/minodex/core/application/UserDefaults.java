/*
 * Keeps the app's user settings in the default SharedPreferences through one shared instance that
 * is created when the class loads. Every value is stored as a string. Getters parse numbers,
 * booleans and JSON (via Gson or JSONArray) on the way out, and fall back to fixed values when a
 * key is absent or a parse fails. Most methods first call setupSharedPref, which binds the store
 * lazily to whichever Android context AppConfig holds at that moment. Some getters first write
 * missing defaults through enrollDefaultValue. Push-notification codes are seeded once by
 * setPushNotificationDefaults and read back in a fixed order as a list or a comma-joined string.
 */
package jp.minodex.core.application;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.crypt.CryptUtil;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.json.psn.Setting;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Singleton wrapper over one SharedPreferences file. Callers reach it through getInstance, because
 * the constructor is private.
 */
public class UserDefaults {

    private final static String TAG = "UserDefaults";
    /**
     * Built during static initialisation, before the key-name fields declared below it are
     * assigned. The constructor must therefore not read those key fields; today it only calls
     * setupSharedPref, which uses none of them.
     */
    private static UserDefaults ourInstance = new UserDefaults();
    private static String cryptKey = CryptUtil.generateKeyString();

    /**
     * Returns the instance created at class load. Its preferences may still be unbound if no
     * context was available then, and each accessor retries the binding.
     */
    public static UserDefaults getInstance() {
        return ourInstance;
    }

    /**
     * Null until setupSharedPref finds a context. Once it is set, it is never replaced.
     */
    private SharedPreferences sharedPref;

    private static String kUserDefaultsKeyForEncrypted = "UserDefaultsKeyForEncrypted";

    /**
     * Preference key names. They are not final but are never reassigned here, so each string is
     * the on-disk key for its setting and must stay stable to keep reading previously saved data.
     */
    private static String kUserDefaultsKeyForRadius = "UserDefaultsKeyForRadius";
    private static String kUserDefaultsKeyForTravelMode = "UserDefaultsKeyForTravelMode";
    private static String kUserDefaultsKeyForLimit = "UserDefaultsKeyForLimit";
    private static String kUserDefaultsKeyForStartArOnLandscape = "UserDefaultsKeyForStartArOnLandscape";
    private static String kUserDefaultsKeyForHelpOnFirstBootV5 = "UserDefaultsKeyForHelpOnFirstBootV5";

    /**
     * Keys for the personal details entered for the safety feature. They have no defaults, so
     * their getters return null, or -1 for sex, until a value is set.
     */
    private static String kUserDefaultsKeyForSafetyFamilyName = "UserDefaultsKeyForSafetyFamilyName";
    private static String kUserDefaultsKeyForSafetyGivenName = "UserDefaultsKeyForSafetyGivenName";
    private static String kUserDefaultsKeyForSafetyAlternateFamilyName = "UserDefaultsKeyForSafetyAlternateFamilyName";
    private static String kUserDefaultsKeyForSafetyAlternateGivenName = "UserDefaultsKeyForSafetyAlternateGivenName";
    private static String kUserDefaultsKeyForSafetySex = "UserDefaultsKeyForSafetySex";
    private static String kUserDefaultsKeyForSafetyGroupCode = "UserDefaultsKeyForSafetyGroupCode";

    private static String kUserDefaultsKeyForHomeLatitude = "UserDefaultsKeyForHomeLatitude";
    private static String kUserDefaultsKeyForHomeLongitude = "UserDefaultsKeyForHomeLongitude";
    private static String kUserDefaultsKeyForDeviceToken = "UserDefaultsKeyForDeviceToken";
    private static String kUserDefaultsKeyForDeviceTokenBackup = "UserDefaultsKeyForDeviceTokenBackup";
    private static String kUserDefaultsKeyForUUID = "UserDefaultsKeyForUUID";
    private static String kUserDefaultsKeyForUseCamouflageUserLocation = "UserDefaultsKeyForUseCamouflageUserLocation";
    private static String kUserDefaultsKeyForTileCacheSize = "UserDefaultsKeyForTileCacheSize";
    private static String kUserDefaultsKeyForUseSignificantLocationChangeMonitoring = "UserDefaultsKeyForUseSignificantLocationChangeMonitoring";
    private static String kUserDefaultsKeyForUseFluentdLog = "UserDefaultsKeyForUseFluentdLog";
    private static String kUserDefaultsKeyForPsnSettings = "UserDefaultsKeyForPsnSettings";
    private static String kUserDefaultsKeyForFixedUserLocation = "UserDefaultsKeyForFixedUserLocation";
    private static String kUserDefaultsKeyForUseFixedUserLocationAsPresentation = "UserDefaultsKeyForUseFixedUserLocationAsPresentation";
    private static String kUserDefaultsKeyForPrefectureNameOfFixedUserLocation = "UserDefaultsKeyForPrefectureNameOfFixedUserLocation";
    private static String kUserDefaultsKeyForCityNameOfFixedUserLocation = "UserDefaultsKeyForCityNameOfFixedUserLocation";

    /**
     * One key per push-notification category. Each holds a code string, or an empty string meaning
     * the category is off. See getPushNotification and getPushNotificationList.
     */
    private static String kUserDefaultsKeyForPushNotificationCivilProtection = "UserDefaultsKeyForPushNotificationCivilProtection";
    private static String kUserDefaultsKeyForPushNotificationTsunami = "UserDefaultsKeyForPushNotificationTsunami";
    private static String kUserDefaultsKeyForPushNotificationNankaiTrough = "UserDefaultsKeyForPushNotificationNankaiTrough";
    private static String kUserDefaultsKeyForPushNotificationVolcano = "UserDefaultsKeyForPushNotificationVolcano";
    private static String kUserDefaultsKeyForPushNotificationEarthquake5Nationwide = "UserDefaultsKeyForPushNotificationEarthquake5Nationwide";
    private static String kUserDefaultsKeyForPushNotificationEarthquake3 = "UserDefaultsKeyForPushNotificationEarthquake3";
    private static String kUserDefaultsKeyForPushNotificationEarthquake4 = "UserDefaultsKeyForPushNotificationEarthquake4";
    private static String kUserDefaultsKeyForPushNotificationEarthquake5 = "UserDefaultsKeyForPushNotificationEarthquake5";
    private static String kUserDefaultsKeyForPushNotificationEvacuationOrder = "UserDefaultsKeyForPushNotificationEvacuationOrder";
    private static String kUserDefaultsKeyForPushNotificationLandslide = "UserDefaultsKeyForPushNotificationLandslide";
    private static String kUserDefaultsKeyForPushNotificationInundation = "UserDefaultsKeyForPushNotificationInundation";
    private static String kUserDefaultsKeyForPushNotificationWeatherAlerm = "UserDefaultsKeyForPushNotificationWeatherAlerm";
    private static String kUserDefaultsKeyForPushNotificationWeatherWarning = "UserDefaultsKeyForPushNotificationWeatherWarning";
    private static String kUserDefaultsKeyForPushNotificationVolcanicInformation = "UserDefaultsKeyForPushNotificationVolcanicInformation";
    private static String kUserDefaultsKeyForPushNotificationShelter = "UserDefaultsKeyForPushNotificationShelter";
    private static String kUserDefaultsKeyForPushNotificationLocalizedHeavyRain = "UserDefaultsKeyForPushNotificationLocalizedHeavyRain";
    private static String kUserDefaultsKeyForPushNotificationTornadoWarning = "UserDefaultsKeyForPushNotificationTornadoWarning";

    /**
     * Marker key. Once it holds any non-empty value, setPushNotificationDefaults does nothing.
     */
    private static String kUserDefaultsKeyForPushNotificationDefaultsWritten = "UserDefaultsKeyForPushNotificationDefaultsWritten";

    private static String kUserDefaultsKeyForLocalIdentifiers = "UserDefaultsKeyForLocalIdentifiers";
    private static String kUserDefaultsKeyForDidSaveTimeline = "UserDefaultsKeyForDidSaveTimeline";
    private static String kUserDefaultsKeyForTokenIdentifier = "UserDefaultsKeyForTokenIdentifier";
    private static String kUserDefaultsKeyForStaffIdentifier = "UserDefaultsKeyForStaffIdentifier";
    private static String kUserDefaultsKeyForAPIKeyForPost = "UserDefaultsKeyForAPIKeyForPost";
    private static String kUserDefaultsKeyForCodeForPost = "UserDefaultsKeyForCodeForPost";

    /**
     * Binds the preferences immediately if AppConfig already has a context; otherwise the first
     * accessor that finds one does it.
     */
    private UserDefaults() {
        this.setupSharedPref();
    }

    /**
     * Binds sharedPref once, preferring the main activity as context and falling back to the
     * broadcast receiver context. If neither is available the field stays null, and the next call
     * tries again. After a successful bind, the early return makes repeat calls cheap.
     */
    private void setupSharedPref () {
        if (this.sharedPref != null) {
            return;
        }

        // These two logs record which contexts were present on each unbound attempt, so it is
        // visible from which context the store was finally opened.
        Log.e(AppUtil.getTag(), (AppConfig.getInstance().getMainActivity() == null ? "MainActivity is null." : "MainActivity is not null."));
        Log.e(AppUtil.getTag(), (AppConfig.getInstance().getBroadcastRecieverContext() == null ? "Broadcast context is null." : "Broadcast context is not null."));
        // The activity context wins when both are present. Both lead to the same default
        // preferences file, so the choice only decides which context opens it.
        if (AppConfig.getInstance().getMainActivity() != null) {
            this.sharedPref = PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance().getMainActivity());
        } else if (AppConfig.getInstance().getBroadcastRecieverContext() != null) {
            // Reached when the code runs without a main activity, for example from a broadcast
            // receiver.
            this.sharedPref = PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance().getBroadcastRecieverContext());
            Log.e(AppUtil.getTag(), "Shared preferences set using broadcast context." + this.sharedPref.toString());
        }
    }

    /**
     * Writes a default for each listed key that has no stored string yet, leaving existing values
     * untouched. It is called at the start of getRadius, getTravelMode, getLimit,
     * getUseFixedUserLocationAsPresentation and getDidSaveTimeline, so defaults appear the first
     * time any of those runs. If no context is bound it silently writes nothing.
     */
    private void enrollDefaultValue() throws Exception {
        this.setupSharedPref();
        if (this.sharedPref!= null) {
            // One editor is shared by all the checks. Each put is followed by its own apply, so
            // every default is queued as soon as it is decided.
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // The existence test uses getString with a null fallback. A key counts as missing only
            // when no value is stored under it.
            if (this.sharedPref.getString(kUserDefaultsKeyForRadius, null) == null) {
                // The default radius is stored as the text "1.0" and is read back by getRadius
                // through Double.parseDouble.
                editor.putString(kUserDefaultsKeyForRadius, Double.toString(1.0)).apply();
            }
            if (this.sharedPref.getString(kUserDefaultsKeyForTravelMode, null) == null) {
                editor.putString(kUserDefaultsKeyForTravelMode, "walking").apply();
            }
            if (this.sharedPref.getString(kUserDefaultsKeyForLimit, null) == null) {
                editor.putString(kUserDefaultsKeyForLimit, Integer.toString(25)).apply();
            }
            if (this.sharedPref.getString(kUserDefaultsKeyForTileCacheSize, null) == null) {
                // The cache size is stored as a float string, "50.0". No getter for it appears in
                // this class.
                editor.putString(kUserDefaultsKeyForTileCacheSize, Float.toString(50.0f)).apply();
            }
            if (this.sharedPref.getString(kUserDefaultsKeyForStartArOnLandscape, null) == null) {
                editor.putString(kUserDefaultsKeyForStartArOnLandscape, Boolean.toString(false)).apply();
            }
            if (this.sharedPref.getString(kUserDefaultsKeyForHelpOnFirstBootV5, null) == null) {
                editor.putString(kUserDefaultsKeyForHelpOnFirstBootV5, Boolean.toString(false)).apply();
            }
            // This is the only boolean default here that is true. The others listed default to
            // "false".
            if (this.sharedPref.getString(kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, null) == null) {
                editor.putString(kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, Boolean.toString(true)).apply();
            }
            if (this.sharedPref.getString(kUserDefaultsKeyForUseFluentdLog, null) == null) {
                editor.putString(kUserDefaultsKeyForUseFluentdLog, Boolean.toString(false)).apply();
            }
            if (this.sharedPref.getString(kUserDefaultsKeyForUseCamouflageUserLocation, null) == null) {
                editor.putString(kUserDefaultsKeyForUseCamouflageUserLocation, Boolean.toString(false)).apply();
            }
            if (this.sharedPref.getString(kUserDefaultsKeyForUseFixedUserLocationAsPresentation, null) == null) {
                editor.putString(kUserDefaultsKeyForUseFixedUserLocationAsPresentation, Boolean.toString(false)).apply();
            }
        }
    }

    /**
     * Stores the radius as its Double.toString form, for example 2.5 becomes "2.5", which
     * getRadius parses back.
     */
    public void setRadius(double radius) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForRadius, Double.toString(radius)).apply();
    }
    /**
     * Returns the stored radius. After defaults are enrolled a fresh install reads "1.0", giving
     * 1.0. If the stored text cannot be parsed, such as "abc", the NumberFormatException is logged
     * and 0.5 is returned instead.
     */
    public double getRadius() {
        this.setupSharedPref();
        try{
            // Runs first so that the read below finds "1.0" rather than null on a fresh store.
            this.enrollDefaultValue();
            return Double.parseDouble(this.sharedPref.getString(kUserDefaultsKeyForRadius, null));
        } catch (Exception ex) {
            Log.e(TAG, "getRadius: ", ex);
            return 0.5;
        }
    }

    public void setTravelMode(String travelMode) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForTravelMode, travelMode).apply();
    }
    /**
     * Returns the stored travel mode, or "walking" if it is absent or if reading throws. Defaults
     * are enrolled first, so on a fresh store the stored value is itself "walking".
     */
    public String getTravelMode () {
        this.setupSharedPref();
        try {
            this.enrollDefaultValue();
            return this.sharedPref.getString(kUserDefaultsKeyForTravelMode, "walking");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "walking";
        }
    }
    /**
     * Maps the travel mode to an index. "walking" gives 1 and any other string, for example
     * "driving", gives 0. The comparison is case-sensitive, so "Walking" also gives 0.
     */
    public int getTravelModeIndex() {
        this.setupSharedPref();
        if (this.getTravelMode().equals("walking")) {
            return 1;
        } else {
            return 0;
        }
    }

    public void setLimit(int limit) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForLimit, Integer.toString(limit)).apply();
    }
    /**
     * Returns the stored limit as an int. Defaults give "25", which parses to 25. A stored value
     * such as "abc" or "3.5" throws NumberFormatException, which is caught, and 25 is returned.
     */
    public int getLimit() {
        this.setupSharedPref();
        try{
            this.enrollDefaultValue();
            return Integer.parseInt(this.sharedPref.getString(kUserDefaultsKeyForLimit, "25"));
        } catch(Exception ex) {
            ex.printStackTrace();
            return 25;
        }
    }

    public void setSafetyFamilyName(String familyName) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForSafetyFamilyName, familyName).apply();
    }
    /**
     * Returns null until setSafetyFamilyName has stored a value. The other safety name and
     * group-code getters work the same way.
     */
    public String getSafetyFamilyName() {
        this.setupSharedPref();
        return this.sharedPref.getString(kUserDefaultsKeyForSafetyFamilyName, null);
    }

    public void setSafetyGivenName(String givenName) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForSafetyGivenName, givenName).apply();
    }
    public String getSafetyGivenName() {
        this.setupSharedPref();
        return this.sharedPref.getString(kUserDefaultsKeyForSafetyGivenName, null);
    }

    public void setSafetyAlternateFamilyName(String familyName) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForSafetyAlternateFamilyName, familyName).apply();
    }
    public String getSafetyAlternateFamilyName() {
        this.setupSharedPref();
        return this.sharedPref.getString(kUserDefaultsKeyForSafetyAlternateFamilyName, null);
    }

    public void setSafetyAlternateGivenName(String givenName) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForSafetyAlternateGivenName, givenName).apply();
    }
    public String getSafetyAlternateGivenName() {
        this.setupSharedPref();
        return this.sharedPref.getString(kUserDefaultsKeyForSafetyAlternateGivenName, null);
    }

    public void setSafetySex(int sex) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForSafetySex, Integer.toString(sex)).apply();
    }
    /**
     * Returns -1 when no sex has been stored, otherwise the stored integer, for example "2" gives
     * 2. There is no catch, so stored text that is not an integer throws NumberFormatException to
     * the caller.
     */
    public int getSafetySex() {
        this.setupSharedPref();
        return (this.sharedPref.getString(kUserDefaultsKeyForSafetySex, null) == null ? -1 : Integer.parseInt(this.sharedPref.getString(kUserDefaultsKeyForSafetySex, null)));
    }

    public void setSafetyGroupCode(String groupCode) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForSafetyGroupCode, groupCode).apply();
    }
    public String getSafetyGroupCode() {
        this.setupSharedPref();
        return this.sharedPref.getString(kUserDefaultsKeyForSafetyGroupCode, null);
    }

    public void setUUID(String uuid) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForUUID, uuid).apply();
    }
    public String getUUID() {
        this.setupSharedPref();
        return this.sharedPref.getString(kUserDefaultsKeyForUUID, null);
    }

    public void setHomeLatitude(double latitude) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForHomeLatitude, String.valueOf(latitude)).apply();
    }
    /**
     * Returns -1.0 when no latitude is stored, otherwise the parsed value, for example "35.6"
     * gives 35.6. Callers cannot tell "unset" from a stored -1.0.
     */
    public double getHomeLatitude() {
        this.setupSharedPref();
        return (this.sharedPref.getString(kUserDefaultsKeyForHomeLatitude, null) == null ? -1.0 : Double.parseDouble(this.sharedPref.getString(kUserDefaultsKeyForHomeLatitude, null)));
    }

    public void setHomeLongitude(double longitude) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForHomeLongitude, String.valueOf(longitude)).apply();
    }
    /**
     * Same scheme as getHomeLatitude: -1.0 when absent, otherwise the parsed double.
     */
    public double getHomeLongitude() {
        this.setupSharedPref();
        return (this.sharedPref.getString(kUserDefaultsKeyForHomeLongitude, null) == null ? -1.0 : Double.parseDouble(this.sharedPref.getString(kUserDefaultsKeyForHomeLongitude, null)));
    }

    public void setDeviceToken(String deviceToken) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForDeviceToken, deviceToken).apply();
    }
    public String getDeviceToken() {
        this.setupSharedPref();
        return this.sharedPref.getString(kUserDefaultsKeyForDeviceToken, null);
    }

    public void setDeviceTokenBackup(String deviceToken) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForDeviceTokenBackup, deviceToken).apply();
    }
    public String getDeviceTokenBackup() {
        this.setupSharedPref();
        return this.sharedPref.getString(kUserDefaultsKeyForDeviceTokenBackup, null);
    }

    public void setUseSignificantLocationChangeMonitoring(boolean use) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, Boolean.toString(use)).apply();
    }
    /**
     * Boolean.valueOf returns true only for the text "true", ignoring case, and false for null.
     * This getter does not enroll defaults, so until another getter has written the default of
     * true, an absent key reads as false.
     */
    public boolean getUseSignificantLocationChangeMonitoring() {
        this.setupSharedPref();
        return Boolean.valueOf(this.sharedPref.getString(kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, null));
    }

    /**
     * Serialises the array with Gson into one JSON string under a single key. A null array is
     * serialised by Gson as its own JSON form.
     */
    public void setPsnSettings (Setting[] settings) {
        String jsonStr = new Gson().toJson(settings);
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForPsnSettings, jsonStr).apply();
    }
    /**
     * Returns null when nothing was stored. Otherwise Gson rebuilds a new Setting array from the
     * saved JSON, so changes to the returned objects are not saved until setPsnSettings is called
     * again.
     */
    public Setting[] getPsnSettings() {
        this.setupSharedPref();

        String json = this.sharedPref.getString(kUserDefaultsKeyForPsnSettings, null);
        if (json == null) {
            return null;
        }

        return new Gson().fromJson(json, Setting[].class);
    }

    public void setUseFluentdLog(boolean use) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForUseFluentdLog, Boolean.toString(use)).apply();
    }
    /**
     * Reads as false when absent, because Boolean.valueOf(null) is false, and this getter enrolls
     * no defaults.
     */
    public boolean getUseFluentdLog() {
        this.setupSharedPref();
        return Boolean.valueOf(this.sharedPref.getString(kUserDefaultsKeyForUseFluentdLog, null));
    }

    public void setUseFixedUserLocationAsPresentation(boolean use) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForUseFixedUserLocationAsPresentation, Boolean.toString(use)).apply();
    }
    /**
     * Enrolls defaults first, so a fresh store holds "false" here. If enrolling or reading throws,
     * the exception is logged and false is returned.
     */
    public boolean getUseFixedUserLocationAsPresentation() {
        this.setupSharedPref();
        try{
            this.enrollDefaultValue();
            return Boolean.valueOf(this.sharedPref.getString(kUserDefaultsKeyForUseFixedUserLocationAsPresentation, null));
        } catch (Exception ex) {
            Log.e(TAG, "getUseFixedUserLocationAsPresentation: ", ex);
            return false;
        }
    }

    /**
     * Stores the whole Location as Gson JSON. getFixedUserLocation deserialises it back into a new
     * Location object.
     */
    public void setFixedUserLocation(Location location) {
        String jsonStr = new Gson().toJson(location);
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForFixedUserLocation, jsonStr).apply();
    }
    /**
     * Returns null when no location was saved. Otherwise it returns a Location rebuilt from the
     * stored JSON.
     */
    public Location getFixedUserLocation() {
        this.setupSharedPref();
        if (this.sharedPref.getString(kUserDefaultsKeyForFixedUserLocation, null) == null) {
            return null;
        }
        return new Gson().fromJson(this.sharedPref.getString(kUserDefaultsKeyForFixedUserLocation, null), Location.class);
    }
    public void setPrefectureNameOfFixedUserLocation(String prefectureName) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForPrefectureNameOfFixedUserLocation, prefectureName).apply();
    }
    /**
     * Returns the stored prefecture name, or null if none was saved. An empty string is returned
     * as-is.
     */
    public String getPrefectureNameOfFixedUserLocation() {
        this.setupSharedPref();
        if (this.sharedPref.getString(kUserDefaultsKeyForPrefectureNameOfFixedUserLocation, null) == null) {
            return null;
        }
        return this.sharedPref.getString(kUserDefaultsKeyForPrefectureNameOfFixedUserLocation, null);
    }
    public void setCityNameOfFixedUserLocation(String cityName) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForCityNameOfFixedUserLocation, cityName).apply();
    }
    public String getCityNameOfFixedUserLocation() {
        this.setupSharedPref();
        return  this.sharedPref.getString(kUserDefaultsKeyForCityNameOfFixedUserLocation, null);
    }

    /**
     * Generic writer for push-notification keys. Note the argument order: value first, then key.
     * Storing "" marks a category as off, because getPushNotification treats empty as unset.
     */
    public void setPushNotification (String value, String key) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(key, value).apply();
    }
    /**
     * Returns the value stored under the given key. It returns null both when the key is absent
     * and when it holds an empty string, so callers only need a null check.
     */
    public String getPushNotification(String key) {
        this.setupSharedPref();
        if (this.sharedPref.getString(key, null) == null) {
            return null;
        }
        String ret = this.sharedPref.getString(key, null);
        // This is where empty is folded into null. For example, the "" written for the
        // weather-warning key by the defaults comes back as null.
        if (ret == null || ret.length() == 0) {
            ret = null;
        }
        return ret;
    }
    /**
     * Seeds every category except Earthquake3 and NankaiTrough with its default code, then records
     * the marker so later calls return early. This runs once per install unless the marker key is
     * cleared. It overwrites any category values stored before the marker existed.
     */
    public void setPushNotificationDefaults() {
        // The marker is read through getPushNotification, so an empty marker would not stop the
        // seeding.
        if (this.getPushNotification(kUserDefaultsKeyForPushNotificationDefaultsWritten) != null) {
            return; // 書込み済み。
        }

        // The codes are opaque strings that pass through unchanged into getPushNotificationList.
        // Changing one changes what that list returns for a fresh install.
        this.setPushNotificationCivilProtection("1");
        this.setPushNotificationTsunami("14");
        this.setPushNotificationVolcano("3");
        this.setPushNotificationEarthquake5Nationwide("4");
        this.setPushNotificationEarthquake4("6");
        this.setPushNotificationEarthquake5("5");
        this.setPushNotificationEvacuationOrder("8");
        this.setPushNotificationLandslide("9");
        this.setPushNotificationInundation("10");
        this.setPushNotificationWeatherAlerm("11");
        // An empty string stores the category as off. getPushNotification turns it into null, and
        // the list skips it.
        this.setPushNotificationWeatherWarning("");
        this.setPushNotificationVolcanicInformation("17");
        this.setPushNotificationShelter("15");
        this.setPushNotificationLocalizedHeavyRain("18");
        this.setPushNotificationTornadoWarning("");

        // Written last, after every category value has been put. Its presence is what later calls
        // check.
        this.setPushNotification("Written!", kUserDefaultsKeyForPushNotificationDefaultsWritten);
    }
    /**
     * Joins the list with commas and no spaces. With only the defaults written this gives
     * "1,14,13,3,4,6,5,8,9,10,11,17,15,18". It returns null when the list is null.
     */
    public String getPushNotifications() {
        List<String> pushNotificationList = this.getPushNotificationList();
        if (pushNotificationList == null) {
            return null;
        }
        return StringUtils.join(pushNotificationList, ",");
    }
    /**
     * Collects the enabled category codes in a fixed order, skipping any that read as null or
     * empty. With only the defaults written, Earthquake3, WeatherWarning and TornadoWarning are
     * skipped, and NankaiTrough contributes "13" from its own fallback, giving 14 entries.
     */
    public List<String> getPushNotificationList() {
        List<String> ret = new ArrayList<>();

        String civilProtection = this.getPushNotificationCivilProtection();
        if (civilProtection != null && civilProtection.length() != 0) {
            ret.add(civilProtection);
        }

        String tsunami = this.getPushNotificationTsunami();
        if (tsunami != null && tsunami.length() != 0) {
            ret.add(tsunami);
        }

        // Unlike the other getters here, an absent NankaiTrough key yields "13", so the category
        // counts as on until a value, possibly "", is stored.
        String nankaiTrough = this.getPushNotificationNankaiTrough();
        if (nankaiTrough != null && nankaiTrough.length() != 0) {
            ret.add(nankaiTrough);
        }

        String volcano = this.getPushNotificationVolcano();
        if (volcano != null && volcano.length() != 0) {
            ret.add(volcano);
        }

        String earthquake5Nationwide = this.getPushNotificationEarthquake5Nationwide();
        if (earthquake5Nationwide != null && earthquake5Nationwide.length() != 0) {
            ret.add(earthquake5Nationwide);
        }

        // Earthquake3 gets no default, so it is skipped until setPushNotificationEarthquake3
        // stores a non-empty code.
        String earthquake3 = this.getPushNotificationEarthquake3();
        if (earthquake3 != null && earthquake3.length() != 0) {
            ret.add(earthquake3);
        }

        String earthquake4 = this.getPushNotificationEarthquake4();
        if (earthquake4 != null && earthquake4.length() != 0) {
            ret.add(earthquake4);
        }

        // Any stored value for this setting is sent as "5"
        String earthquake5 = this.getPushNotificationEarthquake5();
        if (earthquake5 != null && earthquake5.length() != 0) {
            ret.add(earthquake5.equals("5") ? earthquake5 : "5");
        }

        String evacuationOrder = this.getPushNotificationEvacuationOrder();
        if (evacuationOrder != null && evacuationOrder.length() != 0) {
            ret.add(evacuationOrder);
        }

        String landslide = this.getPushNotificationLandslide();
        if (landslide != null && landslide.length() != 0) {
            ret.add(landslide);
        }

        String inundation = this.getPushNotificationInundation();
        if (inundation != null && inundation.length() != 0) {
            ret.add(inundation);
        }

        String weatherAlerm = this.getPushNotificationWeatherAlerm();
        if (weatherAlerm != null && weatherAlerm.length() != 0) {
            ret.add(weatherAlerm);
        }

        // WeatherWarning defaults to "" and is therefore left out unless a code is stored later.
        String weatherWarning = this.getPushNotificationWeatherWarning();
        if (weatherWarning != null && weatherWarning.length() != 0) {
            ret.add(weatherWarning);
        }

        String volcanicInformation = this.getPushNotificationVolcanicInformation();
        if (volcanicInformation != null && volcanicInformation.length() != 0) {
            ret.add(volcanicInformation);
        }

        String shelter = this.getPushNotificationShelter();
        if (shelter != null && shelter.length() != 0) {
            ret.add(shelter);
        }

        String localizedHeavyRain = this.getPushNotificationLocalizedHeavyRain();
        if (localizedHeavyRain != null && localizedHeavyRain.length() != 0) {
            ret.add(localizedHeavyRain);
        }

        String tornadoWarning = this.getPushNotificationTornadoWarning();
        if (tornadoWarning != null && tornadoWarning.length() != 0) {
            ret.add(tornadoWarning);
        }

        // An empty list is turned into null, which getPushNotifications passes on as null rather
        // than "".
        return (ret.size() == 0 ? null : ret);
    }
    public void setPushNotificationCivilProtection(String civilProtection) {
        this.setPushNotification(civilProtection, kUserDefaultsKeyForPushNotificationCivilProtection);
    }
    public String getPushNotificationCivilProtection() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationCivilProtection);
    }

    public void setPushNotificationTsunami(String tsunami) {
        this.setPushNotification(tsunami, kUserDefaultsKeyForPushNotificationTsunami);
    }
    public String getPushNotificationTsunami() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationTsunami);
    }

    public void setPushNotificationNankaiTrough(String nankaiTrough) {
        this.setPushNotification(nankaiTrough, kUserDefaultsKeyForPushNotificationNankaiTrough);
    }
    /**
     * When the key is absent the getter answers "13" directly. When it is present the value goes
     * through getPushNotification, so a stored "" gives null and the category is off.
     */
    public String getPushNotificationNankaiTrough() {
        return (this.sharedPref.getString(kUserDefaultsKeyForPushNotificationNankaiTrough, null) == null ? "13" : this.getPushNotification(kUserDefaultsKeyForPushNotificationNankaiTrough));
    }

    public void setPushNotificationVolcano(String volcano) {
        this.setPushNotification(volcano, kUserDefaultsKeyForPushNotificationVolcano);
    }
    public String getPushNotificationVolcano() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationVolcano);
    }

    public void setPushNotificationEarthquake5Nationwide(String earthquake5Nationwide) {
        this.setPushNotification(earthquake5Nationwide, kUserDefaultsKeyForPushNotificationEarthquake5Nationwide);
    }
    public String getPushNotificationEarthquake5Nationwide() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationEarthquake5Nationwide);
    }

    public void setPushNotificationEarthquake3(String earthquake3) {
        this.setPushNotification(earthquake3, kUserDefaultsKeyForPushNotificationEarthquake3);
    }
    public String getPushNotificationEarthquake3() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationEarthquake3);
    }

    public void setPushNotificationEarthquake4(String earthquake4) {
        this.setPushNotification(earthquake4, kUserDefaultsKeyForPushNotificationEarthquake4);
    }
    public String getPushNotificationEarthquake4() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationEarthquake4);
    }

    public void setPushNotificationEarthquake5(String earthquake5) {
        this.setPushNotification(earthquake5, kUserDefaultsKeyForPushNotificationEarthquake5);
    }
    public String getPushNotificationEarthquake5() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationEarthquake5);
    }

    public void setPushNotificationEvacuationOrder(String evacuationOrder) {
        this.setPushNotification(evacuationOrder, kUserDefaultsKeyForPushNotificationEvacuationOrder);
    }
    public String getPushNotificationEvacuationOrder() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationEvacuationOrder);
    }

    public void setPushNotificationLandslide(String landslide) {
        this.setPushNotification(landslide, kUserDefaultsKeyForPushNotificationLandslide);
    }
    public String getPushNotificationLandslide() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationLandslide);
    }

    public void setPushNotificationInundation(String inundation) {
        this.setPushNotification(inundation, kUserDefaultsKeyForPushNotificationInundation);
    }
    public String getPushNotificationInundation() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationInundation);
    }

    public void setPushNotificationWeatherAlerm(String weatherAlerm) {
        this.setPushNotification(weatherAlerm, kUserDefaultsKeyForPushNotificationWeatherAlerm);
    }
    public String getPushNotificationWeatherAlerm() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationWeatherAlerm);
    }

    public void setPushNotificationWeatherWarning(String weatherWarning) {
        this.setPushNotification(weatherWarning, kUserDefaultsKeyForPushNotificationWeatherWarning);
    }
    public String getPushNotificationWeatherWarning() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationWeatherWarning);
    }

    public void setPushNotificationVolcanicInformation(String volcanicInformation) {
        this.setPushNotification(volcanicInformation, kUserDefaultsKeyForPushNotificationVolcanicInformation);
    }
    public String getPushNotificationVolcanicInformation() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationVolcanicInformation);
    }

    public void setPushNotificationShelter(String shelter) {
        this.setPushNotification(shelter, kUserDefaultsKeyForPushNotificationShelter);
    }
    public String getPushNotificationShelter() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationShelter);
    }

    public void setPushNotificationLocalizedHeavyRain(String localizedHeavyRain) {
        this.setPushNotification(localizedHeavyRain, kUserDefaultsKeyForPushNotificationLocalizedHeavyRain);
    }
    public String getPushNotificationLocalizedHeavyRain() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationLocalizedHeavyRain);
    }

    public void setPushNotificationTornadoWarning(String tornadoWarning) {
        this.setPushNotification(tornadoWarning, kUserDefaultsKeyForPushNotificationTornadoWarning);
    }
    public String getPushNotificationTornadoWarning() {
        return this.getPushNotification(kUserDefaultsKeyForPushNotificationTornadoWarning);
    }

    /**
     * Stores the array's JSON text. array must be non-null, because its toString is called
     * directly.
     */
    public void setLocalIdentifiers(JSONArray array) {
        String jsonStr = array.toString();
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForLocalIdentifiers, jsonStr).apply();
    }
    /**
     * Rebuilds a JSONArray from the stored text. It returns null when the key is absent or empty,
     * or when the text is not a valid JSON array; in that last case the parse error is logged.
     */
    public JSONArray getLocalIdentifiers() {
        this.setupSharedPref();

        if (this.sharedPref.getString(kUserDefaultsKeyForLocalIdentifiers, null) == null) {
            return null;
        }

        String json = this.sharedPref.getString(kUserDefaultsKeyForLocalIdentifiers, null);
        if ((json == null) || (json.length() == 0)) {
            return null;
        } else {
            try {
                // Each call parses a new JSONArray, so edits to the result are not persisted
                // without setLocalIdentifiers.
                return new JSONArray(json);
            } catch (Exception ex) {
                Log.e(TAG, "getLocalIdentifiers: ", ex);
                return null;
            }
        }
    }
    public void setDidSaveTimeline(boolean didSave) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForDidSaveTimeline, Boolean.toString(didSave)).apply();
    }
    /**
     * The key has no entry in enrollDefaultValue, so an unset value reads as false through
     * Boolean.valueOf(null). Only an exception during enrolling or reading returns true.
     */
    public boolean getDidSaveTimeline() {
        this.setupSharedPref();
        try{
            this.enrollDefaultValue();
            return Boolean.valueOf(this.sharedPref.getString(kUserDefaultsKeyForDidSaveTimeline, null));
        } catch (Exception ex) {
            Log.e(TAG, "getDidSaveTimeline: ", ex);
            // This exception fallback differs from the unset case, which yields false.
            return true;
        }
    }

    public void setStaffIdentifier(String staffIdentifier) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForStaffIdentifier, staffIdentifier).apply();
    }
    /**
     * Returns null for an absent or empty identifier, otherwise the stored string.
     * getTokenIdentifier, getAPIKeyForPost and getCodeForPost below follow the same
     * absent-or-empty-is-null rule.
     */
    public String getStaffIdentifier() {
        this.setupSharedPref();

        if (this.sharedPref.getString(kUserDefaultsKeyForStaffIdentifier, null) == null) {
            return null;
        }

        String value = this.sharedPref.getString(kUserDefaultsKeyForStaffIdentifier, null);
        if (value == null || value.length() == 0) {
            value = null;
        }
        return value;
    }

    public void setTokenIdentifier(String tokenIdentifier) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForTokenIdentifier, tokenIdentifier).apply();
    }
    /**
     * Same rule as getStaffIdentifier: storing "" reads back as null.
     */
    public String getTokenIdentifier() {
        this.setupSharedPref();

        if (this.sharedPref.getString(kUserDefaultsKeyForTokenIdentifier, null) == null) {
            return null;
        }

        String value = this.sharedPref.getString(kUserDefaultsKeyForTokenIdentifier, null);
        if (value == null || value.length() == 0) {
            value = null;
        }
        return value;
    }

    public void setAPIKeyForPost(String key) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForAPIKeyForPost, key).apply();
    }
    /**
     * Returns the stored post key, or null when it is absent or empty.
     */
    public String getAPIKeyForPost() {
        this.setupSharedPref();

        if (this.sharedPref.getString(kUserDefaultsKeyForAPIKeyForPost, null) == null) {
            return null;
        }

        String value = this.sharedPref.getString(kUserDefaultsKeyForAPIKeyForPost, null);
        if (value == null || value.length() == 0) {
            value = null;
        }
        return value;
    }
    public void setCodeForPost(String code) {
        this.setupSharedPref();
        this.sharedPref.edit().putString(kUserDefaultsKeyForCodeForPost, code).apply();
    }
    /**
     * Returns the stored post code, or null when it is absent or empty. Storing "" is the way to
     * clear it through this class.
     */
    public String getCodeForPost() {
        this.setupSharedPref();

        if (this.sharedPref.getString(kUserDefaultsKeyForCodeForPost, null) == null) {
            return null;
        }

        String value = this.sharedPref.getString(kUserDefaultsKeyForCodeForPost, null);
        if (value == null || value.length() == 0) {
            value = null;
        }
        return value;
    }
}
