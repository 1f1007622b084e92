/*
 * Keeps app-wide session and location state in static fields and persists it as serialized
 * objects. The logged-in User is stored in the app's private files directory, while the current
 * city and last location go under a Sahuan folder on external storage. The user setters share one
 * pattern: load the cached mUser lazily through getUser, change one field, then write the whole
 * object back through setUser. getUser treats a stored user whose id or session code is empty as
 * not logged in. logout keeps only the account name and rebinds the push client id, and
 * getCheckLastLogin calls it once seven days have passed.
 */
package cn.pelbeno.sahuan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.model.LocalInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.yohoutils.Model.VersionBaseInfo;
import cn.yohoutils.StorageUtil;
import cn.yohoutils.StringUtil;

import java.io.File;

public class ConfigManager {
	
	/**
	 * SharedPreferences file name read by getCheckLastLogin.
	 */
	public static final String PREFS_CAT = "caTravel";
	
	/**
	 * Evaluated once when the class loads, and ROOT and the folder constants below are built from
	 * it, so changing this field later does not move them.
	 */
	public static String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();

	/***** file dir ************************************/
	public static final String ROOT = SDCARD_PATH + File.separator + "Sahuan"+ File.separator;
	/**
	 * Each folder path ends with a separator so that a file name can be appended directly, as
	 * getFilePath does with DATA_PATH.
	 */
	public static final String DATA_PATH = ROOT + "Data" + File.separator;
	public static final String IMG_PATH  = ROOT + "Img" + File.separator;
	public static final String DOWNLOAD_PATH = ROOT + "Download" + File.separator;
	public static final String VIDEO_PATH = ROOT + "Video" + File.separator;
	
	/***** file path ************************************/
	private static final String LOCAL_FILE = "local.bin";
	
	/**
	 * Name of the serialized User file, resolved inside the app's private files directory by
	 * getAppFilePath rather than under DATA_PATH.
	 */
	private static final String USER_INFO = "0930.bin"; //用户信息
	/**
	 * Preference key for a millisecond timestamp that getCheckLastLogin compares with the current
	 * time.
	 */
	private static final String LAST_LOGIN_TIME = "login_time";  
	public static final String SOURCE_TYPE = "source_type";
	
	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "password";
	public static final String PREF_EMAIL = "umail";
	public static final String MOBILE = "mobile";
	
	private static final String CITY_FILE = "city.bin";	//当前城市
	public static String CUR_PROVINCE = null;
	public static String CUR_CITY = null;
	/**
	 * Filled by the location listener in TazuApplication or by getLocationInfo, and getCurCity
	 * falls back to its city when no city was saved.
	 */
	public static LocalInfo mCurLocalInfo;//当前地址 
	
	public static boolean mIsDest = false;
	public static String mGetuiClientID = null;
	public static VersionBaseInfo versionInfo;
	
    public static final String OTHER_ID = "otherID";
    public static final String OTHER_NAME = "otherName";
    public static final String OTHER_MOBILE = "otherMobile";
    public static final String OTHER_EMAIL = "otherEmail";
    public static final String REAL_NAME = "realName";
	
    /**
     * Cached logged-in user shared by every accessor; null means either not loaded yet or logged
     * out, so each method tries getUser before use.
     */
    private static User mUser = null;
    
    /**
     * Returns null when no valid user is stored.
     */
    public static String getUserID(){
    	if (mUser == null) {
    		mUser = ConfigManager.getUser();
		}
    	return mUser != null ? mUser.getId() : null;
    }
    
    /**
     * Returns the cache when it is set; otherwise it deserializes the user file and drops the
     * result when StringUtil.isEmpty reports its id or session code as empty, so a record without
     * a session reads as logged out.
     */
    public static User getUser(){
    	if (mUser != null){
			return mUser;
		}
		String fileName = getAppFilePath(TazuApplication.getContext(), USER_INFO);
    	mUser = (User) StorageUtil.FileToObject(fileName);
    	if(mUser != null){
    		String uid = mUser.getId();
    		String sessionCode = mUser.getSessionCode();
    		if (StringUtil.isEmpty(uid) || StringUtil.isEmpty(sessionCode)) {
				mUser = null;
			}
    	}
		return mUser;
    }
    
    /**
     * Always rereads the file, even when mUser is cached, and returns the stored account even when
     * the record fails the id and session check; only mUser is cleared in that case.
     */
    public static String getAccount(Context context){
    	
    	String fileName = getAppFilePath(TazuApplication.getContext(), USER_INFO);
    	mUser = (User) StorageUtil.FileToObject(fileName);
		String uid = null,sessionCode = null;
		String account = null;
    	if(mUser != null){
    		uid = mUser.getId();
    		account = mUser.getAccount();
    		sessionCode = mUser.getSessionCode();
    		if (StringUtil.isEmpty(uid) || StringUtil.isEmpty(sessionCode)) {
				mUser = null;
			}
    	}
		return account;
    }

