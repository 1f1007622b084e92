// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: the emoticon sets that XhsEmoticonsKeyBoardBar.setBuilder shows.
package com.keyboard.utils;

import com.keyboard.bean.EmoticonSetBean;

import java.util.ArrayList;

public class EmoticonsKeyboardBuilder {

	private final ArrayList<EmoticonSetBean> mEmoticonSetBeanList;

	private EmoticonsKeyboardBuilder(Builder builder) {
		mEmoticonSetBeanList = builder.mEmoticonSetBeanList;
	}

	public ArrayList<EmoticonSetBean> getEmoticonSetBeanList() {
		return mEmoticonSetBeanList;
	}

	public static class Builder {

		private ArrayList<EmoticonSetBean> mEmoticonSetBeanList = new ArrayList<EmoticonSetBean>();

		public Builder setEmoticonSetBeanList(ArrayList<EmoticonSetBean> list) {
			mEmoticonSetBeanList = list != null ? list : new ArrayList<EmoticonSetBean>();
			return this;
		}

		public EmoticonsKeyboardBuilder build() {
			return new EmoticonsKeyboardBuilder(this);
		}
	}
}
