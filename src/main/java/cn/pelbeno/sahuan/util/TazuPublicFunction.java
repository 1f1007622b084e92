/*
 * Static helpers only; there is no instance state. They read and write shared fields: getUserAgent
 * rewrites TazuApplication.USER_AGENT and LANGUAGE_COUNTRY, the consult link fills
 * TazuApplication.mHashMap, and city and location come from ConfigManager. getIntentByPushInfo
 * turns a link type and value into an Intent, using getLinkObject and getLinkValue to read either
 * plain or JSON values.
 */
package cn.pelbeno.sahuan.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.icu.text.Transliterator;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.ConnectionChangeReceiver;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.model.LocalInfo;
import cn.pelbeno.sahuan.ui.ConsultActivity;
import cn.pelbeno.sahuan.ui.LiveDetailActivity;
import cn.pelbeno.sahuan.ui.LiveListActivity;
import cn.pelbeno.sahuan.ui.MessageListActivity;
import cn.pelbeno.sahuan.ui.OrderDetaiActivity;
import cn.pelbeno.sahuan.ui.PayTravelActivity;
import cn.pelbeno.sahuan.ui.PublishTravelActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import cn.pelbeno.sahuan.ui.TravelPublishActivity;
import cn.pelbeno.sahuan.ui.TravelTypeSelectActivity;
import cn.pelbeno.sahuan.ui.UrlActivity;
import cn.pelbeno.sahuan.ui.UserPageActivity;
import cn.yohoutils.FileUtil;
import cn.yohoutils.SafetyUtil;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: the link router, the User-Agent, times, coloured text, phone
 * calls and photo files.
 */
public class TazuPublicFunction {

	// ---- Link types --------------------------------------------------------------------------
	// Home cards ("recomms" type), the boot ad, push payloads (type|t, val|v|url), QR and link
	// look-ups (common/qr), message links (linkType, value) and "ylx:{type,data}" links on
	// captain pages all name a screen with one of these types and a value.
	// getIntentByPushInfo below is the one table from type to screen; the server stand-in uses
	// the same constants. A value is plain text or a JSON object (ylx links pass their "data").

	/** A user's page. Value: the uid, or a user object with "uid" or "id". */
	public static final String SWITCH_SPACE = "space";
	/** A web page in the app. Value: the url, or an object with "url". */
	public static final String SWITCH_LINK = "link";
	/** An activity's page. Value: the activity id, or an object with "activity_id" or "id". */
	public static final String SWITCH_TRAVEL = "travel";
	/** A live. Value: the live_info_id, or a live object (live_info_id, activity_id, sku, ...). */
	public static final String SWITCH_LIVE_DETAIL = "live";
	/** An order's details. Value: the order id, or an object with "order_id" or "id". */
	public static final String SWITCH_ORDER = "order";
	/** A custom-trip request for a captain. Value: the request object (uid, nickname, ...). */
	public static final String SWITCH_CONSULT = "consult";
	/** The user's messages. Value: none. */
	public static final String SWITCH_MESSAGE = "message";
	/** The list of all lives (LiveListActivity with no user or keyword). Value: none. */
	public static final String SWITCH_LIVE_LIST = "livelist";
	/** Creating a live (TravelPublishActivity in its default mode). Value: none. */
	public static final String SWITCH_PUBLISH_LIVE = "newlive";
	/** The crowdfunding types to publish a request with (web/donation). Value: none. */
	public static final String SWITCH_DONATION = "donation";
	/** Publishing a "chelicopter" post (web/chelicopter). Value: none. */
	public static final String SWITCH_CHELICOPTER = "chelicopter";
	/** Paying an existing order (PayTravelActivity from type 4). Value: the order id, or an object with "order_id". */
	public static final String SWITCH_PAY = "pay";

