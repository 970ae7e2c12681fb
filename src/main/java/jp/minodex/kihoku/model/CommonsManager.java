/*
 * Holds shared data for the timeline, alert label and weather screens in one process-wide
 * instance, fetching each part over HTTP on background threads. A location-based lookup stored in
 * wrgeoResult supplies the prefecture, city and weather key that the disaster, label and weather
 * fetches need. The two combined entry points therefore first wait for that lookup, queueing their
 * work as listeners until it exists. Background threads write results into fields, and completion
 * goes back through the shared Handler so each caller gets a single success or failure callback.
 * Errors are collected in the exceptions list, which each entry point replaces, rather than
 * thrown.
 */
package jp.minodex.kihoku.model;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import androidx.core.util.Pair;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.kihoku.model.list.DisasterTimelineItem;
import jp.minodex.kihoku.model.list.NotificationTimelineItem;
import jp.minodex.kihoku.model.list.RadioTimelineItem;
import jp.minodex.kihoku.model.realm.DisasterTimeline;
import jp.minodex.kihoku.model.realm.NotificationTimeline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly created singleton; all fetch state, flags and results live on this one instance, so
 * overlapping callers share and can reset each other's data.
 */
public class CommonsManager {

    // instance
    private static CommonsManager ourInstance = new CommonsManager();
    public static CommonsManager getInstance() {
        return ourInstance;
    }
    /**
     * Parses the bundled weather plist once at construction. A failure is only logged and leaves
     * weatherPList null, which makes the weather name and identifier getters return their
     * fallbacks.
     */
    private CommonsManager() {
        try {
            this.weatherPList = this.parsePlist("Weather.plist");
        } catch (Exception ex) {
            Log.e(AppUtil.getTag(), "CommonsManager: ", ex);
        }
    }

    // wrgeo
    private JSONObject wrgeoResult;
    /**
     * Internal callback run once the location lookup finishes, whether it succeeded or not.
     */
    private interface OnFetchedWrgeoListerner {
        void onCompleted();
    }
    /**
     * Callers waiting for the location lookup. It is null when no lookup is pending; a non-null
     * list means a fetch is in flight and new waiters only append to it.
     */
    private List<OnFetchedWrgeoListerner> wrgeoCompletionListerners;
    /**
     * Counts immediate retries while the device location is missing or not positive; it is reset
     * once the limit is passed.
     */
    private int wrgeoRetryCounter = 0;
    private void fetchWRGeo() {
        Location location;

        location = CoreLocationManager.getInstance().getLocation();
        // Retries by calling itself at once on the same thread with no delay. From a counter of 0
        // that means up to 11 further attempts; on the 12th retry the counter is 11, so it is
        // reset and the request proceeds with whatever location is current, possibly null.
        if (location == null || location.getLatitude() <= 0 || location.getLongitude() <= 0) {
            if (wrgeoRetryCounter <= 10) {
                wrgeoRetryCounter++;
                this.fetchWRGeo();
                return;
            }
            wrgeoRetryCounter = 0;
        }

        final Location l = location;

        // The HTTP request runs on a new thread. The completion listeners are therefore also
        // called on this background thread, not on the Handler's thread.
        new Thread(() -> {

            try {
                String urlString;
                String string;

                urlString = URLStringFactory.URLForWeatherInformation(l);
                Log.e(AppUtil.getTag(), "fetchWRGeo: " + urlString);
                string = HttpClient.getString(urlString);
                this.wrgeoResult = new JSONObject(string);

            } catch (Exception ex) {
                this.exceptions.add(ex);

            } finally {
                // Runs in finally so waiters are released even when the request or JSON parsing
                // fails; in that case wrgeoResult stays null and the exception is recorded.
                this.execWrgeoCompletionListerner();
            }

        }
        ).start();

    }
    /**
     * Takes the waiter list and resets the field to null under the lock, then calls the waiters
     * outside the lock. A caller arriving afterwards starts a new list and a new lookup instead of
     * being dropped.
     */
    private void execWrgeoCompletionListerner() {
        List<OnFetchedWrgeoListerner> listerners;
        synchronized (this) {
            listerners = this.wrgeoCompletionListerners;
            this.wrgeoCompletionListerners = null;
        }
        if (listerners == null) {
            return;
        }
        for (OnFetchedWrgeoListerner listerner: listerners) {
            listerner.onCompleted();
        }
    }

