/*
 * Drives the loading of one map screen. fetch asks the subclass which of places, elevation and
 * alert labels are still missing, and starts a request for each one on its own thread. Every
 * request goes through get, which counts it in fetchingCount through begin and end so that one
 * busy indicator covers all overlapping requests. get posts each answer back to the main thread
 * for the matching didFetch hook. Failures go to fetchFailure, which only logs them, and
 * PlaceFetcher remembers the last place query so the same search can be run again.
 */
package jp.minodex.guide.net.controller;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.list.item.GeographyItem;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;

/**
 * 地図画面のコントローラの基底クラス
 *
 * Fetches the places, the elevation and the alert labels of a location on worker threads and hands
 * each answer to the map screen on the main thread. A part the screen already holds is not fetched
 * again; the screen clears its flags before a new search.
 */
public abstract class MapController {

    /** 黄色避難所のフィルタID */
    private static final String YELLOW_SHELTER_FILTER_ID = "6";

    /** AEDのフィルタID */
    private static final String AED_FILTER_ID = "9";

    /** 標高取得のタイムアウト(ms) */
    private static final int TIMEOUT_MILISEC = 5000;

    /** ハンドラ(メインスレッド) */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /** 地物のフェッチャ */
    private final PlaceFetcher placeFetcher = new PlaceFetcher();

    /** 実行中のフェッチの数 */
    private int fetchingCount = 0;

    /**
     * 地物のフェッチャを取得
     *
     * @return フェッチャ
     */
    public PlaceFetcher getPlaceFetcher() {
        return this.placeFetcher;
    }

    /**
     * 現在地の地物、標高、ラベルを取得する
     */
    public void fetch() {
        this.fetch(CoreLocationManager.getInstance().getLocation());
    }

    /**
     * 指定地点の地物、標高、ラベルのうち、画面にまだないものを取得する
     *
     * @param location 地点
     */
    public void fetch(Location location) {
        // With no location nothing is requested and begin is never reached, so the indicator is
        // left untouched.
        if (location == null) {
            this.fetchFailure(new Exception("Location is null."));
            return;
        }
        // Each part is checked and started on its own. A screen that already holds places and
        // elevation therefore only triggers the label lookup, and the three requests can run at
        // the same time.
        if (!this.hasPlaces()) {
            this.placeFetcher.fetch(location, true);
        }
        if (!this.hasElevation()) {
            this.fetchElevation(location, false);
        }
        if (!this.hasLabel()) {
            this.fetchLabel(location);
        }
    }

    /**
     * 地域一覧で選ばれた項目の地物を取得する
     *
     * @param item 項目(hrefが地物のAPI)
     */
    public void fetch(GeographyItem item) {
        // The href is used as the full request URL, and its answer goes to the same didFetchPlaces
        // hook as a location search.
        if (item == null || item.getHref() == null) {
            this.fetchFailure(new Exception("URLString is null."));
            return;
        }
        this.get(item.getHref(), 0, this::didFetchPlaces);
    }

    /**
     * 標高を取得する。国土地理院で失敗したらGoogleで一度だけ取り直す
     */
    private void fetchElevation(final Location location, final boolean isGoogle) {
        // The elevation request uses a 5000 ms timeout; with isGoogle false the URL is built for
        // the non-Google service.
        String urlString = URLStringFactory.URLStringForElevation(location, isGoogle, this.getFragment().getActivity());
        this.get(urlString, TIMEOUT_MILISEC, response -> this.didFetchElevation(response, isGoogle), exception -> {
            // The retry is bounded: the second attempt runs with isGoogle true, so its failure is
            // logged instead of being retried again.
            if (isGoogle) {
                this.fetchFailure(exception);
            } else {
                this.fetchElevation(location, true);
            }
        });
    }

