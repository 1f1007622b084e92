// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: one emoticon, its image uri (see ImageBase) and the text it stands for in a message.
package com.keyboard.bean;

public class EmoticonBean {

	private final long mEventType;
	private final String mIconUri;
	private final String mContent;

	public EmoticonBean(long eventType, String iconUri, String content) {
		mEventType = eventType;
		mIconUri = iconUri;
		mContent = content;
	}

	public long getEventType() {
		return mEventType;
	}

	public String getIconUri() {
		return mIconUri;
	}

	public String getContent() {
		return mContent;
	}
}
