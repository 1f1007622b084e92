// Stand-in for the WeChat app SDK (share and pay; the app is not rebuilt here), written from its callers:
// a shared image file.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	private String mImagePath;

	public WXImageObject() {
	}

	public void setImagePath(String path) {
		mImagePath = path;
	}
}