    // timeline
    public interface OnFetchedTimelineListener {
        /**
         * Called on the Handler's thread once every timeline fetch has finished.
         */
        void onSucceeded();
        void onFailed();
    }
    /**
     * Per-source completion callback; each source fetch calls it once when it finishes, whether it
     * succeeded or failed.
     */
    public interface OnCompletedFetchingListerner {
        void onCompleted();
    }
    /**
     * Errors from the current round of fetches. It is replaced at the start of each combined
     * fetch, and getExceptions exposes the same list.
     */
    private List<Exception> exceptions;
    private boolean isFetchingDisasterTimeline = false;
    private boolean isFetchingNotificationTimeline = false;
    private boolean didFetchNotificationTimeline = false;
    private boolean isFetchingRadioTimeline = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * posted results run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Starts the disaster, notification and radio fetches once the location lookup is available,
     * then reports success or failure to the caller exactly when no source is still fetching.
     */
    public void fetchTimelineWithListener(OnFetchedTimelineListener listener, Context context) {

        // Resets errors for this round. Any fetch from an earlier round that finishes later still
        // adds to this new list.
        this.exceptions = new ArrayList();

        OnFetchedWrgeoListerner wrgeoListerner = () -> {

            // Shared by the source fetches and run each time one of them completes. Only the call
            // that finds all three fetching flags cleared posts the final result.
            OnCompletedFetchingListerner listerner = () -> {
                if (this.isFetchingDisasterTimeline || this.isFetchingNotificationTimeline || this.isFetchingRadioTimeline) {
                    Log.e(AppUtil.getTag(), "fetchTimelineWithListener: isFetchingDisasterTimeline" + (this.isFetchingDisasterTimeline ? "Y" : "N"));
                    Log.e(AppUtil.getTag(), "fetchTimelineWithListener: isFetchingNotificationTimeline" + (this.isFetchingNotificationTimeline ? "Y" : "N"));
                    Log.e(AppUtil.getTag(), "fetchTimelineWithListener: isFetchingRadioTimeline" + (this.isFetchingRadioTimeline ? "Y" : "N"));
                    return;
                }
                // The decision is posted, so it runs after any data-source assignment that the
                // fetches posted earlier to the same Handler.
                this.handler.post(() -> {
                    // A single recorded exception still counts as success; onFailed is called only
                    // when two or more errors were collected in this round.
                    if (this.exceptions.size() > 1) {
                        listener.onFailed();
                        return;
                    }
                    listener.onSucceeded();

                });

            };

            this.fetchTimelineForDisasterDataSourceWithListener(listerner, context);

            this.fetchTimelineForNotificationDataSourceWithListener(listerner, context);

            // The radio fetch only clears its data and flag and never calls the listener, so
            // completion depends on the disaster and notification fetches.
            this.fetchTimelineForRadioDataSourceWithListener(listerner);

        };

        // Without a location result, queue the work. Only the caller that creates the waiter list
        // starts the lookup; the others wait for that same request.
        if (this.wrgeoResult == null) {
            boolean isFirstWaiter;
            synchronized (this) {
                isFirstWaiter = this.wrgeoCompletionListerners == null;
                if (isFirstWaiter) {
                    this.wrgeoCompletionListerners = new ArrayList();
                }
                this.wrgeoCompletionListerners.add(wrgeoListerner);
            }
            if (isFirstWaiter) {
                this.fetchWRGeo();
            }
            return;

        }
        // Location already known, so the fetches start at once on the calling thread.
        wrgeoListerner.onCompleted();

    }

