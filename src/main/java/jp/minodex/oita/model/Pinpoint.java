/*
 * Sets up the push and targeting client once and keeps it in a static field shared by every
 * caller. The first getPinpointManager call starts mobile client initialization, builds the
 * manager without waiting for that callback, and registers the Firebase installation token
 * asynchronously. update() builds the current endpoint from location, region data and several
 * attribute lists, then sends it. It stops early, changing nothing, when no local identifiers can
 * be collected.
 */
package jp.minodex.oita.model;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfileLocation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.oita.model.realm.OitaPsnSetting;

import org.json.JSONArray;

public class Pinpoint {
    /**
     * Sole value of the IsStaff attribute when a staff identifier is stored.
     */
    private static final String kLocalIDForAWSPinpoint = "1663";
    private static final String TAG = "Pinpoint";
    private static Pinpoint ourInstance = new Pinpoint();

    /**
     * Null until the first getPinpointManager call, then reused by every later call.
     */
    private static PinpointManager pinpointManager;

    public static Pinpoint getInstance() {
        return ourInstance;
    }

    private Pinpoint() {
    }

    /**
     * The initialize callbacks only log the user state; manager construction continues right away,
     * whatever that result turns out to be.
     */
    public static PinpointManager getPinpointManager(final Context applicationContext) {
        if (pinpointManager == null) {
            AWSConfiguration awsConfiguration = new AWSConfiguration(applicationContext);

            AWSMobileClient.getInstance().initialize(applicationContext, awsConfiguration, new Callback<UserStateDetails>() {
                @Override
                public void onResult(UserStateDetails userStateDetails) {
                    Log.i("INIT", String.valueOf(userStateDetails.getUserState()));
                }

                @Override
                public void onError(Exception e) {
                    Log.e("INIT", "Initialization error.", e);
                }
            });

            PinpointConfiguration pinpointConfig = new PinpointConfiguration(
                    applicationContext,
                    AWSMobileClient.getInstance(),
                    awsConfiguration);
            pinpointManager = new PinpointManager(pinpointConfig);

            // The listener runs after this method has returned, so the first caller receives the
            // manager before the installation token is registered.
            FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener((Task<InstallationTokenResult> task) -> {
                String token = task.getResult().getToken();
                Log.d(TAG, "Registering push notifications token.");
                pinpointManager.getNotificationClient().registerDeviceToken(token);
            });

        }
        return pinpointManager;
    }

    /**
     * Builds the manager first if needed, using the application context.
     */
    public void registerDeviceToken(String newToken) {
        Log.e(TAG, "registerDeviceToken: ");
        getPinpointManager(MainApplication.getInstance().getApplicationContext()).getNotificationClient().registerDeviceToken(newToken);
    }

    public void update() {
        Log.e(TAG, "update: ");
        PinpointManager pinpointManager = Pinpoint.getPinpointManager(MainApplication.getInstance().getApplicationContext());

        List<String> localIdentifiers = this.localIdentifiers();
        // With no local identifiers, the stored device token is not re-registered and the endpoint
        // is neither changed nor sent.
        if (localIdentifiers == null) { return; }

        // The stored token is registered again on each update.
        if (UserDefaults.getInstance().getDeviceToken() != null) {
            Log.e(TAG, "update: Set the device token to the pinpoint manager.");
            this.registerDeviceToken(UserDefaults.getInstance().getDeviceToken());
        }

        final EndpointProfile endpoint = pinpointManager.getTargetingClient().currentEndpoint();

        Location location = CoreLocationManager.getInstance().getLocation();
        EndpointProfileLocation pplocation = new EndpointProfileLocation(pinpointManager.getPinpointContext());
        pplocation.setLatitude(location.getLatitude());
        pplocation.setLongitude(location.getLongitude());

        // City and region come only from the location lookup data; the country is set in this
        // branch too, so it is left unset when that data is absent or a read fails before it.
        if (NetworkResourceManager.getInstance().wrgeoDataSourceForLocation != null) {
            try {
                if (NetworkResourceManager.getInstance().wrgeoDataSourceForLocation.has("city")) {
                    pplocation.setCity(NetworkResourceManager.getInstance().wrgeoDataSourceForLocation.getString("city"));
                }
                if (NetworkResourceManager.getInstance().wrgeoDataSourceForLocation.has("prefecture")) {
                    pplocation.setRegion(NetworkResourceManager.getInstance().wrgeoDataSourceForLocation.getString("prefecture"));
                }
                pplocation.setCountry("JP");
            } catch (Exception err) {
                Log.e(TAG, "update: ", err);
            }
        }

        endpoint.setLocation(pplocation);

        List<String> psnIds = OitaPsnSetting.identifiers();
        // An absent or empty list becomes a single empty string, so the attribute always carries
        // at least one value; the same pattern is used for SettingNumbers and IsStaff.
        if (psnIds == null || psnIds.size() <= 0) {
            psnIds = new ArrayList<>();
            psnIds.add("");
        }
        endpoint.addAttribute("PsnIds", psnIds);


        List<String> sns = UserDefaults.getInstance().getPushNotificationList();
        if (sns == null || sns.size() <= 0) {
            sns = new ArrayList<>();
            sns.add("");
        }
        endpoint.addAttribute("SettingNumbers", sns);

        endpoint.addAttribute("LocalIds", localIdentifiers);

        if (UserDefaults.getInstance().getStaffIdentifier() != null) {
            List<String> items = new ArrayList<>();
            items.add(kLocalIDForAWSPinpoint);
            endpoint.addAttribute("IsStaff", items);
        } else {
            List<String> items = new ArrayList<>();
            items.add("");
            endpoint.addAttribute("IsStaff", items);
        }

        // Unlike the other attributes, TokenID gets no empty-string placeholder and is simply left
        // out when no token identifier is stored.
        if (UserDefaults.getInstance().getTokenIdentifier() != null) {
            List<String> items = new ArrayList<>();
            items.add(UserDefaults.getInstance().getTokenIdentifier());
            endpoint.addAttribute("TokenID", items);
        }

        Log.e(TAG, "update: " + endpoint.toString());
        pinpointManager.getTargetingClient().updateEndpointProfile(endpoint);
    }

    /**
     * The network data source, when present, overrides the stored list. Stored
     * [{"id":"a"},{"id":"b"}] with local_id "c" gives [a, b, c]. If an entry lacks "id", the ids
     * read before it are kept and local_id is skipped.
     */
    private List<String> localIdentifiers() {
        JSONArray localIdentifiers = UserDefaults.getInstance().getLocalIdentifiers();
        if (NetworkResourceManager.getInstance().localIdentifiersDataSource != null)
            localIdentifiers = NetworkResourceManager.getInstance().localIdentifiersDataSource;
        if (localIdentifiers == null) { return null; }

        List<String> results = new ArrayList<>();
        try {
            for (Integer i = 0; i < localIdentifiers.length(); i++) {
                results.add(localIdentifiers.getJSONObject(i).getString("id"));
            }

            if (NetworkResourceManager.getInstance().wrgeoDataSource != null && NetworkResourceManager.getInstance().wrgeoDataSource.has("local_id") && NetworkResourceManager.getInstance().wrgeoDataSource.get("local_id") instanceof String) {
                results.add(NetworkResourceManager.getInstance().wrgeoDataSource.getString("local_id"));
            }
        } catch (Exception err) {
            Log.e(TAG, "update: ", err);
        }

        // An empty result is turned into null, so update() treats it the same as having no source
        // at all.
        if (results.size() <= 0) {
            return null;
        } else {
            return results;
        }
    }
}
