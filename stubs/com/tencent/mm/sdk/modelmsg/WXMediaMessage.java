// Stand-in for the WeChat app SDK (share and pay; the app is not rebuilt here), written from its callers:
// a shared message: title, description, thumbnail and a web page or image object.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** What a message carries: WXWebpageObject or WXImageObject. */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
