/*
 * Holds app-wide settings in one eagerly created singleton plus many static constants. On first
 * class load, the private constructor reads a raw JSON resource, sets DEBUG from its "debug" key
 * and picks a one-entry HOSTNAMES list to match. Instance state holds references to the main
 * activity, the application, a receiver context and a device-token flag, all supplied by callers
 * through setters. defaultFilters and presentNavicon depend on setMainActivity having been called
 * first: without an activity they return null or do nothing. The remaining statics are constants
 * for location, telemetry, timing and map tile or hazard modes.
 */
package jp.minodex.core.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import jp.minodex.core.map.Filter;
import jp.minodex.core.net.URLStringFactory;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.json.JSONObject;

public class AppConfig {

	/**
	 * Overwritten by the constructor from the JSON "debug" value; stays false if reading or
	 * parsing fails.
	 */
	static public boolean DEBUG = false;

	/**
	 * Stays null if the constructor throws before choosing a host, because the catch block only
	 * logs.
	 */
	static public List<String> HOSTNAMES = null;

	static public int DEFAULT_RADIUS = 150;

	public int notificationIdentifier = 0;

	/**
	 * Entry of Singleton.
	 */
	public static AppConfig getInstance() {
		return ourInstance;
	}

	/**
	 * DEBUG and HOSTNAMES are declared above this line, so their initializers run before the
	 * constructor sets them. If they were moved below this line, their defaults would overwrite
	 * the values read from JSON.
	 */
	private static AppConfig ourInstance = new AppConfig();

	/**
	 * Constructor of this class. You don't use this method directly.
	 */
	private AppConfig() {

		try {
			InputStream json = MainApplication.getContext().getResources().openRawResource(R.raw.hinanjyoconfiguration);

			// Lines are joined without separators. JSON treats the dropped newlines as whitespace,
			// so the parse is unaffected as long as no token spans two lines.
			Scanner scanner = new Scanner(json);
			StringBuilder builder = new StringBuilder();
			while (scanner.hasNextLine()) {
				builder.append(scanner.nextLine());
			}

			scanner.close();

			JSONObject jsonObject = new JSONObject(builder.toString());

			// getBoolean throws JSONException if the key is missing or not a boolean. The catch
			// below then leaves HOSTNAMES null.
			DEBUG = jsonObject.getBoolean("debug");

			// For example, "debug": true gives the single test host, and false gives the
			// production host.
			if (DEBUG) {
				HOSTNAMES = Arrays.asList("test-api.backend.example");
			} else {
				HOSTNAMES = Arrays.asList("api.backend.example");
			}
		} catch (Exception e) {
			Log.e("AppConfig","AppConfig: ", e);
		}

	}

	/**
	 * MainActivity of this application.
	 */
	private MainActivity mainActivity;

	private MainApplication mainApplication;

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	/**
	 * @param mainActivity Reference of a MainActivity.
	 */
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * Hostname of CMS.
	 */
	private String hostname;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Default filters built from the filter resource arrays.
	 */
	public List<Filter> defaultFilters() {

		// Returns null rather than an empty list when no activity is set, so callers must check
		// for null.
		if (mainActivity == null) {
			return null;
		}
		List<Filter> filters = new ArrayList<Filter>();

		// The five resource arrays are parallel: entry i of each describes filter i. Every array
		// needs at least as many entries as filter_id, or the loop throws
		// ArrayIndexOutOfBoundsException.
		int[] filterIds = mainActivity.getResources().getIntArray(R.array.filter_id);
		String[] filterTitles = mainActivity.getResources().getStringArray(R.array.filter_title);
		String[] filterImages = mainActivity.getResources().getStringArray(R.array.filter_image);
		String[] filterKeys = mainActivity.getResources().getStringArray(R.array.filter_key);
		int[] filterOns = mainActivity.getResources().getIntArray(R.array.filter_on);

		int index = 0;
		for (int filterId : filterIds) {
			Filter filter = new Filter();
			filter.setId(filterId);
			filter.setTitle(filterTitles[index]);
			filter.setImage(filterImages[index]);
			filter.setKey(filterKeys[index]);
			// Any nonzero value means on, so 1 gives true and 0 gives false.
			filter.setOn(filterOns[index] != 0);

			filters.add(filter);

			index++;
		}

		return filters;
	}

	/**
	 * present NaviCon with location.
	 */
	public void presentNavicon(String locationName, LatLng location) {

		if (mainActivity != null) {
			PackageManager packageManager = mainActivity.getPackageManager();

			try {
				// Used only as an install check; the returned info is ignored. A missing package
				// throws NameNotFoundException, which sends the user to the download URL instead.
				packageManager.getApplicationInfo("jp.co.denso.navicon.view", PackageManager.GET_META_DATA);
				String url = URLStringFactory.URLStringForSendingToNaviCon(locationName, location);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				mainActivity.startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				//ナビコンがない場合：ダウンロード画面表示
				Uri uri = Uri.parse(URLStringFactory.URLStringForDownloadingNaviCon());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mainActivity.startActivity(intent);
			} catch (Exception e) {
				// Catches failures from building the URL or starting the view intent inside the
				// try block, and logs them without the stack trace. The startActivity call in the
				// download branch is outside this try.
				Log.e(AppUtil.getTag(), "Exception occured on sending NaviCon.");
			}
		}
	}

