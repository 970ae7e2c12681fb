/*
 * Holds one shared set of registration values for citizen posts, which screens edit and then check
 * synchronously with validate or validateForAuthenticationOfModelChanging before sending them with
 * regist or authForModelChanging on worker threads. applicationWillEnterForeground should run
 * first on each return to the foreground, because it reloads the stored key and code, copies any
 * saved user into the fields and loads the choice lists. Both network paths end in
 * storeKeyAndCode, which writes the key and code to UserDefaults. The sign-in path also saves the
 * returned user through OitaPostUser and copies it back into the fields. The zipcode lookup writes
 * address from its own worker thread.
 */
package jp.minodex.oita.model;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.longevitysoft.android.xml.plist.domain.PList;

import java.io.FileNotFoundException;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.oita.model.realm.OitaPostUser;

import org.json.JSONObject;

/**
 * The poster's registration for citizen posts: the form values being edited, their checks, the
 * registration and the sign-in on a new device. The API key and the user's code that the
 * registration returns are kept in UserDefaults; HttpClient sends the key with every post request.
 */
public class OitaPostAuth {

    private static final String TAG = "OitaPostAuth";
    /**
     * Every save passes this same key to OitaPostUser.addOrUpdate.
     */
    private static final String PRIMARY_KEY_OF_USER = "user";
    /**
     * These limits are counted with String.length, which counts UTF-16 units.
     */
    private static final int MAX_LENGTH_OF_NAME = 50;
    private static final int MAX_LENGTH_OF_KANA = 50;
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static OitaPostAuth ourInstance = new OitaPostAuth();

    /** The registration form's values. */
    public String name;
    public String kana;
    public String zipcode;
    public String address;
    /** 1 means with a driving licence, 0 without. */
    public Integer license;
    public String language;
    /**
     * license, language and yearOfBirth stay null until chosen, and validate rejects any of them
     * that is still null.
     */
    public Integer yearOfBirth;
    /**
     * This must be true for validate to pass.
     */
    public boolean isAgreed = false;

    /** The sign-in form's values: the code of the registered user and the registered name. */
    public String modelChangeIdentifier;
    public String modelChangeName;

    /** Sent as X-Minodex-Disaster-Status-Api-Key; null until the user has registered. */
    public String apiKey;
    /** The registered user's code, which signs the user in on another device. */
    public String code;

    /** The languages (name, code) and the years of birth (name) offered by the form. */
    public PList userLanguagesPList;
    /**
     * Both stay null until applicationWillEnterForeground reads them, and once set they are not
     * read again.
     */
    public PList userYearOfBirthesPList;

    /**
     * The codes that tell the form's errors apart.
     */
    public enum OitaPostAuthErrorCode {
        /**
         * Each code string equals its constant's name and becomes the exception's message and
         * getCode value, so callers compare on that string.
         */
        nameRequired("nameRequired"),
        nameTooLong("nameTooLong"),
        kanaTooLong("kanaTooLong"),
        kanaInvalid("kanaInvalid"),
        zipcodeRequired("zipcodeRequired"),
        zipcodeWithoutOita("zipcodeWithoutOita"),
        zipcodeInvalid("zipcodeInvalid"),
        addressRequired("addressRequired"),
        licenseRequired("licenseRequired"),
        languageRequired("languageRequired"),
        yearOfBirthRequired("yearOfBirthRequired"),
        disagreed("disagreed"),
        modelChangingErrorIdentifierRequired("modelChangingErrorIdentifierRequired"),
        modelChangingErrorIdentifierInvalid("modelChangingErrorIdentifierInvalid"),
        modelChangingErrorNameRequired("modelChangingErrorNameRequired");

        private final String code;

        OitaPostAuthErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * A failed check of the form, with its code.
     */
    public static class OitaPostAuthException extends Exception {
        /**
         * Kept as the string rather than the enum, so getCode returns the same text as getMessage.
         */
        private final String code;

