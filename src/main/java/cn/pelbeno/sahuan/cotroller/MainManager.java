/*
 * Serves as the app's single gateway to the server's POST endpoints and to a set of small on-disk
 * caches. Almost every public method has the same shape. It checks NetworkManager for a data
 * connection, builds a string-to-string parameter map and creates an HttpManager for an endpoint
 * path. It then installs an IPreRequestListener that turns the ServiceInfo reply into a
 * ResultInfo, a model object or a raw value before passing it to the caller's ContentListener.
 * Paged lists read "list", "totalPage" and sometimes "total" from the reply's data object. Cached
 * data is written with StorageUtil under paths from ConfigManager.getFilePath, and the matching
 * getters return whatever the last save left on disk, so they only see data after the related
 * request has succeeded once.
 */
package cn.pelbeno.sahuan.cotroller;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.model.AlbumInfo;
import cn.pelbeno.sahuan.model.BannerInfo;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.model.CommentInfo;
import cn.pelbeno.sahuan.model.ContactInfo;
import cn.pelbeno.sahuan.model.CouponInfo;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.model.MsgInfo;
import cn.pelbeno.sahuan.model.OrderInfo;
import cn.pelbeno.sahuan.model.PayDataInfo;
import cn.pelbeno.sahuan.model.PhotoInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.SearchResultInfo;
import cn.pelbeno.sahuan.model.ServiceInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.BaseHttpManager.IPreRequestListener;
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

/**
 * 功能描述：主页面控制类
 */
public class MainManager {

	private static final String TAG = "MainManager";

	/**
	 * Shared instance; stays null until instance() is first called.
	 */
	private static MainManager instance;

	/**
	 * Returns the shared manager, creating it on the first call; later calls reuse that object,
	 * and the manager keeps no per-request state of its own.
	 */
	public static MainManager instance() {

		if (instance == null) {
			instance = new MainManager();
		}
		return instance;
	}

