/*
 * Holds a message: its text, a formatted time, an optional cover image with its link type and
 * value, and an optional button link, all parsed from one JSON object.
 */
package cn.pelbeno.sahuan.model;

import cn.pelbeno.sahuan.util.TazuPublicFunction;

import java.io.Serializable;

import org.json.JSONObject;

public class MsgInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String imageUrl = null;// 图片地址
	private String imageLinkType = null;// 图片连接类型
	private String imageLinkValue = null;// 图片连接相关内容
	private String itemLinkType = null;// 条目按钮类型
	private String itemLinkValue = null;// 条目按钮相关内容
	private String time = null;// 时间
	private String content = null;
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getImageLinkType() {
		return imageLinkType;
	}
	public void setImageLinkType(String imageLinkType) {
		this.imageLinkType = imageLinkType;
	}
	public String getImageLinkValue() {
		return imageLinkValue;
	}
	public void setImageLinkValue(String imageLinkValue) {
		this.imageLinkValue = imageLinkValue;
	}
	public String getItemLinkType() {
		return itemLinkType;
	}
	public void setItemLinkType(String itemLinkType) {
		this.itemLinkType = itemLinkType;
	}
	public String getItemLinkValue() {
		return itemLinkValue;
	}
	public void setItemLinkValue(String itemLinkValue) {
		this.itemLinkValue = itemLinkValue;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}


	public MsgInfo() {
		super();
	}

	public MsgInfo(JSONObject jo) {
		super();
		if (jo != null) {
			content = jo.optString("content");
			// "time" is taken as seconds and scaled to milliseconds before formatting, so 1500
			// becomes 1500000 ms. A missing key gives 0 seconds, which is still passed to the
			// formatter.
			long seconds = jo.optLong("time");
			time = TazuPublicFunction.getPublishTimeByMillis(seconds * 1000);
			JSONObject cover = jo.optJSONObject("cover");
			// Without "cover", the three image fields stay null. With it, any missing key inside
			// becomes an empty string.
			if (cover != null) {
				imageUrl = cover.optString("image");
				imageLinkType = cover.optString("linkType");
				imageLinkValue = cover.optString("value");
			}
			JSONObject btn = jo.optJSONObject("btn");
			// The same holds for "btn": when it is absent, both item link fields stay null.
			if (btn != null) {
				itemLinkType = btn.optString("linkType");
				itemLinkValue = btn.optString("value");
			}
		}
	}
	
}
