/*
 * Parses one bookable session from JSON into read-only strings. Times and price stay display text,
 * and a missing key reads as an empty string.
 */
package cn.pelbeno.sahuan.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 活动的一个可报名期次（时间段与价格）
 */
public class SkuInfo implements Serializable {

	private static final long serialVersionUID = 2980745513658102964L;
	private String skuID = null;
	private String price = null;
	private String desc = null;
	private String startTime = null;// 显示用文字
	private String endTime = null;

	/**
	 * A null jo (an order without "sku_info") leaves every field null.
	 */
	public SkuInfo(JSONObject jo) {
		if (jo == null)
			return;
		skuID = jo.optString("sku_id");
		price = jo.optString("price");
		desc = jo.optString("desc");
		// Both times are copied as given, so nothing here checks that start comes before end.
		startTime = jo.optString("start_time");
		endTime = jo.optString("end_time");
	}

	public String getSkuID() {
		return skuID;
	}

	public String getPrice() {
		return price;
	}

	public String getDesc() {
		return desc;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
