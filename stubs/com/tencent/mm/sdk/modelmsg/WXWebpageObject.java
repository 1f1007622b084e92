// Stand-in for the WeChat app SDK (share and pay; the app is not rebuilt here), written from its callers:
// a shared web page.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
