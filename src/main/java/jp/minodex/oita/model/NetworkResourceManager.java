/*
 * Holds an app-wide, in-memory cache of the disaster data the app shows, such as saved areas,
 * weather, timelines, links, traffic, rainfall and water levels, and fetches each piece from the
 * server on demand. Most fetch methods complete at once through their listener when the data is
 * held, and return silently while an isFetching flag shows a request in flight. Otherwise they
 * request on a worker thread, through WebAPIGETManager or through an RxJava Single. Weather,
 * timeline and links need the wrgeo response first and wait for it through a broadcast. The
 * doTranslate methods swap fetched Japanese lists with translated copies, and backgrounding drops
 * most cached data.
 */
package jp.minodex.oita.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.Translation;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.model.FixedLinks;
import jp.minodex.kihoku.model.list.DisasterTimelineItem;
import jp.minodex.kihoku.model.list.RadioTimelineItem;
import jp.minodex.kihoku.model.list.WaterLevelHistoryItem;
import jp.minodex.kihoku.model.realm.DisasterTimeline;
import jp.minodex.kihoku.model.realm.RadioTimeline;
import jp.minodex.kihoku.model.realm.WaterLevelHistory;
import jp.minodex.oita.model.realm.WaterLevelObservatory;
import jp.minodex.streamline.WebAPIGETManager;
import jp.talsaren.pref.bousai.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and read directly by callers. A null data field means not fetched yet or
 * dropped on backgrounding, and most fetch methods use that null test as their cache check.
 */
public class NetworkResourceManager {

    /**
     * Broadcast actions that resume a fetch waiting on the wrgeo response. fetchWeather,
     * fetchTimeline, analizeTimeline and fetchLinks register receivers for them, and
     * analizeTimeline listens on the timeline action rather than the analysis one.
     */
    private static final String kNetworkResourceManagerContextFromWeather = "NetworkResourceManagerContextFromWeather";
    private static final String kNetworkResourceManagerContextFromTimeline = "NetworkResourceManagerContextFromTimeline";
    private static final String kNetworkResourceManagerContextFromAnalysis = "NetworkResourceManagerContextFromAnalysis";
    private static final String kNetworkResourceManagerContextFromLink = "NetworkResourceManagerContextFromLink";
    private static final String kNetworkResourceManagerContextFromLocation = "NetworkResourceManagerContextFromLocation";
    private static final String TAG = NetworkResourceManager.class.getSimpleName();

    /**
     * Icon bitmaps keyed by the icon_url path they were fetched from. fetchAssetImages creates the
     * map lazily, and it is dropped when the app goes to the background.
     */
    public Map<String, Bitmap> assetImages;

    /**
     * Read from UserDefaults by initialize. fetchUUID asks the server only while this is still
     * null, and it stores the server's value back into UserDefaults.
     */
    public Boolean isFetchingUUID;
    public String uuid;

    public Boolean isFetchingWRGeo;
    /**
     * Weather-information response for the current position. Its local_id, city and weather_json
     * fields feed currentLocalIdentifiers, currentLocalNames and fetchWeather, so it must be
     * non-null before weather, timeline or links can load.
     */
    public JSONObject wrgeoDataSource;
    public JSONObject wrgeoDataSourceForLocation;

    public Boolean isFetchingLocalIdentifiers;
    public Boolean isPostingLocalIdentifiers;
    /**
     * The user's saved areas as a JSON array of objects carrying id, city, lat and lng. It is
     * loaded from the server or from UserDefaults and replaced by each successful post.
     */
    public JSONArray localIdentifiersDataSource;

    public Boolean isFetchingLocalRegions;
    /**
     * Three views of one list: the Japanese response, a translated deep copy, and the list
     * currently shown, which points at one of the other two. didTranslateLocalRegions tells which
     * of them is shown.
     */
    public JSONArray localRegionsDataSourceJa;
    public JSONArray localRegionsDataSourceTranslated;
    public JSONArray localRegionsDataSource;
    public Boolean didTranslateLocalRegions;

    public Boolean isFetchingLocalPrefectures;
    /**
     * Same Japanese, translated and shown triple as the regions, with didTranslateLocalPrefectures
     * as the selector.
     */
    public JSONArray localPrefecturesDataSourceJa;
    public JSONArray localPrefecturesDataSourceTranslated;
    public JSONArray localPrefecturesDataSource;
    public Boolean didTranslateLocalPrefectures;

    public Boolean isFetchingLocalCities;
    /**
     * Same triple again for cities, selected by didTranslateLocalCities.
     */
    public JSONArray localCitiesDataSourceJa;
    public JSONArray localCitiesDataSourceTranslated;
    public JSONArray localCitiesDataSource;
    public Boolean didTranslateLocalCities;

    public Boolean isFetchingWeather;
    public JSONObject weatherDataSource;
    /**
     * Parsed Weather.plist: an array of dicts, each holding identifier, day, night and name, used
     * to map the weather response code to an icon identifier and a name.
     */
    public PList weatherPlist;

    /**
     * Maps the name of an emergency button node in the timeline to a drawable resource name. It is
     * filled by initialize.
     */
    public Map<String, String> emergencyButtonImageNames;

    public Boolean isFetchingTimeline;
    /**
     * Raw timeline response. Its timeline array holds one array per area, in the order of
     * currentLocalIdentifiers, and its buttons object holds the jmx and commons emergency arrays.
     */
    public JSONObject timelineDataSource;

    /**
     * One entry per area, in the order of currentLocalIdentifiers. Each entry is a list of (date
     * label, items) pairs sorted by label in descending string order.
     */
    public List<List<Pair<String, List<DisasterTimelineItem>>>> analizedTimelineDataSourceJa;
    /**
     * Built area by area by doTranslateTimeline. Its entries follow the same area order and
     * grouping as the Japanese list.
     */
    public List<List<Pair<String, List<DisasterTimelineItem>>>> analizedTimelineDataSourceTranslated;
    public List<List<Pair<String, List<DisasterTimelineItem>>>> analizedTimelineDataSource;
    public Boolean isFetchingOpenedShelter;
    public JSONArray openedShelterDataSource;

    private boolean isFetchingRadioTimeline;
    /**
     * Radio items grouped into (date label, items) pairs. An empty list, stored when no radio URL
     * exists, is not treated as cached.
     */
    public List<Pair<String, List<RadioTimelineItem>>> radioDataSource;

    public JSONObject covid19InfoDataSource;
    public Boolean isFetchingCovid19Info;
    public Boolean isFetchingEmergency;
    public JSONObject emergencyDataSource;

    public Boolean isFetchingSedimentWarningMesh;
    /**
     * Text of the sediment warning mesh file: header lines whose second comma field holds the
     * timestamp parts, followed by mesh,value rows.
     */
    public String sedimentWarningMesh;

    public Boolean isFetchingLinks;
    public JSONObject linksDataSourceJa;
    public JSONObject linksDataSourceTranslated;
    public JSONObject linksDataSource;
    public Boolean didTranslateLinks;

    public Boolean isFetchingWRGeoForLocation;
    public Boolean isSendingLocationInForground;
    public Date sentLocationAt;

    public Boolean isFetchingTraffic;
    /**
     * Both lists are filled from one traffic response, and fetchTraffic checks only
     * trafficDataSource as its cache.
     */
    public List<JSONObject> trafficDataSource;
    public List<JSONObject> cameraDataSource;

    public Boolean isFetchingRainfallWaterLevel;
    /**
     * Both lists are filled from one response, and fetchRainfallWaterLevel treats either one being
     * non-null as cached.
     */
    public List<JSONObject> rainfallDataSource;
    public List<JSONObject> waterLevelDataSource;

    public Boolean isFetchingWaterLevelObservatories;
    public Boolean isPostingWaterLevelObservatories;
    /**
     * Server response holding observatory groups. Each group object has an observatories array
     * whose entries carry a selected flag.
     */
    public JSONObject waterLevelObservatoriesDataSource;

    /**
     * Sum of unread timeline entries and unread water level history entries. analizeTimeline and
     * fetchWaterLevelHistory add to it, and it is reset to 0 by initialize and by backgrounding.
     */
    public Integer timlineUnreadCount;
    /**
     * The timeline response already counted into timlineUnreadCount, compared by reference.
     * Backgrounding nulls timelineDataSource, so the next fetch yields a new object and counts
     * again from zero.
     */
    private JSONObject countedTimelineDataSource;

    public Boolean isFetchingWaterLevelHistory;
    /**
     * Water level history grouped into (date label, items) pairs, built on the main thread by
     * fetchWaterLevelHistory.
     */
    public List<Pair<String, List<WaterLevelHistoryItem>>> waterLevelHistoryDataSource;

    public Boolean isFetchingWaterLevelHistoryDetail;
    public JSONObject waterLevelHistoryDetailDataSource;

    /**
     * Failures are collected here instead of being thrown. initialize replaces the list, so it
     * holds only errors raised since the last initialize.
     */
    public List<Exception> exceptions;

    /**
     * Created eagerly when the class loads, so construction calls MainApplication.getContext() and
     * UserDefaults at that time.
     */
    private static NetworkResourceManager ourInstance = new NetworkResourceManager();

    public static NetworkResourceManager getInstance() {
        return ourInstance;
    }

    /**
     * Exceptions from initialize are only logged, so the instance always exists. initialize sets
     * fields in order, so a throw from the plist load leaves every field after it unset.
     */
    private NetworkResourceManager() {
        try {
            initialize();
        } catch (Exception e) {
            Log.e(TAG, "NetworkResourceManager: ", e);
        }
    }

    /**
     * Resets per-session state: it reloads the plist, replaces the exception list and the
     * button-image map, clears the in-flight and translated flags, rereads the UUID and zeroes the
     * unread count. Cached data fields are left as they are.
     */
    private void initialize() throws Exception {
        this.weatherPlist = AppUtil.parsePlist("Weather.plist", MainApplication.getContext());
        this.exceptions = new ArrayList<>();
        this.emergencyButtonImageNames = new HashMap<>();
        // Keys must equal the name field of a button node exactly, full-width characters and
        // spaces included, for emergencyButtonImageWithNodeName to find a drawable name.
        this.emergencyButtonImageNames.put("大雨特別警報", "kihoku_top_button_heavy_rain_emergency_warning");
        this.emergencyButtonImageNames.put("大雪特別警報", "kihoku_top_button_heavy_snow_emergency_warning");
        this.emergencyButtonImageNames.put("暴風特別警報", "kihoku_top_button_storm_emergency_warning");
        this.emergencyButtonImageNames.put("暴風雪特別警報", "kihoku_top_button_blizzard_emergency_warning");
        this.emergencyButtonImageNames.put("高潮特別警報", "kihoku_top_button_storm_surge_emergency_warning");
        this.emergencyButtonImageNames.put("噴火警報（避難）", "kihoku_top_button_volcanic_warning_evacuate");
        this.emergencyButtonImageNames.put("噴火警報（避難準備）", "kihoku_top_button_volcanic_warning_prepare_to_evacuate");
        this.emergencyButtonImageNames.put("噴火警報（入山規制）", "kihoku_top_button_volcanic_warning_do_not_approach");
        this.emergencyButtonImageNames.put("最大震度７", "kihoku_top_button_max_seismic_intensity_7");
        this.emergencyButtonImageNames.put("最大震度６強", "kihoku_top_button_max_seismic_intensity_upper_6");
        this.emergencyButtonImageNames.put("最大震度６弱", "kihoku_top_button_max_seismic_intensity_lower_6");
        this.emergencyButtonImageNames.put("最大震度５強", "kihoku_top_button_max_seismic_intensity_upper_5");
        this.emergencyButtonImageNames.put("大津波警報", "kihoku_top_button_major_tsunami_warning");
        this.emergencyButtonImageNames.put("津波警報", "kihoku_top_button_tsunami_warning");
        this.emergencyButtonImageNames.put("津波注意報", "kihoku_top_button_tsunami_advisory");
        this.emergencyButtonImageNames.put("緊急安全確保　発令", "kihoku_top_button_evacuation_600");
        this.emergencyButtonImageNames.put("警戒区域　発令", "kihoku_top_button_evacuation_500");
        this.emergencyButtonImageNames.put("避難指示　発令", "kihoku_top_button_evacuation_400");
        this.emergencyButtonImageNames.put("高齢者等避難　発令", "kihoku_top_button_evacuation_200");
        this.isFetchingUUID = false;
        this.isFetchingWRGeo = false;
        this.isFetchingLocalIdentifiers = false;
        this.isPostingLocalIdentifiers = false;
        this.isFetchingLocalRegions = false;
        this.isFetchingLocalPrefectures = false;
        this.isFetchingLocalCities = false;
        this.isFetchingWeather = false;
        this.isFetchingTimeline = false;
        this.isFetchingSedimentWarningMesh = false;
        this.isFetchingLinks = false;
        this.isFetchingWRGeoForLocation = false;
        this.isSendingLocationInForground = false;
        this.isFetchingTraffic = false;
        this.isFetchingRainfallWaterLevel = false;
        this.isFetchingOpenedShelter = false;
        this.isFetchingRadioTimeline = false;
        this.didTranslateLinks = false;
        this.didTranslateLocalRegions = false;
        this.didTranslateLocalPrefectures = false;
        this.didTranslateLocalCities = false;
        this.isFetchingCovid19Info = false;
        this.isFetchingEmergency = false;
        this.isFetchingWaterLevelObservatories = false;
        this.isPostingWaterLevelObservatories = false;
        this.isFetchingWaterLevelHistory = false;
        this.isFetchingWaterLevelHistoryDetail = false;
        // Reading the stored UUID here lets fetchUUID return without a request when a UUID was
        // saved before.
        this.uuid = UserDefaults.getInstance().getUUID();
        this.timlineUnreadCount = 0;
    }

