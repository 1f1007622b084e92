/*
 * Models one published entry with its publisher, time, text, media URLs, images, location, like
 * and comment counts, comments and the nicknames of users who liked it. The JSON constructor reads
 * top-level metadata and the nested "data" content. It builds a CommentInfo for each comment and
 * keeps only the like entries that pass a status check. Identity for equals and hashCode rests on
 * the live ID alone.
 */
package cn.pelbeno.sahuan.model;

import cn.yohoutils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveDetailItemInfo implements Serializable {
	private static final long serialVersionUID = -4097234632977463253L;

	private String liveID = null;// 直播唯一
	private User publsihUser;// 发布者
	private long publishTime;// 直播时间
	private String audioUrl = null;// 语音文件地址
	private String videoUrl = null;// 视频文件地址
	private String content = null;// 故事文字
	private List<String> imageList = null;// 图片列表
	private String location = null;// 位置
	private String likeCount = null;// 点赞数
	private String day;// 天
	private String commentCount = null;// 评论数
	private String isLiked = null;// 该条点赞状态（1代表点赞）
	private List<String> likeList = null;// 点赞列表
	private List<CommentInfo> commentList = null;// 评论列表
	/**
	 * Starts at 1 and is never read from JSON; only setSendStatus changes it.
	 */
	private int sendStatus = 1;// 发送状态

	public LiveDetailItemInfo() {
		super();
	}

	public LiveDetailItemInfo(JSONObject jo) {
		super();
		if (jo != null) {
			liveID = jo.optString("live_id");
			publishTime = StringUtil.valueOfLong(jo.optString("time"), 0);
			likeCount = jo.optString("fav_count");
			commentCount = jo.optString("comment_count");
			// A User is constructed even when "user_info" is absent. In that case optJSONObject
			// returns null, and that null is what the User constructor receives.
			publsihUser = new User(jo.optJSONObject("user_info"));

			JSONObject data = jo.optJSONObject("data");
			if (data != null) {
				content = data.optString("text");
				videoUrl = data.optString("video");
				audioUrl = data.optString("audio");
				JSONArray images = data.optJSONArray("images");
				// Blank image entries are skipped. A present but empty array gives an empty list,
				// while an absent one leaves imageList null.
				if (images != null) {
					imageList = new ArrayList<String>();
					for (int i = 0; i < images.length(); i++) {
						String image = images.optString(i);
						if (!StringUtil.isEmpty(image)) {
							imageList.add(image);
						}
					}
				}

				JSONObject joLocation = data.optJSONObject("location");
				if (joLocation != null) {
					location = joLocation.optString("name");
					// optString returns the text "null" for a JSON null value, so that literal is
					// turned back into a real null here.
					if ("null".equals(location)) {
						location = null;
					}
				}
			}

			isLiked = jo.optString("favStatus");// 该条点赞状态

			JSONArray comments = jo.optJSONArray("comments");// 评论列表
			if (comments != null) {
				commentList = new ArrayList<CommentInfo>();
				// Each slot is parsed even if it is not an object; optJSONObject then yields null,
				// and the added CommentInfo keeps its default fields. As a result, commentList
				// always has the same length as the array.
				for (int i = 0; i < comments.length(); i++) {
					CommentInfo info = new CommentInfo(comments
							.optJSONObject(i));
					commentList.add(info);
				}
			}

			JSONArray likes = jo.optJSONArray("favlist");// 点赞的列表
			if (likes != null) {
				likeList = new ArrayList<String>();
				for (int i = 0; i < likes.length(); i++) {
					JSONObject like = likes.optJSONObject(i);
					if (like != null) {
						String status = like.optString("status");
						// Only entries whose status is "1" count, and only their nickname is kept.
						// For example, [{status:"1",nickname:"A"},{status:"0",nickname:"B"}] gives
						// ["A"].
						if ("1".equals(status)) {
							likeList.add(like.optString("nickname"));
						}
					}
				}
			}
		}
	}

	public String getLiveID() {
		return liveID;
	}

	public void setLiveID(String liveID) {
		this.liveID = liveID;
	}

	public User getPublishUser() {
		return publsihUser;
	}

	public void setPublishUser(User publsihUser) {
		this.publsihUser = publsihUser;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public List<String> getImageList() {
		return imageList;
	}

	public void setImageList(List<String> imageList) {
		this.imageList = imageList;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(String likeCount) {
		this.likeCount = likeCount;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	/**
	 * True only for the exact string "1"; null, empty or "0" all read as not liked.
	 */
	public boolean getIsLiked() {
		return "1".equals(isLiked);
	}

	public void setIsLiked(String isLiked) {
		this.isLiked = isLiked;
	}

	public List<String> getLikeList() {
		return likeList;
	}

	public void setLikeList(List<String> likeList) {
		this.likeList = likeList;
	}

	public List<CommentInfo> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<CommentInfo> commentList) {
		this.commentList = commentList;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	/**
	 * 发送状态。
	 */
	public int getSendStatus() {
		return sendStatus;
	}

	/**
	 * 发送状态。
	 */
	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((liveID == null) ? 0 : liveID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LiveDetailItemInfo other = (LiveDetailItemInfo) obj;
		if (liveID == null) {
			if (other.liveID != null)
				return false;
		} else if (!liveID.equals(other.liveID))
			return false;
		return true;
	}

}
