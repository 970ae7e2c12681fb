/*
 * Builds the URL strings the app uses for its own server APIs, map and geocoding services, and
 * fixed external links. Every builder is a static method and shares no mutable state. Most of them
 * read the configured hostname from the AppConfig singleton and return null while it is unset, so
 * callers must handle a null URL. User-specific path segments come from the UserDefaults
 * singleton, such as the UUID, device token and page limit. Free-text segments are form-encoded
 * and then have "+" turned into "%20". A number of builders send hosts through APIScheme and
 * APIHostname, or pick a test or production domain from AppConfig.DEBUG.
 */
package jp.minodex.core.net;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.map.Filter;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.kihoku.model.realm.Area;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.model.realm.OitaPsnSetting;
import jp.minodex.oita.model.realm.WaterLevelObservatory;
import jp.talsaren.pref.bousai.R;

import org.apache.commons.lang3.StringUtils;

public class URLStringFactory {
    // API バージョン
    private static String API_VERSION = "/v/3";
    private static String TOKEN_API_VERSION = "/v/2";
    private static String PUSH_API_VERSION = "/v/1";
    private static String PSN_API_VERSION = "/v/1";
    private static String AREA_API_VERSION = "/v/1";
    /**
     * Used only by URLForTimeline, as the segment after "timelines".
     */
    private static String APP_API_NAME = "oita";
    // API が取得可能な言語
    public static List<String> languagesForAPI = Lists.newArrayList(
            "en", "de", "es", "tl", "fr", "id", "it", "ja", "ko", "ms", "my", "ne", "pt", "ru", "th", "vi", "zh-Hans", "zh-Hant");

    // デバイス端末設定に応じてAPIアクセス時の言語URLを返す
    // 日本語の場合は何も指定しない、対応言語の場合はそのまま指定、上記以外の際は英語を指定する
    public static String getPreferedLanguageForURL() {
        // The result is spliced between the host and API_VERSION. Examples: "ja" gives "" (the
        // unprefixed path), "ko" gives "/ko", and an unlisted tag such as "sv" falls back to
        // "/en".
        String lang = AppUtil.getDefaultLanguage();

        if (lang.equals("ja")) {
            return "";
        }

        // The match is exact string equality against languagesForAPI, so the tag must be spelled
        // exactly as listed, e.g. "zh-Hans".
        if (languagesForAPI.contains(lang)) {
            return "/"+lang;
        }

        return "/en";
    }


    // -------------------------------------------------------------------------- Twitter
    public static String URLForTwitter() {
        // The host comes from URLForAssetsWithPath, which depends on AppConfig.DEBUG and not on
        // the configured hostname.
        return URLForAssetsWithPath("/oita/json/twitter.json");
    }


    // -------------------------------------------------------------------------- DeviceToken
    // -------------------------------------------------------------------------- DeviceTokenの削除を行う際のURLを生成して返す
    public static String URLStringForDeletingDeviceToken() {
        // Returning null here keeps the text "null" out of the host position. Callers skip the
        // request when they get a null URL.
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        return  String.format("https://%s/token-api/delete",
                AppConfig.getInstance().getHostname());
    }

