/*
 * Builds an order record from a JSON object and carries it as a serializable bean. The JSON
 * constructor copies flat fields and reads the activity fields either from a nested "activity"
 * object or from the top level. It also turns integer flags into booleans and builds the person
 * and coupon lists plus the nested captain user and SKU objects. Equality and hashing use only
 * orderID, so two instances with the same order number count as one order in sets and maps.
 */
package cn.pelbeno.sahuan.model;

import cn.yohoutils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单实体类
 */
public class OrderInfo implements Serializable {
	
	private static final long serialVersionUID = -4097234632977463253L;
	private String orderID;//订单号 
	private String orderAmount;//订单金额
	private String originalAmount;//原价
	/**
	 * Read with optLong, so a missing or non-numeric "expired_time" leaves 0.
	 */
	private long expiredTime;//超时时间
	private String paySuccessUrl;//wap支付成功URL
	private String travelImg;//游玩图片
	private String travelID;//游玩课程ID
	private String travelName;//游玩名称
	private String statusName;//订单状态名称
	private String orderStatus;//订单状态
	private String orderNum;//订购数量
	private String orderTime;//订购时间
	private boolean canEvaluate;//是否可评价，1为可评价
	private boolean hasEvaluate;//是否已评论
	/**
	 * Stays null when "persons" is absent or empty, so callers must check for null rather than
	 * expect an empty list; the same holds for discountList with "coupon_info".
	 */
	private List<GeneralInfo> personList;//人员信息列表
	private List<DiscountInfo> discountList;//优惠券信息列表
	private SkuInfo skuInfo;
	/**
	 * Filled from the "captain" JSON object and exposed through getCaptain and setCaptain; it
	 * stays null when that object is absent.
	 */
	private User caption;
	private String creatTime;
	private String successTime;
	private String remark;
	public String getOrderID() {
		return orderID;
	}
	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}
	public String getOrderAmount() {
		return orderAmount;
	}
	public void setOrderAmount(String orderAmount) {
		this.orderAmount = orderAmount;
	}
	public String getTravelID() {
		return travelID;
	}
	public void setTravelID(String travelID) {
		this.travelID = travelID;
	}
	public String getTravelImg() {
		return travelImg;
	}
	public void setTravelImg(String travelImg) {
		this.travelImg = travelImg;
	}
	public String getTravelName() {
		return travelName;
	}
	public void setTravelName(String travelName) {
		this.travelName = travelName;
	}
	public String getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
	public String getOrderNum() {
		return orderNum;
	}
	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}
	public String getOrderTime() {
		return orderTime;
	}
	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}
	public String getStatusName() {
		return statusName;
	}
	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}
	public User getCaptain() {
		return caption;
	}
	public void setCaptain(User caption) {
		this.caption = caption;
	}
	public String getCreateTime() {
		return creatTime;
	}
	public void setCreateTime(String creatTime) {
		this.creatTime = creatTime;
	}
	public String getSuccessTime() {
		return successTime;
	}
	public void setSuccessTime(String successTime) {
		this.successTime = successTime;
	}
	public boolean isCanEvaluate() {
		return canEvaluate;
	}
	public void setCanEvaluate(boolean canEvaluate) {
		this.canEvaluate = canEvaluate;
	}
	public boolean isHasEvaluate() {
		return hasEvaluate;
	}
	public void setHasEvaluate(boolean hasEvaluate) {
		this.hasEvaluate = hasEvaluate;
	}
	public List<GeneralInfo> getPersonList() {
		return personList;
	}
	public void setPersonList(List<GeneralInfo> personList) {
		this.personList = personList;
	}
	public long getExpiredTime() {
		return expiredTime;
	}
	public void setExpiredTime(long expiredTime) {
		this.expiredTime = expiredTime;
	}
	public String getOriginalAmount() {
		return originalAmount;
	}
	public void setOriginalAmount(String originalAmount) {
		this.originalAmount = originalAmount;
	}
	public List<DiscountInfo> getDiscountList() {
		return discountList;
	}
	public void setDiscountList(List<DiscountInfo> discountList) {
		this.discountList = discountList;
	}
	public SkuInfo getSkuInfo() {
		return skuInfo;
	}
	public void setSkuInfo(SkuInfo skuInfo) {
		this.skuInfo = skuInfo;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getPaySuccessUrl() {
		return paySuccessUrl;
	}
	public void setPaySuccessUrl(String paySuccessUrl) {
		this.paySuccessUrl = paySuccessUrl;
	}
	public OrderInfo() {

	}
	/**
	 * A null argument returns at once and leaves every field at its Java default, the same as the
	 * no-arg constructor.
	 */
	public OrderInfo(JSONObject jo) {
		if (jo == null) return;
		orderID = jo.optString("order_id");
		orderAmount = jo.optString("price");
		originalAmount = jo.optString("original_price");
		expiredTime = jo.optLong("expired_time");
		paySuccessUrl = jo.optString("pay_success_url");
		// Activity fields prefer a nested "activity" object; only when that object is missing are
		// "cover", "activity_id" and "activity_name" read from the top level. A nested object that
		// lacks one of these keys yields an empty string, with no fallback to the top level.
		JSONObject joTravel = jo.optJSONObject("activity");
		if(joTravel != null){
			travelImg = joTravel.optString("cover");
			travelID = joTravel.optString("activity_id");
			travelName = joTravel.optString("activity_name");
		}else{
			travelImg = jo.optString("cover");
			travelID = jo.optString("activity_id");
			travelName = jo.optString("activity_name");
		}
		statusName = jo.optString("order_status_str");
		// When "order_status_str" is absent or empty, the raw "status" code doubles as the display
		// name, so statusName and orderStatus can hold the same value.
		if(StringUtil.isEmpty(statusName)){
			statusName = jo.optString("status");
		}
		orderStatus = jo.optString("status");
		orderNum = jo.optString("num");
		orderTime = jo.optString("date");
		// Only the exact value 1 sets the flag; a missing key reads as 0, and any other number,
		// such as 2, also gives false.
		int evaluateValue = jo.optInt("canEvaluate");
		if (evaluateValue == 1) {
			canEvaluate = true;
		} else {
			canEvaluate = false;
		}
		// Same rule as canEvaluate: 1 means true, and anything else, including a missing key,
		// means false.
		if (jo.optInt("hasEvaluate") == 1) {
			hasEvaluate = true;
		} else {
			hasEvaluate = false;
		}
		JSONObject joCaption = jo.optJSONObject("captain");
		if(joCaption != null) {
			caption = new User(joCaption);
		}
		creatTime = jo.optString("create_time");
		successTime = jo.optString("success_time");
		remark = jo.optString("comment");
		JSONArray jaPerson = jo.optJSONArray("persons");
		if (jaPerson != null && jaPerson.length() > 0) {
			personList = new ArrayList<GeneralInfo>();
			for (int i = 0; i < jaPerson.length(); i++) {
				JSONObject joPerson = jaPerson.optJSONObject(i);
				// Array entries that are not JSON objects are skipped, so the list can be shorter
				// than the array.
				if (joPerson != null) {
					GeneralInfo info = new GeneralInfo();
					info.setId(joPerson.optString("idcode"));
					// Content packs two lines: name "Ann" and mobile "555" give "Ann\n555". A
					// missing key contributes an empty string on its side of the newline.
					info.setContent(joPerson.optString("name")+"\n"+joPerson.optString("mobile"));
					personList.add(info);
				}
			}
		}
		JSONArray jaCoupon = jo.optJSONArray("coupon_info");
		if (jaCoupon != null && jaCoupon.length() > 0) {
			discountList = new ArrayList<DiscountInfo>();
			for (int i = 0; i < jaCoupon.length(); i++) {
				JSONObject joCoupon = jaCoupon.optJSONObject(i);
				if (joCoupon != null) {
					DiscountInfo info = new DiscountInfo(joCoupon);
					discountList.add(info);
				}
			}
		}
		// Assigned unconditionally: when "sku_info" is absent, optJSONObject returns null and that
		// null is handed to the SkuInfo constructor.
		skuInfo = new SkuInfo(jo.optJSONObject("sku_info"));
	}
	@Override
	public int hashCode() {
		// Hashes orderID alone to stay consistent with equals; a null orderID hashes to 31.
		return 31+ ((orderID == null) ? 0 : orderID.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		OrderInfo other = (OrderInfo) obj;
		// Two null orderIDs count as equal, so instances built by the no-arg constructor that
		// never get an ID all equal one another.
		if (orderID == null) {
			if (other.orderID != null) {
				return false;
			}
		} else if (!orderID.equals(other.orderID)) {
			return false;
		}
		return true;
	}
}
