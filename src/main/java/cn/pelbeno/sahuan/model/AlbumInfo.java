/*
 * Parses one album from a JSON object into read-only fields. A missing text key becomes an empty
 * string and a missing total becomes 0, while a null object leaves every field at its initial null
 * or 0.
 */
package cn.pelbeno.sahuan.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相册：名称、预览图片与照片总数
 */
public class AlbumInfo {

	private String albumID = null;
	private String albumName = null;
	private List<String> photos = null;// 预览图片链接
	private int total = 0;// 照片总数

	/**
	 * photos stays null without a "photos" array; blank URLs are dropped.
	 */
	public AlbumInfo(JSONObject jo) {
		if (jo == null)
			return;
		albumID = jo.optString("id");
		albumName = jo.optString("name");
		// total is the server's count and is separate from the size of photos, which holds only
		// previews.
		total = jo.optInt("total");
		JSONArray jaPhotos = jo.optJSONArray("photos");
		if (jaPhotos != null) {
			photos = new ArrayList<String>();
			for (int i = 0; i < jaPhotos.length(); i++) {
				String url = jaPhotos.optString(i);
				// Empty entries are skipped, e.g. ["a.jpg","","b.jpg"] keeps two URLs.
				if (url.length() > 0) {
					photos.add(url);
				}
			}
		}
	}

	public String getAlbumID() {
		return albumID;
	}

	public String getAlbumName() {
		return albumName;
	}

	public List<String> getPhotos() {
		return photos;
	}

	public int getTotal() {
		return total;
	}
}