    /**
     * 地点の都道府県・市区町村を求めて、その地域のラベル(Lアラート、気象情報)を取得する
     */
    private void fetchLabel(Location location) {
        // begin is called before the reverse geocode so that the indicator also covers that step.
        // Each callback below calls end exactly once to keep the count balanced.
        this.begin();
        ReverseGeocoder.getInstance().doReverseGeocode(location, false, new ReverseGeocoder.ReverseGeocoderCallback() {
            @Override
            public void reverseGeocodingSuccess(String prefecture, String city) {
                // end comes before the label request, and that request's own get counts again. If
                // nothing else is running, the count goes from 1 to 0 and back to 1, so the
                // indicator is hidden and then shown again.
                MapController.this.end();
                // Both names are needed to build the commons-map URL, so a missing one ends the
                // lookup with a log entry.
                if (prefecture == null || city == null) {
                    MapController.this.fetchFailure(new Exception("No prefecture or city."));
                    return;
                }
                MapController.this.get(URLStringFactory.URLStringForCommonsMap(prefecture, city), 0, MapController.this::didFetchLabel);
            }

            @Override
            public void reverseGeocodingFailure(Exception e) {
                MapController.this.end();
                MapController.this.fetchFailure(e);
            }
        });
    }

    /**
     * GETして、結果をメインスレッドで渡す。失敗は記録する
     */
    private void get(String urlString, int timeout, ResponseListener listener) {
        this.get(urlString, timeout, listener, this::fetchFailure);
    }

    /**
     * GETして、結果または失敗をメインスレッドで渡す
     */
    private void get(final String urlString, final int timeout, final ResponseListener listener, final FailureListener failureListener) {
        // A null URL fails before begin, so the count and the indicator stay as they were.
        if (urlString == null) {
            failureListener.onFailed(new Exception("URLString is null."));
            return;
        }
        Log.e(AppUtil.getTag(), urlString);
        this.begin();
        new Thread(() -> {
            try {
                // A positive timeout selects the HttpClient overload that takes one; 0 selects the
                // overload without a timeout.
                String response = timeout > 0 ? HttpClient.getString(urlString, timeout, false) : HttpClient.getString(urlString);
                // end and the listener run on the main thread that backs the handler. end is
                // called even when the answer is dropped, so the count cannot stay above zero.
                this.handler.post(() -> {
                    this.end();
                    // The screen may have gone while the request ran.
                    if (this.getFragment().isAdded()) {
                        listener.onResponse(response);
                    }
                });
            } catch (Exception e) {
                // A failure reaches the failure listener whether or not the screen is still added;
                // the default listener only logs it.
                this.handler.post(() -> {
                    this.end();
                    failureListener.onFailed(e);
                });
            }
        }).start();
    }

    /**
     * フェッチ開始(メインスレッド)。最初のフェッチでインジケータを表示する
     */
    private void begin() {
        // This is a post-increment, so only the call that finds the count at 0 shows the
        // indicator. A second overlapping request, which takes the count from 1 to 2, shows
        // nothing.
        if (this.fetchingCount++ == 0 && this.getFragment().isAdded()) {
            this.presentIndicator();
        }
    }

    /**
     * フェッチ終了(メインスレッド)。最後のフェッチでインジケータを非表示にする
     */
    private void end() {
        // This is a pre-decrement, so only the call that takes the count from 1 to 0 hides the
        // indicator. With two requests running, the first to finish takes the count from 2 to 1
        // and keeps the indicator visible.
        if (--this.fetchingCount == 0 && this.getFragment().isAdded()) {
            this.hideIndicator();
        }
    }

    /**
     * 失敗を記録する
     */
    private void fetchFailure(Exception exception) {
        LogData data = new LogData();
        data.prettyFunction = AppUtil.getTag();
        if (exception != null) {
            data.message = "Error occured. See exception message in \"response\". ";
            data.response = exception.getMessage();
        } else {
            data.message = "Unknown error occured.";
            data.response = "No exception message.";
        }
        // The activity is passed as the log context and may be null once the fragment is detached.
        Logger.getInstance().send(this.getFragment().getActivity(), data);
    }

