/*
 * Shows a paged list of travel entries for one user, as one of three list kinds (favourites,
 * joined or published). init reads the list kind and user id from the app-wide
 * TazuApplication.mHashMap, and it finishes the screen when listType is absent or
 * StringUtil.isEmpty rejects the user id. onResume reloads from page 1, and the scroll listener
 * fetches later pages near the end of the list. Each response replaces or extends mInfoList and
 * hands it to the adapter, while setBlakLayoutStatus switches an overlay for network-error and
 * empty states. Tapping a row opens TravelDetailActivity, and an edited entry passed back through
 * mHashMap replaces that row.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 游伴行列表Activity
 */
public class SimpleTravelListActivity extends BaseActivity {

	/**
	 * Position of the row last opened in the detail page; onActivityResult writes the returned
	 * entry back at this index.
	 */
	private int mCurIndex;

	public SimpleTravelListActivity() {

		super(R.layout.activity_list);
	}

	// View组件
	private ListView vList = null;
	private ImageButton vBack = null;
	private TextView vTitle = null;

	// 数据对象
	private SimpleTravelListAdapter mAdapter = null;
	private List<TravelInfo> mInfoList = null;

	// 列表类型
	private int mListType = 0;
	/**
	 * List kinds: the value is sent to getSimpleTravelList and also picks the title and the
	 * empty-state artwork.
	 */
	public static final int TRAVEL_LISTTYPE_FAV = 0;
	public static final int TRAVEL_LISTTYPE_JOIN = 1;
	public static final int TRAVEL_LISTTYPE_PUBLISH = 2;

	// 分页
	private int mTotalPage = 1;
	/**
	 * The next page to request, which every successful response advances. With mTotalPage 3,
	 * loading page 3 leaves this at 4, and the scroll listener stops fetching because 4 > 3.
	 */
	private int mCurPage = 1;

	/**
	 * Stops overlapping requests: set in onPreExecute and cleared in onSuccess and onError.
	 */
	private boolean isLoading = false;

	// 用户信息
	private String mUserID = null;

	private final int REQUESTCODE_DETAIL = 100;

	private LinearLayout vBlankLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {

		vList = (ListView) findViewById(R.id.live_list);
		vBlankLayout = (LinearLayout) findViewById(R.id.layout_blank);
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
	}

	@Override
	protected void init() {

		// The list kind and user id come through the shared mHashMap, not the Intent. Each key is
		// removed after it is read, so a later launch cannot read a leftover value.
		if (TazuApplication.mHashMap.containsKey("listType")) {
			mListType = (Integer) TazuApplication.mHashMap.get("listType");
			// 删除中间对象
			TazuApplication.mHashMap.remove("listType");
		} else {
			finish();
			return;
		}

		if (TazuApplication.mHashMap.containsKey("UserID")) {
			mUserID = (String) TazuApplication.mHashMap.get("UserID");
			// 删除中间对象
			TazuApplication.mHashMap.remove("UserID");
		}

		if (StringUtil.isEmpty(mUserID)) {
			finish();
			return;
		}

		// Starts with no data; setDataSource fills it once a page arrives.
		mAdapter = new SimpleTravelListAdapter(getApplicationContext(), null);
		vList.setAdapter(mAdapter);

		int titleRes = 0;
		// 根据列表类型
		if (mListType == TRAVEL_LISTTYPE_FAV) {
			titleRes = R.string.my_fav_travel;
		} else if (mListType == TRAVEL_LISTTYPE_JOIN) {
			titleRes = R.string.my_join_travel;
		} else if (mListType == TRAVEL_LISTTYPE_PUBLISH) {
			// For published lists, the title depends on whether the list belongs to the signed-in
			// user.
			if (mUserID.equals(ConfigManager.getUserID())) {
				titleRes = R.string.my_publish_travel;
			} else {
				titleRes = R.string.user_publish_travel;
			}
		}
		vTitle.setText(titleRes);
	}

	@Override
	protected void onResume() {

		// Resetting to page 1 on every resume makes the next success replace mInfoList rather than
		// append to it, so coming back to the screen reloads from the top.
		mCurPage = 1;
		getTravelList();
		super.onResume();
	}

