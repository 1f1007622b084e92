/*
 * Generic result callback in which success, error and pre-execute must be implemented, while the
 * network-error and upload-progress hooks default to doing nothing.
 */
package cn.pelbeno.sahuan.request;

public abstract class ContentListener<T> {
    public abstract void onSuccess(T result);
    public abstract void onError(String code, String msg);
    public abstract void onPreExecute();
    public void onNetWorkError() {
        
    }
    public void OnUploadProgress(int progress){
    	
    }
}
