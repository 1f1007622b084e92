/*
 * Copies the WeChat Pay signing fields out of one JSON object under their lower-case wire keys. A
 * missing key becomes an empty string, and a null object leaves every field null.
 */
package cn.pelbeno.sahuan.model;

import org.json.JSONObject;

/**
 * 微信支付参数（order/unifiedorder 的返回），按微信的字段名读取
 */
public class PayDataInfo {

	private String partnerId = null;
	private String prepayId = null;
	private String nonceStr = null;
	private String timeStamp = null;
	private String packageName = null;
	private String sign = null;

	public PayDataInfo(JSONObject jo) {
		if (jo == null)
			return;
		partnerId = jo.optString("partnerid");
		prepayId = jo.optString("prepayid");
		nonceStr = jo.optString("noncestr");
		timeStamp = jo.optString("timestamp");
		// The wire key package can't be a Java field name, so it is stored as packageName.
		packageName = jo.optString("package");
		sign = jo.optString("sign");
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSign() {
		return sign;
	}
}