	/**
	 * @Title: getTravelList
	 * @Description: 获取列表信息
	 */
	private void getTravelList() {

		if (isLoading) {
			return;
		}
		MainManager.instance().getSimpleTravelList(mListType, mUserID, mCurPage, new ContentListener<ResultInfo<TravelInfo>>() {

			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPreExecute() {

				isLoading = true;
				// The blocking dialog appears only for a page-1 load while no rows are shown.
				// Paging, and reloads over existing rows, happen without it.
				if ((mCurPage == 1) && ((mInfoList == null) || (mInfoList.size() == 0))) {
					// 第一次加载
					mProgressDialog = UIUtil.getLoadingDialog(SimpleTravelListActivity.this, getResources().getString(R.string.loading));
					mProgressDialog.show();
				}
			}

			@Override
			public void onSuccess(ResultInfo<TravelInfo> result) {

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				isLoading = false;

				if (result != null) {
					// 总页数
					mTotalPage = result.getTotalPage();
					// Page 1 replaces the whole list with the result's list. Later pages append to
					// it, creating the list first if it is still null.
					if (mCurPage == 1) {
						// 第一次加载
						mInfoList = result.getInfoList();
					} else {
						if (mInfoList == null) {
							mInfoList = new ArrayList<TravelInfo>();
						}
						mInfoList.addAll(result.getInfoList());
					}
					// A non-empty list hides the overlay (status 0); an empty one shows the
					// no-data overlay (status 3).
					if (mInfoList != null && mInfoList.size() > 0) {
						setBlakLayoutStatus(0);
						mAdapter.setDataSource(mInfoList);
					} else {
						setBlakLayoutStatus(3);
					}
				}
				// Advances even when result is null, so a null response still moves on to the next
				// page number.
				mCurPage++;
			}

			@Override
			public void onError(String code, String msg) {

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				isLoading = false;
				// The overlay replaces the content only when nothing is shown yet; otherwise the
				// existing rows stay and the server message is shown briefly.
				if (mInfoList == null || mInfoList.size() == 0) {
					setBlakLayoutStatus(3);
				} else {
					UIUtil.showShortMessage(msg);
				}
			}

			@Override
			public void onNetWorkError() {

				// 显示网络错误图片
				if (mInfoList == null || mInfoList.size() == 0) {
					// Status 1 shows the network-error image with a refresh button.
					setBlakLayoutStatus(1);
				} else {
					UIUtil.showNetErrorMessage();
				}
				super.onNetWorkError();
			}
		});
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (mInfoList != null && mInfoList.size() > position) {
					TravelInfo info = mInfoList.get(position);
					mCurIndex = position;
					// 跳转去往游伴行详情页
					if (info != null) {
						Intent intent = new Intent(getApplicationContext(), TravelDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("travelInfo", info);
						intent.putExtras(bundle);
						startActivityForResult(intent, REQUESTCODE_DETAIL);
					}
				}
			}
		});

		vList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if (totalItemCount > 0) {
					Logger.d("ss", "onScroll: first:" + firstVisibleItem + " visibleCount:" + visibleItemCount + " totalCount:" + totalItemCount);
					// Fetches when the last visible row is within 5 of the end. With 20 rows,
					// first 10 and 6 visible, 16 >= 15 triggers a fetch. The repeated onScroll
					// calls during a load are absorbed by isLoading.
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
						// 是否含有下一页
						if (mCurPage <= mTotalPage) {
							getTravelList();
						}
					}
				}
			}
		});
	}

	// 点击back键的处理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch (requestCode) {
		case REQUESTCODE_DETAIL:
			// The detail screen hands back the edited entry under "travelInfo" in mHashMap
			// together with RESULT_OK; the key is removed once read.
			if (resultCode == RESULT_OK && TazuApplication.mHashMap.containsKey("travelInfo")) {
				TravelInfo newInfo = (TravelInfo)TazuApplication.mHashMap.get("travelInfo");
				TazuApplication.mHashMap.remove("travelInfo");
				if (newInfo != null) {
					mInfoList.set(mCurIndex, newInfo);
					mAdapter.setDataSource(mInfoList);
				}
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * @Description 游伴行列表适配器
	 */
	private class SimpleTravelListAdapter extends EfficientAdapter<TravelInfo> {

		public SimpleTravelListAdapter(Context context, List<TravelInfo> dataList) {

			super(context, dataList);
		}

		private class ViewHolder {

			private ImageView vImg;
			private TextView vTravelName;
			private TextView vTravelTime;
			private TextView vTravelPrice;
		}

		@Override
		protected int getItemLayout() {

			return R.layout.item_simple_travel;
		}

		@Override
		protected void initView(View v) {

			// Builds the holder only for a view without a tag, so recycled rows reuse their
			// looked-up children.
			if (v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				holder.vImg = (ImageView) v.findViewById(R.id.travel_img);
				holder.vTravelName = (TextView) v.findViewById(R.id.travel_name);
				holder.vTravelPrice = (TextView) v.findViewById(R.id.travel_price);
				holder.vTravelTime = (TextView) v.findViewById(R.id.travel_time);
				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(View view, TravelInfo info, int pos) {

			ViewHolder holder = (ViewHolder) view.getTag();
			if (info != null) {
				String imgUrl = ImageUrlUtil.getTravelImageUrl(info.getTravelImg(), 0);
				SelvetraImageLoader.getInstance().displayImage(imgUrl, holder.vImg);

				holder.vTravelName.setText(info.getTravelName());
				// 活动时间
				holder.vTravelTime.setText(TazuPublicFunction.getTimeByMillis(info.getStartTime() * 1000L));

				holder.vTravelPrice.setText("￥" + info.getFee());
			}
		}
	}

	/**
	 * Status codes: 0 hides the overlay; 1 is a network error whose button reloads from page 1; 2
	 * shows a more icon with no button; 3 is an empty result whose action button only the list's
	 * owner sees.
	 */
	private void setBlakLayoutStatus(int status) {
		ImageView blankImage = (ImageView) vBlankLayout.findViewById(R.id.image_blank);
		TextView tryRefresh = (TextView) vBlankLayout.findViewById(R.id.tryrefreshbtn);
		switch (status) {
		case 0:
			vBlankLayout.setVisibility(View.GONE);
			break;
		case 1:
			// 加载错误直接显示图片、刷新按钮
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.share_unlink);
			tryRefresh.setText("刷新试试");
			tryRefresh.setVisibility(View.VISIBLE);
			tryRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mCurPage = 1;
					getTravelList();
				}
			});
			break;
		case 2:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.icon_more);
			tryRefresh.setVisibility(View.GONE);
			break;
		case 3:
			// 加载没有结果直接显示图片，跳转按钮
			vBlankLayout.setVisibility(View.VISIBLE);
			// 根据列表类型
			if (mListType == TRAVEL_LISTTYPE_FAV) {
				blankImage.setBackgroundResource(R.drawable.travel_fav_null);
				tryRefresh.setText("随便看看");
			} else if (mListType == TRAVEL_LISTTYPE_PUBLISH) {
				blankImage.setBackgroundResource(R.drawable.travel_publish_null);
				tryRefresh.setText("去 发 布");
			} else {
				blankImage.setBackgroundResource(R.drawable.data_null);
			}
			// The action button is offered only when the list belongs to the signed-in user.
			if (mUserID.equals(ConfigManager.getUserID())) {
				tryRefresh.setVisibility(View.VISIBLE);
			} else {
				tryRefresh.setVisibility(View.GONE);
			}
			tryRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// 跳转
					Intent intent = null;
					// Favourites opens TravelListActivity for browsing. Published lists put
					// CREATE_TRAVEL under "type" in mHashMap and then open TravelPublishActivity.
					// Joined lists just reload page 1 and start no activity.
					if (mListType == TRAVEL_LISTTYPE_FAV) {
						intent = new Intent(getApplicationContext(), TravelListActivity.class);
					} else if (mListType == TRAVEL_LISTTYPE_PUBLISH) {
						TazuApplication.mHashMap.put("type", TravelPublishActivity.CREATE_TRAVEL);
						intent = new Intent(getApplicationContext(), TravelPublishActivity.class);
					} else {
						mCurPage = 1;
						getTravelList();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
			break;
		default:
			break;
		}
	}
}
