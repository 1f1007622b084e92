// Stand-in for the WeChat app SDK (share and pay; the app is not rebuilt here), written from its callers:
// a share request: a message for a chat (WXSceneSession) or the timeline (WXSceneTimeline).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		/**
		 * Unlike the WeChat SDK, no WXSceneFavorite (2) here.
		 */
		public static final int WXSceneTimeline = 1;

		public int scene;
		public WXMediaMessage message;
		public String transaction;
	}
}
