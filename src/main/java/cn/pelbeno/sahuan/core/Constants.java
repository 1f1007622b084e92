/*
 * Holds the app's shared fixed values: intent and bundle keys, pieces for naming saved media
 * files, folder paths on external storage, resolution levels, payment codes, OAuth and push
 * settings, and the keys used to pass values between screens. The class is final and cannot be
 * instantiated, so its members are only read through the class name. The two folder paths are
 * built once, when the class is first loaded, from the external storage root reported at that
 * moment.
 */
package cn.pelbeno.sahuan.core;

import android.os.Environment;

public final class Constants {

   /**
    * The private constructor stops anyone from creating instances of this holder class.
    */
   private Constants(){}

    public  static final String METADATA_REQUEST_BUNDLE_TAG = "requestMetaData";
    public  static final String RECEIVER_ACTION_SAVE_FRAME = "com.javacv.recorder.intent.action.SAVE_FRAME";
    public  static final String RECEIVER_CATEGORY_SAVE_FRAME = "com.javacv.recorder";
    public  static final String TAG_SAVE_FRAME = "saveFrame";
    public  static final String FILE_START_NAME = "VMS_";
    public  static final String IMAGE_EXTENSION = ".jpg";
    public  static final String VIDEO_EXTENSION = ".mp4";
    public  static final String KEY_DELETE_FOLDER_FROM_SDCARD = "deleteFolderFromSDCard";
    public  static final int REQUEST_CODE = 1;
    public  static final int REQUESTCODE_FRAME_HISTORY = 100;
    public  static final int RESULTCODE_FRAME_HISTORY = 200;
    /**
     * The three resolution levels pair with the *_VALUE codes below in the same order: low with 0,
     * medium with 1, high with 2.
     */
    public  static final int RESOLUTION_LOW = 180;
    public  static final int RESOLUTION_MEDIUM = 500;
    public  static final int RESOLUTION_HIGH = 1300;
    public  static final int RESOLUTION_LOW_VALUE = 0;
    public  static final int RESOLUTION_MEDIUM_VALUE = 1;
    public  static final int RESOLUTION_HIGH_VALUE = 2;
    public  static final String CAMERA_FOLDER = "/video";
    public  static final String TEMP_FOLDER = "/Temp";
    public  static final String DCIM_FOLDER = "/DCIM";
    /**
     * Built when the class is loaded, by joining the storage root with DCIM_FOLDER and
     * CAMERA_FOLDER; with a root of /storage/emulated/0 this gives /storage/emulated/0/DCIM/video.
     */
    public  static final String CAMERA_FOLDER_PATH = Environment.getExternalStorageDirectory().toString() + DCIM_FOLDER + CAMERA_FOLDER;
    /**
     * Repeats the same three pieces as CAMERA_FOLDER_PATH and then adds TEMP_FOLDER instead of
     * reusing that constant, so a change to either folder name must keep both paths in step; the
     * example root gives /storage/emulated/0/DCIM/video/Temp.
     */
    public  static final String TEMP_FOLDER_PATH = Environment.getExternalStorageDirectory().toString() + DCIM_FOLDER + CAMERA_FOLDER + TEMP_FOLDER;
    /**
     * Content URI string for video items on external storage in the Android media provider.
     */
    public  static final String VIDEO_CONTENT_URI = "content://media/external/video/media";
    /**
     * String tags that name the kind of file being handled.
     */
    public final static class FILE_TYPE {
        public final static String FILE_TYPE_DEFAULT_IMG = "image";
        public final static String FILE_TYPE_VOICE = "voice";
        public final static String FILE_TYPE_VIDEO = "video";
        public final static String FILE_TYPE_AVATAR_IMAGE = "avatar";
        public final static String FILE_TYPE_HEAD_IMAGE = "headimg";
        public final static String FILE_TYPE_LIVE_IMAGE = "liveimg";
    };

    public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * One comma-separated scope string made by concatenation, so each piece except the last must
     * end with its own comma or two scope names would run together.
     */
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";