    // -------------------------------------------------------------------------- DeviceToken
    // -------------------------------------------------------------------------- DeviceTokenの更新を行う際のURLを生成して返す
    public static String URLStringForEnrollingDeviceToken(String deviceToken, LatLng location, String prefecture, String city) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        try {
            // When no push setting is stored, the segment is the literal "/settings/null";
            // otherwise the stored value is appended as given.
            String settings = UserDefaults.getInstance().getPushNotifications() == null ? "/settings/null" : "/settings/" + UserDefaults.getInstance().getPushNotifications();
            // A missing UUID leaves a bare "/" in this slot instead of a "/uuid/<value>" pair.
            String uuid = UserDefaults.getInstance().getUUID() == null ? "/" : "/uuid/" + UserDefaults.getInstance().getUUID();
            // The whole "/areas/..." segment is left out when Area.getString() returns null.
            String area = Area.getString() == null ? "" : "/areas/" + Area.getString();
            // URLEncoder form-encodes a space as "+", so "Oita ken" becomes "Oita+ken" and then
            // "Oita%20ken". A literal "+" in the input is already "%2B" at that point, so the
            // replace only touches spaces. The prefecture must be non-null, because
            // URLEncoder.encode does not accept null.
            String encodedPref = URLEncoder.encode(prefecture, "utf-8").replace("+", "%20");
            // The city is optional. Null leaves the path ending in "/city" with nothing after it.
            String encodedCity = city == null? "" : ("/"+URLEncoder.encode(city, "utf-8").replace("+", "%20"));
            // Locale.US keeps "." as the decimal separator whatever the device locale. %f prints
            // six decimals, so a latitude of 33.2382 becomes "33.238200".
            return String.format(Locale.US,
                    "https://%s/token-api/index%s/plat_form/android%s/device_token/%s/lat/%f/lng/%f%s%s/prefecture/%s/city%s",
                    AppConfig.getInstance().getHostname(), TOKEN_API_VERSION,
                    uuid, deviceToken, location.latitude, location.longitude, settings, area, encodedPref, encodedCity);
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch exists only to
            // satisfy the checked exception.
            return null;
        }
    }

    // -------------------------------------------------------------------------- Hostname Detector
    // -------------------------------------------------------------------------- ホスト名接続チェック用のURLを生成して返す
    public static String URLStringForHostnameDetecting(String hostname) {
        // The hostname is used as given, with no null check and no encoding.
        return String.format("https://%s", hostname);
    }


    // -------------------------------------------------------------------------- Map Home Top
    // -------------------------------------------------------------------------- 初期Mapのエンドポイントとして使用する
    public static String URLStringForInitialGeography() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // This is the only endpoint with a hard-coded limit of 50 and page 1; it does not use the
        // limit from UserDefaults. URLStringForPage recognises it by rebuilding this same string.
        return String.format("https://%s%s%s/local/index/limit/50/page/1",
                AppConfig.getInstance().getHostname(), getPreferedLanguageForURL(), API_VERSION);
    }

    // -------------------------------------------------------------------------- URL String for Page
    // -------------------------------------------------------------------------- エンドポイントにページ指定を付与する。初期Mapのエンドポイントの場合はそのまま返す
    public static String URLStringForPage(String endpoint, int page) {
        // The initial endpoint already carries "/limit/50/page/1", so it is returned untouched.
        // Any other endpoint gets the UserDefaults limit and the requested page. For example,
        // ".../keyword/x" with limit 20 and page 3 becomes ".../keyword/x/limit/20/page/3".
        if (endpoint.equals(URLStringForInitialGeography())) {
            return endpoint;
        }

        return String.format(Locale.US,"%s/limit/%d/page/%d", endpoint, UserDefaults.getInstance().getLimit(), page);
    }

    // -------------------------------------------------------------------------- Region
    // -------------------------------------------------------------------------- 地域APIのエンドポイントとして使用する
    public static String URLStringForRegionalInfo(String prefecture, String city) {
        // A prefecture is required and the city is optional. Both branches fix page 1 and put the
        // limit before the prefecture.
        if (AppConfig.getInstance().getHostname() == null || prefecture == null) {
            return null;
        }

        // With no city, the path ends in "/city" with no value.
        if(city == null) {
            try {
                return String.format(Locale.US,
                        "https://%s/area-api/index%s/page/1/limit/%d/prefecture/%s/city",
                        AppConfig.getInstance().getHostname(), AREA_API_VERSION, UserDefaults.getInstance().getLimit(),
                        URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"));
            }
            catch (UnsupportedEncodingException e) { }
        }
        else {
            try {
                return String.format(Locale.US,
                        "https://%s/area-api/index%s/page/1/limit/%d/prefecture/%s/city/%s",
                        AppConfig.getInstance().getHostname(), AREA_API_VERSION, UserDefaults.getInstance().getLimit(),
                        URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                        URLEncoder.encode(city, "utf-8").replace("+", "%20"));
            }
            catch (UnsupportedEncodingException e) { }
        }

        // Reached only when encoding throws in one of the branches above.
        return null;
    }

    // 地域紐ずけ用
    public static String URLStringForRegionalLink(String prefecture, String city) {
        // Same prefecture and city rules as URLStringForRegionalInfo, but the link endpoint
        // carries no page or limit segments.
        if (AppConfig.getInstance().getHostname() == null || prefecture == null) {
            return null;
        }

        if(city == null) {
            try {
                return String.format("https://%s/area-api/link%s/prefecture/%s/city",
                        AppConfig.getInstance().getHostname(), AREA_API_VERSION,
                        URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"));
            }
            catch (UnsupportedEncodingException e) { return null; }
        }
        else {
            try {
                return String.format("https://%s/area-api/link%s/prefecture/%s/city/%s",
                        AppConfig.getInstance().getHostname(), AREA_API_VERSION,
                        URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                        URLEncoder.encode(city, "utf-8").replace("+", "%20"));
            }
            catch (UnsupportedEncodingException e) { return null; }
        }
    }


    // -------------------------------------------------------------------------- GeoCoder
    // -------------------------------------------------------------------------- 与えられた住所からジオコーダを取ってくるためのAPIのエンドポイントとして使用する
    public static String URLStringForGoogleGeocording(String address) {
        // The address is encoded as a single query value, and the result language is fixed to
        // Japanese.
        try {
            return String.format(
                    "https://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=true&language=ja",
                    URLEncoder.encode(address, "utf-8").replace("+", "%20"));
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            return null;
        }
    }

    public static String URLStringForGoogleReverseGeocording(Location location) {
        // Null, or a location with a negative latitude or longitude, returns null. %.7f writes
        // seven decimals, so 33.2382 becomes "33.2382000".
        if (location == null || location.getLatitude() < 0 || location.getLongitude() < 0) {
            return null;
        }

        return String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%.7f,%.7f&sensor=true&language=ja", location.getLatitude(), location.getLongitude());
    }

    // -------------------------------------------------------------------------- Reverse Geocoding API
    // -------------------------------------------------------------------------- 緯度経度から逆ジオコーディングを行うAPI
    public static String URLStringForReverseGeocoding(Location location)
    {
        // Same coordinate checks as above, but the request targets the configured host's
        // "/rgeo/<lat>/<lng>" path.
        if(location == null || location.getLatitude() < 0 || location.getLongitude() < 0) {
            return null;
        }

        return String.format(Locale.US, "https://%s/rgeo/%.7f/%.7f", AppConfig.getInstance().getHostname(), location.getLatitude(), location.getLongitude());
    }

    // -------------------------------------------------------------------------- Google Director
    // -------------------------------------------------------------------------- 現在地から指定地点までのGoogleapiディレクションを作成する
    public static String URLStringForGoogleDirection(LatLng latLng, String mode, Context context) {
        // The context is needed only to read the API key resource. The travel mode is inserted
        // into the query as given.
        if (context == null) {
            return null;
        }

        // The origin is the CoreLocationManager location at call time, converted to a LatLng. The
        // destination is the caller's point.
        LatLng currentPos = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());

        return String.format(Locale.US, "https://maps.google.co.jp/maps/api/directions/json?origin=%f,%f&destination=%f,%f&mode=%s&language=ja&sensor=true&hl=ja&key=%s",
                currentPos.latitude, currentPos.longitude, latLng.latitude, latLng.longitude, mode,
                context.getString(R.string.app_google_api_key));
    }


    // -------------------------------------------------------------------------- Google Static Map Icon
    // -------------------------------------------------------------------------- 与えられた緯度経度からアイコンを表示してそのアイコンだけを表示する静的Mapを返す
    public static String URLStringForGoogleStaticMapIcon(LatLng location) {
        // The hostname check guards the marker icon URL, which is built from it. Negative
        // coordinates return null, as in the geocoding builders.
        if (AppConfig.getInstance().getHostname() == null || location.latitude < 0 || location.longitude < 0) {
            return null;
        }
        try {
            // The icon URL is percent-encoded as a whole so that its "://" and "/" stay inside the
            // markers value. The "|" separators of the markers syntax stay raw. The coordinates
            // appear twice: once as the map center and once as the marker position.
            return String.format(Locale.US, "https://maps.google.co.jp/maps/api/staticmap?center=%f,%f&size=184x184&zoom=18&sensor=true&language=jp&format=png&markers=icon:%s|shadow:true|%f,%f",
                    location.latitude, location.longitude,
                    URLEncoder.encode(String.format("https://%s/images/ggshelter/annotations/GoogleAnnotationPin.png",
                            AppConfig.getInstance().getHostname()), "utf-8").replace("+", "%20"),
                    location.latitude, location.longitude);
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            return null;
        }
    }


    // -------------------------------------------------------------------------- Geography
    // -------------------------------------------------------------------------- 与えられたid/keywordから避難所検索APIエンドポイントを作成して返す
    public static String URLStringForGeography(String keyword, int identifier, int shelterSubTypeId) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // A sub-type id of 0 means no filter, so the segment is left out. For example, 3 adds
        // "/shelter_sub_type_id/3".
        String shelterSubType = "";
        if (shelterSubTypeId != 0) {
            shelterSubType =  String.format("/shelter_sub_type_id/%s", shelterSubTypeId);
        }

        try {
            return String.format("https://%s%s%s/shelter/search/id/%s/keyword/%s%s",
                    AppConfig.getInstance().getHostname(), getPreferedLanguageForURL(), API_VERSION, (identifier), URLEncoder.encode(keyword, "utf-8").replace("+", "%20"), shelterSubType);
        }
        catch (UnsupportedEncodingException e) { }

        // Reached only when encoding the keyword throws.
        return null;
    }


    // -------------------------------------------------------------------------- Commons Disaster Information ( コモンズ 災害情報 )
    // -------------------------------------------------------------------------- コモンズ災害情報配信APIのindex
    public static String URLStringForCommonsIndex(String prefecture, String city) {
        // コモンズAPIで必要なパラメタの何れかが欠損している場合は通信を行わない
        if(AppConfig.getInstance().getHostname() == null || UserDefaults.getInstance().getDeviceToken() == null) {
            return null;
        }

        try {
            // Prefecture and city are both required and encoded. The stored device token becomes
            // the final path segment, which is why a missing token returns null above.
            return String.format("https://%s/push-api%s/index/prefecture/%s/city/%s/%s",
                    AppConfig.getInstance().getHostname(), PUSH_API_VERSION,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"),
                    UserDefaults.getInstance().getDeviceToken());
        }
        catch (UnsupportedEncodingException e) { }

        return null;
    }

    // カテゴリ指定Ver
    public static String URLStringForCommonsIndex(String category, String prefecture, String city, int page) {
        // コモンズAPIで必要なパラメタの何れかが欠損している場合は通信を行わない
        if(AppConfig.getInstance().getHostname() == null || UserDefaults.getInstance().getDeviceToken() == null) {
            return null;
        }

        try {
            // Example with category "weather", page 2 and limit 20:
            // ".../index/prefecture/P/city/C/category/weather/page/2/limit/20/<token>". The
            // category is encoded like the place names.
            return String.format(Locale.US, "https://%s/push-api%s/index/prefecture/%s/city/%s/category/%s/page/%d/limit/%d/%s",
                    AppConfig.getInstance().getHostname(), PUSH_API_VERSION,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(category, "utf-8").replace("+", "%20"),
                    page, UserDefaults.getInstance().getLimit(),
                    UserDefaults.getInstance().getDeviceToken());
        }
        catch (UnsupportedEncodingException e) { }

        return null;
    }

    // -------------------------------------------------------------------------- Commons Disaster Information ( コモンズ 災害情報 )
    // -------------------------------------------------------------------------- コモンズ災害情報配信APIのfeed
    public static String URLStringForCommonsFeed(String prefecture, String city) {
        // コモンズAPIで必要なパラメタの何れかが欠損している場合は通信を行わない
        if(AppConfig.getInstance().getHostname() == null || UserDefaults.getInstance().getDeviceToken() == null) {
            return null;
        }

        try {
            // Same shape as the first URLStringForCommonsIndex overload, but for the feed path.
            return String.format("https://%s/push-api%s/feed/prefecture/%s/city/%s/%s",
                    AppConfig.getInstance().getHostname(), PUSH_API_VERSION,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"),
                    UserDefaults.getInstance().getDeviceToken());
        }
        catch (UnsupportedEncodingException e) { }

        return null;
    }


    // -------------------------------------------------------------------------- Commons Disaster Map ( コモンズ 災害情報 )
    // -------------------------------------------------------------------------- コモンズ災害情報配信APIのlabel
    public static String URLStringForCommonsMap(String prefecture, String city) {
        // Unlike the other commons builders, this one does not require a device token. The label
        // path contains the fixed segment "oita" before the prefecture.
        if (AppConfig.getInstance().getHostname() == null) return null;
        try {
            return String.format("https://%s/push-api%s/label/oita/prefecture/%s/city/%s",
                    AppConfig.getInstance().getHostname(), PUSH_API_VERSION,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"));
        }
        catch (UnsupportedEncodingException e) { }

        return null;
    }



    // -------------------------------------------------------------------------- Commons Local Endpoint
    // -------------------------------------------------------------------------- コモンズのローカル情報を返すエンドポイント
    public static String URLStringForCommonsLocal(String prefecture) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        try {
            // The prefecture is inserted as given, without URL encoding. Null drops the segment
            // and yields ".../local/index".
            if (prefecture != null) {
                return String.format("https://%s/push-api%s/local/index/%s",
                        AppConfig.getInstance().getHostname(), PUSH_API_VERSION,
                        prefecture);
            } else {
                return String.format("https://%s/push-api%s/local/index",
                        AppConfig.getInstance().getHostname(), PUSH_API_VERSION);
            }
        }
        catch(Exception exception) {
            // Any exception from formatting becomes a null URL.
            return null;
        }
    }

    // -------------------------------------------------------------------------- Commons Detail Disaster
    // -------------------------------------------------------------------------- 詳細ページのURLを生成して返す
    public static String URLStringForCommonsDetail(String identifier) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // The host is picked from AppConfig.DEBUG, not from the configured hostname. The hostname
        // check above only decides whether a URL is returned at all. The identifier is inserted as
        // given.
        return String.format("https://%s/push-api%s/detail/%s", AppConfig.DEBUG ? "test-detail.example" : "detail.example", PUSH_API_VERSION, identifier);
    }


    // -------------------------------------------------------------------------- Near By Search Endpoint
    // -------------------------------------------------------------------------- 現在のロケーションから近隣避難所を取得するためのAPIのエンドポイントとして使用する
    private static String filterStringExclude(List<Filter> filters) {
        // Collects the ids of filters that are switched off. Example: A(on, id 1), B(off, id 2)
        // and C(off, id 3) give "2,3".
        List<Object> result = new ArrayList<>();
        for(Filter filter : filters) {
            if(!filter.isOn()) {
                result.add(filter.getId());
            }
        }

        // StringUtils.join returns "" for an empty list, so with no switched-off filters the
        // exclude segment ends up empty.
        return StringUtils.join(result, ",");
    }

    private static String filterStringOnly(List<Filter> filters) {
        // The mirror image of filterStringExclude. With the same A, B and C it yields "1", the ids
        // of the filters that are switched on.
        List<Object> result = new ArrayList<>();
        for(Filter filter : filters) {
            if(filter.isOn()) {
                result.add(filter.getId());
            }
        }

        return StringUtils.join(result, ",");
    }

    public static String URLStringForPlaces(Location location, double distanceKilometer, String shelterFilterId, boolean exclude) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // 距離（半径 ）に応じて値の指定フォーマットを決定する
        String distanceString = String.valueOf((int)distanceKilometer);
        // Distances of 1 km or more are cut to a whole number (2.7 becomes "2"). Smaller ones keep
        // one decimal (0.5 becomes "0.5").
        if (distanceKilometer < 1) {
            distanceString = String.format(Locale.US, "%.1f", distanceKilometer);
        }

        // The choice between "exclude" and "only" is concatenated into the format string itself
        // before formatting. The id list is appended as given.
        return String.format(Locale.US, "https://%s%s%s/shelter/index/lat/%f/lng/%f/rad/%s/limit/%d/page/1/"+(exclude ? "exclude":"only")+"/%s",
                AppConfig.getInstance().getHostname(), getPreferedLanguageForURL(), API_VERSION, location.getLatitude(), location.getLongitude(), distanceString, UserDefaults.getInstance().getLimit(), shelterFilterId);
    }

    public static String URLStringForPlaces(Location location, int distanceKilometer, List<Filter> filters, boolean exclude) {
        // The id list must match the chosen mode. Exclude mode sends the switched-off filters, and
        // only mode sends the switched-on ones.
        String typeFilterId = filterStringExclude(filters);
        if(!exclude) {
            typeFilterId = filterStringOnly(filters);
        }

        // The int distance widens to double, so only 0 reaches the one-decimal branch, giving
        // "0.0".
        return URLStringForPlaces(location, distanceKilometer, typeFilterId, exclude);
    }



    // -------------------------------------------------------------------------- Elevation/Altitude Endpoint
    // -------------------------------------------------------------------------- 緯度経度から高度を取得するためのAPIのエンドポイントとして作成する
    public static String URLStringForElevation(Location location, boolean apiKeyEnabled, Context context) {
        // The context is checked in both modes, although only the API-key variant reads a resource
        // from it.
        if (location == null || context == null) {
            return null;
        }

        // The default elevation service is a key-less public endpoint that takes lat/lon in the
        // query and returns JSON.
        String defaultURL = String.format(Locale.US, "https://cyberjapandata2.gsi.go.jp/general/dem/scripts/getelevation.php?lat=%.7f&lon=%.7f&outtype=JSON", location.getLatitude(), location.getLongitude());

        // Google API を使用する場合 (※ APIkeyが必須)
        if(apiKeyEnabled)
            defaultURL = String.format(Locale.US, "https://maps.googleapis.com/maps/api/elevation/json?sensor=false&locations=%.7f,%.7f&key=%s", location.getLatitude(), location.getLongitude(), context.getString(R.string.app_google_api_key));

        // Returns either the default URL or the keyed elevation URL, depending on apiKeyEnabled.
        return defaultURL;
    }

    // -------------------------------------------------------------------------- URL String for NaviCon
    // -------------------------------------------------------------------------- NaviCon　へ連携するためのURL生成
    public static String URLStringForSendingToNaviCon(String title, LatLng location) {
        try {
            // Builds a custom-scheme link. The title is encoded, and the callback URL is a literal
            // that is already percent-encoded. Any exception, such as one from encoding a null
            // title, falls through to the null return.
            return String.format(Locale.US, "%s://%s/setPOI?ver=%s&ll=%f,%f&appName=%s&title=%s&callURL=%s", "navicon", "navicon.denso.co.jp", "1.4", location.latitude, location.longitude, "YOUR_NAVICON_APP_NAME", URLEncoder.encode(title, "utf-8").replace("+", "%20"), "hinanjyojp%3A%2F%2Fnavicon%2F");
        } catch (Exception e) { }
        return null;
    }

    public static String URLStringForDownloadingNaviCon() {
        // A market-scheme search link that lets the store app open the package page.
        return "market://search?q=pname:jp.co.denso.navicon.view";
    }


    // -------------------------------------------------------------------------- Safety Edit
    // -------------------------------------------------------------------------- 安否情報の編集を行うリンクのURL
    public static String URLStringForSafetyEditLinkOfGooglePersonFinder() {
        // The lang parameter comes from AppUtil.getGoogleWebSiteLanguage, the same helper used by
        // the two links below.
        return "https://google.org/personfinder/japan?lang=" + AppUtil.getGoogleWebSiteLanguage();
    }


    // -------------------------------------------------------------------------- About Google Person Finder
    // -------------------------------------------------------------------------- 安否情報のgoogle personfinderに関するリンクを表示
    public static String URLStringForSafetyEditLinkOfAboutGooglePersonFinder() {
        return "https://support.google.com/personfinder/?hl=" + AppUtil.getGoogleWebSiteLanguage();
    }


    // -------------------------------------------------------------------------- Google Term of Use
    // -------------------------------------------------------------------------- 安否情報GooglePersonFinder 利用規約の参照リンク
    public static String URLStringForSafetyEditLinkOfGoogleTermOfUse() {
        // The language is a path segment here, not a query parameter.
        return "https://www.google.com/intl/"+ AppUtil.getGoogleWebSiteLanguage() +"/policies/terms/";
    }

    // -------------------------------------------------------------------------- Safety Enroll Status
    // -------------------------------------------------------------------------- 安否情報を登録する用のURL
    public static String URLStringForSafetyEnroll(Context context) {
        // The API key is read from a string resource, so the context must be non-null.
        return String.format("https://google.org/personfinder/japan/api/write?key=%s", context.getString(R.string.safety_enroll_google_person_finder_key));
    }


    // -------------------------------------------------------------------------- 災害用伝言 171
    // -------------------------------------------------------------------------- 災害用伝言171へのリンク
    public static String URLStringForWeb171() {
        return "https://www.web171.jp/";
    }


    // -------------------------------------------------------------------------- ANPI
    // -------------------------------------------------------------------------- 安否情報 ANPI へのリンク
    public static String URLStringForJAnpi() {
        // Japanese devices get the top page; all others get the English variant.
        if(AppUtil.isJapanese())
            return "http://anpi.jp/";
        else
            return "http://anpi.jp/top?lang=en";
    }


    // -------------------------------------------------------------------------- GOOGLE Safety Search API
    // -------------------------------------------------------------------------- 安否情報ステータスのリスト用APIのエンドポイント
    public static String URLStringForSafetySearch(Context context, String keyword, int skip) {
        // 一度に取得する数は200までに設定
        int defaultLimit = UserDefaults.getInstance().getLimit();
        // The page size follows the user limit but is capped at 200. A limit of 500 sends 200, and
        // a limit of 50 sends 50.
        if(defaultLimit >= 200)
            defaultLimit = 200;

        try {
            // skip is the number of results to pass over, so paging means adding the page size to
            // it each time.
            return String.format(Locale.US, "https://www.google.org/personfinder/japan/api/search?key=%s&q=%s&max_results=%d&skip=%d",
                    context.getString(R.string.safety_enroll_google_person_finder_key),
                    URLEncoder.encode(keyword, "utf-8").replace("+", "%20"),
                    defaultLimit,
                    skip);
        }
        catch (UnsupportedEncodingException e) { }

        return null;
    }


    // -------------------------------------------------------------------------- Copyright
    // -------------------------------------------------------------------------- コピーライトページのURLを返す
    public static String URLStringForAboutPlace() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        return String.format("https://%s/copyright.html", AppConfig.getInstance().getHostname());
    }

    // -------------------------------------------------------------------------- Agreement
    // -------------------------------------------------------------------------- 各種規約
    public static String URLStringForAgreement() {
        // Unlike the API_VERSION endpoints above, this path has no language prefix and no hostname
        // null check.
        return String.format("https://%s%s/agreement/show/appName/hinanjoguide/page/1/limit/1", AppConfig.getInstance().getHostname(), API_VERSION);
    }

    // -------------------------------------------------------------------------- Privacy Policy
    // -------------------------------------------------------------------------- プライバシーポリシー
    public static String URLStringForPrivacyPolicy() {
        return String.format("https://%s%s/privacy/show/appName/hinanjoguide/page/1/limit/1", AppConfig.getInstance().getHostname(), API_VERSION);
    }



    // -------------------------------------------------------------------------- PSN Geography
    // -------------------------------------------------------------------------- 都道府県単位もしくは市区町村単位までの区分で通知設定先のエンドポイントを指定する
    public static String URLForPsnGeography(String prefecture, String city) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // The scheme and host come from the substitution helpers as a pair, so a debug substitute
        // server redirects both together. The null check above still tests the configured
        // hostname.
        String scheme = APIScheme();
        String hostname = APIHostname();
        String path = "";
        // A city is used only together with a prefecture. Examples: ("44", null) gives
        // "/prefecture_id/44", ("44", "201") gives "/prefecture_id/44/city_id/201", and (null,
        // "201") gives no path.
        if(prefecture != null) {
            path = "/prefecture_id/" + prefecture;
        }

        if(prefecture != null && city != null) {
            path = "/prefecture_id/" + prefecture + "/city_id/" + city;
        }

        return String.format("%s://%s/token-api/psn-area-list%s%s", scheme, hostname, PSN_API_VERSION, path);
    }


    // -------------------------------------------------------------------------- PSN Settings
    // -------------------------------------------------------------------------- Device Tokenと紐づいた形でユーザが設定しているPSN設定地域の一覧を取得するためのエンドポイント
    public static String URLForPsnSettings(String deviceToken) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        // The device token is inserted without encoding.
        String path = "/device_token/" + deviceToken;

        return String.format("%s://%s/token-api/psn-area-settings%s%s/platform/android",scheme, hostname, PSN_API_VERSION, path);
    }


    // -------------------------------------------------------------------------- PSN Add Area
    // -------------------------------------------------------------------------- 特定のエリアに対する追加要求を送るためのエンドポイント
    public static String URLForPsnAddArea(String deviceToken, String areaId) {
        if (AppConfig.getInstance().getHostname() == null || areaId == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();
        // The user_hash segment is whatever AppUtil.MD5000 returns for the same token. The add and
        // delete builders produce matching paths and differ only in the endpoint name.
        String path = "/device_token/"+deviceToken+"/user_hash/"+ AppUtil.MD5000(deviceToken)+"/area_id/"+areaId;

        return String.format("%s://%s/token-api/psn-area-add%s%s/platform/android",scheme, hostname, PSN_API_VERSION, path);
    }


    // -------------------------------------------------------------------------- PSN Delete Area
    // -------------------------------------------------------------------------- 特定のエリアに対する削除要求を送るためのエンドポイント
    public static String URLForPsnDeleteArea(String deviceToken, String areaId) {
        if (AppConfig.getInstance().getHostname() == null || areaId == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();
        String path = "/device_token/"+deviceToken+"/user_hash/"+ AppUtil.MD5000(deviceToken)+"/area_id/"+areaId;

        return String.format("%s://%s/token-api/psn-area-delete%s%s/platform/android",scheme, hostname, PSN_API_VERSION, path);
    }


    // -------------------------------------------------------------------------- Hostname API Temporary Substitutor Implementation
    // -------------------------------------------------------------------------- ⚠︎ <部分> APIサーバ変更時に切り替えて使う
    public static String APIScheme() {
        // The substitute scheme is used only when both DEBUG and USE_TEMPORARY_SUBSTITUTE_SERVER
        // are set. In every other case the scheme is https.
        if (AppConfig.DEBUG && AppConfig.USE_TEMPORARY_SUBSTITUTE_SERVER) {
            return AppConfig.TEMPORARY_SUBSTITUTE_SCHEME;
        }

        return "https";
    }

    public static String APIHostname() {
        String hostname = AppConfig.getInstance().getHostname();

        // The same two flags as APIScheme, so the scheme and host switch together. Without
        // substitution this can return null, which is why callers check the configured hostname
        // first.
        if (AppConfig.DEBUG && AppConfig.USE_TEMPORARY_SUBSTITUTE_SERVER) {
            hostname = AppConfig.TEMPORARY_SUBSTITUTE_HOSTNAME;
        }

        return hostname;
    }



    // -------------------------------------------------------------------------- Mock Hostname API Temporary Substitutor Implementation
    // -------------------------------------------------------------------------- ⚠︎ <部分> Mockサーバに変更時に切り替えて使う
    public static String MockAPIScheme() {
        // Same pattern as APIScheme, but gated by the mock-server flag and returning the mock
        // scheme.
        if (AppConfig.DEBUG && AppConfig.USE_MOCK_SUBSTITUTE_SERVER) {
            return AppConfig.MOCK_SUBSTITUTE_SCHEME;
        }

        return "https";
    }
    public static String MockAPIHostname() {
        String hostname = AppConfig.getInstance().getHostname();

        // Pairs with MockAPIScheme and falls back to the configured hostname.
        if (AppConfig.DEBUG && AppConfig.USE_MOCK_SUBSTITUTE_SERVER) {
            hostname = AppConfig.MOCK_SUBSTITUTE_HOSTNAME;
        }

        return hostname;
    }

    // -------------------------------------------------------------------------- For Hazard Landslide
    // -------------------------------------------------------------------------- 画面範囲に応じた土砂災害情報の表示
    public static String URLForHazardOfLandSlide(LatLngBounds bounds) {
        if (AppConfig.getInstance().getHostname() == null || bounds == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        // The bounds go in as northeast latitude, northeast longitude, southwest latitude and
        // southwest longitude, each with six decimals. The landslide-warning and inundation
        // builders below use the same order.
        return String.format(Locale.US, "%s://%s/hazard/landslide/%f/%f/%f/%f", scheme, hostname, bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
    }


    // -------------------------------------------------------------------------- For Hazard Landslide Warning
    // -------------------------------------------------------------------------- 画面範囲に応じた土砂警戒情報の表示
    public static String URLForHazardOfLandSlideWarning(LatLngBounds bounds) {
        if (AppConfig.getInstance().getHostname() == null || bounds == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        return String.format(Locale.US, "%s://%s/hazard/landslide_warning/%f/%f/%f/%f", scheme, hostname, bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
    }


    // -------------------------------------------------------------------------- For Hazard Inundation
    // -------------------------------------------------------------------------- 画面範囲に応じた浸水情報の表示
    public static String URLForHazardOfInundation(LatLngBounds bounds) {
        if (AppConfig.getInstance().getHostname() == null || bounds == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        return String.format(Locale.US, "%s://%s/hazard/inundation/%f/%f/%f/%f", scheme, hostname, bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
    }


    // -------------------------------------------------------------------------- For Hazard
    // -------------------------------------------------------------------------- 緯度/経度から地図上のハザード情報を取得する
    public static String URLForHazard(LatLng location) {
        if (AppConfig.getInstance().getHostname() == null || location == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        // The "/v/5.2" segment is written into this path directly rather than taken from a version
        // constant.
        return String.format(Locale.US, "%s://%s/hazard/v/5.2/%f/%f", scheme, hostname, location.latitude, location.longitude);
    }


    // -------------------------------------------------------------------------- For Get Local From Location
    // -------------------------------------------------------------------------- 緯度経度から地域コードを取得するためのAPI
    public static String URLForWeatherInformation(Location location) {
        // Follows the same null and negative-coordinate rules as the reverse geocoding builders,
        // with seven decimals.
        if (AppConfig.getInstance().getHostname() == null || location == null || location.getLatitude() < 0 || location.getLongitude() < 0) {
            return null;
        }

        return String.format(Locale.US, "https://%s/hazard/wrgeo/%.7f/%.7f", AppConfig.getInstance().getHostname(), location.getLatitude(), location.getLongitude());
    }


    // -------------------------------------------------------------------------- Current Weather Condition
    public static String URLForWeather(String identifier) throws UnsupportedEncodingException {
        // The encoding exception is thrown to the caller instead of being turned into null. The
        // host depends only on AppConfig.DEBUG.
        return String.format("https://%s/weather-kihoku-app/%s", AppConfig.DEBUG ? "test-weather.example" : "weather.example", URLEncoder.encode(identifier, "utf-8").replace("+", "%20"));
    }


    // -------------------------------------------------------------------------- For Town Public Timeline
    public static String URLForDisasterTimelineWithPrefectureAndCity(String prefecture, String city) throws UnsupportedEncodingException {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        // Both names must be non-null. Encoding failures propagate through the declared throws
        // clause.
        String encodedPrefecture = URLEncoder.encode(prefecture, "utf-8").replace("+", "%20");
        String encodedCity = URLEncoder.encode(city, "utf-8").replace("+", "%20");

        return String.format("%s://%s/push-api%s/timeline/prefecture/%s/city/%s", scheme, hostname, PUSH_API_VERSION, encodedPrefecture, encodedCity);
    }


    // -------------------------------------------------------------------------- For Notification of Public Timeline
    public static String URLForNotificationTimeline() throws UnsupportedEncodingException {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // The area string is required and is inserted without encoding.
        String geography = Area.getString();

        if (geography == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        String deviceToken = UserDefaults.getInstance().getDeviceToken();
        // The device token is optional. A token "abc" adds "/abc", and a missing one adds nothing.
        String suffix = String.format("%s", deviceToken == null ? "" : "/" + deviceToken);

        return String.format("%s://%s/kihoku/informations/areas/%s%s", scheme, hostname, geography, suffix);
    }


    // -------------------------------------------------------------------------- For Kihoku Town Information
    public static String URLForKihokuTownInformation() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        return String.format("%s://%s/kihoku/links", scheme, hostname);
    }


    // -------------------------------------------------------------------------- For Kihoku Staff
    public static String URLForKihokuStaff() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        // The stored device token is the last path segment.
        return String.format("%s://%s/kihoku/staff/login/%s", scheme, hostname, UserDefaults.getInstance().getDeviceToken());
    }


    // -------------------------------------------------------------------------- For Offline Tile Information
    public static String URLForOfflineTileInformation() {
        // A fixed URL that does not depend on DEBUG or the configured host.
        return "https://offline-tiles.example/download/kihoku.json";
    }


    // -------------------------------------------------------------------------- For REGION
    public static String URLForRegion() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        // Uses the substitution helpers like the other kihoku paths.
        return String.format("%s://%s/kihoku/areas", scheme, hostname);
    }


    public static String URLForAllPlaceOnLocalGovernment(Integer id) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        // The local government id is written with %d after API_VERSION, e.g.
        // ".../v/3/download/local_id/12".
        return String.format(Locale.US, "%s://%s%s/download/local_id/%d", scheme, hostname, API_VERSION, id);
    }

    // -------------------------------------------------------------------------- For Kihoku Links
    public static String URLStringForKihokuLocal() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // Same path as URLForKihokuTownInformation, but always https on the configured host,
        // ignoring substitution.
        return String.format("https://%s/kihoku/links", AppConfig.getInstance().getHostname());
    }

    // -------------------------------------------------------------------------- Assets API for Static Resources
    public static String URLForAssetsWithPath(String path) {
        // The path must start with "/", since it is appended directly after the host.
        return String.format("https://%s%s",  AppConfig.DEBUG ? "test-asset.example" : "asset.example", path);
    }


    // -------------------------------------------------------------------------- For UUID
    public static String URLForUUID() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        return String.format("https://%s/token-api/uuid", AppConfig.getInstance().getHostname());
    }


    // -------------------------------------------------------------------------- For Place Information of a local
    public static String URLForLocalIdentifiers() {
        // Both the hostname and the stored UUID are required. The UUID is the last path segment.
        String uuid = UserDefaults.getInstance().getUUID();
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        if (uuid == null) {
            return null;
        }

        return String.format("https://%s/token-api/local_ids/%s", AppConfig.getInstance().getHostname(), uuid);
    }


    // -------------------------------------------------------------------------- For Place Information for Locals
    public static String URLForLocalRegions() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        return String.format("https://%s/token-api/region", AppConfig.getInstance().getHostname());
    }


    // -------------------------------------------------------------------------- For Place Information for Prefecture with region id
    public static String URLForLocalPrefecturesWithRegion(Integer id) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // The region id selects its prefectures. URLForLocalCitiesWithPrefecture below takes a
        // prefecture id the same way.
        return String.format(Locale.US, "https://%s/token-api/prefecture/%d", AppConfig.getInstance().getHostname(), id);
    }


    // -------------------------------------------------------------------------- For Place Information for Cities with prefecture
    public static String URLForLocalCitiesWithPrefecture(Integer id) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        return String.format(Locale.US, "https://%s/token-api/local/%d", AppConfig.getInstance().getHostname(), id);
    }


    // -------------------------------------------------------------------------- For Sediment Warning
    public static String URLForSedimentWarningMesh() {
        // Static data files come from the CDN host that URLForAPICloudFrontWithPath chooses.
        return URLForAPICloudFrontWithPath("/oita/sedimentwarning/mesh.csv");
    }


    // -------------------------------------------------------------------------- For Traffic
    public static String URLForTraffic() {
        return URLForAPICloudFrontWithPath("/oita/roadinfo/bind.json");
    }


    // -------------------------------------------------------------------------- For Rainfall waterlevel
    public static String URLForRainfallWaterLevel() {
        return URLForAPICloudFrontWithPath("/oita/rainfall_waterlevel/bind.json");
    }

    public static String URLForAPICloudFrontWithPath(String path) {
        // Like URLForAssetsWithPath, the host is picked by AppConfig.DEBUG and the path must start
        // with "/".
        return String.format("https://%s%s",  AppConfig.DEBUG ? "test-api-cdn.example" : "api-cdn.example", path);
    }


    // -------------------------------------------------------------------------- For Links
    public static String URLForLinks() {
        // The place names come from the data source held by NetworkResourceManager, so no URL is
        // built until it is loaded.
        if (AppConfig.getInstance().getHostname() == null || NetworkResourceManager.getInstance().wrgeoDataSource == null) {
            return null;
        }

        try {
            // Reads the "prefecture" and "city" values from the data source. Both are encoded
            // before use.
            String prefectureName = NetworkResourceManager.getInstance().wrgeoDataSource.getString("prefecture");
            String cityName = NetworkResourceManager.getInstance().wrgeoDataSource.getString("city");
            return String.format("https://%s/token-api/links/%s/%s", AppConfig.getInstance().getHostname(), URLEncoder.encode(prefectureName, "utf-8").replace("+", "%20"), URLEncoder.encode(cityName, "utf-8").replace("+", "%20"));
        }
        catch (Exception e) {
            // Any exception from reading the values or encoding them is logged with the app tag
            // and turns into null.
            Log.e(AppUtil.getTag(), "URLForLinks: ", e);
            return null;
        }
    }


    // -------------------------------------------------------------------------- For Timeline
    public static String URLForTimeline() {
        String uuid = UserDefaults.getInstance().getUUID();
        // Needs the hostname, the stored UUID and the loaded data source.
        if (AppConfig.getInstance().getHostname() == null || uuid == null || NetworkResourceManager.getInstance().wrgeoDataSource == null) {
            return null;
        }

        try {
            String prefectureName = NetworkResourceManager.getInstance().wrgeoDataSource.getString("prefecture");
            String cityName = NetworkResourceManager.getInstance().wrgeoDataSource.getString("city");
            return String.format("https://%s/push-api%s/timelines/%s/%s/prefecture/%s/city/%s", AppConfig.getInstance().getHostname(), PUSH_API_VERSION, APP_API_NAME, uuid, URLEncoder.encode(prefectureName, "utf-8").replace("+", "%20"), URLEncoder.encode(cityName, "utf-8").replace("+", "%20"));
        }
        catch (Exception e) {
            Log.e(AppUtil.getTag(), "URLForLinks: ", e);
            return null;
        }
    }


    // -------------------------------------------------------------------------- For Oita Staff
    public static String URLForOitaStaff() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        String scheme = APIScheme();
        String hostname = APIHostname();

        return String.format("%s://%s/token-api/staff/login/%s", scheme, hostname, UserDefaults.getInstance().getDeviceToken());
    }



    // -------------------------------------------------------------------------- For Oita Links
    public static String URLStringForOitaLinks() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        try {
            // There is no null check on the data source here. Any exception from reading it is
            // handled by the catch below and yields null.
            String prefectureName = NetworkResourceManager.getInstance().wrgeoDataSource.getString("prefecture");
            String cityName = NetworkResourceManager.getInstance().wrgeoDataSource.getString("city");
            return String.format("https://%s/token-api/links/%s/%s", AppConfig.getInstance().getHostname(), URLEncoder.encode(prefectureName, "utf-8").replace("+", "%20"), URLEncoder.encode(cityName, "utf-8").replace("+", "%20"));
        }
        catch (Exception e) {
            Log.e(AppUtil.getTag(), "URLStringForOitaLinks: ", e);
            return null;
        }
    }


    // -------------------------------------------------------------------------- For Opened Shelter
    public static String URLForOpenedShelter() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // Fixed path on the configured host. The trailing slash is part of the URL.
        return String.format("https://%s/opening/information/", AppConfig.getInstance().getHostname());
    }


    // -------------------------------------------------------------------------- For Text Translate
    public static String URLStringForMicrosoftTextTranslateWithTo(String to) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // The target language code is inserted without encoding.
        return String.format("https://%s/translate/google/v/3.0/to/%s", AppConfig.getInstance().getHostname(), to);
    }


    // -------------------------------------------------------------------------- For Post Regist
    public static String URLForPostRegist() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        return String.format(Locale.US,"https://%s/disaster/status/registration", AppConfig.getInstance().getHostname());
    }


    // -------------------------------------------------------------------------- For Post Address by zipcode
    public static String URLForPostAddressWithZipcode(String code) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }
        // The postal code is inserted as given.
        return String.format(Locale.US,"https://%s/area-api/postal-code/detail/%s", AppConfig.getInstance().getHostname(), code);
    }


    // -------------------------------------------------------------------------- For Oita PSN
    public static String URLForOitaPsnGeography(String areaId) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }
        // Null lists every area. Otherwise areaId must be numeric: "12" gives "/city_id/12", while
        // a non-numeric value makes Integer.valueOf throw NumberFormatException to the caller.
        if (areaId == null) {
            return String.format(Locale.US,"https://%s/token-api/psn-area-list/v/1", AppConfig.getInstance().getHostname());
        }
        return String.format(Locale.US,"https://%s/token-api/psn-area-list/v/1/city_id/%d", AppConfig.getInstance().getHostname(), Integer.valueOf(areaId));
    }

    // -------------------------------------------------------------------------- For Disaster Timeline
    public static String URLForRadioTimeline() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        // No broadcast URL is built unless at least one stored setting identifier exists.
        List<String> ids = OitaPsnSetting.identifiers();
        if(ids == null || ids.size() <= 0)
            return null;

        // The identifiers become one comma-joined segment, e.g. [3, 7] gives "/broadcasts/3,7".
        return String.format(Locale.US, "https://%s/push-api/v/1/broadcasts/%s",AppConfig.getInstance().getHostname(), StringUtils.join(ids,","));
    }

    //-------------------------------------------------------------------------- For Forum
    // local_id : 1663(固定)
    public static String URLForPostThread() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }
        return String.format(Locale.US,"https://%s/disaster/status/local_id/%d", AppConfig.getInstance().getHostname(), 1663);
    }

    public static String URLForPostList() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }

        return String.format(Locale.US,"https://%s/disaster/status/index", AppConfig.getInstance().getHostname());
    }

    public static String URLForPostPost(Integer createdId) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }
        // The thread id is written with %d, e.g. 42 gives "/thread/42".
        return String.format(Locale.US,"https://%s/disaster/status/thread/%d", AppConfig.getInstance().getHostname(), createdId);
    }

    public static String URLForPostDelete(Integer identifier) {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }
        return String.format(Locale.US,"https://%s/disaster/status/post/%d/delete", AppConfig.getInstance().getHostname(), identifier);
    }

    public static String URLForPostAuthenticationOfModelChanging() {
        if (AppConfig.getInstance().getHostname() == null) {
            return null;
        }
        return String.format(Locale.US,"https://%s/disaster/status/login", AppConfig.getInstance().getHostname());
    }

    // -------------------------------------------------------------------------- For Covid-19 Info
    public static String URLForCovid19Info() {
        return URLForAssetsWithPath("/oita/cms/app/top.json");
    }

    // -------------------------------------------------------------------------- For Emergency
    public static String URLForEmergency() {
        // The production domain is used unless DEBUG selects the staging one. The hostname from
        // AppConfig is never consulted.
        String domain = "emergency.example";
        if (AppConfig.DEBUG) {
            // ステージングAPIのドメイン
            domain = "test-emergency.example";
        }

        return String.format(Locale.US, "https://%s/token-api/disaster/mode", domain);
    }

    // -------------------------------------------------------------------------- For WaterLevel
    // 観測所の一覧を取得するためのエンドポイント
    public static String URLForWaterLevelObservatories() {
        // The stored UUID is the final path segment, so no URL is built without one.
        String uuid = UserDefaults.getInstance().getUUID();
        if (uuid == null) {
            return null;
        }
        String domain = "timeline.example";
        if (AppConfig.DEBUG) {
            // ステージングTimelineAPIのドメイン
            domain = "test-timeline.example";
        }
        return String.format(Locale.US, "https://%s/oita/waterlevel/observatories/%s", domain, uuid);
    }
    // 水位の履歴を取得するためのエンドポイント
    public static String URLForWaterLevelHistory() {
        // Converts the observatory ids to strings for joining.
        List<Integer> ids = WaterLevelObservatory.getIdentifiers();
        List<String> rval = new ArrayList<>();
        for(Integer id : ids) {
            rval.add(String.valueOf(id));
        }
        String result = String.join(",", rval);
        // An empty id list would leave an empty path segment, so a single "," is sent instead.
        // Example: [5, 9] gives "5,9", and [] gives ",".
        if (result.length() < 1) {
            result = ",";
        }

        String domain = "timeline.example";
        if (AppConfig.DEBUG) {
            domain = "test-timeline.example";
        }

        return String.format(Locale.US, "https://%s/oita/waterlevel/histories/%s", domain, result);
    }
    public static String URLForWaterLevelHistoryDetail(Integer identifier) {
        String domain = "timeline.example";
        if (AppConfig.DEBUG) {
            domain = "test-timeline.example";
        }

        // The id is written with %d on the DEBUG-selected timeline host.
        return String.format(Locale.US, "https://%s/oita/waterlevel/history/%d", domain, identifier);
    }
    // 通知をON/OFFにする設定先を取得するためのエンドポイント
    public static String URLForWaterLevelObservatoriesIdentifiers() {
        String domain = "timeline.example";
        if (AppConfig.DEBUG) {
            domain = "test-timeline.example";
        }

        return String.format(Locale.US, "https://%s/oita/waterlevel/notification/setting/enabled", domain);
    }


    public static String URLForOfflineTileArchive() {
        return null;
    }

    public static String URLForJMA() {
        return "https://www.jma.go.jp/bosai/#pattern=forecast&area_type=offices&area_code=440000";
    }


    // -------------------------------------------------------------------------- For OITA Timeline
    public static String URLForMyTimeline() {
        String uuid = UserDefaults.getInstance().getUUID();
        if (uuid == null) {
            return null;
        }

        // The location is read from CoreLocationManager at call time. Its coordinates follow the
        // UUID with six decimals each.
        Location location = CoreLocationManager.getInstance().getLocation();
        String domain = "timeline.example";
        if (AppConfig.DEBUG) {
            domain = "test-timeline.example";
        }
        return String.format(Locale.US, "https://%s/oita/index/%s/%f/%f", domain, uuid, location.getLatitude(), location.getLongitude());
    }

    // -------------------------------------------------------------------------- For OITA Timeline
    public static String URLForMyTimelineEquipmentItems() {
        String uuid = UserDefaults.getInstance().getUUID();
        if (uuid == null) {
            return null;
        }

        String domain = "timeline.example";
        if (AppConfig.DEBUG) {
            domain = "test-timeline.example";
        }
        return String.format(Locale.US, "https://%s/oita/show/%s/items", domain, uuid);
    }
    public static String URLForMyTimelineAction(int id) {
        String uuid = UserDefaults.getInstance().getUUID();
        if (uuid == null) {
            return null;
        }

        String domain = "timeline.example";
        if (AppConfig.DEBUG) {
            domain = "test-timeline.example";
        }
        // There is no slash between "action" and the id. Id 4 gives ".../show/<uuid>/action4".
        return String.format(Locale.US, "https://%s/oita/show/%s/action%d", domain, uuid, id);
    }

    // 家族用
    public static String URLForGroup() {
        // The caller's own UUID selects the group index on the DEBUG-selected family-group host.
        String uuid = UserDefaults.getInstance().getUUID();
        if (uuid == null) {
            return null;
        }

        String domain = "family-group.example";
        if (AppConfig.DEBUG) {
            domain = "test-family-group.example";
        }
        return String.format(Locale.US, "https://%s/oita/index/%s", domain, uuid);
    }
    // グループ参加用
    public static String URLForGroup(String ownerUUID, String groupId) {
        String uuid = UserDefaults.getInstance().getUUID();
        if (uuid == null) {
            return null;
        }

        String domain = "family-group.example";
        if (AppConfig.DEBUG) {
            domain = "test-family-group.example";
        }
        // The path order is the caller's UUID, then the owner's UUID, then the group id. None of
        // them are encoded.
        return String.format(Locale.US, "https://%s/oita/group/join/%s/%s/%s", domain, uuid, ownerUUID, groupId);
    }
    // 自らの作成/所属するグループリスト取得用
    public static String URLForGroupList() {
        String uuid = UserDefaults.getInstance().getUUID();
        if (uuid == null) {
            return null;
        }

        String domain = "family-group.example";
        if (AppConfig.DEBUG) {
            domain = "test-family-group.example";
        }
        // Lists the groups for the caller's UUID on the same host as the other group builders.
        return String.format(Locale.US, "https://%s/oita/groups/%s", domain, uuid);
    }
}