    /**
     * Only resets flags and reloads the plist. Data dropped in applicationDidEnterBackground is
     * fetched again by the next call to each fetch method.
     */
    public void applicationWillEnterForeground(Activity activity) {
        try {
            initialize();
        } catch (Exception e) {
            Log.e(TAG, "NetworkResourceManager: ", e);
        }
    }

    /**
     * Clears every in-flight flag and most cached data, so the next fetch calls go to the server
     * and the unread count starts from 0. The Japanese and translated region, prefecture and city
     * arrays, openedShelterDataSource, cameraDataSource and uuid are kept.
     */
    public void applicationDidEnterBackground(Activity activity) {
        this.isFetchingLinks = false;
        this.isFetchingLocalCities = false;
        this.isFetchingLocalIdentifiers = false;
        this.isFetchingLocalPrefectures = false;
        this.isFetchingLocalRegions = false;
        this.isFetchingSedimentWarningMesh = false;
        this.isFetchingTimeline = false;
        this.isFetchingTraffic = false;
        this.isFetchingRainfallWaterLevel = false;
        this.isFetchingOpenedShelter = false;
        this.isFetchingUUID = false;
        this.isFetchingWRGeo = false;
        this.isFetchingWRGeoForLocation = false;
        this.isFetchingWeather = false;
        this.isSendingLocationInForground = false;
        this.isPostingLocalIdentifiers = false;
        this.isFetchingRadioTimeline = false;
        this.didTranslateLinks = false;
        this.didTranslateLocalRegions = false;
        this.didTranslateLocalPrefectures = false;
        this.didTranslateLocalCities = false;
        this.isFetchingCovid19Info = false;
        this.isFetchingEmergency = false;
        this.isFetchingWaterLevelObservatories = false;
        this.isPostingWaterLevelObservatories = false;
        this.isFetchingWaterLevelHistory = false;
        this.isFetchingWaterLevelHistoryDetail = false;
        // Dropping the translated timeline makes the next doTranslateTimeline translate again from
        // freshly analysed data.
        this.analizedTimelineDataSource = null;
        this.analizedTimelineDataSourceJa = null;
        this.analizedTimelineDataSourceTranslated = null;
        this.assetImages = null;
        this.linksDataSource = null;
        this.linksDataSourceJa = null;
        this.linksDataSourceTranslated = null;
        this.localCitiesDataSource = null;
        this.localIdentifiersDataSource = null;
        this.localPrefecturesDataSource = null;
        this.localRegionsDataSource = null;
        this.sedimentWarningMesh = null;
        this.sentLocationAt = null;
        this.timelineDataSource = null;
        this.trafficDataSource = null;
        this.rainfallDataSource = null;
        this.waterLevelDataSource = null;
        this.weatherDataSource = null;
        this.weatherPlist = null;
        this.wrgeoDataSource = null;
        this.wrgeoDataSourceForLocation = null;
        this.radioDataSource = null;
        this.covid19InfoDataSource = null;
        this.emergencyDataSource = null;
        this.waterLevelObservatoriesDataSource = null;
        this.waterLevelHistoryDataSource = null;
        this.waterLevelHistoryDetailDataSource = null;
        this.timlineUnreadCount = 0;
    }

    public interface OnFetchedUUIDListener {
        void onCompleted();
    }