	/**
	 * 请求首页信息
	 * 
	 * @param listener
	 */
	public void getIndexInfo(
			final ContentListener<ResultInfo<JSONObject>> listener) {

		// Every request method gates on this connectivity check. When it fails, this method
		// reports through listener.onNetWorkError and sends nothing; methods that call
		// UIUtil.showNetErrorMessage instead leave the listener without any callback, so their
		// callers must not wait on one.
		if (NetworkManager.instance().isDataUp()) {

			// common/index takes no parameters, hence the constructor without a parameter map.
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"common/index");

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					// The ResultInfo is delivered even when the reply has no data object; then
					// neither message nor info is set, and the caller must check getInfo for null.
					ResultInfo<JSONObject> info = new ResultInfo<JSONObject>();
					// getDataResponse is cast straight to JSONObject, so a data field of any other
					// type would make this cast throw inside the callback.
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());
						info.setInfo(data);
					}
					listener.onSuccess(info);
					// The cache is written after the listener has run. A response without data is
					// not written, because saveIndexInfoToLocal skips a null info object.
					saveIndexInfoToLocal(info);
				}

				// Errors are forwarded unchanged with the server's code and message; no cache is
				// touched on this path.
				@Override
				public void onError(String code, String msg) {
					listener.onError(code, msg);
				}

				// onPreExecute is forwarded so the caller hears about the request before any reply
				// arrives.
				@Override
				public void onPreExecute() {
					listener.onPreExecute();
				}
			});

			httpManager.request();

		} else {
			// No request object is created in this branch, so onPreExecute is never sent to the
			// listener either.
			listener.onNetWorkError();
		}

	}

	/**
	 * 生成首页信息文件名
	 */
	private static String INDEX_INFO = "indexInfo.bin";

	/**
	 * 从本地获取上次保存的首页信息
	 * 
	 * @return
	 */
	public ResultInfo<JSONObject> getIndexInfoFromLocal() {

		// Reads the JSON text cached by saveIndexInfoToLocal and returns null when no text is
		// stored. The returned ResultInfo carries only the JSON object, not the server message,
		// because only the object was written.
		ResultInfo<JSONObject> resultInfo = null;
		String path = ConfigManager.getFilePath(INDEX_INFO);

		try {
			// The cache holds a String, so the cast assumes nothing else was written to this path;
			// a ClassCastException, a read failure or bad JSON all end up in the catch block.
			String str = (String) StorageUtil.FileToObject(path);
			if (!StringUtil.isEmpty(str)) {
				// resultInfo is created before parsing, so if the JSON text fails to parse, the
				// caller gets a ResultInfo with no info rather than null.
				resultInfo = new ResultInfo<JSONObject>();
				JSONObject jo = new JSONObject(str);
				resultInfo.setInfo(jo);
			}

		} catch (Exception e) {
			// Any failure deletes the cache file, so the same bad content is not read again on the
			// next call.
			File file = new File(path);
			if (file != null)
				file.delete();
			e.printStackTrace();
		}

		return resultInfo;
	}

	/**
	 * 将首页信息保存到本地
	 * 
	 * @param resultInfo
	 */
	private void saveIndexInfoToLocal(ResultInfo<JSONObject> resultInfo) {

		// Only the JSON object is written, as its toString text; message and paging fields are
		// dropped, which is why the reader rebuilds only info.
		if (resultInfo != null) {
			JSONObject jo = resultInfo.getInfo();
			if (jo != null) {
				String path = ConfigManager.getFilePath(INDEX_INFO);
				StorageUtil.SerializeToFile(jo.toString(), path);
			}
		}
	}

	/**
	 * 获取信息流列表
	 * 
	 * @param travelType
	 * @param timeList
	 * @param page
	 * @param listener
	 */
	public void getTravelList(String travelType, List<String> timeList,
			int page, final ContentListener<ResultInfo<TravelInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			// The map always carries "theme" and "page", even when the theme works out to an empty
			// string.
			Map<String, String> parmars = new HashMap<String, String>();

			// The type is compared with a fixed escaped string. A match clears it, so no type part
			// goes into the theme, just as if no type had been passed.
			if ("\u5168\u90e8".equals(travelType)) {
				travelType = null;
			}

			// Builds the "theme" parameter as "type,time1_time2". Example: type "hike" and times
			// ["May", "", "Jun"] give timeStr "_May_Jun", then "May_Jun" once the leading
			// underscore is cut, and finally the theme "hike,May_Jun".
			StringBuffer theme = new StringBuffer();
			if (!StringUtil.isEmpty(travelType)) {
				theme.append(travelType);
			}

			if (timeList != null) {
				String timeStr = "";
				// Empty entries are skipped, so they leave no doubled underscore in the joined
				// string.
				for (int i = 0; i < timeList.size(); i++) {
					String timeName = timeList.get(i);
					if (!StringUtil.isEmpty(timeName)) {
						timeStr += "_" + timeList.get(i);
					}
				}

				// Each kept entry was prefixed with an underscore, so dropping the first character
				// leaves the entries joined by single underscores.
				if (timeStr.length() > 0) {
					timeStr = timeStr.substring(1);
				}

				// The comma separator is added only when some time entry survived, so a type alone
				// gives just "hike".
				if (timeStr.length() > 0) {
					theme.append(",");
					theme.append(timeStr);
				}
			}

			String strTheme = theme.toString();

			// With no type but some times, the theme starts with the comma, for example
			// ",May_Jun", and this cuts it to "May_Jun". With neither, the theme is the empty
			// string and is still sent.
			if (!StringUtil.isEmpty(strTheme) && strTheme.length() > 0
					&& strTheme.startsWith(",")) {
				strTheme = strTheme.substring(1);
			}

			parmars.put("theme", strTheme);
			// The page number is sent as decimal text and is passed through unchecked, so its
			// numbering is whatever the caller supplies.
			parmars.put("page", page + "");

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"activity/list", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<TravelInfo> info = new ResultInfo<TravelInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());
						// total and totalPage fall back to 0 through optInt when the keys are
						// missing or not numeric.
						info.setTotalCount(data.optInt("total"));
						info.setTotalPage(data.optInt("totalPage"));
						JSONArray array = data.optJSONArray("list");

						// An empty or missing list means setInfoList is never called, so callers
						// must treat a null list as no items.
						if (array != null && array.length() > 0) {

							List<TravelInfo> list = new ArrayList<TravelInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jo = array.optJSONObject(i);
								// Array entries that are not JSON objects are skipped, so the
								// built list can be shorter than the array.
								if (jo != null) {
									TravelInfo travelInfo = new TravelInfo(jo);
									list.add(travelInfo);
								}
							}

							info.setInfoList(list);
						}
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
			listener.onNetWorkError();
		}

	}

	/**
	 * 请求发现信息
	 * 
	 * @param listener
	 */
	public void getFindInfo(
			final ContentListener<ResultInfo<JSONObject>> listener) {

		// Same flow as getIndexInfo against common/find, except that the cache is written before
		// the listener runs and only when a data object came back.
		if (NetworkManager.instance().isDataUp()) {

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"common/find");

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<JSONObject> info = new ResultInfo<JSONObject>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());
						info.setInfo(data);
						// Writing here, ahead of the listener call, means the cache already holds
						// this reply when the caller reacts to it.
						saveFindInfoToLocal(info);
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
			listener.onNetWorkError();
		}

	}

	/**
	 * 生成发现信息文件名
	 */
	private static String FIND_INFO = "findInfo.bin";

	/**
	 * 从本地获取上次保存的发现信息
	 * 
	 * @return
	 */
	public ResultInfo<JSONObject> getFindInfoFromLocal() {

		// Mirrors getIndexInfoFromLocal for findInfo.bin: null when nothing is stored, the file
		// deleted on any failure, and an empty ResultInfo when the stored text does not parse.
		ResultInfo<JSONObject> resultInfo = null;
		String path = ConfigManager.getFilePath(FIND_INFO);

		try {
			String str = (String) StorageUtil.FileToObject(path);
			if (!StringUtil.isEmpty(str)) {
				resultInfo = new ResultInfo<JSONObject>();
				JSONObject jo = new JSONObject(str);
				resultInfo.setInfo(jo);
			}

		} catch (Exception e) {
			File file = new File(path);
			if (file != null)
				file.delete();
			e.printStackTrace();
		}

		return resultInfo;
	}

	/**
	 * 将发现信息保存到本地
	 * 
	 * @param resultInfo
	 */
	private void saveFindInfoToLocal(ResultInfo<JSONObject> resultInfo) {

		// As with the index cache, only the JSON object's text is stored, not the message.
		if (resultInfo != null) {
			JSONObject jo = resultInfo.getInfo();
			if (jo != null) {
				String path = ConfigManager.getFilePath(FIND_INFO);
				StorageUtil.SerializeToFile(jo.toString(), path);
			}
		}
	}

	/**
	 * 获取晒单
	 * 
	 * @param params
	 * @param listener
	 */
	public void getWallInfo(JSONObject params,
			final ContentListener<ResultInfo<JSONObject>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			// With null params the map stays null, and HttpManager receives null as its parameter
			// map.
			Map<String, String> parmars = null;
			if (params != null) {
				parmars = new HashMap<String, String>();

				// org.json's keys() returns a raw Iterator, hence the rawtypes suppression and the
				// toString on each key. The JSON object is flattened into a flat string map, and
				// each value goes through optString, so numbers and booleans are sent as their
				// text form.
				for (@SuppressWarnings("rawtypes")
				Iterator it = params.keys(); it.hasNext();) {
					String key = it.next().toString();
					String value = params.optString(key);
					parmars.put(key, value);
				}

			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"common/wall", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<JSONObject> info = new ResultInfo<JSONObject>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());
						info.setInfo(data);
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
			listener.onNetWorkError();
		}

	}

	/**
	 * 获取领队列表
	 * 
	 * @param cityList
	 * @param isHistory
	 * @param page
	 * @param listener
	 */
	public void getCaptainList(List<String> cityList, boolean isHistory,
			int page, final ContentListener<ResultInfo<User>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			// This map always gets "history" and "page"; "area" is added only when at least one
			// city name survives the join.
			Map<String, String> parmars = new HashMap<String, String>();

			// Cities are joined with underscores in the same way as the travel time list. Example:
			// ["Beijing", "", "Xian"] becomes "_Beijing_Xian", then "Beijing_Xian". If nothing
			// survives, "area" is left out rather than sent empty.
			if (cityList != null) {
				String cityStr = "";
				for (int i = 0; i < cityList.size(); i++) {
					String cityName = cityList.get(i);
					if (!StringUtil.isEmpty(cityName)) {
						cityStr += "_" + cityList.get(i);
					}
				}

				if (cityStr.length() > 0) {
					cityStr = cityStr.substring(1);
				}

				if (cityStr.length() > 0) {
					parmars.put("area", cityStr);
				}
			}

			// history is always sent, as "1" or "0".
			if (isHistory) {
				parmars.put("history", "1");
			} else {
				parmars.put("history", "0");
			}

			parmars.put("page", page + "");

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"captain/list", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<User> info = new ResultInfo<User>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());

						// Unlike getTravelList, this reply's total count is not read; only
						// totalPage is kept.
						info.setTotalPage(data.optInt("totalPage"));
						JSONArray array = data.optJSONArray("list");

						if (array != null && array.length() > 0) {
							List<User> list = new ArrayList<User>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jo = array.optJSONObject(i);
								if (jo != null) {
									User captain = new User(jo);
									list.add(captain);
								}
							}

							info.setInfoList(list);
						}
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
			listener.onNetWorkError();
		}

	}

	/**
	 * 获取领队所有相册
	 * 
	 * @param uid
	 * @param page
	 * @param listener
	 */
	public void getAlbumList(String uid, int page,
			final ContentListener<ResultInfo<AlbumInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			// uid and page are put as given; a null or empty uid is still placed in the map.
			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("page", page + "");
			parmars.put("uid", uid);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"photo/albums", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<AlbumInfo> info = new ResultInfo<AlbumInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());

						// Same parsing as the other paged lists: totalPage via optInt, and the
						// list only when the array exists and has entries.
						info.setTotalPage(data.optInt("totalPage"));
						JSONArray array = data.optJSONArray("list");

						if (array != null && array.length() > 0) {
							List<AlbumInfo> list = new ArrayList<AlbumInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jo = array.optJSONObject(i);
								if (jo != null) {
									AlbumInfo albumInfo = new AlbumInfo(jo);
									list.add(albumInfo);
								}
							}

							info.setInfoList(list);
						}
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
			listener.onNetWorkError();
		}

	}

	/**
	 * 获取指定相册的照片列表
	 * 
	 * @param albumId
	 * @param page
	 * @param listener
	 */
	public void getPhotoListByAlbum(String albumId, int page,
			final ContentListener<ResultInfo<PhotoInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			// albumId is sent under "album_id" exactly as passed, alongside the page number.
			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("page", page + "");
			parmars.put("album_id", albumId);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"photo/photos", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<PhotoInfo> info = new ResultInfo<PhotoInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());

						info.setTotalPage(data.optInt("totalPage"));
						JSONArray array = data.optJSONArray("list");

						if (array != null && array.length() > 0) {
							List<PhotoInfo> list = new ArrayList<PhotoInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jo = array.optJSONObject(i);
								if (jo != null) {
									PhotoInfo photoInfo = new PhotoInfo(jo);
									list.add(photoInfo);
								}
							}

							info.setInfoList(list);
						}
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
			// Without a connection this shows a UI message instead of calling
			// listener.onNetWorkError, so the listener gets no callback at all.
			UIUtil.showNetErrorMessage();
		}

	}

	/**
	 * 获取领队评论列表
	 * 
	 * @param uid
	 * @param page
	 * @param listener
	 */
	public void getCaptainCommentList(String uid, int page,
			final ContentListener<ResultInfo<CommentInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			// The captain's comments are keyed by "uid"; the travel comments further on use
			// "activity_id" with the same reply format.
			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("page", page + "");
			parmars.put("uid", uid);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"evaluation/captain", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<CommentInfo> info = new ResultInfo<CommentInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());

						// Only totalPage is read; the reply's item count, if any, is not kept.
						info.setTotalPage(data.optInt("totalPage"));
						JSONArray array = data.optJSONArray("list");

						if (array != null && array.length() > 0) {
							List<CommentInfo> list = new ArrayList<CommentInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jo = array.optJSONObject(i);
								if (jo != null) {
									CommentInfo commentInfo = new CommentInfo(
											jo);
									list.add(commentInfo);
								}
							}

							info.setInfoList(list);
						}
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
			listener.onNetWorkError();
		}

	}

	/**
	 * 获取信息评论列表
	 * 
	 * @param travelID
	 * @param page
	 * @param listener
	 */
	public void getTravelCommentList(String travelID, int page,
			final ContentListener<ResultInfo<CommentInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			// travelID is sent as "activity_id", the same key the detail, order and favourite
			// calls use.
			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("page", page + "");
			parmars.put("activity_id", travelID);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"evaluation/activity", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<CommentInfo> info = new ResultInfo<CommentInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());

						info.setTotalPage(data.optInt("totalPage"));
						JSONArray array = data.optJSONArray("list");

						if (array != null && array.length() > 0) {
							List<CommentInfo> list = new ArrayList<CommentInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jo = array.optJSONObject(i);
								if (jo != null) {
									CommentInfo commentInfo = new CommentInfo(
											jo);
									list.add(commentInfo);
								}
							}

							info.setInfoList(list);
						}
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
			// As with photos, a missing connection is only shown in the UI and the listener gets
			// no callback.
			UIUtil.showNetErrorMessage();
		}

	}

	/**
	 * 获取直播列表
	 * 
	 * @param cityList
	 * @param uid
	 * @param page
	 * @param listener
	 */
	public void getLiveList(List<String> cityList, String uid, int page,
			final ContentListener<ResultInfo<LivingInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// An empty uid selects the general live list; a uid switches to the per-user endpoint
			// and adds the uid parameter. Both replies are parsed the same way below.
			String url;

			if (StringUtil.isEmpty(uid)) {
				url = "live/getLiveList";
			} else {
				parmars.put("uid", uid);
				url = "live/getLiveByUid";
			}

			// The city list is joined with underscores the same way as in getCaptainList, and
			// "area" is omitted when nothing remains.
			if (cityList != null) {
				String cityStr = "";
				for (int i = 0; i < cityList.size(); i++) {
					String cityName = cityList.get(i);
					if (!StringUtil.isEmpty(cityName)) {
						cityStr += "_" + cityList.get(i);
					}
				}

				if (cityStr.length() > 0) {
					cityStr = cityStr.substring(1);
				}

				if (cityStr.length() > 0) {
					parmars.put("area", cityStr);
				}
			}

			parmars.put("page", page + "");

			HttpManager httpManager = new HttpManager(HttpMothed.POST, url,
					parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<LivingInfo> info = new ResultInfo<LivingInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());

						info.setTotalPage(data.optInt("totalPage"));
						JSONArray array = data.optJSONArray("list");

						if (array != null && array.length() > 0) {
							List<LivingInfo> list = new ArrayList<LivingInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jo = array.optJSONObject(i);
								if (jo != null) {
									LivingInfo subInfo = new LivingInfo(jo);
									list.add(subInfo);
								}
							}

							info.setInfoList(list);
						}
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
			listener.onNetWorkError();
		}

	}

	/**
	 * 获取本地保存的列表数据
	 * 
	 * @return
	 */
	public List<LivingInfo> getLiveList(String uid) {

		// Reads the cache written by savetLiveList using the same file-name rule: liveList.bin
		// without a uid and liveList_<uid>.bin with one, so each uid has its own file.
		String fileName;

		if (StringUtil.isEmpty(uid)) {
			fileName = "liveList.bin";
		} else {
			fileName = "liveList_" + uid + ".bin";
		}

		// The stored object is cast unchecked to a list of LivingInfo; the element type is not
		// verified here.
		@SuppressWarnings("unchecked")
		List<LivingInfo> list = (List<LivingInfo>) StorageUtil
				.FileToObject(ConfigManager.getFilePath(fileName));
		return list;
	}

	/**
	 * 将直播列表保存到本地
	 * 
	 * @param list
	 */
	public void savetLiveList(String uid, List<LivingInfo> list) {

		// A null or empty list is not written, so the previous cache for that uid stays in place.
		if (list != null && list.size() != 0) {

			// The file name must match the reader's rule exactly, or getLiveList(uid) would look
			// in a different file.
			String fileName;

			if (StringUtil.isEmpty(uid)) {
				fileName = "liveList.bin";
			} else {
				fileName = "liveList_" + uid + ".bin";
			}

			fileName = ConfigManager.getFilePath(fileName);
			StorageUtil.SerializeToFile(list, fileName);
		}
	}

	/**
	 * 获取我收藏/参与/发起的活动列表
	 * 
	 * @param type
	 * @param uid
	 * @param page
	 * @param listener
	 */
	public void getSimpleTravelList(int type, String uid, int page,
			final ContentListener<ResultInfo<TravelInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// uid and page are always sent; the endpoint alone decides which of the user's lists
			// comes back.
			parmars.put("uid", uid);
			parmars.put("page", page + "");

			String url = null;
			// type picks the endpoint: 0 maps to activity/favlist, 1 to activity/joinList and 2 to
			// activity/publishedList; any other value leaves url null when it reaches HttpManager.
			switch (type) {
			case 0:
				url = "activity/favlist";
				break;
			case 1:
				url = "activity/joinList";
				break;
			case 2:
				url = "activity/publishedList";
				break;

			default:
				break;
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST, url,
					parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<TravelInfo> info = new ResultInfo<TravelInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());

						// These lists read the total count as well as totalPage, the same as
						// getTravelList.
						info.setTotalCount(data.optInt("total"));
						info.setTotalPage(data.optInt("totalPage"));
						JSONArray array = data.optJSONArray("list");

						if (array != null && array.length() > 0) {
							List<TravelInfo> list = new ArrayList<TravelInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jo = array.optJSONObject(i);
								if (jo != null) {
									TravelInfo subInfo = new TravelInfo(jo);
									list.add(subInfo);
								}
							}

							info.setInfoList(list);
						}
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
			listener.onNetWorkError();
		}

	}

	/**
	 * 获取信息详情
	 * 
	 * @param travelID
	 * @param listener
	 */
	public void getTravelDetail(String travelID,
			final ContentListener<ResultInfo<TravelInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// The detail request needs only the travel id.
			parmars.put("activity_id", travelID);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"activity/detail", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<TravelInfo> info = new ResultInfo<TravelInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();

					// The message is set before the data check, so it reaches the caller even when
					// no detail came back.
					info.setMessage(result.getMsg());

					if (data != null) {

						// The detail reply's data object is the travel itself rather than a list
						// wrapper, so it is parsed directly into one TravelInfo.
						TravelInfo travelInfo = new TravelInfo(data);
						info.setInfo(travelInfo);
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
	 * 提单接口
	 * 
	 * @param travelID
	 * @param skuID
	 * @param contactName
	 * @param mobile
	 * @param num
	 * @param personList
	 * @param remark
	 * @param couponID
	 * @param listener
	 */
	public void takeOrder(String travelID, String skuID, String contactName,
			String mobile, int num, List<ContactInfo> personList,
			String remark, String couponID,
			final ContentListener<ServiceInfo> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// activity_id and sku_id are always put, even if null; the other fields are added only
			// when they carry a value.
			parmars.put("activity_id", travelID);
			parmars.put("sku_id", skuID);

			if (!StringUtil.isEmpty(contactName)) {
				parmars.put("contact_name", contactName);
			}

			if (!StringUtil.isEmpty(mobile)) {
				parmars.put("contact_phone", mobile);
			}

			// A count of zero or less leaves "num" out of the request entirely.
			if (num > 0) {
				parmars.put("num", num + "");
			}

			if (!StringUtil.isEmpty(couponID)) {
				parmars.put("coupon_id", couponID);
			}

			// Selected contacts are sent as their ids joined by commas. Example: contacts with ids
			// 3 and 7 build ",3,7", and cutting the first character gives "3,7".
			if (personList != null && personList.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < personList.size(); i++) {
					ContactInfo info = personList.get(i);
					if (info != null) {
						sb.append(",").append(info.getId());
					}
				}

				String contacts = sb.toString();
				// When every contact entry was null the buffer is empty and nothing is cut; the
				// isEmpty check below then drops the parameter.
				if (contacts != null && contacts.length() > 1) {
					contacts = contacts.substring(1);
				}

				if (!StringUtil.isEmpty(contacts)) {
					parmars.put("contact_ids", contacts);
				}
			}

			// The remark is URL-encoded as UTF-8 before it goes into the map. Every Java platform
			// must support UTF-8, so the catch block does not run in practice and the remark is
			// not lost.
			if (!StringUtil.isEmpty(remark)) {
				try {
					String strContent = URLEncoder.encode(remark, "utf-8");
					parmars.put("remarks", strContent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"order/submit", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					// The raw ServiceInfo is handed on unchanged, so the caller reads the order
					// data from it directly.
					listener.onSuccess(result);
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
	 * 获取价钱
	 * 
	 * @param travelID
	 * @param skuID
	 * @param num
	 * @param personList
	 * @param listener
	 */
	public void getAmount(String travelID, String skuID, int num,
			List<ContactInfo> personList,
			final ContentListener<ServiceInfo> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// The price request uses the same activity and sku keys as order submission, but the
			// headcount goes under "number" rather than "num".
			parmars.put("activity_id", travelID);
			parmars.put("sku_id", skuID);

			// Both num and personList write the same "number" key, and the list size wins.
			// Example: num 2 with three contacts sends "3"; num 2 with no contacts sends "2"; num
			// 0 with no contacts sends no number.
			if (num > 0) {
				parmars.put("number", num + "");
			}

			if (personList != null && personList.size() > 0) {
				parmars.put("number", personList.size() + "");
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"order/getPrice", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					listener.onSuccess(result);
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
	 * 取消订单
	 * 
	 * @param orderCode
	 * @param listener
	 */
	public void orderCancel(String orderCode,
			final ContentListener<ResultInfo<OrderInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("order_id", orderCode);
			
			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"order/cancelOrder", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					
					ResultInfo<OrderInfo> resultInfo = new ResultInfo<OrderInfo>();
					// The message is copied first, so it reaches the caller even if no order data
					// comes back.
					resultInfo.setMessage(result.getMsg());
					
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						// The reply's data object is the updated order itself, parsed into one
						// OrderInfo.
						OrderInfo orderInfo = new OrderInfo(data);
						if (orderInfo != null) {
							resultInfo.setInfo(orderInfo);
						}
					}

					listener.onSuccess(resultInfo);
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
	 * 新增或修改联系人
	 * 
	 * @param contactID
	 * @param name
	 * @param mobile
	 * @param idCard
	 * @param listener
	 */
	public void setContact(String contactID, String name, String mobile,
			String idCard,
			final ContentListener<ResultInfo<ContactInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// An empty contactID leaves contact_id out of the request; a non-empty one sends it
			// along with the field values.
			if (!StringUtil.isEmpty(contactID)) {
				parmars.put("contact_id", contactID);
			}

			// name, mobile and id_card are put as given, including null or empty values.
			parmars.put("name", name);
			parmars.put("mobile", mobile);
			parmars.put("id_card", idCard);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"userinfo/setContact", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<ContactInfo> info = new ResultInfo<ContactInfo>();

					JSONObject data = (JSONObject) result.getDataResponse();

					if (data != null) {
						// The reply's data object is parsed as the saved contact, so the caller
						// gets back the server's version of the record.
						ContactInfo contactInfo = new ContactInfo(data);
						info.setInfo(contactInfo);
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
	 * 获取联系人列表
	 * 
	 * @param listener
	 */
	public void getContactList(
			final ContentListener<ResultInfo<ContactInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"userinfo/getContactList");

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<ContactInfo> info = new ResultInfo<ContactInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();

					if (data != null) {

						// Unlike most list methods here, infoList is set whenever a data object
						// exists, even if "list" is missing or empty, because the loop guard
						// checks the array for null. Callers then get an empty list instead of
						// none.
						JSONArray jsonArray = data.optJSONArray("list");

						List<ContactInfo> list = new ArrayList<ContactInfo>();
						for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
							JSONObject jo = jsonArray.optJSONObject(i);
							if (jo != null) {
								ContactInfo contactInfo = new ContactInfo(jo);
								list.add(contactInfo);
							}
						}

						info.setInfoList(list);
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
	 * 删除联系人
	 * 
	 * @param contactID
	 * @param listener
	 */
	public void delContact(String contactID,
			final ContentListener<ResultInfo<String>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// An empty contactID sends the request with no contact_id at all.
			if (!StringUtil.isEmpty(contactID)) {
				parmars.put("contact_id", contactID);
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"userinfo/delContact", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					// Only the server message is returned; the reply's data is not read.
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
	 * 获取优惠券列表
	 * 
	 * @param page
	 * @param orderCode
	 * @param listener
	 */
	public void getCouponList(int page, String orderCode,
			final ContentListener<ResultInfo<CouponInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("page", page + "");

			// order_id is optional; when present it is sent along with the page.
			if (!StringUtil.isEmpty(orderCode)) {
				parmars.put("order_id", orderCode);
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"userinfo/coupons", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<CouponInfo> info = new ResultInfo<CouponInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();

					if (data != null) {

						// Coupons read both total and totalPage, and like the contact list the
						// infoList is always set, possibly empty, once data exists.
						info.setTotalCount(data.optInt("total"));
						info.setTotalPage(data.optInt("totalPage"));

						JSONArray jsonArray = data.optJSONArray("list");

						List<CouponInfo> list = new ArrayList<CouponInfo>();
						for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
							JSONObject jo = jsonArray.optJSONObject(i);
							if (jo != null) {
								CouponInfo couponInfo = new CouponInfo(jo);
								list.add(couponInfo);
							}
						}

						info.setInfoList(list);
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
	 * 使用优惠券
	 * 
	 * @param code
	 * @param id
	 * @param price
	 * @param orderID
	 * @param listener
	 */
	public void useCoupon(String code, String id, String price,
			String orderID, final ContentListener<JSONObject> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// Each non-empty argument becomes one parameter; empty ones are left out.
			if (!StringUtil.isEmpty(code)) {
				parmars.put("code", code);
			}

			if (!StringUtil.isEmpty(id)) {
				parmars.put("id", id);
			}

			if (!StringUtil.isEmpty(id)) {
				parmars.put("id", id);
			}

			if (!StringUtil.isEmpty(price)) {
				parmars.put("price", price);
			}

			if (!StringUtil.isEmpty(orderID)) {
				parmars.put("order_id", orderID);
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"userinfo/usecoupons", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					JSONObject data = (JSONObject) result.getDataResponse();

					// A success reply without a data object is turned into an error with code "0"
					// and the server message, so onSuccess here only ever receives a non-null
					// object.
					if (data != null) {

						listener.onSuccess(data);
					} else {
						listener.onError("0", result.getMsg());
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
	 * 新增优惠券
	 * 
	 * @param code
	 * @param listener
	 */
	public void addCoupon(String code,
			final ContentListener<ResultInfo<CouponInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// An empty code sends the request with no parameters in the map.
			if (!StringUtil.isEmpty(code)) {
				parmars.put("code", code);
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"userinfo/addcoupons", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<CouponInfo> info = new ResultInfo<CouponInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();

					// onSuccess is called only when the reply has a data object, and the message
					// is set inside that branch.
					if (data != null) {
						info.setMessage(result.getMsg());
						CouponInfo couponInfo = new CouponInfo(data);

						info.setInfo(couponInfo);

						listener.onSuccess(info);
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
	 * 获取我的订单列表
	 * 
	 * @param page
	 * @param listener
	 */
	public void getOrderList(int page,
			final ContentListener<ResultInfo<OrderInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("page", page + "");

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"order/myOrder", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					ResultInfo<OrderInfo> info = new ResultInfo<OrderInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						// Only totalPage is read here; the order list follows the same
						// skip-missing rules as the other paged lists.
						info.setTotalPage(data.optInt("totalPage"));
						JSONArray list = data.optJSONArray("list");
						if (list != null && list.length() > 0) {
							List<OrderInfo> infoList = new ArrayList<OrderInfo>();
							for (int i = 0; i < list.length(); i++) {
								JSONObject joOrder = list.optJSONObject(i);
								if (joOrder != null) {
									OrderInfo orderInfo = new OrderInfo(joOrder);
									infoList.add(orderInfo);
								}
							}

							info.setInfoList(infoList);
						}
					}

					// The message is set after parsing and whether or not data came back, unlike
					// the travel and captain lists, which set it only inside the data branch.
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
			listener.onNetWorkError();
		}
	}

	/**
	 * 新增评论
	 * 
	 * @param orderID
	 * @param captainScore
	 * @param travelScore
	 * @param content
	 * @param listener
	 */
	public void commentPublish(String orderID, String captainScore,
			String travelScore, String content,
			final ContentListener<ResultInfo<String>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// The comment text is URL-encoded as UTF-8 before sending, and an empty comment sends
			// no "comment" key. order_id and the two scores are always sent, even if null.
			if (!StringUtil.isEmpty(content)) {
				try {
					String strContent = URLEncoder.encode(content, "utf-8");
					parmars.put("comment", strContent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			parmars.put("order_id", orderID);
			parmars.put("captain_score", captainScore);
			parmars.put("activity_score", travelScore);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"evaluation/publish", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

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
	 * 获取后台定义的评价标签列表
	 * 
	 * @param orderID
	 * @param listener
	 */
	public void getSysTags(String orderID,
			final ContentListener<ResultInfo<GeneralInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// The tags are requested for a specific order id.
			parmars.put("order_id", orderID);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"evaluation/getTag", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					ResultInfo<GeneralInfo> info = new ResultInfo<GeneralInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						// Tags come back as plain strings. Each becomes a GeneralInfo whose id and
						// content are the same text, so an id picked from the list is the tag
						// string itself.
						JSONArray jaTags = data.optJSONArray("tags");
						if (jaTags != null) {
							List<GeneralInfo> list = new ArrayList<GeneralInfo>();
							int iSize = jaTags.length();
							for (int i = 0; i < iSize; i++) {
								String content = jaTags.optString(i);
								if (!StringUtil.isEmpty(content)) {
									GeneralInfo genInfo = new GeneralInfo();
									genInfo.setContent(content);
									genInfo.setId(content);
									list.add(genInfo);
								}
							}

							// The parsed list is cached before it is delivered; saveSysTagList
							// ignores an empty list, so a reply with no usable tags leaves the
							// previous cache.
							saveSysTagList(list);
							info.setInfoList(list);
						}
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
	 * 保存系统标签列表
	 * 
	 * @param list
	 */
	private void saveSysTagList(List<GeneralInfo> list) {

		// Writes only a non-empty list, so an empty result never wipes the stored tags.
		String path = ConfigManager.getFilePath("sysTags.bin");

		if (list != null && list.size() > 0) {
			StorageUtil.SerializeToFile(list, path);
		}
	}

	/**
	 * Returns the tag list last written by getSysTags, read from sysTags.bin and cast without a
	 * type check.
	 */
	public List<GeneralInfo> getSysTagList() {

		String path = ConfigManager.getFilePath("sysTags.bin");

		@SuppressWarnings("unchecked")
		List<GeneralInfo> list = (List<GeneralInfo>) StorageUtil
				.FileToObject(path);

		return list;

	}

	/**
	 * 获取注册验证码
	 * 
	 * @param mobile
	 * @param type
	 * @param listener
	 */
	public void getAuthCode(String mobile, String type,
			final ContentListener<ResultInfo<String>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			// mobile and type are sent as given; the reply carries only a message, which is passed
			// on in a ResultInfo.
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("mobile", mobile);
			parmars.put("type", type);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"passport/getMobileCode", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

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
	 * 提交用户名和密码
	 * 
	 * @param nickname
	 * @param pwd
	 * @param mail
	 * @param listener
	 */
	public void commitUserInfo(String nickname, String pwd, String mail,
			final ContentListener<ResultInfo<String>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			// All three fields are put unconditionally, including null or empty values.
			Map<String, String> parmars = new HashMap<String, String>();
			parmars.put("nickname", nickname);
			parmars.put("email", mail);

			parmars.put("password", pwd);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"passport/perfect", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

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
	 * 搜索
	 * 
	 * @param type
	 *            为空时使用 *
	 * @param kewords
	 * @param page
	 * @param listener
	 */
	public void search(String type, String kewords, int page,
			final ContentListener<SearchResultInfo> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();
			// An empty type is replaced by the wildcard "*", as the parameter documentation
			// states; keywords and page are sent as given.
			parmars.put("facet", StringUtil.isEmpty(type) ? "*" : type);
			parmars.put("kw", kewords);
			parmars.put("page", page + "");

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"search/index", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					JSONObject data = (JSONObject) result.getDataResponse();
					// SearchResultInfo is built even when data is null; parsing the reply is left
					// entirely to that class.
					SearchResultInfo info = new SearchResultInfo(data);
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
	 * 获取订单详情
	 * 
	 * @param orderCode
	 * @param listener
	 */
	public void getOrderDetail(String orderCode,
			final ContentListener<ResultInfo<OrderInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("order_id", orderCode);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"order/detail", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					ResultInfo<OrderInfo> info = new ResultInfo<OrderInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					// The message is not copied here, so callers receive only the parsed order, or
					// an empty ResultInfo when no data came back.
					if (data != null) {
						OrderInfo orderInfo = new OrderInfo(data);
						info.setInfo(orderInfo);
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
	 * 获取分享信息
	 * 
	 * @param orderCode
	 * @param listener
	 */
	public void getOrderShareInfo(String orderCode,
			final ContentListener<JSONObject> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("order_id", orderCode);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"order/getShare", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					JSONObject data = (JSONObject) result.getDataResponse();

					// The data object is passed on as is and may be null.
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
	 * 微信支付接口
	 * 
	 * @param orderCode
	 * @param listener
	 */
	public void getWechatPayInfo(String orderCode,
			final ContentListener<ResultInfo<PayDataInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("order_id", orderCode);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"order/unifiedorder", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					ResultInfo<PayDataInfo> info = new ResultInfo<PayDataInfo>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						// The payment data object is wrapped into one PayDataInfo; the server
						// message is not copied.
						PayDataInfo payInfo = new PayDataInfo(data);
						info.setInfo(payInfo);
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
	 * 收藏或取消收藏接口
	 * 
	 * @param travelID
	 * @param listener
	 */
	public void addOrCancelFav(String travelID,
			final ContentListener<ResultInfo<String>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("activity_id", travelID);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"activity/fav", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					ResultInfo<String> info = new ResultInfo<String>();
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						// The reply's fav_status is the only value returned; optString yields ""
						// when the key is missing.
						String status = data.optString("fav_status");
						info.setInfo(status);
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
	 * 获取消息列表
	 * 
	 * @param page
	 * @param listener
	 */
	public void getMsgList(int page,
			final ContentListener<ResultInfo<MsgInfo>> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();
			// Messages are paged like the other lists, with only totalPage and the list read from
			// the reply.
			parmars.put("page", page + "");

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"message/getMessage", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					ResultInfo<MsgInfo> info = new ResultInfo<MsgInfo>();

					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						info.setMessage(result.getMsg());

						info.setTotalPage(data.optInt("totalPage"));

						JSONArray msgArray = data.optJSONArray("list");

						if (msgArray != null && msgArray.length() > 0) {

							List<MsgInfo> list = new ArrayList<MsgInfo>();
							for (int i = 0; i < msgArray.length(); i++) {
								JSONObject jo = msgArray.optJSONObject(i);
								if (jo != null) {
									MsgInfo msginfo = new MsgInfo(jo);
									list.add(msginfo);
								}
							}

							info.setInfoList(list);
						}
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
			listener.onNetWorkError();
		}

	}

	/**
	 * 绑定个推的clientID和用户ID
	 * 
	 * @param clientID
	 * @param listener
	 */
	public void bindGetuiClientID(String clientID,
			final ContentListener<ResultInfo<String>> listener) {

		// An empty client id skips the whole call, including the network check and every listener
		// callback.
		if (!StringUtil.isEmpty(clientID)) {

			if (NetworkManager.instance().isDataUp()) {

				Map<String, String> parmars = new HashMap<String, String>();

				parmars.put("device_id", clientID);

				// The stored user id is attached only when one exists, so the binding can also be
				// sent with device_id alone.
				String uid = ConfigManager.getUserID();

				if (!StringUtil.isEmpty(uid)) {
					parmars.put("uid", uid);
				}

				HttpManager httpManager = new HttpManager(HttpMothed.POST,
						"common/setClient", parmars);

				httpManager.setRequestListener(new IPreRequestListener() {

					@Override
					public void onSuccess(ServiceInfo result) {

						// The reply is not read; the listener gets an empty ResultInfo as a plain
						// success signal.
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

	}

	/**
	 * 生成用户输入过的关键字列表文件名
	 */
	private static final String KEYWORDS_USED = "userKeywords.bin";

	/**
	 * 获取已使用过的关键字列表
	 * 
	 * @return List<String>
	 */
	public List<String> getUsedKeywordList() {

		String path = ConfigManager.getFilePath(KEYWORDS_USED);

		// The isEmpty guard on the path returns null instead of reading when no path is available.
		@SuppressWarnings("unchecked")
		List<String> list = (!StringUtil.isEmpty(path) ? (List<String>) StorageUtil
				.FileToObject(path) : null);

		return list;
	}

	/**
	 * 添加一条使用过的关键字
	 * 
	 * @param keyword
	 */
	public void addUsedKeyword(String keyword) {

		List<String> list = getUsedKeywordList();

		// A missing history starts as an empty list, so the first keyword ever added creates the
		// file.
		if (list == null) {
			list = new ArrayList<String>();
		}

		// Removing an existing copy first keeps each keyword once and moves it to the front.
		// Example: ["a","b","c"] plus "b" gives ["a","c"], then ["b","a","c"].
		if (list.contains(keyword)) {
			list.remove(keyword);
		}

		list.add(0, keyword);
		String path = ConfigManager.getFilePath(KEYWORDS_USED);

		int size = list.size();
		// The list keeps at most 10 entries, newest first, so adding an eleventh distinct keyword
		// drops the oldest one at the end.
		if (size > 10) {
			// subList 视图不可序列化，复制为新列表
			list = new ArrayList<String>(list.subList(0, 10));
		}

		StorageUtil.SerializeToFile(list, path);
	}

	/**
	 * 删除一条使用过的关键字
	 * 
	 * @param keyword
	 */
	public void removeKeyword(String keyword) {

		List<String> list = getUsedKeywordList();
		if (list != null) {

			// remove(Object) deletes only the first match; addUsedKeyword never stores duplicates,
			// so one call clears the keyword.
			if (list.contains(keyword)) {
				list.remove(keyword);
			}

			// The updated list is written back even when it becomes empty, so the history file
			// then holds an empty list.
			String path = ConfigManager.getFilePath(KEYWORDS_USED);
			int size = list.size();
			if (size > 10) {
				list = list.subList(0, 10);
			}

			StorageUtil.SerializeToFile(list, path);
		}
	}

	/**
	 * 意见反馈
	 * 
	 * @param content
	 * @param listener
	 */
	public void feedback(String content, final ContentListener<String> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			parmars.put("content", content);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"common/feedback", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					// The listener receives only the server's message text.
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
	 * 预约领队
	 * 
	 * @param captain_uid
	 * @param price
	 * @param mobile
	 * @param content
	 * @param couponID
	 * @param listener
	 */
	public void captainBooking(String captain_uid, String price, String mobile,
			String content, String couponID,
			final ContentListener<ServiceInfo> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// Four fields are put as given; coupon_id is added only when a coupon id is present.
			parmars.put("captain_uid", captain_uid);
			parmars.put("price", price);
			parmars.put("mobile", mobile);
			parmars.put("content", content);

			if (!StringUtil.isEmpty(couponID)) {
				parmars.put("coupon_id", couponID);
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"captain/booking", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					// The raw ServiceInfo is passed on so the caller can read any booking data
					// from it.
					listener.onSuccess(result);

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
	 * 完成订单
	 * 
	 * @param orderID
	 * @param couponID
	 * @param listener
	 */
	public void finishOrder(String orderID, String couponID,
			final ContentListener<ServiceInfo> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// order_id is always sent; coupon_id only when non-empty, matching takeOrder and
			// captainBooking.
			parmars.put("order_id", orderID);

			if (!StringUtil.isEmpty(couponID)) {
				parmars.put("coupon_id", couponID);
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"order/finishOrder", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					listener.onSuccess(result);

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
	 * 确认/支付订单
	 * 
	 * @param orderID
	 * @param listener
	 */
	public void confirmOrder(String orderID,
			final ContentListener<ServiceInfo> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// Only the order id is sent, and the full ServiceInfo is forwarded on success.
			parmars.put("order_id", orderID);

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"order/confirmOrder", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					listener.onSuccess(result);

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
	 * 获取初始化数据并保存到本地
	 * 
	 * @param listener
	 */
	public void getInitData(final ContentListener<String> listener) {

		if (NetworkManager.instance().isDataUp()) {

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"common/init");

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					// The reply fills several caches in turn: all cities, hot cities, travel
					// types, the coupon JSON, the start page banner, hot keywords and search
					// recommendations.
					JSONObject data = (JSONObject) result.getDataResponse();

					if (data != null) {
						// 保存城市列表
						JSONObject joCitys = data.optJSONObject("citys");
						// citys maps each key to an array of cities. All arrays are flattened into
						// one list in the order keys() returns them, so the grouping by key is not
						// kept.
						if (joCitys != null) {
							List<CityInfo> cityList = new ArrayList<CityInfo>();
							Iterator<String> it = joCitys.keys();
							while (it.hasNext()) {

								String key = it.next();
								JSONArray jaLetter = joCitys.optJSONArray(key);
								for (int j = 0; j < jaLetter.length(); j++) {
									JSONObject joCity = jaLetter
											.optJSONObject(j);
									if (joCity != null) {
										CityInfo info = new CityInfo(joCity);
										cityList.add(info);
									}
								}
							}

							// saveCityList skips an empty list, so a reply with no cities keeps
							// the previous cache.
							saveCityList(cityList);
						}

						// 保存热门城市列表
						JSONArray jaHot = data.optJSONArray("hotCitys");
						// cityList stays null when hotCitys is missing, and saveHotCitys then
						// deletes the cache file instead of keeping the old one.
						List<CityInfo> cityList = null;
						if (jaHot != null) {
							cityList = new ArrayList<CityInfo>();

							for (int i = 0; i < jaHot.length(); i++) {
								JSONObject joCity = jaHot.optJSONObject(i);
								if (joCity != null) {
									CityInfo info = new CityInfo(joCity);
									cityList.add(info);
								}
							}

						}

						saveHotCitys(cityList);

						// 保存信息默认标签列表
						JSONArray jaTravelType = data
								.optJSONArray("activityClass");
						// Empty type names are dropped, and an empty result is not saved by
						// saveTravelTypeList.
						if (jaTravelType != null) {
							List<String> travelTypeList = new ArrayList<String>();
							for (int i = 0; i < jaTravelType.length(); i++) {
								String type = jaTravelType.optString(i);
								if (!StringUtil.isEmpty(type)) {
									travelTypeList.add(type);
								}
							}
							saveTravelTypeList(travelTypeList);
						}

						// 保存红包信息
						JSONObject joCoupon = data.optJSONObject("coupon");
						// A missing coupon object makes saveHongbaoInfo delete bag.bin, so earlier
						// coupon data is not kept.
						saveHongbaoInfo(joCoupon);

						// 保存启动页信息
						JSONObject joStart = data.optJSONObject("bootpage");
						// A BannerInfo is built even when bootpage is absent; saveStartInfo then
						// deletes the start cache if the banner has no image.
						BannerInfo startInfo = new BannerInfo(joStart);
						saveStartInfo(startInfo);

						// Search keywords and recommendations both sit under the search object,
						// and each is saved only if its own array is present.
						JSONObject joSearch = data.optJSONObject("search");
						if (joSearch != null) {
							JSONArray jaKeywords = joSearch
									.optJSONArray("keywords");
							if (jaKeywords != null) {
								List<String> keywords = new ArrayList<String>();
								for (int i = 0; i < jaKeywords.length(); i++) {
									String keyword = jaKeywords.optString(i);
									if (!StringUtil.isEmpty(keyword)) {
										keywords.add(keyword);
									}
								}
								saveHotKeywordsList(keywords);
							}

							JSONArray jaRecomm = joSearch
									.optJSONArray("recomm");
							if (jaRecomm != null) {

								List<BannerInfo> recomms = new ArrayList<BannerInfo>();

								for (int i = 0; i < jaRecomm.length(); i++) {
									JSONObject jo = jaRecomm.optJSONObject(i);
									BannerInfo info = new BannerInfo(jo);
									recomms.add(info);
								}

								saveSearchRecommList(recomms);
							}
						}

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
	 * 生成红包信息文件名
	 */
	private static final String HONGBAO_INFO = "bag.bin";

	/**
	 * 保存红包信息
	 * 
	 * @param json
	 */
	private void saveHongbaoInfo(JSONObject json) {

		// A null object removes the cache file; otherwise the JSON is stored as text so that
		// isOrderOpen can parse it back.
		String path = ConfigManager.getFilePath(HONGBAO_INFO);

		if (json == null) {

			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}

		} else {
			StorageUtil.SerializeToFile(json.toString(), path);
		}
	}

	/**
	 * 检查最新信息是否有红包
	 * 
	 * @return
	 */
	public boolean isOrderOpen() {

		// Reads the coupon JSON saved by getInitData and returns true only when order_coupon.open
		// equals 1. Example: {"order_coupon":{"open":1}} yields true, while
		// {"order_coupon":{"open":0}}, a missing order_coupon or missing text yield false.
		boolean isOpen = false;
		String path = ConfigManager.getFilePath(HONGBAO_INFO);
		String strCoupon = (String) StorageUtil.FileToObject(path);

		if (StringUtil.isEmpty(strCoupon)) {
			return isOpen;
		}

		JSONObject joCoupon = null;

		try {
			// A parse error is logged and leaves joCoupon null, which falls through to false.
			joCoupon = new JSONObject(strCoupon);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (joCoupon != null) {

			JSONObject joOrderCoupon = joCoupon.optJSONObject("order_coupon");

			if (joOrderCoupon != null && joOrderCoupon.optInt("open") == 1) {
				isOpen = true;
			}

		}

		return isOpen;
	}

	/**
	 * 生成启动信息文件名
	 */
	private static final String START_INFO = "stratinfo.bin";

	/**
	 * 保存启动页信息
	 * 
	 * @param info
	 */
	private void saveStartInfo(BannerInfo info) {

		// The banner is saved whole only when it has an image; otherwise the old start cache is
		// removed, so the previous banner is not kept.
		String path = ConfigManager.getFilePath(START_INFO);

		if (info == null || StringUtil.isEmpty(info.getBannerImg())) {

			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}

		} else {
			StorageUtil.SerializeToFile(info, path);
		}
	}

	/**
	 * 获取启动页信息
	 * 
	 * @return
	 */
	public BannerInfo getStartInfo() {

		String path = ConfigManager.getFilePath(START_INFO);
		// Returns the banner object last written by saveStartInfo, cast without a type check.
		return (BannerInfo) StorageUtil.FileToObject(path);
	}

	/**
	 * 生成信息类型文件名
	 */
	private static final String TRAVEL_TYPES = "travelType.bin";

	/**
	 * 保存信息类型
	 * 
	 * @param list
	 */
	private void saveTravelTypeList(List<String> list) {

		// Writes only a non-empty list, so an init reply with no usable types keeps the earlier
		// ones.
		String path = ConfigManager.getFilePath(TRAVEL_TYPES);

		if (list != null && list.size() > 0) {
			StorageUtil.SerializeToFile(list, path);
		}
	}

	/**
	 * 获取信息类型
	 * 
	 * @return
	 */
	public List<String> getTravelTypeList() {

		// Returns the travel type names saved from the init reply's activityClass array.
		String path = ConfigManager.getFilePath(TRAVEL_TYPES);
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>) StorageUtil.FileToObject(path);

		return list;
	}

	/**
	 * 生成热门搜索文件名
	 */
	private static final String HOT_KEYWORDS = "hotkeywords.bin";

	/**
	 * 保存热门搜索
	 * 
	 * @param list
	 */
	private void saveHotKeywordsList(List<String> list) {

		// Same non-empty rule as the other list caches; an empty keyword list does not replace the
		// stored one.
		String path = ConfigManager.getFilePath(HOT_KEYWORDS);

		if (list != null && list.size() > 0) {
			StorageUtil.SerializeToFile(list, path);
		}
	}

	/**
	 * 获取搜索热词
	 * 
	 * @return
	 */
	public List<String> getHotKeywords() {

		// Returns the hot keywords saved from the init reply's search.keywords array.
		String path = ConfigManager.getFilePath(HOT_KEYWORDS);
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>) StorageUtil.FileToObject(path);

		return list;
	}

	/**
	 * 生成搜索推荐
	 */
	private static final String SEARCH_RECOMM = "searchrecomm.bin";

	/**
	 * 保存搜索推荐
	 * 
	 * @param list
	 */
	private void saveSearchRecommList(List<BannerInfo> list) {

		// Stores the recommendation banners only when at least one was parsed.
		String path = ConfigManager.getFilePath(SEARCH_RECOMM);

		if (list != null && list.size() > 0) {
			StorageUtil.SerializeToFile(list, path);
		}
	}

	/**
	 * 获取搜索推荐
	 * 
	 * @return
	 */
	public List<BannerInfo> getSearchRecomms() {

		// Returns the recommendation banners saved from the init reply's search.recomm array.
		String path = ConfigManager.getFilePath(SEARCH_RECOMM);
		@SuppressWarnings("unchecked")
		List<BannerInfo> list = (List<BannerInfo>) StorageUtil
				.FileToObject(path);

		return list;
	}

	/**
	 * 二维码识别
	 * 
	 * @param content
	 * @param listener
	 */
	public void qrInfo(String content, final ContentListener<String> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// The scanned content is URL-encoded as UTF-8 into "q"; UTF-8 support is required on
			// every Java platform, so the catch block does not run in practice.
			try {
				parmars.put("q", URLEncoder.encode(content, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"common/qr", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					// The reply object is passed on as its JSON text, and a reply without data
					// becomes an error with code "0" and the server message.
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						listener.onSuccess(data.toString());
					} else {
						listener.onError("0", result.getMsg());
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
	 * 获取口令信息
	 * 
	 * @param content
	 * @param listener
	 */
	public void getTokenInfo(String content,
			final ContentListener<JSONObject> listener) {

		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = new HashMap<String, String>();

			// Encoded the same way as qrInfo, but the endpoint is common/token.
			try {
				parmars.put("q", URLEncoder.encode(content, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST,
					"common/token", parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {

					// Like qrInfo, except that the JSONObject itself is delivered rather than its
					// text.
					JSONObject data = (JSONObject) result.getDataResponse();
					if (data != null) {
						listener.onSuccess(data);
					} else {
						listener.onError("0", result.getMsg());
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
	 * 生成城市列表文件名
	 */
	private static final String CITY_LIST = "citys.bin";

	/**
	 * 保存城市列表
	 * 
	 * @param list
	 */
	private void saveCityList(List<CityInfo> list) {

		// Writes only a non-empty list, so a reply with no cities leaves the stored list
		// unchanged.
		String path = ConfigManager.getFilePath(CITY_LIST);

		if (list != null && list.size() > 0) {
			StorageUtil.SerializeToFile(list, path);
		}
	}

	/**
	 * 获取城市列表
	 * 
	 * @return
	 */
	public List<CityInfo> getCityList() {

		// Returns the flattened city list written from the init reply's citys object.
		String path = ConfigManager.getFilePath(CITY_LIST);
		@SuppressWarnings("unchecked")
		List<CityInfo> list = (List<CityInfo>) StorageUtil.FileToObject(path);

		return list;
	}

	/**
	 * 生成热门城市列表文件名
	 */
	private static final String HOT_CITYS = "hotcitys.bin";

	/**
	 * 保存热门城市列表
	 * 
	 * @param list
	 */
	private void saveHotCitys(List<CityInfo> list) {

		// Unlike saveCityList, a null or empty list deletes the file, so the hot city cache always
		// follows the latest init reply.
		String path = ConfigManager.getFilePath(HOT_CITYS);

		if (list != null && list.size() > 0) {
			StorageUtil.SerializeToFile(list, path);
		} else {
			File file = new File(path);
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * 获取热门城市列表
	 * 
	 * @return
	 */
	public List<CityInfo> getHotCitys() {

		// Returns the hot cities from the latest init reply that had them.
		String path = ConfigManager.getFilePath(HOT_CITYS);
		@SuppressWarnings("unchecked")
		List<CityInfo> list = (List<CityInfo>) StorageUtil.FileToObject(path);

		return list;
	}

	/**
	 * 标准请求接口
	 * 
	 * @param method
	 * @param jsonParmars
	 * @param listener
	 */
	public void request(String method, String jsonParmars,
			final ContentListener<String> listener) {

		// Generic call for any endpoint path: the JSON string becomes a flat parameter map, and
		// the success reply is returned as ServiceInfo.toString().
		if (NetworkManager.instance().isDataUp()) {

			Map<String, String> parmars = null;
			// An empty string sends a null map. Malformed JSON throws in the JSONObject
			// constructor before any key is added, so the request still goes out with an empty
			// map.
			if (!StringUtil.isEmpty(jsonParmars)) {
				parmars = new HashMap<String, String>();

				try {
					JSONObject jo = new JSONObject(jsonParmars);
					// Every value is read with optString, so nested objects and numbers are sent
					// as their text form, as in getWallInfo.
					for (Iterator<?> it = jo.keys(); it.hasNext();) {
						String key = it.next().toString();
						String value = jo.optString(key);
						parmars.put(key, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			HttpManager httpManager = new HttpManager(HttpMothed.POST, method,
					parmars);

			httpManager.setRequestListener(new IPreRequestListener() {

				@Override
				public void onSuccess(ServiceInfo result) {
					// The caller receives whatever ServiceInfo.toString() produces; this method
					// does no parsing of its own.
					listener.onSuccess(result.toString());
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

}