        public OitaPostAuthException(OitaPostAuthErrorCode code) {
            super(code.getCode());
            this.code = code.getCode();
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * The validate methods call this before they return, with null when every check passes.
     */
    public interface OnValidatedListener {
        void onCompleted(OitaPostAuthException error);
    }

    /**
     * Used by the network calls, with null on success. The thread it runs on differs per method,
     * as each method's comment says.
     */
    public interface OnCompletedListener {
        void onCompleted(Exception error);
    }

    public static OitaPostAuth getInstance() {
        return ourInstance;
    }

    private OitaPostAuth() {
    }

    /**
     * Reloads the key, the code and the registered user's values, and reads the form's lists from
     * the assets the first time.
     */
    public void applicationWillEnterForeground(Activity activity) {
        // The key and code are read from storage before anything else, so HttpClient sees the
        // persisted key even if no user record exists. reloadUser then overwrites the fields only
        // when a record is found.
        this.apiKey = UserDefaults.getInstance().getAPIKeyForPost();
        this.code = UserDefaults.getInstance().getCodeForPost();
        this.reloadUser();
        try {
            // Each list is loaded once. If the first parse throws, the second is not attempted,
            // and the next call retries whichever is still null.
            if (this.userLanguagesPList == null) {
                this.userLanguagesPList = AppUtil.parsePlist("OitaPostUserLanguages.plist", activity);
            }
            if (this.userYearOfBirthesPList == null) {
                this.userYearOfBirthesPList = AppUtil.parsePlist("OitaPostUserYearOfBirthes.plist", activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "applicationWillEnterForeground: ", e);
        }
    }

    /**
     * Copies the registered user's values into the form. Without a user the form keeps what has
     * been typed so far.
     */
    private void reloadUser() {
        OitaPostUser user = OitaPostUser.getUser();
        if (user == null) {
            return;
        }
        this.name = user.getName();
        this.kana = user.getKana();
        this.zipcode = user.getZipcode();
        this.address = user.getAddress();
        this.license = user.getlicense();
        this.language = user.getLanguage();
        this.yearOfBirth = user.getYearOfBirth();
    }

    /**
     * The code in groups of four, e.g. "ABCD1234EF" becomes "ABCD-1234-EF". Empty without a code.
     */
    public String getHumanizedCode() {
        if (this.code == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The loop steps by four, and the last group takes what remains. So "ABCDEFGH" gives
        // "ABCD-EFGH" with no trailing dash, and an empty code gives "".
        for (int i = 0; i < this.code.length(); i += 4) {
            if (i > 0) builder.append("-");
            builder.append(this.code.substring(i, Math.min(i + 4, this.code.length())));
        }
        return builder.toString();
    }

    /**
     * Looks the zipcode up and sets the address. The listener gets null on success, or an error
     * whose message tells the case apart. It is called on a worker thread.
     */
    public void fetchAddressFromZipcode(OnCompletedListener listener) {
        // The value is copied before the thread starts, so the check and the request use the
        // zipcode as it was at call time.
        final String zipcode = this.zipcode;
        new Thread(() -> {
            try {
                // Exactly seven ASCII digits are required, with no hyphen. For example "870-0001"
                // fails here, before any network call.
                if (zipcode == null || !zipcode.matches("[0-9]{7}")) {
                    throw new Exception("Zipcode is invalid.");
                }
                String urlString = URLStringFactory.URLForPostAddressWithZipcode(zipcode);
                if (urlString == null) throw new Exception("URLString is null.");
                String responseBody;
                try {
                    responseBody = HttpClient.getString(urlString);
                } catch (FileNotFoundException e) {
                    throw new Exception("Not found.");
                }
                if (responseBody == null || responseBody.trim().length() <= 0) {
                    throw new Exception("Not found.");
                }
                JSONObject response = new JSONObject(responseBody);
                // The key must exist and hold a JSON string. A number or null there fails with its
                // own message.
                if (!response.has("prefecture") || !(response.get("prefecture") instanceof String)) {
                    throw new Exception("No valid \"prefecture\" key response.");
                }
                String prefecture = response.getString("prefecture");
                // On any failure the address field is left unchanged, because it is only assigned
                // after every check passes.
                if (!prefecture.startsWith("大分県")) {
                    throw new Exception("\"prefecture\" has no prefix \"大分県\".");
                }
                // city and town are optional and default to empty, so a response with only
                // prefecture and city yields their concatenation. The assignment happens on the
                // worker thread, before the listener runs.
                this.address = prefecture + response.optString("city", "") + response.optString("town", "");
                listener.onCompleted(null);
            } catch (Exception e) {
                // Every failure, JSON parsing included, reaches the listener, and the exception's
                // message is the only way to tell the cases apart.
                listener.onCompleted(e);
            }
        }).start();
    }

    /**
     * Checks the registration form in its order on screen; the listener gets the first failure,
     * or null. It is called at once on the calling thread.
     */
    public void validate(OnValidatedListener listener) {
        OitaPostAuthErrorCode error = null;
        // A name of only whitespace counts as missing, but the length limit counts the untrimmed
        // text, spaces included. For example, an empty name together with a bad zipcode reports
        // only nameRequired.
        if (this.name == null || this.name.trim().length() <= 0) {
            error = OitaPostAuthErrorCode.nameRequired;
        } else if (this.name.length() > MAX_LENGTH_OF_NAME) {
            error = OitaPostAuthErrorCode.nameTooLong;
        } else if (this.kana != null && this.kana.length() > MAX_LENGTH_OF_KANA) {
            error = OitaPostAuthErrorCode.kanaTooLong;
        } else if (this.kana != null && !this.kana.matches("[\\u3041-\\u3096\\u30A1-\\u30FA\\u30FC\\s　]*")) {
            error = OitaPostAuthErrorCode.kanaInvalid;
        } else if (this.zipcode == null || this.zipcode.length() <= 0) {
            error = OitaPostAuthErrorCode.zipcodeRequired;
        } else if (!this.zipcode.matches("[0-9]{7}")) {
            error = OitaPostAuthErrorCode.zipcodeInvalid;
        } else if (!this.zipcode.startsWith("87")) {
            // Oita's zipcodes are 870-0000 to 879-9999.
            error = OitaPostAuthErrorCode.zipcodeWithoutOita;
        } else if (this.address == null || this.address.length() <= 0) {
            error = OitaPostAuthErrorCode.addressRequired;
        } else if (this.license == null) {
            error = OitaPostAuthErrorCode.licenseRequired;
        } else if (this.language == null) {
            error = OitaPostAuthErrorCode.languageRequired;
        } else if (this.yearOfBirth == null) {
            error = OitaPostAuthErrorCode.yearOfBirthRequired;
        } else if (!this.isAgreed) {
            error = OitaPostAuthErrorCode.disagreed;
        }
        // The listener runs on the calling thread before validate returns.
        listener.onCompleted(error != null ? new OitaPostAuthException(error) : null);
    }

    /**
     * Saves the form as the user and registers it; the response's key and code are stored. The
     * listener is called on a worker thread with null on success.
     */
    public void regist(OnCompletedListener listener) {
        final JSONObject json;
        try {
            // The save happens on the calling thread before the request, so the local record holds
            // the form's values even if registration later fails.
            OitaPostUser.addOrUpdate(PRIMARY_KEY_OF_USER, this.name, this.kana, this.zipcode, this.address, this.license, this.language, this.yearOfBirth);
            // The record is read back, so the request body is built from what was actually saved
            // rather than from the raw fields.
            OitaPostUser user = OitaPostUser.getUser();
            if (user == null) {
                // Failures before the request reach the listener synchronously on the caller's
                // thread, whereas network failures arrive on the worker thread.
                listener.onCompleted(new Exception("User not saved."));
                return;
            }
            json = user.toJSON();
        } catch (Exception e) {
            Log.e(TAG, "regist: ", e);
            // Any save or serialisation error is replaced by a generic message, and the details go
            // only to the log.
            listener.onCompleted(new Exception("Invalid user."));
            return;
        }
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForPostRegist();
                if (urlString == null) throw new Exception("URLString is null.");
                // If the response lacks a non-empty string api_key, storeKeyAndCode throws and the
                // listener receives that error.
                JSONObject response = HttpClient.postJson(urlString, json.toString());
                this.storeKeyAndCode(response);
                listener.onCompleted(null);
            } catch (Exception e) {
                Log.e(TAG, "regist: ", e);
                listener.onCompleted(e);
            }
        }).start();
    }

