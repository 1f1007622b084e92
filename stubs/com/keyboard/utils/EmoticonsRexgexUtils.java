// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: turns each emoticon text ("[...]") in a string into an image span over the same
// characters of the caller's Spannable, with the images of the emoticon sets in DBHelper.
package com.keyboard.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.keyboard.bean.EmoticonBean;
import com.keyboard.bean.EmoticonSetBean;
import com.keyboard.db.DBHelper;
import com.keyboard.utils.imageloader.ImageBase;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonsRexgexUtils {

	private static final Pattern EMOTICON = Pattern.compile("\\[[^\\[\\]]+\\]");

	/** Emoticon text to image uri, read from the database of the application it was read for. */
	private static HashMap<String, String> sIconUris = new HashMap<String, String>();
	private static Context sIconUrisOwner;

	/**
	 * Sets the spans on spannable, whose characters are those of content. A width or height that is
	 * not positive (WRAP_CONTENT) takes the text size of tv.
	 */
	public static void setTextFace(Context context, TextView tv, String content, Spannable spannable,
			int width, int height) {
		if (content == null || spannable == null) {
			return;
		}
		HashMap<String, String> iconUris = getIconUris(context);
		int size = (int) tv.getTextSize();
		Matcher matcher = EMOTICON.matcher(content);
		while (matcher.find()) {
			String uri = iconUris.get(matcher.group());
			if (uri == null || matcher.end() > spannable.length()) {
				continue;
			}
			Bitmap bitmap = ImageBase.getBitmap(context, uri);
			if (bitmap == null) {
				continue;
			}
			Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
			drawable.setBounds(0, 0, width > 0 ? width : size, height > 0 ? height : size);
			spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/** Read again for another application, and while empty (the database may be filled later). */
	private static synchronized HashMap<String, String> getIconUris(Context context) {
		Context app = context.getApplicationContext();
		if (sIconUrisOwner != app || sIconUris.isEmpty()) {
			HashMap<String, String> iconUris = new HashMap<String, String>();
			DBHelper dbHelper = new DBHelper(context);
			for (EmoticonSetBean set : dbHelper.queryAllEmoticonSet()) {
				for (EmoticonBean bean : set.getEmoticonList()) {
					iconUris.put(bean.getContent(), bean.getIconUri());
				}
			}
			dbHelper.cleanup();
			sIconUris = iconUris;
			sIconUrisOwner = app;
		}
		return sIconUris;
	}
}
