/*
 * Builds one HTTP request from a method, URL, parameters, optional files and a listener, then runs
 * it through an HttpClient. Every constructor funnels into one of two that create the client, the
 * HttpParam and an HttpResponse wrapping the listener. request() checks connectivity, fires the
 * pre-execute callback, then runs execute() on a pool thread or inline, depending on the HttpParam
 * flag. execute() dispatches by method through get, post or upload to switchHttpChannel, which
 * calls the matching HttpClient method.
 */
package cn.pelbeno.sahuan.request;

import android.os.Build;

import cn.pelbeno.sahuan.core.TazuPoolExecutor;
import cn.pelbeno.sahuan.model.UploadFile;
import cn.pelbeno.sahuan.util.NetworkManager;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class HttpManager extends BaseHttpManager{
	private static final String TAG = "HttpManager";
	private HttpResponse mHttpResponse;
	private HttpParam mHttpParam;
	private HttpClient mClient;
	private HttpChannel mDefHttpFramework = HttpChannel.APACHE_CLIENT;

	/**
	 * Shortest form: a GET with no params, listener or files; each overload fills in the next
	 * default (null params, null listener, no certificate flag, null file list).
	 */
	public HttpManager(String url) {
		this(HttpMothed.GET, url);
	}

	public HttpManager(HttpMothed mothed, String url) {
		this(mothed, url, null);
	}

	public HttpManager(HttpMothed mothed, String url, Map<String, String> params) {
		this(mothed, url, params, null);
	}

	public HttpManager(HttpMothed mothed, String url, Map<String, String> params,
			IRequestListener listener) {
		this(mothed, url, params, listener, false);
	}
	
	public HttpManager(HttpMothed mothed, String url, Map<String, String> params,
			IRequestListener listener ,boolean hasSecurityCertificate) {
		this(mothed, url, params, listener, hasSecurityCertificate, null);
	}
	
	public HttpManager(HttpMothed mothed, String url, Map<String, String> params,
			IRequestListener listener, List<UploadFile> fileList) {
		this(mothed, url, params, listener, false, fileList);
	}

	/**
	 * Main constructor for site requests; the final false given to HttpParam marks the request as
	 * not an external link, so HttpResponse later parses the standard status/code/message/data
	 * JSON. If HttpParam construction throws, the exception is only logged and mHttpParam and
	 * mHttpResponse remain unset.
	 */
	public HttpManager(HttpMothed mothed, String url, Map<String, String> params, 
					   IRequestListener listener, boolean hasSecurityCertificate, 
					   List<UploadFile> fileList) {
		try {
			mClient = HttpClientFactory.instance();
			mHttpParam = new HttpParam(mothed, url, params, hasSecurityCertificate,
					fileList, false);
			initHttpResponse(listener);
		} catch (JSONException e) {
			Logger.d(TAG, "construct http param json error");
		} catch (Exception e) {
			Logger.d(TAG, "construct http param error");
		}
		
	}
	
	/** 外部链接的POST请求 */
	public HttpManager(String url, IRequestListener listener) {
		try {
			mClient = HttpClientFactory.instance();
			// The final true flags an external link, so on a 2xx reply HttpResponse passes the raw
			// body text through as data instead of reading JSON fields.
			mHttpParam = new HttpParam(HttpMothed.POST, url, null, false, null, true);
			initHttpResponse(listener);
		} catch (JSONException e) {
			Logger.d(TAG, "construct http param json error");
		} catch (Exception e) {
			Logger.d(TAG, "construct http param error");
		}
	}
	
	/**
	 * 设置是否自动启动请求(启动后台线程)<br>
	 * true：自动开启线程; false：在当前线程执行请求
	 * */
	public void setAutoExecuteThread(boolean paraIsAutoExecuteThread) {
		// Writes through mHttpParam, so it needs a successful construction; request() reads the
		// flag to choose between a pool thread and the calling thread.
		mHttpParam.setmIsAutoExecuteThread(paraIsAutoExecuteThread);
	}
	/**
	 * 设置请求回调侦听器
	 * */
	public void setRequestListener(IRequestListener paraRequestListener) {
		// Replaces the whole HttpResponse, so any earlier listener is dropped; call it before
		// request(), because the response object is handed to the client at execution.
		initHttpResponse(paraRequestListener);
	}
	
	/**
	 * 设置是否显示提示网络错误
	 * */
	public void isShowNetError(boolean isShowNetError) {
		mHttpParam.setIsShowNetError(isShowNetError);
	}
	

	private void initHttpResponse(IRequestListener listener) {
		mHttpResponse = new HttpResponse(listener);
	}

	@SuppressWarnings("unused")
	private void setmDefHttpFramework(
			HttpChannel paraDefHttpFramework) {
		mDefHttpFramework = paraDefHttpFramework;
	}

	/**
	 * 根据系统版本选择请求框架
	 * */
	@SuppressWarnings("unused")
	private void autoChangeOriFramework() {
		// Below FROYO the Apache channel is recorded, otherwise HTTP_URL_CONNECTION; e.g. SDK_INT
		// 7 keeps APACHE_CLIENT because FROYO is 8.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			mDefHttpFramework = HttpChannel.APACHE_CLIENT;

		} else {
			mDefHttpFramework = HttpChannel.HTTP_URL_CONNECTION;
		}
	}

	/**
	 * 发起请求 请求开始回调onPreExecute
	 * */
	public void request() {
		// 网络不可用
		if (!NetworkManager.instance().isDataUp() && mHttpParam.isShowNetError()) {
			// The request aborts here only when data is down and net-error display is enabled, and
			// no listener callback fires; with display off, the request continues even without a
			// connection.
			UIUtil.showNetErrorMessage();
			return ;
		}
		// 请求之前
		mHttpResponse.preExecute();
		
		// onPreExecute has already run on the caller's thread before this branch, so it always
		// precedes any network work; with auto-execute on, the request runs on the shared executor
		// and the results come back through HttpResponse's main-thread posting.
		if(mHttpParam.ismIsAutoExecuteThread()) {
			TazuPoolExecutor.getInstance().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					execute();
				}
			});
		} else {
			execute();
		}
		
	}
	
	private void execute() {
		// Defaults to POST when mHttpParam is null; a DOWNLOAD method matches no case and nothing
		// is sent.
		HttpMothed mothed = HttpMothed.POST;
		if (mHttpParam != null)
			mothed = mHttpParam.getmMothed();
		switch (mothed) {
		case GET:
			get();
			break;
		case POST:
			post();
			break;
		case UPLOAD:
			upload();
			break;
		}
	}
	
	@Override
	protected void get() {
		switchHttpChannel(mDefHttpFramework, HttpMothed.GET);

	}
	@Override
	protected void post() {
		switchHttpChannel(mDefHttpFramework, HttpMothed.POST);
	}

	@Override
	protected void upload() {
		switchHttpChannel(mDefHttpFramework, HttpMothed.UPLOAD);
	}

	/**
	 * 根据请求网络内容的方式 选择Get、Post请求
	 * */
	private void switchHttpChannel(HttpChannel paraDefHttpFramework,
			HttpMothed paraContentMothed) {
		// The client call is picked by the method alone: GET, POST and UPLOAD map to get, post and
		// uploadFile on the one mClient, and DOWNLOAD matches no case.
		switch (paraContentMothed) {
		case GET:
			mClient.get(mHttpParam, mHttpResponse);
			break;
		case POST:
			mClient.post(mHttpParam, mHttpResponse);
			break;
		case UPLOAD:
			mClient.uploadFile(mHttpParam, mHttpResponse);
			break;
		}
	}

}
