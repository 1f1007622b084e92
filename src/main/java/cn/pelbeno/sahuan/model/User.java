/*
 * Holds one user, either built from a server JSON object or filled through setters, and
 * serializable as a whole. The constructor copies each wire key into a field and renames several
 * (uid, session_code, email, city, space_bg, isCaptain). It also converts numbers: score to a
 * float, birth and join_time to long seconds, and the counts to int. Identity is the id alone, so
 * equals and hashCode ignore every other field.
 */
package cn.pelbeno.sahuan.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用户信息：登录用户，以及列表里的用户、队长、发布者
 */
public class User implements Serializable {

	private static final long serialVersionUID = 5370946185312741009L;
	private String id = null;// 用户ID
	private String sessionCode = null;// 登录凭证
	private String account = null;// 登录账号（客户端保存）
	private String password = null;// 密码（客户端保存）
	private String mail = null;
	private String mobile = null;
	private String nickname = null;
	private String avatar = null;// 头像
	private String bgImgUrl = null;// 空间背景图
	private String sex = null;// 1男 2女
	private String age = null;
	private long birthDay = 0;// 生日（秒）
	private String location = null;// 所在城市
	private String desc = null;// 签名
	private boolean captain = false;// 是否队长
	/**
	 * Not read from JSON; only setCouponCount changes it, so a freshly parsed user has 0.
	 */
	private int couponCount = 0;
	private int liveCount = 0;
	private float score = 0;// 评分 0-5
	private String mark = "";// 标签行（界面直接trim，不能为null）
	private String type = null;
	private String job = null;
	private String remarks = null;
	private String content = null;// 介绍（HTML）
	private int commentCount = 0;
	private int publishCount = 0;
	private int albumCount = 0;
	private int visitCount = 0;
	private long joinTime = 0;// 加入时间（秒）
	private String shareUrl = null;
	private String shareImg = null;

	/**
	 * Leaves every field at its default, with mark an empty string rather than null.
	 */
	public User() {
	}

	/**
	 * A null jo leaves every field at its default. Account and password are never sent by the
	 * server; the app fills them in itself.
	 */
	public User(JSONObject jo) {
		if (jo == null)
			return;
		// The id comes from uid, not id; equals and hashCode rest on it, so a JSON object without
		// uid yields an empty id.
		id = jo.optString("uid");
		sessionCode = jo.optString("session_code");
		nickname = jo.optString("nickname");
		avatar = jo.optString("avatar");
		mobile = jo.optString("mobile");
		mail = jo.optString("email");
		sex = jo.optString("sex");
		age = jo.optString("age");
		// optLong gives 0 when birth is missing or not a number, so 0 is the only sign that the
		// birthday is unknown.
		birthDay = jo.optLong("birth");
		location = jo.optString("city");
		desc = jo.optString("desc");
		bgImgUrl = jo.optString("space_bg");
		// optInt coerces the value, so a numeric 1 or the string "1" makes a captain; 0, 2 or a
		// missing key give false.
		captain = jo.optInt("isCaptain") == 1;
		// The default 0 covers a missing or non-numeric score, e.g. "4.5" gives 4.5f and "n/a"
		// gives 0.
		score = (float) jo.optDouble("score", 0);
		// optString returns an empty string for a missing mark, so the rule that mark is never
		// null still holds after parsing.
		mark = jo.optString("mark");
		type = jo.optString("type");
		job = jo.optString("job");
		remarks = jo.optString("remarks");
		content = jo.optString("content");
		// Seconds like birth; a missing or non-numeric join_time gives 0.
		joinTime = jo.optLong("join_time");
		// Each count uses optInt with default 0, so a missing key and a real zero look the same.
		visitCount = jo.optInt("visit_count");
		liveCount = jo.optInt("live_count");
		publishCount = jo.optInt("publish_count");
		albumCount = jo.optInt("album_count");
		commentCount = jo.optInt("comment_count");
		// Share link and image stay empty strings when the server sends none.
		shareUrl = jo.optString("share_url");
		shareImg = jo.optString("share_img");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSessionCode() {
		return sessionCode;
	}

	public void setSessionCode(String sessionCode) {
		this.sessionCode = sessionCode;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getBgImgUrl() {
		return bgImgUrl;
	}

	public void setBgImgUrl(String bgImgUrl) {
		this.bgImgUrl = bgImgUrl;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public long getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(long birthDay) {
		this.birthDay = birthDay;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isCaptain() {
		return captain;
	}

	public void setCaptain(boolean captain) {
		this.captain = captain;
	}

	public int getCouponCount() {
		return couponCount;
	}

	public void setCouponCount(int couponCount) {
		this.couponCount = couponCount;
	}

	public int getLiveCount() {
		return liveCount;
	}

	public void setLiveCount(int liveCount) {
		this.liveCount = liveCount;
	}

	public float getScore() {
		return score;
	}

	public String getMark() {
		return mark;
	}

	public String getType() {
		return type;
	}

	public String getJob() {
		return job;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getContent() {
		return content;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getPublishCount() {
		return publishCount;
	}

	public int getAlbumCount() {
		return albumCount;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public long getJoinTime() {
		return joinTime;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getShareImg() {
		return shareImg;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 31, which stays consistent with equals treating two null ids as
		// equal.
		return 31 + ((id == null) ? 0 : id.hashCode());
	}

	/**
	 * Users are equal when their ids match; this is how a screen tells "me" from others.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		User other = (User) obj;
		// A null id never equals a non-null one, and subclasses never equal a User because
		// getClass must match exactly.
		return id == null ? other.id == null : id.equals(other.id);
	}
}
