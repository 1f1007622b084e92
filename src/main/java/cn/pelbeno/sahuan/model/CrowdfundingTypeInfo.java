/*
 * Parses one donation type from a JSON object: its type code and display name, an image, and for
 * each form field (name, destination, reason, desc, price) a title together with an example text.
 * Every value is copied as a string through optString, so a missing key becomes an empty string,
 * while a null object leaves all fields null. Serializable, so one instance can be written as a
 * whole with its form texts.
 */
package cn.pelbeno.sahuan.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 公益捐款类型：类型图片，以及表单各栏的标题和示例（*Eg）
 */
public class CrowdfundingTypeInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized copies readable as long as the fields keep their
	 * names and types.
	 */
	private static final long serialVersionUID = -3365284410372318870L;
	private String type = null;
	private String typeName = null;
	private String image = null;
	private String name = null;
	private String nameEg = null;
	private String destination = null;
	private String destinationEg = null;// 为空时不显示该栏
	private String reason = null;
	private String reasonEg = null;
	private String desc = null;
	private String descEg = null;
	private String price = null;
	private String priceEg = null;

	public CrowdfundingTypeInfo(JSONObject jo) {
		if (jo == null)
			return;
		type = jo.optString("type");
		typeName = jo.optString("typeName");
		image = jo.optString("image");
		name = jo.optString("name");
		nameEg = jo.optString("nameEg");
		destination = jo.optString("destination");
		destinationEg = jo.optString("destinationEg");
		reason = jo.optString("reason");
		reasonEg = jo.optString("reasonEg");
		desc = jo.optString("desc");
		descEg = jo.optString("descEg");
		// price and priceEg stay text, so a number such as 20.5 is kept as "20.5" and is never
		// parsed.
		price = jo.optString("price");
		priceEg = jo.optString("priceEg");
	}

	public String getType() {
		return type;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public String getNameEg() {
		return nameEg;
	}

	public String getDestination() {
		return destination;
	}

	public String getDestinationEg() {
		return destinationEg;
	}

	public String getReason() {
		return reason;
	}

	public String getReasonEg() {
		return reasonEg;
	}

	public String getDesc() {
		return desc;
	}

	public String getDescEg() {
		return descEg;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceEg() {
		return priceEg;
	}
}