    /** @return 地図画面 */
    protected abstract Fragment getFragment();

    /** @return 地物を取得済みか */
    protected abstract boolean hasPlaces();

    /** @return 標高を取得済みか */
    protected abstract boolean hasElevation();

    /** @return ラベルを取得済みか */
    protected abstract boolean hasLabel();

    /** インジケータを表示 */
    protected abstract void presentIndicator();

    /** インジケータを非表示 */
    protected abstract void hideIndicator();

    /** 地物(PlaceResponse)を渡す */
    protected abstract void didFetchPlaces(String response);

    /** 黄色避難所(PlaceResponse)を渡す */
    protected abstract void didFetchYellowPlaces(String response);

    /** AED(PlaceResponse)を渡す */
    protected abstract void didFetchAEDPlaces(String response);

    /** 標高を渡す */
    protected abstract void didFetchElevation(String response, boolean isGoogle);

    /** ラベル(LabelResponse)を渡す */
    protected abstract void didFetchLabel(String response);

    /**
     * 応答リスナ
     */
    private interface ResponseListener {
        void onResponse(String response);
    }

    /**
     * 失敗リスナ
     */
    private interface FailureListener {
        void onFailed(Exception exception);
    }

    /**
     * 地物のフェッチャ
     *
     * Fetches the places within the user's radius: either all places but the yellow shelters, or
     * only the places of one filter (yellow shelters "6", AED "9"), which are added to the map.
     */
    public class PlaceFetcher {

        /** 最後に取得した地点 */
        private Location location;

        /** 全ての地物か */
        private boolean isAll = true;

        /** 取得するフィルタID */
        private String shelterFilterId = YELLOW_SHELTER_FILTER_ID;

        /**
         * 地物を取得
         *
         * @param location 地点
         * @param isAll trueなら黄色避難所以外の全ての地物、falseなら黄色避難所のみ
         */
        public void fetch(Location location, boolean isAll) {
            // The filter id is only used when isAll is false, so this overload fetches either
            // everything or the yellow shelters.
            this.fetch(location, isAll, YELLOW_SHELTER_FILTER_ID);
        }

        /**
         * 地物を取得
         *
         * @param location 地点
         * @param isAll trueなら黄色避難所以外の全ての地物、falseならフィルタIDの地物のみ
         * @param shelterFilterId フィルタID
         */
        public void fetch(Location location, boolean isAll, String shelterFilterId) {
            // The query is stored before fetching so that the no-argument fetch can repeat it
            // later; the radius itself is read again from UserDefaults on every fetch.
            this.location = location;
            this.isAll = isAll;
            this.shelterFilterId = shelterFilterId;
            this.fetch();
        }

        /**
         * 最後の条件で地物を取り直す。まだ取得していなければ現在地の全ての地物を取得する
         */
        public void fetch() {
            // Before any query, the current location is taken and kept, so later re-fetches use
            // that same point even if the device moves.
            if (this.location == null) {
                this.location = CoreLocationManager.getInstance().getLocation();
            }
            if (this.location == null) {
                MapController.this.fetchFailure(new Exception("Location is null."));
                return;
            }
            // The all-places URL always passes the yellow filter id with true, while a filtered
            // query passes the chosen id with false.
            String urlString = this.isAll
                    ? URLStringFactory.URLStringForPlaces(this.location, UserDefaults.getInstance().getRadius(), YELLOW_SHELTER_FILTER_ID, true)
                    : URLStringFactory.URLStringForPlaces(this.location, UserDefaults.getInstance().getRadius(), this.shelterFilterId, false);
            if (this.isAll) {
                MapController.this.get(urlString, 0, MapController.this::didFetchPlaces);
            } else if (AED_FILTER_ID.equals(this.shelterFilterId)) {
                MapController.this.get(urlString, 0, MapController.this::didFetchAEDPlaces);
            } else {
                MapController.this.get(urlString, 0, MapController.this::didFetchYellowPlaces);
            }
        }
    }
}
