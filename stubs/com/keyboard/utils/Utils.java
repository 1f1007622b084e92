// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: remembers in the app's preferences whether the emoticon database has been filled.
package com.keyboard.utils;

import android.content.Context;

public class Utils {

	private static final String PREFS = "emoticons_keyboard";
	private static final String KEY_INIT_DB = "is_init_db";

	public static boolean isInitDb(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_INIT_DB, false);
	}

	public static void setIsInitDb(Context context, boolean isInitDb) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_INIT_DB, isInitDb).commit();
	}
}
