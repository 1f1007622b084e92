/*
 * Initializes process-wide singletons when the app starts and exposes them through static fields.
 * onCreate stores itself as the global context first, because ConfigManager.getUser needs that
 * context to find the user file. It then starts a one-shot location request, records the screen
 * size in portrait terms and restores the last saved location. MyLocationListener writes each fix
 * into ConfigManager.mCurLocalInfo and saves it for the two result types it handles. startLocation
 * and stopLocation reconfigure the same static client for periodic or single updates.
 */
package cn.pelbeno.sahuan;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.model.LocalInfo;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.NetworkManager;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.yohoutils.Logger;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.Map;

public class TazuApplication extends Application{

	private static TazuApplication mContext = null;
	
	/**
	 * Set in onCreate with the width always the smaller side, so both values are in portrait terms
	 * whatever the rotation at startup.
	 */
	public static int SCREEN_H = 0;
    public static int SCREEN_W = 0;
    public static float DENSITY = 0.0f;
    
	public static IWXAPI mWXApi;
	
	public static LocationClient mLocationClient = null;
	
	public static String LANGUAGE_COUNTRY = null;
	public static String USER_AGENT = null;
     
	//-----支付成功--------
	public static boolean payed = false;
	
	public GeofenceClient mGeofenceClient;
	public static MyLocationListener mMyLocationListener;
	
	public static boolean isDebug = false;
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must come before ConfigManager.getUser below, which finds the user file through
		// getContext.
		mContext = this;
		
		SelvetraImageLoader.create(this);
		
		NetworkManager.create(this);
		
		// Fills the user cache so later accessors can skip the file read.
		ConfigManager.getUser();
		
		/**
		 * 创建LocationClient对象
		 * 定位SDK使用Service，需要配置service	
		 * 需要在AndroidManifest.xml中配置LocationClient的定位service， 
		 */
		mLocationClient = new LocationClient( getApplicationContext() );
		mMyLocationListener = new MyLocationListener();
		//注册监听函数
		mLocationClient.registerLocationListener( mMyLocationListener );
		//设置地理围栏的定位信息，定位结果回调BDGeofence.onLocationUpdated
		mGeofenceClient = new GeofenceClient(getApplicationContext());
		// Configures the client before start so that the first request uses these options.
		InitLocation();
		//开始定位
		mLocationClient.start();
		
		/** 输出 屏幕信息 ********/
		DisplayMetrics dm = new DisplayMetrics();  
	    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
	    wm.getDefaultDisplay().getMetrics(dm);  
	    SCREEN_W = dm.widthPixels;        
	    SCREEN_H = dm.heightPixels;     
	    DENSITY = dm.density;
	    // For example, a landscape start that reports 1920 by 1080 ends with SCREEN_W 1080 and
	    // SCREEN_H 1920.
	    if(SCREEN_W > SCREEN_H){
	    	int temp =SCREEN_H;
	    	SCREEN_H = SCREEN_W;
	    	SCREEN_W = temp;
	    }
	    Logger.setIsDebug(isDebug);
	    
	    // Restores the last saved location so ConfigManager.getCurCity has a fallback before a new
	    // fix arrives.
	    ConfigManager.getLocationInfo();
	    
