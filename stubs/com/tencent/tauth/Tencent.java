// Stand-in for the QQ sign-in and share SDK (the QQ app is not rebuilt here): every share is
// answered at once as cancelled by the user (IUiListener.onCancel); nothing is sent anywhere.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		// appId and context are ignored in this stub.
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onCancel();
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onCancel();
	}
}
