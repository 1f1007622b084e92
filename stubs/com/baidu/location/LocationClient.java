// Stand-in for the location service SDK (not rebuilt here). It keeps the option and the listeners;
// each start() delivers one BDLocation, on the main thread after the caller returns, made from the
// values this class holds, and again every scan span (ms) while the option's span is 1000 or more,
// until stop(). A test or the start sets them with setLocation; until then the result is
// a fix of no kind (type 0) at 0,0 with no address.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static BDLocation sLocation = new BDLocation(0, 0, 0, null, null, null, null);

	/** Sets the location that every later start() delivers. */
	public static synchronized void setLocation(double latitude, double longitude, int locType, String addrStr,
			String province, String city, String street) {
		sLocation = new BDLocation(latitude, longitude, locType, addrStr, province, city, street);
	}

	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption mOption;

	private final Runnable mDeliver = new Runnable() {
		@Override
		public void run() {
			BDLocation location;
			synchronized (LocationClient.class) {
				location = sLocation;
			}
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(location);
			}
			if (mOption != null && mOption.getScanSpan() >= 1000) {
				mHandler.postDelayed(this, mOption.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mHandler.removeCallbacks(mDeliver);
		mHandler.post(mDeliver);
	}

	/** A result not yet delivered, and the repeating, are dropped. */
	public void stop() {
		mHandler.removeCallbacks(mDeliver);
	}
}
