/*
 * Parses one discount line from JSON; both values stay display text, a missing key reads as an
 * empty string, and a null object leaves both null.
 */
package cn.pelbeno.sahuan.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 一条优惠（名称与金额）
 */
public class DiscountInfo implements Serializable {

	private static final long serialVersionUID = -6203717851520916637L;
	private String name = null;
	private String discount = null;// 优惠金额

	public DiscountInfo(JSONObject jo) {
		if (jo == null)
			return;
		name = jo.optString("name");
		discount = jo.optString("discount");
	}

	public String getName() {
		return name;
	}

	public String getDiscount() {
		return discount;
	}
}
