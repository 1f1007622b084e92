/*
 * Small replacement for the maker's utility library (cn.yohoutils), which can't be had.
 * Written from the app's callers: logs to android.util.Log while debug output is on.
 */
package cn.yohoutils;

import android.util.Log;

public class Logger {

	private static boolean sIsDebug = true;

	public static void setIsDebug(boolean isDebug) {
		sIsDebug = isDebug;
	}

	public static void d(String tag, String msg) {
		if (sIsDebug) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (sIsDebug) Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (sIsDebug) Log.e(tag, String.valueOf(msg));
	}
}
