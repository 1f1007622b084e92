// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: the SQLite store of emoticon sets (one table of sets, one of their emoticons) that
// ExpressionUtil.initEmoticonsDB fills from assets/face_map and the keyboard reads back.
package com.keyboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.keyboard.bean.EmoticonBean;
import com.keyboard.bean.EmoticonSetBean;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "emoticons.db";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE emoticon_set (name TEXT PRIMARY KEY, line INTEGER, row INTEGER,"
				+ " item_padding INTEGER, vertical_spacing INTEGER, show_del_btn INTEGER)");
		db.execSQL("CREATE TABLE emoticon (set_name TEXT, icon_uri TEXT, content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores the set with its emoticons, replacing a stored set of the same name. */
	public long insertEmoticonSet(EmoticonSetBean set) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("emoticon", "set_name = ?", new String[] { set.getName() });
			ContentValues values = new ContentValues();
			values.put("name", set.getName());
			values.put("line", set.getLine());
			values.put("row", set.getRow());
			values.put("item_padding", set.getItemPadding());
			values.put("vertical_spacing", set.getVerticalSpacing());
			values.put("show_del_btn", set.isShowDelBtn() ? 1 : 0);
			long id = db.insertWithOnConflict("emoticon_set", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			for (EmoticonBean bean : set.getEmoticonList()) {
				ContentValues row = new ContentValues();
				row.put("set_name", set.getName());
				row.put("icon_uri", bean.getIconUri());
				row.put("content", bean.getContent());
				db.insert("emoticon", null, row);
			}
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	/** Every stored set with its emoticons, each in the order it was stored. */
	public ArrayList<EmoticonSetBean> queryAllEmoticonSet() {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<EmoticonSetBean> sets = new ArrayList<EmoticonSetBean>();
		Cursor c = db.query("emoticon_set", null, null, null, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				EmoticonSetBean set = new EmoticonSetBean(c.getString(c.getColumnIndex("name")),
						c.getInt(c.getColumnIndex("line")), c.getInt(c.getColumnIndex("row")));
				set.setItemPadding(c.getInt(c.getColumnIndex("item_padding")));
				set.setVerticalSpacing(c.getInt(c.getColumnIndex("vertical_spacing")));
				set.setShowDelBtn(c.getInt(c.getColumnIndex("show_del_btn")) != 0);
				set.setEmoticonList(queryEmoticons(db, set.getName()));
				sets.add(set);
			}
		} finally {
			c.close();
		}
		return sets;
	}

	private ArrayList<EmoticonBean> queryEmoticons(SQLiteDatabase db, String setName) {
		ArrayList<EmoticonBean> list = new ArrayList<EmoticonBean>();
		Cursor c = db.query("emoticon", null, "set_name = ?", new String[] { setName }, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				list.add(new EmoticonBean(0, c.getString(c.getColumnIndex("icon_uri")),
						c.getString(c.getColumnIndex("content"))));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void cleanup() {
		close();
	}
}