    /**
     * Checks the sign-in form; the listener gets the first failure, or null, at once.
     */
    public void validateForAuthenticationOfModelChanging(OnValidatedListener listener) {
        OitaPostAuthErrorCode error = null;
        // Separators are removed first, so "ABCD-1234" as shown by getHumanizedCode is checked as
        // "ABCD1234".
        String identifier = this.strippedModelChangeIdentifier();
        if (identifier.length() <= 0) {
            error = OitaPostAuthErrorCode.modelChangingErrorIdentifierRequired;
        } else if (!identifier.matches("[0-9A-Za-z]+")) {
            error = OitaPostAuthErrorCode.modelChangingErrorIdentifierInvalid;
        } else if (this.modelChangeName == null || this.modelChangeName.trim().length() <= 0) {
            error = OitaPostAuthErrorCode.modelChangingErrorNameRequired;
        }
        listener.onCompleted(error != null ? new OitaPostAuthException(error) : null);
    }

    /**
     * Signs the registered user in on this device with the code and name. The key and code are
     * stored, and the returned user is saved on the handler's thread before the listener is
     * called there.
     */
    public void authForModelChanging(Handler handler, OnCompletedListener listener) {
        // Both values are captured at call time, and the identifier is sent without separators.
        final String identifier = this.strippedModelChangeIdentifier();
        final String name = this.modelChangeName;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForPostAuthenticationOfModelChanging();
                if (urlString == null) throw new Exception("URLString is null.");
                JSONObject request = new JSONObject();
                request.put("code", identifier);
                request.put("name", name);
                JSONObject response = HttpClient.postJson(urlString, request.toString());
                this.storeKeyAndCode(response);
                // The user's values are read from a nested "user" object when present, and
                // otherwise from the top level of the response.
                JSONObject user = response.has("user") ? response.getJSONObject("user") : response;
                // Saving and reloading run on the handler's thread, after the key and code have
                // already been stored from the worker thread.
                handler.post(() -> {
                    // For keys that are absent, name falls back to the name typed, the strings
                    // fall back to null, and license and year_of_birth become null. kana is also
                    // null when it is JSON null.
                    OitaPostUser.addOrUpdate(PRIMARY_KEY_OF_USER,
                            user.optString("name", name),
                            user.has("kana") && !user.isNull("kana") ? user.optString("kana") : null,
                            user.optString("zipcode", null),
                            user.optString("address", null),
                            user.has("license") ? user.optInt("license") : null,
                            user.optString("language", null),
                            user.has("year_of_birth") ? user.optInt("year_of_birth") : null);
                    this.reloadUser();
                    listener.onCompleted(null);
                });
            } catch (Exception e) {
                Log.e(TAG, "authForModelChanging: ", e);
                // Errors, a missing api_key included, arrive on the handler's thread, and no user
                // record is saved in that case.
                handler.post(() -> listener.onCompleted(e));
            }
        }).start();
    }

    /**
     * Null becomes an empty string, so validation reports the identifier as required rather than
     * failing on null.
     */
    private String strippedModelChangeIdentifier() {
        if (this.modelChangeIdentifier == null) {
            return "";
        }
        // Only ASCII hyphens, ASCII spaces and the full-width space are removed. Tabs or other
        // separators remain and then fail the alphanumeric check.
        return this.modelChangeIdentifier.replace("-", "").replace(" ", "").replace("　", "");
    }

    private void storeKeyAndCode(JSONObject response) throws Exception {
        // A missing, non-string or empty api_key rejects the whole response before anything is
        // stored, so the key already held is kept.
        if (!response.has("api_key") || !(response.get("api_key") instanceof String) || response.getString("api_key").length() <= 0) {
            throw new Exception("API key is invalid.");
        }
        this.apiKey = response.getString("api_key");
        UserDefaults.getInstance().setAPIKeyForPost(this.apiKey);
        // code is optional. When it is absent or null, the previously stored code stays.
        if (response.has("code") && !response.isNull("code")) {
            this.code = response.getString("code");
            UserDefaults.getInstance().setCodeForPost(this.code);
        }
    }
}
