/*
 * Loads directions for RouteFragment in one request. fetch builds the URL from the fragment's
 * marker position and travel mode, shows the indicator, runs the request on a new thread and posts
 * the result back through a main-thread handler. There is no request counting, so each fetch shows
 * and hides the indicator on its own. Failures are only logged.
 */
package jp.minodex.guide.net.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.fragment.RouteFragment;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;

/**
 * 経路画面(RouteFragment)のコントローラ
 *
 * Fetches the directions from the current location to the marker's place.
 */
public class RouteController {

    /** 経路画面 */
    private final RouteFragment fragment;

    /** ハンドラ(メインスレッド) */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * コンストラクタ
     *
     * @param fragment 経路画面
     */
    public RouteController(RouteFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 現在地からマーカーの地点までの経路を取得して、画面に渡す
     */
    public void fetch() {
        try {
            // Building the URL reads the marker and the activity; an exception at this point skips
            // both the request and the indicator.
            String urlString = URLStringFactory.URLStringForGoogleDirection(this.fragment.getMarkerExtra().getLatLng(), this.fragment.getTravelMode(), this.fragment.getActivity());
            if (urlString == null) {
                this.fetchFailure(new Exception("URLString is null."));
                return;
            }
            Log.e(AppUtil.getTag(), urlString);
            this.fragment.presentIndicator();
            new Thread(() -> {
                try {
                    String response = HttpClient.getString(urlString);
                    this.handler.post(() -> {
                        // The indicator is hidden on both paths even when the fragment is gone,
                        // but the directions are handed over only while the fragment is added.
                        this.fragment.hideIndicator();
                        if (this.fragment.isAdded()) {
                            this.fragment.setDirections(response);
                        }
                    });
                } catch (Exception e) {
                    this.handler.post(() -> {
                        this.fragment.hideIndicator();
                        this.fetchFailure(e);
                    });
                }
            }).start();
        } catch (Exception e) {
            // No marker or no current location.
            this.fetchFailure(e);
        }
    }

    /**
     * 失敗を記録する
     */
    private void fetchFailure(Exception exception) {
        LogData data = new LogData();
        data.prettyFunction = AppUtil.getTag();
        data.message = "Error occured. See exception message in \"response\". ";
        // The message may be null, in which case it appears as "null" in the logged line.
        data.response = exception.getMessage();
        Logger.getInstance().send(this.fragment.getActivity(), data);
    }
}
