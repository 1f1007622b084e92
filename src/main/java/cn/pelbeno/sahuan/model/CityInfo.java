/*
 * Holds one city entry, built either through setters or from a JSON object. When built from JSON,
 * the city name is also converted into an upper-case pinyin string kept in pinyinName.
 */
package cn.pelbeno.sahuan.model;

import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.yohoutils.Logger;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class CityInfo implements Serializable{
private static final long serialVersionUID = -692037013475271746L;
	
 

	/**
	 * Set only through setTitle. The JSON constructor never touches it, so parsed cities report
	 * false.
	 */
	private boolean isTitle;
	private String cityName;
	private String province;
	private String code;
	private String pinyinName; 
	
 

	public boolean isTitle() {
		return isTitle;
	}
 
	public void setTitle(boolean isTitle) {
		this.isTitle = isTitle;
	}

	public String getCityName() {
		return cityName;
	}
	
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getPinyinName() {
		return pinyinName;
	}
	
	public void setPinyinName(String pinyinName) {
		this.pinyinName = pinyinName;
	}



	public CityInfo() {
		super();
	}

	public CityInfo(JSONObject jo) {
		super();
		if (jo != null) {
			code = jo.optString("code");
			province = jo.optString("province");
			cityName = jo.optString("name");
			// Upper-casing with Locale.ENGLISH keeps the result independent of the device locale,
			// where rules such as Turkish casing would map the letter i differently.
			pinyinName =TazuPublicFunction.getPinYinStr(cityName).toUpperCase(Locale.ENGLISH);
			Logger.d("s", "city: name:"+cityName+",  pinyinName"+pinyinName+ ",  province:"+province);
		} 
	}
}
