/*
 * Cached network flag: create fills ConfigManager.NetState from the system, and isDataUp only
 * reads that shared field.
 */
package cn.pelbeno.sahuan.util;

import android.content.Context;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.ConnectionChangeReceiver;

/**
 * Tells whether a data network is up. The state is read from the system once in create()
 * (TazuApplication.onCreate) and then kept current by ConnectionChangeReceiver in
 * ConfigManager.NetState.
 */
public class NetworkManager {
	private static NetworkManager mInstance = null;

	private NetworkManager() {
	}

	public static void create(Context context) {
		if (mInstance == null) {
			mInstance = new NetworkManager();
		}
		// The state is read again on every create call, even when the instance already exists.
		ConfigManager.NetState = ConnectionChangeReceiver.getNetState(context);
	}

	public static NetworkManager instance() {
		return mInstance;
	}

	public boolean isDataUp() {
		// Any state other than NETWORK_NONE counts as up.
		return ConfigManager.NetState != ConnectionChangeReceiver.NETWORK_STATE.NETWORK_NONE;
	}
}