    // timelimeのtableviewに表示するデータ
    // 気象災害関連ライン
    private List<Pair<String, List<DisasterTimelineItem>>> disasterDataSource;
    /**
     * Count of unread disaster items from the last fetch; null until a fetch has set it.
     */
    private Integer disasterTimelineUnreadCount;
    public Integer getDisasterTimelineUnreadCount() {
        return disasterTimelineUnreadCount;
    }
    public String getDisasterTimelineUnreadCountString() {
        return this.getTimelineUnreadCountString(this.disasterTimelineUnreadCount);
    }
    public List<Pair<String, List<DisasterTimelineItem>>> getDisasterDataSource() {
        return disasterDataSource;
    }
    /**
     * Fetches the disaster timeline for the looked-up prefecture and city, counts unread entries,
     * and builds date-grouped sections on the Handler's thread.
     */
    private void fetchTimelineForDisasterDataSourceWithListener(OnCompletedFetchingListerner listerner, Context context) {

        // Cleared first so readers see null rather than stale data while the fetch runs.
        this.disasterDataSource = null;
        this.isFetchingDisasterTimeline = true;

        new Thread(() -> {

            try {

                String string;
                JSONArray array;
                int count;
                RealmResults unreadTimlitens;
                String regionString;

                // Reads the prefecture and city from wrgeoResult; if the lookup failed and left it
                // null, this throws and the error is recorded in the catch below.
                string = URLStringFactory.URLForDisasterTimelineWithPrefectureAndCity(
                        this.wrgeoResult.getString("prefecture"),
                        this.wrgeoResult.getString("city")
                );

                Log.e(AppUtil.getTag(), "fetchTimelineForDisasterDataSourceWithListener: " + string);

                string = HttpClient.getString(string);

                // The region key is the MD5 of the prefecture and city joined with no separator.
                // It scopes stored read records, so the same city under another prefecture gets a
                // different key.
                regionString = AppUtil.MD5(String.format("%s%s",
                        this.wrgeoResult.getString("prefecture"),
                        this.wrgeoResult.getString("city")
                ));

                array = new JSONArray(string);
                // Passes the fetched array and region key to the Realm model; the unread count
                // stays 0 when that call returns null.
                unreadTimlitens = DisasterTimeline.unreadTimelinesWithArray(array, regionString);
                this.disasterTimelineUnreadCount = 0;
                if (unreadTimlitens != null) {
                    count = unreadTimlitens.size();
                    this.disasterTimelineUnreadCount = count;
                }
                // Building the sections queries Realm, so it runs on the Handler's thread rather
                // than on this background thread; its errors are added to the same list.
                this.handler.post(() -> {
                    try {
                        this.disasterDataSource = this.arrangeDisasterArrayByCreatedAtWithRegion(array, regionString, context);

                    } catch (Exception ex) {
                        exceptions.add(ex);
                    }

                });

            } catch (Exception ex) {
                exceptions.add(ex);

            } finally {
                // Posted after the section-building task, so the flag is cleared and the listener
                // runs only once disasterDataSource has been assigned or its error recorded.
                this.handler.post(() -> {
                    this.isFetchingDisasterTimeline = false;
                    listerner.onCompleted();

                });

            }

        }).start();

    }