    /**
     * Fields in an interface are implicitly public static final, so these are compile-time
     * constants even though they are written without modifiers.
     */
    public interface MapKey{
		String MOBILE = "mobile";
		String TYPE = "type";
		String URL = "url";
		String FROM = "from";
		String VIDEO_PATH = "videoPath";
		String IMAGE_PATH = "imagePath";
		String CONTENT = "content";
		String TRAVEL_INFO = "travelInfo";
		String NAME = "name";
		String LIVE_ITEM_INFO = "liveItemInfo";
		String LIVE_INFO = "liveInfo";
		String ORDER_INFO = "orderInfo";
		String LIST = "list";
		String INFO_LIST = "infolist";
		String AMOUNT = "amount";
		String ORIGINAL = "Original";
		String DISCOUNT = "Discount";
		String CONTACT_NAME = "ContactName";
		String ID = "id";
		String LIVE_ID = "liveid";
		String USER_ID = "UserID";
		String JSON = "json";
		String ORDER_CODE = "orderCode";
		String IS_SHORTCUT_PUBLISH = "isScPublish";
		String SHORTCUT_IMAGE_PATH = "scImagePath";
		String IS_SELECT = "isSelect";
		String USER_INFO = "UserInfo";
		String START_TIME = "startTime";
		String END_TIME = "endTime";
		String IS_CAPTAIN = "isCaptain";
		String LOGIN_TYPE = "loginType";
		String USER_NICKNAME = "nickname";
		String TRAVEL_ID = "travelID";
		String PHOTO_MODE = "photoMode";
		String FIRST_SHOW = "firstShow";
		String FLAG_FILE = "showFlag";
		String SKU = "sku";
		String INDEX = "index";
    }

    /**
     * Payment channel codes; NONE is 0, so an int field that was never set reads as no payment
     * type.
     */
    public final static class PAY_TYPE{
        public final static int NONE   = 0;
        public final static int WECHAT = 1;
        public final static int ALIPAY = 2;
    }

    /**
     * Codes for the screen a payment started from, numbered 0 to 4.
     */
    public final static class PAY_FROM{
        public final static int FROM_CAPTAIN    = 0;
        public final static int FROM_ORDER_COMMIT   = 1;
        public final static int FROM_ORDER_LIST = 2;
        public final static int FROM_ORDER_DETAIL   = 3;
        public final static int FROM_H5 = 4;
    }

    /*   shareSdk Key  */
   public static final String WX_APP_ID = "YOUR_WX_APP_ID";
   public static final String QQ_APPID = "YOUR_QQ_APP_ID";
   public static final String QQ_APPKEY = "YOUR_QQ_APP_KEY";

    /*   baidu push key  */
    public   static final String BAIDU_APK_KEY = "YOUR_BAIDU_API_KEY";
    public   static final String BAIDU_SECRET_KEY = "YOUR_BAIDU_SECRET_KEY";

    /**
     * These fields are public static but not final, so any code can reassign them at runtime and
     * they cannot be used as switch case labels.
     */
    public static String PRODUCT_ID = "ProductID";
    public static String PRODUCT_ERP_ID = "ProductErpID";
    public static String PRODUCT_INFO = "ProductInfo";
    public static String HELP_TITLE = "helpTitle";
    public static String HELP_URL = "helpUrl";
    public static String CATEGORY_ID = "categoryId";
    public static String CATEGORY_NAME = "categoryName";
    public static String BRAND_ID = "brandId";
    public static String BRAND_NAME = "brandName";
    public static String ISBRAND = "isbrand";
    public static String FAVORITE_ID = "favoriteId";
    /**
     * Holds the same value as MapKey.TYPE.
     */
    public static String TYPE = "type";

    public static String PROMOTION_ID = "PromotionID";
    public static String PROMOTION_TYPE = "PromotionType";

    public static String FROMFLAG = "fromFlag";
    public  static String COLORNAME = "colorName";
    public  static String SIZENAME = "sizeName";
    public  static String GOODSNUM = "goodsNum";


    /**
     * Holds the same value as MapKey.FIRST_SHOW.
     */
    public static String FIRST_SHOW_FILE = "firstShow";
    public static String GUIDE = "guide";
}
