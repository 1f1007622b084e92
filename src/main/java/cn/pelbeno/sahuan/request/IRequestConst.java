/*
 * Central constants for talking to the app server: the base host and module path combined into
 * BASE_URL, the JSON field names used in responses, and endpoint paths grouped by feature (home,
 * login, live, personal space, activities, search, orders). Endpoint paths are relative and have
 * no leading slash, so they are appended to BASE_URL, whose module part ends in a slash. For
 * example, BASE_URL plus LOGIN gives the passport/login address under the /y/ module. As interface
 * fields, every value is implicitly public, static, final and a compile-time constant.
 */
package cn.pelbeno.sahuan.request;

public interface IRequestConst {
	
	/**
	 * Scheme and host only, with no trailing slash; BASE_MODULE supplies the leading slash when
	 * the two are joined.
	 */
	String BASE_HOST = "https://www.app-server.example";
	String BASE_MODULE = "/y/";
	/**
	 * Joined at compile time; BASE_MODULE's trailing slash lets relative endpoint paths be
	 * appended without adding a separator.
	 */
	String BASE_URL = BASE_HOST + BASE_MODULE;
	
	interface ValueName {
	}

	/**
	 * These repeat the keys HttpResponse reads (status, code, message, data); changing one here
	 * does not change parsing, which uses its own private copies.
	 */
	interface ObjectName {
		
		String REQUEST = "request";
		String STATUS = "status";
		String CODE = "code";
		String MESSAGE = "message";
		String DATA = "data";
	}


	interface ArrayName {
	}
	
	interface Key {
		String LIST = "list";
	}
	
	/**
	 * Paths relative to BASE_URL, one per server action. Most are module/action pairs, while a few
	 * begin with web/ and so sit one level deeper; e.g. BASE_URL plus PUBLISH_COPTER ends in
	 * web/chelicopter/docreate.
	 */
	interface RequestMethod {
		
		/* 首页接口 */
		//初始化app接口
		String SYS_INIT = "common/init";
		
		//获取跳转二维码扫描地址
		String QR_INFO = "common/qr";
		
		//获取token信息
		String TOKEN_INFO = "common/token";
		
		//获取发现页内容
		String GET_FIND_INFO = "common/find";
		
		//获取小喇叭信息
		String GET_WALL_INFO = "common/wall";
		
		//用户留言
		String FEEDBACK = "common/feedback";
		
		//首页
		String GET_INDEX_INDO = "common/index";
		
		//上传图片
		String UPLOAD_IMAGE = "common/uploadImage";
		
		/* 登录验证接口 */
		//正常登录
		String LOGIN = "passport/login";
		
		//注册
		String REGISTER = "passport/register";
		
		//完善资料
		String PERFECT_INFO = "passport/perfect";
		
		//获取验证码
		String GET_AUTH_CODE = "passport/getMobileCode";
		
		//重置密码
		String RESET_PWD = "passport/resetPassword";
		
		//关联账户
		String ASSOCIATE_LOGIN = "passport/associateLogin";
		
		//客户端绑定
		String BIND_CLIENT = "common/setClient";
		
		//绑定手机
		String UPDATE_USERMOBILE = "userinfo/bindMobile";
		
		/* 直播接口*/
		//获取直播列表
		String GET_ALL_LIVE = "live/getLiveList";
		
		//获取直播详情
		String GET_LIVE_DETAIL = "live/detail";
		
		//发布直播
		String PUBLISH = "live/publish";
		
		//评论列表
		String LIVE_GET_COMMENT = "live/getComment";
		
		//发表直播评论
		String LIVE_PUBLISH_COMMENT = "live/comment";
		
		//直播邀请
		String GET_INVITE_INFO = "live/invite";
		
		//设置是否接受邀请
		String SET_INVITE_STATUS = "live/setInvite";
		
		//申请加入活动
		String APPLY_JOIN = "live/apply";
		
		//审核活动申请
		String APPLY_AUDIT = "live/audit";
		
		//上传视频
		String UPLOAD_VIDEO = "live/uploadMedia";
		
		//上传图片视频的封面
		String LIVE_COVER = "live/cover";
		
		//收藏直播
		String LIVE_FAV = "live/fav";
		
