package cn.pelbeno.sahuan.request;

public abstract class ContentListener<T> {
    public abstract void onSuccess(T request);
    public abstract void onError(String msg, String code);
    public abstract void onPreExecute();
    public void onNetWorkError() {
        
    }
    public void OnUploadProgress(int progress){
    	
    }
}
