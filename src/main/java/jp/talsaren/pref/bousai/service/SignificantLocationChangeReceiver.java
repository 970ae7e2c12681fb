/*
 * On each broadcast, makes sure a hostname is set and, when a device token is cached, starts
 * CoreLocationManager to obtain a location for SignificantLocationChangeService.enrollDeviceToken.
 * Enrollment happens either in LocationUpdateListener on an update, which also stops the manager,
 * or in a Runnable posted on the handler after timeoutDelay that falls back to a cached location.
 * The two paths share didEnrollByUpdatedLocation and timeoutLocation on this instance, so the
 * timeout only enrolls when no update came first. The timeout also stops the manager if it is
 * still running.
 */
package jp.talsaren.pref.bousai.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.log.LogFileWriter;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.core.sensor.CoreLocationManager;

/**
 *   CoreLocationManagerを開始して、LocationUpdateListener受け取りがない場合は、ログを出してstopする
 *   onUpdateロケーションの時に、enrollDeviceTokenの処理コントロールする
 */
public class SignificantLocationChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogFileWriter.getInstance().putString(AppUtil.getTag(), "has received SignificantLocationChangeService.ACTION");
        AppConfig.getInstance().setBroadcastRecieverContext(context);

        // ホスト名の設定
        if(AppConfig.getInstance().getHostname() == null) {
            // Only an unset hostname is defaulted, to the first entry of AppConfig.HOSTNAMES; a
            // hostname that is already chosen is kept.
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));
        }

        if(UserDefaults.getInstance().getDeviceToken() == null) {
            fetchDeviceToken(context, intent);
        } else {
            // Reset before starting, so a flag left true by an earlier broadcast on this instance
            // cannot suppress this broadcast's timeout enrollment.
            didEnrollByUpdatedLocation = false;
            // アプリ終案時にもバックグランドで動いてほしいため、CoreLocationManagerを使う
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "start CoreLocationManager");
            CoreLocationManager.getInstance().prepare(context);
            CoreLocationManager.getInstance().start(locationUpdateListener);

            if(CoreLocationManager.getInstance().hasPossiblyStaleLocation()){
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "CoreLocationManager has possibly stale location");
                LogFileWriter.getInstance().putLocation(AppUtil.getTag(), CoreLocationManager.getInstance().getPossiblyStaleLocation());
                // The possibly stale location is taken first and is then overwritten by a normal
                // location when both exist, so the normal one wins. With neither, timeoutLocation
                // keeps whatever it held before (null on a new instance), and the timeout will not
                // enroll.
                timeoutLocation = CoreLocationManager.getInstance().getPossiblyStaleLocation();
            }

            if(CoreLocationManager.getInstance().hasLocation()) {
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "CoreLocationManager has normal location");
                LogFileWriter.getInstance().putLocation(AppUtil.getTag(),CoreLocationManager.getInstance().getLocation());
                timeoutLocation = CoreLocationManager.getInstance().getLocation();
            }

            // Example: if an update arrives after 20 s, the listener enrolls and stops the
            // manager, and at 60 s this Runnable sees the flag set, skips enrollment and only
            // checks isRunning. If no update has come by 60 s, timeoutLocation is enrolled
            // instead.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!didEnrollByUpdatedLocation && timeoutLocation != null) {
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "will enroll timeoutLocation as current location");
                        SignificantLocationChangeService.enrollDeviceToken(timeoutLocation);
                    }

                    // Stopping here bounds how long the manager runs for one broadcast when no
                    // update arrives.
                    if(CoreLocationManager.getInstance().isRunning == true) {
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "stop CoreLocationManager because time out occured");
                        CoreLocationManager.getInstance().stop();
                    } else {
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "CoreLocationManager is already stopped(maybe updated location...see above line)");
                    }
                }
            }, timeoutDelay);

        }
    }

    /**
     * Each update enrolls with the new location and stops the manager; the old location and both
     * timestamps are not used.
     */
    private class LocationUpdateListener implements CoreLocationInterface.CoreLocationUpdateListener {
        @Override
        public void onUpdate(Location oldLocation, long oldLocationTime, Location location, long locationTime) {
            LogFileWriter.getInstance().putLocation(AppUtil.getTag(), location);
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "stop CoreLocationManager because update location");
            SignificantLocationChangeService.enrollDeviceToken(location);
            // Set after enrolling so that the pending timeout Runnable does not enroll a second
            // time.
            didEnrollByUpdatedLocation = true;
            CoreLocationManager.getInstance().stop();
        }
    }

    // デバイストークンの取得前に呼ばれる(現在は何もしない)
    private void fetchDeviceToken(final Context context, final Intent intent) {
    }

    // ホスト候補に順に接続を試す
    private Handler handler = new Handler();
    private void setupHostname(final int index, final Context context, final Intent intent) {
        if(isDetectingHostname) { return; } else { isDetectingHostname = true; }

        // 全てのホストに接続できなければ、
        // 0エンドポイントを使うようにする
        if(index >= AppConfig.HOSTNAMES.size()) {
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "No hostname candidate !");
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "Set forcely 0 index hostname. -> " + AppConfig.HOSTNAMES.get(0));
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onReceive(context, intent);
                }
            });
        } else {
            final String hostname = AppConfig.HOSTNAMES.get(index);

            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    int statusCode = -1;
                    try {
                        // ポート番号指定
                        String urlStr = URLStringFactory.URLStringForHostnameDetecting(hostname) + ":443";
                        Log.e(AppUtil.getTag(), urlStr);

                        URL url = new URL(urlStr);
                        URLConnection connection = url.openConnection();

                        HttpsURLConnection https = (HttpsURLConnection) connection;
                        if (AppConfig.DEBUG) {
                            // Create a trust manager that only checks the validity period of the server certificate
                            final TrustManager[] trustAllCerts = new TrustManager[] {
                                    new X509TrustManager() {
                                        @Override
                                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                                        }

                                        @Override
                                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                            if (chain == null || chain.length <= 0) throw new IllegalArgumentException("Invalid arguement.");
                                            chain[0].checkValidity();
                                        }

                                        @Override
                                        public X509Certificate[] getAcceptedIssuers() {
                                            return new X509Certificate[0];
                                        }
                                    }
                            };

                            final SSLContext sslContext = SSLContext.getInstance("SSL");
                            sslContext.init(null, trustAllCerts, new SecureRandom());
                            // Create an ssl socket factory with our trust manager
                            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                            if (AppConfig.DEBUG) {
                                https.setSSLSocketFactory(sslSocketFactory);
                            }
                        }

                        https.setReadTimeout(5000);
                        https.setConnectTimeout(5000);
                        https.connect();


                        statusCode = https.getResponseCode();

                        if(statusCode < 400) {
                            // 200, 300系の時に接続されたとみなす
                            https.disconnect();
                            isDetectingHostname = false;

                            // AppConfig設定
                            AppConfig.getInstance().setHostname(hostname);
                            // 同スレッドから呼び出すためHandlerを使う
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onReceive(context, intent);
                                }
                            });

                        } else {
                            LogFileWriter.getInstance().putString(AppUtil.getTag(), "Response code is >= 400. Retry !");
                            https.disconnect();
                        }
                    } catch (Exception e) {
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "Exception occured. " + e.getMessage() + " Retry !");
                        setupHostname(index + 1, context, intent);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Shared by the listener and the timeout Runnable; true means this broadcast already enrolled
     * with a freshly updated location.
     */
    private boolean didEnrollByUpdatedLocation = false;

    private boolean isDetectingHostname = false;
    /**
     * Fallback location for the timeout, filled in onReceive from CoreLocationManager's cached
     * locations.
     */
    private Location timeoutLocation;
    /**
     * One listener instance is reused for every start call made by this receiver.
     */
    private LocationUpdateListener locationUpdateListener = new LocationUpdateListener();

    /**
     * Wait before the fallback enrollment and forced stop: 1000 × 60 × 1 = 60000 ms.
     */
    private int timeoutDelay = 1000 * 60 * 1; // (1min)
}
