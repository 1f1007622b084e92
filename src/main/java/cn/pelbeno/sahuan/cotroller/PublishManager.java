/*
 * Wraps the app's server endpoints and a small on-disk cache of diary item lists for one shared
 * manager object. Each network method checks NetworkManager for a data connection, fills a string
 * parameter map, builds an HttpManager for an endpoint path, attaches a listener, and then calls
 * request(). The listener turns the returned ServiceInfo into the caller's ContentListener
 * callbacks, sometimes after parsing the data into model objects. When there is no connection, a
 * method either calls the listener's onNetWorkError or shows UIUtil's network message without
 * calling the listener, depending on the method. The cache keeps two serialized files per diary
 * ID, one for loaded items and one for items still being published, and getLiveDetail(String)
 * merges them.
 */
package cn.pelbeno.sahuan.cotroller;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.model.CommentInfo;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.model.LiveDetailItemInfo;
import cn.pelbeno.sahuan.model.LocalInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.ServiceInfo;
import cn.pelbeno.sahuan.model.UploadFile;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.BaseHttpManager;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.request.HttpManager;
import cn.pelbeno.sahuan.request.HttpMothed;
import cn.pelbeno.sahuan.util.NetworkManager;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StorageUtil;
import cn.yohoutils.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishManager {
	public static interface ProcessListener {
		public void onProcess(int progress);
	}

	/**
	 * Shared instance, created on the first call to instance(); the constructor is public, so
	 * callers can still create separate objects.
	 */
	private static PublishManager instance;
	/**
	 * Filename prefix for the cached detail list, giving files named like "detail_<liveID>.bin".
	 */
	private final String LIVE_DETAIL = "detail";
	/**
	 * Filename prefix for the list of items still being published, giving files named like
	 * "publish_<liveID>.bin".
	 */
	private final String LIVE_PUBLISH = "publish";

	public PublishManager() {
	}

	/**
	 * Creates the instance on first use and returns the same object on every later call.
	 */
	public static PublishManager instance() {
		if (instance == null) {
			instance = new PublishManager();
		}
		return instance;
	}

	/**
	 * 设置日记的图片外链
	 * 
	 * @param liveID
	 * @param image
	 * @param listener
	 */
	public void setLiveCover(String liveID, String image,
			final ContentListener<String> listener) {
		// With no data connection, this method only shows the global network message, and the
		// listener gets no callback at all.
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("live_info_id", liveID);
			parmars.put("image", image);
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/cover", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							// The listener gets only the "cover" string from the data object; if
							// the data is null, onSuccess is not called, so the caller hears
							// nothing.
							JSONObject data = (JSONObject) result
									.getDataResponse();
							if (data != null) {
								listener.onSuccess(data.optString("cover"));
							}
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 登记日记
	 * 
	 * @param tempID
	 * @param liveID
	 * @param travelID
	 * @param listener
	 */
	public void publish(final String tempID, String liveID, String travelID, String sku,
			String text, List<String> images, String video, String audio,
			LocalInfo localInfo, final ContentListener<ResultInfo<GeneralInfo>> listener) {
		// Unlike most methods here, the offline case is reported to the listener through
		// onNetWorkError rather than shown directly.
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			// The live_info_id parameter is sent only when an ID exists, so an empty liveID leaves
			// it out of the request.
			if (!StringUtil.isEmpty(liveID)) {
				parmars.put("live_info_id", liveID);
			}
			parmars.put("activity_id", travelID);
			parmars.put("sku", sku);

			if (!StringUtil.isEmpty(text)) {
				try {
					// The text is percent-encoded as UTF-8 before it goes into the map; for
					// example "a b" becomes "a+b". Every Java platform must support UTF-8, so the
					// catch branch, which would drop the text, is not reached in practice.
					String strContent = URLEncoder.encode(text, "utf-8");
					parmars.put("text", strContent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// The image names are joined with commas by writing a comma before each one and then
			// removing the first character; for ["a.jpg","b.jpg"] the buffer is ",a.jpg,b.jpg" and
			// the value sent is "a.jpg,b.jpg". The size check keeps substring(1) from running on
			// an empty buffer.
			if (images != null && images.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < images.size(); i++) {
					sb.append(",").append(images.get(i));
				}
				String imageStr = sb.toString().substring(1);
				parmars.put("images", imageStr);
			}
			if (!StringUtil.isEmpty(video)) {
				parmars.put("video", video);
			}

			if (!StringUtil.isEmpty(audio)) {
				parmars.put("audio", audio);
			}

			// Location is sent as "longitude,latitude,name", for example "116.4,39.9,Park", in
			// that order.
			if (localInfo != null) {
				parmars.put("location", new StringBuilder()
						.append(localInfo.getLongitude()).append(",")
						.append(localInfo.getLatitude()).append(",")
						.append(localInfo.getLocalName()).toString());
			}
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/publish", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							// The caller's tempID is paired with the server's "live_id", so the
							// caller can match the local placeholder to the item that was created.
							GeneralInfo generalInfo = null;
							if (data != null) {
								generalInfo = new GeneralInfo(tempID,
										data.optString("live_id"));
							}
							ResultInfo<GeneralInfo> info = new ResultInfo<GeneralInfo>();
							info.setInfo(generalInfo);
							// The share link goes in the message field; when the data is null,
							// both info and message stay null, but onSuccess is still called.
							info.setMessage(data != null ? data.optString("shareLink") : null);
							listener.onSuccess(info);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			listener.onNetWorkError();
		}
	}
	
	/**
	 * 发布车里云图
	 * 
	 * @param name
	 * @param topic
	 * @param content
	 * @param images
	 * @param listener
	 */
	public void publishCopter(String name, String topic,
			String content, List<String> images,
			final ContentListener<JSONObject> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("name", name);
			parmars.put("topic", topic);
			parmars.put("content", content);
			// Same comma-joining as in publish: ["x","y"] is sent as "x,y".
			if (images != null && images.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < images.size(); i++) {
					sb.append(",").append(images.get(i));
				}
				String imageStr = sb.toString().substring(1);
				parmars.put("images", imageStr);
			}
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"web/chelicopter/docreate", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							// The raw data object is passed on unchanged, even when it is null.
							listener.onSuccess(data);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			listener.onNetWorkError();
		}
	}
	
	/**
	 * 发布爱心救助信息
	 * 
	 * @param type
	 * @param name
	 * @param reason
	 * @param destination
	 * @param content
	 * @param price
	 * @param images
	 * @param listener
	 */
	public void publishDonation(String type, String name, String reason,
			String destination, String content,String price,
			List<String> images, final ContentListener<JSONObject> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("type", type);
			parmars.put("name", name);
			parmars.put("reason", reason);
			parmars.put("destination", destination);
			// The content argument is sent under the key "desc", not "content".
			parmars.put("desc", content);
			parmars.put("price", price);
			if (images != null && images.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < images.size(); i++) {
					sb.append(",").append(images.get(i));
				}
				String imageStr = sb.toString().substring(1);
				parmars.put("images", imageStr);
			}
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"web/donation/publish", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							listener.onSuccess(data);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			listener.onNetWorkError();
		}
	}
	
	/**
	 * 获取爱心基金类型
	 * 
	 * @param listener
	 */
	public void getDonationType(final ContentListener<JSONArray> listener) {
		if (NetworkManager.instance().isDataUp()) {
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"web/donation/gettype");
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							// This endpoint returns a JSON array as its data, so the response is
							// cast to JSONArray instead of JSONObject, and no parameter map is
							// built.
							JSONArray data = (JSONArray) result
									.getDataResponse();
							listener.onSuccess(data);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			listener.onNetWorkError();
		}
	}

	/**
	 * 获取日记详情
	 * 
	 * @param liveID
	 * @return
	 */
	public List<LiveDetailItemInfo> getLiveDetail(String liveID) {
		// Reads the cached detail list from the file named from the prefix and ID; for liveID "42"
		// that is "detail_42.bin" under ConfigManager's file path.
		List<LiveDetailItemInfo> list = (List<LiveDetailItemInfo>) StorageUtil
				.FileToObject(ConfigManager.getFilePath(LIVE_DETAIL + "_" + liveID
						+ ".bin"));
		// The publishing list comes back with every item's send status already set to 0 by
		// getLivePublishing.
		List<LiveDetailItemInfo> publishList = getLivePublishing(liveID);
		// With no cached items, the result is just the publishing list. Otherwise, removeAll drops
		// the cached entries that equal a publishing entry, and addAll appends the publishing
		// entries at the end. For example, cached [A,B] and publishing [B',C], with B' equal to B,
		// give [A,B',C].
		if (list == null || list.size() == 0) {
			list = publishList;
		} else {
			if (publishList != null) {
				list.removeAll(publishList);
				list.addAll(publishList);
			}
		}
		// Returns null when neither file holds a list.
		return list;
	}

	/**
	 * 保存日记详情
	 * 
	 * @param liveID
	 * @param list
	 */
	public void saveLiveDetail(String liveID, List<LiveDetailItemInfo> list) {
		String fileName = ConfigManager.getFilePath(LIVE_DETAIL + "_" + liveID + ".bin");
		// A null or empty list deletes the file instead of writing an empty one, so a later read
		// returns null and getLiveDetail falls back to the publishing list.
		if (list == null || list.size() == 0) {
			// 删除文件
			File file = new File(fileName);
			if (file != null && file.exists()) {
				file.delete();
			}
		} else {
			StorageUtil.SerializeToFile(list, fileName);
		}
	}

	/**
	 * 保存正在发表的日记列表
	 * 
	 * @param liveID
	 * @param list
	 */
	public void saveLivePublishing(String liveID, List<LiveDetailItemInfo> list) {
		// Uses the same naming and delete-on-empty rule as saveLiveDetail, but with the "publish"
		// prefix, so the two lists for one ID are stored in separate files.
		String fileName = ConfigManager.getFilePath(LIVE_PUBLISH + "_" + liveID + ".bin");
		if (list == null || list.size() == 0) {
			// 删除文件
			File file = new File(fileName);
			if (file != null && file.exists()) {
				file.delete();
			}
		} else {
			StorageUtil.SerializeToFile(list, fileName);
		}
	}

	/**
	 * 获取正在发表的日记列表
	 * 
	 * @param liveID
	 * @return
	 */
	public List<LiveDetailItemInfo> getLivePublishing(String liveID) {
		// Returns null when the file is missing; the loop below changes the objects that were read
		// back, not the file on disk.
		List<LiveDetailItemInfo> list = (List<LiveDetailItemInfo>) StorageUtil
				.FileToObject(ConfigManager.getFilePath(LIVE_PUBLISH + "_" + liveID
						+ ".bin"));
		// A post read back is no longer being sent: status 0 shows its retry icon.
		if (list != null) {
			for (LiveDetailItemInfo info : list) {
				info.setSendStatus(0);
			}
		}
		return list;
	}

	/**
	 * 请求日记详情(第一页请传空值)
	 * 
	 * @param liveID
	 * @param travelID
	 * @param listener
	 */
	public void getLiveDetail(String liveID, String travelID,String sku,
			String last_live_id, String type,
			final ContentListener<JSONObject> listener) {
		// Offline, this shows the network message and does not call the listener.
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			if (!StringUtil.isEmpty(liveID)) {
				parmars.put("live_info_id", liveID);
			}
			parmars.put("activity_id", travelID);
			parmars.put("sku", sku);
			// A missing type defaults to "old"; last_live_id is added only when given, so the
			// first page is requested by passing an empty value.
			parmars.put("type", (StringUtil.isEmpty(type) ? "old" : type));
			if (!StringUtil.isEmpty(last_live_id)) {
				parmars.put("last_live_id", last_live_id);
			}
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/detail", parmars);
			httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					JSONObject data = (JSONObject) result.getDataResponse();
					listener.onSuccess(data);
				}

				@Override
				public void onError(String code, String msg) {
					listener.onError(code, msg);
				}

				@Override
				public void onPreExecute() {
					listener.onPreExecute();
				}
			});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 设置日记喜欢
	 * 
	 * @param liveID
	 * @param isFav
	 * @param listener
	 */
	public void setLiveFav(String liveID, String isFav,
			final ContentListener<ResultInfo<String>> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("live_id", liveID);
			parmars.put("status", isFav);
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/fav", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							// Success gives the caller an empty ResultInfo, which only signals
							// that the request finished without error.
							ResultInfo<String> info = new ResultInfo<String>();
							listener.onSuccess(info);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 获取日记评论列表
	 * 
	 * @param travelID
	 * @param liveID
	 * @param listener
	 */
	public void getLiveCommentList(String travelID, String liveID,
			final ContentListener<ResultInfo<CommentInfo>> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("activity_id", travelID);
			parmars.put("live_id", liveID);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/getComment", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							ResultInfo<CommentInfo> info = new ResultInfo<CommentInfo>();
							// The total may arrive as a string, so it is parsed with
							// StringUtil.valueOfInt and falls back to 0; for example "12" gives
							// 12.
							info.setTotalCount(StringUtil.valueOfInt(
									data.optString("total"), 0));
							// The page count is read from the "tatalPage" key, and optInt gives 0
							// when the key is absent.
							info.setTotalPage(data.optInt("tatalPage"));
							JSONArray ja = data.optJSONArray("list");
							// Without a "list" array, the info list is left unset rather than set
							// to an empty list.
							if (ja != null) {
								List<CommentInfo> list = new ArrayList<CommentInfo>();
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jo = ja.optJSONObject(i);
									// Null elements of the array are skipped, so the result can be
									// shorter than ja.length().
									if (jo != null) {
										CommentInfo commentInfo = new CommentInfo(
												jo);
										list.add(commentInfo);
									}
								}
								info.setInfoList(list);
							}
							listener.onSuccess(info);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 添加评论
	 * 
	 * @param liveID
	 * @param content
	 * @param listener
	 */
	public void publishComment(String liveID, String content,
			final ContentListener<ResultInfo<String>> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("live_id", liveID);
			try {
				// The comment text is UTF-8 percent-encoded before sending; if encoding failed,
				// the request would go out without a "content" key.
				String strContent = URLEncoder.encode(content, "utf-8");
				parmars.put("content", strContent);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/comment", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							ResultInfo<String> info = new ResultInfo<String>();
							// The new comment's server ID becomes the info value, and the server's
							// message is passed along as the message.
							info.setInfo(data != null ? data.optString("id") : null);
							info.setMessage(result.getMsg());
							listener.onSuccess(info);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 获取参与人员列表
	 * 
	 * @param travelID
	 * @param sku
	 * @param listener
	 */
	public void getJoinUserList(String travelID, String sku, int type,
			final ContentListener<ResultInfo<User>> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("activity_id", travelID);
			parmars.put("sku", sku);
			// The int type is sent as its decimal text; for example 2 becomes "2".
			parmars.put("type", new StringBuilder().append(type).toString());
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/getUserList", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							ResultInfo<User> info = new ResultInfo<User>();
							// When the data is null, no list is set, but the server message is
							// still filled in and onSuccess is still called.
							if (data != null) {
								JSONArray ja = data.optJSONArray("list");
								List<User> infoList = new ArrayList<User>();
								if (ja != null) {
									for (int i = 0; i < ja.length(); i++) {
										User user = new User(ja
												.optJSONObject(i));
										infoList.add(user);
									}
								}
								info.setInfoList(infoList);
							}
							info.setMessage(result.getMsg());
							listener.onSuccess(info);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 获取喜欢人员列表
	 * 
	 * @param liveID
	 * @param listener
	 */
	public void getLikeUserList(String liveID,
			final ContentListener<ResultInfo<User>> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("live_id", liveID);
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/getFavList", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							// Builds the same shape of result as getJoinUserList, but for the
							// users who liked the item.
							ResultInfo<User> info = new ResultInfo<User>();
							if (data != null) {
								JSONArray ja = data.optJSONArray("list");
								List<User> infoList = new ArrayList<User>();
								if (ja != null) {
									for (int i = 0; i < ja.length(); i++) {
										User user = new User(ja
												.optJSONObject(i));
										infoList.add(user);
									}
								}
								info.setInfoList(infoList);
							}
							info.setMessage(result.getMsg());
							listener.onSuccess(info);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 删除日记
	 * 
	 * @param travelID
	 * @param liveID
	 * @param listener
	 */
	public void delLiveItem(String travelID, String liveID,
			final ContentListener<ResultInfo<String>> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("activity_id", travelID);
			parmars.put("live_id", liveID);
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/delInfo", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							// The result carries only the server's message; no data fields are
							// read.
							ResultInfo<String> info = new ResultInfo<String>();
							info.setMessage(result.getMsg());
							listener.onSuccess(info);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 申请加入活动
	 * 
	 * @param travelID
	 * @param listener
	 * @param sku
	 */
	public void applyJoin(String travelID, String sku,
			final ContentListener<String> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("activity_id", travelID);
			parmars.put("sku", sku);
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/apply", parmars);
			httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					// The listener receives the server's message text as its success value.
					listener.onSuccess(result.getMsg());
				}

				@Override
				public void onError(String code, String msg) {
					listener.onError(code, msg);
				}

				@Override
				public void onPreExecute() {
					listener.onPreExecute();
				}
			});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 管理员审核
	 * 
	 * @param travelID
	 * @param sku
	 * @param uid
	 * @param status
	 * @param listener
	 */
	public void auditApply(String travelID, String sku, String uid,
			int status, final ContentListener<ResultInfo<String>> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("activity_id", travelID);
			parmars.put("sku", sku);
			parmars.put("uid", uid);
			// The audit decision is sent as the decimal text of status.
			parmars.put("status", new StringBuilder().append(status).toString());
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/audit", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							ResultInfo<String> info = new ResultInfo<String>();
							info.setMessage(result.getMsg());
							listener.onSuccess(info);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 获取二维码
	 * 
	 * @param travelID
	 * @param sku
	 * @param listener
	 */
	public void getInviteInfo(String travelID, String sku,
			final ContentListener<ResultInfo<String>> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("activity_id", travelID);
			parmars.put("sku", sku);
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/invite", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							ResultInfo<String> info = new ResultInfo<String>();
							// The response fields are spread across ResultInfo: "qr" goes into
							// info, "url" into message, and "status" into status.
							info.setInfo(data.optString("qr"));
							info.setMessage(data.optString("url")); // 保存url
							info.setStatus(data.optString("status")); // 是否开启了二维码
							listener.onSuccess(info);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}
	
	/**
	 * 设置二维码开关
	 * @param travelID
	 * @param sku
	 * @param status
	 * @param listener
	 */
	public void setInviteStatus(String travelID, String sku, String status,
			final ContentListener<String> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("activity_id", travelID);
			parmars.put("sku", sku);
			parmars.put("status", status);
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"live/setInvite", parmars);
			httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					// The listener receives the server's message text as its success value.
					listener.onSuccess(result.getMsg());
				}

				@Override
				public void onError(String code, String msg) {
					listener.onError(code, msg);
				}

				@Override
				public void onPreExecute() {
					listener.onPreExecute();
				}
			});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}
	
	/**
	 * 发布游卪
	 * 
	 * @param travelName
	 * @param travelPrice
	 * @param startTime
	 * @param endTime
	 * @param place
	 * @param travelRemark
	 * @param users
	 * @param listener
	 */
	public void travelPublish(String travelName, String travelPrice,
			String startTime, String endTime, String place,
			String travelRemark, String users, String flags, List<String> images,
			final ContentListener<JSONObject> listener) {
		if (NetworkManager.instance().isDataUp()) {
			Map<String, String> parmars = new HashMap<String, String>();
			// The argument names differ from the keys sent: place is sent as "city", users as
			// "invite", and flags as "tags".
			parmars.put("name", travelName);
			parmars.put("start", startTime);
			parmars.put("end", endTime);
			parmars.put("city", place);
			try {
				// The remark is UTF-8 percent-encoded and sent under "content".
				String content = URLEncoder.encode(travelRemark, "utf-8");
				parmars.put("content", content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Price, invite list, tags and images are each added only when present, so empty
			// values are left out of the request instead of being sent.
			if (!StringUtil.isEmpty(travelPrice)) {
				parmars.put("price", travelPrice);
			}
			if (!StringUtil.isEmpty(users)) {
				parmars.put("invite", users);
			}
			if (!StringUtil.isEmpty(flags)) {
				parmars.put("tags", flags);
			}
			if (images != null && images.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < images.size(); i++) {
					sb.append(",").append(images.get(i));
				}
				String imageStr = sb.toString().substring(1);
				parmars.put("images", imageStr);
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"activity/publish", parmars);
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							listener.onSuccess(data);
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}


	/**
	 * 文件上传,返回图片外链
	 * 
	 * @param fileType
	 *            liveimg:日记图片 , avatar:头像 , video: 视频
	 * @param fileList
	 * @param listener
	 */
	public void uploadFiles(String fileType, List<UploadFile> fileList,
			final ContentListener<HashMap<String, String>> listener) {
		if (NetworkManager.instance().isDataUp()) {
			// The endpoint depends on fileType: "avatar" goes to userinfo/avatar, "video" goes to
			// live/uploadMedia, and any other value, including "liveimg", goes to
			// common/uploadImage.
			String method = "common/uploadImage";
			if ("avatar".equals(fileType)) {//头像上传
				method = "userinfo/avatar";
			} else if ("video".equals(fileType)) {//视频上传
				method = "live/uploadMedia";
			}
			// Only "liveimg" uploads send extra parameters (project=activityimg); the other upload
			// types pass a null map.
			Map<String, String> parmars = null;
			if ("liveimg".equals(fileType)) {
				parmars = new HashMap<String, String>();
				parmars.put("project", "activityimg");
			}
			HttpManager httpManager = new HttpManager(HttpMothed.UPLOAD,
					method, parmars, null, fileList);
			// The upload listener adds a progress callback, which is passed on through
			// listener.OnUploadProgress.
			httpManager
					.setRequestListener(new BaseHttpManager.IUploadFileListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							// The data response is turned back into text and reparsed by
							// resolveData into a flat string map, so the caller gets each
							// top-level key as a string.
							listener.onSuccess(resolveData(result
									.getDataResponse().toString()));
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						// This is left empty, so upload callers never receive onPreExecute.
						@Override
						public void onPreExecute() {

						}

						@Override
						public void OnUploadProgress(int progress) {
							listener.OnUploadProgress(progress);
						}
					});
			httpManager.request();
		} else {
			// Offline uploads are reported through the listener's onNetWorkError.
			listener.onNetWorkError();
		}
	}
	
	/**
	 * 云图发布前验证
	 * 
	 * @param listener
	 */
	public void validCreate(final ContentListener<String> listener) {
		if (NetworkManager.instance().isDataUp()) {
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"web/chelicopter/validcreate");
			httpManager
					.setRequestListener(new BaseHttpManager.IPreRequestListener() {

						@Override
						public void onSuccess(ServiceInfo result) {
							// Only the "url" field is passed on; when the data is null, no
							// callback is made.
							JSONObject data = (JSONObject) result
									.getDataResponse();
							if (data != null) {
								listener.onSuccess(data.optString("url"));
							}
						}

						@Override
						public void onError(String code, String msg) {
							listener.onError(code, msg);
						}

						@Override
						public void onPreExecute() {
							listener.onPreExecute();
						}
					});
			httpManager.request();
		} else {
			UIUtil.showNetErrorMessage();
		}
	}

	/**
	 * 解析数据
	 * 
	 * @param response
	 * @return
	 */
	private HashMap<String, String> resolveData(String response) {
		// Converts a JSON object's text into a map from each top-level key to its optString value.
		JSONObject data = null;
		HashMap<String, String> map = null;
		try {
			// When the text does not parse as a JSON object, data stays null and the method
			// returns null.
			data = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (data != null) {
			map = new HashMap<String, String>();
			// Each value is turned into a string; for example {"url":"a","id":5} gives {url=a,
			// id=5}, with 5 held as the string "5", and nested objects become their JSON text.
			Iterator<?> it = data.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				String value = data.optString(key);
				map.put(key, value);
			}
			return map;
		}
		// Reached only when parsing failed, so this returns null.
		return map;
	}
}