	    TazuPublicFunction.getUserAgent(getApplicationContext());
	    
	}

	  @Override
	  public void onTerminate() {
	      //程序终止的时候执行
	      super.onTerminate();
	  }
	  @Override
	  public void onLowMemory() {
	      //低内存的时候执行
	      super.onLowMemory();
	  }

	 /** 获得上下文 ********/
	 public static Context getContext() {
	     return mContext;
	 }
	 
	 public static Map<String,Object> mHashMap = new HashMap<String, Object>();
	
	 
	 /**定位*****************************************************************************/
	 private void InitLocation() {
		 LocationClientOption option = new LocationClientOption();
		 option.setOpenGps(true);
		 //LocationMode.Hight_Accuracy	 
		 //LocationMode.Battery_Saving //低功耗，获取网络 
		 //LocationMode.Device_Sensors //仅使用设备,获取GPS
		 option.setLocationMode(
		 LocationClientOption.LocationMode.Battery_Saving	
		 );

		 //开启一次定位只需设置LocationClientOption的setscanSpan(int)方法的参数值小于或等于0即可保证只进行一次定位
		 option.setScanSpan(-1);
		 //设置发起定位请求时，是否需要字符串格式的返回结果，true表示需要，false表示不需要
		 option.setIsNeedAddress(true);
		 mLocationClient.setLocOption( option );
	}
	 
	 /**
	  * Requires onCreate to have created mLocationClient first. Asks for a fix every 300000 ms,
	  * which is five minutes, with address lookup.
	  */
	 public static void startLocation(){
		 mLocationClient.registerLocationListener(mMyLocationListener);
		 LocationClientOption option = new LocationClientOption();
		 option.setOpenGps(true);
		 option.setLocationMode(
		 LocationClientOption.LocationMode.Battery_Saving	
		 );
		 option.setScanSpan(300000);
		 option.setIsNeedAddress(true);
		 mLocationClient.setLocOption( option );
		 mLocationClient.start();
	 }

	 /**
	  * Resets the span to single-shot before stopping, so a later plain start asks for one fix
	  * instead of the five-minute cycle.
	  */
	 public static void stopLocation(){
		 LocationClientOption option = new LocationClientOption();
		 option.setOpenGps(true);
		 option.setLocationMode(
		 LocationClientOption.LocationMode.Battery_Saving	
		 );
		 option.setScanSpan(-1);
		 option.setIsNeedAddress(true);
		 mLocationClient.setLocOption( option );
		 mLocationClient.stop();
	 }
	 
	   /**
	    * 二、实现BDLocationListener接口<br>
	    * BDLocationListener接口有1个方法需要实现：<br>
	    * 1.接收异步返回的定位结果，参数是BDLocation类型参数。<br>
	    */
	    public class MyLocationListener implements BDLocationListener {

	        @Override
	        public void onReceiveLocation(BDLocation location) {
                /**
				 * 三、使用定位结果<br>
				 * 定位完成后回返回一个BDLocation类型的参数bdLocation：<br/>
				 * 1) 通过BDLocationLocationStatusCodes能够得到当前定位服务返回的状态码，判断定位是否出错；<br/>
				 * 2) 调用BDLocation成员函数可以获得具体的定位信息比如：经纬度，半径等；<br/>
				 * 3) 如果当前定位使用的网络那么可以通过BDLoation来获得当前位置所在的详细地址信息比如：国家，城市，街道等位置信息；<br/>
				 * 4) 如果当前定位使用的是GPS定位，可以获得当前使用的卫星个数等信息；<br/>
				 */
				if (ConfigManager.mCurLocalInfo == null) {
					// Created here when no location was restored from file.
					ConfigManager.mCurLocalInfo = new LocalInfo(); 
				}
				// Coordinates are stored as strings for every result type, including ones the
				// branches below skip, but they are written to file only inside those branches.
				ConfigManager.mCurLocalInfo.setLatitude(location.getLatitude() + "");
				ConfigManager.mCurLocalInfo.setLongitude(location.getLongitude()+ "");
				// Type 61 is the branch the log labels GPS, and it uses the full address string as
				// the place name.
				if(location.getLocType() == 61){
					ConfigManager.mCurLocalInfo.setLocalName(location.getAddrStr());
					CityInfo info = new CityInfo();
					info.setCityName(location.getCity());
					info.setProvince(location.getProvince());
					ConfigManager.mCurLocalInfo.setCityInfo(info);
					ConfigManager.saveLocationInfo();
					
		 			// Refreshes the user agent after each accepted fix, as onCreate also does at
		 			// startup.
		 			TazuPublicFunction.getUserAgent(getApplicationContext());
		 			
					Logger.i("BaiduLocationApiDem", "GPS,BaiduLocationApiDem: " + location.getAddrStr());
				}else if(location.getLocType() == 161){
	         	               
					 // The type 161 branch, logged as network, joins city and street with a middle
					 // dot, so city A and street B give "A·B".
					 String strLatAddr = location.getCity() + "·" + location.getStreet();
					 ConfigManager.mCurLocalInfo.setLocalName(strLatAddr);
					 CityInfo info = new CityInfo();
					 info.setCityName(location.getCity());
					 info.setProvince(location.getProvince());
					 ConfigManager.mCurLocalInfo.setCityInfo(info);
					 ConfigManager.saveLocationInfo();
					 
			 		 TazuPublicFunction.getUserAgent(getApplicationContext());
			 		 
					 Logger.i( "BaiduLocationApiDem" , "Net,"+ "BaiduLocationApiDem: " + strLatAddr );
				}
	        }
	    }  

	    
}
