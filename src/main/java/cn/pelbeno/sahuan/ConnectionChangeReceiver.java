/*
 * Turns every connectivity broadcast into one of three network states, kept in a shared static
 * field. onReceive only recomputes the state through getNetState and overwrites
 * ConfigManager.NetState, so the most recent broadcast always wins and nothing is merged.
 */
package cn.pelbeno.sahuan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Declared in the manifest for android.net.conn.CONNECTIVITY_CHANGE. On every change it stores
 * the kind of network now in use in ConfigManager.NetState, which NetworkManager.isDataUp()
 * reads before each request.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	public enum NETWORK_STATE {
		NETWORK_NONE, NETWORK_WIFI, NETWORK_MOBILE
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A disconnect takes effect at once: the field becomes NETWORK_NONE on the next broadcast
		// and is not kept from an earlier state.
		ConfigManager.NetState = getNetState(context);
	}

	/**
	 * The system's active network: none when it is missing or not connected, mobile for a
	 * cellular network, wifi for any other (wifi, ethernet), which is not paid by the amount.
	 */
	public static NETWORK_STATE getNetState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is handled like having no active network, so the method
		// returns NETWORK_NONE rather than throwing.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_STATE.NETWORK_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return NETWORK_STATE.NETWORK_MOBILE;
		}
		return NETWORK_STATE.NETWORK_WIFI;
	}
}