    // 通知
    private List<Pair<String, List<NotificationTimelineItem>>> notificationDataSource;
    /**
     * Listeners from calls made while a notification fetch was already running; they are called
     * after the running fetch's own listener.
     */
    private final List<OnCompletedFetchingListerner> notificationCompletionListerners = new ArrayList<>();
    private Integer notificationTimelineUnreadCount;
    public Integer getNotificationTimelineUnreadCount() {
        return notificationTimelineUnreadCount;
    }
    public String getNotificationTimelineUnreadCountString() {
        return this.getTimelineUnreadCountString(this.notificationTimelineUnreadCount);
    }
    public List<Pair<String, List<NotificationTimelineItem>>> getNotificationDataSource() {
        return notificationDataSource;
    }
    /**
     * Fetches the notification timeline, which needs no location data, so it can also be called on
     * its own, apart from the combined fetch.
     */
    public void fetchTimelineForNotificationDataSourceWithListener(OnCompletedFetchingListerner listerner, Context context) {

        // Unlike the disaster source, this resets to an empty list rather than null.
        this.notificationDataSource = new ArrayList();
        this.didFetchNotificationTimeline = false;

        // A call made while a notification fetch is running clears the data source and the done
        // flag, then returns without starting a thread. The running fetch's completion sets the
        // flag again and also calls this listener.
        synchronized (this) {
            if (this.isFetchingNotificationTimeline) {
                this.notificationCompletionListerners.add(listerner);
                return;
            }
            this.isFetchingNotificationTimeline = true;
        }

        // Same pattern as the disaster fetch: the network and unread count run here, and section
        // building and completion are posted to the Handler.
        new Thread(() -> {
            try {

                String string;
                JSONArray array;
                List unreadTimlitens;

                string = URLStringFactory.URLForNotificationTimeline();
                Log.e(AppUtil.getTag(), "fetchTimelineForNotificationDataSourceWithListener: " + string);
                string = HttpClient.getString(string);

                array = new JSONArray(string);
                // The unread count comes from the Realm model comparing the fetched array; null
                // from it leaves the count at 0.
                unreadTimlitens = NotificationTimeline.unreadTimelinesWithArray(array);
                this.notificationTimelineUnreadCount = 0;
                if (unreadTimlitens != null) {
                    int count = unreadTimlitens.size();
                    this.notificationTimelineUnreadCount = count;
                }
                this.handler.post(() -> {

                    try {

                        this.notificationDataSource = this.arrangeNotificationArrayByCreatedAt(array, context);

                    } catch (Exception ex) {
                        this.exceptions.add(ex);
                    }
                });

            } catch (Exception ex) {
                this.exceptions.add(ex);

            } finally {
                // Clears the running flag, marks the fetch as done and takes the waiting listeners
                // in one locked step, so a call arriving later starts a new fetch instead of
                // queueing onto a finished one.
                this.handler.post(() -> {
                    List<OnCompletedFetchingListerner> waiting;
                    synchronized (this) {
                        this.isFetchingNotificationTimeline = false;
                        this.didFetchNotificationTimeline = true;
                        waiting = new ArrayList<>(this.notificationCompletionListerners);
                        this.notificationCompletionListerners.clear();
                    }
                    listerner.onCompleted();
                    for (OnCompletedFetchingListerner waiter: waiting) {
                        waiter.onCompleted();
                    }
                });
            }
        }
        ).start();

    }
    /**
     * True once a notification fetch has finished, successfully or not, and false again as soon as
     * a new fetch is requested.
     */
    public boolean isDidFetchNotificationTimeline() {
        return didFetchNotificationTimeline;
    }

    // ラジオ
    private List<Pair<String, List<RadioTimelineItem>>> radioDataSource;
    private Integer radioTimelineUnreadCount;
    public Integer getRadioTimelineUnreadCount() {
        return radioTimelineUnreadCount;
    }
    public String getRadioTimelineUnreadCountString() {
        return this.getTimelineUnreadCountString(this.radioTimelineUnreadCount);
    }
    public List<Pair<String, List<RadioTimelineItem>>> getRadioDataSource() {
        return radioDataSource;
    }
    /**
     * Clears the radio data and flag; no request is made and the listener is not called.
     */
    public void fetchTimelineForRadioDataSourceWithListener(OnCompletedFetchingListerner listerner) {

        this.radioDataSource = null;
        this.isFetchingRadioTimeline = false;

    }