    /**
     * Empty input is ignored, and nothing is written when no valid user is stored.
     */
    public static void saveNewEmail(String strEmail){
    	if(!StringUtil.isEmpty(strEmail)){
    		if (mUser == null) {
    			mUser = ConfigManager.getUser();
    		}
    		if(mUser != null){
    			mUser.setMail(strEmail);
				ConfigManager.setUser(mUser, null, false);
    		}
    	}
    }
    
    /**
     * Changes only the cached object; the flag reaches disk only when a later setUser call
     * serializes mUser.
     */
    public static void setIsCaptain(boolean isCaptain){
		if (mUser == null) {
			mUser = ConfigManager.getUser();
		}
		if (mUser != null) {
			mUser.setCaptain(isCaptain);
		}
    }
    
    /**
     * In memory only, like setIsCaptain. The getter returns 0 when no user is logged in.
     */
    public static void setCouponCount(int couponCount){
		if (mUser == null) {
			mUser = ConfigManager.getUser();
		}
		if (mUser != null) {
			mUser.setCouponCount(couponCount);
		}
    }
    
    public static int getCouponCount(){
		if (mUser == null) {
			mUser = ConfigManager.getUser();
		}
		return mUser != null ? mUser.getCouponCount() : 0;
    }
    
	/**
	 * Uses the same in-memory pattern as setCouponCount.
	 */
	public static void setLiveCount(int liveCount){
		if (mUser == null) {
			mUser = ConfigManager.getUser();
		}
		if (mUser != null) {
			mUser.setLiveCount(liveCount);
		}
	}
	
	public static int getLiveCount(){
		if (mUser == null) {
			mUser = ConfigManager.getUser();
		}
		return mUser != null ? mUser.getLiveCount() : 0;
	}
	
    /**
     * save the city to the stored user info
     */
    public static void saveNewUserCity(String city){
    	if(!StringUtil.isEmpty(city)){
    		if (mUser == null) {
    			mUser = ConfigManager.getUser();
    		}
    		if(mUser != null){
    			mUser.setLocation(city);
				ConfigManager.setUser(mUser, null, false);
    		}
    	}
    }
    
    public static void saveNewUserSex(String sex){
    	if(!StringUtil.isEmpty(sex)){
    		if (mUser == null) {
    			mUser = ConfigManager.getUser();
    		}
    		if(mUser != null){
    			mUser.setSex(sex);
				ConfigManager.setUser(mUser, null, false);
    		}
    	}
    }
    
    /**
     * Parses the birthday with the pattern yyyy-M-d and stores seconds, not milliseconds: a parse
     * result of 1000000000000 ms is stored as 1000000000. age is saved as given, without being
     * checked against the birthday.
     */
    public static void saveNewBirthday(String birthday, String age){
    	if(!StringUtil.isEmpty(birthday)){
    		if (mUser == null) {
    			mUser = ConfigManager.getUser();
    		}
    		if(mUser != null){
    			long myBirth = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", birthday)/1000;
    			mUser.setBirthDay(myBirth);
    			mUser.setAge(age);
				ConfigManager.setUser(mUser, null, false);
    		}
    	}
    }
    
    public static void saveNewNickname(Context context,String nickname){
		if (!StringUtil.isEmpty(nickname)) {
    		if (mUser == null) {
    			mUser = ConfigManager.getUser();
    		}
    		if (mUser != null) {
        		mUser.setNickname(nickname);
    			ConfigManager.setUser(mUser, null, false);
    		}
		}
	}
    
    public static void saveNewMobile(Context context, String mobile){
		if (!StringUtil.isEmpty(mobile)) {
    		if (mUser == null) {
    			mUser = ConfigManager.getUser();
    		}
    		if (mUser != null) {
    			mUser.setMobile(mobile);
    			ConfigManager.setUser(mUser, null, false);
    		}
		}
    }
    
    /**
     * Unlike the other savers this has no empty check, so an empty or null description overwrites
     * the stored one.
     */
    public static void saveNewUserDesc(Context context, String strDesc){
    	if(mUser == null){
    		mUser = ConfigManager.getUser();
    	}
    	if(mUser != null){
    		mUser.setDesc(strDesc);
    		ConfigManager.setUser(mUser, null, false);
    	}
    }
    
    public static void saveNewPassword(Context context, String strPassword){
    	if(!StringUtil.isEmpty(strPassword)){
    		if (mUser == null) {
    			mUser = ConfigManager.getUser();
    		}
    		if(mUser != null){
    			mUser.setPassword(strPassword);
				ConfigManager.setUser(mUser, null, false);
    		}
    	}
    }
    
    /**
     * Reads the saved city file on every call and overwrites CUR_CITY with it; only when that is
     * empty does it fall back to the city in mCurLocalInfo, and the result can still be null.
     */
    public static String getCurCity(){
    	String fileName = getFilePath(CITY_FILE);
    	CUR_CITY = (String) StorageUtil.FileToObject(fileName);
    	if(StringUtil.isEmpty(CUR_CITY) && mCurLocalInfo != null){
    		CityInfo gpsInfo = mCurLocalInfo.getCityInfo();
    		if(gpsInfo != null){
    			CUR_CITY = gpsInfo.getCityName();
    		}
    	}
    	return CUR_CITY;
    }
    
