/*
 * Runs checkout for several entry routes, chosen by the integer "from" extra: 0 books a captain, 1
 * takes an order for a SKU, 2 and 3 pay an existing order passed in as an OrderInfo, and 4 loads
 * an order by its code. init fills the summary from intent extras and from the app-wide
 * TazuApplication.mHashMap. It then restores the last payment method and, when no order code
 * exists yet, asks the server for a coupon price. The pay button either confirms an existing order
 * or creates one through commit. Each path ends in a WeChat or Alipay request, or on the
 * order-done screen when the price is zero. The asynchronous callbacks rewrite shared fields such
 * as mOrderCode, mOrderInfo, mAmount and mPayType.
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
import android.widget.ImageButton;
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
 * 结账页
 * 
 */
public class PayActivity extends BaseActivity {
	/**
	 * Request code passed to startActivityForResult for the coupon list; onActivityResult acts
	 * only on this value.
	 */
	private static final int REQUESTCODE_COUPON = 9;
	/**
	 * Used both to create and register the shared WeChat API object in init and as PayReq.appId in
	 * payByWechat, so the two uses always share one value.
	 */
	private static final String APP_ID_WEIXIN = "YOUR_WECHAT_APP_ID";
	private ImageButton vBack = null;
	private OrderInfo mOrderInfo = null;
	/**
	 * Server order id, empty until an order exists. For routes 0 and 1 it is filled from the
	 * order_id of the creation reply, and whether it is empty in init decides if useCoupon runs.
	 */
	private String mOrderCode = null;
	private TextView vOrderName = null;
	private TextView vOrderAmount = null;
	// 微信
	private LinearLayout vWechatLayout = null;
	// 支付宝
	private LinearLayout vAliLayout = null;
	private CheckBox vPayWechat = null;
	private CheckBox vPayAli = null;
	private Button vPay = null;
	// 优惠券
	private LinearLayout vCouponLayout = null;
	private TextView vCouponName = null;
	private TextView vCouponAmount = null;

	/**
	 * Selected coupon. Its id is sent when commit creates the order, and it goes to and comes back
	 * from the coupon list under the "infolist" map key.
	 */
	private CouponInfo mCurInfo = null;
	// 优惠券减免的金额
	private String mCutAmount = null;

	// 0未选择 1微信 2支付宝
	private int mPayType = 0;
	/**
	 * SharedPreferences file and key under which the last pay type, 1 or 2, is saved so the next
	 * checkout preselects it.
	 */
	private final String PAY_INFO = "payInfo";
	private final String PAY_KEY = "payKey";

	// 订单金额布局
	private LinearLayout vOriginalLayout;

	private TextView vOrderOriginal;

	private LinearLayout vDiscountLayout;
	private TextView vDiscountName;

	private TextView vDiscountAmount;

	// 0发车 1抢单 2订单-确认去支付 3订单-去支付 4列表-去支付
	private int mFromType = -1;

	// 发车
	private User mCaptain = null;
	/**
	 * Payable amount as text. It is replaced by the price from useCoupon or onActivityResult, and
	 * compared with "0" so a free order can skip the payment-method check. mSrcAmount keeps the
	 * amount as first received, before any coupon.
	 */
	private String mAmount = null;
	private String mMobile = null;
	private String mContent = null;

	// 下单
	private String mSrcAmount = null;

	// 确定去支付
	private Activity mActivity = null;

	// 抢单
	private TravelInfo mTravelInfo = null;
	/**
	 * SKU chosen for route 1. Its id goes to takeOrder, and its description and start and end
	 * times form the order name.
	 */
	private SkuInfo mCurSkuInfo = null;
	private List<ContactInfo> mCurSignUpList = null;
	private String mContactName;
	private String mContactMobile;
	/**
	 * Person count for route 1, read from the "index" extra; it stays 1 when that extra is absent.
	 */
	private int mPersonNum = 1;
	private String mRemark = null;

	/**
	 * Discount for route 1; its row is shown only when the discount parses to a value above zero.
	 */
	private DiscountInfo mDiscountInfo;
	private String mOriginalAmount;