    // label
    private JSONObject labelDataSource;
    private boolean isFetchingLabel = false;
    public JSONObject getLabelDataSource() {
        return labelDataSource;
    }
    public void setLabelDataSource(JSONObject labelDataSource) {
        this.labelDataSource = labelDataSource;
    }
    /**
     * True when the label JSON has a non-empty "commons" array; the first element of that array is
     * used by the alert getters.
     */
    private boolean hasCommons() throws JSONException {
        return this.labelDataSource.has("commons") &&
                this.labelDataSource.get("commons") instanceof JSONArray &&
                this.labelDataSource.getJSONArray("commons").length() > 0;
    }
    /**
     * True only when the first commons entry has a "feed_level" key, a non-empty string
     * "feed_label", and a feed_level that parses to an integer other than 100. A non-numeric
     * feed_level throws NumberFormatException.
     */
    public boolean isEmergency() throws JSONException {
        JSONObject object;

        if (!this.hasCommons()) {
            return false;
        }
        object = (JSONObject) this.labelDataSource.getJSONArray("commons").get(0);
        return object.has("feed_level") &&
                (object.get("feed_label") instanceof String) &&
                object.getString("feed_label").length() > 0 &&
                Integer.valueOf(
                        object.getString("feed_level")
                ) != 100;

    }
    /**
     * Returns the first commons entry's feed_label when isEmergency holds, otherwise the fixed
     * string "000".
     */
    public String getFeedLevelString() throws JSONException {
        if (!this.isEmergency()) {
            return "000";

        }
        return ((JSONObject) this.labelDataSource.getJSONArray("commons").get(0)).getString("feed_label");
    }

    // weather
    private JSONObject weatherDataSource;
    private boolean isFetchingWeather = false;
    public JSONObject getWeatherDataSource() {
        return weatherDataSource;
    }
    public void setWeatherDataSource(JSONObject weatherDataSource) {
        this.weatherDataSource = weatherDataSource;
    }
    /**
     * Root is expected to be an array of dicts, each with integer "identifier", "day" and "night"
     * entries and a string "name"; it stays null if parsing failed.
     */
    private PList weatherPList = null;
    /**
     * Maps the weather "code" to the plist entry with the same identifier and returns that entry's
     * day or night value as a decimal string, or "000" when the code or the entry is missing.
     */
    public String getWeatherIdentifierString() throws JSONException, ParseException {

        Array root;
        Iterator<PListObject> iterator;
        Dict item;

        if (!this.weatherDataSource.has("code")
            || this.weatherPList == null) {
            return "000";
        }
        root = (Array) this.weatherPList.getRootElement();
        iterator = root.iterator();
        item = null;
        while (iterator.hasNext()) {
            Dict object = (Dict) iterator.next();
            // The code string is parsed to an Integer before comparing, so a code such as "05"
            // still matches identifier 5; a non-numeric code throws NumberFormatException.
            if (object.getConfigurationInteger("identifier").getValue().equals(
                    Integer.valueOf(
                        this.weatherDataSource.getString("code")
                ))) {
                item = object;
                break;
            }
        }
        if (item == null) {
            return "000";
        }
        // The timestamp pattern expects an offset such as +0900, and the hour is read in the
        // device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .parse(this.weatherDataSource.getString("timestamp")));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 5 through 16 pick the day value; for example hour 16 gives day, while 17 or 4 give
        // night.
        if (hour >= 5 && hour < 17) {
            return String.format(Locale.US, "%d",
                    item.getConfigurationInteger("day").getValue()
            );
        }
        return String.format(Locale.US, "%d",
                item.getConfigurationInteger("night").getValue()
        );
    }
    /**
     * Same lookup as the identifier method, but it returns the matched entry's "name", or "N/A"
     * when the code or the entry is missing.
     */
    public String getWeatherNameString() throws JSONException, ParseException {
        Array root;
        Iterator<PListObject> iterator;
        Dict item;

        if (!this.weatherDataSource.has("code")
            || this.weatherPList == null) {
            return "N/A";
        }
        root = (Array) this.weatherPList.getRootElement();
        iterator = root.iterator();
        item = null;
        while (iterator.hasNext()) {
            Dict object = (Dict) iterator.next();
            if (object.getConfigurationInteger("identifier").getValue().equals(
                    Integer.valueOf(
                            this.weatherDataSource.getString("code")
                ))) {
                item = object;
                break;
            }
        }
        if (item == null) {
            return "N/A";
        }
        return item.getConfiguration("name").getValue();

    }


