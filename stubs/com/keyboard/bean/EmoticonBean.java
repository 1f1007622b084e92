// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: one emoticon, its image uri (see ImageBase) and the text it stands for in a message (the
// keyboard has no event types: every emoticon is typed in).
package com.keyboard.bean;

public class EmoticonBean {

	private final String mIconUri;
	private final String mContent;

	public EmoticonBean(long eventType, String iconUri, String content) {
		mIconUri = iconUri;
		mContent = content;
	}

	public String getIconUri() {
		return mIconUri;
	}

	public String getContent() {
		return mContent;
	}
}
