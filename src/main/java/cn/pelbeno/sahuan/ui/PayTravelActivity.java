/*
 * Runs the checkout screen for a trip order. It shows the order's name, prices, discounts and
 * coupon, lets the user pick WeChat or Alipay (the choice is kept in shared preferences), and then
 * creates or confirms the order on the server before passing it to the chosen payment SDK. The int
 * extra "from" picks the entry path: 0 and 1 build a new order from launch data and create it
 * through commit when Pay is tapped; 2 and 3 receive an existing OrderInfo and confirm it first; 4
 * receives only an order code and fetches the details. Data moves between screens through intent
 * extras and the static TazuApplication.mHashMap, and most map keys read here are removed once
 * read. Server calls go through MainManager with ContentListener callbacks that show and dismiss a
 * progress dialog, and their success handlers reassign mOrderCode and mOrderInfo, which the
 * payment methods read afterwards.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.alipay.AlipayManager;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.ContactInfo;
import cn.pelbeno.sahuan.model.CouponInfo;
import cn.pelbeno.sahuan.model.DiscountInfo;
import cn.pelbeno.sahuan.model.OrderInfo;
import cn.pelbeno.sahuan.model.PayDataInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.ServiceInfo;
import cn.pelbeno.sahuan.model.SkuInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StorageUtil;
import cn.yohoutils.StringUtil;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.json.JSONObject;

/**
 * 支付页面
 * 
 * 1.使用用户（队长+用户）
 * 2.支付方式(微信、支付宝)
 * 2.订单金额（初始值+优惠后）
 * 3.选择优惠券（使用用户）
 * 
 */
public class PayTravelActivity extends BaseActivity {

	/**
	 * Request code for the coupon list screen; onActivityResult acts only when this value comes
	 * back.
	 */
	private static final int REQUESTCODE_COUPON = 9;// 优惠券

	/**
	 * Set from the "orderInfo" extra (types 2 and 3) or from a fetched detail (type 4), or rebuilt
	 * from the server reply in confirmOrder, finishOrder and the type 0 branch of commit;
	 * payByAlipay fetches the details itself when this is still null.
	 */
	private OrderInfo mOrderInfo = null;// 订单信息对象（跟服务端交互）
	/**
	 * Reassigned from each server reply's "order_id", so later payment calls always use the newest
	 * code.
	 */
	private String mOrderCode = null;// 订单编号

	// 控件
	private TextView vOrderName = null;// 订单产品
	private TextView vOrderAmount = null;// 订单金额（显示）
	private LinearLayout vWechatLayout = null;// 微信支付
	private LinearLayout vAliLayout = null;// 支付宝支付
	private CheckBox vPayWechat = null;// 微信支付方式
	private CheckBox vPayAli = null;// 支付宝支付方式
	private Button vPay = null;// 支付按钮

	private LinearLayout vCouponLayout = null;// 优惠券
	private TextView vCouponName = null;// 优惠券名称
	private TextView vCouponAmount = null;// 优惠券金额

	// 信息对象
	private CouponInfo mCurInfo = null;// 选中的优惠券
	/**
	 * Shown in the coupon row while a coupon is selected; filled from "cut_price" in the useCoupon
	 * reply or from the "index" key the coupon list leaves in the shared map.
	 */
	private String mCutAmount = null;// 优惠后以后金额
	/**
	 * Restored from preferences in init and saved again on every tap of a payment option, so the
	 * last choice carries over between visits.
	 */
	private int mPayType = 0; // 0:不支付,1：微信支付，2：支付宝支付

	/**
	 * Preferences file name and key under which mPayType is stored.
	 */
	private final String PAY_INFO = "payInfo";
	private final String PAY_KEY = "payKey";

	// 跳转标记
	private int mFromType = -1;// 来自哪里 0：bookcaptain(协商定价) 1：reservation(预约) 2:下达订单 3:创建订单 4:订单列表列表

	// 协商定价订单
	private User mCaptain = null;// 哪个用户
	/**
	 * Amount to pay. It starts as the "amount" extra and is replaced by the server "price" after
	 * useCoupon or by the "showFlag" map value after the coupon list; payOrder compares it with
	 * the string "0".
	 */
	private String mAmount = null;// 费用
	private String mMobile = null;// 电话
	private String mContent = null;// 自我介绍