	private Context broadcastRecieverContext;

	public Context getBroadcastRecieverContext() {
		return broadcastRecieverContext;
	}

	public void setBroadcastRecieverContext(Context broadcastRecieverContext) {
		this.broadcastRecieverContext = broadcastRecieverContext;
	}

	/**
	 * Read and written only through the accessors below; nothing in this class changes it.
	 */
	private boolean isEnrollingDeviceToken = false;

	public boolean isEnrollingDeviceToken() {
		return isEnrollingDeviceToken;
	}

	public void setEnrollingDeviceToken(boolean enrollingDeviceToken) {
		isEnrollingDeviceToken = enrollingDeviceToken;
	}

	public MainApplication getMainApplication() {
		return mainApplication;
	}

	public void setMainApplication(MainApplication mainApplication) {
		this.mainApplication = mainApplication;
	}

	public static String LOCAL_GOVERNMENT_LOCATION_NAME = "oita";

	public static double LOCAL_GOVERNMENT_LATITUDE = 33.239768;

	public static double LOCAL_GOVERNMENT_LONGITUDE = 131.609306;

	/**
	 * Both substitute-server flags default to false, and nothing in this class reads them.
	 */
	public static boolean USE_MOCK_SUBSTITUTE_SERVER = false;

	public static String MOCK_SUBSTITUTE_HOSTNAME = "mock-api.backend.example";

	public static String MOCK_SUBSTITUTE_SCHEME = "http";

	public static boolean USE_TEMPORARY_SUBSTITUTE_SERVER = false;

	public static String TEMPORARY_SUBSTITUTE_HOSTNAME = "common-api.backend.example";

	public static String TEMPORARY_SUBSTITUTE_SCHEME = "https";


	//テレメトリ系
	// Telemetryのホスト名
	static public String LOG_HOSTNAME = "203.0.113.10";
	// Telemetryのポート番号
	static public int LOG_HOSTPORT = 24224;
	// Telemeryのタグ接頭辞
	static public String LOG_TAGPREFIX = "GSI.Android";

	static public String ERROR_REPORT_MAIL = "error.report@mail.example";


	/**
	 * DEFAULT_RADIUS is declared earlier, so it is already 150 here and this evaluates to 75. The
	 * value is fixed at class load, so later changes to DEFAULT_RADIUS do not update it.
	 */
	public static int MAX_DISTANCE = DEFAULT_RADIUS / 2;

	/**
	 * 1000 * 60 * 15 gives 900000 milliseconds, or 15 minutes. The int product fits without
	 * overflow before widening to long.
	 */
	public static long MAX_TIME = 1000 * 60 * 15L;


	static public String MAP_TILE_MODE_DEV = "dev";

	static public String MAP_TILE_MODE_GOOGLE_NORMAL = "nml";
	static public String MAP_TILE_MODE_GOOGLE_SATELLITE = "stl";
	static public String MAP_TILE_MODE_GOOGLE_TERRAIN = "trn";

	static public String MAP_TILE_MODE_GSI_STD = "std";
	static public String MAP_TILE_MODE_GSI_PALE = "pale";
	static public String MAP_TILE_MODE_GSI_ORT = "ort";
	static public String MAP_TILE_MODE_GSI_RELIEF = "relief";

	static public String MAP_HAZARD_MODE_ACTIVE_FAULT = "active_fault";
	static public String MAP_HAZARD_MODE_VOLCANO = "volcano";

	static public String MAP_HAZARD_MODE_SEDIMENT_WARNING = "sediment_warning";
	/**
	 * Several hazard mode values contain slash-separated segments and are kept exactly as written.
	 */
	static public String MAP_HAZARD_MODE_LANDSLIDE_WARNING = "v/2/landslide_warning";
	static public String MAP_HAZARD_MODE_INUNDATION = "inundation";
	static public String MAP_HAZARD_MODE_INUNDATION_L2 = "v/2/inundation_l2";

	static public String MAP_HAZARD_MODE_TSUNAMI_INUNDATION = "v/3/tsunami";

	static public String MAP_HAZARD_MODE_TSUNAMI_INUNDATION_NANKAI = "oita/tsunami/nankai_trough";
	static public String MAP_HAZARD_MODE_TSUNAMI_INUNDATION_BEPPU = "oita/tsunami/beppu";
	static public String MAP_HAZARD_MODE_TSUNAMI_INUNDATION_SUONADA = "oita/tsunami/suounada";

	static public String MAP_HAZARD_MODE_TSUNAMI_ARRIVAL = "tsunami_arrival";

	static public String MAP_HAZARD_MODE_DESCRIPTION = "description";

	static public String MAP_HAZARD_MODE_STORM_SURGE = "a49/storm_surge";

	static public String MAP_HAZARD_MODE_RESERVOIR = "oita/reservoir";

	static public long BOOT_DURATION = 1000;

}
