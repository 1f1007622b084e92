// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: the uri schemes of emoticon images (a file under assets/ or a drawable resource by name)
// and the decoding of an assets uri, kept once decoded (the app stores only those).
package com.keyboard.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ImageBase {

	public enum Scheme {
		ASSETS("assets://"), DRAWABLE("drawable://");

		private final String mPrefix;

		Scheme(String prefix) {
			mPrefix = prefix;
		}

		public String toUri(String path) {
			return mPrefix + path;
		}
	}

	private static final HashMap<String, Bitmap> sBitmaps = new HashMap<String, Bitmap>();

	/** The image an assets uri names, or null when it can't be read. */
	public static synchronized Bitmap getBitmap(Context context, String uri) {
		if (uri == null) {
			return null;
		}
		Bitmap bitmap = sBitmaps.get(uri);
		if (bitmap != null) {
			return bitmap;
		}
		String assets = Scheme.ASSETS.toUri("");
		if (uri.startsWith(assets)) {
			try {
				InputStream in = context.getAssets().open(uri.substring(assets.length()));
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				return null;
			}
		}
		if (bitmap != null) {
			sBitmaps.put(uri, bitmap);
		}
		return bitmap;
	}
}
