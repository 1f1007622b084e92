/*
 * Turns one banner object from a JSON response into a serializable bean. Each field is read from a
 * primary key, and alternate keys are tried when that key comes back empty.
 */
package cn.pelbeno.sahuan.model;

import cn.yohoutils.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class BannerInfo implements Serializable {
	private static final long serialVersionUID = -4097234632977463253L;
	private String bannerID = null;// banner唯一

	private String bannerType = null;// banner类型
	private String bannerImg = null;// banner图
	private String bannerValue = null;// banner内容（val/v/url）
	private String bannerExplain = null;// banner简介
	private String title = null;// 标题文字

	public BannerInfo() {
		super();
	}

	/**
	 * A null object leaves every field null; otherwise a missing key comes back from optString as
	 * an empty string rather than null. bannerExplain and title are never read here and stay null
	 * until their setters run.
	 */
	public BannerInfo(JSONObject jo) {
		super();
		if (jo != null) {
			bannerID = jo.optString("id");
			bannerType = jo.optString("type");
			// Fallback order is "type", then "t". For example, {"t":"2"} leaves "type" empty, so
			// bannerType becomes "2".
			if(StringUtil.isEmpty(bannerType)){
				bannerType = jo.optString("t");				
			}
			bannerImg = jo.optString("image");
			// Tries "val", then "v", then "url", and the first non-empty one wins. If all three
			// are absent, the value ends up as an empty string.
			bannerValue = jo.optString("val");
			if(StringUtil.isEmpty(bannerValue)){
				bannerValue = jo.optString("v");				
			}
			if(StringUtil.isEmpty(bannerValue)){
				bannerValue = jo.optString("url");				
			}
		}
	}

	public String getBannerID() {
		return bannerID;
	}

	public void setBannerID(String bannerID) {
		this.bannerID = bannerID;
	}

	public String getBannerType() {
		return bannerType;
	}

	public void setBannerType(String bannerType) {
		this.bannerType = bannerType;
	}

	public String getBannerImg() {
		return bannerImg;
	}

	public void setBannerImg(String bannerImg) {
		this.bannerImg = bannerImg;
	}

	public String getBannerValue() {
		return bannerValue;
	}

	public void setBannerValue(String bannerValue) {
		this.bannerValue = bannerValue;
	}

	public String getBannerExplain() {
		return bannerExplain;
	}

	public void setBannerExplain(String bannerExplain) {
		this.bannerExplain = bannerExplain;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
