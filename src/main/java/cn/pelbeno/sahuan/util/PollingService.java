/*
 * Each start command spawns a short background thread that increments a counter shared by all
 * starts, holding the service's monitor. On every fifth start it broadcasts ACTION_RECIVE, passes
 * the count to the registered listener and logs it. onBind returns null, so the service cannot be
 * bound.
 */
package cn.pelbeno.sahuan.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 定时轮询Service
 */
public class PollingService extends Service{
	public static final String ACTION = "cn.pelbeno.service.PollingService";
    public static final String ACTION_RECIVE = "cn.pelbeno.service.PollingRecive";
	private OnTimeUpListener mOnTimeUpListener;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
	}
	
	/**
	 * Shared by all polling threads and guarded by the service monitor, so the increment and the
	 * modulo test act as one step: the 5th, 10th and 15th starts fire, the others do nothing.
	 */
	int count = 0;
	@Override
	public void onStart(Intent intent, int startId) {
		new PollingThread().start();// 开始线程
	}
	
	/**
	 * 把任务放在后台线程执行
	 */
	private class PollingThread extends Thread {
		@Override
		public void run() {
			synchronized (PollingService.this) {
				count++;
				if(count%5==0){
					Intent intent = new Intent();
					intent.setAction(ACTION_RECIVE);
					sendBroadcast(intent);
					// No listener may have been set, so the callback is skipped while the
					// broadcast still goes out.
					if(mOnTimeUpListener != null){
						mOnTimeUpListener.onTimeUp(count);					
					}
					System.out.println("Polling..." + count);	
				}
			}
		}
	}
	
	/**
	 * 设置时间到后的回调
	 * @param listener
	 */
	public void setOnTimeUpListener(OnTimeUpListener listener){
		mOnTimeUpListener = listener;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("Service:onDestroy");
	}
	
	/**
	 * 外部调用该Service时需实现该listener
	 */
	public interface OnTimeUpListener{
		public void onTimeUp(int count);
	}
}
