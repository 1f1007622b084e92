/*
 * Turns a raw HTTP result into a status, code, message and data payload and reports it to one
 * IRequestListener on the main thread. handleResponse parses the body as JSON. On 2xx it either
 * keeps the raw text (external links) or reads the status, code, message and data fields; anything
 * else becomes a failure built from the response code and error message. callback then moves to
 * the main looper if needed, and dealWithCallback sends onSuccess with a ServiceInfo only when the
 * status equals "1", otherwise onError. Parsed values live on the instance, so values from an
 * earlier response remain unless overwritten.
 */
package cn.pelbeno.sahuan.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.pelbeno.sahuan.model.ServiceInfo;
import cn.yohoutils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
	private static final String TAG = "HttpResponse";

	/**
	 * Failure marker; getStatus also returns it when no status was set, so an unset or empty
	 * status always counts as failure.
	 */
	public static final String FAIL_STATUS = "-1";
	private static final String SUC_STATUS = "1";

	private static final String STATUS = "status";
	private static final String CODE = "code";
	private static final String MESSAGE = "message";
	private static final String DATA = "data";

	private JSONObject mResponseJson;
	private Object mDataResponse;

	private String mStatus;
	private String mCode;
	private String mMsg;

	private BaseHttpManager.IRequestListener mListener;
	

	public HttpResponse(BaseHttpManager.IRequestListener listener) {
		mListener = listener;
	}
	
	/**
	 * Only listeners implementing IPreRequestListener get onPreExecute, and it runs on the calling
	 * thread, unlike the result callbacks.
	 */
	public void preExecute() {
		if(mListener != null && mListener instanceof BaseHttpManager.IPreRequestListener) {
			((BaseHttpManager.IPreRequestListener)mListener).onPreExecute();
		}
	}

	/***
	 *  处理请求返回
	 */
	public synchronized void handleResponse(HttpParam httpParam, String responseContent,
	                                                int responseCode, String errMsg) throws JSONException {
		try {
            if (!TextUtils.isEmpty(responseContent)) {
            	try {
            		mResponseJson = new JSONObject(responseContent);
            	} catch(Throwable e) {
            		Logger.d(TAG, "response content is not json");
            		// Nulling matters for the 2xx branch below: an external link still succeeds
            		// with the raw text, while a site request hits a NullPointerException on
            		// mResponseJson, which the outer catch turns into an error.
            		mResponseJson = null;
            		setError(responseCode, errMsg);
            	}


                // 200>= <300表示正常请求成功
                if (200 <= responseCode && responseCode < 300) {
                    //外链接直接拿页面文本内容
                    if (httpParam.ismIsExternalLink()){
                        // External links skip the JSON envelope: the status is forced to success
                        // and the data is the whole body string, so even a non-JSON page succeeds.
                        setStatus(SUC_STATUS);
                        setDataResponse(responseContent);
                    }else {
                    	//本站内容走规范返回内容（status,code,message,data）
                    	setStatus(mResponseJson.optString(STATUS));
                    	setCode(mResponseJson.optString(CODE));
                    	setMsg(mResponseJson.optString(MESSAGE));
                    	// Success is decided by the body's status, not the HTTP code; e.g. a 200
                    	// whose JSON status is "0" still ends in onError with the body's code and
                    	// message.
                    	setDataResponse(parseDataResponse(mResponseJson));
                    }
                } else {
                    setError(responseCode, errMsg);
                }
            } else {
            	// An empty or null body always fails, even with a 2xx code; e.g. a 204 gives
            	// status -1 and code "204".
            	setError(responseCode, errMsg);
            }
        } catch (Throwable e) {
			Logger.d(TAG, "handle response error ");
			setError(responseCode, errMsg);
		}
		// Reached on every path, so a set listener gets exactly one onSuccess or onError per call.
		callback(responseContent);
	}
	
	public void handleProgressResponse(int progress)throws Exception{
		callbackProgress(progress);
	}

	/**
	 * Overwrites status, code and message but leaves mDataResponse as it was.
	 */
	private void setError(int responseCode, String errMsg) {
		setStatus(FAIL_STATUS);
		setCode(String.valueOf(responseCode));
		setMsg(errMsg);
	}

	/**
	 * 在UI线程回调 线程切换
	 */
	private void callback(final String responseContent) {
		if(mListener != null) {
			// Off the main thread, delivery is posted to a Handler on the main looper, so
			// dealWithCallback reads the fields when it runs, not when it was posted.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						dealWithCallback(responseContent);
					}
				});
			} else {
				dealWithCallback(responseContent);
			}
		}
	}
	
	private void dealWithCallback(String responseContent) {
		if (TextUtils.equals(getStatus(), SUC_STATUS)) {
            ServiceInfo info = new ServiceInfo();
            info.setCode(getCode());
            info.setMsg(getMsg());
            info.setStatus(getStatus());
            info.setDataResponse(getDataResponse());
            mListener.onSuccess(info);
        } else {
        	
            mListener.onError(getCode(), getMsg());
        }
	}
	
	/**
	 * 在UI线程回调 线程切换
	 */
	private void callbackProgress(final int progress) throws Exception {
		if(mListener != null && mListener instanceof BaseHttpManager.IUploadFileListener) {
			// Progress is posted only when this runs off the main thread; a call made on the main
			// thread delivers nothing.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						((BaseHttpManager.IUploadFileListener) mListener).OnUploadProgress(progress);
					}
				});
			}
		}
	}

	/**
	 * @return 请求状态，为空时返回失败状态
	 */
	public String getStatus() {
		return TextUtils.isEmpty(mStatus) ? FAIL_STATUS : mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getCode() {
		// An unset code reads as "0", and getMsg likewise turns an unset message into an empty
		// string.
		return TextUtils.isEmpty(mCode) ? "0" : mCode;
	}

	public void setCode(String errorCode) {
		this.mCode = errorCode;
	}

	public String getMsg() {
		return TextUtils.isEmpty(mMsg) ? "" : mMsg;
	}

	public void setMsg(String msg) {
		this.mMsg = msg;
	}

	public Object getDataResponse() {
		return mDataResponse;
	}

	public void setDataResponse(Object dataResponse) {
		this.mDataResponse = dataResponse;
	}

	private Object parseDataResponse(JSONObject responseJsonObj) {
		if (responseJsonObj != null) {
			// Prefers an array under "data", then an object, so a string or number there yields
			// null; the result is also stored in mDataResponse directly, and when the JSON is null
			// the previous data is returned unchanged.
			mDataResponse = responseJsonObj.optJSONArray(DATA);
			if (mDataResponse == null){
				mDataResponse = responseJsonObj.optJSONObject(DATA);
			}
		}
		return mDataResponse;
	}

}
