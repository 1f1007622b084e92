/*
 * Holds one photo's URL from the url key; it is empty when the key is missing and null when no
 * object is given.
 */
package cn.pelbeno.sahuan.model;

import org.json.JSONObject;

/**
 * 相册里的一张照片
 */
public class PhotoInfo {

	private String photoUrl = null;

	public PhotoInfo(JSONObject jo) {
		if (jo == null)
			return;
		photoUrl = jo.optString("url");
	}

	public String getPhotoUrl() {
		return photoUrl;
	}
}
