/*
 * Combines GPS, network, optional passive and fused trackers into one location source, as a
 * singleton that also serves as the maps LocationSource. prepare builds the trackers and must run
 * before start, which subscribes this object to all of them; onUpdate filters their reports by
 * provider and age before passing them to an outer listener. getLocation picks one fix by a fixed
 * order of sources, falls back to the local government position and replaces anything outside the
 * Japan bounding box with it. Static helpers compute distances, bearings and metre-to-degree
 * offsets on an ellipsoidal Earth.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.log.LogFileWriter;
import jp.minodex.oita.model.NetworkResourceManager;

public class CoreLocationManager implements com.google.android.gms.maps.LocationSource, CoreLocationInterface, CoreLocationInterface.CoreLocationUpdateListener
{
    // 日本国内判定の範囲
    private static final double LATITUDE_NORTH = 45.551483;
    private static final double LATITUDE_SOUTH = 20.425837;
    private static final double LONGITUDE_EAST = 153.986672;
    private static final double LONGITUDE_WEST = 122.93457;

    private static CoreLocationManager ourInstance = new CoreLocationManager();

    /**
     * Set by prepare and cleared by stop; getLocation returns the local government position while
     * it is false, since the trackers may be null then.
     */
    private boolean isPrepared;
    private boolean isPassiveEnabled = false;
    public boolean isRunning;
    private Context context;
    private CoreLocationTracker gps;
    private CoreLocationTracker net;
    private CoreLocationTracker passive;
    private CoreLocationGooleAPITracker google;
    private CoreLocationInterface.CoreLocationUpdateListener listener;

    /**
     * Position pushed from the map view; once set it is preferred over network, last-known, fused
     * and passive fixes in getLocation, but a GPS fix still replaces it.
     */
    private Location mapViewLocation;
    /**
     * Last report accepted by onUpdate and its fetch time; onUpdate compares each new report
     * against them.
     */
    Location lastLocation;
    long lastTime;

    public static CoreLocationManager getInstance()
    {
        return ourInstance;
    }

    private CoreLocationManager()
    {

    }

    /// CoreLocationManagerの準備
    /**
     * @param context context
     */
    public void prepare(Context context)
    {
        // Trackers that already exist are reused rather than rebuilt on a second call.
        this.context = context;

        if (this.gps == null) {
            this.gps = new CoreLocationTracker(context, CoreLocationTracker.ProviderType.GPS);
        }
        if (this.net == null) {
            this.net = new CoreLocationTracker(context, CoreLocationTracker.ProviderType.NETWORK);
        }
        // The passive tracker exists only when isPassiveEnabled is true, so later code null-checks
        // it.
        if (this.passive == null && isPassiveEnabled) {
            this.passive = new CoreLocationTracker(context, CoreLocationTracker.ProviderType.PASSIVE);
        }
        if (this.google == null) {
            this.google = new CoreLocationGooleAPITracker(context);
        }
        this.isPrepared = true;
    }

    public void start()
    {
        if (this.isRunning) {
            return;
        }
        // gps, net and google are dereferenced without checks, so prepare must have run since the
        // last stop.
        this.gps.start(this);
        this.net.start(this);
        if (this.passive != null) {
            this.passive.start(this);
        }
        this.google.start(this);
        this.isRunning = true;
    }

    public void start(CoreLocationInterface.CoreLocationUpdateListener listener)
    {
        this.listener = listener;
        start();
    }

    public void stop()
    {
        if (!this.isRunning) {
            return;
        }
        // Trackers are dropped and isPrepared cleared, so a restart needs prepare first; meanwhile
        // getLocation returns the local government position.
        gps.stop(); gps = null;
        net.stop(); net = null;
        if (this.passive != null) {
            passive.stop(); passive = null;
        }
        google.stop(); google = null;
        this.isRunning = false;
        this.listener = null;
        this.isPrepared = false;
    }

    public boolean hasLocation()
    {
        // Reports true in every state; getLocation returns a non-null position through its
        // fallbacks.
        return true;
    }

    public boolean hasPossiblyStaleLocation()
    {
        return this.getBestLastKnownLocation() != null;
    }

    public static Location getLocalGovernmentLocation() {
        Location location = new Location(AppConfig.LOCAL_GOVERNMENT_LOCATION_NAME);
        location.setLatitude(AppConfig.LOCAL_GOVERNMENT_LATITUDE);
        location.setLongitude(AppConfig.LOCAL_GOVERNMENT_LONGITUDE);
        return location;
    }

    /// 受け取ったlocationが日本国内を向いているか判定し、false（日本国外）である場合は移動先位置情報を生成して返す
    /**
     * @param location 判断したい位置情報
     */
    public static Location getLocationInJapan(Location location) {
        // Bounds are inclusive: 35.68, 139.76 is returned as given, while a null location or 51.5,
        // -0.12 yields the local government position.
        if (location != null && CoreLocationManager.isInJapan(location.getLatitude(), location.getLongitude())){
            return location;
        }
        // 日本国外の場合は自治体の位置を返す
        return CoreLocationManager.getLocalGovernmentLocation();
    }

    /**
     * Fixed-location mode wins over every sensor and applies even before prepare; otherwise
     * sources are tried in order and the first non-null one is kept, except that GPS is checked
     * last and replaces any earlier pick.
     */
    public Location getLocation()
    {
        /// ユーザのlocationを固定にするモードが有効になっている場合に、その座標を渡す。
        if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation() && UserDefaults.getInstance().getFixedUserLocation() != null) {
            Location userLocation = new Location("fixed");
            userLocation.setLatitude(UserDefaults.getInstance().getFixedUserLocation().getLat());
            userLocation.setLongitude(UserDefaults.getInstance().getFixedUserLocation().getLng());
            return userLocation;
        }

        if (!this.isPrepared) {
            return CoreLocationManager.getLocalGovernmentLocation();
        }

        Location location = null;
        if (this.mapViewLocation != null) {
            location = this.mapViewLocation;
        }

        // net is not null-checked here; the isPrepared check above covers it because stop clears
        // both.
        if (location == null && this.net.hasLocation())
        {
            location = this.net.getLocation();
            LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(NETWORK)", location);
        }
        // Last-known fixes come from getBestLastKnownLocation, which returns null without
        // permission, without a main activity or when no fix passes its time and accuracy test.
        if (location == null && this.hasPossiblyStaleLocation())
        {
            location = this.getPossiblyStaleLocation();
        }
        if (location == null && this.google.hasLocation())
        {
            location = this.google.getLocation();
            LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(GOOGLE)", location);
        }
        if (location == null && this.passive != null && this.passive.hasLocation())
        {
            location = this.passive.getLocation();
            LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(PASSIVE)", location);
        }
        // This runs even when an earlier source already chose a location, so any GPS fix overrides
        // mapViewLocation, network and the rest.
        if (this.gps != null && this.gps.hasLocation())
        {
            /// TODO GPSで取得した位置情報の精度によっては、無視するなど分岐も考える必要があるか
            location = this.gps.getLocation();
            LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(GPS)", location);
        }

        /// これでも取れなかったら、自治体経緯度を出力位置情報として利用する
        if (location == null) {
            // Fallback is the configured local government point, with its coordinates replaced by
            // NetworkResourceManager's location when that is set.
            location = CoreLocationManager.getLocalGovernmentLocation();
            /// NetworkResourceManagerからセットできた場合はそっちを使う。
            LatLng local = NetworkResourceManager.getInstance().location();
            if (local != null)
            {
                location.setLatitude(local.latitude);
                location.setLongitude(local.longitude);
            }
        }

        /// 日本国内判定
        return CoreLocationManager.getLocationInJapan(location);
    }

    public Location getPossiblyStaleLocation()
    {
        return this.getBestLastKnownLocation();
    }

    /// 登録されているLocation情報の中で最も最適なLocation情報を返す(null可能性あり、設定次第)
    public Location getBestLastKnownLocation()
    {
        // アプリの座標有効時間・有効か計測設定
        int accuracy = AppConfig.MAX_DISTANCE;
        // gpsTime is the cutoff MAX_TIME milliseconds before now; maxTime and maxAccuracy start at
        // their type maxima so the first candidate compares as better.
        long gpsTime = System.currentTimeMillis() - AppConfig.MAX_TIME;
        long maxTime = Long.MAX_VALUE;
        float maxAccuracy = Float.MAX_VALUE;
        Location bestLocation = null;
        LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            // A missing main activity or permission ends the search with null, even if an earlier
            // provider already gave a candidate.
            if(AppConfig.getInstance().getMainActivity() == null){
                // MainActivity無いなら返さない
                return null;
            }
            // 位置情報の権限が無いなら返さない
            if (ActivityCompat.checkSelfPermission(AppConfig.getInstance().getMainActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(AppConfig.getInstance().getMainActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float acc = location.getAccuracy();
                long time = location.getTime();

                // First branch: fixes older than the cutoff compete on accuracy, smallest wins.
                // Second branch: newer fixes are taken, keeping the oldest of them, only while no
                // first-branch fix has been chosen; maxAccuracy stays Float.MAX_VALUE there.
                if (time < gpsTime && acc < maxAccuracy) {
                    // 有効時間・精度を満たすものを設定
                    maxTime = time;
                    maxAccuracy = acc;
                    bestLocation = location;

                    LogFileWriter.getInstance().putString(AppUtil.getTag(), provider);
                } else if (time > gpsTime && maxAccuracy == Float.MAX_VALUE && time < maxTime) {
                    // 有効時間・精度を満たすものがまだ無い場合の処理
                    maxTime = time;
                    bestLocation = location;

                    LogFileWriter.getInstance().putString(AppUtil.getTag(), provider);
                }
            }
        }

        // 有効時間・精度の条件を満たす場合のみ返す
        if (maxTime <= gpsTime && !(maxAccuracy > accuracy)) {
            // Only a first-branch fix can pass: with cutoff T, a fix at T-1000 whose accuracy is
            // at most MAX_DISTANCE is returned, while a second-branch pick has maxTime above T and
            // yields null, as does finding no fix, which leaves maxTime at Long.MAX_VALUE.
            return bestLocation;
        }

        return null;
    }

    /// TODO 現在地とのThreshold等もここで対応すべきだが、設計時点ではできていない
    public void onUpdate(android.location.Location location, long lastFetchTime, android.location.Location location2, long currentFetchTime)
    {
        // 前回のLocationの取得方法による分別処理
        if(this.lastLocation == null
        ||(this.lastLocation != null && this.lastLocation.getProvider().equals(location2.getProvider()))
        || location2.getProvider().equals (LocationManager.GPS_PROVIDER)
        || (currentFetchTime-this.lastTime) > 30000) {
            // 情報更新

            this.lastLocation = location2;
            // lastLocation and lastTime are updated before the listener call, so its first two
            // arguments carry the new fix and time.
            this.lastTime = currentFetchTime;
            if (this.listener != null) {
                // In fixed-location mode the listener gets the fixed point as the current position
                // while lastLocation keeps the real fix.
                if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation() && UserDefaults.getInstance().getFixedUserLocation() != null) {
                    Location userLocation = new Location("fixed");
                    userLocation.setLatitude(UserDefaults.getInstance().getFixedUserLocation().getLat());
                    userLocation.setLongitude(UserDefaults.getInstance().getFixedUserLocation().getLng());
                    this.listener.onUpdate(this.lastLocation, this.lastTime, userLocation, currentFetchTime);
                } else {
                    this.listener.onUpdate(this.lastLocation, this.lastTime, location2, currentFetchTime);
                }
            }
        }else
        {
            // Reached when a previous fix exists from another provider, the new one is not GPS,
            // and at most 30000 ms passed since the last acceptance: after a GPS fix at 100000, a
            // network fix at 120000 lands here, while one at 131000 is accepted.
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "no report update");
        }
    }

    public void setMapViewLocation(Location mapViewLocation) {
        Log.e(AppUtil.getTag(), "Location is set by mapView.");
        this.mapViewLocation = mapViewLocation;
        // A fetch time of 0 makes the 30000 ms rule fail for any non-negative lastTime, so the map
        // location is forwarded only as the first report, from the last provider or as GPS; an
        // accepted one also resets lastTime to 0.
        this.onUpdate(mapViewLocation, 0, mapViewLocation, 0);
    }

    public static LatLng getOppositeLatLng(LatLng p1, LatLng p2)
    {
        // Takes the bearing and distance from p1 to p2 and steps the same distance from p1 along
        // the bearing plus 180 degrees; scale 1 rounds dis to 0.1 m.
        double d  = CoreLocationManager.direction(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
        double dis = CoreLocationManager.distance(p1.latitude, p1.longitude, p2.latitude, p2.longitude, 1);

        // 180度を足す
        double angle = d + 180;

        // 角度360をオーバー
        if(angle > 360){
            angle = angle - 360;
        }
        // 1メートルあたりの緯度差を掛ける
        double dx = dis * Math.cos(angle * Math.PI /180) * 8.983134531656096e-06;
        // With angle 180 and dis 1000, cos is -1, so dx is about -0.008983 degrees of latitude,
        // and sin(180°) near 0 leaves longitude almost unchanged.
        double x = dx + p1.latitude;

        // Degrees of longitude per metre grow as the cosine of the new latitude x shrinks, using a
        // 6378150 m radius; at x = 60 the factor is twice that at the equator.
        double dy = (360 / (2 * Math.PI * 6378150 * Math.cos(x * Math.PI /180))) * dis * Math.sin(angle * Math.PI /180);
        double y =  dy + p1.longitude;
        return new LatLng(x,y);
    }

    /**
     * 2点間の距離　を求める
     *
     * @param srcLatitude
     * @param srcLongitude
     * @param dstLatitude
     * @param dstLongitude
     * @param scale 少数点以下の桁数
     * @return 2点間の距離（メートル）
     */
    public static double distance(double srcLatitude, double srcLongitude,
                                  double dstLatitude, double dstLongitude,
                                  int scale) {
        // ほぼ同一地点なら0
        if (Math.abs(srcLatitude - dstLatitude) < 1e-05 && Math.abs(srcLongitude - dstLongitude) < 1e-05) {
            // Returning here also keeps term2 from dividing by sin(0)^2 when the points coincide.
            return 0.0;
        }

        //赤道半径
        final double EQUATOR_RADIUS = 6378140.0;

        // 極半径と赤道半径の比
        final double flatting_rate = 0.9966471416431749;
        // 扁平率による補正係数
        final double correction = 0.00041910729460312884;

        //ラジアンに変換
        double lonFrom = Math.toRadians(srcLongitude);
        double latTo = Math.toRadians(dstLatitude);
        double lonTo = Math.toRadians(dstLongitude);

        // 化成緯度
        double atan_of_latitude = Math.atan(Math.tan(Math.toRadians(srcLatitude)) * flatting_rate);
        // Reduced latitudes: each tangent is scaled by the polar-to-equatorial radius ratio before
        // the spherical central angle is taken.
        double atan_of_latitude_2 = Math.atan(flatting_rate * Math.tan(latTo));

        ///P上で球面上とみなす点P1とP2との中心角
        double central_angle = Math.acos(Math.sin(atan_of_latitude) * Math.sin(atan_of_latitude_2) +
                Math.cos(atan_of_latitude) * Math.cos(atan_of_latitude_2) * Math.cos(lonFrom - lonTo));

        // sinCentralAngleForSpheroid
        double sin_p_c_a = Math.sin(central_angle);

        double cos_p_c_a = Math.cos(central_angle / 2.0);

        // term1 and term2 form the flattening correction added to the central angle; that angle in
        // radians times the equatorial radius gives metres.
        double term1 = (sin_p_c_a - central_angle) *
                Math.pow((Math.sin(atan_of_latitude) + Math.sin(atan_of_latitude_2)), 2) / Math.pow(cos_p_c_a, 2);
        double term2 = (sin_p_c_a + central_angle) *
                Math.pow((Math.sin(atan_of_latitude) - Math.sin(atan_of_latitude_2)), 2) / Math.pow(Math.sin(central_angle / 2.0), 2);

        ///球面上とみなす点P1とP2との距離
        final double deltaCentralAngle = central_angle + correction * (term1 - term2);

        final double centralAngleDif = deltaCentralAngle * EQUATOR_RADIUS;

        // Rounds to scale decimals: with scale 1, 1234.567 m becomes round(12345.67) / 10 =
        // 1234.6.
        final double scale_pow = Math.pow(10.0, scale);
        return Math.round(centralAngleDif * scale_pow / 1) / scale_pow;
    }

    /**
     * 2点間の角度を取得する。
     *
     * @param srcLatitude １点目の緯度
     * @param srcLongitude １点目の経度
     * @param dstLatitude ２点目の緯度
     * @param dstLongitude ２点目の経度
     * @return ２点間の角度
     */
    public static double direction(double srcLatitude, double srcLongitude,
                                   double dstLatitude, double dstLongitude)
    {
        // 輔度(ラジアンに変換)
        // ＋φ
        double latFrom = srcLatitude * (Math.PI / 180.0);
        // ＋λ
        double lonFrom = srcLongitude* (Math.PI / 180.0);
        // -φ
        double latTo = dstLatitude * (Math.PI / 180.0);
        // -λ
        double lonTo = dstLongitude * (Math.PI / 180.0);

        // 角度を求める（経度と緯度の役割を入れ替えて計算し、後で90度回転させる）
        double y = Math.cos(lonFrom) * Math.sin(lonTo) - Math.sin(lonFrom) * Math.cos(lonTo) * Math.cos(latTo - latFrom);
        // x and y feed atan2 with latitude and longitude roles swapped, and the later +90 rotates
        // the result; for src (0,0) and dst (0,1), y = sin 1°, x = 0, atan2 gives 0 and the method
        // returns 90.
        double x = Math.cos(lonTo) * Math.sin(latTo - latFrom);

        //  角度（ラジアン）
        double rad = Math.atan2(x, y);

        // 度数法に直す(角度)
        double dir = rad * 180.0 / Math.PI;
        // Negative angles are shifted up first, so the modulo below sees a non-negative value and
        // the result lies in [0, 360).
        if (dir < 0.0)
            dir = 360 + dir;

        dir = (dir + 90) % 360;
        // 指定角が360度を超えたら-360度をかける
        if (360 <= dir) dir -= 360;
        if (dir < 0) dir += 360;
        return dir;
    }

    // ここから緯度・経度系
    // 経線上での、1秒の長さに相当する`距離` を計算
    // 注: 地球の形状を楕円体と見立てて、長径と短径の半分のうち、短径の方の値を利用しています
    // 約30.8m
    private static double meterPerSecondByLatitude() {
        return CoreLocationManager.earthCircumferenceByLatitude() / (60 * 60 * 360);
    }

    // 指定した角度における、緯線方向の地球一周の長さを計算
    private static double earthCircumferenceByLongitude(double longitude) {
        final double polarRadius = 6356752.0;
        // Scales the polar circumference by the cosine of the given angle in degrees; the
        // longitude helpers pass the current latitude, so at 35 degrees the factor is about 0.819.
        return 2.0 * Math.PI * polarRadius * Math.cos(longitude / 180.0 * Math.PI);
    }
    // 地球全体の、経線方向の長さを計算
    // 半径が6356752メートルに固定されているため、場所による変化はなし
    private static double earthCircumferenceByLatitude() {
        final double polarRadius = 6356752.0;
        return 2.0 * Math.PI * polarRadius;
    }
    private static double meterPerSecondByLongitude(double longitude) {
        return CoreLocationManager.earthCircumferenceByLongitude(longitude) / (60 * 60 * 360);
    }
    private static double secondToDegree() { return 1.0 / 3600.0; }

    public double latitudeFromRadiusInMeter(double radiusInMeter) {
        if(this.hasLocation() == false) return -1;

        final Location currentLocation = this.getLocation();
        // Metres become arc-seconds of about 30.82 m each, then degrees: 1000 m gives 32.45 s,
        // about 0.00901 degrees below the current latitude; abs makes the sign of radiusInMeter
        // irrelevant.
        return currentLocation.getLatitude() - Math.abs((radiusInMeter / CoreLocationManager.meterPerSecondByLatitude()) * secondToDegree());
    }
    public double latitudeToRadiusInMeter(double radiusInMeter) {
        if(this.hasLocation() == false) return -1;

        final Location currentLocation = this.getLocation();
        return currentLocation.getLatitude() + Math.abs((radiusInMeter / CoreLocationManager.meterPerSecondByLatitude()) * secondToDegree());
    }
    public double longitudeFromRadiusInMeter(double radiusInMeter) {
        if(this.hasLocation() == false) return -1;

        final Location currentLocation = this.getLocation();
        // East-west seconds shrink with the cosine of the current latitude, so at 35 degrees 1000
        // m spans about 39.6 seconds, about 0.011 degrees.
        return currentLocation.getLongitude() - Math.abs((radiusInMeter / CoreLocationManager.meterPerSecondByLongitude(currentLocation.getLatitude())) * secondToDegree());
    }
    public double longitudeToRadiusInMeter(double radiusInMeter) {
        if(this.hasLocation() == false) return -1;

        final Location currentLocation = this.getLocation();
        return currentLocation.getLongitude() + Math.abs((radiusInMeter / CoreLocationManager.meterPerSecondByLongitude(currentLocation.getLatitude())) * secondToDegree());
    }


    public static boolean isInJapan(double latitude, double longitude) {
        // 日本国内判定
        return latitude <= LATITUDE_NORTH && latitude >= LATITUDE_SOUTH
                && longitude >= LONGITUDE_WEST && longitude <= LONGITUDE_EAST;
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // deactivate runs stop, which drops the trackers and clears isPrepared, so prepare must
        // run again before activate restarts them.
        this.start(listener);
    }

    @Override
    public void deactivate() {
        this.stop();
    }

    /**
     * Shifts by at most one turn: 370 becomes 10 and -10 becomes 350.
     */
    private static float getAbsoluteDegree(float degree) {
        // 指定角が360度を超えたら-360度をかける
        if (360 <= degree) degree -= 360;
        if (degree < 0) return degree + 360;
        return degree;
    }
}
