/*
 * Loads the emoji list from the face_map asset, turns bracketed tags in text into inline bitmaps,
 * and builds paged data and database sets for emoji keyboards. getFileText must run first: it
 * fills emojiMap (tag to scaled bitmap), emojis (entries in file order) and emojiLists (pages).
 * getExpressionString only replaces tags found in emojiMap. Bitmaps take the emojiSize current at
 * load time, and getInstance recomputes that size from screen width on each call. The static
 * methods parse the same lines into EmoticonBean sets, store them in a database on a background
 * thread, and read them back into keyboard builders.
 */
package cn.pelbeno.sahuan.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.ChatEmojiInfo;
import cn.pelbeno.sahuan.widget.EmojiImageSpan;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;

import com.keyboard.bean.EmoticonBean;
import com.keyboard.bean.EmoticonSetBean;
import com.keyboard.db.DBHelper;
import com.keyboard.utils.EmoticonsKeyboardBuilder;
import com.keyboard.utils.Utils;
import com.keyboard.utils.imageloader.ImageBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {
	private static ExpressionUtil mInstance;
	/**
	 * This is the number of real emojis per page; getData adds a delete entry after them, so each
	 * page holds PAGE_SIZE + 1 items.
	 */
	private final int PAGE_SIZE = 20;
	private HashMap<String, Bitmap> emojiMap = new HashMap<String, Bitmap>();
	private List<ChatEmojiInfo> emojis = new ArrayList<ChatEmojiInfo>();
	public List<List<ChatEmojiInfo>> emojiLists = new ArrayList<List<ChatEmojiInfo>>();
	/**
	 * Static so that the static getInstance can set it before the instance exists.
	 */
	private static int emojiSize;

	/** 单例 */
	private ExpressionUtil() {

	}

	public static ExpressionUtil getInstance() {
		// For example, a 1080-pixel-wide screen falls in 1000..1399 and gives 45, and anything
		// below 700 gives 30.
		int w = TazuApplication.SCREEN_W;
		if (w >= 1400) {
			emojiSize = 65;
		} else if (w >= 1000 && w < 1400) {
			emojiSize = 45;
		} else if (w >= 700 && w < 1000) {
			emojiSize = 40;
		} else {
			emojiSize = 30;
		}

		if (mInstance == null)
			mInstance = new ExpressionUtil();
		return mInstance;
	}

	/**
	 * Wraps the plain text and delegates, so emoji tags in it become image spans.
	 */
	public SpannableString getExpressionString(Context context, String str) {
		return getExpressionString(context, new SpannableString(str));
	}

	public SpannableString getExpressionString(Context context,
			SpannableString str) {
		// Null input returns null; otherwise the same object that was passed in is changed and
		// returned.
		if (null == str) {
			return null;
		}
		// Matches a '[', one or more non-']' characters and a ']', so "a[x]b[y]" yields "[x]" and
		// "[y]".
		String regex = "(\\[[^\\]]+\\])";
		SpannableString spannableString = str;
		try {
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

			// Any failure while setting spans is swallowed, and the text comes back with the spans
			// set so far.
			dealExpression(context, spannableString, pattern, 0);
		} catch (Exception e) {
		}
		return spannableString;
	}

	/**
	 * Puts one image span, from the asset fileName, over the whole of spannableString. Returns
	 * null when the text is empty or the asset can't be opened or decoded.
	 */
	public SpannableStringBuilder addFace(Context context, String fileName,
			String spannableString) {
		Bitmap bitmap = null;
		SpannableStringBuilder ssb = null;
		if (!StringUtil.isEmpty(spannableString)) {
			AssetManager asm = context.getAssets();
			try {
				InputStream is = asm.open(fileName);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				// The image is scaled to a square of the current emojiSize.
				bitmap = Bitmap.createScaledBitmap(bitmap, emojiSize, emojiSize,
						true);
				ImageSpan imageSpan = new ImageSpan(context, bitmap,
						ImageSpan.ALIGN_BOTTOM);
				SpannableString spannable = new SpannableString(spannableString);
				spannable.setSpan(imageSpan, 0, spannableString.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb = new SpannableStringBuilder();
				ssb.append(spannable);
			}
		}
		return ssb;
	}

	private void dealExpression(Context context, SpannableString spannableString,
			Pattern patten, int start, boolean... bl) throws Exception {
		// Each match is looked up whole, brackets included, so only tags stored exactly as keys in
		// emojiMap get a span; others stay as text. Matches before start are skipped.
		Matcher matcher = patten.matcher(spannableString);

		while (matcher.find()) {
			String key = matcher.group();
			int matcherStart = matcher.start();
			if (matcher.start() < start)
				continue;
			Bitmap value = emojiMap.get(key);
			if (value == null)
				continue;
			setImageSpan(context, value, spannableString, matcherStart, key);
		}
	}

	private void setImageSpan(Context context, Bitmap bitmap,
			SpannableString spannableString, int matcherStart, String key) {
		EmojiImageSpan imageSpan = new EmojiImageSpan(context, bitmap, EmojiImageSpan.ALIGN_TEXT_CENTER);
		// The span covers the whole tag, so a 4-character tag found at 3 spans 3 to 7 and its
		// characters are drawn as the image.
		int endIndex = matcherStart + key.length();
		spannableString.setSpan(imageSpan, matcherStart, endIndex,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Calling this again appends another copy of the entries and pages, while map keys are just
	 * overwritten.
	 */
	public void getFileText(Context context) {

		List<String> data = getEmojiFile(context);

		
		ParseData(data, context);
	}

	/**
	 * Each line is "fileName,text", and text is the tag used as the map key. An IOException skips
	 * only that line. A line without a comma throws at parts[1], and the outer catch then stops
	 * all remaining lines.
	 */
	private void saveEmojisMap(Context context, List<String> data,
			HashMap<String, Bitmap> map, List<ChatEmojiInfo> chatEmojiList) {

		if (null == data) {
			return;
		}
		try {
			for (String text : data) {

				// Only the first two comma parts are used, and any further parts are ignored.
				String[] parts = text.split(",");

				String fileName = parts[0];

				try {
					InputStream inputstream = context.getResources().getAssets()
							.open(fileName);
					Bitmap bitmap = BitmapFactory.decodeStream(inputstream);

					bitmap = Bitmap.createScaledBitmap(bitmap, emojiSize,
							emojiSize, true);

					map.put(parts[1], bitmap);

					ChatEmojiInfo emojiEntry = new ChatEmojiInfo();
					emojiEntry.setText(parts[1]);
					emojiEntry.setFileName(fileName);
					chatEmojiList.add(emojiEntry);
					inputstream.close();

				} catch (IOException e) {
					e.printStackTrace();
					Logger.d("s", "Face_123:" + e.getMessage());
				}
			}
		} catch (Throwable e) {
		}

	}

	public List<List<ChatEmojiInfo>> getEmojiLists() {
		return emojiLists;
	}

	public void setEmojiLists(List<List<ChatEmojiInfo>> emojiLists) {
		this.emojiLists = emojiLists;
	}

	private void ParseData(List<String> data, Context context) {

		try {
			saveEmojisMap(context, data, emojiMap, emojis);
			// always at least one page, even when there are no emojis
			int pageCount = (emojis.size() - 1) / PAGE_SIZE + 1;

			// For 45 emojis, pageCount is 44 / 20 + 1 = 3; with none, -1 / 20 truncates to 0, so
			// the count is 1.
			for (int i = 0; i < pageCount; i++) {
				emojiLists.add(getData(i));
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private List<ChatEmojiInfo> getData(int page) {
		// Takes up to 20 entries from emojis starting at page*20, pads with blank entries to 20,
		// then adds a delete entry. Page 2 of 45 holds items 40..44, 15 blanks and the delete
		// entry, 21 in all.
		int startIndex = page * PAGE_SIZE;
		int endIndex = startIndex + PAGE_SIZE;

		if (endIndex > emojis.size()) {
			endIndex = emojis.size();
		}
		// 不是真实的数据,定义这个只是为了弹出盘list的Item数量统一
		List<ChatEmojiInfo> list = new ArrayList<ChatEmojiInfo>();
		list.addAll(emojis.subList(startIndex, endIndex));
		if (list.size() < PAGE_SIZE) {
			for (int i = list.size(); i < PAGE_SIZE; i++) {
				ChatEmojiInfo object = new ChatEmojiInfo();
				list.add(object);
			}
		}
		// The padding above makes the size exactly 20 here, so every page ends with the delete
		// entry.
		if (list.size() == PAGE_SIZE) {
			ChatEmojiInfo object = new ChatEmojiInfo();
			object.setFileName("delete.png");
			list.add(object);
		}
		return list;
	}

	/**
	 * Reads the face_map asset as UTF-8, one list entry per line. Returns null if the asset can't
	 * be opened or read, and closes the reader either way.
	 */
	public static List<String> getEmojiFile(Context context) {
		List<String> list = new ArrayList<>();
		BufferedReader br = null;
		try {
			String defAssetsName = "face_map";
			// 读取文件
			InputStream in = context.getResources().getAssets().open(defAssetsName);
			
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String str = null;
			while ((str = br.readLine()) != null) {
				list.add(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return list;
	}

	public static void initEmoticonsDB(final Context context) {
		// Runs only while the stored init flag is false; the flag is set only after the set is
		// inserted, at the end of the background thread.
		if (Utils.isInitDb(context) == false) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					DBHelper dbHelper = new DBHelper(context);
					List<String> xhsemojiArray = ExpressionUtil
							.getEmojiFile(context);
					// The ASSETS scheme keeps each file name with its extension, and every bean
					// gets event type 0.
					ArrayList<EmoticonBean> xhsfaceArray = ExpressionUtil
							.ParseData(xhsemojiArray, 0L,
									ImageBase.Scheme.ASSETS);					

					EmoticonSetBean xhsEmoticonSetBean = new EmoticonSetBean(
							"xhs", 3, 7);
					xhsEmoticonSetBean
							.setIconUri("assets://expression_weixiao.png");
					xhsEmoticonSetBean.setItemPadding(20);
					xhsEmoticonSetBean.setVerticalSpacing(10);
					xhsEmoticonSetBean.setShowDelBtn(true);
					xhsEmoticonSetBean.setEmoticonList(xhsfaceArray);
					dbHelper.insertEmoticonSet(xhsEmoticonSetBean);
					dbHelper.cleanup();

					Utils.setIsInitDb(context, true);
				}
			});
			thread.start();
		}
	}

	/**
	 * Reads the stored sets at call time, so sets inserted later by initEmoticonsDB's thread are
	 * not included.
	 */
	public static EmoticonsKeyboardBuilder getSimpleBuilder(Context context) {
		// 初始化默认的表情数据Bean
		DBHelper dbHelper = new DBHelper(context);
		ArrayList<EmoticonSetBean> mEmoticonSetBeanList = dbHelper
				.queryAllEmoticonSet();
		dbHelper.cleanup();
		EmoticonsKeyboardBuilder.Builder mBuilder = new EmoticonsKeyboardBuilder.Builder();
		mBuilder.setEmoticonSetBeanList(mEmoticonSetBeanList);
		return mBuilder.build();
	}

	/**
	 * Takes the same steps as getSimpleBuilder.
	 */
	public static EmoticonsKeyboardBuilder getBuilder(Context context) {
		// 初始化默认的表情数据Bean
		DBHelper dbHelper = new DBHelper(context);
		ArrayList<EmoticonSetBean> mEmoticonSetBeanList = dbHelper
				.queryAllEmoticonSet();
		dbHelper.cleanup();
		EmoticonsKeyboardBuilder.Builder mBuilder = new EmoticonsKeyboardBuilder.Builder();
		mBuilder.setEmoticonSetBeanList(mEmoticonSetBeanList);
		return mBuilder.build();
	}

	/**
	 * Parses "file,text" lines into beans. Blank lines and lines that don't split into exactly two
	 * parts are skipped, and any exception, such as null lines, makes it return null.
	 */
	public static ArrayList<EmoticonBean> ParseData(List<String> lines,
			long eventType, ImageBase.Scheme scheme) {
		try {
			ArrayList<EmoticonBean> list = new ArrayList<EmoticonBean>();
			for (int i = 0; i < lines.size(); i++) {
				if (!TextUtils.isEmpty(lines.get(i))) {
					String contentStr = lines.get(i).trim();
					String[] text = contentStr.split(",");
					if (text == null || text.length != 2) {
						continue;
					}

					String fileName;
					// For DRAWABLE the extension after the last dot is dropped before the URI is
					// built, e.g. "a.png" becomes "a".
					if (scheme == ImageBase.Scheme.DRAWABLE) {
						if (text[0].contains(".")) {
							fileName = text[0].substring(0,
									text[0].lastIndexOf("."));
						} else
							fileName = text[0];
						fileName = scheme.toUri(fileName);
					} else {
						fileName = scheme.toUri(text[0]);
					}

					String content = text[1];

					// 去除自定义表情
					if (fileName != null && fileName.contains("youlvxing")) {
						continue;
					}

					EmoticonBean bean = new EmoticonBean(eventType, fileName,
							content);
					list.add(bean);
				}

			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
}