	/**
	 * The screen a link type and value open, or null for an unknown type.
	 */
	public static Intent getIntentByPushInfo(Context context, String type, String value) {
		// Every check puts the constant first, so a null type matches nothing and the method
		// returns null.
		Intent intent = null;
		if (SWITCH_SPACE.equals(type)) {
			intent = new Intent(context, UserPageActivity.class);
			// "123" is passed as "123"; {"uid":"","id":"77"} gives "77" through the id fallback.
			intent.putExtra("UserID", getLinkValue(value, "uid"));
		} else if (SWITCH_LINK.equals(type)) {
			intent = new Intent(context, UrlActivity.class);
			intent.putExtra("url", getLinkValue(value, "url"));
		} else if (SWITCH_TRAVEL.equals(type)) {
			intent = new Intent(context, TravelDetailActivity.class);
			intent.putExtra("travelID", getLinkValue(value, "activity_id"));
		} else if (SWITCH_LIVE_DETAIL.equals(type)) {
			// A JSON value builds the whole LivingInfo. A plain id builds it from null JSON and
			// then sets only the live id.
			JSONObject jo = getLinkObject(value);
			LivingInfo info = new LivingInfo(jo);
			if (jo == null) {
				info.setLiveID(value);
			}
			intent = new Intent(context, LiveDetailActivity.class);
			intent.putExtra("liveInfo", info);
		} else if (SWITCH_ORDER.equals(type)) {
			intent = new Intent(context, OrderDetaiActivity.class);
			intent.putExtra("orderCode", getLinkValue(value, "order_id"));
		} else if (SWITCH_CONSULT.equals(type)) {
			// ConsultActivity takes its request from the shared map; without one it says so and closes.
			JSONObject jo = getLinkObject(value);
			if (jo != null) {
				TazuApplication.mHashMap.put("json", jo);
			}
			intent = new Intent(context, ConsultActivity.class);
		} else if (SWITCH_MESSAGE.equals(type)) {
			intent = new Intent(context, MessageListActivity.class);
		} else if (SWITCH_LIVE_LIST.equals(type)) {
			intent = new Intent(context, LiveListActivity.class);
		} else if (SWITCH_PUBLISH_LIVE.equals(type)) {
			intent = new Intent(context, TravelPublishActivity.class);
		} else if (SWITCH_DONATION.equals(type)) {
			intent = new Intent(context, TravelTypeSelectActivity.class);
		} else if (SWITCH_CHELICOPTER.equals(type)) {
			intent = new Intent(context, PublishTravelActivity.class);
		} else if (SWITCH_PAY.equals(type)) {
			intent = new Intent(context, PayTravelActivity.class);
			intent.putExtra("from", 4);
			intent.putExtra("orderCode", getLinkValue(value, "order_id"));
		}
		// Only a known type gets the flag; null passes straight through.
		if (intent != null) {
			// Callers start it from the application context or a notification.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	private static JSONObject getLinkObject(String value) {
		// Only text that starts with "{" after trimming is parsed. Arrays, numbers and text that
		// fails to parse all come back as null, so callers treat them as plain values.
		if (value == null || !value.trim().startsWith("{")) {
			return null;
		}
		try {
			return new JSONObject(value);
		} catch (JSONException e) {
			return null;
		}
	}

	/** A plain value as it is; from an object, its key, else its "id". */
	private static String getLinkValue(String value, String key) {
		JSONObject jo = getLinkObject(value);
		if (jo == null) {
			return value;
		}
		// optString gives "" for a missing key, so the fallback to "id" also covers keys that are
		// present but empty; the result can be "" when neither has text.
		String v = jo.optString(key);
		return StringUtil.isEmpty(v) ? jo.optString("id") : v;
	}

	// ---- User-Agent --------------------------------------------------------------------------
	// The app's requests carry TazuApplication.USER_AGENT: the system's agent followed by
	// "Sahuan/<version> lang/<language_COUNTRY>", then "city/<url-encoded chosen or located
	// city>" and "loc/<longitude>,<latitude>" when known. The server reads the city from it.

	public static final String UA_APP = "Sahuan";
	/**
	 * Part names used in the User-Agent built below.
	 */
	public static final String UA_LANG = "lang";
	public static final String UA_CITY = "city";
	public static final String UA_LOCATION = "loc";

	/**
	 * Builds the User-Agent again (at start, after a location fix and after a city change) and
	 * keeps it in TazuApplication.USER_AGENT and the language in LANGUAGE_COUNTRY.
	 */
	public static String getUserAgent(Context context) {
		// Side effect: LANGUAGE_COUNTRY is refreshed on every call, for example to "zh_CN".
		Locale locale = Locale.getDefault();
		TazuApplication.LANGUAGE_COUNTRY = locale.getLanguage() + "_" + locale.getCountry();
		StringBuilder ua = new StringBuilder();
		// The platform's own agent; when it is missing, the string starts with the app part.
		String system = System.getProperty("http.agent");
		if (!StringUtil.isEmpty(system)) {
			ua.append(system).append(' ');
		}
		ua.append(UA_APP).append('/').append(SystemUtil.getAppVerInfo(context).mVerName);
		ua.append(' ').append(UA_LANG).append('/').append(TazuApplication.LANGUAGE_COUNTRY);
		String city = ConfigManager.getCurCity();
		if (!StringUtil.isEmpty(city)) {
			try {
				// URLEncoder uses form encoding, so a space becomes "+": "San Francisco" is sent
				// as "city/San+Francisco".
				ua.append(' ').append(UA_CITY).append('/').append(URLEncoder.encode(city, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 must exist on every Java platform, so this branch is not expected to run.
				e.printStackTrace();
			}
		}
		LocalInfo local = ConfigManager.mCurLocalInfo;
		// Both coordinates are needed; if either is empty, the loc part is left out entirely.
		if (local != null && !StringUtil.isEmpty(local.getLongitude())
				&& !StringUtil.isEmpty(local.getLatitude())) {
			ua.append(' ').append(UA_LOCATION).append('/').append(local.getLongitude())
					.append(',').append(local.getLatitude());
		}
		TazuApplication.USER_AGENT = ua.toString();
		return TazuApplication.USER_AGENT;
	}

	/**
	 * The same facts as JSON text, for web pages (SahuanJs.getUserAgent).
	 */
	public static String getUserAgentJson(Context context) {
		JSONObject jo = new JSONObject();
		try {
			// Called first because it also refreshes LANGUAGE_COUNTRY, which "lang" reads two
			// lines later.
			jo.put("ua", getUserAgent(context));
			jo.put("version", SystemUtil.getAppVerInfo(context).mVerName);
			jo.put("lang", TazuApplication.LANGUAGE_COUNTRY);
			jo.put("city", ConfigManager.getCurCity());
			LocalInfo local = ConfigManager.mCurLocalInfo;
			// Unlike the User-Agent, the coordinates are added here whatever their values are.
			if (local != null) {
				jo.put("longitude", local.getLongitude());
				jo.put("latitude", local.getLatitude());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	/**
	 * Asks the system each time, while NetworkManager reads the stored ConfigManager.NetState.
	 */
	public static ConnectionChangeReceiver.NETWORK_STATE getNetType(Context context) {
		return ConnectionChangeReceiver.getNetState(context);
	}

	// ---- Times -------------------------------------------------------------------------------

	/** The time text in the pattern as milliseconds; 0 when it doesn't parse. */
	public static long getMillisByStringTime(String pattern, String time) {
		try {
			// Locale.CHINA fixes the names of months and days whatever the device language; the
			// time zone is still the device's. Text that does not match the pattern throws
			// ParseException and gives 0.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String getTimeByMillis(String pattern, long millis) {
		// DateFormat.format(Object) takes the Long as milliseconds since the epoch.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(millis);
	}

	public static String getTimeByMillis(long millis) {
		return getTimeByMillis("yyyy-MM-dd HH:mm", millis);
	}

	/** How long ago, e.g. "5分钟前"; the date once it is a week or more. */
	public static String getPublishTimeByMillis(long millis) {
		// Integer division rounds down: 119 minutes shows as 1 hour, and 4620 minutes, that is 3
		// days and 5 hours, as 3 days. A time in the future gives a negative count and lands in
		// the first branch.
		long minutes = (System.currentTimeMillis() - millis) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return (minutes / 60) + "小时前";
		} else if (minutes < 7 * 24 * 60) {
			return (minutes / (24 * 60)) + "天前";
		}
		return getTimeByMillis("yyyy-MM-dd", millis);
	}

	// ---- Text --------------------------------------------------------------------------------

	/**
	 * The text with start..end in the colour and, when textSize > 0, that size in dp. Null when
	 * the range doesn't fit the text.
	 */
	public static SpannableStringBuilder getMultiColor(String text, int start, int end, int color,
			int textSize) {
		// Adds the colour to the builder that getMultiSize made, over the same range.
		SpannableStringBuilder style = getMultiSize(text, start, end, textSize);
		if (style != null) {
			style.setSpan(new ForegroundColorSpan(color), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return style;
	}

	/** The text with start..end in the size in dp (none when size is 0); null as above. */
	public static SpannableStringBuilder getMultiSize(String text, int start, int end, int size) {
		// For "abc", the range 1..3 is accepted, while 2..2 (empty) or 1..4 (past the end) give
		// null.
		if (text == null || start < 0 || end > text.length() || start >= end) {
			return null;
		}
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		if (size > 0) {
			// The true argument makes the size count in dp rather than pixels.
			style.setSpan(new AbsoluteSizeSpan(size, true), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return style;
	}

	public static void setTextViewMultiColor(TextView textView, String text, int start, int end,
			int color) {
		SpannableStringBuilder style = getMultiColor(text, start, end, color, 0);
		if (style != null) {
			textView.setText(style);
		} else {
			// A range that does not fit falls back to the text without styling.
			textView.setText(text);
		}
	}

	/** Chinese characters as pinyin without spaces ("北京" → "beijing"); never null. */
	public static String getPinYinStr(String chinese) {
		if (chinese == null) {
			return "";
		}
		// android.icu exists from API 24. "Han-Latin" gives pinyin with tone marks and
		// "Latin-ASCII" strips them: "北京" becomes "běi jīng", then "bei jing", then "beijing" once
		// the spaces are removed.
		String pinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(chinese);
		return pinyin.replace(" ", "");
	}

	/** Opens the dialler with the number. */
	public static void call(Context context, String phone) {
		SystemUtil.call(context, phone);
	}

	// ---- Photo files -------------------------------------------------------------------------

	/** Downloads the url to the local file (on the calling thread). */
	public static void downLoadImage(String url, String localPath) {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			in = connection.getInputStream();
			File file = new File(localPath);
			// Creates any missing folders before the file is opened.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks; read returns -1 at the end of the stream.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the streams and drops the connection on both success and failure; close
			// ignores nulls left by an early failure.
			close(in);
			close(out);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Lets the gallery find a saved photo. */
	public static void scanPhotos(String path, Context context) {
		// Asks the media scanner to index this one file.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}

	public static void saveBitmapToLocal(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return;
		}
		OutputStream out = null;
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			// Quality 100 keeps the most detail; JPEG has no transparency.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/**
	 * A copy of the photo for upload: about 1000 px wide, turned upright, JPEG at quality 70,
	 * under ConfigManager.IMG_PATH named by the MD5 of its path. Returns its path.
	 */
	public static String zoomPhoto2Local(String filePath) {
		if (StringUtil.isEmpty(filePath))
			return null;

		// The same source path always maps to the same name, and FileOutputStream truncates, so a
		// later call writes over the earlier copy.
		String md5Name = SafetyUtil.encryptStringToMd5(filePath, "32");
		File f = FileUtil.createFile(ConfigManager.IMG_PATH + md5Name + ".jpg");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// The bounds-only pass fills outWidth without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		int baseWidth = 1000;
		if (opts.outWidth > baseWidth) {
			// A 3000 px width gives 3, and 3000/3 = 1000 stays; 1900 gives 1, but 1900 is at least
			// 1500, so it becomes 2, about 950 px. The decoder may round the factor down to a
			// power of two, so 3 can act as 2.
			opts.inSampleSize = opts.outWidth / baseWidth;
			if (opts.outWidth / opts.inSampleSize >= baseWidth * 1.5) {
				opts.inSampleSize++;
			}
		}
		opts.inJustDecodeBounds = false;
		Bitmap storedBitmap = BitmapFactory.decodeFile(filePath, opts);
		// The photo is turned upright after decoding, because the decoder ignores the EXIF
		// orientation.
		storedBitmap = rotateImageView(getImageDegree(filePath), storedBitmap);
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			storedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
		return f.getAbsolutePath();
	}

	/** How far the photo is turned according to its EXIF data: 0, 90, 180 or 270. */
	public static int getImageDegree(String path) {
		try {
			// A missing tag reads as ORIENTATION_NORMAL; mirrored orientations fall to the default
			// and count as 0.
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			// An unreadable file counts as not turned.
			return 0;
		}
	}

	/** The bitmap turned by the degrees. */
	public static Bitmap rotateImageView(int degree, Bitmap bitmap) {
		if (degree == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Returns a new bitmap, with width and height swapped for 90 and 270 degrees; filtering
		// smooths the resampling.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Errors on close are printed rather than thrown, so a finally block goes on to close the next
	 * resource.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