    /**
     * Returns temperature[key] as a string when "temperature" is an object containing that key,
     * otherwise "N/A".
     */
    private String getWeatherTemperatureString(String key) throws JSONException {
        JSONObject node;
        if (this.weatherDataSource.has("temperature") && this.weatherDataSource.get("temperature") instanceof JSONObject) {
            node = this.weatherDataSource.getJSONObject("temperature");
            if (node.has(key)) {
                return node.getString(key);
            }
        }
        return "N/A";
    }
    public String getWeatherMaxTemperatureString() throws JSONException {
        return this.getWeatherTemperatureString("high");
    }
    public String getWeatherMinTemperatureString() throws JSONException {
        return this.getWeatherTemperatureString("low");
    }

    // label and weather
    public interface OnFetchedLabelAndWeatherListener {
        void onSucceeded();
        void onFailed();
    }
    /**
     * Fetches the alert label and the weather in parallel after the location lookup, reporting
     * once to the caller on the Handler's thread.
     */
    public void fetchLabelAndWeatherWithListener(OnFetchedLabelAndWeatherListener listener) {
        this.exceptions = new ArrayList<>();


        OnFetchedWrgeoListerner wrgeoListerner = () -> {

            // Created fresh for each run after the location lookup. It starts at 2: the first
            // completion brings it to 1 and returns, the second brings it to 0 and may post.
            AtomicInteger remainingFetches = new AtomicInteger(2);
            OnCompletedFetchingListerner listerner = () -> {
                // The label and weather fetches each call this once; only the last call may post.
                if (remainingFetches.decrementAndGet() > 0 || this.isFetchingLabel || this.isFetchingWeather) {
                    return;
                }
                this.handler.post(() -> {
                    if (this.exceptions.size() > 1) {
                        listener.onFailed();
                        return;
                    }
                    listener.onSucceeded();
                });
            };
            // Both fetches call the listener from their own background thread, or at once on this
            // thread when they skip, so the counter and not the calling thread decides which call
            // posts.
            fetchLabelWithListener(listerner);
            fetchWeatherWithListener(listerner);

        };

        // Same waiter queue as the timeline fetch, so both entry points share a single pending
        // location request.
        if (this.wrgeoResult == null) {
            boolean isFirstWaiter;
            synchronized (this) {
                isFirstWaiter = this.wrgeoCompletionListerners == null;
                if (isFirstWaiter) {
                    this.wrgeoCompletionListerners = new ArrayList<>();
                }
                this.wrgeoCompletionListerners.add(wrgeoListerner);
            }
            if (isFirstWaiter) {
                this.fetchWRGeo();
            }
            return;
        }
        wrgeoListerner.onCompleted();

    }
    /**
     * Fetches the commons label JSON for the looked-up prefecture and city and stores it in
     * labelDataSource.
     */
    public void fetchLabelWithListener(OnCompletedFetchingListerner listerner) {

        this.labelDataSource = null;
        // The label is cleared before this check, so a skipped call also leaves it null. A skip
        // still calls the listener at once, which keeps the counter in the combined fetch correct.
        if (this.wrgeoResult == null || this.isFetchingLabel) {
            listerner.onCompleted();
            return;
        }
        this.isFetchingLabel = true;

        new Thread(() -> {
            try {
                String urlString;
                String string;

                urlString = URLStringFactory.URLStringForCommonsMap(
                        this.wrgeoResult.getString("prefecture"),
                        this.wrgeoResult.getString("city")
                );
                Log.e(AppUtil.getTag(), "fetchLabelWithListener: "+ urlString);
                string = HttpClient.getString(urlString);
                this.labelDataSource = new JSONObject(string);


            } catch (Exception ex) {
                this.exceptions.add(ex);
            } finally {
                // The flag is cleared before the listener runs, because the combined listener
                // refuses to post while any fetching flag is still set.
                this.isFetchingLabel = false;
                listerner.onCompleted();
            }
        }
        ).start();

    }
    /**
     * Fetches the weather JSON from the "weather_json" value of the location lookup. Unlike the
     * label, the previous weather data is kept until the new response replaces it.
     */
    public void fetchWeatherWithListener(OnCompletedFetchingListerner listerner) {

        if (this.wrgeoResult == null || this.isFetchingWeather) {
            listerner.onCompleted();
            return;
        }
        this.isFetchingWeather = true;

        new Thread(() -> {
            try {
                String urlString;
                String string;

                urlString = URLStringFactory.URLForWeather(
                        this.wrgeoResult.getString("weather_json")
                );

                Log.e(AppUtil.getTag(), "fetchWeatherWithListener: " + urlString);
                string = HttpClient.getString(urlString);
                this.weatherDataSource = new JSONObject(string);

            } catch (Exception ex) {
                this.exceptions.add(ex);

            } finally {
                // Cleared before notifying, for the same reason as the label fetch.
                this.isFetchingWeather = false;
                listerner.onCompleted();

            }
        }
        ).start();

    }

