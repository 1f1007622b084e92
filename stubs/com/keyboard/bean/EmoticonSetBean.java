// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: a named set of emoticons with its grid layout (line rows of row cells).
package com.keyboard.bean;

import java.util.ArrayList;

public class EmoticonSetBean {

	private final String mName;
	private final int mLine;
	private final int mRow;
	private int mItemPadding;
	private int mVerticalSpacing;
	private boolean mShowDelBtn;
	private ArrayList<EmoticonBean> mEmoticonList = new ArrayList<EmoticonBean>();

	public EmoticonSetBean(String name, int line, int row) {
		mName = name;
		mLine = line;
		mRow = row;
	}

	public String getName() {
		return mName;
	}

	public int getLine() {
		return mLine;
	}

	public int getRow() {
		return mRow;
	}

	/** The keyboard shows no tabs, so the icon is not kept. */
	public void setIconUri(String iconUri) {
	}

	public int getItemPadding() {
		return mItemPadding;
	}

	public void setItemPadding(int itemPadding) {
		mItemPadding = itemPadding;
	}

	public int getVerticalSpacing() {
		return mVerticalSpacing;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		mVerticalSpacing = verticalSpacing;
	}

	public boolean isShowDelBtn() {
		return mShowDelBtn;
	}

	public void setShowDelBtn(boolean showDelBtn) {
		mShowDelBtn = showDelBtn;
	}

	public ArrayList<EmoticonBean> getEmoticonList() {
		return mEmoticonList;
	}

	/** A null list (ExpressionUtil.ParseData's answer to a failure) leaves the set empty. */
	public void setEmoticonList(ArrayList<EmoticonBean> emoticonList) {
		mEmoticonList = emoticonList != null ? emoticonList : new ArrayList<EmoticonBean>();
	}
}