	/**
	 * Passes the layout resource to BaseActivity; findViews, init and setListeners below are the
	 * hooks this screen overrides.
	 */
	public PayActivity() {
		super(R.layout.activity_pay);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vOrderName = (TextView) findViewById(R.id.order_name);
		vOrderAmount = (TextView) findViewById(R.id.order_amount);

		vOriginalLayout = (LinearLayout) findViewById(R.id.original_layout);
		vOrderOriginal = (TextView) findViewById(R.id.order_original);
		vDiscountLayout = (LinearLayout) findViewById(R.id.discount_layout);
		vDiscountName = (TextView) findViewById(R.id.discount_name);
		vDiscountAmount = (TextView) findViewById(R.id.discount_amount);

		// 支付方式
		vWechatLayout = (LinearLayout) findViewById(R.id.pay_weixin_layout);
		vAliLayout = (LinearLayout) findViewById(R.id.pay_ali_layout);
		vPay = (Button) findViewById(R.id.payBtn);
		vPayWechat = (CheckBox) findViewById(R.id.pay_wechat_cb);
		vPayAli = (CheckBox) findViewById(R.id.pay_ali_cb);
		// 优惠券
		vCouponLayout = (LinearLayout) findViewById(R.id.coupon_layout);
		vCouponName = (TextView) findViewById(R.id.coupon_name);
		vCouponAmount = (TextView) findViewById(R.id.coupon_amount);

		// 设置支付提示文字颜色
		TextView aliPay = (TextView) findView(R.id.alipay_txt);
		TextView wxPay = (TextView) findView(R.id.wxpay_txt);

		// The coloured span starts one past the newline, so only the second, hint line gets the
		// third_default colour and the size argument 12. Here the first line has five characters,
		// so the newline sits at index 5 and the span runs from index 6 to the end.
		String aliStr = "支付宝支付\n推荐有支付宝账号的用户使用";
		int start = aliStr.indexOf("\n") + 1;
		int end = aliStr.length();
		SpannableStringBuilder aliSb = TazuPublicFunction.getMultiColor(aliStr,
				start, end, getResources().getColor(R.color.third_default), 12);
		aliPay.setText(aliSb);

		String wxStr = "微信支付\n推荐安装微信5.0及以上版本使用";
		// Same split for the WeChat text: its first line has four characters, so the span starts
		// at index 5.
		start = wxStr.indexOf("\n") + 1;
		end = wxStr.length();
		SpannableStringBuilder wxSb = TazuPublicFunction.getMultiColor(wxStr,
				start, end, getResources().getColor(R.color.third_default), 12);
		wxPay.setText(wxSb);
	}

