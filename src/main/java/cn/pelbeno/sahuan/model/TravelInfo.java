/*
 * Turns an activity JSON object into a serializable bean used for listings and details. The JSON
 * constructor accepts two key spellings for the id and name and converts string flags equal to "1"
 * into booleans. It derives canJoin from either an explicit flag or the apply and status keys, and
 * builds the image, SKU, tag and icon lists along with the publisher user. Lists stay null unless
 * their arrays are present and non-empty. Equality and hashing use travelID alone.
 */
package cn.pelbeno.sahuan.model;

import cn.yohoutils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelInfo implements Serializable {

	private static final long serialVersionUID = -7649964473770605099L;
	private String travelID = null;// 活动ID
	private String travelName = null;// 活动名称
	private String travelImg = null;// 活动图片
	private List<String> imgList = null;// 活动图片列表
	private long startTime = 0;// 开始时间
	private long endTime = 0;// 结束时间
	private String duration = null;// 持续时间
	private boolean isFav = false;// 是否收藏
	private boolean isLive = false;// 是否直播
	private boolean isNeedContact = false;// 是否需要联系方式
	private String explain = null;// 简短说明
	private String travelPhone = null;// 活动联系方式
	private String shareUrl = null;// 社交分享连接
	private String content = null;// 单行文本描述
	private String userinfo = null;// 出行信息
	private String comment = null;// 单行文本描述
	private String fee = null;// 费用
	private int commentCount = 0;// 评论数
	private List<SkuInfo> skuList = null;// 规格列表
	/**
	 * The default of true survives only for objects made with the no-arg constructor, since the
	 * JSON constructor always reassigns it.
	 */
	private boolean canJoin = true;// 是否可参加
	private boolean priceFixed = false;// 价格固定
	private String title = null;// 分享title
	private String desc = null;// 分享描述
	private List<GeneralInfo> iconList = null;
	/**
	 * Holds the raw "live_join_count" text; it is never parsed into a number here.
	 */
	private String liveCount;
	private User publisher;
	private String timeDesc;
	private List<GeneralInfo> tagList;
	public User getPublisher() {
		return publisher;
	}

	public void setPublisher(User publisher) {
		this.publisher = publisher;
	}

	public String getTravelID() {
		return travelID;
	}

	public void setTravelID(String travelID) {
		this.travelID = travelID;
	}

	public String getTravelName() {
		return travelName;
	}

	public void setTravelName(String travelName) {
		this.travelName = travelName;
	}

	public List<String> getImgList() {
		return imgList;
	}

	public void setImgList(List<String> imgList) {
		this.imgList = imgList;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean isFav() {
		return isFav;
	}

	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

	public String getLiveCount() {
		return liveCount;
	}

	public void setLiveCount(String liveCount) {
		this.liveCount = liveCount;
	}

	public String getTravelPhone() {
		return travelPhone;
	}

	public void setTravelPhone(String travelPhone) {
		this.travelPhone = travelPhone;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public List<SkuInfo> getSkuList() {
		return skuList;
	}

	public void setSkuList(List<SkuInfo> skuList) {
		this.skuList = skuList;
	}

	public boolean isNeedContact() {
		return isNeedContact;
	}

	public void setNeedContact(boolean isNeedContact) {
		this.isNeedContact = isNeedContact;
	}

	public boolean isCanJoin() {
		return canJoin;
	}

	public void setCanJoin(boolean canJoin) {
		this.canJoin = canJoin;
	}

	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public boolean isPriceFixed() {
		return priceFixed;
	}

	public void setPriceFixed(boolean priceFixed) {
		this.priceFixed = priceFixed;
	}

	public String getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(String userinfo) {
		this.userinfo = userinfo;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTravelImg() {
		return travelImg;
	}

	public void setTravelImg(String travelImg) {
		this.travelImg = travelImg;
	}

	public String getTimeDesc() {

		return timeDesc;
	}

	public void setTimeDesc(String timeDesc) {
		this.timeDesc = timeDesc;
	}

	public List<GeneralInfo> getTagList() {
		return tagList;
	}
	
	public void setTagList(List<GeneralInfo> tagList) {
		this.tagList = tagList;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<GeneralInfo> getIconList() {
		return iconList;
	}

	public void setIconList(List<GeneralInfo> iconList) {
		this.iconList = iconList;
	}

	public TravelInfo() {

	}

	public TravelInfo(JSONObject jo) {
		// A null argument leaves every field at its declared default, including canJoin as true.
		if (jo == null)
			return;
		travelID = jo.optString("id");
		// Falls back to "activity_id" when "id" is missing or empty, so both key spellings yield
		// an id. With neither key, travelID ends up as an empty string, not null.
		if (StringUtil.isEmpty(travelID)) {
			travelID = jo.optString("activity_id");
		}
		travelName = jo.optString("name");
		if (StringUtil.isEmpty(travelName)) {
			travelName = jo.optString("activity_name");
		}
		// Only the single "image" key feeds travelImg; pictures from "piclist" go to imgList and
		// are never used as a fallback.
		travelImg = jo.optString("image");
		JSONArray jaPicList = jo.optJSONArray("piclist");
		if (jaPicList != null && jaPicList.length() > 0) {
			imgList = new ArrayList<String>();
			for (int i = 0; i < jaPicList.length(); i++) {
				String url = jaPicList.optString(i);
				// Entries that StringUtil.isEmpty rejects are dropped, so imgList can be shorter
				// than the array, or even non-null but empty.
				if (!StringUtil.isEmpty(url)) {
					imgList.add(url);
				}
			}
		}
		fee = jo.optString("price");
		startTime = jo.optLong("start_time");
		endTime = jo.optLong("end_time");
		duration = jo.optString("duration");
		String strFav = jo.optString("fav_status");
		// The check compares the string form against "1", so the value 1, given as a number or a
		// string, sets the flag, while true, 2 or a missing key leave it false; the later flags
		// follow the same rule.
		if ("1".equals(strFav)) {
			isFav = true;
		} else {
			isFav = false;
		}
		String strLive = jo.optString("is_live");
		if ("1".equals(strLive)) {
			isLive = true;
		} else {
			isLive = false;
		}
		explain = jo.optString("short_desc");
		String strNeedContact = jo.optString("needContact");
		if ("1".equals(strNeedContact)) {
			isNeedContact = true;
		} else {
			isNeedContact = false;
		}
		String strPriceFixed = jo.optString("priceFixed");
		if ("1".equals(strPriceFixed)) {
			priceFixed = true;
		} else {
			priceFixed = false;
		}
		// "can_join" takes precedence when present. Otherwise joining is allowed only when
		// "stop_apply" is "0" and "activity_status" is "1". With neither key, joinValue stays 0, so
		// canJoin becomes false and overrides the field's default of true.
		int joinValue = 0;
		if (jo.has("can_join")) {
			// A non-numeric "can_join" reads as 0 through optInt and so blocks joining.
			joinValue = jo.optInt("can_join");
		} else if (jo.has("stop_apply")) {
			String isStop = jo.optString("stop_apply");
			String status = jo.optString("activity_status");
			// A missing "activity_status" reads as an empty string, which fails the check, so a
			// "stop_apply" of "0" alone does not allow joining.
			if (isStop.equals("0") && status.equals("1")) {
				joinValue = 1;
			} else {
				joinValue = 0;
			}
		}
		if (joinValue == 1) {
			canJoin = true;
		} else {
			canJoin = false;
		}
		liveCount = jo.optString("live_join_count");
		JSONObject joUser = jo.optJSONObject("user_info");
		// The publisher comes from "user_info", or from "captain" when that object is absent; with
		// neither object, publisher stays null.
		if (joUser == null) {
			joUser = jo.optJSONObject("captain");
		}
		if (joUser != null) {
			publisher = new User(joUser);
		}
		travelPhone = jo.optString("phone");
		shareUrl = jo.optString("share_url");
		// optInt gives 0 when "evaluation_count" is missing or not numeric.
		commentCount = jo.optInt("evaluation_count");
		JSONObject detail = jo.optJSONObject("activity_detail");
		// Without "activity_detail", content, userinfo and comment keep their null defaults
		// instead of becoming empty strings, unlike most other string fields here.
		if (detail != null) {
			content = detail.optString("content");
			userinfo = detail.optString("userinfo");
			comment = detail.optString("comment");
		}
		JSONArray jaSkuList = jo.optJSONArray("sku_list");
		// skuList stays null for a missing or empty "sku_list", and entries that are not objects
		// are skipped.
		if (jaSkuList != null && jaSkuList.length() > 0) {
			skuList = new ArrayList<SkuInfo>();
			for (int j = 0; j < jaSkuList.length(); j++) {
				JSONObject joSku = jaSkuList.optJSONObject(j);
				if (joSku != null) {
					SkuInfo info = new SkuInfo(joSku);
					skuList.add(info);
				}
			}
		}
		//活动时间描述、活动标签、活动图标
		timeDesc = jo.optString("time_desc");
		JSONArray jaTagList = jo.optJSONArray("tags");
		if(jaTagList != null && jaTagList.length() > 0){
			tagList = new ArrayList<GeneralInfo>();
			for (int j = 0; j < jaTagList.length(); j++) {
				JSONObject joTag = jaTagList.optJSONObject(j);
				if (joTag != null) {
					GeneralInfo info = new GeneralInfo();
					// Tags reuse GeneralInfo, with the tag name as id and its "status" as content.
					info.setId(joTag.optString("name"));
					info.setContent(joTag.optString("status"));
					tagList.add(info);
				}
			}
		}
		JSONArray jaIconList = jo.optJSONArray("ico");
		if(jaIconList != null && jaIconList.length() > 0){
			iconList = new ArrayList<GeneralInfo>();
			for (int i = 0; i < jaIconList.length(); i++) {
				JSONObject joIco = jaIconList.optJSONObject(i);
				if (joIco != null) {
					GeneralInfo info = new GeneralInfo();
					// Icons carry the name both as id and as content, and the "ico" image URL in
					// img.
					info.setId(joIco.optString("name"));
					info.setContent(joIco.optString("name"));
					info.setImg(joIco.optString("ico"));
					iconList.add(info);
				}
			}
		}
	}

	@Override
	public int hashCode() {
		// Hashes travelID alone to match equals; a null id gives 31.
		return 31 + ((travelID == null) ? 0 : travelID.hashCode());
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
		TravelInfo other = (TravelInfo) obj;
		// Objects parsed from JSON without either id key share the empty-string id and so all
		// compare equal. Instances from the no-arg constructor share a null id and also compare
		// equal to each other.
		if (travelID == null) {
			if (other.travelID != null) {
				return false;
			}
		} else if (!travelID.equals(other.travelID)) {
			return false;
		}
		return true;
	}

}
