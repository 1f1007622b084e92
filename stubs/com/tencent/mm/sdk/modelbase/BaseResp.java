// Stand-in for the WeChat app SDK (share and pay; the app is not rebuilt here), written from its callers:
// WeChat's answer to a request, handed to IWXAPIEventHandler.onResp; getType() tells which kind of
// request it answers (5 is a payment) and errCode how it ended.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	/**
	 * Lacks the WeChat SDK's ERR_COMM (-1) and ERR_UNSUPPORT (-5).
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_SENT_FAILED = -3;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;

	public abstract int getType();
}
