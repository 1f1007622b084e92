/*
 * Small replacement for the maker's utility library (cn.yohoutils), which can't be had.
 * Written from the app's callers: an MD5 digest in hex, used for file names.
 */
package cn.yohoutils;

import java.security.MessageDigest;

public class SafetyUtil {

	/** bits "32" gives the 32-char lower-case hex MD5, "16" its middle 16 chars. */
	public static String encryptStringToMd5(String text, String bits) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return "16".equals(bits) ? sb.substring(8, 24) : sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
