// Stand-in for the WeChat app SDK (share and pay; the app is not rebuilt here), written from its callers:
// a shared image file (the stand-in sends nothing, so the path is not kept).
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	/**
	 * Ignores the path in this stub; the WeChat SDK keeps it in imagePath.
	 */
	public void setImagePath(String path) {
	}
}