    // setter
    public void setWrgeoResult(JSONObject wrgeoResult) {
        this.wrgeoResult = wrgeoResult;
    }
    public List<Exception> getExceptions() {
        return exceptions;
    }

    // private
    private PList parsePlist(String path) throws Exception {
        Log.e(AppUtil.getTag(), path);
        PListXMLHandler handler = new PListXMLHandler();
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(handler);

        // Reads the file from the main activity's assets, so it requires AppConfig to already hold
        // that activity when the singleton is created.
        parser.parse(AppConfig.getInstance().getMainActivity().getAssets().open(path));
        return ((PListXMLHandler) parser.getHandler()).getPlist();
    }
    /**
     * Groups items by the local date of "created_at" into (header, items) pairs, attaches any
     * stored Realm record to each item, and returns the groups newest first.
     */
    private List<Pair<String, List<DisasterTimelineItem>>> arrangeDisasterArrayByCreatedAtWithRegion(
            JSONArray array, String region, Context context) throws JSONException, ParseException {
        // fetch
        JSONObject node;
        SimpleDateFormat sdf;
        Calendar calendar;
        String string;
        String weeks[];
        List items;
        Integer index;
        Pair pair;
        Realm realm;

        // Parses "created_at" as yyyy-MM-dd HH:mm:ss in the device's default time zone; a
        // different format throws ParseException and aborts the whole build.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        calendar = Calendar.getInstance();
        weeks = AppUtil.getWeekList(context);
        realm = Realm.getDefaultInstance();

        // scan
        items = new ArrayList();
        for (index = 0; index < array.length(); index++) {
            node = (JSONObject) array.get(index);
            calendar.setTime(sdf.parse(node.getString("created_at")));

            // The header is year, zero-padded month and day, and a weekday name from the locale
            // week list. Calendar's DAY_OF_WEEK is 1 for Sunday, hence the -1 index.
            string = String.format(Locale.US, "%d年%02d月%02d日（%s）",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1]
            );

            DisasterTimelineItem item = new DisasterTimelineItem();
            // Looks up a stored record by both id and region key, so the same id seen under
            // another region is not linked.
            RealmResults results = realm.where(DisasterTimeline.class)
                    .equalTo("identifier", Integer.valueOf(node.getInt("id")))
                    .equalTo("region", region)
                    .findAll();
            if (results.size() > 0) {
                item.setDisasterTimeline((DisasterTimeline) results.get(0));
            }
            item.setNode(node);
            item.setJson(node.toString());

            // Linear search for an existing group with the same header; pair is reset to null
            // after each miss so that it is only non-null on a match.
            pair = null;
            for (Object trial: items) {
                pair = (Pair) trial;
                if (((String)pair.first).equals(string)) {
                    break;
                }
                pair = null;
            }
            if (pair == null) {
                pair = new Pair(string, new ArrayList());
            }
            // Removing and re-adding moves the group to the end of the list; the position does not
            // matter because the list is sorted afterwards.
            items.remove(pair);
            ((List)pair.second).add(item);
            items.add(pair);

        }
        Collections.sort(items, new DisasterTimelineItemComparator());

