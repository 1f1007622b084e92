// Stand-in for the location service SDK (not rebuilt here): the request options, kept by
// LocationClient, which repeats its fixes by the scan span; the stand-in has no GPS, modes or
// addresses to choose between, so the other options change nothing.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving
	}

	private int mScanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	int getScanSpan() {
		return mScanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