    /**
     * Resolves the UUID in three steps: the field, then UserDefaults, then a GET on a worker
     * thread whose JSON must contain uuid. Only the request path runs the listener on the worker
     * thread. A second call made while the request runs returns without calling its listener.
     */
    public void fetchUUID(OnFetchedUUIDListener listener) {
        if (this.uuid != null) {
            listener.onCompleted();
            return;
        }
        this.uuid = UserDefaults.getInstance().getUUID();
        if (this.uuid != null) {
            listener.onCompleted();
            return;
        }
        if (this.isFetchingUUID) {
            return;
        }
        this.isFetchingUUID = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForUUID();
                Log.e(AppUtil.getTag(), "fetchUUID: " + urlString);
                String responseBody = HttpClient.getString(urlString);
                JSONObject json = new JSONObject(responseBody);
                // A body without uuid is turned into an exception, so it goes through the same
                // catch and finally as a network failure. The finally block also runs after the
                // return on success.
                if (json.has("uuid")) {
                    this.uuid = json.getString("uuid");
                    UserDefaults.getInstance().setUUID(this.uuid);
                    return;
                } else {
                    throw new Exception("Invalid response.");
                }
            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "fetchUUID: ", e);
            } finally {
                this.isFetchingUUID = false;
                listener.onCompleted();
            }
        }).start();
    }

    public interface OnFetchedWRGeoListener {
        void onCompleted();
    }

    /**
     * Loads the weather-information response for the device location or, when no location is
     * known, for the first saved area. count bounds the immediate retries while the location is
     * missing, and callers pass 0. A call made while a fetch runs returns without its listener,
     * which is why dependent fetches wait on the broadcast instead.
     */
    public void fetchWRGeo(OnFetchedWRGeoListener listener, Integer count) {
        if (this.wrgeoDataSource != null) {
            listener.onCompleted();
            return;
        }
        if (!this.isFetchingWRGeo) {
            this.isFetchingWRGeo = true;

            Location location = CoreLocationManager.getInstance().getLocation();
            // Retries synchronously, with no delay, while the location is null or has a
            // non-positive coordinate. Starting at 0, the calls with count 0 through 10 each
            // recurse, so the call with count 11 goes on with whatever location it read.
            if ((location == null || location.getLatitude() <= 0 || location.getLongitude() <= 0)
                    && count <= 10) {
                count++;
                // Cleared so the recursive call is not stopped by the in-flight guard above.
                this.isFetchingWRGeo = false;
                fetchWRGeo(listener, count);
                return;
            }
            // Only a null location falls back to the first saved area's coordinates. A non-null
            // location is used as read.
            if (location == null) {
                LatLng latLng = location();
                // With neither a device location nor a saved area, the fetch ends without a
                // request. wrgeoDataSource stays null, which the callers test for.
                if (latLng == null) {
                    this.endFetchingWRGeo(listener);
                    return;
                }
                location = new Location("user");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
            }
            String urlString = URLStringFactory.URLForWeatherInformation(location);
            // The tag joins the binary name of an anonymous class declared here with the name of
            // its enclosing method. This gives the outer class name, a $ and a number, followed by
            // fetchWRGeo, a string that differs per call site.
            String tag = String.format(Locale.US, "%s%s", new Object() {
            }.getClass().getName(), new Object() {
            }.getClass().getEnclosingMethod().getName());
            WebAPIGETManager.getInstance().getString(urlString, tag, JSONObject.class, (token, err) -> {
                try {
                    // Rethrowing the callback's error records it through the catch below, and the
                    // finally still ends the fetch.
                    if (token == null && err != null) throw err;
                    this.wrgeoDataSource = new JSONObject(token);
                } catch (Exception e) {
                    exceptions.add(e);
                } finally {
                    this.endFetchingWRGeo(listener);
                }
            });
        }
    }

    /**
     * Ends a wrgeo fetch, whether or not it got data: clears the flag, calls the listener and
     * wakes the waiting receivers.
     */
    private void endFetchingWRGeo(OnFetchedWRGeoListener listener) {
        this.isFetchingWRGeo = false;
        listener.onCompleted();
        // Wakes the receivers that fetchWeather, fetchTimeline, analizeTimeline and fetchLinks
        // register while a fetch runs. They are woken on success and on failure alike. The
        // location context is not broadcast here.
        for (String s : new String[]{kNetworkResourceManagerContextFromWeather, kNetworkResourceManagerContextFromTimeline, kNetworkResourceManagerContextFromAnalysis, kNetworkResourceManagerContextFromLink}) {
            Intent intent = new Intent(s);
            MainApplication.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Returns the first saved area's lat and lng, which arrive as strings, as a LatLng; for
     * example, lat "35.0" and lng "135.0" give LatLng(35.0, 135.0). It loads the saved list from
     * UserDefaults when none is held. A missing or empty list, a non-string value or a bad number
     * is recorded in exceptions and gives null.
     */
    public LatLng location() {
        try {
            if (this.localIdentifiersDataSource == null) {
                this.localIdentifiersDataSource = UserDefaults.getInstance().getLocalIdentifiers();
            }
            if (this.localIdentifiersDataSource == null || this.localIdentifiersDataSource.length() < 1) {
                throw new Exception("Invalid data source.");
            }
            if (((JSONObject) this.localIdentifiersDataSource.get(0)).get("lat") != null &&
                    ((JSONObject) this.localIdentifiersDataSource.get(0)).get("lat") instanceof String &&
                    ((JSONObject) this.localIdentifiersDataSource.get(0)).get("lng") != null && ((JSONObject) this.localIdentifiersDataSource.get(0)).get("lng") instanceof String) {
                return new LatLng(Double.valueOf((String) ((JSONObject) this.localIdentifiersDataSource.get(0)).get("lat")), Double.valueOf((String) ((JSONObject) this.localIdentifiersDataSource.get(0)).get("lng")));
            } else {
                throw new Exception("Invalid data source.");
            }
        } catch (Exception e) {
            exceptions.add(e);
            Log.e(TAG, "location: ", e);
        }
        return null;
    }

    /**
     * Lists area ids in display order: the wrgeo local_id first when known, then each saved area
     * id. analizeTimeline pairs timeline arrays with this list by index. Without a saved list it
     * returns an empty list, and on a later failure it returns the ids gathered so far.
     */
    private List<String> currentLocalIdentifiers() {
        List<String> identifiers = new ArrayList<>();
        try {
            if (this.localIdentifiersDataSource == null) {
                throw new Exception("No localIdentifiersDataSource.");
            }
            if (this.wrgeoDataSource != null) {
                // Putting local_id first makes index 0 the current position's area whenever wrgeo
                // is known. hazardCategoryWhenOpenMap relies on this index.
                identifiers.add(this.wrgeoDataSource.getString("local_id"));
            }
            for (Integer i = 0; i < this.localIdentifiersDataSource.length(); i++) {
                identifiers.add(((JSONObject)this.localIdentifiersDataSource.get(i)).getString("id"));
            }
        } catch (Exception e) {
            exceptions.add(e);
            Log.e(TAG, "currentLocalIdentifiers: ", e);
        }
        return identifiers;
    }

    /**
     * Builds names in the same order as currentLocalIdentifiers, with the wrgeo city prefixed by ▲
     * to set it apart from saved areas. doTranslateTimeline uses the size of this list to find the
     * last area index.
     */
    public List<String> currentLocalNames() {
        List<String> names = new ArrayList<>();
        try {
            if (this.wrgeoDataSource != null) {
                names.add(String.format("▲%s", this.wrgeoDataSource.getString("city")));
            }
            for (Integer i = 0; i < this.localIdentifiersDataSource.length(); i++) {
                names.add(((JSONObject)this.localIdentifiersDataSource.get(i)).getString("city"));
            }
        } catch (Exception e) {
            exceptions.add(e);
            Log.e(TAG, "currentLocalNames: ", e);
        }
        return names;
    }

    public interface OnFetchedLocalIdentifierListener {
        void onCompleted();
    }

    /**
     * Offline, or with no main activity, it falls back to the saved list and completes at once.
     * Online it GETs the list; the listener runs on success and on failure, and a failed fetch
     * leaves the previous list in place.
     */
    public void fetchLocalIdentifiers(OnFetchedLocalIdentifierListener listener) {
        if (AppConfig.getInstance().getMainActivity() == null || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            this.localIdentifiersDataSource = UserDefaults.getInstance().getLocalIdentifiers();
            listener.onCompleted();
            return;
        }
        if (this.isFetchingLocalIdentifiers) {
            return;
        }
        this.isFetchingLocalIdentifiers = true;
        String urlString = URLStringFactory.URLForLocalIdentifiers();
        String tag = String.format(Locale.US, "%s%s", new Object() {
        }.getClass().getName(), new Object() {
        }.getClass().getEnclosingMethod().getName());
        WebAPIGETManager.getInstance().getString(urlString, tag, JSONArray.class, (token, err) -> {
            this.isFetchingLocalIdentifiers = false;
            try {
                if (token == null && err != null) throw err;
                this.localIdentifiersDataSource = new JSONArray(token);
                listener.onCompleted();
            } catch (Exception e) {
                listener.onCompleted();
            }
        });
    }

    public interface OnPostedLocalIdentifiersListener {
        void onCompleted();
    }

    /**
     * Builds the comma-separated id list to post. Each saved id is copied except before's id,
     * which is replaced by after's id, and with no before, after's id is appended. For saved ids
     * 10 and 20, before 20 and after 30 give 10,30, while before null and after 30 give 10,20,30.
     */
    public void updateLocal(JSONObject before, JSONObject after, OnPostedLocalIdentifiersListener listener) {
        try {
            String parameter = "";
            if (this.localIdentifiersDataSource != null) {
                for (Integer i = 0; i < this.localIdentifiersDataSource.length(); i++) {
                    JSONObject json = (JSONObject) this.localIdentifiersDataSource.get(i);
                    if (before != null && json.getString("id").equals(before.getString("id"))) {
                        // The comma is added only once the string is non-empty, so the list never
                        // starts with one. The replaced area keeps its position.
                        parameter = String.format("%s%s%s", parameter, parameter.length() > 0 ? "," : "", after.getString("id"));
                    } else {
                        parameter = String.format("%s%s%s", parameter, parameter.length() > 0 ? "," : "", json.getString("id"));
                    }
                }
            }
            if (before == null) {
                parameter = String.format("%s%s%s", parameter, parameter.length() > 0 ? "," : "", after.getString("id"));
            }
            postLocalIdentifiers(parameter, listener);
        } catch (Exception e) {
            exceptions.add(e);
            Log.e(TAG, "updateLocal: ", e);
        }
    }

    /**
     * Posts every saved id except delete's id; for saved ids 10, 20 and 30, deleting 20 posts
     * 10,30. Deleting the only area posts an empty list, and with no saved list it just completes.
     */
    public void deleteLocal(JSONObject delete, OnPostedLocalIdentifiersListener listener) {
        try {
            if (this.localIdentifiersDataSource == null) {
                listener.onCompleted();
                return;
            }
            String parameter = "";
            for (Integer i = 0; i < this.localIdentifiersDataSource.length(); i++) {
                JSONObject json = (JSONObject) this.localIdentifiersDataSource.get(i);
                if (json.getString("id").equals(delete.getString("id"))) continue;
                parameter = String.format("%s%s%s", parameter, parameter.length() > 0 ? "," : "", json.getString("id"));
            }
            postLocalIdentifiers(parameter, listener);
        } catch (Exception e) {
            exceptions.add(e);
            Log.e(TAG, "updateLocal: ", e);
        }
    }

    /**
     * Sends local_ids=<ids> as a form parameter on a worker thread. The returned array replaces
     * the held list and is saved before the listener runs, and a call made while a post runs
     * returns at once.
     */
    private void postLocalIdentifiers(String value, OnPostedLocalIdentifiersListener listener) {
        if (this.isPostingLocalIdentifiers) {
            return;
        }
        this.isPostingLocalIdentifiers = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForLocalIdentifiers();
                String param = "local_ids=" + value;
                Log.e(TAG, "postLocalIdentifiers: " + urlString);
                Log.e(TAG, "postLocalIdentifiers: " + param);
                this.localIdentifiersDataSource = HttpClient.postParameterAndFetchArray(urlString, param);
                // Saving here lets fetchLocalIdentifiers and location() find the new list when
                // offline or after the held list is dropped.
                UserDefaults.getInstance().setLocalIdentifiers(this.localIdentifiersDataSource);
                listener.onCompleted();
            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "postLocalIdentifiers: ", e);
            } finally {
                this.isPostingLocalIdentifiers = false;
            }
        }).start();
    }

    public interface OnFetchedLocalRegionsListener {
        void onCompleted();
    }

    /**
     * Has no cache check, so every call that finds no request running fetches again. The listener
     * runs on the worker thread in the finally, whether or not the request succeeded.
     */
    public void fetchLocalRegions(OnFetchedLocalRegionsListener listener) {
        if (this.isFetchingLocalRegions) {
            return;
        }
        this.isFetchingLocalRegions = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForLocalRegions();
                Log.e(AppUtil.getTag(), "fetchLocalRegions: " + urlString);
                String responseBody = HttpClient.getString(urlString);
                // Both fields point at the same array, so the shown list is Japanese until
                // doTranslateLocalRegions switches it.
                this.localRegionsDataSource = this.localRegionsDataSourceJa = new JSONArray(responseBody);
            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "fetchLocalRegions: ", e);
            } finally {
                this.isFetchingLocalRegions = false;
                listener.onCompleted();
            }
        }).start();
    }

    public interface OnTranslatedLocalRegionsListener {
        void onCompleted();
    }
    /**
     * Toggles the shown list between Japanese and translated. A call while translated switches
     * back to Japanese, and a later call reuses the cached translation without a request. Only the
     * first translation calls Translation.translateArray with every name, from ja to the app's
     * target language, and localRegionsDataSourceJa must be loaded first.
     */
    public void doTranslateLocalRegions(OnTranslatedLocalRegionsListener listener) throws Exception {
        if (this.didTranslateLocalRegions) {
            this.didTranslateLocalRegions = false;
            this.localRegionsDataSource = this.localRegionsDataSourceJa;
            listener.onCompleted();
            return;
        }
        if (this.localRegionsDataSourceTranslated != null) {
            this.didTranslateLocalRegions = true;
            this.localRegionsDataSource = this.localRegionsDataSourceTranslated;
            listener.onCompleted();
            return;
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < this.localRegionsDataSourceJa.length(); i++) {
            JSONObject node = this.localRegionsDataSourceJa.getJSONObject(i);
            if (node.has("name")) {
                texts.add(node.getString("name"));
            }
        }
        Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> items) {
                try {
                    // Copying through toString makes a deep copy, so writing translated names
                    // leaves the Japanese array untouched for switching back.
                    localRegionsDataSourceTranslated = new JSONArray(localRegionsDataSourceJa.toString());
                    for (int i = 0; i < localRegionsDataSourceTranslated.length(); i++) {
                        JSONObject node = localRegionsDataSourceTranslated.getJSONObject(i);
                        // Names are matched by position: the i-th translated string goes to the
                        // i-th node, so the two stay aligned when every node has a name.
                        node.put("name", items.get(i));
                    }
                    didTranslateLocalRegions = true;
                    localRegionsDataSource = localRegionsDataSourceTranslated;
                    listener.onCompleted();
                } catch (Exception e) {
                    Log.e(TAG, "onSucceeded: ", e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                listener.onCompleted();
            }
        }, texts, "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    public interface OnFetchedLocalPrefecturesListener {
        void onCompleted();
    }

    /**
     * Same flow as fetchLocalRegions for the prefectures of one region, so each call replaces the
     * list with the prefectures of regionID.
     */
    public void fetchLocalPrefectures(Integer regionID, OnFetchedLocalPrefecturesListener listener) {
        if (this.isFetchingLocalPrefectures) {
            return;
        }
        this.isFetchingLocalPrefectures = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForLocalPrefecturesWithRegion(regionID);
                Log.e(AppUtil.getTag(), "fetchLocalPrefectures: " + urlString);
                String responseBody = HttpClient.getString(urlString);
                this.localPrefecturesDataSource = this.localPrefecturesDataSourceJa = new JSONArray(responseBody);
            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "fetchLocalPrefectures: ", e);
            } finally {
                this.isFetchingLocalPrefectures = false;
                listener.onCompleted();
            }
        }).start();
    }

    public interface OnTranslatedLocalPrefecturesListener {
        void onCompleted();
    }
    /**
     * Same three-way toggle as doTranslateLocalRegions, applied to the prefecture list.
     */
    public void doTranslateLocalPrefectures(OnTranslatedLocalPrefecturesListener listener) throws Exception {
        if (this.didTranslateLocalPrefectures) {
            this.didTranslateLocalPrefectures = false;
            this.localPrefecturesDataSource = this.localPrefecturesDataSourceJa;
            listener.onCompleted();
            return;
        }
        if (this.localPrefecturesDataSourceTranslated != null) {
            this.didTranslateLocalPrefectures = true;
            this.localPrefecturesDataSource = this.localPrefecturesDataSourceTranslated;
            listener.onCompleted();
            return;
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < this.localPrefecturesDataSourceJa.length(); i++) {
            JSONObject node = this.localPrefecturesDataSourceJa.getJSONObject(i);
            if (node.has("name")) {
                texts.add(node.getString("name"));
            }
        }
        Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> items) {
                try {
                    // Deep copy through the JSON text, so the Japanese prefectures stay as
                    // fetched.
                    localPrefecturesDataSourceTranslated = new JSONArray(localPrefecturesDataSourceJa.toString());
                    for (int i = 0; i < localPrefecturesDataSourceTranslated.length(); i++) {
                        JSONObject node = localPrefecturesDataSourceTranslated.getJSONObject(i);
                        // The i-th translated string replaces the i-th node's name, matching the
                        // order in which the names were collected.
                        node.put("name", items.get(i));
                    }
                    didTranslateLocalPrefectures = true;
                    localPrefecturesDataSource = localPrefecturesDataSourceTranslated;
                    listener.onCompleted();
                } catch (Exception e) {
                    Log.e(TAG, "onSucceeded: ", e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                listener.onCompleted();
            }
        }, texts, "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    public interface OnFetchedLocalCitiesListener {
        void onCompleted();
    }

    /**
     * Same flow as fetchLocalRegions for the cities of one prefecture. Errors are recorded in
     * exceptions without logging.
     */
    public void fetchLocalCities(Integer prefectureId, OnFetchedLocalCitiesListener listener) {
        if (this.isFetchingLocalCities) {
            return;
        }
        this.isFetchingLocalCities = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForLocalCitiesWithPrefecture(prefectureId);
                Log.e(AppUtil.getTag(), "fetchLocalCities: " + urlString);
                String responseBody = HttpClient.getString(urlString);
                this.localCitiesDataSource = this.localCitiesDataSourceJa = new JSONArray(responseBody);
            } catch (Exception e) {
                exceptions.add(e);
            } finally {
                this.isFetchingLocalCities = false;
                listener.onCompleted();
            }
        }).start();
    }

    public interface OnTranslatedLocalCitiesListener {
        void onCompleted();
    }
    /**
     * Same three-way toggle again, applied to the city list, with localCitiesDataSourceJa required
     * to be loaded.
     */
    public void doTranslateLocalCities(OnTranslatedLocalCitiesListener listener) throws Exception {
        if (this.didTranslateLocalCities) {
            this.didTranslateLocalCities = false;
            this.localCitiesDataSource = this.localCitiesDataSourceJa;
            listener.onCompleted();
            return;
        }
        if (this.localCitiesDataSourceTranslated != null) {
            this.didTranslateLocalCities = true;
            this.localCitiesDataSource = this.localCitiesDataSourceTranslated;
            listener.onCompleted();
            return;
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < this.localCitiesDataSourceJa.length(); i++) {
            JSONObject node = this.localCitiesDataSourceJa.getJSONObject(i);
            if (node.has("name")) {
                texts.add(node.getString("name"));
            }
        }
        Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> items) {
                try {
                    // Deep copy, so switching back restores the untouched Japanese city names.
                    localCitiesDataSourceTranslated = new JSONArray(localCitiesDataSourceJa.toString());
                    for (int i = 0; i < localCitiesDataSourceTranslated.length(); i++) {
                        JSONObject node = localCitiesDataSourceTranslated.getJSONObject(i);
                        node.put("name", items.get(i));
                    }
                    didTranslateLocalCities = true;
                    localCitiesDataSource = localCitiesDataSourceTranslated;
                    listener.onCompleted();
                } catch (Exception e) {
                    Log.e(TAG, "onSucceeded: ", e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                listener.onCompleted();
            }
        }, texts, "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    /**
     * Needs wrgeoDataSource for its weather_json path. If wrgeo is loading, it waits for the
     * weather broadcast and calls itself again; otherwise it starts fetchWRGeo and either calls
     * itself again on success or completes at once on failure. The weather request completes the
     * listener on success and on failure.
     */
    public void fetchWeather(OnFetchedWeatherListener listener) {
        if (this.weatherDataSource != null) {
            listener.onCompleted();
            return;
        }
        if (this.isFetchingWeather) {
            return;
        }
        if (this.wrgeoDataSource == null) {
            if (this.isFetchingWRGeo) {
                // The receiver unregisters itself on the first broadcast, so each waiting call
                // resumes once.
                IntentFilter intentFilter = new IntentFilter(kNetworkResourceManagerContextFromWeather);
                MainApplication.registerExportedReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        context.unregisterReceiver(this);
                        fetchWeather(listener);
                    }
                }, intentFilter);
            } else {
                fetchWRGeo(() -> {
                    if (this.wrgeoDataSource != null) {
                        fetchWeather(listener);
                    } else {
                        listener.onCompleted();
                    }
                }, 0);
            }
            return;
        }
        this.isFetchingWeather = true;
        String urlString = null;
        try {
            // A wrgeo response without weather_json leaves urlString null, so the fetch ends and
            // completes at once below.
            urlString = URLStringFactory.URLForWeather(wrgeoDataSource.getString("weather_json"));
        } catch (Exception e) {
            exceptions.add(e);
        }
        if (urlString == null) {
            this.isFetchingWeather = false;
            listener.onCompleted();
            return;
        }
        String tag = String.format(Locale.US, "%s%s", new Object() {
        }.getClass().getName(), new Object() {
        }.getClass().getEnclosingMethod().getName());
        WebAPIGETManager.getInstance().getString(urlString, tag, JSONObject.class, (token, err) -> {
            // The flag is cleared before parsing, so a listener that calls fetchWeather again
            // after a failure can start a new request.
            this.isFetchingWeather = false;
            try {
                if (token == null && err != null) throw err;
                this.weatherDataSource = new JSONObject(token);
            } catch (Exception e) {
                exceptions.add(e);
            } finally {
                listener.onCompleted();
            }
        });
    }

    /**
     * Maps the weather code to an icon identifier from the plist. It finds the dict whose
     * identifier equals the code, then picks its day or night value by the hour of the response
     * timestamp, read in the device time zone. For a dict with day D and night N, 06:00 gives D
     * while 17:00 and 04:00 give N. No code, no plist or no match gives "000", and
     * weatherDataSource must be non-null.
     */
    public String getWeatherIdentifierString() throws JSONException, ParseException {
        if (this.weatherDataSource.has("code") && this.weatherPlist != null) {
            Dict found = null;
            for (PListObject object : (Array)this.weatherPlist.getRootElement()) {
                Integer identifier = (Integer)((Dict)object).getConfigurationInteger("identifier").getValue();
                // The code is read as a string and converted, so a code sent as "3" or 3 matches
                // identifier 3 alike.
                if (identifier.equals(Integer.valueOf(this.weatherDataSource.getString("code")))) {
                    found = (Dict)object;
                    break;
                }
            }
            if (found == null) {
                return "000";
            }
            Calendar c = Calendar.getInstance();
            // The Z pattern expects a numeric zone such as +0900. A timestamp in another form
            // throws ParseException to the caller.
            c.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(this.weatherDataSource.getString("timestamp")));

            // Daytime runs from 5:00 until 17:00.
            Integer weatherType = (c.get(Calendar.HOUR_OF_DAY) >= 5 && c.get(Calendar.HOUR_OF_DAY) < 17) ? 0 : 1;

            String string = null;
            switch (weatherType) {
                case 0: {
                    string = String.format(Locale.US, "%d", (Integer)found.getConfigurationInteger("day").getValue());
                    break;
                }
                case 1: {
                    string = String.format(Locale.US, "%d", (Integer)found.getConfigurationInteger("night").getValue());
                    break;
                }
            }
            return string;
        } else {
            return "000";
        }
    }

    /**
     * Uses the same plist lookup as getWeatherIdentifierString and returns the matched dict's
     * name, or N/A.
     */
    public String getWeatherNameString() throws JSONException, ParseException {
        if (this.weatherDataSource.has("code") && this.weatherPlist != null) {
            Dict found = null;
            for (PListObject object : (Array)this.weatherPlist.getRootElement()) {
                Integer identifier = (Integer)((Dict)object).getConfigurationInteger("identifier").getValue();
                if (identifier.equals(Integer.valueOf(this.weatherDataSource.getString("code")))) {
                    found = (Dict)object;
                    break;
                }
            }
            if (found == null) {
                return "N/A";
            }
            return (String)found.getConfiguration("name").getValue();
        } else {
            return "N/A";
        }
    }

    /**
     * Reads temperature.<key> as a string. It gives N/A when temperature is absent, is not an
     * object, or lacks the key.
     */
    private String getWeatherTemperatureString(String key) throws JSONException {
        if (!this.weatherDataSource.has("temperature") ||
                !(this.weatherDataSource.get("temperature") instanceof JSONObject) ||
                !((JSONObject)this.weatherDataSource.get("temperature")).has(key)) {
            return "N/A";
        }
        return ((JSONObject)this.weatherDataSource.get("temperature")).getString(key);
    }

    public String getWeatherMaxTemperatureString() throws JSONException {
        return getWeatherTemperatureString("high");
    }

    public String getWeatherMinTemperatureString() throws JSONException {
        return getWeatherTemperatureString("low");
    }

    /**
     * True when the timeline response has a non-empty commons or jmx button array.
     */
    public Boolean isEmergency() {
        return hasCommonsEmergency() || hasJMXEmergency();
    }

    public Boolean hasJMXEmergency() {
        return hasEmergencyWithNodeName("jmx");
    }

    public Boolean hasCommonsEmergency() {
        return hasEmergencyWithNodeName("commons");
    }

    /**
     * Checks that buttons.<nodeName> is a non-empty JSON array, guarding the presence and type of
     * each level, so a missing or mistyped node gives false instead of an exception. A null
     * timeline also gives false.
     */
    private Boolean hasEmergencyWithNodeName(String nodeName) {
        if (this.timelineDataSource == null) return false;
        try {
            return this.timelineDataSource.has("buttons") &&
                    (this.timelineDataSource.get("buttons") instanceof JSONObject) &&
                    this.timelineDataSource.getJSONObject("buttons").has(nodeName) &&
                    (this.timelineDataSource.getJSONObject("buttons").get(nodeName) instanceof JSONArray) &&
                    this.timelineDataSource.getJSONObject("buttons").getJSONArray(nodeName).length() > 0;
        } catch (Exception e) {
            Log.e(TAG, "hasEmergencyWithNodeName: ", e);
            return false;
        }
    }

    public JSONObject jmxEmergency() {
        return emergencyWithNodeName("jmx");
    }

    public JSONObject commonsEmergency() {
        return emergencyWithNodeName("commons");
    }

    /**
     * Returns the first entry of the button array, or null when hasEmergencyWithNodeName is false.
     * Later entries are not read.
     */
    private JSONObject emergencyWithNodeName(String nodeName) {
        if (!hasEmergencyWithNodeName(nodeName)) {
            return null;
        }
        try {
            return this.timelineDataSource.getJSONObject("buttons").getJSONArray(nodeName).getJSONObject(0);
        } catch (Exception e) {
            Log.e(TAG, "emergencyWithNodeName: ", e);
            return null;
        }
    }

    public Integer jmxButtonImageIdentifier() {
        return emergencyButtonImageWithNodeName("jmx");
    }

    public Integer commonsButtonImageIdentifier() {
        return emergencyButtonImageWithNodeName("commons");
    }

    /**
     * Turns the emergency node's name into a drawable id through emergencyButtonImageNames and
     * Resources.getIdentifier, which returns 0 when no drawable has that name.
     */
    private Integer emergencyButtonImageWithNodeName(String nodeName) {
        JSONObject node = emergencyWithNodeName(nodeName);
        if (node == null) {
            return null;
        }
        try {
            String name = this.emergencyButtonImageNames.get(node.getString("name"));
            return MainApplication.getContext().getResources().getIdentifier(name, "drawable", MainApplication.getContext().getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "emergencyButtonImageWithNodeName: ", e);
            return null;
        }
    }

    public interface OnFetchedTimelineListener {
        void onCompleted();
    }

    /**
     * Runs in two stages. The network listener fires when the raw timeline is held; then
     * analizeTimeline is posted to the main handler and fires the analysis listener. A held
     * timeline skips the request but is analysed again, and like fetchWeather it first waits on or
     * starts fetchWRGeo.
     */
    public void fetchTimeline(OnFetchedTimelineListener networkListener, OnAnalizedTimelineListener analisysListener, Context context) {
        if (this.timelineDataSource != null) {
            networkListener.onCompleted();
            // Posting to the main handler runs the analysis after this call returns and on the
            // main thread, where its Realm queries run.
            MainApplication.getHandler().post(() -> {
                try {
                    analizeTimeline(analisysListener, context);
                } catch (Exception e) {
                    Log.e(TAG, "fetchTimeline: ", e);
                }
            });

            return;
        }
        if (this.wrgeoDataSource == null) {
            if (this.isFetchingWRGeo) {
                IntentFilter intentFilter = new IntentFilter(kNetworkResourceManagerContextFromTimeline);
                MainApplication.registerExportedReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        context.unregisterReceiver(this);
                        // The context passed on is the one given to onReceive, which shadows the
                        // method's own context parameter.
                        fetchTimeline(networkListener, analisysListener, context);
                    }
                }, intentFilter);
            } else {
                fetchWRGeo(() -> {
                    if (this.wrgeoDataSource != null) {
                        fetchTimeline(networkListener, analisysListener, context);
                    }
                }, 0);
            }
            return;
        }
        if (this.isFetchingTimeline) {
            return;
        }
        this.isFetchingTimeline = true;
        String urlString = URLStringFactory.URLForTimeline();
        String tag = String.format(Locale.US, "%s%s", new Object() {
        }.getClass().getName(), new Object() {
        }.getClass().getEnclosingMethod().getName());
        WebAPIGETManager.getInstance().getString(urlString, tag, JSONObject.class, (token, err) -> {
            this.isFetchingTimeline = false;
            try {
                if (token == null && err != null) throw err;
                this.timelineDataSource = new JSONObject(token);
                networkListener.onCompleted();
                MainApplication.getHandler().post(() -> {
                    try {
                        analizeTimeline(analisysListener, context);
                    } catch (Exception e) {
                        exceptions.add(e);
                    }
                });
            } catch (Exception e) {
                exceptions.add(e);
            }
        });
    }

    public interface OnAnalizedTimelineListener {
        void onCompleted();
    }

    /**
     * Turns the raw timeline into one grouped list per area and adds new unread entries to
     * timlineUnreadCount. It needs wrgeo, which it waits on or fetches like fetchTimeline, and a
     * timeline array with exactly as many per-area arrays as currentLocalIdentifiers returns;
     * otherwise it throws. On success it stores the result as the Japanese and shown lists, marks
     * the timeline saved in UserDefaults and calls the listener.
     */
    private void analizeTimeline(OnAnalizedTimelineListener analisysListener, Context context) throws Exception {
        if (this.wrgeoDataSource == null) {
            if (this.isFetchingWRGeo) {
                IntentFilter intentFilter = new IntentFilter(kNetworkResourceManagerContextFromTimeline);
                MainApplication.registerExportedReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        context.unregisterReceiver(this);
                        MainApplication.getHandler().post(() -> {
                            try {
                                analizeTimeline(analisysListener, context);
                            } catch (Exception e) {
                                Log.e(TAG, "fetchTimeline: ", e);
                            }
                        });
                    }
                }, intentFilter);
            } else {
                fetchWRGeo(() -> {
                    if (this.wrgeoDataSource == null) return;
                    MainApplication.getHandler().post(() -> {
                        try {
                            analizeTimeline(analisysListener, context);
                        } catch (Exception e) {
                            Log.e(TAG, "fetchTimeline: ", e);
                        }
                    });
                }, 0);
            }
            return;
        }

        List<List<Pair<String, List<DisasterTimelineItem>>>> dataSources = new ArrayList<>();
        List<String> identifiers = this.currentLocalIdentifiers();
        if (this.timelineDataSource != null && identifiers != null &&
                this.timelineDataSource.has("timeline") &&
                this.timelineDataSource.get("timeline") instanceof JSONArray &&
                this.timelineDataSource.getJSONArray("timeline").length() == identifiers.size()) {
            for (Integer i = 0; i < this.timelineDataSource.getJSONArray("timeline").length(); i++) {
                // Area i of the response belongs to identifiers[i]. With wrgeo known, index 0 is
                // the current position's local_id and the saved areas follow.
                JSONArray array = (JSONArray)this.timelineDataSource.getJSONArray("timeline").get(i);
                String identifier = identifiers.get(i);
                // DisasterTimeline.unreadTimelinesWithArray decides what is unread for this area,
                // and only the count of its result is used here.
                RealmResults<DisasterTimeline> unreadTimelines = DisasterTimeline.unreadTimelinesWithArray(array, identifier);
                if (unreadTimelines != null && this.countedTimelineDataSource != this.timelineDataSource) {
                    // This adds to the count once per fetched response, so analysing a kept
                    // response again does not count its unread entries twice.
                    timlineUnreadCount += unreadTimelines.size();
                }
                List<Pair<String, List<DisasterTimelineItem>>> analisis = arrangeDisasterArrayByCreatedAtWithRegion(array, identifier, context);
                dataSources.add(analisis);
            }
            // Only the Japanese and shown lists are set here. The translated list keeps whatever
            // it held.
            this.analizedTimelineDataSourceJa = dataSources;
            this.analizedTimelineDataSource = dataSources;
            this.countedTimelineDataSource = this.timelineDataSource;
            UserDefaults.getInstance().setDidSaveTimeline(true);
            analisysListener.onCompleted();
        } else {
            throw new Exception("Invalid timeline data source or invalid identifiers.");
        }
    }

    /**
     * Chooses the hazard layer to open on the map. It can pick SedimentWarningMesh when the device
     * location lies in a mesh cell with a nonzero value, or the category of the latest sediment or
     * tsunami warning in the first area's timeline. It returns null until the mesh text and an
     * analysed timeline matching the area count are held, and the device location must be known.
     */
    public String hazardCategoryWhenOpenMap() throws Exception {
        List<String> identifiers = this.currentLocalIdentifiers();
        if (this.sedimentWarningMesh == null || this.analizedTimelineDataSource == null || this.analizedTimelineDataSource.size() <= 0 || this.analizedTimelineDataSource.size() != identifiers.size()) {
            return null;
        }
        String sedimentWarningMeshForThisLocation = null;

        Location location = CoreLocationManager.getInstance().getLocation();
        if (coordinateInLOneOrHigerOfSedimentWarningMesh(location.getLatitude(), location.getLongitude())) {
            sedimentWarningMeshForThisLocation = "SedimentWarningMesh";
        }
        Date sedimentWarningMeshTime = sedimentWarningMeshTimestamp();

        // Index 0 is the first area of currentLocalIdentifiers, which is the current position's
        // area when wrgeo is known.
        List<Pair<String, List<DisasterTimelineItem>>> analizedForThisLocation = this.analizedTimelineDataSource.get(0);

        String warninngFromTimeline = null;
        Date timelineWarningTime = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Dates are walked in the analysed order, and items in response order within a date. The
        // search stops at the end of the first date that yields a warning, and within that date
        // the last matching item before any cancellation wins.
        outer:
        for (Pair<String, List<DisasterTimelineItem>> pair : analizedForThisLocation) {
            for (DisasterTimelineItem d : pair.second) {
                JSONObject json = d.getNode();
                if (!json.has("commons_category") || !(json.get("commons_category") instanceof String) ||
                        (!json.getString("commons_category").equals("SedimentDisastersWarningFromJMA") &&
                                !json.getString("commons_category").equals("TsunamiForecast"))) {
                    continue;
                }
                // A sediment warning counts unless its pn_body has the cancellation mark, and its
                // created_at becomes the timeline time.
                if (json.getString("commons_category").equals("SedimentDisastersWarningFromJMA")) {
                    if (!json.has("pn_body") ||
                            !(json.get("pn_body") instanceof String)) {
                        continue;
                    }
                    // A cancellation ends the search over all dates.
                    if (json.getString("pn_body").contains("解除")) {
                        break outer;
                    }
                    warninngFromTimeline = "SedimentDisastersWarningFromJMA";
                    timelineWarningTime = sdf.parse(json.getString("created_at"));
                }
                // A tsunami item needs both detail_body and pn_body as strings, and a cancellation
                // in pn_body also ends the whole search.
                if (json.getString("commons_category").equals("TsunamiForecast")) {
                    if (!json.has("detail_body") ||
                            !(json.get("detail_body") instanceof String) ||
                            !json.has("pn_body") ||
                            !(json.get("pn_body") instanceof String)) {
                        continue;
                    }
                    if (json.getString("pn_body").contains("解除")) {
                        break outer;
                    }
                    // The item counts only when detail_body mentions a warning (警報) or an advisory
                    // (注意報).
                    if ((json.getString("detail_body").contains("警報") ||
                                    json.getString("detail_body").contains("注意報"))) {
                        warninngFromTimeline = "TsunamiForecast";
                        timelineWarningTime = sdf.parse(json.getString("created_at"));
                    }
                }
            }
            if (timelineWarningTime != null && warninngFromTimeline != null) {
                break;
            }
        }
        // No time on either side, or no hazard on either side, gives null.
        if ((sedimentWarningMeshTime == null && timelineWarningTime == null) ||
            (sedimentWarningMeshForThisLocation == null && warninngFromTimeline == null)) {
            return null;
        }
        // With all four values present, mesh.compareTo(timeline) decides. An equal or later mesh
        // time returns the timeline category, and an earlier mesh time falls through to return
        // SedimentWarningMesh.
        if (sedimentWarningMeshTime != null && timelineWarningTime != null && sedimentWarningMeshForThisLocation != null && warninngFromTimeline != null) {
            Integer differece = sedimentWarningMeshTime.compareTo(timelineWarningTime);
            if (differece == 0) {
                return warninngFromTimeline;
            } else if (differece > 0) {
                return warninngFromTimeline;
            }
        } else if (sedimentWarningMeshTime != null && sedimentWarningMeshForThisLocation != null) {
            // Only the mesh side is complete, so the mesh layer is returned.
            return sedimentWarningMeshForThisLocation;
        } else {
            // Otherwise the timeline category is returned; it is set whenever timelineWarningTime
            // is.
            return warninngFromTimeline;
        }
        return sedimentWarningMeshForThisLocation;
    }

    /**
     * Whitelist of the commons_category values kept in the disaster timeline. Items with another
     * category or none are dropped by arrangeDisasterArrayByCreatedAtWithRegion, so they never
     * reach the map hazard search either.
     */
    private boolean isValidCommonsCategory(JSONObject json) throws JSONException {
        for (String category : Arrays.asList(new String[] {
                "CivilProtection",
                "EvacuationOrder",
                "Shelter",
                "GeneralInformation",
                "Event",
                "FamiliariseRiver",
                "PSN",
                "VolcanicCms",
                "WeatherEmergencyWarningsAndWarningsAndAdvisories",
                "SedimentDisastersWarningFromJMA",
                "TornadoWarning",
                "FloodForecastingFromJMA",
                "SeismicIntensityInformation",
                "EarthquakeAndSeismicIntensityInformation",
                "TsunamiForecast",
                "SpecialInformationOnNankaiTrough",
                "VolcanicInformation",
                "VolcanicForecastsAndWarnings",
                "LocalizedHeavyRainFall",
                "OitaInformation"
        })) {
            if (json.has("commons_category") && json.getString("commons_category").equals(category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups one area's items by a localized date label built from created_at, with year, month,
     * day and weekday name. It attaches the stored DisasterTimeline record with the same id and
     * region when one exists, and sorts the groups by label. Items keep response order inside a
     * group.
     */
    private List<Pair<String, List<DisasterTimelineItem>>> arrangeDisasterArrayByCreatedAtWithRegion(JSONArray array, String region, Context context) throws JSONException, ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Calendar c = Calendar.getInstance();
        String[] week = AppUtil.getWeekList(context);
        Realm realm = Realm.getDefaultInstance();
        List<Pair<String, List<DisasterTimelineItem>>> result = new ArrayList<>();
        for (Integer i = 0; i < array.length(); i++) {
            JSONObject json = (JSONObject)array.get(i);

            if (!isValidCommonsCategory(json)) {
                continue;
            }

            c.setTime(sdf.parse(json.getString("created_at")));
            // MONTH is zero-based, hence +1. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday,
            // so -1 gives indexes 0 to 6 into week.
            String date = String.format(MainApplication.getContext().getString(R.string.oita_date_format), c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE), week[c.get(Calendar.DAY_OF_WEEK)-1]);
            DisasterTimelineItem disaster = new DisasterTimelineItem();
            // The lookup matches both item id and area, so the same item listed under two areas
            // has separate stored records.
            RealmResults<DisasterTimeline> filtered = realm.where(DisasterTimeline.class).equalTo("identifier", json.getInt("id"))
                    .equalTo("region", region).findAll();
            if (filtered.size() > 0) {
                disaster.setDisasterTimeline(filtered.get(0));
            }
            disaster.setNode(json);
            disaster.setJson(json.toString());
            Pair<String, List<DisasterTimelineItem>> exist = null;
            for (Pair<String, List<DisasterTimelineItem>> disasterItems : result) {
                if (disasterItems.first.equals(date)) {
                    exist = disasterItems;
                    break;
                }
            }
            if (exist == null) {
                exist = new Pair<>(date, new ArrayList<>());
            }
            // Removing and re-adding moves the group to the end of the list. That order is only
            // temporary, since the list is sorted below.
            result.remove(exist);
            exist.second.add(disaster);
            result.add(exist);
        }
        Collections.sort(result, new DisasterTimelineItemComparator());
        return result;
    }

    /**
     * Compares labels as strings with t2 first, giving descending order. Whether this is newest
     * first depends on how R.string.oita_date_format lays out the label.
     */
    public class DisasterTimelineItemComparator implements Comparator<Pair<String, List<DisasterTimelineItem>>> {
        @Override
        public int compare(Pair<String, List<DisasterTimelineItem>> t1, Pair<String, List<DisasterTimelineItem>> t2) {
            return t2.first.compareTo(t1.first);
        }
    }

    /**
     * Copies the known text fields of a timeline node into a Commons. Keys that are absent or JSON
     * null are skipped, so those setters are not called for them. The observatory object is stored
     * as its JSON text, and any exception is logged and gives null.
     */
    public static Commons commonsFromTimlineNode(JSONObject node) {
        try {
            Commons commons = new Commons();
            if (node.has("commons_category") && !node.isNull("commons_category")) {
                commons.setCommons_category(node.getString("commons_category"));
            }
            if (node.has("detail_body") && !node.isNull("detail_body")) {
                commons.setDetail_body(node.getString("detail_body"));
            }
            if (node.has("detail_subtitle") && !node.isNull("detail_subtitle")) {
                commons.setDetail_subtitle(node.getString("detail_subtitle"));
            }
            if (node.has("detail_title") && !node.isNull("detail_title")) {
                commons.setDetail_title(node.getString("detail_title"));
            }
            if (node.has("pn_body") && !node.isNull("pn_body")) {
                commons.setPn_body(node.getString("pn_body"));
            }
            if (node.has("pn_title") && !node.isNull("pn_title")) {
                commons.setPn_title(node.getString("pn_title"));
            }
            if (node.has("feed_level") && !node.isNull("feed_level")) {
                commons.setFeed_level(node.getString("feed_level"));
            }
            if (node.has("oita_waterlevel_observatory") && (node.get("oita_waterlevel_observatory") instanceof JSONObject)) {
                commons.setOita_waterlevel_observatory(node.getJSONObject("oita_waterlevel_observatory").toString());
            }
            return commons;
        } catch (Exception e) {
            Log.e(TAG, "commonsFromTimlineNode: ", e);
            return null;
        }
    }

    public interface OnTranslatedTimelineListener {
        void onCompleted();
    }
    /**
     * Translates the detail_title of every analysed item, one area at a time, into
     * analizedTimelineDataSourceTranslated. A non-empty translated list is reused without a
     * request. Unlike the other translate methods, this one does not switch any shown list.
     */
    public void doTranslateTimeline(OnTranslatedTimelineListener listener) throws Exception {
        if (this.analizedTimelineDataSourceTranslated != null && this.analizedTimelineDataSourceTranslated.size() > 0) {
            listener.onCompleted();
            return;
        }
        this.analizedTimelineDataSourceTranslated = new ArrayList<>();
        doTranslateTimeline(0, listener);
    }
    /**
     * Translates area index. It collects every detail_title of that area in group-then-item order
     * and sends them in one translateArray call. On success it rebuilds the area with copied nodes
     * carrying the translated titles, then moves to index+1; for three areas it translates 0, 1
     * and 2 and then calls the listener.
     */
    private void doTranslateTimeline(Integer index, OnTranslatedTimelineListener listener) throws Exception {
        List<Pair<String, List<DisasterTimelineItem>>> analized = NetworkResourceManager.getInstance().analizedTimelineDataSourceJa.get(index);
        List<String> texts = new ArrayList<>();
        for (Pair<String, List<DisasterTimelineItem>> disasters : analized) {
            for (DisasterTimelineItem talked : disasters.second) {
                JSONObject node = talked.getNode();
                // getString throws when an item has no detail_title, which ends this step before
                // any request is sent.
                texts.add(node.getString("detail_title"));
            }
        }
        Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> items) {
                try {
                    List<Pair<String, List<DisasterTimelineItem>>> analized = NetworkResourceManager.getInstance().analizedTimelineDataSourceJa.get(index);
                    List<Pair<String, List<DisasterTimelineItem>>> analizedTranslated = new ArrayList<>();
                    Integer j = 0;
                    for (Pair<String, List<DisasterTimelineItem>> disasters : analized) {
                        Pair<String, List<DisasterTimelineItem>> disastersTranslated = new Pair<>(disasters.first, new ArrayList<>());
                        for (DisasterTimelineItem item : disasters.second) {
                            // The node is copied through its JSON text, so the Japanese item keeps
                            // its title. The translated item has no DisasterTimeline record
                            // attached.
                            JSONObject node = new JSONObject(item.getNode().toString());
                            // j runs across all groups in the same order the titles were
                            // collected, keeping each translation with its item.
                            node.put("detail_title", items.get(j));
                            DisasterTimelineItem translatedItem = new DisasterTimelineItem();
                            translatedItem.setNode(node);
                            translatedItem.setJson(node.toString());
                            disastersTranslated.second.add(translatedItem);
                            j++;
                        }
                        analizedTranslated.add(disastersTranslated);
                    }
                    analizedTimelineDataSourceTranslated.add(analizedTranslated);
                    if (index.intValue() == NetworkResourceManager.getInstance().currentLocalNames().size() - 1) {
                        listener.onCompleted();
                    } else {
                        doTranslateTimeline(index+1, listener);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onSucceeded: ", e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                // On failure the listener still completes, and the areas translated so far stay in
                // the list.
                listener.onCompleted();
            }
        }, texts, "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    public interface OnFetchedWeatherListener {
        void onCompleted();
    }

    /**
     * Has no cache check: every call that finds no request running fetches the list again.
     * openedShelterDataSource is replaced only on success.
     */
    public void fetchOpenedShelter(OnFetchedOpenedShelterListener listener) {
        if (this.isFetchingOpenedShelter) {
            return;
        }
        this.isFetchingOpenedShelter = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForOpenedShelter();
                Log.e(AppUtil.getTag(), "fetchOpenedShelter: " + urlString);
                String responseBody = HttpClient.getString(urlString);
                this.openedShelterDataSource = new JSONArray(responseBody);
            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "fetchOpenedShelter: ", e);
            } finally {
                this.isFetchingOpenedShelter = false;
                listener.onCompleted();
            }
        }).start();
    }

    public interface OnFetchedOpenedShelterListener {
        void onCompleted();
    }

    /**
     * Fetches the radio timeline on a worker thread and groups it by day. A non-empty held list
     * completes at once, while an empty one does not count as held.
     */
    public void fetchRadioTimelineDataSource(OnFetchedRadioTimelineListener listener, Context context) {
        if (this.radioDataSource != null && this.radioDataSource.size() > 0) {
            Log.e(TAG, "fetchRadioTimelineDataSource: Already has ratio timeline.");
            listener.onCompleted();
            return;
        }
        if (this.isFetchingRadioTimeline) {
            return;
        }
        this.isFetchingRadioTimeline = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForRadioTimeline();
                // With no radio URL, an empty list is stored, and the throw goes through catch and
                // finally, so the listener still completes.
                if (urlString == null) {
                    this.radioDataSource = new ArrayList<>();
                    throw new Exception("URL is null");
                }
                Log.e(AppUtil.getTag(), "fetchRadioTimelineDataSource: " + urlString);
                String responseBody = HttpClient.getString(urlString);
                this.radioDataSource = this.arrangeRadioArrayByCreatedAt(new JSONArray(responseBody), context);
            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "fetchRadioTimelineDataSource: ", e);
            } finally {
                this.isFetchingRadioTimeline = false;
                listener.onCompleted();
            }
        }).start();
    }

    /**
     * Groups radio items by a fixed Japanese date label and attaches the stored RadioTimeline
     * record with the same id. The groups are then sorted by label in descending string order.
     */
    private List<Pair<String, List<RadioTimelineItem>>> arrangeRadioArrayByCreatedAt(JSONArray array, Context context) throws JSONException, ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        String[] week = AppUtil.getWeekList(context);
        Realm realm = Realm.getDefaultInstance();
        List<Pair<String, List<RadioTimelineItem>>> result = new ArrayList<>();
        for (Integer i = 0; i < array.length(); i++) {
            JSONObject json = (JSONObject)array.get(i);
            c.setTime(sdf.parse(json.getString("created_at")));
            // Month and day are zero-padded, so string order follows date order within one year
            // width: month 9 is written 09 and sorts below 10.
            String date = String.format("%d年%02d月%02d日（%s）", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE), week[c.get(Calendar.DAY_OF_WEEK)-1]);
            String time = String.format("%d年%d月%d日 %d時%d分", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            RadioTimelineItem radio = new RadioTimelineItem();
            // Matched by id alone, unlike the disaster timeline, which also matches the area.
            RealmResults<RadioTimeline> filtered = realm.where(RadioTimeline.class).equalTo("identifier", json.getInt("id")).findAll();
            if (filtered.size() > 0) {
                radio.setRadioTimeline(filtered.get(0));
            }
            if (json.has("pn_title") && (json.get("pn_title") instanceof String) &&
                json.has("pn_body") && (json.get("pn_body") instanceof String)) {
                // When pn_title and pn_body are both strings, they are joined with a newline into
                // a title field written into the response node itself.
                json.put("title", String.format("%s\n%s", json.get("pn_title"), json.get("pn_body")));
            }
            radio.setNode(json);
            radio.setJson(json.toString());
            Pair<String, List<RadioTimelineItem>> exist = null;
            for (Pair<String, List<RadioTimelineItem>> radios : result) {
                if (radios.first.equals(date)) {
                    exist = radios;
                    break;
                }
            }
            if (exist == null) {
                exist = new Pair<>(date, new ArrayList<>());
            }
            result.remove(exist);
            exist.second.add(radio);
            result.add(exist);
        }
        Log.e(AppUtil.getTag(), "arrangeRadioArrayByCreatedAt: " + result.toString());
        Collections.sort(result, new RadioTimelineItemComparator());
        return result;
    }

    public interface OnFetchedRadioTimelineListener {
        void onCompleted();
    }

    public class RadioTimelineItemComparator implements Comparator<Pair<String, List<RadioTimelineItem>>> {
        @Override
        public int compare(Pair<String, List<RadioTimelineItem>> t1, Pair<String, List<RadioTimelineItem>> t2) {
            return t2.first.compareTo(t1.first);
        }
    }

    /**
     * On failure the field stays null, so the next call requests again; the listener completes
     * either way.
     */
    public void fetchCovid19Info(OnFetchedCovid19InfoListener listener) {
        if (this.covid19InfoDataSource != null) {
            listener.onCompleted();
            return;
        }
        if (this.isFetchingCovid19Info) {
            return;
        }
        this.isFetchingCovid19Info = true;
        String urlString = URLStringFactory.URLForCovid19Info();
        String tag = String.format(Locale.US, "%s%s", new Object() {
        }.getClass().getName(), new Object() {
        }.getClass().getEnclosingMethod().getName());
        WebAPIGETManager.getInstance().getString(urlString, tag, JSONObject.class, (token, err) -> {
            this.isFetchingCovid19Info = false;
            try {
                if (token == null && err != null) throw err;
                this.covid19InfoDataSource = new JSONObject(token);
                listener.onCompleted();
            } catch (Exception e) {
                listener.onCompleted();
            }
        });
    }

    public interface OnFetchedCovid19InfoListener {
        void onCompleted();
    }

    /**
     * Runs a plain OkHttp GET inside an RxJava Single on the io scheduler and handles the result
     * on the main thread. A status other than 200 or a missing body becomes an error. Exceptions
     * thrown by the call or the JSON parse also reach the error consumer, and both paths clear the
     * flag before the listener.
     */
    public void fetchEmergency(OnFetchedEmergencyListener listener) {
        if (this.emergencyDataSource != null) {
            listener.onCompleted();
            return;
        }
        if (this.isFetchingEmergency) {
            return;
        }
        this.isFetchingEmergency = true;
        Request.Builder builder = new Request.Builder();
        String urlString = URLStringFactory.URLForEmergency();
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = builder.url(urlString).build();
        Log.e(TAG, "fetchEmergency: " + urlString);
        Single.create((SingleEmitter<JSONObject> emitter) -> {
            Response response = client.newCall(request).execute();
            if (response.code() != 200 || response.body() == null) {
                emitter.onError(new Exception("Invalid response."));
            } else {
                emitter.onSuccess(new JSONObject(Objects.requireNonNull(response.body()).string()));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(it -> {
            // Because the Single is observed on the main thread, the field, the flag and the
            // listener are all touched there.
            this.emergencyDataSource = it;
            this.isFetchingEmergency = false;
            listener.onCompleted();
        }, it -> {
            this.isFetchingEmergency = false;
            listener.onCompleted();
        });
    }

    public interface OnFetchedEmergencyListener {
        void onCompleted();
    }

    public interface OnFetchedWaterLevelObservatoriesListener {
        void onCompleted();
    }

    /**
     * Has no cache check. On success it stores the response and rebuilds the locally saved
     * selection from it before calling the listener.
     */
    public void fetchWaterLevelObservatories(OnFetchedWaterLevelObservatoriesListener listener) {
        if (this.isFetchingWaterLevelObservatories) {
            return;
        }
        this.isFetchingWaterLevelObservatories = true;
        Request.Builder builder = new Request.Builder();
        String urlString = URLStringFactory.URLForWaterLevelObservatories();
        // A null URL ends the call here, before any request is built.
        if (urlString == null) {
            this.isFetchingWaterLevelObservatories = false;
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = builder.url(urlString).build();
        Log.e(TAG, "fetchWaterLevelObservatories: " + urlString);
        Single.create((SingleEmitter<JSONObject> emitter) -> {
            Response response = client.newCall(request).execute();
            if (response.code() != 200 || response.body() == null) {
                emitter.onError(new Exception("Invalid response."));
            } else {
                emitter.onSuccess(new JSONObject(Objects.requireNonNull(response.body()).string()));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(it -> {
            this.waterLevelObservatoriesDataSource = it;
            this.isFetchingWaterLevelObservatories = false;
            restructureWaterLevelObservatoriesSavedData();
            listener.onCompleted();
        }, it -> {
            this.isFetchingWaterLevelObservatories = false;
            listener.onCompleted();
        });
    }

    public interface OnPostedWaterLevelObservatoriesListener {
        void onCompleted();
    }

    /**
     * Unlike the fetches, a call made while a post runs completes its listener at once. It posts
     * the UUID and the saved observatory ids as JSON and stores the server's response as the new
     * observatory data, but the saved selection is not rebuilt here.
     */
    public void postWaterLevelObservatories(OnPostedWaterLevelObservatoriesListener listener) {
        if (this.isPostingWaterLevelObservatories) {
            listener.onCompleted();
            return;
        }
        this.isPostingWaterLevelObservatories = true;
        Request.Builder builder = new Request.Builder();
        String urlString = URLStringFactory.URLForWaterLevelObservatoriesIdentifiers();
        OkHttpClient client = new OkHttpClient.Builder().build();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // The map becomes a body of the form {"uuid": ..., "waterlevel_obs_ids": [...]}, and uuid
        // is left out when UserDefaults has none.
        JSONObject paramsJson = new JSONObject(getWaterLevelObservatoriesParameters());
        RequestBody requestBody = RequestBody.create(mediaType, paramsJson.toString());
        Request request = builder.url(urlString).post(requestBody).build();
        Log.e(TAG, "postWaterLevelObservatories: " + urlString);
        Log.e(TAG, "postWaterLevelObservatories: " + paramsJson);
        Single.create((SingleEmitter<JSONObject> emitter) -> {
            Response response = client.newCall(request).execute();
            if (response.code() != 200 || response.body() == null) {
                emitter.onError(new Exception("Invalid response."));
            } else {
                emitter.onSuccess(new JSONObject(Objects.requireNonNull(response.body()).string()));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(it -> {
            this.waterLevelObservatoriesDataSource = it;
            this.isPostingWaterLevelObservatories = false;
            listener.onCompleted();
        }, it -> {
            this.isPostingWaterLevelObservatories = false;
            listener.onCompleted();
        });
    }

    /**
     * Reads the UUID from UserDefaults, where fetchUUID stores it, rather than from the uuid
     * field.
     */
    private Map<String, Object> getWaterLevelObservatoriesParameters() {
        String uuid = UserDefaults.getInstance().getUUID();
        List<Integer> identifiers = WaterLevelObservatory.getIdentifiers();
        Map<String, Object> result = new HashMap<>();
        if (uuid != null) {
            result.put("uuid", uuid);
        }
        result.put("waterlevel_obs_ids", identifiers);
        return result;
    }

    /**
     * Replaces the saved observatories with the selected ones in the response. It calls
     * WaterLevelObservatory.clear, then addWithNode for each observatory whose selected is true,
     * across every group key. A JSON error stops the loop and keeps only the observatories added
     * before it.
     */
    private void restructureWaterLevelObservatoriesSavedData() {
        if (this.waterLevelObservatoriesDataSource == null) {
            return;
        }
        WaterLevelObservatory.clear();
        try {
            Iterator<String> keys = this.waterLevelObservatoriesDataSource.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // Every top-level value must be an object; any other value throws and ends the
                // rebuild.
                JSONObject node = this.waterLevelObservatoriesDataSource.getJSONObject(key);
                if (node.has("observatories") && (node.get("observatories") instanceof JSONArray)) {
                    JSONArray array = node.getJSONArray("observatories");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        if (json.has("selected") && json.getBoolean("selected")) {
                            WaterLevelObservatory.addWithNode(json, true);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "restructureWaterLevelObservatoriesSavedData: ", e);
        }
    }

    public interface OnFetchedWaterLevelHistoryListener {
        void onCompleted();
    }

    /**
     * Caches like the other fetches. On success it adds the unread entries to timlineUnreadCount,
     * groups the history by day and completes. On failure it completes with the field still null,
     * so the next call retries.
     */
    public void fetchWaterLevelHistory(Context context, OnFetchedWaterLevelHistoryListener listener) {
        if (this.waterLevelHistoryDataSource != null) {
            listener.onCompleted();
            return;
        }
        if (this.isFetchingWaterLevelHistory) {
            return;
        }
        this.isFetchingWaterLevelHistory = true;
        String urlString = URLStringFactory.URLForWaterLevelHistory();
        String tag = String.format(Locale.US, "%s%s", new Object() {
        }.getClass().getName(), new Object() {
        }.getClass().getEnclosingMethod().getName());
        WebAPIGETManager.getInstance().getString(urlString, tag, JSONArray.class, (token, err) -> {
            this.isFetchingWaterLevelHistory = false;
            // Posting to the main looper runs the Realm reads, the count update and the list
            // building on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                try {
                    if (token == null && err != null) throw err;
                    JSONArray response = new JSONArray(Objects.requireNonNull(token));
                    RealmResults<WaterLevelHistory> unreadTimelines = WaterLevelHistory.unreadTimelinesWithArray(response);
                    if (unreadTimelines != null) {
                        timlineUnreadCount += unreadTimelines.size();
                    }
                    this.waterLevelHistoryDataSource = this.arrangeWaterLevelHistoryArrayByCreatedAt(response, context);
                    listener.onCompleted();
                } catch (Exception e) {
                    listener.onCompleted();
                }
            });
        });
    }

    /**
     * Same grouping as the disaster timeline, with labels from R.string.oita_date_format. The
     * stored WaterLevelHistory record is found by id only, and the groups are sorted by label in
     * descending string order.
     */
    private List<Pair<String, List<WaterLevelHistoryItem>>> arrangeWaterLevelHistoryArrayByCreatedAt(JSONArray array, Context context) throws JSONException, ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        String[] week = AppUtil.getWeekList(context);
        Realm realm = Realm.getDefaultInstance();
        List<Pair<String, List<WaterLevelHistoryItem>>> result = new ArrayList<>();
        for (Integer i = 0; i < array.length(); i++) {
            JSONObject json = (JSONObject) array.get(i);
            c.setTime(Objects.requireNonNull(sdf.parse(json.getString("created_at"))));
            String date = String.format(MainApplication.getContext().getString(R.string.oita_date_format),
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DATE),
                    week[c.get(Calendar.DAY_OF_WEEK) - 1]);
            WaterLevelHistoryItem waterLevelHistoryItem = new WaterLevelHistoryItem();
            RealmResults<WaterLevelHistory> filtered = realm.where(WaterLevelHistory.class).equalTo("identifier", json.getInt("id")).findAll();
            if (filtered.size() > 0) {
                waterLevelHistoryItem.setWaterLevelHistory(filtered.get(0));
            }
            waterLevelHistoryItem.setNode(json);
            waterLevelHistoryItem.setJson(json.toString());
            Pair<String, List<WaterLevelHistoryItem>> exist = null;
            for (Pair<String, List<WaterLevelHistoryItem>> innerItems : result) {
                if (innerItems.first.equals(date)) {
                    exist = innerItems;
                    break;
                }
            }
            if (exist == null) {
                exist = new Pair<>(date, new ArrayList<>());
            }
            result.remove(exist);
            exist.second.add(waterLevelHistoryItem);
            result.add(exist);
        }
        Collections.sort(result, new WaterLevelHistoryItemComparator());
        return result;
    }

    public static class WaterLevelHistoryItemComparator implements Comparator<Pair<String, List<WaterLevelHistoryItem>>> {
        @Override
        public int compare(Pair<String, List<WaterLevelHistoryItem>> t1, Pair<String, List<WaterLevelHistoryItem>> t2) {
            return t2.first.compareTo(t1.first);
        }
    }

    public interface OnFetchedWaterLevelHistoryDetailListener {
        void onCompleted();
    }

    /**
     * Has no cache: each call requests the detail of identifier, saves it through
     * WaterLevelHistory.addWithNode and keeps only the latest detail in
     * waterLevelHistoryDetailDataSource. A call made while one runs is dropped without its
     * listener.
     */
    public void fetchWaterLevelHistoryDetail(Integer identifier, OnFetchedWaterLevelHistoryDetailListener listener) {
        if (this.isFetchingWaterLevelHistoryDetail) {
            return;
        }
        this.isFetchingWaterLevelHistoryDetail = true;
        Request.Builder builder = new Request.Builder();
        String urlString = URLStringFactory.URLForWaterLevelHistoryDetail(identifier);
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = builder.url(urlString).build();
        Log.e(TAG, "fetchWaterLevelHistoryDetail: " + urlString);
        Single.create((SingleEmitter<JSONObject> emitter) -> {
            Response response = client.newCall(request).execute();
            if (response.code() != 200 || response.body() == null) {
                emitter.onError(new Exception("Invalid response."));
            } else {
                emitter.onSuccess(new JSONObject(Objects.requireNonNull(response.body()).string()));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(it -> {
            JSONObject response = it;
            // Saved before the field is set, so the stored record exists by the time the listener
            // runs.
            WaterLevelHistory.addWithNode(response, true);
            this.waterLevelHistoryDetailDataSource = response;
            this.isFetchingWaterLevelHistoryDetail = false;
            listener.onCompleted();
        }, it -> {
            this.isFetchingWaterLevelHistoryDetail = false;
            listener.onCompleted();
        });
    }

    public interface OnFetchedSedimentWarningMeshListener {
        void onCompleted();
    }

    /**
     * Downloads the mesh file as bytes on a worker thread and decodes it as UTF-8. A failed
     * download leaves the field null, so hazardCategoryWhenOpenMap returns null and the next call
     * retries.
     */
    public void fetchSedimentWarningMesh(OnFetchedSedimentWarningMeshListener listener) {
        if (this.sedimentWarningMesh != null) {
            listener.onCompleted();
            return;
        }
        if (this.isFetchingSedimentWarningMesh) {
            return;
        }
        this.isFetchingSedimentWarningMesh = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForSedimentWarningMesh();
                Log.e(AppUtil.getTag(), "fetchSedimentWarningMesh: " + urlString);
                byte[] bytes = HttpClient.getByteArray(urlString, 0, urlString.startsWith("https://"), false);
                this.sedimentWarningMesh = new String(bytes, "UTF-8");
                Log.e(TAG, "fetchSedimentWarningMesh: " + this.sedimentWarningMesh);
            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "fetchSedimentWarningMesh: ", e);
            } finally {
                this.isFetchingSedimentWarningMesh = false;
                listener.onCompleted();
            }
        }).start();
    }

    /**
     * Scans the mesh rows after the header for a cell with a nonzero value that contains the
     * point. A row's first field is the code of the cell's bottom-left corner; AppUtil derives the
     * other three corner codes and converts all four to coordinates. The first containing cell
     * returns true, and no match gives false.
     */
    private Boolean coordinateInLOneOrHigerOfSedimentWarningMesh(double latitude, double longitude) {
        Scanner scanner = new Scanner(this.sedimentWarningMesh);
        Integer i = 0;
        while (scanner.hasNextLine()) {
            i++;
            // The first seven lines are the header.
            if (i < 8) {
                scanner.nextLine();
                continue;
            }
            String[] values = scanner.nextLine().split(",");
            // Rows with fewer than two fields, a code under 8 characters or a value of 0 are never
            // tested.
            if (values.length < 2) {
                continue;
            }
            String key = values[0];
            String value = values[1];
            if (key.length() < 8 || value.equals("0")) {
                continue;
            }

            String leftTop = AppUtil.meshForLeftTopFromLeftBottom(key);
            String rightTop = AppUtil.meshForRightTopFromLeftTop(leftTop);
            String rightBottom = AppUtil.meshForRightBottomFromLeftBottom(key);

            LatLng leftBottomLatLng = AppUtil.coordinateByMesh(key);
            LatLng rightBottomLatLng = AppUtil.coordinateByMesh(rightBottom);
            LatLng leftTopLatLng = AppUtil.coordinateByMesh(leftTop);
            LatLng rightTopLatLng = AppUtil.coordinateByMesh(rightTop);

            // LatLngBounds.Builder takes the smallest box around the points it is given, so the
            // order in which the four corners are included does not matter.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(leftBottomLatLng);
            builder.include(leftTopLatLng);
            builder.include(rightTopLatLng);
            builder.include(rightBottomLatLng);
            LatLngBounds bounds = builder.build();

            if (bounds.contains(new LatLng(latitude, longitude))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the first five lines that have at least two comma fields and takes their second field
     * as year, month, day, hour and minute, in that order. It parses them in the device time zone
     * and returns null when fewer than five such lines exist.
     */
    private Date sedimentWarningMeshTimestamp() throws Exception {
        String year = null;
        String month = null;
        String day = null;
        String hour = null;
        String minute = null;

        Scanner scanner = new Scanner(this.sedimentWarningMesh);
        Integer i = 0;
        while (scanner.hasNextLine()) {
            String[] values = scanner.nextLine().split(",");
            if (values.length < 2) {
                scanner.nextLine();
                continue;
            }
            i++;
            if (i == 1) {
                year = values[1];
            }
            if (i == 2) {
                month = values[1];
            }
            if (i == 3) {
                day = values[1];
            }
            if (i == 4) {
                hour = values[1];
            }
            if (i == 5) {
                minute = values[1];
                break;
            }
        }

        if (year == null || month == null || day == null || hour == null || minute == null) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Fields are used as written, so a minute field of 5 gives :5:00, which SimpleDateFormat
        // still reads as minute 5.
        Date date = sdf.parse(String.format("%s-%s-%s %s:%s:00", year, month, day, hour, minute));
        return date;
    }

    public interface OnFetchedLinksListener {
        void onCompleted();
    }

    public interface OnFetchedImagesListeger {
        void onCompleted();
    }

    /**
     * Runs in two stages like fetchTimeline: networkListener fires when the links JSON is held,
     * then imageListener fires as icons arrive. It first waits on or starts fetchWRGeo. The
     * fetched links are merged with FixedLinks under the key fixed and stored as both the Japanese
     * and the shown data.
     */
    public void fetchLinks(OnFetchedLinksListener networkListener, OnFetchedImagesListeger imageListener) {
        if (this.linksDataSource != null) {
            networkListener.onCompleted();
            try {
                fetchLinksIcons(imageListener);
            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "fetchLinks: ", e);
            }
            return;
        }
        if (this.isFetchingLinks) {
            return;
        }
        if (this.wrgeoDataSource == null) {
            if (this.isFetchingWRGeo) {
                IntentFilter intentFilter = new IntentFilter(kNetworkResourceManagerContextFromLink);
                MainApplication.registerExportedReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        context.unregisterReceiver(this);
                        fetchLinks(networkListener, imageListener);
                    }
                }, intentFilter);
            } else {
                fetchWRGeo(() -> {
                    if (this.wrgeoDataSource != null) {
                        fetchLinks(networkListener, imageListener);
                    }
                }, 0);
            }
            return;
        }
        this.isFetchingLinks = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForLinks();
                Log.e(AppUtil.getTag(), "fetchLinks: " + urlString);
                String responseBody = HttpClient.getString(urlString);
                JSONObject json = new JSONObject(responseBody);
                // The fixed links arrive in a callback; when they are null, the links are stored
                // without the fixed key.
                FixedLinks.fetchFixedLinks((fixedLinks, error) -> {
                    try {
                        if (fixedLinks != null) {
                            json.put("fixed", fixedLinks);
                        }
                        this.linksDataSourceJa = json;
                        this.linksDataSource = json;
                        networkListener.onCompleted();
                        fetchLinksIcons(imageListener);
                    } catch (Exception e) {
                        exceptions.add(e);
                    } finally {
                        this.isFetchingLinks = false;
                    }
                });
            } catch (Exception e) {
                exceptions.add(e);
            } finally {
                this.isFetchingLinks = false;
            }
        }).start();
    }

    /**
     * Collects each distinct icon_url from every array-valued key of the shown links, keeping
     * first-seen order, and hands them to fetchAssetImages. Values that are not arrays are
     * skipped.
     */
    private void fetchLinksIcons(OnFetchedImagesListeger listeger) throws Exception {
        List<String> paths = new ArrayList<>();
        Iterator<String> keys = this.linksDataSource.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if (!(this.linksDataSource.get(key) instanceof JSONArray)) continue;
            JSONArray array = this.linksDataSource.getJSONArray(key);
            for (int i = 0; i < array.length(); i++) {
                JSONObject link = array.getJSONObject(i);
                if (!link.has("icon_url")) continue;
                boolean exist = false;
                for (String p : paths) {
                    if (p.equals(link.getString("icon_url"))) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    paths.add(link.getString("icon_url"));
                }
            }
        }
        fetchAssetImages(paths, listeger);
    }

    /**
     * Calls the listener once for each path that is already cached or downloads, so five icons can
     * call it five times. A failed download is logged and does not call it, and each missing path
     * is fetched on its own thread.
     */
    private void fetchAssetImages(List<String> paths, OnFetchedImagesListeger listeger) {
        if (this.assetImages == null) {
            this.assetImages = new HashMap<>();
        }
        for (String path : paths) {
            if (this.assetImages.containsKey(path)) {
                listeger.onCompleted();
                continue;
            }
            new Thread(() -> {
                try {
                    String urlString = URLStringFactory.URLForAssetsWithPath(path);
                    Bitmap bitmap = HttpClient.getImage(urlString);
                    this.assetImages.put(path, bitmap);
                    listeger.onCompleted();
                } catch (Exception e) {
                    Log.e(TAG, "fetchAssetImages: ", e);
                }
            }).start();
        }
    }

    public interface OnTranslatedLinksListener {
        void onCompleted();
    }
    /**
     * Same three-way toggle as the region translation, applied to the title of every link in each
     * array-valued key.
     */
    public void doTranslateLinks(OnTranslatedLinksListener listener) throws Exception {
        if (this.didTranslateLinks) {
            this.didTranslateLinks = false;
            this.linksDataSource = this.linksDataSourceJa;
            listener.onCompleted();
            return;
        }
        if (this.linksDataSourceTranslated != null) {
            this.didTranslateLinks = true;
            this.linksDataSource = this.linksDataSourceTranslated;
            listener.onCompleted();
            return;
        }
        List<String> texts = new ArrayList<>();
        Iterator<String> keys = linksDataSourceJa.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!(this.linksDataSourceJa.get(key) instanceof JSONArray)) continue;
            JSONArray array = this.linksDataSourceJa.getJSONArray(key);
            for (int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);
                if (node.has("title")) {
                    texts.add(node.getString("title"));
                }
            }
        }
        Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> items) {
                try {
                    // Deep copy through the JSON text, so the Japanese links stay as fetched for
                    // switching back.
                    linksDataSourceTranslated = new JSONObject(linksDataSourceJa.toString());
                    Integer j = 0;
                    Iterator<String> keys = linksDataSourceTranslated.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!(linksDataSourceTranslated.get(key) instanceof JSONArray)) continue;
                        JSONArray array = linksDataSourceTranslated.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject node = array.getJSONObject(i);
                            // j walks the arrays in key order across the whole copy, the same walk
                            // that collected the titles. The translations stay aligned when every
                            // link has a title.
                            node.put("title", items.get(j));
                            j++;
                        }
                    }
                    didTranslateLinks = true;
                    linksDataSource = linksDataSourceTranslated;
                    listener.onCompleted();
                } catch (Exception e) {
                    Log.e(TAG, "onSucceeded: ", e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                listener.onCompleted();
            }
        }, texts, "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    public interface OnFetchedTrafficListener {
        void onCompleted();
    }

    /**
     * Stores message entries and cameras from one response. An error in the message extraction
     * leaves both lists null, so the listener completes and the next call retries.
     */
    public void fetchTraffic(OnFetchedTrafficListener listener) {
        if (this.trafficDataSource != null) {
            listener.onCompleted();
            return;
        }
        if (this.isFetchingTraffic) {
            return;
        }
        this.isFetchingTraffic = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForTraffic();
                Log.e(AppUtil.getTag(), "fetchTraffic: " + urlString);
                String responseBody = HttpClient.getString(urlString);
                JSONObject json = new JSONObject(responseBody);

                this.trafficDataSource = extractTrafficMessageInfo(json);
                this.cameraDataSource = extractCamera(json);

            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "fetchTraffic: ", e);
            } finally {
                this.isFetchingTraffic = false;
                listener.onCompleted();
            }
        }).start();
    }

    /**
     * Copies the objects in the camera array. An absent or non-array camera gives an empty list.
     */
    private List<JSONObject> extractCamera(JSONObject json) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        if (json.has("camera") && json.get("camera") instanceof JSONArray) {
            for (int i = 0; i < json.getJSONArray("camera").length(); i++) {
                result.add(json.getJSONArray("camera").getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * Gathers the Message_Info entries from every top-level object except camera.
     */
    private List<JSONObject> extractTrafficMessageInfo(JSONObject json) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("camera")) continue;
            // Every top-level value other than camera must be an object; any other value makes
            // getJSONObject throw, and the fetch then keeps neither list.
            JSONObject obj = json.getJSONObject(key);
            if (obj.has("Message_Info") && obj.get("Message_Info") instanceof JSONArray) {
                for (int i = 0; i < obj.getJSONArray("Message_Info").length(); i++) {
                    result.add(obj.getJSONArray("Message_Info").getJSONObject(i));
                }
            }
        }
        return result;
    }

    public interface OnFetchedRainfallWaterLevelListener {
        void onCompleted();
    }

    /**
     * Either list being held counts as cached, and both are filled from one response.
     */
    public void fetchRainfallWaterLevel(OnFetchedRainfallWaterLevelListener listener) {
        if (this.rainfallDataSource != null || this.waterLevelDataSource != null) {
            listener.onCompleted();
            return;
        }
        if (this.isFetchingRainfallWaterLevel) {
            return;
        }
        this.isFetchingRainfallWaterLevel = true;
        new Thread(() -> {
            try {
                String urlString = URLStringFactory.URLForRainfallWaterLevel();
                Log.e(AppUtil.getTag(), "fetchRainfallWaterLevel: " + urlString);
                String responseBody = HttpClient.getString(urlString);
                JSONObject json = new JSONObject(responseBody);
                this.rainfallDataSource = extractRainfall(json);
                this.waterLevelDataSource = extractWaterLevel(json);
            } catch (Exception e) {
                exceptions.add(e);
                Log.e(TAG, "fetchRainfallWaterLevel: ", e);
            } finally {
                this.isFetchingRainfallWaterLevel = false;
                listener.onCompleted();
            }
        }).start();
    }

    private List<JSONObject> extractRainfall(JSONObject json) throws Exception {
        return extractRainfallWaterLevel("rainfallinfo", json);
    }

    private List<JSONObject> extractWaterLevel(JSONObject json) throws Exception {
        return extractRainfallWaterLevel("waterlevelinfo", json);
    }

    /**
     * Returns the Message_Info entries under key. It returns an empty list when key is missing, is
     * not an object, or has no Message_Info array.
     */
    private List<JSONObject> extractRainfallWaterLevel(String key, JSONObject json) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        if (json.has(key) && json.get(key) instanceof JSONObject) {
            JSONObject obj = json.getJSONObject(key);
            if (obj.has("Message_Info") && obj.get("Message_Info") instanceof JSONArray) {
                for (int i = 0; i < obj.getJSONArray("Message_Info").length(); i++) {
                    result.add(obj.getJSONArray("Message_Info").getJSONObject(i));
                }
            }
        }
        return result;
    }

}
