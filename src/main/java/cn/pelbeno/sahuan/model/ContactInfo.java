/*
 * Holds one saved traveller, built either from a server JSON object or empty and then filled
 * through setters. Identity is the id alone: hashCode and equals ignore name, mobile and card, so
 * sets and list lookups treat two records with the same id as one contact.
 */
package cn.pelbeno.sahuan.model;

import org.json.JSONObject;

/**
 * 常用出行人
 */
public class ContactInfo {

	private String id = null;
	private String name = null;
	private String mobile = null;
	private String card = null;// 身份证号

	public ContactInfo() {
	}

	public ContactInfo(JSONObject jo) {
		if (jo == null)
			return;
		id = jo.optString("id");
		name = jo.optString("name");
		mobile = jo.optString("mobile");
		// The ID card number is read from the key id_card.
		card = jo.optString("id_card");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCard() {
		return card;
	}

	public void setCard(String card) {
		this.card = card;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 31, which matches equals treating any two null ids as the same
		// contact.
		return 31 + ((id == null) ? 0 : id.hashCode());
	}

	/**
	 * Contacts are equal when their ids match (an edited contact replaces the old row).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ContactInfo other = (ContactInfo) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}
}
