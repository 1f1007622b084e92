/*
 * Describes one live session tied to an activity: its identifiers, cover image, status flags,
 * captain and a block of counters, all read from one JSON object. Integer flags from JSON become
 * booleans, while the counters stay as strings. Some time fields are parsed from JSON, and others
 * are left to their setters.
 */
package cn.pelbeno.sahuan.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LivingInfo implements Serializable {
	private static final long serialVersionUID = -4097234632977463253L;

	private String liveID = null;// 直播ID
	private String travelID = null;// 活动ID

	private String sku = null;// 活动sku

	private String liveImg = null;// 直播题图
	private boolean isLiving = false;// 是否是直播中(1代表直播中)
	private boolean canPublish = false;// 是否可以发起直播。
	private String travelName = null;// 活动名；

	private User captain = null;// 队长信息

	private String joinCount = null;// 参与人数
	private String likeCount = null;// 点赞数
	private String commnetCount = null;// 评论数
	private String recordCount = null;// 语音数
	private String hitsCount = null;// 点击数
	/**
	 * startTime and endTime are never read from JSON and stay 0 until set.
	 */
	private long startTime = 0;// 开始时间
	private long endTime = 0;
	private long baseTime = 0;// 基准时间
	private long lastUpdateTime = 0;// 最后更新时间

	public LivingInfo() {
		super();
	}

	/**
	 * With a null object, every field keeps its default: null strings and captain, false flags and
	 * zero times.
	 */
	public LivingInfo(JSONObject jo) {
		super();
		if (jo != null) {
			liveID = jo.optString("live_info_id");
			travelID = jo.optString("activity_id");
			sku = jo.optString("sku");
			travelName = jo.optString("activity_name");
			liveImg = jo.optString("image");
			// base_time, and last_update_time below, default to 0 when the key is absent or not
			// numeric.
			baseTime = jo.optLong("base_time");
			// optInt returns 0 for a missing key, so only a value of 1 enables publishing,
			// including a numeric string "1" that optInt coerces. A value of 0, 2 or a missing key
			// gives false.
			int publishValue = jo.optInt("canPublish");
			if (publishValue == 1) {
				canPublish = true;
			} else {
				canPublish = false;
			}
			int status = jo.optInt("status");
			// Same rule as canPublish: status 1 means live, and any other value or a missing key
			// means not live.
			if (status == 1) {
				isLiving = true;
			} else {
				isLiving = false;
			}
			lastUpdateTime = jo.optLong("last_update_time");

			JSONObject joCaptain = jo.optJSONObject("captain");
			// captain stays null when the "captain" object is absent, so callers of getCaptain
			// must expect null.
			if (joCaptain != null) {
				captain = new User(joCaptain);
			}

			JSONObject count = jo.optJSONObject("count");
			// Without a "count" object, all five counters stay null. With it, a missing key inside
			// gives an empty string, and values are kept as the server's strings.
			if (count != null) {
				likeCount = count.optString("fav_count");
				commnetCount = count.optString("comment_count");
				recordCount = count.optString("record_count");
				joinCount = count.optString("user_count");
				hitsCount = count.optString("hits_count");
			}
		}
	}

	public String getLiveID() {
		return liveID;
	}

	public void setLiveID(String liveID) {
		this.liveID = liveID;
	}

	public String getTravelID() {
		return travelID;
	}

	public void setTravelID(String travelID) {
		this.travelID = travelID;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getLiveImg() {
		return liveImg;
	}

	public void setLiveImg(String liveImg) {
		this.liveImg = liveImg;
	}

	public boolean isLiving() {
		return isLiving;
	}

	public void setLiving(boolean isLiving) {
		this.isLiving = isLiving;
	}

	public String getTravelName() {
		return travelName;
	}

	public void setTravelName(String travelName) {
		this.travelName = travelName;
	}

	public User getCaptain() {
		return captain;
	}

	public void setCaptain(User captain) {
		this.captain = captain;
	}

	public String getJoinCount() {
		return joinCount;
	}

	public void setJoinCount(String joinCount) {
		this.joinCount = joinCount;
	}

	public String getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(String likeCount) {
		this.likeCount = likeCount;
	}

	/**
	 * Reads the commnetCount field, although the getter and setter use the spelling Comment.
	 */
	public String getCommentCount() {
		return commnetCount;
	}

	public void setCommentCount(String commnetCount) {
		this.commnetCount = commnetCount;
	}

	public String getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(String recordCount) {
		this.recordCount = recordCount;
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

	public String getHitsCount() {
		return hitsCount;
	}

	public void setHitsCount(String hitsCount) {
		this.hitsCount = hitsCount;
	}

	public long getBaseTime() {
		return baseTime;
	}

	public void setBaseTime(long baseTime) {
		this.baseTime = baseTime;
	}

	public boolean isCanPublish() {
		return canPublish;
	}

	public void setCanPublish(boolean canPublish) {
		this.canPublish = canPublish;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
