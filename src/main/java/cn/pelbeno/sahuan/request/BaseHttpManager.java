/*
 * Declares the three request operations a manager must implement and the callback interfaces that
 * report results. Each listener interface extends the previous one, adding a pre-execute hook and
 * then an upload-progress hook.
 */
package cn.pelbeno.sahuan.request;

import cn.pelbeno.sahuan.model.ServiceInfo;

public abstract class BaseHttpManager {
	
	protected abstract void get();
	
	protected abstract void post();
	
	protected abstract void upload();
	
	/**
	 * 请求回调接口
	 * */
	public interface IRequestListener {
		void onSuccess(ServiceInfo info);
		void onError(String errCode, String errMsg);
	}
	
	/**
	 * 请求回调接口
	 * */
	public interface IPreRequestListener extends IRequestListener {
		
		void onPreExecute();
		
	}
	
	/**
	 * 请求回调接口
	 * */
	public interface IUploadFileListener extends IPreRequestListener {
		
		void OnUploadProgress(int progress);
		
	}
	
}
