/*
 * Static helpers used across the app, with no instance state. They map the default Locale to a
 * language ID, and that ID drives localized asset lookup and the Google search, translation and
 * Locale codes. They also read streams and assets, hash text, convert between dp and pixels,
 * convert timestamps between UTC and Tokyo time, escape text, and turn fixed-digit grid codes into
 * coordinates. Most language-dependent methods call get1stMediaLanguageId, directly or through
 * getDefaultLanguage, so changing its mapping changes asset paths and every derived language code
 * together. Reading asset text runs a language-folder lookup, then readStream, then decoding.
 */
package jp.minodex.core.application;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.PList;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talsaren.pref.bousai.R;

import org.apache.http.conn.util.InetAddressUtils;

public class AppUtil {

	/**
	 * Charset loadTextAsset uses to decode asset bytes.
	 */
	private static final String DEFAULT_ENCORDING = "UTF-8";
	/**
	 * Chunk and buffer size of 8 KiB that loadText passes to readStream.
	 */
	private static final int DEFAULT_READ_LENGTH = 8 * 1024;

	private String assetPath;

	public AppUtil() {
	}

	// 言語IDを返却
	public static String get1stMediaLanguageId() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();

		// Any language not matched below falls back to "en". Chinese is split by country: zh_TW,
		// zh_HK and zh_MO give "zh-Hant", and every other zh locale, including plain zh, gives
		// "zh-Hans". The legacy Java code "in" maps to "id" and "fil" maps to "tl".
		String language_id = "en";
		if (language.equals("ja"))
			language_id = "ja";
		else if (language.equals("ko"))
			language_id = "ko";
		else if (language.equals("zh")) {
			if (country.equals("TW") || country.equals("HK") || country.equals("MO"))
				language_id = "zh-Hant";
			else
				language_id = "zh-Hans";
		}
		else if (language.equals("de"))
			language_id = "de";
		else if (language.equals("es"))
			language_id = "es";
		else if (language.equals("fil"))
			language_id = "tl";
		else if (language.equals("fr"))
			language_id = "fr";
		else if (language.equals("in"))
			language_id = "id";
		else if (language.equals("it"))
			language_id = "it";
		else if (language.equals("ne"))
			language_id = "ne";
		else if (language.equals("pt"))
			language_id = "pt";
		else if (language.equals("th"))
			language_id = "th";
		else if (language.equals("vi"))
			language_id = "vi";