    /**
     * Updates the static field and the file together, so the next getCurCity read sees the same
     * value.
     */
    public static void saveCurCity(String cityName){
    	String fileName = getFilePath(CITY_FILE);
    	CUR_CITY = cityName;
    	StorageUtil.SerializeToFile(cityName, fileName);
    }
    
    /**
     * Logs out once 7 days (604800000 ms) have passed since the stored login time. When the key is
     * absent the default is the current time, so the interval is about 0 and nothing happens.
     */
    public static void getCheckLastLogin(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_CAT, Context.MODE_PRIVATE);
    	long INTERVAL_TIME = 7L*24*60*60*1000;
    	long last_logintime = prefs.getLong(LAST_LOGIN_TIME, System.currentTimeMillis());
    	long curTime =System.currentTimeMillis();
    	long intervalTime = curTime - last_logintime;
    	if(intervalTime >= INTERVAL_TIME){
    		logout(context);
    	}
    }
    
    /**
     * Replaces the stored user with a new User that carries only the old account; passing true
     * also rebinds the push client id. mUser is cleared afterwards so the next getUser reloads and
     * checks the file.
     */
    public static void logout(Context context){
    	if(mUser == null){
    		mUser = ConfigManager.getUser();
    	}
    	if(mUser != null){
    		String account = mUser.getAccount();
    		mUser = new User();
			mUser.setAccount(account);
			ConfigManager.setUser(mUser, null, true);
    	}
		mUser = null;
    }
    
    /**
     * The only method here that writes the user file. A non-empty pwd is copied into the user
     * first, and a null user is serialized as well. With needBindClientId it sends mGetuiClientID,
     * which the push receiver sets and which may still be null; every callback outcome is ignored.
     */
    public static void setUser(User user, String pwd, boolean needBindClientId){
    	if (user != null && !StringUtil.isEmpty(pwd)) {
    		user.setPassword(pwd);
		}
    	mUser = user;
    	String file = getAppFilePath(TazuApplication.getContext(), USER_INFO);
    	StorageUtil.SerializeToFile(mUser, file);
    	
    	if (needBindClientId) {
	    	//------绑定推送clientID---------
			MainManager.instance().bindGetuiClientID(mGetuiClientID, new ContentListener<ResultInfo<String>>() {
				@Override
				public void onPreExecute() {
				}
				@Override
				public void onSuccess(ResultInfo<String> result) {
				}
				@Override
				public void onError(String errCode, String errDescription) {
				}
			});
    	}
    }
    
    public static void saveUserAvatar(String strUserAvatar){
    	if(!StringUtil.isEmpty(strUserAvatar)){
    		if (mUser == null) {
    			mUser = ConfigManager.getUser();
    		}
    		if(mUser != null){
    			mUser.setAvatar(strUserAvatar);
				ConfigManager.setUser(mUser, null, false);
    		}
    	}
    }
    
    public static void saveUserBgImg(String strUserBgImg){
    	if(!StringUtil.isEmpty(strUserBgImg)){
    		if (mUser == null) {
    			mUser = ConfigManager.getUser();
    		}
    		if(mUser != null){
    			mUser.setBgImgUrl(strUserBgImg);
				ConfigManager.setUser(mUser, null, false);
    		}
    	}
    }
    
	/**
	 * Files resolved here live under DATA_PATH on external storage, and an empty name maps to
	 * temp.bin.
	 */
	public static String getFilePath(String fileName){
		if(StringUtil.isEmpty(fileName))
			fileName = "temp.bin";
		return DATA_PATH + fileName;
	}
	
	/**
	 * Uses the same temp.bin fallback but resolves into the app's private files directory through
	 * context; TazuApplication.getContext is non-null only after the application's onCreate has
	 * run.
	 */
	public static String getAppFilePath(Context context, String fileName){
		if(StringUtil.isEmpty(fileName))
			fileName = "temp.bin";
		return context.getFilesDir().getPath() + "/" + fileName;
	}

	/**
	 * Does nothing until a location has been received or loaded.
	 */
	public static void saveLocationInfo(){
		if (mCurLocalInfo != null) {
			String fileName = getFilePath(LOCAL_FILE);
			StorageUtil.SerializeToFile(mCurLocalInfo, fileName);
		}
	}
	
	/**
	 * Called at startup; replaces mCurLocalInfo with whatever the file holds, which may be null.
	 */
	public static void getLocationInfo(){
		String fileName = getFilePath(LOCAL_FILE);
		mCurLocalInfo =(LocalInfo) StorageUtil.FileToObject(fileName);
	}
	
	public static ConnectionChangeReceiver.NETWORK_STATE NetState;
	
}