	@Override
	protected void init() {
		// 微信
		if (TazuApplication.mWXApi == null) {
			TazuApplication.mWXApi = WXAPIFactory.createWXAPI(
					getApplicationContext(), APP_ID_WEIXIN, false);
			TazuApplication.mWXApi.registerApp(APP_ID_WEIXIN);
		}

		Intent intent = getIntent();
		if (intent == null) {
			UIUtil.showLongMessage(getApplicationContext(), "好像出现了什么奇怪的东西,duang~");
			finish();
		} else {
			// Without a "from" extra, mFromType stays -1, which matches no branch below. The value
			// is also copied into the shared map under "from".
			if (intent.hasExtra("from")) {
				mFromType = Integer.valueOf(intent.getIntExtra("from", 1));
				TazuApplication.mHashMap.put("from", mFromType);
			}

			if (mFromType == 0) {// 发车
				// The launching screen arrives through the shared map under "id". It is removed
				// after reading so a later checkout cannot pick up a stale activity, and commit
				// finishes it once the order reply arrives.
				if (TazuApplication.mHashMap.containsKey("id")) {
					mActivity = (Activity) TazuApplication.mHashMap.get("id");
					TazuApplication.mHashMap.remove("id");
				}

				if (intent.hasExtra("UserInfo")) {
					mCaptain = (User) intent.getSerializableExtra("UserInfo");
				}

				if (intent.hasExtra("amount")) {
					mAmount = intent.getStringExtra("amount");
					// 保存一份原始值
					mSrcAmount = mAmount;
				}

				if (intent.hasExtra("mobile")) {
					mMobile = intent.getStringExtra("mobile");
				}

				if (intent.hasExtra("content")) {
					mContent = intent.getStringExtra("content");
				}

				vOrderName.setText("示例游-约 " + mCaptain.getNickname() + " 接待");
				vOrderAmount.setText("￥" + mAmount);

				// Route 0 hides the original-price, discount and coupon rows. The shown amount can
				// still change when the useCoupon call at the end of init returns.
				vOriginalLayout.setVisibility(android.view.View.GONE);
				vDiscountLayout.setVisibility(android.view.View.GONE);
				vCouponLayout.setVisibility(android.view.View.GONE);
			} else if (mFromType == 1) {// 抢单
				if (TazuApplication.mHashMap.containsKey("id")) {
					mActivity = (Activity) TazuApplication.mHashMap.get("id");
					TazuApplication.mHashMap.remove("id");
				}

				if (intent.hasExtra("amount")) {
					mAmount = intent.getStringExtra("amount");
					// 保存一份原始值
					mSrcAmount = mAmount;
				}

				if (intent.hasExtra("Original")) {
					mOriginalAmount = intent.getStringExtra("Original");
				}
				if (intent.hasExtra("Discount")) {
					mDiscountInfo = (DiscountInfo) intent
							.getSerializableExtra("Discount");
				}

				if (intent.hasExtra("travelInfo")) {
					mTravelInfo = (TravelInfo) intent
							.getSerializableExtra("travelInfo");
				}

				if (intent.hasExtra("sku")) {
					mCurSkuInfo = (SkuInfo) intent.getSerializableExtra("sku");
				}

				// The sign-up contact list comes through the shared map rather than the intent. It
				// is removed after reading and passed unchanged to takeOrder.
				if (TazuApplication.mHashMap.containsKey("list")) {
					mCurSignUpList = (List<ContactInfo>) TazuApplication.mHashMap
							.get("list");
					TazuApplication.mHashMap.remove("list");
				}

				if (intent.hasExtra("ContactName")) {
					mContactName = intent.getStringExtra("ContactName");
				}

				// Route 1 reuses the "mobile", "index" and "content" extras for the contact phone,
				// person count and remark.
				if (intent.hasExtra("mobile")) {
					mContactMobile = intent.getStringExtra("mobile");
				}

				if (intent.hasExtra("index")) {
					mPersonNum = intent.getIntExtra("index", 1);
				}

				if (intent.hasExtra("content")) {
					mRemark = intent.getStringExtra("content");
				}

				if (mCurSkuInfo != null) {
					vOrderName.setText(mCurSkuInfo.getDesc() + "\n"
							+ mCurSkuInfo.getStartTime() + "-"
							+ mCurSkuInfo.getEndTime());
				}
				vOrderOriginal.setText("￥" + mOriginalAmount);
				// 默认无优惠银额
				vDiscountLayout.setVisibility(android.view.View.GONE);
				// The discount string is parsed with 0 as the second argument. A discount of "0"
				// gives 0 and the row stays hidden; "15" gives 15 and shows "-￥15" under the
				// discount name.
				if (mDiscountInfo != null) {
					float discountAmount = StringUtil.valueOfFloat(
							mDiscountInfo.getDiscount(), 0);
					if (discountAmount > 0) {
						// 有优惠金额
						vDiscountLayout.setVisibility(android.view.View.VISIBLE);
						vDiscountName.setText(mDiscountInfo.getName());
						vDiscountAmount.setText("-￥"
								+ mDiscountInfo.getDiscount());
					}
				}
				vOrderAmount.setText("￥" + mAmount);
			} else if (mFromType == 2 || mFromType == 3) { // 订单结账
				// Routes 2 and 3 carry the whole order. Its id becomes mOrderCode, so init skips
				// useCoupon and the pay button goes through confirmOrder.
				if (intent.hasExtra("orderInfo")) {
					mOrderInfo = (OrderInfo) intent
							.getSerializableExtra("orderInfo");
					mOrderCode = mOrderInfo.getOrderID();
				}

				initView();
			} else if (mFromType == 4) {
				if (intent.hasExtra("orderCode")) {
					mOrderCode = intent.getStringExtra("orderCode");
				}

				// Route 4 needs an order code. Without one the screen closes and returns before
				// the payment settings are read.
				if (StringUtil.isEmpty(mOrderCode)) {
					Toast.makeText(getApplicationContext(), "获取信息失败",
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				// The order detail loads asynchronously, and initView runs in its callback. Until
				// then the discount and coupon rows stay hidden; initView shows them again if the
				// order lists them.
				getOrderDetail();
				vDiscountLayout.setVisibility(android.view.View.GONE);
				vCouponLayout.setVisibility(android.view.View.GONE);
			}
			// 从存储器里取默认支付方式
			mPayType = StorageUtil.getIntDataFromSharedPreferences(
					getApplicationContext(), PAY_INFO, PAY_KEY);
			// Only 1 and 2 change the checkboxes. Any other stored value leaves them as laid out,
			// so payOrder asks for a method unless the amount is "0".
			if (mPayType == 2) {
				vPayWechat.setChecked(false);
				vPayAli.setChecked(true);
			} else if (mPayType == 1) {
				vPayWechat.setChecked(true);
				vPayAli.setChecked(false);
			}

			// 判断金额，随后检测优惠券使用
			if (StringUtil.isEmpty(mOrderCode)) {
				useCoupon(null, null);
			}
		}
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Routes 2 and 3 with a code first confirm the order, and confirmOrder calls
				// payOrder after the server answers. Every other case goes straight to payOrder.
				if (!StringUtil.isEmpty(mOrderCode)
						&& (mFromType == 2 || mFromType == 3)) {
					// 通过订单code进入
					confirmOrder();
				} else {
					payOrder();
				}
			}
		});