        return items;
    }
    /**
     * Orders headers in descending string order. Because month and day are zero-padded, for
     * example 12 sorts after 09, so newer dates come first as long as years have the same number
     * of digits.
     */
    public class DisasterTimelineItemComparator implements Comparator<Pair<String, List<DisasterTimelineItem>>> {
        @Override
        public int compare(Pair<String, List<DisasterTimelineItem>> o1, Pair<String, List<DisasterTimelineItem>> o2) {
            return o2.first.compareTo(o1.first);
        }
    }

    /**
     * Same grouping as the disaster version, but records are matched by id alone, and each title
     * gets the post time appended.
     */
    private List<Pair<String, List<NotificationTimelineItem>>> arrangeNotificationArrayByCreatedAt(JSONArray array, Context context) throws JSONException, ParseException {

        // fetch
        JSONObject node;
        SimpleDateFormat sdf;
        Calendar calendar;
        String string;
        String string1;
        String[] weeks;
        List items;
        Integer index;
        Pair pair;
        Realm realm;

        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        calendar = Calendar.getInstance();
        weeks = AppUtil.getWeekList(context);
        realm = Realm.getDefaultInstance();

        // scan
        items = new ArrayList();
        for (index = 0; index < array.length(); index++) {

            node = (JSONObject) array.get(index);
            calendar.setTime(sdf.parse(node.getString("created_at")));
            string = String.format(Locale.US, "%d年%02d月%02d日（%s）",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1]
            );
            // Full timestamp used only in the title; unlike the header, month, day, hour and
            // minute are not zero-padded.
            string1 = String.format(Locale.US, "%d年%d月%d日 %d時%d分",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE)
            );

            NotificationTimelineItem item = new NotificationTimelineItem();
            RealmResults results = realm
                    .where(NotificationTimeline.class)
                    .equalTo("identifier", Integer.valueOf(node.getInt("id")))
                    .findAll();
            if (results.size() > 0) {
                item.setNotificationTimeline((NotificationTimeline) results.get(0));
            }
            // Changes the JSON node in place, so both the node and the stored JSON string carry
            // the title with the appended time.
            if (node.has("title") && (node.get("title") instanceof String)) {
                node.put("title", String.format("%s\n%s", node.get("title"), string1));
            }
            item.setNode(node);
            item.setJson(node.toString());
            pair = null;
            for (Object trial: items) {
                pair = (Pair) trial;
                if (((String)pair.first).equals(string)) {
                    break;
                }
                pair = null;
            }
            if (pair == null) {
                pair = new Pair(string, new ArrayList());
            }
            items.remove(pair);
            ((List)pair.second).add(item);
            items.add(pair);
        }
        Log.e(AppUtil.getTag(), "arrangeNotificationArrayByCreatedAt: "+ items.toString());
        Collections.sort(items, new NotificationTimelineItemComparator());

        return items;
    }
    /**
     * Same descending header order as the disaster comparator.
     */
    public class NotificationTimelineItemComparator implements Comparator<Pair<String, List<NotificationTimelineItem>>> {
        @Override
        public int compare(Pair<String, List<NotificationTimelineItem>> o1, Pair<String, List<NotificationTimelineItem>> o2) {
            return o2.first.compareTo(o1.first);
        }
    }
    /**
     * Badge text for an unread count: null or 0 give null, 1 to 99 give the number, and anything
     * larger gives "99+" (for example 150).
     */
    private String getTimelineUnreadCountString(Integer integer) {
        int index;

        if (integer == null) {
            return null;
        }
        // Negative counts fall through both checks and also return null.
        if ((index=integer) > 99) {
            return "99+";
        }
        if (index > 0) {
            return String.format(Locale.US, "%d", index);
        }
        return null;
    }

}
