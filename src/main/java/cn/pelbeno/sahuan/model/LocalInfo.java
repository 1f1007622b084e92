/*
 * Serializable snapshot of a position: coordinates as strings, an address text and a CityInfo,
 * each set separately through setters. The object is serialized as a whole, so CityInfo must be
 * Serializable as well, or writing a LocalInfo with a city set throws NotSerializableException.
 */
package cn.pelbeno.sahuan.model;

import java.io.Serializable;

/**
 * 最近一次定位结果（缓存到文件）
 */
public class LocalInfo implements Serializable {

	private static final long serialVersionUID = 8431269571802547713L;
	private String latitude = null;
	private String longitude = null;
	private String localName = null;// 地址文字
	private CityInfo cityInfo = null;

	public LocalInfo() {
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public CityInfo getCityInfo() {
		return cityInfo;
	}

	public void setCityInfo(CityInfo cityInfo) {
		this.cityInfo = cityInfo;
	}
}
