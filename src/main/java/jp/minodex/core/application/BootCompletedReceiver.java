/*
 * Picks a working server hostname once the device finishes booting, and then starts the
 * location-change service if the user has turned it on. The receiver saves the context in
 * AppConfig and probes each entry of AppConfig.HOSTNAMES in order, each on its own thread. An
 * exception or a status of 400 or more moves the probe to the next index. The first host that
 * succeeds is stored with AppConfig.setHostname. If every candidate fails, the first entry is
 * stored instead. isDetectingHostname stops a second probe chain from starting while one is in
 * flight.
 */
package jp.minodex.core.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.minodex.core.net.URLStringFactory;
import jp.talsaren.pref.bousai.service.SignificantLocationChangeService;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static long timerInterval = 60 * 1000;
    private Context context;
    private SignificantLocationChangeService significantLocationChangeService;
    private Timer timer = new Timer();
    /**
     * Set just before a probe thread starts and cleared just before moving to the next index or
     * finishing. While it is true, setupHostname returns at once.
     */
    private boolean isDetectingHostname;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so nothing is probed unless the broadcast is the
        // boot-completed one.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.e(AppUtil.getTag(), "System has booted!");
            // Kept in a field because the probe thread reads it after onReceive has returned.
            this.context = context;

            AppConfig.getInstance().setBroadcastRecieverContext(this.context);

            // Probing always starts at index 0, so list order is the order of preference.
            setupHostname(0);
        }
    }

    /**
     * Shared by the success branch and the fallback branch. The cast only holds for the in-process
     * binder that SignificantLocationChangeService returns.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            significantLocationChangeService = ((SignificantLocationChangeService.SignificantLocationChangeServiceBinder) service).getService();
            significantLocationChangeService.schedule();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The reference is dropped, and a restart is asked for only when AppConfig has a main
            // activity. Otherwise the service stays down until something else starts it.
            significantLocationChangeService = null;
            if (AppConfig.getInstance().getMainActivity() != null) {
                AppConfig.getInstance().getMainActivity().startSignificantLocationChangeService();
            }
        }
    };

    /**
     * Tries the candidate at index and moves on to the next one until one answers or the list runs
     * out. Each step after a failure is started from the failed worker thread and opens a new
     * thread. Example with three hosts: if index 0 times out and index 1 answers 200, the calls go
     * 0 then 1, and the second host is stored.
     */
    private void setupHostname(final int index) {
        if (isDetectingHostname) {
            return;
        }

        isDetectingHostname = true;

        // An index equal to the list size means every candidate has failed, so the code takes the
        // fallback branch.
        if (index < AppConfig.HOSTNAMES.size()) {
            final String hostname = AppConfig.HOSTNAMES.get(index);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String urlString = URLStringFactory.URLStringForHostnameDetecting(hostname);
                        // The port is appended to the factory's string as it stands. That string
                        // must end at the host part for the URL to parse.
                        urlString += ":443";
                        Log.e(AppUtil.getTag(), urlString);

                        URL url = new URL(urlString);
                        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                        if (AppConfig.DEBUG) {
                            // デバッグ時はサーバー証明書の有効期限のみを確認する
                            TrustManager[] hostTrustManager = new TrustManager[]{
                                    new X509TrustManager() {
                                        @Override
                                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                            return new java.security.cert.X509Certificate[]{};
                                        }

                                        @Override
                                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                                        }

                                        @Override
                                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                                            if (chain == null || chain.length <= 0) {
                                                throw new IllegalArgumentException(
                                                        "Invalid arguement.");
                                            }
                                            chain[0].checkValidity();
                                        }
                                    }
                            };

                            SSLContext sslContext = SSLContext.getInstance("SSL");
                            sslContext.init(null, hostTrustManager, new SecureRandom());
                            connection.setSSLSocketFactory(sslContext.getSocketFactory());
                        }

                        // Both timeouts are 5 seconds. A timeout throws, so the catch below moves
                        // on to the next host.
                        connection.setReadTimeout(5 * 1000);
                        connection.setConnectTimeout(5 * 1000);
                        connection.connect();

                        // Any code below 400 counts as success, including redirects. Only 4xx and
                        // 5xx move on to the next host.
                        if (connection.getResponseCode() >= 400) {
                            Log.e(AppUtil.getTag(), "Response code is >= 400. Retry !");
                            connection.disconnect();
                            // Must be cleared before the next call. Otherwise the guard at the top
                            // of setupHostname returns at once and the chain stops.
                            isDetectingHostname = false;
                            setupHostname(index + 1);
                        } else {
                            connection.disconnect();

                            isDetectingHostname = false;

                            // Only this branch and the fallback write the hostname, so it is set
                            // exactly once per chain.
                            AppConfig.getInstance().setHostname(hostname);

                            if (UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
                                // The application context is used because the context given to a
                                // manifest-declared receiver cannot bind to services.
                                Intent serviceIntent = new Intent(context.getApplicationContext(), SignificantLocationChangeService.class);
                                context.getApplicationContext().startService(serviceIntent);
                                context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                context.getApplicationContext().unbindService(serviceConnection);
                                context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                            }
                        }
                    } catch (Exception e) {
                        // Covers a malformed URL, connection, TLS, timeout and I/O failures alike.
                        // Each one moves on to the next index.
                        Log.e(AppUtil.getTag(), "Exception occured. Retry !");
                        isDetectingHostname = false;
                        setupHostname(index + 1);
                    }
                }
            }).start();
        } else {
            Log.e(AppUtil.getTag(), "No candidate !");
            Log.e(AppUtil.getTag(), "Force set " + AppConfig.HOSTNAMES.get(0) + "!");

            // Assumes HOSTNAMES has at least one entry, since get(0) on an empty list throws.
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));

            if (UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
                Intent serviceIntent = new Intent(context.getApplicationContext(), SignificantLocationChangeService.class);
                context.getApplicationContext().startService(serviceIntent);
                context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                context.getApplicationContext().unbindService(serviceConnection);
                context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
}
