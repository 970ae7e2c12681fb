/*
 * Downloads a JSON array of regions over HTTP on a background thread, keeps it in memory, and
 * answers zone and area queries from that copy. It also reads saved Area records from the default
 * Realm. getZoneList and getAreaList return null until a fetch has succeeded. Listener callbacks
 * are posted through a Handler, so they run on that Handler's Looper thread and not on the worker
 * thread.
 */
package jp.minodex.kihoku.model;

import android.os.Handler;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.kihoku.model.realm.Area;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaManager {
    //region Singleton
    private static AreaManager ourInstance = new AreaManager();

    public static AreaManager getInstance() {
        return ourInstance;
    }

    private AreaManager() {
    }
//    endregion

    private Handler handler = new Handler();

    /**
     * Null until a fetch succeeds; the worker thread in fetch assigns it.
     */
    private JSONArray json;

    public void fetch(OnFetchedListener listener) {
        // A non-empty cache skips the network and posts only onSucceeded, with no onStarting. An
        // empty downloaded array is fetched again on the next call.
        if (json != null && json.length() > 0) {
            handler.post(listener::onSucceeded);
            return;
        }
        handler.post(listener::onStarting);
        Thread thread = new Thread(() -> {
            try {
                String str = HttpClient.getString(URLStringFactory.URLForRegion());
                // If the download or parsing throws, json keeps its earlier value and onFailed is
                // posted.
                json = new JSONArray(str);
                handler.post(listener::onSucceeded);
            } catch (Exception ex) {
                Log.e(AppUtil.getTag(), "fetch: ", ex);
                handler.post(listener::onFailed);
            }
        });
        thread.start();
    }

    public boolean hasArea() {
        // Obtain a Realm instance
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Area> areas = realm.where(Area.class).findAll();
        Log.e(AppUtil.getTag(), "hasArea: " + areas.toString());
        // True when at least one Area row is stored.
        return areas.size() > 0;
    }

    /**
     * Entries without a "zone" key never match.
     */
    private boolean hasZone(List<JSONObject> list, String zone) throws JSONException {
        for (JSONObject json : list) {
            if (json.has("zone")) {
                if(json.getString("zone").equals(zone))
                    return true;
            }
        }
        return false;
    }

    /**
     * Keeps the first object for each distinct zone, in array order; for zones A, B, A it returns
     * entries 0 and 1.
     */
    public List<JSONObject> getZoneList() throws JSONException {
        if(json==null) return null;
        List<JSONObject> list = new ArrayList<>();
        for(int i=0;i<json.length();i++){
            JSONObject json = (JSONObject) this.json.get(i);
            if (json.has("zone")) {
                if(!hasZone(list, json.getString("zone")))
                    list.add(json);
            }
        }
        return list;
    }

    /**
     * Returns every entry whose zone equals the argument, in array order.
     */
    public List<JSONObject> getAreaList(String zone) throws JSONException {
        if(json==null) return null;
        List<JSONObject> list = new ArrayList<>();
        for(int i=0;i<json.length();i++){
            JSONObject json = (JSONObject) this.json.get(i);
            if (json.has("zone")) {
                if(json.getString("zone").equals(zone))
                    list.add(json);
            }
        }
        return list;
    }

    public String getAreaNames() {
        // Obtain a Realm instance
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Area> areas = realm.where(Area.class).findAll();

        String str = "";
        // Identifiers of 900 or more contribute their zone name, others their area name.
        for(Area area:areas){
            //noinspection ConstantConditions
            str += ( area.getIdentifier()>=900?area.getZone():area.getArea() ) + ", ";
        }
        // Removes the trailing ", ", so "X, Y, " becomes "X, Y". With no stored areas the result
        // is null, not an empty string.
        if(str.length()>0)
            return str.substring(0, str.length() - 2);
        return null;
    }

    public interface OnFetchedListener {
        void onStarting();

        void onSucceeded();

        void onFailed();
    }
}
