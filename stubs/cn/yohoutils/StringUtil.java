/*
 * Small replacement for the maker's utility library (cn.yohoutils), which can't be had.
 * Written from the app's callers: only the members they call.
 */
package cn.yohoutils;

public class StringUtil {

	/** True for null or "" (callers test the text "null" on their own). */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static int valueOfInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static float valueOfFloat(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long valueOfLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
