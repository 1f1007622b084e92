/*
 * Lists the user's coupons page by page from MainManager, with a list header that works in one of
 * two modes taken from the shared TazuApplication.mHashMap. In show mode the header adds a coupon
 * by typed code and inserts it at the top. In use mode, tapping a coupon or the "no coupon" row
 * sends useCoupon for the current order. On success, finish(String, String, CouponInfo) writes the
 * price, cut price and coupon back into the shared map and closes with RESULT_OK. init reads and
 * removes the incoming entries; onResume loads pages when a user is logged in and opens
 * LoginActivity otherwise.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.CouponInfo;
import cn.pelbeno.sahuan.model.OrderInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CouponListActivity extends BaseActivity {

	/**
	 * Mode values; init reads the mode from the map entry "type", which must hold an Integer.
	 */
	public static int TYPE_SHOW = 0, TYPE_USE = 1;
	private ListView vList = null;
	private ImageButton vBack = null;
	private TextView vTitle = null;
	private LinearLayout vBlankLayout = null;
	private CouponListAdapter mAdapter = null;

	/**
	 * Rows shown by the adapter; list position p maps to index p - 1 because the header occupies
	 * position 0.
	 */
	private List<CouponInfo> mInfoList = null;
	private RelativeLayout vHeaderView = null;

	private OrderInfo mOrderInfo = null;
	/**
	 * Order ID sent with the list and use requests; it stays null when no "orderInfo" entry or a
	 * null one is present.
	 */
	private String mOrderCode = null;
	/**
	 * Coupon currently applied, from the entry "infolist"; null means none. It sets the check box
	 * state and picks the highlighted row.
	 */
	private CouponInfo mCouponInfo = null;
	private EditText vCouponCode = null;
	/**
	 * Amount from the entry "amount", passed unchanged to useCoupon.
	 */
	private String mAmount = null;
	private TextView vCommit = null;
	private LinearLayout vInputLayout = null;
	private CheckBox vCheckBox = null;
	private LinearLayout vCheckLayout = null;

	/**
	 * mCurPage is the next page to request and starts at 1; mTotalPage comes from the latest
	 * response. Because mTotalPage starts at 0, scrolling cannot load anything before the first
	 * response arrives.
	 */
	private int mTotalPage = 0, mCurPage = 1;
	// true while a page request is out, so scrolling asks for each page once
	private boolean mIsLoading = false;
	private int mType = TYPE_SHOW;

	public CouponListActivity() {
		super(R.layout.activity_coupon_list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vList = (ListView) findViewById(R.id.list);
		vBlankLayout = (LinearLayout) findViewById(R.id.layout_blank);
		vHeaderView = (RelativeLayout) inflater.inflate(
				R.layout.view_coupon_head, null);
		vCouponCode = (EditText) vHeaderView.findViewById(R.id.coupon_id);
		vCommit = (TextView) vHeaderView.findViewById(R.id.coupon_commit);
		vInputLayout = (LinearLayout) vHeaderView
				.findViewById(R.id.input_layout);
		vCheckLayout = (LinearLayout) vHeaderView
				.findViewById(R.id.check_layout);
		vCheckBox = (CheckBox) vHeaderView.findViewById(R.id.check_use);
		// The header is attached here, before any adapter is set; older platform versions reject
		// headers added after setAdapter.
		vList.addHeaderView(vHeaderView);
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
	}

	@Override
	protected void init() {
		if (TazuApplication.mHashMap.containsKey("amount")) {
			mAmount = (String) TazuApplication.mHashMap.get("amount");
			TazuApplication.mHashMap.remove("amount");
		}
		if (TazuApplication.mHashMap.containsKey("orderInfo")) {
			mOrderInfo = (OrderInfo) TazuApplication.mHashMap.get("orderInfo");
			TazuApplication.mHashMap.remove("orderInfo");
			if (mOrderInfo != null) {
				mOrderCode = mOrderInfo.getOrderID();
			}
		}
		if (TazuApplication.mHashMap.containsKey("infolist")) {
			mCouponInfo = (CouponInfo) TazuApplication.mHashMap
					.get("infolist");
			TazuApplication.mHashMap.remove("infolist");
		}
		if (TazuApplication.mHashMap.containsKey("type")) {
			// The cast unboxes the entry, so a value that is not an Integer throws
			// ClassCastException.
			mType = (Integer) TazuApplication.mHashMap.get("type");
			TazuApplication.mHashMap.remove("type");
		}

		// Show mode shows the code input; use mode hides it and shows the "no coupon" row, checked
		// only when no coupon is applied yet.
		if (mType == TYPE_SHOW) {
			vInputLayout.setVisibility(View.VISIBLE);
			vCheckLayout.setVisibility(View.GONE);
			vCommit.setText(" 添加 ");
		} else if (mType == TYPE_USE) {
			vInputLayout.setVisibility(View.GONE);
			vCheckBox.setVisibility(View.VISIBLE);
			vCheckLayout.setVisibility(View.VISIBLE);
			if (mCouponInfo == null) {
				vCheckBox.setChecked(true);
			} else {
				vCheckBox.setChecked(false);
			}
		}
		// The adapter starts with no data; rows arrive through setDataSource in the request
		// callbacks.
		mAdapter = new CouponListAdapter(getApplicationContext(), null);
		vList.setAdapter(mAdapter);

		vTitle.setText("优惠券列表");
	}

	@Override
	protected void onResume() {
		// The list is requested on every resume, including the return from LoginActivity.
		if (ConfigManager.getUser() != null) {
			getCouponList();
		} else {
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			startActivity(intent);
		}
		super.onResume();
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the header view
				if (position > 0 && mInfoList != null && mInfoList.size() > position - 1) {
					CouponInfo info = mInfoList.get(position - 1);
					// In show mode a valid row tap does nothing; in use mode the coupon is applied
					// by its id, with no code.
					if (info == null) {
						UIUtil.showShortMessage("无效优惠券");
					} else if (mType != TYPE_SHOW) {// 绑定优惠券
						couponCommit(null, info.getId());
					}
				}
			}
		});
		vCheckLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the id "-1" only when a coupon is applied; with none applied the box is
				// already checked and the tap does nothing.
				if (mCouponInfo != null) {
					couponCommit(null, "-1");
				}
			}
		});
		vList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads ahead when the last visible item is within five of the end; totalItemCount
				// counts the header. With 20 items, first 10 and 6 visible, 16 >= 15 triggers a
				// load.
				if (totalItemCount > 0
						&& (firstVisibleItem + visibleItemCount >= totalItemCount - 5)) {
					if (mCurPage <= mTotalPage && !mIsLoading) {
						getCouponList();
					}
				}
			}
		});

		vCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = vCouponCode.getText().toString();
				if (StringUtil.isEmpty(code)) {
					UIUtil.showShortMessage("请输入优惠券号码");
				} else {
					couponCommit(code, null);
				}
			}
		});
	}

	/**
	 * Routes by mode: use mode passes the code or the row id, show mode passes only the code. The
	 * callers here set exactly one of the two.
	 */
	private void couponCommit(String code, String id) {
		if (mType == TYPE_USE) {
			useCoupon(code, id);
		} else if (mType == TYPE_SHOW) {
			addCoupon(code);
		}
	}

	/**
	 * Page 1 replaces the list and later pages append to it. mCurPage advances after every
	 * successful callback, so the next scroll asks for the following page.
	 */
	private void getCouponList() {
		MainManager.instance().getCouponList(mCurPage, mOrderCode,
				new ContentListener<ResultInfo<CouponInfo>>() {
					@Override
					public void onPreExecute() {
						mIsLoading = true;
					}

					@Override
					public void onSuccess(ResultInfo<CouponInfo> result) {
						mIsLoading = false;
						if (result != null) {
							if (mCurPage == 1) {
								mInfoList = result.getInfoList();
							} else {
								if (mInfoList == null) {
									mInfoList = new ArrayList<CouponInfo>();
								}
								mInfoList.addAll(result.getInfoList());
							}
							mTotalPage = result.getTotalPage();

							// An empty result calls setBlakLayoutStatus(3) and does not update the
							// adapter.
							if (mInfoList == null || mInfoList.size() <= 0) {
								setBlakLayoutStatus(3);
							} else {
								setBlakLayoutStatus(0);
								mAdapter.setDataSource(mInfoList);
							}
						}
						mCurPage++;
					}

					@Override
					public void onError(String code, String msg) {
						mIsLoading = false;
						UIUtil.showShortMessage(msg);
					}
				});
	}

	/**
	 * Sends the code or id together with the stored amount and order ID. A non-null reply supplies
	 * "price", "cut_price" and an optional "coupon" object, which go to the finishing overload; a
	 * null reply does nothing.
	 */
	private void useCoupon(String code, String id) {
		MainManager.instance().useCoupon(code, id, mAmount, mOrderCode,
				new ContentListener<JSONObject>() {

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onError(String code, String msg) {
						UIUtil.showShortMessage(msg);
					}

					@Override
					public void onSuccess(JSONObject jo) {
						if (jo != null) {
							String amount = jo.optString("price");
							String cutPrice = jo.optString("cut_price");
							JSONObject jsonObj = jo.optJSONObject("coupon");
							CouponInfo info = null;
							if (jsonObj != null) {
								info = new CouponInfo(jsonObj);
							}
							finish(amount, cutPrice, info);
						}
					}
				});
	}

	/**
	 * On success the new coupon is put at index 0 and the input is cleared. No page is fetched
	 * again, so the paging counters stay as they were.
	 */
	private void addCoupon(final String code) {
		MainManager.instance().addCoupon(code,
				new ContentListener<ResultInfo<CouponInfo>>() {
					@Override
					public void onSuccess(ResultInfo<CouponInfo> result) {
						if (result != null) {
							CouponInfo info = result.getInfo();
							if (info != null) {
								if (mInfoList == null) {
									mInfoList = new ArrayList<CouponInfo>();
								}
								mInfoList.add(0, info);
								mAdapter.setDataSource(mInfoList);
								UIUtil.showShortMessage("添加 " + code + " 成功");
								vCouponCode.setText("");
								SystemUtil.hideKeyboard(vCouponCode);
							}
						}
					}

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onError(String code, String msg) {
						UIUtil.showShortMessage(msg);
					}
				});
	}

	/**
	 * Leaves the coupon (which may be null) under "infolist", the price under "showFlag" and the
	 * cut price under "index" in the shared map, then closes.
	 */
	private void finish(String total, String cutPrice, CouponInfo info) {
		setResult(RESULT_OK);
		TazuApplication.mHashMap.put("infolist", info);
		TazuApplication.mHashMap.put("showFlag", total);
		TazuApplication.mHashMap.put("index", cutPrice);
		finish();
	}

	private void setBlakLayoutStatus(int status) {
		ImageView blankImage = (ImageView) vBlankLayout
				.findViewById(R.id.image_blank);

		TextView tryRefresh = (TextView) vBlankLayout
				.findViewById(R.id.tryrefreshbtn);
	}

	/**
	 * Row views are made by initView and filled by bindView; each view carries its ViewHolder as
	 * its tag.
	 */
	public class CouponListAdapter extends EfficientAdapter<CouponInfo> {

		public CouponListAdapter(Context context, List<CouponInfo> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getItemLayout() {
			return R.layout.item_coupon_list;
		}

		@Override
		protected void initView(View v) {
			// The null-tag check builds the holder and loads the typeface once per new view;
			// reused views skip this step.
			if (v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				holder.vItemLayout = (LinearLayout) v
						.findViewById(R.id.item_layout);
				holder.vAmountLayout = (TextView) v
						.findViewById(R.id.amountLayout);
				holder.vName = (TextView) v.findViewById(R.id.name);
				holder.vDesc = (TextView) v.findViewById(R.id.desc);

				holder.vDeadTime = (TextView) v.findViewById(R.id.deadtime);
				holder.vIsSelected = (ImageView) v.findViewById(R.id.isselect);

				Typeface tf = Typeface.createFromAsset(getAssets(),
						"bebas_neue.ttf");
				holder.vAmountLayout.setTypeface(tf);
				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(View view, CouponInfo info, int pos) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// The amount always starts with "￥", so the span is always built. Five or more
			// characters, for example "￥1000", switch to size 24 in scaled pixels.
			String amount = "￥" + info.getAmount();
			SpannableStringBuilder style = null;
			if (amount.length() >= 5) {
				holder.vAmountLayout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			}
			if (amount.startsWith("￥")) {
				style = TazuPublicFunction.getMultiColor(amount, 0, 1,
						getResources().getColor(R.color.white), 16);
			}

			if (style != null) {
				holder.vAmountLayout.setText(style);
			}

			// Expired coupons are drawn gray and never show the selected mark, even when they
			// equal mCouponInfo.
			if (info.isExpired()) {
				holder.vItemLayout
						.setBackgroundResource(R.drawable.item_coupon_gray_bg);
				holder.vName.setTextColor(getResources().getColor(
						R.color.second_default));
				holder.vAmountLayout
						.setBackgroundResource(R.drawable.bg_gray_circle);
				holder.vIsSelected.setVisibility(View.GONE);
			} else {
				holder.vItemLayout
						.setBackgroundResource(R.drawable.item_coupon_red_bg);
				holder.vName.setTextColor(getResources().getColor(
						R.color.main_red));
				holder.vAmountLayout
						.setBackgroundResource(R.drawable.bg_red_circle);

				// Only a non-expired row equal to the applied coupon gets the check mark and the
				// "on" background.
				if (mCouponInfo != null && mCouponInfo.equals(info)) {
					holder.vIsSelected.setVisibility(View.VISIBLE);
					holder.vItemLayout
							.setBackgroundResource(R.drawable.item_coupon_bg_on);
				} else {
					holder.vIsSelected.setVisibility(View.GONE);
					holder.vItemLayout
							.setBackgroundResource(R.drawable.item_coupon_red_bg);
				}
			}
			holder.vName.setText(info.getName());
			holder.vDesc.setText(info.getDesc());
			holder.vDeadTime.setText("有效期至：" + info.getDeadline());
		}

		/**
		 * Cached child views of one row; initView stores it as the view tag and bindView reads it
		 * back.
		 */
		private class ViewHolder {
			private LinearLayout vItemLayout;
			private TextView vAmountLayout;
			private TextView vName;
			private TextView vDesc;
			private TextView vDeadTime;
			private ImageView vIsSelected;
		}
	}
}