		// Row clicks and checkbox clicks do the same work: check one box, clear the other, set
		// mPayType, and save it for the next checkout.
		vWechatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vPayWechat.setChecked(true);
				vPayAli.setChecked(false);

				mPayType = 1;
				// 存储支付方式
				StorageUtil.saveIntDataBySharedPreferences(
						getApplicationContext(), PAY_INFO, PAY_KEY, mPayType);
			}
		});

		vAliLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vPayWechat.setChecked(false);
				vPayAli.setChecked(true);

				mPayType = 2;
				// 存储支付方式
				StorageUtil.saveIntDataBySharedPreferences(
						getApplicationContext(), PAY_INFO, PAY_KEY, mPayType);
			}
		});

		vPayWechat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vPayWechat.setChecked(true);
				vPayAli.setChecked(false);

				mPayType = 1;
				// 存储支付方式
				StorageUtil.saveIntDataBySharedPreferences(
						getApplicationContext(), PAY_INFO, PAY_KEY, mPayType);
			}
		});

		vPayAli.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vPayWechat.setChecked(false);
				vPayAli.setChecked(true);

				mPayType = 2;
				// 存储支付方式
				StorageUtil.saveIntDataBySharedPreferences(
						getApplicationContext(), PAY_INFO, PAY_KEY, mPayType);
			}
		});

		vCouponLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Routes 2 and 3 show coupon data taken from the order itself, so tapping the row
				// does nothing there.
				if (mFromType == 2 || mFromType == 3) {
					return;
				}

				Intent intent = new Intent(getApplicationContext(),
						CouponListActivity.class);
				// The coupon list reads its context from the shared map, including the original
				// amount rather than the discounted one. Because the current coupon goes in under
				// "infolist", onActivityResult gets it back unchanged unless the list screen
				// replaces that entry.
				TazuApplication.mHashMap.put("type", CouponListActivity.TYPE_USE);
				// for captain booking
				TazuApplication.mHashMap.put("UserInfo", mCaptain);
				TazuApplication.mHashMap.put("amount", mSrcAmount);
				TazuApplication.mHashMap.put("mobile", mMobile);
				TazuApplication.mHashMap.put("content", mContent);
				TazuApplication.mHashMap.put("orderInfo", mOrderInfo);
				TazuApplication.mHashMap.put("infolist", mCurInfo);
				startActivityForResult(intent, REQUESTCODE_COUPON);
			}
		});
	}

	private void payOrder() {
		// Lets an amount of exactly "0" through without a method. The test compares strings, so
		// "0.00" is still blocked.
		if (mPayType == 0 && !"0".equals(mAmount)) {
			UIUtil.showShortMessage("请选择一种付款方式");
			return;
		}

		// The order code goes into the shared map before any payment starts. Routes 0 and 1 first
		// create the order in commit, which then picks the payment itself.
		TazuApplication.mHashMap.put("orderCode", mOrderCode);
		// 发车和抢单的下单操作
		if (mFromType == 0 || mFromType == 1) {
			commit();
			return;
		}

		if (mPayType == 2) {// 支付宝
			payByAlipay();
		} else if (mPayType == 1) {// 微信
			payByWechat();
		}
	}

	/**
	 * 微信支付
	 */
	private void payByWechat() {
		// Asks the server for signed prepay data for mOrderCode and copies each field into a
		// PayReq unchanged. If the reply or its info is null, only the dialog is closed.
		MainManager.instance().getWechatPayInfo(mOrderCode,
				new ContentListener<ResultInfo<PayDataInfo>>() {
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onSuccess(ResultInfo<PayDataInfo> result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						if (result != null) {
							PayDataInfo info = result.getInfo();
							if (info != null) {
								PayReq req = new PayReq();
								req.appId = APP_ID_WEIXIN;
								req.partnerId = info.getPartnerId();
								req.prepayId = info.getPrepayId();
								req.nonceStr = info.getNonceStr();
								req.timeStamp = info.getTimeStamp();
								req.packageValue = info.getPackageName();
								req.sign = info.getSign();
								TazuApplication.mHashMap.put("orderCode", mOrderCode);

								// The boolean from sendReq only chooses which toast appears, and
								// the screen finishes in both cases. The "url" entry is stored
								// only when an OrderInfo is held.
								boolean isGotoWechat = TazuApplication.mWXApi
										.sendReq(req);
								if (mOrderInfo != null) {
									TazuApplication.mHashMap.put("url",
											mOrderInfo.getPaySuccessUrl());
								}
								if (isGotoWechat) {
									Toast.makeText(getApplicationContext(),
											"启动微信...", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(getApplicationContext(),
											"微信启动失败.", Toast.LENGTH_LONG).show();
								}

								finish();
							}
						}
					}

					@Override
					public void onError(String code, String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						UIUtil.showShortMessage(msg);
					}

					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil.getLoadingDialog(
								PayActivity.this,
								getResources().getString(R.string.loading));
						mProgressDialog.show();
					}

				});
	}

	private void useCoupon(String code, String id) {
		// Sends the coupon code and id (both null on first load), the original amount and the
		// order code. On success, "price" becomes the payable amount, "cut_price" the shown saving
		// and "coupon" the selected coupon, and updateView redraws. Errors are ignored, so the
		// amount from the intent stays on screen.
		MainManager.instance().useCoupon(code, id, mSrcAmount, mOrderCode,
				new ContentListener<JSONObject>() {

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onSuccess(JSONObject result) {
						if (result != null) {
							// 更新页面显示
							mAmount = result.optString("price");
							mCutAmount = result.optString("cut_price");
							// The CouponInfo is built even when "coupon" is absent, because
							// optJSONObject then gives null. mCurInfo is therefore non-null after
							// any successful reply, and updateView shows the saving text.
							mCurInfo = new CouponInfo(result
									.optJSONObject("coupon"));
							updateView();
						}
					}

					@Override
					public void onError(String code, String msg) {
					}

				});
	}

	private void confirmOrder() {
		// Same method check as payOrder. The confirm reply's order_id, price and activity_name
		// then replace mOrderInfo and mOrderCode before payOrder runs again. Since the route is 2
		// or 3, payOrder skips commit and goes straight to the chosen payment.
		if (mPayType == 0 && !"0".equals(mAmount)) {
			UIUtil.showShortMessage("请选择一种付款方式");
			return;
		}

		MainManager.instance().confirmOrder(mOrderCode,
				new ContentListener<ServiceInfo>() {
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onSuccess(ServiceInfo result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						if (result != null) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							if (data != null) {
								String order_amount = data.optString("price");
								String orderCode = data.optString("order_id");
								String orderName = data
										.optString("activity_name");

								// This OrderInfo holds only the id, amount and name. Because
								// mOrderInfo is now set, payByAlipay calls AlipayManager directly
								// with these values.
								mOrderInfo = new OrderInfo();
								mOrderInfo.setOrderID(orderCode);
								mOrderInfo.setOrderAmount(order_amount);
								mOrderInfo.setTravelName(orderName);
								// 重置
								mOrderCode = orderCode;

								payOrder();
							}
						}
					}

					@Override
					public void onError(String code, String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil.getLoadingDialog(
								PayActivity.this, "订单验证中......");
						mProgressDialog.show();
					}
				});
	}

	private void finishOrder() {
		String couponID = null;
		if (mCurInfo != null) {
			couponID = mCurInfo.getId();
		}

		MainManager.instance().finishOrder(mOrderCode, couponID,
				new ContentListener<ServiceInfo>() {
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onSuccess(ServiceInfo result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						if (result != null) {
							JSONObject data = (JSONObject) result
									.getDataResponse();
							if (data != null) {
								String order_amount = data.optString("price");
								String orderCode = data.optString("order_id");
								String orderName = data
										.optString("activity_name");

								mOrderInfo = new OrderInfo();
								mOrderInfo.setOrderID(orderCode);
								mOrderInfo.setOrderAmount(order_amount);
								mOrderInfo.setTravelName(orderName);
								// 重置
								mOrderCode = orderCode;

								float amount = StringUtil.valueOfFloat(
										order_amount, 0);
								if (amount > 0) {
									if (mPayType == 2) {// 支付宝
										payByAlipay();
									} else if (mPayType == 1) {// 微信
										payByWechat();
									}
								} else {
									Intent intent = new Intent();
									intent.setClass(getApplicationContext(),
											OrderDoneActivity.class);
									intent.putExtra("orderCode", orderCode);
									startActivity(intent);
									finish();
								}
							}

							// 关闭订单列表
							if (mActivity != null) {
								mActivity.finish();
							}
						}
					}

					@Override
					public void onError(String code, String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil.getLoadingDialog(
								PayActivity.this, "提交中......");
						mProgressDialog.show();
					}
				});
	}

	/**
	 * 支付宝
	 */
	private void payByAlipay() {
		// With an order in hand, Alipay is called at once, with the order id in the subject.
		// Otherwise, as after route 1's commit where only mOrderCode is set, the detail is loaded
		// first and the same call is made. Unlike payByWechat, the screen stays open.
		if (mOrderInfo != null) {
			TazuApplication.mHashMap.put("url", mOrderInfo.getPaySuccessUrl());
			AlipayManager.callAlipay(PayActivity.this, "示例游活动支付,订单号："
					+ mOrderInfo.getOrderID(), mOrderInfo.getTravelName(),
					mOrderInfo.getOrderID(), mOrderInfo.getOrderAmount(), 1, 1,
					null);
		} else {
			MainManager.instance().getOrderDetail(mOrderCode,
					new ContentListener<ResultInfo<OrderInfo>>() {
						private ProgressDialog mProgressDialog = null;

						@Override
						public void onSuccess(ResultInfo<OrderInfo> result) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							// Needs both the reply and its info; otherwise only the dialog is
							// closed.
							if (result != null && result.getInfo() != null) {

								mOrderInfo = result.getInfo();

								TazuApplication.mHashMap.put("url",
										mOrderInfo.getPaySuccessUrl());
								AlipayManager.callAlipay(PayActivity.this,
										"示例游活动支付,订单号：" + mOrderInfo.getOrderID(),
										mOrderInfo.getTravelName(),
										mOrderInfo.getOrderID(),
										mOrderInfo.getOrderAmount(), 1, 1, null);
							}
						}

						@Override
						public void onError(String code, String msg) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							UIUtil.showShortMessage(msg);
						}

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil
									.getLoadingDialog(PayActivity.this,
											getResources().getString(R.string.loading));
							mProgressDialog.show();
						}
					});
		}
	}

	private void updateView() {
		// An empty amount, which optString gives for a missing "price", keeps the previous text.
		// With no coupon the row shows a hint in the muted colour; with one it shows the server's
		// saving text in red.
		if (!StringUtil.isEmpty(mAmount)) {
			vOrderAmount.setText("￥" + mAmount);
		}
		if (mCurInfo == null) {
			vCouponAmount.setTextColor(getResources().getColor(
					R.color.third_default));
			vCouponAmount.setText("点击使用优惠券");
		} else {
			vCouponAmount.setTextColor(getResources().getColor(R.color.main_red));
			vCouponAmount.setText(mCutAmount);
		}
	}

	// 支持一个优惠卷的显示
	private void initView() {
		// SKU description and times replace the travel name when a SKU exists. The payable amount
		// is shown followed by " 元" instead of with the ￥ prefix used elsewhere. A null order
		// shows a failure message and closes the screen.
		if (mOrderInfo != null) {
			// 设置页面
			String showStr = mOrderInfo.getTravelName();
			SkuInfo skuInfo = mOrderInfo.getSkuInfo();
			if (skuInfo != null) {
				showStr = skuInfo.getDesc() + "\n" + skuInfo.getStartTime()
						+ "-" + skuInfo.getEndTime();
			}
			vOrderName.setText(showStr);
			vOrderOriginal.setText("￥" + mOrderInfo.getOriginalAmount());
			vOrderAmount.setText(mOrderInfo.getOrderAmount() + " 元");

			// 默认所有都为隐藏
			vDiscountLayout.setVisibility(android.view.View.GONE);
			vCouponLayout.setVisibility(android.view.View.GONE);
			List<DiscountInfo> discountList = mOrderInfo.getDiscountList();
			if (discountList != null) {
				int size = discountList.size();

				// Only the first two entries are shown: index 0 fills the discount row and index 1
				// the coupon row. Null entries are skipped and later entries are ignored. For a
				// list [A, B] both rows appear; for [A] the coupon row stays hidden.
				for (int i = 0; i < size; i++) {
					DiscountInfo info = discountList.get(i);
					if (info != null) {
						if (i == 0) {// 显示优惠金额
							vDiscountLayout
									.setVisibility(android.view.View.VISIBLE);
							vDiscountName.setText(info.getName());
							vDiscountAmount.setText("-￥" + info.getDiscount());
							
							vCouponAmount.setTextColor(getResources().getColor(R.color.main_red));
						} else if (i == 1) {// 显示优惠券金额
							// 有优惠券使用
							vCouponLayout
									.setVisibility(android.view.View.VISIBLE);
							vCouponName.setText(info.getName());
							vCouponAmount.setText("-￥" + info.getDiscount());
							
							vCouponAmount.setTextColor(getResources().getColor(R.color.main_red));
						}
					}
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), "获取信息失败",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// resultCode is ignored, because results come through the shared map: "showFlag" carries
		// the new payable amount and "index" the saving text. Each is removed after reading, and
		// updateView runs even when none was present.
		switch (requestCode) {
		case REQUESTCODE_COUPON:
			if (TazuApplication.mHashMap.containsKey("infolist")) {
				mCurInfo = (CouponInfo) TazuApplication.mHashMap.get("infolist");
				TazuApplication.mHashMap.remove("infolist");
			}

			if (TazuApplication.mHashMap.containsKey("showFlag")) {
				// 更新价格
				mAmount = (String) TazuApplication.mHashMap.get("showFlag");
				TazuApplication.mHashMap.remove("showFlag");
			}

			if (TazuApplication.mHashMap.containsKey("index")) {
				// 已减免的金额
				mCutAmount = (String) TazuApplication.mHashMap.get("index");
				TazuApplication.mHashMap.remove("index");
			}

			updateView();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// 直接生成订单
	private void commit() {
		// Creates the order for routes 0 and 1, sending the selected coupon id or null. Each reply
		// carries order_id and price. A price above zero goes on to the saved payment method; a
		// price of zero opens OrderDoneActivity with the code and closes this screen.
		String couponID = null;
		if (mCurInfo != null) {
			couponID = mCurInfo.getId();
		}

		if (mFromType == 0) {
			// Route 0 books with the payable mAmount, which may already include the coupon saving
			// from useCoupon or the coupon list.
			MainManager.instance().captainBooking(mCaptain.getId(), mAmount,
					mMobile, mContent, couponID,
					new ContentListener<ServiceInfo>() {

						private ProgressDialog mProgressDialog = null;

						@Override
						public void onSuccess(ServiceInfo result) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							if (result != null) {
								JSONObject data = (JSONObject) result
										.getDataResponse();
								if (data != null) {
									String order_amount = data
											.optString("price");
									String orderCode = data
											.optString("order_id");
									String orderName = data
											.optString("activity_name");

									mOrderInfo = new OrderInfo();
									mOrderInfo.setOrderID(orderCode);
									mOrderInfo.setOrderAmount(order_amount);
									mOrderInfo.setTravelName(orderName);
									// 重置
									mOrderCode = orderCode;

									// For example, price "88.5" parses to 88.5 and goes to Alipay
									// or WeChat according to mPayType. Price "0" gives 0, which is
									// not above zero, so the done screen opens.
									float amount = StringUtil.valueOfFloat(
											order_amount, 0);
									if (amount > 0) {
										if (mPayType == 2) {// 支付宝
											payByAlipay();
										} else if (mPayType == 1) {// 微信
											payByWechat();
										}
									} else {
										Intent intent = new Intent();
										intent.setClass(
												getApplicationContext(),
												OrderDoneActivity.class);
										intent.putExtra("orderCode", orderCode);
										startActivity(intent);
										finish();
									}
								}

								// 关闭订单列表
								if (mActivity != null) {
									mActivity.finish();
								}
							}
						}

						@Override
						public void onError(String code, String msg) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							Toast.makeText(getApplicationContext(), msg,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil.getLoadingDialog(
									PayActivity.this, "提交中......");
							mProgressDialog.show();
						}
					});
		} else if (mFromType == 1) {
			// Route 1 sends travel id, SKU id, contact, person count, sign-up list, remark and
			// coupon id. It sets only mOrderCode, so a later Alipay payment loads the order detail
			// first.
			MainManager.instance().takeOrder(mTravelInfo.getTravelID(),
					mCurSkuInfo.getSkuID(), mContactName, mContactMobile,
					mPersonNum, mCurSignUpList, mRemark, couponID, new ContentListener<ServiceInfo>() {

						private ProgressDialog mProgressDialog = null;

						@Override
						public void onSuccess(ServiceInfo result) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							if (result != null) {
								JSONObject data = (JSONObject) result
										.getDataResponse();
								if (data != null) {
									String order_amount = data
											.optString("price");
									String orderCode = data.optString("order_id");
									// 重置
									mOrderCode = orderCode;
									float amount = StringUtil.valueOfFloat(
											order_amount, 0);
									if (amount > 0) {
										if (mPayType == 2) {// 支付宝
											payByAlipay();
										} else if (mPayType == 1) {// 微信
											payByWechat();
										}
									} else {
										Intent intent = new Intent();
										intent.setClass(
												getApplicationContext(),
												OrderDoneActivity.class);
										intent.putExtra("orderCode", orderCode);
										startActivity(intent);
										finish();
									}
								}
							}

							// 关闭列表页
							if (mActivity != null) {
								mActivity.finish();
							}
						}

						@Override
						public void onError(String code, String msg) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							UIUtil.showShortMessage(msg);
						}

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil
									.getLoadingDialog(PayActivity.this,
											getResources().getString(R.string.loading));
							mProgressDialog.show();
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home button closes the screen like back; the superclass still receives
		// the event.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void getOrderDetail() {
		// Used by route 4 to load the order for mOrderCode and draw it with initView. On failure
		// it shows the server message and closes. A reply with null info still reaches initView,
		// which reports the failure and closes.
		MainManager.instance().getOrderDetail(mOrderCode,
				new ContentListener<ResultInfo<OrderInfo>>() {
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onSuccess(ResultInfo<OrderInfo> result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						if (result != null) {
							mOrderInfo = result.getInfo();
							initView();
						}

					}

					@Override
					public void onError(String code, String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						UIUtil.showShortMessage(msg);
						finish();
					}

					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil.getLoadingDialog(
								PayActivity.this,
								getResources().getString(R.string.loading));
						mProgressDialog.show();
					}
				});
	}

}
