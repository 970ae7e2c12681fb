/*
 * Static HTTP helpers that fetch bytes, text or images with GET and send POST bodies that return
 * JSON. The public getByteArray handles HTTPS and hands plain HTTP to its private twin; both share
 * the application-wide CookieManager, adding stored cookies to each request and saving Set-Cookie
 * values from each response, and can attach the API key from OitaPostAuth. getString, getImage and
 * getBitmap are thin layers over getByteArray, with overloads that infer HTTPS from the URL prefix
 * and default the timeout to 0. The POST methods open HTTPS connections, write the parameter
 * string and parse the first response line as JSON.
 */
package jp.minodex.core.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.oita.model.OitaPostAuth;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP/HTTPS接続を行うクラス.
 */
public class HttpClient {
    /**
     * byte配列を取得する
     * @param surl URL
     * @param timeout 接続タイムアウト（ミリ秒）
     * @param https https:true, http:false (default:false)
     * @param apikey with apikey:true default:false
     * @return byte[]
     */
    static public byte[] getByteArray(String surl, int timeout, Boolean https, Boolean apikey) throws Exception {
        // https is a Boolean that is unboxed here, so passing null throws NullPointerException.
        if(https  == false) {
            return getByteArray(surl, timeout, apikey);
        }

        InputStream in = null;
        HttpsURLConnection con = null;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bout = null;
        try {
            URL url = new URL(surl);
            // setFollowRedirects is a static switch for every HttpURLConnection in the process;
            // redirects the platform does not follow on its own are handled manually below.
            HttpsURLConnection.setFollowRedirects(true);
            con = (HttpsURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(true);

            // The key header is sent only when the caller asks for it and a key has been set.
            if(apikey && OitaPostAuth.getInstance().apiKey != null) {
                con.setRequestProperty("X-Minodex-Disaster-Status-Api-Key", OitaPostAuth.getInstance().apiKey);
            }

            // 証明書の検証はプラットフォーム標準のものを使用する

            CookieManager cookieManager = MainApplication.getCookieManager();
            // Every stored cookie is joined with ";" into a single Cookie header.
            if(cookieManager.getCookieStore().getCookies().size() > 0) {
                con.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
            }
            con.setRequestMethod("GET");
            // The timeout must be set before getHeaderFields below, which sends the request; 0
            // means wait without limit.
            con.setConnectTimeout(timeout);
            // Reading the headers performs the request, so cookies from this response are stored
            // before the status is examined, even for a redirect or an error.
            List<String> cookies = con.getHeaderFields().get("Set-Cookie");
            if(cookies != null) {
                for(String cookie: cookies) {
                    // Only the first cookie parsed from each header value is kept, and it is
                    // stored without a URI.
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }

            int status = con.getResponseCode();

            boolean redirect = false;
            // 404 throws an Exception whose message is "404"; 200 proceeds to reading; 302, 301
            // and 303 go to the redirect branch; any other status falls through to reading the
            // body.
            switch (status) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new Exception("404");

                case HttpURLConnection.HTTP_OK:
                    break;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    redirect = true;
            }

            if (redirect) {
                final String location = con.getHeaderField("Location");
                if (location == null || !new URL(url, location).getProtocol().equalsIgnoreCase("https")) {
                    throw new Exception(String.valueOf(status));
                }
                // The recursive call repeats the whole request, cookies and key included, against
                // the new URL.
                return getByteArray(new URL(url, location).toString(), timeout, true, apikey);
            }

            // The request was already made by getHeaderFields, so connect has no further effect
            // and the body is read from the existing response.
            con.connect();
            in = con.getInputStream();

            int readBytes;
            bout = new ByteArrayOutputStream();
            // Copies the body in 1024-byte chunks until end of stream; bout grows to hold the
            // whole response in memory.
            while ((readBytes = in.read(buf)) != -1) {
                bout.write(buf, 0, readBytes);
            }

            return bout.toByteArray();

        } finally {
            // Runs on every exit, including the early redirect return and thrown exceptions.
            if(con != null) con.disconnect();
            if (in != null) in.close();
            if (bout != null) bout.close();
        }
    }

    /**
     * byte配列を取得する
     * @param surl URL
     * @param timeout 接続タイムアウト（ミリ秒）
     * @param apikey with apikey:true default:false
     * @return byte[]
     */
    static private byte[] getByteArray(String surl, int timeout, Boolean apikey) throws Exception {
        InputStream in = null;
        HttpURLConnection con = null;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bout = null;
        try {
            URL url = new URL(surl);
            HttpURLConnection.setFollowRedirects(true);
            con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(true);

            if(apikey && OitaPostAuth.getInstance().apiKey != null) {
                con.setRequestProperty("X-Minodex-Disaster-Status-Api-Key", OitaPostAuth.getInstance().apiKey);
            }

            CookieManager cookieManager = MainApplication.getCookieManager();
            if(cookieManager.getCookieStore().getCookies().size() > 0) {
                con.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
            }
            con.setRequestMethod("GET");
            con.setConnectTimeout(timeout);
            List<String> cookies = con.getHeaderFields().get("Set-Cookie");
            if(cookies != null) {
                for(String cookie: cookies) {
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }

            int status = con.getResponseCode();

            boolean redirect = false;
            // Unlike the HTTPS path, 404 is not special-cased here; only 302, 301 and 303 trigger
            // the manual redirect.
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }
            if (redirect) {
                final String location = con.getHeaderField("Location");
                // The scheme of Location decides the next path, so an HTTP request redirected to
                // an https target continues in the HTTPS method with its checks; Location is used
                // as given, without resolving it against the current URL.
                return getByteArray(location, timeout, location.startsWith("https"), apikey);
            }

            con.connect();
            in = con.getInputStream();

            int readBytes;
            bout = new ByteArrayOutputStream();
            while ((readBytes = in.read(buf)) != -1) {
                bout.write(buf, 0, readBytes);
            }
            return bout.toByteArray();

        } finally {
            if(con != null) con.disconnect();
            if (in != null) in.close();
            if (bout != null) bout.close();
        }
    }

    /**
     * 文字列を取得する
     * @param surl URL
     * @param timeout 接続タイムアウト（ミリ秒）
     * @param https https:true, http:false (default:false)
     * @param apikey with apikey:true default:false
     * @return String
     */
    static public String getString(String surl, int timeout, Boolean https, Boolean apikey) throws Exception {
        byte[] bytes = getByteArray(surl, timeout, https, apikey);

        // A null or empty body yields an empty string instead of null; the bytes are decoded with
        // the platform default charset.
        if(bytes != null && bytes.length > 0) {
            return new String(bytes);
        } else {
            return "";
        }
    }

    /**
     * 文字列を取得する
     * @param surl URL
     * @param timeout 接続タイムアウト（ミリ秒）
     * @param apikey with apikey:true default:false
     * @return String
     */
    static public String getString(String surl, int timeout, Boolean apikey) throws Exception {
        return getString(surl, timeout, surl.startsWith("https://"), apikey);
    }

    /**
     * 文字列を取得する
     * タイムアウト０で呼ぶ
     * @param surl URL
     * @param apikey with apikey:true default:false
     * @return String
     */
    static public String getString(String surl, Boolean apikey) throws Exception {
        return getString(surl, 0, apikey);
    }

    /**
     * 文字列を取得する
     * タイムアウト０で呼ぶ
     * @param surl URL
     * @return String
     */
    static public String getString(String surl) throws Exception {
        return getString(surl, false);
    }

    /**
     * 画像を取得する
     * @param surl URL
     * @param timeout 接続タイムアウト（ミリ秒）
     * @param https https:true, http:false (default:false)
     * @return Bitmap
     */
    static public Bitmap getImage(String surl, int timeout, Boolean https) throws Exception {
        // The API key is never sent for images; decodeByteArray returns null when the bytes are
        // not a decodable image.
        byte[] bytes = getByteArray(surl, timeout, https, false);
        if(bytes == null) return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 画像を取得する
     * @param surl URL
     * @param timeout 接続タイムアウト（ミリ秒）
     * @return Bitmap
     */
    static public Bitmap getImage(String surl, int timeout) throws Exception {
        return getImage(surl, timeout, surl.startsWith("https://"));
    }

    /**
     * 画像を取得する
     * TimeOut==0
     * @param surl URL
     * @return Bitmap
     */
    static public Bitmap getImage(String surl) throws Exception {
        return getImage(surl, 0);
    }

    /**
     * 画像を取得する
     * @param surl URL
     * @return 画像
     */
    static public Bitmap getBitmap(String surl, int timeout, Boolean https) throws Exception {
        // Same fetch and decode as getImage, with identical parameters.
        byte[] bytes = getByteArray(surl, timeout, https, false);
        if(bytes == null) return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 画像を取得する
     * @param surl URL
     * @param timeout 接続タイムアウト（ミリ秒）
     * @return 画像
     */
    static public Bitmap getBitmap(String surl, int timeout) throws Exception {
        return getBitmap(surl, timeout, surl.startsWith("https://"));
    }

    /**
     * 画像を取得する
     * TimeOut==0
     * @param surl URL
     * @return 画像
     */
    static public Bitmap getBitmap(String surl) throws Exception {
        return getBitmap(surl, 0);
    }


    /**
     * POSTでパラメターを送信して、ITEMデータを取得する
     * @param surl 文字列
     * @param param POSTパラメータ
     * @return JSONデータ
     */
    public static JSONObject postParameterAndFetchObject(String surl, String param) throws Exception {
        JSONObject jsonObj = null;

        String line = null;
        URL url = null;
        OutputStreamWriter out= null;
        HttpsURLConnection con =  null;

        Log.e(AppUtil.getTag(), "postParameterAndFetchObject: " + param);
        // サーバ接続
        url = new URL(surl);
        // The cast means the URL must be HTTPS; an http URL opens a plain connection and the cast
        // throws ClassCastException.
        con = (HttpsURLConnection) url.openConnection();

        con.setRequestMethod("POST");
        con.setInstanceFollowRedirects(true);
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setConnectTimeout(0);

        // Opening the output stream starts the request, so all settings must be applied above; the
        // parameter is written with the default charset and no Content-Type is set here.
        out = new OutputStreamWriter(con.getOutputStream());
        out.write(param);
        out.flush();
        out.close();

        con.connect();
        // 受信データをJSON形式に変換
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        // Only the first response line is parsed, so the server must return the JSON on a single
        // line.
        line = reader.readLine();
        jsonObj = new JSONObject(line);

        // 切断
        con.disconnect();
        return jsonObj;
    }

    /**
     * POSTでパラメターを送信して、ITEMデータを取得する
     * @param surl 文字列
     * @param param POSTパラメータ
     * @return JSONデータ
     */
    public static JSONArray postParameterAndFetchArray(String surl, String param) throws Exception {
        JSONArray jsonArray = null;

        String line = null;
        URL url = null;
        OutputStreamWriter out= null;
        HttpsURLConnection con =  null;

        Log.e(AppUtil.getTag(), "postParameterAndFetchArray: " + param);
        // サーバ接続
        url = new URL(surl);
        // Same request flow as postParameterAndFetchObject; only the parsed result is a JSONArray.
        con = (HttpsURLConnection) url.openConnection();

        con.setRequestMethod("POST");
        con.setInstanceFollowRedirects(true);
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setConnectTimeout(0);

        out = new OutputStreamWriter(con.getOutputStream());
        out.write(param);
        out.flush();
        out.close();

        con.connect();
        // 受信データをJSON形式に変換
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        line = reader.readLine();
        jsonArray = new JSONArray(line);

        // 切断
        con.disconnect();
        return jsonArray;
    }
    /**
     * JSON POST
     * @param surl 文字列
     * @param param POSTパラメータ
     * @return JSONデータ
     */
    public static JSONObject postJson(String surl, String param) throws Exception {
        JSONObject jsonObj = null;

        String line = null;
        URL url = null;
        HttpsURLConnection con =  null;

        // サーバ接続
        url = new URL(surl);
        con = (HttpsURLConnection) url.openConnection();

        con.setRequestMethod("POST");
        // Headers must be set before connect below, since request properties cannot change once
        // connected; the API key is added whenever one is present, without a caller flag.
        con.setRequestProperty("Content-Type", "application/json");
        if(OitaPostAuth.getInstance().apiKey != null) {
            con.setRequestProperty("X-Minodex-Disaster-Status-Api-Key", OitaPostAuth.getInstance().apiKey);
        }
        con.setInstanceFollowRedirects(true);
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setConnectTimeout(0);

        con.connect();
        // The body is written after connect through a PrintWriter, and reading the input stream
        // below completes the exchange; again only the first response line is parsed.
        PrintWriter writer = new PrintWriter(con.getOutputStream());
        writer.print(param);
        writer.flush();

        // 受信データをJSON形式に変換
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        line = reader.readLine();
        jsonObj = new JSONObject(line);

        // 切断
        con.disconnect();
        return jsonObj;
    }
}
