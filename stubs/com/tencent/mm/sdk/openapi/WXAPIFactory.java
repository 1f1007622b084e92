// Stand-in for the WeChat app SDK (share and pay; the app is not rebuilt here), written from its
// callers. The IWXAPI it makes stands for an installed WeChat: sendReq records the request (see
// getLastRequest) and answers it. A share is answered sent (true). A payment is answered the way
// WeChat does, by starting the app's <package>.wxapi.WXPayEntryActivity with the answer, which
// handleIntent then passes to that activity's onResp as a PayResp: unpaid (ERR_USER_CANCEL), unless
// a test's own call to payNextPaid() has made the next payment paid (ERR_OK).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	private static final String EXTRA_RESP_TYPE = "wxapi_resp_type";
	private static final String EXTRA_ERR_CODE = "wxapi_resp_err_code";

	private static boolean sNextPayPaid = false;
	private static BaseReq sLastRequest;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandIn(context.getApplicationContext());
	}

	/** For tests only: the next payment request is answered paid; later ones unpaid again. */
	public static synchronized void payNextPaid() {
		sNextPayPaid = true;
	}

	/** The last request given to sendReq, or null. */
	public static synchronized BaseReq getLastRequest() {
		return sLastRequest;
	}

	private static synchronized boolean takePaid() {
		boolean paid = sNextPayPaid;
		sNextPayPaid = false;
		return paid;
	}

	private static class StandIn implements IWXAPI {

		private final Context mContext;

		StandIn(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		/**
		 * Always true in this stub, even on a device without WeChat, unlike the SDK, which checks
		 * for the installed app.
		 */
		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			synchronized (WXAPIFactory.class) {
				sLastRequest = req;
			}
			if (req instanceof PayReq) {
				String pkg = mContext.getPackageName();
				Intent answer = new Intent();
				answer.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
				answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				answer.putExtra(EXTRA_RESP_TYPE, PayResp.TYPE);
				answer.putExtra(EXTRA_ERR_CODE, takePaid() ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
				mContext.startActivity(answer);
			}
			return true;
		}

		/** Passes an answer carried by the intent to the handler; false when it carries none. */
		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			// Only intents that carry this stub's own extras reach the handler, and only as a
			// PayResp; the WeChat SDK also delivers share answers (SendMessageToWX.Resp) to
			// onResp.
			if (intent == null || intent.getIntExtra(EXTRA_RESP_TYPE, 0) != PayResp.TYPE) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
			handler.onResp(resp);
			return true;
		}
	}
}