		Log.e(getTag(), "get1stMediaLanguageId: " + language);
		return language_id;
	}

	/**
	 * True only when the default locale's language is Japanese; the result is a boxed Boolean.
	 */
	public static Boolean isJapanese() {
		return get1stMediaLanguageId().equals("ja");
	}

	/**
	 * 曜日配列をcontextに対し言語別に返却します。
	 */
	public static String[] getWeekList(Context context) {
		// Without a Context, English abbreviations are returned. Otherwise the seven localized
		// strings are joined with commas and split again, so a translation containing a comma
		// would yield more than seven entries.
		if (context == null)
			return "SUN,MON,TUE,WED,THU,FRI,SAT".split(",");

		return (
				context.getString(R.string.weeklist_sunday) + "," +
						context.getString(R.string.weeklist_monday) + "," +
						context.getString(R.string.weeklist_tuesday) + "," +
						context.getString(R.string.weeklist_wednesday) + "," +
						context.getString(R.string.weeklist_thursday) + "," +
						context.getString(R.string.weeklist_friday) + "," +
						context.getString(R.string.weeklist_saturday)
		).split(",");
	}

	// Google検索を実行する場合の言語IDを返却
	public static String getGoogleWebSiteLanguage() {
		// Only Japanese, Korean and the two Chinese scripts get their own code; every other ID,
		// such as "de" or "fr", becomes "en".
		String language_id = get1stMediaLanguageId();
		if (language_id.startsWith("ja"))
			return "ja";
		if (language_id.startsWith("ko"))
			return "ko";
		if (language_id.startsWith("zh-Hans"))
			return "zh-CN";
		if (language_id.startsWith("zh-Hant"))
			return "zh-TW";
		return "en";
	}

	// デフォルトの言語IDを返却
	public static String getDefaultLanguage() {
		return get1stMediaLanguageId();
	}

	// システムのロケールIDを返却
	public static Locale getAppLocale() {
		// Uses the same four-way mapping as getGoogleWebSiteLanguage but returns Locale constants;
		// unsupported languages fall back to Locale.ENGLISH.
		String locale = get1stMediaLanguageId();
		if (locale.startsWith("ja"))
			return Locale.JAPANESE;
		if (locale.startsWith("ko"))
			return Locale.KOREAN;
		if (locale.startsWith("zh-Hans"))
			return Locale.SIMPLIFIED_CHINESE;
		if (locale.startsWith("zh-Hant"))
			return Locale.TRADITIONAL_CHINESE;
		return Locale.ENGLISH;
	}

	public static boolean canConnectNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the result is false; otherwise it is the active network's
		// connected state.
		if (cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}

	public static final String getTag() {
		// Takes frame 3 of the current thread's stack and formats it as
		// SimpleClassName.method:line for log tags. The fixed index assumes a set number of frames
		// between getStackTrace and the caller, so calling this through another helper shifts
		// which frame is reported.
		final StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		final String className = ste.getClassName();
		return className.substring(className.lastIndexOf(".") + 1) + "." + ste.getMethodName() + ":" + ste.getLineNumber();
	}

	/**
	 * Hashes the platform-default-charset bytes of text and returns 32 lowercase hex digits;
	 * returns "" if MD5 is unavailable.
	 */
	public static String MD5(final String text) {

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops negative bytes from sign-extending, so byte -1 gives
				// "ff" rather than "ffffffff"; the padding loop turns 0x0A into "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Chains MD5 1382 times in total, once before the loop and 1381 times inside it, each round
	 * hashing the previous hex string.
	 */
	public static String MD5000(final String text) {
		String temp = text;
		temp = MD5(temp);
		for (int i = 1; i < 1382; i++) {
			temp = MD5(temp);
		}
		return temp;
	}

	// assetURLを言語に合わせ対象を返却する
	public static String i18nAssetURL(String url, Context context) {
		// アセットが存在する場合のみ、修正したURLを返却
		AssetManager assetManager = context.getAssets();

		final String language_id = AppUtil.getDefaultLanguage();
		boolean result = true;


		Pattern pt = Pattern.compile("file:///android_asset");
		Matcher m = pt.matcher(url);

		String resultUrl = m.replaceFirst("file:///android_asset/" + language_id);
		String resultPath = m.replaceFirst(language_id);

		// Opening the asset only probes whether it exists. Any exception means there is no
		// localized copy, and the original url is returned unchanged.
		try {
			assetManager.open(resultPath);
		} catch (Exception ee) {
			result = false;
		}
		if (result)
			return resultUrl;

		return url;
	}

	// assetPathを言語に合わせ対象を返却する
	public static String i18nAssetPath(String path, Context context) {
		// アセットが存在する場合のみ、修正したパスを返却
		AssetManager assetManager = context.getAssets();

		final String language_id = AppUtil.getDefaultLanguage();
		boolean result = true;
		// For example, path "data/list.plist" with language "ko" probes "ko/data/list.plist"; if
		// that cannot be opened, the unprefixed path is returned.
		String replacePath = language_id + "/" + path;

		try {
			assetManager.open(replacePath);
		} catch (Exception ee) {
			result = false;
		}
		if (result)
			return replacePath;
		return path;
	}

	/**
	 * Reads in to end of stream, bufSize bytes at a time, and returns all the bytes. bufSize must
	 * be positive, because BufferedInputStream rejects a zero or negative size.
	 */
	public static final byte[] readStream(InputStream in, int bufSize)
			throws IOException {
		byte[] ret = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[bufSize];
		int numRead;
		BufferedInputStream reader = new BufferedInputStream(in, bufSize);

		try {
			while ((numRead = reader.read(buffer, 0, bufSize)) > 0)
				bytes.write(buffer, 0, numRead);
			ret = bytes.toByteArray();
		} finally {
			// Closing the buffered reader also closes in, so callers must not reuse the stream.
			// Errors during cleanup are swallowed, while read errors still propagate after
			// cleanup.
			try {
				bytes.reset();
				reader.close();
			} catch (Exception ex) {
			}
		}

		return ret;
	}

	/**
	 * ストリームからテキストファイルを読み込んで文字列に格納
	 *
	 * @param in	ストリーム
	 * @param encoding 文字コード
	 * @return ファイルの内容
	 * @throws IOException
	 */
	public static final String loadText(InputStream in, String encoding)
			throws IOException {
		// Decoding starts only after the whole stream is read, so a multi-byte character split
		// across chunk boundaries still decodes correctly.
		return new String(readStream(in, DEFAULT_READ_LENGTH), encoding);
	}

	/**
	 * Assets ファイルからテキストファイルを読み込んで文字列に格納
	 * @param assetName	アセット名
	 * @param context   -> default language
	 * @return ファイルの内容
	 * @throws IOException
	 */
	public static final String loadTextAsset(String assetName, Context context)
			throws IOException {
		AssetManager assetManager = context.getAssets();
		final String language_id = AppUtil.getDefaultLanguage();
		// The language folder is tried first, e.g. "ja/terms.txt" and then "terms.txt". Any
		// exception there, not only a missing file, triggers the fallback, and an IOException from
		// the fallback reaches the caller.
		try {
			InputStream in = assetManager.open(language_id + "/" + assetName);
			return AppUtil.loadText(in, DEFAULT_ENCORDING);
		}
		catch(Exception e) {
			InputStream in = assetManager.open(assetName);
			return AppUtil.loadText(in, DEFAULT_ENCORDING);
		}
	}

	public static void setImageButtonEnabled(Context ctxt, boolean isEnabled, ImageButton item, int iconResId) {
		item.setEnabled(isEnabled);
		Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
		// A disabled button shows a lightened copy of the icon instead of a separate resource; the
		// drawable is reloaded from resources on every call.
		Drawable icon = isEnabled ? originalIcon : convertDrawableToGrayScale(ctxt, originalIcon);
		item.setImageDrawable(icon);
	}

	public static Drawable convertDrawableToGrayScale(Context ctxt, Drawable drawable) {
		if (drawable == null)
			return null;
		// mutate gives this drawable its own state, so the color filter does not tint other users
		// of the same resource. The SCREEN blend with the 50% white color lightens the icon rather
		// than removing its color.
		Drawable res = drawable.mutate();
		res.setColorFilter(ctxt.getResources().getColor(R.color.alpha_50_white), PorterDuff.Mode.SCREEN);
		return res;
	}

	public static int getPixelByDp(Resources resource, int dp) {
		// The cast truncates the float result, so 1 dp at density 1.5 gives 1 px, not 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resource.getDisplayMetrics());
	}

	public static String isLocationEnabled(Context context) {
		// Returns the raw comma-separated provider list from secure settings, not a boolean;
		// callers must interpret an empty or null value themselves.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	}

	public static void gaiSend(Context context, String classname) {
		// Logging is silently skipped until AppConfig holds the main application. Otherwise a
		// screen_view event is sent with classname as the screen name and the fixed screen class
		// "Android".
		if (AppConfig.getInstance().getMainApplication() == null)
			return;
		FirebaseAnalytics firebaseAnalytics = AppConfig.getInstance().getMainApplication().getTracker();
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, classname);
		bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Android");
		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
	}

	public static String getLocalIpv4Address() {
		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order, or null
			// when there is none or the interfaces cannot be listed.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("getLocalIpv4Address", ex.toString());
		}
		return null;
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi against the 160 dpi baseline without rounding, so 10 dp at 480 dpi
		// gives 30.0 px; convertPixelsToDp divides by the same factor.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	public static Point displaySize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static String parseEntryDate(String date) {
		// Appends the "(JST)" label to the converted time; a parse failure yields just "(JST)"
		// because GMT2JST returns an empty string.
		return String.format("%s(%s)", GMT2JST(date), "JST");
	}

	public static String GMT2JST(String date) {
		// The input must match the literal-Z pattern exactly and is read as GMT. The output drops
		// the T and Z and is rendered in Asia/Tokyo, nine hours ahead, so 15:00:00 UTC becomes
		// 00:00:00 on the following day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		try {
			Date date_base = sdf.parse(date);
			SimpleDateFormat jp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			jp.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
			return jp.format(date_base);
		} catch (ParseException e) {
			Log.e(AppUtil.getTag(), "Exception occured.", e);
			return "";
		}
	}

	public static String JST2GMT(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The same Z-suffixed pattern is parsed as Tokyo time and re-emitted in GMT, so 09:00:00
		// becomes 00:00:00 on the same day. The trailing Z in the input is only a literal and does
		// not mark UTC here.
		format.setTimeZone(java.util.TimeZone.getTimeZone("JST"));
		try {
			Date date_base = format.parse(date);
			Date date_converted = new Date(date_base.getTime());
			SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
			return gmt.format(date_converted);
		} catch (ParseException e) {
			Log.e(AppUtil.getTag(), "Exception occured.", e);
			return "";
		}
	}

	public static String getSanitizedString(String text) {
		String result = text;
		// Full-width ＞ maps to the same entity as ASCII >, so the original width cannot be
		// recovered later.
		result = result.replaceAll("(＞|>)", "&gt;");
		result = result.replaceAll("(＜|<)", "&lt;");
		result = result.replaceAll("(＆|&)", "&amp;");
		// A full-width space, and each CRLF, CR or LF, becomes one ASCII space. CRLF is listed
		// before CR and LF so that it collapses to one space rather than two.
		result = result.replaceAll("(　|\r\n|\r|\n)", " ");
		// NFKC runs last and folds the remaining full-width and compatibility characters, such as
		// full-width digits, into their standard forms.
		result = Normalizer.normalize(result, Normalizer.Form.NFKC);
		return result;
	}

	public static String getRestoredSymbolsString(String text) {
		String result = text;
		// Undoes only the three entity replacements; the spaces and NFKC changes made by
		// getSanitizedString are not reversed.
		result = result.replaceAll("&gt;", ">");
		result = result.replaceAll("&lt;", "<");
		result = result.replaceAll("&amp;", "&");
		return result;
	}

	public static String getMSTextTranslateLanguage() {
		String language = get1stMediaLanguageId();
		// Only Chinese needs remapping: "zh-Hans" becomes "zh-CN" and "zh-Hant" becomes "zh-TW".
		// Every other ID, such as "tl" or "id", is passed through as is.
		if (language.startsWith("zh")) {
			if (language.equals("zh-Hans")) {
				return "zh-CN";
			}
			return "zh-TW";
		}
		return language;
	}


	public static String i18nGetWeekday(Context context, String weekday) {
		// Expects a single-kanji Japanese weekday name. "土" and any unrecognised value both fall
		// through to the Saturday string, and a null weekday throws.
		if(weekday.equals("日")) {
			return context.getString(R.string.translate_weekday_sun);
		}
		else if(weekday.equals("月")) {
			return context.getString(R.string.translate_weekday_mon);
		}
		else if(weekday.equals("火")) {
			return context.getString(R.string.translate_weekday_tue);
		}
		else if(weekday.equals("水")) {
			return context.getString(R.string.translate_weekday_wed);
		}
		else if(weekday.equals("木")) {
			return context.getString(R.string.translate_weekday_thu);
		}
		else if(weekday.equals("金")) {
			return context.getString(R.string.translate_weekday_fri);
		}
		else {
			return context.getString(R.string.translate_weekday_sat);
		}
	}


	public static PList parsePlist(String filePath, Context context) throws Exception {
		Log.e(AppUtil.getTag(), filePath);
		PListXMLHandler handler = new PListXMLHandler();
		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(handler);
		// Reads through the main activity's AssetManager, so AppConfig must already hold the main
		// activity; the path is first localized by i18nAssetPath using context.
		parser.parse(AppConfig.getInstance().getMainActivity().getAssets().open(AppUtil.i18nAssetPath(filePath, context)));
		return ((PListXMLHandler) parser.getHandler()).getPlist();
	}

	/**
	 * 緯度の差分からメッシュコードを逆算する
	 * @param lastMesh
	 * @return 任意のメッシュ詳細度のメッシュコード
	 */
	public static String meshForLeftTopFromLeftBottom(String lastMesh) {
		// Needs at least eight characters: extra characters are ignored and non-digits throw
		// NumberFormatException. The digits are split 2-2-1-1-1-1.
		if (lastMesh == null || lastMesh.length() < 8)
			return null;

		Integer p0 = Integer.valueOf(lastMesh.substring(0, 2));
		Integer p1 = Integer.valueOf(lastMesh.substring(2, 4));
		Integer p2 = Integer.valueOf(lastMesh.substring(4, 5));
		Integer p3 = Integer.valueOf(lastMesh.substring(5, 6));
		Integer p4 = Integer.valueOf(lastMesh.substring(6, 7));
		Integer p5 = Integer.valueOf(lastMesh.substring(7, 8));
		String mesh;
		// Adds 6 to the seventh digit with a base-10 carry into the fifth digit, which carries at
		// 8 into the first pair. Example: for "53393599", p4 becomes 9+6=15, so p4 is 5 and p2 is
		// 4, giving "53394559".
		p4 += 6;
		if (p4 > 9) {
			p4 -= 10;
			p2 += 1;
		}
		if (p2 > 7) {
			p2 -= 8;
			p0 += 1;
		}
		mesh = String.format(Locale.US, "%d%d%d%d%d%d", p0, p1, p2, p3, p4, p5);
		return mesh;
	}

	/**
	 * 経度の差分からメッシュコードを逆算する
	 * @param lastMesh
	 * @return 任意のメッシュ詳細度のメッシュコード
	 */
	public static String meshForRightTopFromLeftTop(String lastMesh) {
		// Uses the same length check and digit split as meshForLeftTopFromLeftBottom.
		if (lastMesh == null || lastMesh.length() < 8)
			return null;

		Integer p0 = Integer.valueOf(lastMesh.substring(0, 2));
		Integer p1 = Integer.valueOf(lastMesh.substring(2, 4));
		Integer p2 = Integer.valueOf(lastMesh.substring(4, 5));
		Integer p3 = Integer.valueOf(lastMesh.substring(5, 6));
		Integer p4 = Integer.valueOf(lastMesh.substring(6, 7));
		Integer p5 = Integer.valueOf(lastMesh.substring(7, 8));
		String mesh;

		// Adds 5 to the eighth digit with a base-10 carry into the sixth digit, which carries at 8
		// into the second pair. Example: for "53393599", p5 becomes 14, so p5 is 4 and p3 is 6,
		// giving "53393694".
		p5 += 5;
		if (p5 > 9) {
			p5 -= 10;
			p3 += 1;
		}
		if (p3 > 7) {
			p3 -= 8;
			p1 += 1;
		}
		mesh = String.format(Locale.US, "%d%d%d%d%d%d", p0, p1, p2, p3, p4, p5);
		return mesh;
	}

	/**
	 * 横軸の差分からメッシュコードを逆算する
	 * @param lastMesh
	 * @return 任意のメッシュ詳細度のメッシュコード
	 */
	public static String meshForRightBottomFromLeftBottom(String lastMesh) { return meshForRightTopFromLeftTop(lastMesh); }


	/**
	 * メッシュコードから緯度経度を逆算する
	 * @param mesh 任意のメッシュコード
	 * @return LatLng緯度経度の座標
	 */
	public static LatLng coordinateByMesh(String mesh) {
		// Null or short input returns (0, 0) rather than null.
		if (mesh == null || mesh.length() < 8)
			return new LatLng(0, 0);

		Integer p0 = Integer.valueOf(mesh.substring(0, 2));
		Integer p1 = Integer.valueOf(mesh.substring(2, 4));
		Integer p2 = Integer.valueOf(mesh.substring(4, 5));
		Integer p3 = Integer.valueOf(mesh.substring(5, 6));
		Integer p4 = Integer.valueOf(mesh.substring(6, 7));
		Integer p5 = Integer.valueOf(mesh.substring(7, 8));
		// For latitude, the first pair divided by 1.5 gives whole degrees, the fifth digit adds
		// 5-minute steps and the seventh adds 30-second steps. Longitude is 100 plus the second
		// pair, with 7.5-minute and 45-second steps. Example: "53393599" gives about 35.6583,
		// 139.7375. No half-step is added, so the point is the minimum-latitude, minimum-longitude
		// corner.
		Double latitude = p0 / 1.5 + p2 * 5.0 / 100 / 60 * 100 + p4 * 30.0 / 10000 / 3600 * 10000;
		Double longitude = 100 + p1 + p3 * 7.5 / 100 / 60 * 100 + p5 * 45.0 / 10000 / 3600 * 10000;
		return new LatLng(latitude, longitude);
	}

	/**
	 * 座標が範囲内か判定
	 * @param coordinate 現在の座標
	 * @param coordinates 範囲の座標
	 * @return bool
	 */
	public static boolean coordinateInCoordinates(LatLng coordinate, List<LatLng> coordinates) {

		// Tests against the axis-aligned bounding box of all points, not the polygon they outline,
		// so a point in a concave gap still counts as inside. An empty list makes build throw
		// IllegalStateException.
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		for (LatLng point : coordinates) {
			boundsBuilder.include(point);
		}
		LatLngBounds bounds = boundsBuilder.build();
		return bounds.contains(coordinate);
	}
}
