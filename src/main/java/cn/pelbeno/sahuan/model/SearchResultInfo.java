/*
 * Parses a search response holding up to three sections: users, live items and activities. Each
 * section has a total, a page count and a list of items. Each section object is optional, and a
 * missing one leaves its count at 0 and its list null. All three sections write the same totalPage
 * field.
 */
package cn.pelbeno.sahuan.model;

import cn.yohoutils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultInfo implements Serializable {
	
	private static final long serialVersionUID = -2503642100092395268L;
	/**
	 * The JSON constructor never touches this field; only setMessga assigns it.
	 */
	private String messga;//查找状态信息
	private int userCount;
	private List<User> userList;
	private int liveCount;
	private List<LivingInfo> liveList;
	private int travelCount;
	private List<TravelInfo> travelList;
	private int totalPage;
	
	public String getMessga() {
		return messga;
	}
	public void setMessga(String messga) {
		this.messga = messga;
	}
	public int getUserCount() {
		return userCount;
	}
	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}
	public List<User> getUserList() {
		return userList;
	}
	public void setUserList(List<User> userList) {
		this.userList = userList;
	}
	public int getLiveCount() {
		return liveCount;
	}
	public void setLiveCount(int liveCount) {
		this.liveCount = liveCount;
	}
	public List<LivingInfo> getLiveList() {
		return liveList;
	}
	public void setLiveList(List<LivingInfo> liveList) {
		this.liveList = liveList;
	}
	
	public int getTravelCount() {
		return travelCount;
	}
	public void setTravelCount(int travelCount) {
		this.travelCount = travelCount;
	}
	public List<TravelInfo> getTravelList() {
		return travelList;
	}
	public void setTravelList(List<TravelInfo> travelList) {
		this.travelList = travelList;
	}
	public int getTotalPage() {
		return totalPage;
	}
	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public SearchResultInfo(JSONObject jo) {
		// A null argument leaves all counts at 0, all lists null and totalPage at 0.
		if (jo == null) return;
		JSONObject joUser = jo.optJSONObject("user");
		if (joUser != null) {
			// The total is read as a string and converted by StringUtil.valueOfInt with 0 passed
			// as the fallback.
			userCount = StringUtil.valueOfInt(joUser.optString("total"),0);
			totalPage = joUser.optInt("totalPage");
			JSONArray jaUser = joUser.optJSONArray("list");
			// A present but empty list still leaves userList null, and array entries that are not
			// objects are skipped; the live and activity sections follow the same rule.
			if (jaUser != null && jaUser.length() > 0) {
				userList = new ArrayList<User>();
				for (int i = 0; i < jaUser.length(); i++) {
					JSONObject joItem = jaUser.optJSONObject(i);
					if (joItem != null)  {
						User user = new User(joItem);
						userList.add(user);
					}
				}
			}
		}
		JSONObject joLive = jo.optJSONObject("live");
		if (joLive != null) {
			liveCount = StringUtil.valueOfInt(joLive.optString("total"),0);
			// Overwrites any page count already taken from the user section.
			totalPage = joLive.optInt("totalPage");
			JSONArray jaLive = joLive.optJSONArray("list");
			if (jaLive != null && jaLive.length() > 0) {
				liveList = new ArrayList<LivingInfo>();
				for (int i = 0; i < jaLive.length(); i++) {
					JSONObject joItem = jaLive.optJSONObject(i);
					if (joItem != null)  {
						LivingInfo live = new LivingInfo(joItem);
						liveList.add(live);
					}
				}
			}
		}
		JSONObject joTravel = jo.optJSONObject("activity");
		if (joTravel != null) {
			travelCount = StringUtil.valueOfInt(joTravel.optString("total"),0);
			// The sections are read in the order user, live, activity, and the last one present
			// decides totalPage. For example, user with totalPage 3 and activity with totalPage 5
			// leave 5.
			totalPage = joTravel.optInt("totalPage");
			JSONArray jaTravel = joTravel.optJSONArray("list");
			if (jaTravel != null && jaTravel.length() > 0) {
				travelList = new ArrayList<TravelInfo>();
				for (int i = 0; i < jaTravel.length(); i++) {
					JSONObject joItem = jaTravel.optJSONObject(i);
					if (joItem != null)  {
						TravelInfo travel = new TravelInfo(joItem);
						travelList.add(travel);
					}
				}
			}
		}
	}
	
}
