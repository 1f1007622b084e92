// Stand-in for the push service SDK (not rebuilt here). initialize keeps the context; nothing is
// received from any server. A test or the start hands a client id or a message payload to
// deliverClientId / deliverPayload, which send them to the app's push receiver as the broadcasts it
// reads: int "action" 10002 with String "clientid", or 10001 with byte[] "payload", with the
// action its manifest entry is declared for, explicitly to the app's own package.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {

	/** The broadcast action the app's receiver is declared with in its manifest. */
	public static final String ACTION = "com.igexin.sdk.action.sahuan";

	private static PushManager sInstance;

	private Context mContext;

	public static synchronized PushManager getInstance() {
		if (sInstance == null) {
			sInstance = new PushManager();
		}
		return sInstance;
	}

	public void initialize(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Sends the client id broadcast; needs initialize to have run. */
	public static void deliverClientId(String clientId) {
		Intent intent = newBroadcast(10002);
		intent.putExtra("clientid", clientId);
		getInstance().mContext.sendBroadcast(intent);
	}

	/** Sends a message payload broadcast; needs initialize to have run. */
	public static void deliverPayload(byte[] payload) {
		Intent intent = newBroadcast(10001);
		intent.putExtra("payload", payload);
		getInstance().mContext.sendBroadcast(intent);
	}

	private static Intent newBroadcast(int action) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(getInstance().mContext.getPackageName());
		intent.putExtra("action", action);
		return intent;
	}
}
