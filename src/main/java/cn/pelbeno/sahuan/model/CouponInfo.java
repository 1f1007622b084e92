/*
 * Parses one coupon from a JSON object into read-only fields and identifies it by id alone in
 * equals and hashCode. A missing text key reads as an empty string, and a null object leaves the
 * strings null and expired false.
 */
package cn.pelbeno.sahuan.model;

import org.json.JSONObject;

/**
 * 优惠券
 */
public class CouponInfo {

	private String id = null;
	private String amount = null;
	private String name = null;
	private String desc = null;
	private String deadline = null;// 有效期（显示用文字）
	private boolean expired = false;

	/**
	 * A null jo (no "coupon" in the answer) leaves every field at its default.
	 */
	public CouponInfo(JSONObject jo) {
		if (jo == null)
			return;
		id = jo.optString("id");
		amount = jo.optString("amount");
		name = jo.optString("name");
		desc = jo.optString("desc");
		deadline = jo.optString("deadline");
		// Both 1 and true mean expired.
		String strExpired = jo.optString("expired");
		// optString renders a numeric 1 and a boolean true as "1" and "true", so both wire forms
		// match; "yes", "0" or a missing key leave the coupon not expired.
		expired = "1".equals(strExpired) || "true".equals(strExpired);
	}

	public String getId() {
		return id;
	}

	public String getAmount() {
		return amount;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getDeadline() {
		return deadline;
	}

	public boolean isExpired() {
		return expired;
	}

	@Override
	public int hashCode() {
		// Every coupon with a null id hashes to 31, consistent with equals counting two null ids
		// as equal.
		return 31 + ((id == null) ? 0 : id.hashCode());
	}

	/**
	 * Coupons are equal when their ids match (the chosen coupon is found again in a fresh list).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		CouponInfo other = (CouponInfo) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}
}