	// 转帖预付订单
	private String mSrcAmount = null;// 实际价格
	/**
	 * Previous page, taken from the shared "id" key for types 0 and 1; it is finished once an
	 * order has been created, so both pages close together.
	 */
	private Activity mActivity = null;// 上个页面
	private TravelInfo mTravelInfo = null;// 转帖信息
	private SkuInfo mCurSkuInfo = null;// sku组合
	private List<ContactInfo> mCurSignUpList = null;// 报名列表
	/**
	 * Kept at 1 when the "index" extra is absent; passed to takeOrder as the number of people.
	 */
	private int mPersonNum = 1;// 报名人数（旅费保费）
	private String mRemark = null;// 用户备注

	private TextView vOrderOriginal;
	private TextView vDiscountName;
	private TextView vDiscountAmount;
	private LinearLayout vDiscountLayout;
	private LinearLayout vOriginalLayout;

	/**
	 * Only filled for type 1; shown in the discount row when its parsed discount is above zero.
	 */
	private DiscountInfo mDiscountInfo;// 折扣信息
	private String mOriginalAmount;// 原价

	/**
	 * Hands the layout resource to BaseActivity.
	 */
	public PayTravelActivity() {
		super(R.layout.activity_pay);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Must run before init, because init writes straight into these view fields.
	 */
	@Override
	protected void findViews() {
		vOrderName = (TextView) findViewById(R.id.order_name);
		vOrderAmount = (TextView) findViewById(R.id.order_amount);

		vOriginalLayout = (LinearLayout) findViewById(R.id.original_layout);
		vOrderOriginal = (TextView) findViewById(R.id.order_original);
		vDiscountLayout = (LinearLayout) findViewById(R.id.discount_layout);
		vDiscountName = (TextView) findViewById(R.id.discount_name);
		vDiscountAmount = (TextView) findViewById(R.id.discount_amount);

		vWechatLayout = (LinearLayout) findViewById(R.id.pay_weixin_layout);
		vAliLayout = (LinearLayout) findViewById(R.id.pay_ali_layout);
		vPay = (Button) findViewById(R.id.payBtn);

		vPayWechat = (CheckBox) findViewById(R.id.pay_wechat_cb);
		vPayAli = (CheckBox) findViewById(R.id.pay_ali_cb);

		vCouponLayout = (LinearLayout) findViewById(R.id.coupon_layout);
		vCouponName = (TextView) findViewById(R.id.coupon_name);
		vCouponAmount = (TextView) findViewById(R.id.coupon_amount);

		TextView aliPay = (TextView) findView(R.id.alipay_txt);
		TextView wxPay = (TextView) findView(R.id.wxpay_txt);

		String aliStr = "支付宝支付\n推荐有支付宝账号的用户使用";
		// Styles only the second line: for the Alipay text the newline sits at index 5, so the
		// span runs from 6 to the end, in the secondary colour at size 12.
		int start = aliStr.indexOf("\n") + 1;
		int end = aliStr.length();
		SpannableStringBuilder aliSb = TazuPublicFunction.getMultiColor(aliStr, start, end, getResources().getColor(R.color.third_default), 12);
		aliPay.setText(aliSb);

		String wxStr = "微信支付\n推荐安装微信5.0及以上版本使用";
		// Same split for the WeChat text, where the newline is at index 4 and the span starts at
		// 5.
		start = wxStr.indexOf("\n") + 1;
		end = wxStr.length();
		SpannableStringBuilder wxSb = TazuPublicFunction.getMultiColor(wxStr, start, end, getResources().getColor(R.color.third_default), 12);
		wxPay.setText(wxSb);
	}

	@Override
	protected void init() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例            
		// 注册应用到微信接口中
		if (null == TazuApplication.mWXApi) {
			// Created only once and kept in a static application field, so later visits reuse the
			// registered instance.
			TazuApplication.mWXApi = WXAPIFactory.createWXAPI(this.getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
			// 将该app注册到微信
			TazuApplication.mWXApi.registerApp("YOUR_WECHAT_APP_ID");
		}

		// 初始化控件
		Intent intent = getIntent();
		if (null == intent) {
			// 跳回去
			UIUtil.showLongMessage(getApplicationContext(), "好像出现了什么奇怪的东西,duang~");
			PayTravelActivity.this.finish();
		} else {

			if (intent.hasExtra("from")) {
				// Also stored in the shared map under "from". Without this extra mFromType stays
				// -1 and none of the branches below run, but the pay type and coupon are still
				// loaded.
				mFromType = Integer.valueOf(intent.getIntExtra("from", 1));
				TazuApplication.mHashMap.put("from", mFromType);
			}

			// Types 0 and 1 both remove "id" from the shared map after reading it.
			if (mFromType == 0) {
				// 获取id
				if (TazuApplication.mHashMap.containsKey("id")) {
					mActivity = (Activity) TazuApplication.mHashMap.get("id");
					TazuApplication.mHashMap.remove("id");
				}

				// Type 0 needs the "UserInfo" extra, because the order name below reads the
				// captain's nickname.
				if (intent.hasExtra("UserInfo")) {
					mCaptain = (User) intent.getSerializableExtra("UserInfo");
				}
				if (intent.hasExtra("amount")) {
					mAmount = intent.getStringExtra("amount");
					// mSrcAmount keeps the amount from before any coupon, because mAmount is
					// overwritten by coupon results.
					mSrcAmount = mAmount;
				}
				if (intent.hasExtra("mobile")) {
					mMobile = intent.getStringExtra("mobile");
				}
				if (intent.hasExtra("content")) {
					mContent = intent.getStringExtra("content");
				}

				vOrderName.setText("又旅行-约 " + mCaptain.getNickname() + " 接待");
				vOrderAmount.setText("￥" + mAmount);

				// A negotiated booking has no original price, discount or coupon row to show.
				vOriginalLayout.setVisibility(View.GONE);
				vDiscountLayout.setVisibility(View.GONE);
				vCouponLayout.setVisibility(View.GONE);
			} else if (mFromType == 1) {
				if (TazuApplication.mHashMap.containsKey("id")) {
					mActivity = (Activity) TazuApplication.mHashMap.get("id");
					TazuApplication.mHashMap.remove("id");
				}

				if (intent.hasExtra("amount")) {
					mAmount = intent.getStringExtra("amount");
					mSrcAmount = mAmount;
				}
				if (intent.hasExtra("Original")) {
					mOriginalAmount = intent.getStringExtra("Original");
				}
				if (intent.hasExtra("Discount")) {
					mDiscountInfo = (DiscountInfo) intent.getSerializableExtra("Discount");
				}

				if (intent.hasExtra("travelInfo")) {
					mTravelInfo = (TravelInfo) intent.getSerializableExtra("travelInfo");
				}
				if (intent.hasExtra("sku")) {
					mCurSkuInfo = (SkuInfo) intent.getSerializableExtra("sku");
				}
				// The sign-up list comes through the shared map rather than the intent and is
				// removed after reading.
				if (TazuApplication.mHashMap.containsKey("list")) {
					mCurSignUpList = (List<ContactInfo>) TazuApplication.mHashMap.get("list");
					TazuApplication.mHashMap.remove("list");
				}
				if (intent.hasExtra("ContactName")) {
					mContactName = intent.getStringExtra("ContactName");
				}
				if (intent.hasExtra("mobile")) {
					mContactMobile = intent.getStringExtra("mobile");
				}
				if (intent.hasExtra("index")) {
					// The "index" extra carries the number of people for this path.
					mPersonNum = intent.getIntExtra("index", 1);
				}
				if (intent.hasExtra("content")) {
					mRemark = intent.getStringExtra("content");
				}

				if (null != mCurSkuInfo) {
					vOrderName.setText(mCurSkuInfo.getDesc() + "\n" + mCurSkuInfo.getStartTime() + "-" + mCurSkuInfo.getEndTime());
				}
				vOrderOriginal.setText("￥" + mOriginalAmount);
				vDiscountLayout.setVisibility(View.GONE);
				// The discount row stays hidden unless the parsed discount is positive; for
				// example, a discount of "0" leaves it hidden.
				if (mDiscountInfo != null) {
					float discountAmount = StringUtil.valueOfFloat(mDiscountInfo.getDiscount(), 0.0f);
					if (discountAmount > 0.0f) {
						vDiscountLayout.setVisibility(View.VISIBLE);
						vDiscountName.setText(mDiscountInfo.getName());
						vDiscountAmount.setText("-￥" + mDiscountInfo.getDiscount());
					}
				}

				vOrderAmount.setText("￥" + mAmount);
			} else if (mFromType == 2 || mFromType == 3) {
				// Types 2 and 3 rely on the "orderInfo" extra; its order id becomes mOrderCode,
				// and initView closes the screen if the extra was missing.
				if (intent.hasExtra("orderInfo")) {
					mOrderInfo = (OrderInfo) intent.getSerializableExtra("orderInfo");
					mOrderCode = mOrderInfo.getOrderID();
				}
				initView();
			} else if (mFromType == 4) {
				if (intent.hasExtra("orderCode")) {
					mOrderCode = intent.getStringExtra("orderCode");
				}
				// An empty code closes the screen and returns early, so neither the pay type nor
				// the coupon is loaded on this path.
				if (StringUtil.isEmpty(mOrderCode)) {
					Toast.makeText(getApplicationContext(), "获取信息失败", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				getOrderDetail();
			}

			// 拉取上次选中支付方式
			mPayType = StorageUtil.getIntDataFromSharedPreferences(getApplicationContext(), PAY_INFO, PAY_KEY);

			// A stored type of 0 leaves both checkboxes as the layout set them. The call that
			// follows asks for the price and coupon for mSrcAmount and mOrderCode with no coupon
			// chosen.
			if (mPayType == 2) {
				vPayWechat.setChecked(false);
				vPayAli.setChecked(true);
			} else if (mPayType == 1) {
				vPayWechat.setChecked(true);
				vPayAli.setChecked(false);
			}

			// 拉取优惠券信息
			useCoupon(null, null);
		}
	}

	@Override
	protected void setListeners() {
		// Types 2 and 3 with a known order code are confirmed on the server first; every other
		// case goes straight to payOrder.
		vPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 支付按钮
				if (!StringUtil.isEmpty(mOrderCode) && (mFromType == 2 || mFromType == 3)) {
					confirmOrder();
				} else {
					payOrder();
				}
			}
		});

		// The four listeners below all keep the two checkboxes mutually exclusive and save the
		// choice, so tapping a row or its checkbox has the same effect.
		vWechatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 微信支付
				vPayWechat.setChecked(true);
				vPayAli.setChecked(false);
				mPayType = 1;
				StorageUtil.saveIntDataBySharedPreferences(getApplicationContext(), PAY_INFO, PAY_KEY, mPayType);
			}
		});

		vAliLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 支付宝支付
				vPayWechat.setChecked(false);
				vPayAli.setChecked(true);
				mPayType = 2;
				StorageUtil.saveIntDataBySharedPreferences(getApplicationContext(), PAY_INFO, PAY_KEY, mPayType);
			}
		});

		vPayWechat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 微信支付
				vPayWechat.setChecked(true);
				vPayAli.setChecked(false);
				mPayType = 1;
				StorageUtil.saveIntDataBySharedPreferences(getApplicationContext(), PAY_INFO, PAY_KEY, mPayType);
			}
		});

		vPayAli.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 支付宝支付	
				vPayWechat.setChecked(false);
				vPayAli.setChecked(true);
				mPayType = 2;
				StorageUtil.saveIntDataBySharedPreferences(getApplicationContext(), PAY_INFO, PAY_KEY, mPayType);
			}
		});

		// Opens the coupon list, passing the booking details through the shared map and handling
		// the reply in onActivityResult.
		vCouponLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Orders that arrived ready-made (types 2 and 3) cannot change their coupon here.
				if (mFromType == 2 || mFromType == 3) {
					return;
				}

				Intent intent = new Intent(getApplicationContext(), CouponListActivity.class);
				TazuApplication.mHashMap.put("type", CouponListActivity.TYPE_USE);
				TazuApplication.mHashMap.put("UserInfo", mCaptain);
				TazuApplication.mHashMap.put("amount", mSrcAmount);
				TazuApplication.mHashMap.put("mobile", mMobile);
				TazuApplication.mHashMap.put("content", mContent);
				TazuApplication.mHashMap.put("orderInfo", mOrderInfo);
				// "infolist" carries the current coupon to the list, and the list hands its choice
				// back under the same key.
				TazuApplication.mHashMap.put("infolist", mCurInfo);// 选中优惠券传递
				startActivityForResult(intent, REQUESTCODE_COUPON);// 只需要更新就可以了
			}
		});
	}

	/**
	 * Checks the payment choice, then either creates the order (types 0 and 1) or pays the
	 * existing one.
	 */
	private void payOrder() {
		// No payment method is needed only for a zero amount; for example, mAmount "0" with
		// mPayType 0 passes, while "99" with mPayType 0 shows the message.
		if (mPayType == 0 && !"0".equals(mAmount)) {
			UIUtil.showShortMessage("请选择一种付款方式");
		} else {
			TazuApplication.mHashMap.put("orderCode", mOrderCode);
			// Types 0 and 1 have no server order yet, so commit creates it and starts payment from
			// its reply; the others pay with the current mOrderCode.
			if (mFromType == 0 || mFromType == 1) {
				// 协商定价或预约订单，先创建订单
				commit();
			} else {
				if (mPayType == 2) {
					// 支付宝支付
					payByAlipay();
				} else if (mPayType == 1) {
					// 微信支付
					payByWechat();
				}
			}
		}
	}

	/**
	 * 微信支付
	 */
	private void payByWechat() {
		// Fetches the signed WeChat payment fields for mOrderCode and passes them to the WeChat
		// app.
		MainManager.instance().getWechatPayInfo(mOrderCode, new ContentListener<ResultInfo<PayDataInfo>>() {
			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(PayTravelActivity.this, getResources().getString(R.string.loading));
				mProgressDialog.show();
			}

			@Override
			public void onSuccess(ResultInfo<PayDataInfo> result) {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				if (null != result) {
					PayDataInfo info = result.getInfo();
					if (null != info) {
						// Every field except the app id comes from the server reply; a reply
						// without info does nothing and leaves the screen open.
						PayReq req = new PayReq();
						req.appId = "YOUR_WECHAT_APP_ID";
						req.partnerId = info.getPartnerId();
						req.prepayId = info.getPrepayId();
						req.nonceStr = info.getNonceStr();
						req.timeStamp = info.getTimeStamp();
						req.packageValue = info.getPackageName();
						req.sign = info.getSign();

						TazuApplication.mHashMap.put("orderCode", mOrderCode);
						// The result of sendReq only chooses which toast is shown; the screen is
						// finished in both cases, with the order code and success url left in the
						// shared map.
						boolean isGotoWechat = TazuApplication.mWXApi.sendReq(req);
						if (null != mOrderInfo) {
							TazuApplication.mHashMap.put("url", mOrderInfo.getPaySuccessUrl());
						}
						if (isGotoWechat) {
							Toast.makeText(getApplicationContext(), "启动微信...", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), "微信启动失败.", Toast.LENGTH_LONG).show();
						}
						
						PayTravelActivity.this.finish();
					}
				}
			}

			@Override
			public void onError(String code, String msg) {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				UIUtil.showShortMessage(msg);
			}
		});
	}

	/**
	 * 使用优惠券
	 */
	private void useCoupon(String couponId, String ticketID) {
		// Sends the chosen coupon ids with the pre-coupon amount and order code; errors are
		// ignored, so the last shown price stays.
		MainManager.instance().useCoupon(couponId, ticketID, mSrcAmount, mOrderCode, new ContentListener<JSONObject>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onSuccess(JSONObject result) {
				if (null != result) {

					// Any reply replaces the amount, cut amount and coupon, even when a field is
					// missing, and then refreshes the price and coupon rows.
					mAmount = result.optString("price");
					mCutAmount = result.optString("cut_price");
					mCurInfo = new CouponInfo(result.optJSONObject("coupon"));

					updateView();
				}
			}

			@Override
			public void onError(String code, String msg) {

			}
		});
	}

	/**
	 * 下达订单
	 */
	private void confirmOrder() {
		// Uses the same payment-method check as payOrder before asking the server to confirm
		// mOrderCode.
		if (mPayType == 0 && !"0".equals(mAmount)) {
			UIUtil.showShortMessage("请选择一种付款方式");
		} else {
			MainManager.instance().confirmOrder(mOrderCode, new ContentListener<ServiceInfo>() {
				private ProgressDialog mProgressDialog = null;

				@Override
				public void onPreExecute() {
					mProgressDialog = UIUtil.getLoadingDialog(PayTravelActivity.this, "订单验证中......");
					mProgressDialog.show();
				}

				@Override
				public void onSuccess(ServiceInfo result) {
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
					}
					if (null != result) {
						JSONObject data = (JSONObject) result.getDataResponse();
						if (null != data) {
							String order_amount = data.optString("price");
							String orderCode = data.optString("order_id");
							String orderName = data.optString("activity_name");

							// 保存对象
							mOrderInfo = new OrderInfo();
							mOrderInfo.setOrderID(orderCode);
							mOrderInfo.setOrderAmount(order_amount);
							mOrderInfo.setTravelName(orderName);

							mOrderCode = orderCode;

							// Since mFromType is 2 or 3 here, payOrder goes straight to payment
							// and does not loop back into confirmOrder.
							payOrder();
						}
					}
				}

				@Override
				public void onError(String code, String msg) {
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 创建订单
	 */
	private void finishOrder() {
		// Sends mOrderCode with the selected coupon's id, or null when none is selected.
		String couponID = null;
		if (null != mCurInfo) {
			couponID = mCurInfo.getId();
		}
		MainManager.instance().finishOrder(mOrderCode, couponID, new ContentListener<ServiceInfo>() {
			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(PayTravelActivity.this, "提交中......");
				mProgressDialog.show();
			}

			@Override
			public void onSuccess(ServiceInfo result) {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				if (null != result) {
					JSONObject data = (JSONObject) result.getDataResponse();
					if (null != data) {
						String order_amount = data.optString("price");
						String orderCode = data.optString("order_id");
						String orderName = data.optString("activity_name");

						// 保存对象
						mOrderInfo = new OrderInfo();
						mOrderInfo.setOrderID(orderCode);
						mOrderInfo.setOrderAmount(order_amount);
						mOrderInfo.setTravelName(orderName);
						mOrderCode = orderCode;

						// 支付方式，0：不支付，1：微信支付，2：支付宝支付
						float amount = StringUtil.valueOfFloat(order_amount, 0.0f);
						// A positive price goes to the chosen payment method; a price of "0" opens
						// the order-done page and closes this screen instead.
						if (amount > 0.0f) {
							if (mPayType == 2) {
								payByAlipay();
							} else if (mPayType == 1) {
								payByWechat();
							}
						} else {
							// 落地页
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), OrderDoneActivity.class);
							intent.putExtra("orderCode", orderCode);
							startActivity(intent);
							finish();
						}
					}

					// The previous page is closed whenever a reply arrives, even if it held no
					// data.
					if (null != mActivity) {
						mActivity.finish();
					}
				}
			}

			@Override
			public void onError(String code, String msg) {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 支付宝支付
	 */
	private void payByAlipay() {

		// With order details in hand, Alipay is called directly and the success url is left in the
		// shared map.
		if (mOrderInfo != null) {
			TazuApplication.mHashMap.put("url", mOrderInfo.getPaySuccessUrl());
			AlipayManager.callAlipay(this, "又旅行活动支付," + "订单号：" + mOrderInfo.getOrderID(), mOrderInfo.getTravelName(), mOrderInfo.getOrderID(),
					mOrderInfo.getOrderAmount(), 1, 1, null);
		} else {
			// Without details (for example after a type 1 order, which sets only mOrderCode), they
			// are fetched first and then Alipay is called.
			MainManager.instance().getOrderDetail(mOrderCode, new ContentListener<ResultInfo<OrderInfo>>() {
				private ProgressDialog mProgressDialog = null;

				@Override
				public void onPreExecute() {
					mProgressDialog = UIUtil.getLoadingDialog(PayTravelActivity.this, getResources().getString(R.string.loading));
					mProgressDialog.show();
				}

				@Override
				public void onSuccess(ResultInfo<OrderInfo> result) {
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
					}

					if (null != result) {
						mOrderInfo = result.getInfo();
						TazuApplication.mHashMap.put("url", mOrderInfo.getPaySuccessUrl());
						AlipayManager.callAlipay(PayTravelActivity.this, "又旅行活动支付," + "订单号：" + mOrderInfo.getOrderID(), mOrderInfo.getTravelName(), mOrderInfo
								.getOrderID(), mOrderInfo.getOrderAmount(), 1, 1, null);
					}
				}

				@Override
				public void onError(String code, String msg) {
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
					}
					UIUtil.showShortMessage(msg);
				}
			});
		}
	}

	/**
	 * An empty mAmount keeps the amount already shown; the coupon row shows either a grey prompt
	 * or the red cut amount.
	 */
	private void updateView() {
		if (!StringUtil.isEmpty(mAmount)) {
			vOrderAmount.setText("￥" + mAmount);
		}

		if (null == mCurInfo) {
			vCouponAmount.setTextColor(getResources().getColor(R.color.third_default));
			vCouponAmount.setText("点击使用优惠券");
		} else {
			vCouponAmount.setTextColor(getResources().getColor(R.color.main_red));
			vCouponAmount.setText(mCutAmount);
		}
	}

	/**
	 * Fills the rows from mOrderInfo; when it is null the screen shows an error and closes.
	 */
	private void initView() {
		if (mOrderInfo != null) {
			String showStr = mOrderInfo.getTravelName();
			SkuInfo skuInfo = mOrderInfo.getSkuInfo();
			if (null != skuInfo) {
				// A SKU's description and dates take the place of the plain travel name.
				showStr = skuInfo.getDesc() + "\n" + skuInfo.getStartTime() + "-" + skuInfo.getEndTime();
			}
			vOrderName.setText(showStr);
			vOrderOriginal.setText("￥" + mOrderInfo.getOriginalAmount());
			// This path shows the amount with a trailing "元" instead of the leading "￥" used
			// elsewhere.
			vOrderAmount.setText(mOrderInfo.getOrderAmount() + " 元");
			vDiscountLayout.setVisibility(View.GONE);
			vCouponLayout.setVisibility(View.GONE);

			// Only the first two list entries are shown: entry 0 in the discount row and entry 1
			// in the coupon row. With three entries the third is ignored, and a null first entry
			// leaves the discount row hidden.
			List<DiscountInfo> discountList = mOrderInfo.getDiscountList();
			if (discountList != null) {
				int size = discountList.size();
				for (int i = 0; i < size; i++) {
					DiscountInfo info = discountList.get(i);
					if (info != null) {
						if (i == 0) {
							vDiscountLayout.setVisibility(View.VISIBLE);
							vDiscountName.setText(info.getName());
							vDiscountAmount.setText("-￥" + info.getDiscount());
							vCouponAmount.setTextColor(getResources().getColor(R.color.main_red));
						} else if (i == 1) {
							vCouponLayout.setVisibility(View.VISIBLE);
							vCouponName.setText(info.getName());
							vCouponAmount.setText("-￥" + info.getDiscount());
							vCouponAmount.setTextColor(getResources().getColor(R.color.main_red));
						}
					}
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), "获取信息失败", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Reads the coupon list's reply from the shared map rather than from the returned intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// resultCode is not checked, so the view is refreshed even when the list was cancelled,
		// using whatever keys are present.
		switch (requestCode) {
			case REQUESTCODE_COUPON:
				if (TazuApplication.mHashMap.containsKey("infolist")) {
					mCurInfo = (CouponInfo) TazuApplication.mHashMap.get("infolist");
					TazuApplication.mHashMap.remove("infolist");
				}

				if (TazuApplication.mHashMap.containsKey("showFlag")) {
					// The list returns the new payable amount under "showFlag" and the cut amount
					// under "index".
					mAmount = (String) TazuApplication.mHashMap.get("showFlag");
					TazuApplication.mHashMap.remove("showFlag");
				}

				if (TazuApplication.mHashMap.containsKey("index")) {
					mCutAmount = (String) TazuApplication.mHashMap.get("index");
					TazuApplication.mHashMap.remove("index");
				}

				// 更新控件
				updateView();
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Set only on the type 1 path and sent with takeOrder.
	 */
	private String mContactName;
	private String mContactMobile;

	/**
	 * 创建订单逻辑
	 */
	private void commit() {
		// The selected coupon's id goes with either booking call, or null when none is selected.
		String couponID = null;
		if (null != mCurInfo) {
			couponID = mCurInfo.getId();
		}

		if (mFromType == 0) {
			// Type 0 books the captain with the negotiated amount; the reply is handled like
			// finishOrder's, including rebuilding mOrderInfo.
			MainManager.instance().captainBooking(mCaptain.getId(), mAmount, mMobile, mContent, couponID, new ContentListener<ServiceInfo>() {
				private ProgressDialog mProgressDialog = null;

				@Override
				public void onPreExecute() {
					mProgressDialog = UIUtil.getLoadingDialog(PayTravelActivity.this, "提交中......");
					mProgressDialog.show();
				}

				@Override
				public void onSuccess(ServiceInfo result) {
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
					}
					if (null != result) {
						JSONObject data = (JSONObject) result.getDataResponse();
						if (null != data) {
							String order_amount = data.optString("price");
							String orderCode = data.optString("order_id");
							String orderName = data.optString("activity_name");

							// 保存对象
							mOrderInfo = new OrderInfo();
							mOrderInfo.setOrderID(orderCode);
							mOrderInfo.setOrderAmount(order_amount);
							mOrderInfo.setTravelName(orderName);
							mOrderCode = orderCode;

							// 支付方式，0：不支付，1：微信支付，2：支付宝支付
							float amount = StringUtil.valueOfFloat(order_amount, 0.0f);
							if (amount > 0.0f) {
								if (mPayType == 2) {
									payByAlipay();
								} else if (mPayType == 1) {
									payByWechat();
								}
							} else {
								// 落地页
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), OrderDoneActivity.class);
								intent.putExtra("orderCode", orderCode);
								startActivity(intent);
								finish();
							}
						}

						if (null != mActivity) {
							mActivity.finish();
						}
					}
				}

				@Override
				public void onError(String code, String msg) {
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		} else if (mFromType == 1) {
			// Type 1 sends the SKU, contact, head count, sign-up list and remark. Its reply sets
			// only mOrderCode, so the Alipay path fetches order details.
			MainManager.instance().takeOrder(mTravelInfo.getTravelID(), mCurSkuInfo.getSkuID(), mContactName, mContactMobile, mPersonNum, mCurSignUpList,
					mRemark, couponID, new ContentListener<ServiceInfo>() {
						private ProgressDialog mProgressDialog = null;

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil.getLoadingDialog(PayTravelActivity.this, getResources().getString(R.string.loading));
							mProgressDialog.show();
						}

						@Override
						public void onSuccess(ServiceInfo result) {
							if (null != mProgressDialog) {
								mProgressDialog.dismiss();
							}
							if (null != result) {
								JSONObject data = (JSONObject) result.getDataResponse();

								if (null != data) {
									String order_amount = data.optString("price");
									String orderCode = data.optString("order_id");

									// 保存对象
									mOrderCode = orderCode;

									// 支付方式，0：不支付，1：微信支付，2：支付宝支付
									float amount = StringUtil.valueOfFloat(order_amount, 0.0f);
									if (amount > 0.0f) {
										if (mPayType == 2) {
											payByAlipay();
										} else if (mPayType == 1) {
											payByWechat();
										}
									} else {
										// 落地页
										Intent intent = new Intent();
										intent.setClass(getApplicationContext(), OrderDoneActivity.class);
										intent.putExtra("orderCode", orderCode);
										startActivity(intent);
										finish();
									}
								}
							}

							// Unlike the type 0 branch, this closes the previous page even when
							// the result is null.
							if (null != mActivity) {
								mActivity.finish();
							}
						}

						@Override
						public void onError(String code, String msg) {
							if (null != mProgressDialog) {
								mProgressDialog.dismiss();
							}
							UIUtil.showShortMessage(msg);
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The home arrow closes the screen; the item is still passed to the superclass.
			case android.R.id.home:
				this.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Adds nothing to the default back handling.
		super.onBackPressed();
	}

	/**
	 * 获取服务端对象
	 */
	private void getOrderDetail() {
		// Type 4 loads the order by code and builds the rows with initView; on error only a
		// message is shown and the screen stays open.
		MainManager.instance().getOrderDetail(mOrderCode, new ContentListener<ResultInfo<OrderInfo>>() {
			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(PayTravelActivity.this, getResources().getString(R.string.loading));
				mProgressDialog.show();
			}

			@Override
			public void onSuccess(ResultInfo<OrderInfo> result) {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}

				if (null != result) {
					mOrderInfo = result.getInfo();
					initView();
				}
			}

			@Override
			public void onError(String code, String msg) {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				UIUtil.showShortMessage(msg);
			}
		});
	}

}
