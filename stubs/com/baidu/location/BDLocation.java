// Stand-in for the location service SDK (not rebuilt here): one location result, as held by the
// LocationClient stand-in. getLocType() is the kind of fix: TazuApplication reads 61 as GPS and
// 161 as network.
package com.baidu.location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final int mLocType;
	private final String mAddrStr;
	private final String mProvince;
	private final String mCity;
	private final String mStreet;

	BDLocation(double latitude, double longitude, int locType, String addrStr, String province, String city,
			String street) {
		mLatitude = latitude;
		mLongitude = longitude;
		mLocType = locType;
		mAddrStr = addrStr;
		mProvince = province;
		mCity = city;
		mStreet = street;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getLocType() {
		return mLocType;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}

	public String getStreet() {
		return mStreet;
	}
}