		//获取用户创建的直播列表
		String GET_USER_LIVE = "live/getLiveByUid";
		
		//获取直播相应收藏的人
		String GET_LIVE_FAVLIST = "live/getFavList";
		
		//获取直播的人群的相关列表
		String GET_LIVE_USERLIST = "live/getUserList";
		
		//删除直播某条内容
		String DEL_LIVE_ITEM = "live/delInfo";
		
		
		/* 我的空间接口 */
		//编辑个人信息
		String UPDATE_USERINFO = "userinfo/update";
				
		//上传用户头像
		String UPLOAD_AVATAR = "userinfo/avatar";
		
		//上传用户背景照片
		String UPLOAD_USER_BG = "userinfo/bg";
				
		//初始化用户信息
		String INIT_USER_INFO = "userinfo/initUser";
				
		//获取用户信息
		String GET_USER_INFO = "userinfo/getInfo";
		
		//添加优惠券
		String ADD_COUPON = "userinfo/addcoupons";
		
		//优惠券列表
		String GET_COUPON_LIST = "userinfo/coupons";
		
		//使用优惠劵
		String USE_COUPON = "userinfo/usecoupons";
		
		//好友列表
		String GET_CONTACT_LIST = "userinfo/getContactList";
		
		//添加好友
		String SET_CONTACT ="userinfo/setContact";
		
		//删除好友
		String DEL_CONTACT_LIST = "userinfo/delContact";
		
		//获取相册列表
		String GET_ALBUM_LIST = "photo/albums";
		
		//获取相册照片
		String GET_PHOTO_LIST = "photo/photos";
		
		//获取消息列表
		String GET_MSG_LIST = "message/getMessage";
		
		/* 活动接口 */
		//发布活动
		String TRAVEL_PUBLISH = "activity/publish";
		
		//活动列表
		String SEARCH_TRAVEL = "activity/list";
		
		//获取活动详情
		String GET_TRAVEL_DETAIL = "activity/detail";
		
		//收藏结伴旅行
		String FAV_TRAVEL = "activity/fav";
		
		//获取收藏的结伴旅行
		String GET_FAV_TRAVEL = "activity/favlist";
		
		//获取参团的结伴旅行
		String GET_JOIN_TRAVEL = "activity/joinList";
		
		//获取发布的结伴旅行
		String GET_PUBLISH_TRAVEL = "activity/publishedList";
		
		//结伴旅行的相关评价
		String TRAVEL_COMMENT = "evaluation/activity";
		
		
		/* 搜索界面 */
		//搜索
		String SEARCH = "search/index";
		
		//获取专家列表
		String SEARCH_CAPTAIN = "captain/list";
		
		//提交订单
		String TAKE_ORDER = "order/submit";
		
		//专家接单
		String CAPTAIN_SERVICE = "captain/service";
		
		//获取所需金额
		String TAKE_GETAMOUNT = "order/getPrice";
		
		//专家评价
		String CAPTAIN_COMMENT = "evaluation/captain";
		
		//获取评价标签
		String GET_TAGS = "evaluation/getTag";
		
		//评价发布
		String EVALUATIN_PUBLISH = "evaluation/publish";
		
		
		/* 订单接口 */
		//获取订单详情
		String GET_ORDER_DETAIL = "order/detail";
		
		//获取用户订单列表
		String GET_ORDER_LIST = "order/myOrder";
		
		//统一下单
		String ORDER_UNIFIED = "order/unifiedorder";
		
		//关闭订单
		String CANCEL_ORDER = "order/cancelOrder";
		
		//确认订单
		String CONFIRM_ORDER = "order/confirmOrder";
		
		//完成订单
		String FINISH_ORDER = "order/finishOrder";
		
		//获取分享内容
		String GET_ORDER_SHARE = "order/getShare";
		
		//获取公益捐款类型
		String GET_DONATION_TYPE = "web/donation/gettype";
		
		//发布公益捐款
		String PULISH_DONATION = "web/donation/publish";
		
		//专家预约
		String BOOKING = "captain/booking";
		
		//发布包机
		String PUBLISH_COPTER = "web/chelicopter/docreate";
		
		//检查包机可发性
		String VALID_CREATE = "web/chelicopter/validcreate";
		
	}
	
}
