/*
 * Describes one HTTP request before it is sent: the constructor builds the full address, copies
 * the caller's form fields and files into its own collections, and adds a User-Agent header and,
 * for the app's own server, the logged-in user's session. The getters hand out these live
 * collections. Two settable flags ride along: run on a background thread and show network errors,
 * both on by default.
 */
package cn.pelbeno.sahuan.request;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.UploadFile;
import cn.pelbeno.sahuan.model.User;
import cn.yohoutils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 一次请求的描述：完整地址、方式、表单参数、上传文件、请求头，以及是否后台执行、是否提示网络错误
 */
public class HttpParam {

	/** 登录用户的凭证，随每个本站请求发送 */
	public static final String SESSION_UID = "sessionUid";
	public static final String SESSION_CODE = "sessionCode";
	public static final String SESSION_HEADER = "X-Session";

	private HttpMothed mMothed;
	private String mUrl;
	private Map<String, String> mParams = new HashMap<String, String>();
	private List<UploadFile> mFiles = new ArrayList<UploadFile>();
	/**
	 * Insertion-ordered, so User-Agent comes before X-Session; form fields in mParams have no set
	 * order.
	 */
	private Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	private boolean mIsExternalLink;
	private boolean mIsAutoExecuteThread = true;// 默认在后台线程执行
	private boolean mIsShowNetError = true;

	/**
	 * url is a method path such as "common/index", put after IRequestConst.BASE_URL, or the
	 * whole address of an external link. Requests to the app's server carry the logged-in user's
	 * id and session code, as form fields and as the X-Session header; external links don't.
	 * hasSecurityCertificate is always false in the app and nothing reads it.
	 */
	public HttpParam(HttpMothed mothed, String url, Map<String, String> params,
			boolean hasSecurityCertificate, List<UploadFile> files,
			boolean isExternalLink) throws JSONException {
		mMothed = mothed;
		mIsExternalLink = isExternalLink;
		// BASE_URL and the path are joined as they are, with no slash added between them.
		mUrl = isExternalLink ? url : IRequestConst.BASE_URL + url;
		if (params != null) {
			mParams.putAll(params);
		}
		if (files != null) {
			mFiles.addAll(files);
		}
		if (!StringUtil.isEmpty(TazuApplication.USER_AGENT)) {
			mHeaders.put("User-Agent", TazuApplication.USER_AGENT);
		}
		// These are put after the caller's params are copied, so a caller's own sessionUid or
		// sessionCode is replaced, while the caller's map itself is left unchanged. For id 12 and
		// code ab the header is 12:ab.
		if (!isExternalLink) {
			User user = ConfigManager.getUser();
			if (user != null) {
				mParams.put(SESSION_UID, user.getId());
				mParams.put(SESSION_CODE, user.getSessionCode());
				mHeaders.put(SESSION_HEADER, user.getId() + ":" + user.getSessionCode());
			}
		}
	}

	public HttpMothed getmMothed() {
		return mMothed;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Returns the live map, so changes made through it alter this request.
	 */
	public Map<String, String> getParams() {
		return mParams;
	}

	public List<UploadFile> getFiles() {
		return mFiles;
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	public boolean ismIsExternalLink() {
		return mIsExternalLink;
	}

	public boolean ismIsAutoExecuteThread() {
		return mIsAutoExecuteThread;
	}

	public void setmIsAutoExecuteThread(boolean isAutoExecuteThread) {
		mIsAutoExecuteThread = isAutoExecuteThread;
	}

	public boolean isShowNetError() {
		return mIsShowNetError;
	}

	public void setIsShowNetError(boolean isShowNetError) {
		mIsShowNetError = isShowNetError;
	}
}
