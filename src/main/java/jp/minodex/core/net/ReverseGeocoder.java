/*
 * Turns a location into a prefecture and city name by fetching a reverse-geocoding URL and parsing
 * the reply with Gson, then hands the result to the callbacks queued when the posted task runs.
 * Public calls add a callback to the shared list and take either the current-location path, which
 * reads CoreLocationManager, or the explicit-location path; both end in the private
 * doReverseGeocode(Location, boolean). didSuccess and didFail post to the Handler, which copies
 * and clears the list, so callbacks run on the Handler's looper thread. A successful result
 * flagged hasUsedCache is kept with its location in the three cached fields, which
 * clearCachedResult resets.
 */
package jp.minodex.core.net;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.minodex.ReverseGeocodeResponse;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.streamline.WebAPIGETManager;

import org.json.JSONObject;

public class ReverseGeocoder
{
    private static ReverseGeocoder ourInstance = new ReverseGeocoder();

    /**
     * Callbacks waiting for the next result; filled by the public methods and emptied only inside
     * the posted success or failure runnables.
     */
    private List<ReverseGeocoderCallback> callbacks = new ArrayList<>();
    /**
     * Handler() binds to the Looper of the thread that first loads this class, so every callback
     * runs on that thread; that thread needs a Looper or construction throws.
     */
    private Handler handler = new Handler();

    /// 前回結果を用いることが出来るかThresholdLocation
    private Location thresholdLocation;
    /// 前回結果を用いる際のprefecture
    private String cachedPrefecture;
    /// 前回結果を用いる際のCity
    private String cachedCity;

    /// パターン：（正課コンポーネント）保持している全結果をクリアする
    public void clearCachedResult()
    {
        this.thresholdLocation = null;
        this.cachedPrefecture = null;
        this.cachedCity = null;
    }

    /// パターン：（正課コンポーネント）リバースジオコーディング実行
    /// 現在地をデフォルトで使いたい場合のコンビニエントメソッド
    public void doReverseGeocode(ReverseGeocoderCallback callback)
    {
        this.callbacks.add(callback);
        this.doReverseGeocode();
    }

    /// パターン：（正課コンポーネント）位置情報を用いてリバースジオコーディング実行
    public void doReverseGeocode(Location location, boolean useCache, ReverseGeocoderCallback callback)
    {
        this.callbacks.add(callback);
        this.doReverseGeocode(location, useCache);
    }

    /// リバースジオコーディングを行うべき位置情報かを判定する
    public boolean canReverseGeocoding(Location location)
    {
        // Returns true for every location as written, so the explicit-location path goes on to the
        // network request.
        return true;

    }

    /// リバースジオコーディングを行うべき位置情報かを判定する（現在地をデフォルトで使う）
    private boolean canReverseGeocoding()
    {
        // Without a current location the check fails, which lets doReverseGeocode() answer from
        // the cached names when both are set.
        if (!CoreLocationManager.getInstance().hasLocation()) {
            Log.e(AppUtil.getTag(), "No current location(default using). Return false.");
            return false;
        }

        if (this.thresholdLocation == null) {
            Log.e(AppUtil.getTag(), "No threshold location. Return true.");
            return true;
        }

        return this.canReverseGeocoding(CoreLocationManager.getInstance().getLocation());
    }

    /// パターン：（実装コンポーネント）リバースジオコーディング実行
    private void doReverseGeocode(final Location location, boolean hasUsedCache)
    {
        // With no callback queued the request is skipped, since nobody would receive the result.
        if (this.callbacks.size() < 1) {
            Log.e(AppUtil.getTag(), "No callback.");
            return;
        }
        // Cached names are reused only when the location check fails and both prefecture and city
        // are present; otherwise control falls through to the network lookup.
        if (!this.canReverseGeocoding(location)) {
            if (this.cachedPrefecture != null && this.cachedCity != null) {
                didSuccess(location, this.cachedPrefecture, this.cachedCity, hasUsedCache);
                return;
            }
        }
        final String url = URLStringFactory.URLStringForReverseGeocoding(location);
        if (url == null)
        {
            didFail(new Exception("URLString is null."));
            return;
        }
        // Joins the anonymous class's name with the name of its enclosing method, giving one fixed
        // tag for this call site.
        final String tag = String.format(Locale.US, "%s%s",
                new Object() {}.getClass().getName(),
                new Object(){}.getClass().getEnclosingMethod().getName());
        // The completion lambda reads the body through HttpClient.getString on the same URL and
        // maps it with Gson; any exception, including a parse failure, is routed to didFail.
        WebAPIGETManager.getInstance().getString(url, tag, JSONObject.class, (result, error) ->
        {
            try {
                String string = HttpClient.getString(url);
                ReverseGeocodeResponse response = new Gson().fromJson(string, ReverseGeocodeResponse.class);
                if (response == null) {
                    didFail(new Exception("Invalid reverse geocode response."));
                    return;
                }
                didSuccess(location, response.getPrefecture(), response.getCity(), hasUsedCache);
            } catch (Exception e) {
                didFail(e);
            }
        });
    }

    private void doReverseGeocode()
    {
        if (this.callbacks.size() < 1) {
            Log.e(AppUtil.getTag(), "No callback.");
            return;
        }
        Location location = CoreLocationManager.getInstance().getLocation();
        if (!this.canReverseGeocoding()) {
            if (this.cachedPrefecture != null && this.cachedCity != null) {
                didSuccess(location, this.cachedPrefecture, this.cachedCity, true);
                return;
            }
        }
        // The current-location path passes true, so its successful lookups refresh the cached
        // fields.
        this.doReverseGeocode(location, true);
    }

    /// 成功時実装
    private void didSuccess(Location location, final String prefecture, final String city, boolean hasUsedCache)
    {
        // Only results flagged hasUsedCache overwrite the cache; the stored location becomes the
        // threshold that canReverseGeocoding() tests next time.
        if (hasUsedCache) {
            this.thresholdLocation = location;
            this.cachedPrefecture = prefecture;
            this.cachedCity = city;
        }
        // Callbacks added before this posted task runs receive this result as well. Clearing
        // before notifying means each callback is notified at most once.
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<ReverseGeocoderCallback> pending = new ArrayList<>(callbacks);
                callbacks.clear();
                for (ReverseGeocoderCallback callback: pending)
                {
                    callback.reverseGeocodingSuccess(prefecture, city);
                }
            }
        });
    }

    /// 失敗時実装
    private void didFail(final Exception e)
    {
        // Unlike didSuccess, failure posts nothing when no callback is waiting.
        if (this.callbacks.size() < 1) {
            return;
        }
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<ReverseGeocoderCallback> pending = new ArrayList<>(callbacks);
                callbacks.clear();
                for (ReverseGeocoderCallback callback: pending)
                {
                    callback.reverseGeocodingFailure(e);
                }
            }
        });
    }

    public interface ReverseGeocoderCallback
    {
        void reverseGeocodingSuccess(String prefecture, String city);
        void reverseGeocodingFailure(Exception e);
    }

    public static ReverseGeocoder getInstance() {
        return ourInstance;
    }
}
