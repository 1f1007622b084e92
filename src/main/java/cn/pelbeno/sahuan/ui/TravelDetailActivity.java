/*
 * Shows the detail page of one travel activity: init reads either a full TravelInfo or only a
 * "travelID" from the intent extras, shows what it has at once, then asks MainManager for fresh
 * details and redraws through updateView. updateView fills the banner pager and its dots from the
 * image list, the publisher's avatar and nickname, the HTML description, the comment count and the
 * sign-up button. The favorite button flips the icon at once, sends the change, and lets the
 * server reply settle the final state. finish reports a changed favorite back through the activity
 * result and TazuApplication.mHashMap. DownLoadImage fetches the travel image to a local file
 * whose path the share dialog receives.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.ShareUtil;
import cn.pelbeno.sahuan.util.TazuWebViewClient;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.TazuViewPager;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

/**
 * Class Name: 活动详情页 <br/>
 */
public class TravelDetailActivity extends BaseActivity {
	/** 顶部-轮播图 **/
	private RelativeLayout vBannerLayout;
	/**
	 * Rebuilt by initBannerInfo with one dot per banner image, and made invisible when there are
	 * fewer than two.
	 */
	private LinearLayout vBannerFlagLayout = null;// 轮播图的点layout
												// 存储的是动态的 点的image，图片list的大小
	private TazuViewPager vViewPager;// 轮播图的viewpager
	/**
	 * Indexed like the pager pages; stays null until updateView has run once with an image list.
	 */
	private ImageView[] vImageViews;// 装点的数组

	private ImageView vHeadPic = null;
	private TextView vNickName = null;
	private TextView vTravelName = null;
	private WebView vWebviewContent = null;

	private ImageButton vSignUp = null;
	private TextView vCommentCount = null;
	/**
	 * The adapter reads this list directly for its count and pages, so any change to it must be
	 * followed by notifyDataSetChanged.
	 */
	private List<String> mImageList;// 轮播图的image list
	/**
	 * Replaced whole by the fetched details; when init ends with it still null, the activity
	 * finishes.
	 */
	private TravelInfo mTravelInfo = null;
	private ViewpagerAdapter mAdapter;// 轮播图 viewpager的adapter

	/** 标题 **/
	private RelativeLayout vTitleLayout = null;
	private ImageButton vBack = null;
	private ImageButton vFav = null;
	private ImageButton vShare = null;
	/**
	 * Set only after a favorite request succeeds; finish checks it to decide whether to report the
	 * change back.
	 */
	private boolean isChangeFavStatus = false;
	/**
	 * Written by DownLoadImage on its worker thread, so it stays null until that task has run, and
	 * the share button passes whatever it holds at click time.
	 */
	private String mPath;// 加载下来的图片在本地存储的path

	public TravelDetailActivity() {
		super(R.layout.activity_traveldetail);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	IUiListener listener = new IUiListener() {

		@Override
		public void onError(UiError error) {
			UIUtil.showShortMessage(error.errorMessage);

		}

		@Override
		public void onComplete(Object response) {
			JSONObject object = (JSONObject) response;
		}

		@Override
		public void onCancel() {
			UIUtil.showShortMessage("用户取消");
		}
	};

	@Override
	protected void findViews() {
		vTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		vBack = (ImageButton) findViewById(R.id.back);
		vFav = (ImageButton) findViewById(R.id.fav);
		vShare = (ImageButton) findViewById(R.id.share);

		vHeadPic = (ImageView) findViewById(R.id.headpic);
		vNickName = (TextView) findViewById(R.id.nickname);
		vTravelName = (TextView) findViewById(R.id.travel_name);
		vWebviewContent = (WebView) findViewById(R.id.webview_content);
		vSignUp = (ImageButton) findViewById(R.id.signUp);
		vCommentCount = (TextView) findViewById(R.id.comment_count);

		vBannerLayout = (RelativeLayout) findViewById(R.id.headLyout);
		// The dot strip and the pager are looked up inside the banner layout, not the whole
		// window.
		vBannerFlagLayout = (LinearLayout) vBannerLayout
				.findViewById(R.id.banner_flag);
		vViewPager = (TazuViewPager) vBannerLayout
				.findViewById(R.id.index_viewpager);

	}

	/**
	 * init:初始化工作.
	 * 
	 */
	@Override
	protected void init() {
		mCanFinsh = false;
		Bundle bundle = getIntent().getExtras();
		// The caller may pass a complete TravelInfo under "travelInfo", or only an ID under
		// "travelID", which is handled below.
		if (bundle != null && bundle.containsKey("travelInfo")) {
			mTravelInfo = (TravelInfo) bundle.getSerializable("travelInfo");
		}
		/**
		 * WebView 的设置
		 */
		WebSettings webSetting = vWebviewContent.getSettings();
		// Fits the description HTML to the screen width, zoomed out to the page overview with zoom
		// controls; cached copies are used before the network.
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setAllowFileAccess(false);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		vWebviewContent.setWebViewClient(new TazuWebViewClient(
				getApplicationContext()));

		/**
		 * 顶部轮播图
		 */
		mAdapter = new ViewpagerAdapter();
		vViewPager.setAdapter(mAdapter);

		// banner 的宽和屏幕宽一样
		if (TazuApplication.SCREEN_W > 0) {

			// banner 的高按 720/1080 的宽高比计算
			int bannerHeight = (TazuApplication.SCREEN_W * 720) / 1080;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					TazuApplication.SCREEN_W,// 宽度
					bannerHeight);
			vBannerLayout.setLayoutParams(lp);
		}
		// A passed TravelInfo is drawn at once and still refreshed below; with only "travelID" a
		// placeholder holding just that ID waits for the fetch; with neither extra nothing is
		// fetched and the activity closes.
		if (mTravelInfo != null) {
			updateView();
		} else if (bundle != null && bundle.containsKey("travelID")) {
			String travelID = bundle.getString("travelID");
			if (mTravelInfo == null) {
				mTravelInfo = new TravelInfo();
			}
			if (!StringUtil.isEmpty(travelID)) {
				mTravelInfo.setTravelID(travelID);
			}

		}
		if (mTravelInfo != null) {
			getTravelDetail(mTravelInfo.getTravelID());
		}
		if (mTravelInfo == null) {
			finish();
		}
	}

	/**
	 * Called from init with the passed info and again after each successful fetch, so every step
	 * must tolerate running twice.
	 */
	private void updateView() {
		if (mTravelInfo != null) {
			if (mTravelInfo.isFav()) {
				vFav.setImageResource(R.drawable.collect_red_on);
			} else {
				vFav.setImageResource(R.drawable.collect_red);
			}

			// The list is set before the dots are rebuilt and before the adapter is told, since
			// both read mImageList.
			mImageList = mTravelInfo.getImgList();
			initBannerInfo();
			mAdapter.notifyDataSetChanged();
			SelvetraImageLoader.getInstance().displayImage(
					ImageUrlUtil.getHeadImageUrl(mTravelInfo.getPublisher()
							.getAvatar()), vHeadPic, true,
					SystemUtil.dip2px(getApplicationContext(), 60.0F));
			vNickName.setText(mTravelInfo.getPublisher().getNickname());

			vTravelName.setText(mTravelInfo.getTravelName());
			// For example a comment count of 12 shows "评价(12)".
			vCommentCount.setText("评价(" + mTravelInfo.getCommentCount() + ")");
			if (mTravelInfo.isCanJoin()) {
				vSignUp.setEnabled(true);
				vSignUp.setBackgroundResource(R.drawable.selector_main_more);
			} else {
				vSignUp.setBackgroundResource(R.drawable.float_action_button_unable);
				vSignUp.setEnabled(false);
			}
			// The description is an HTML string, loaded without a base URL and decoded as UTF-8.
			vWebviewContent.loadDataWithBaseURL(null,
					mTravelInfo.getContent(), "text/html", "utf-8", null);

			// 小图：在本地的存储path
			String imgUrl = mTravelInfo.getTravelImg();
			if (!StringUtil.isEmpty(imgUrl)) {
				String url = ImageUrlUtil.getUserBgImage_600(imgUrl, 1);
				// Keeps the initial draw and the later refresh from starting two downloads at
				// once.
				if (!mIsImageLoading) {// 当前不处于下载图片的过程中
					new DownLoadImage().execute(url);
				}
			}

		}
	}

	/**
	 * 加入或是取消收藏
	 * 
	 * @param isChecked
	 */
	private void setFav(final boolean isChecked) {
		// The local flag is set before the request so the state is optimistic; the reply decides
		// what is kept.
		mTravelInfo.setFav(isChecked);
		MainManager.instance().addOrCancelFav(mTravelInfo.getTravelID(),
				new ContentListener<ResultInfo<String>>() {

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onSuccess(ResultInfo<String> result) {
						if (result != null) {
							isChangeFavStatus = true;
							String fav_status = result.getInfo();
							// An info value of "1" marks it favorited and any other value, null
							// included, clears it; a null result leaves both flag and icon as they
							// were.
							if ("1".equals(fav_status)) {
								mTravelInfo.setFav(true);
							} else {
								mTravelInfo.setFav(false);
							}
							vFav.setImageResource(mTravelInfo.isFav() ? R.drawable.collect_red_on : R.drawable.collect_red);

						}

					}

					@Override
					public void onError(String code, String msg) {
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
						// Restores the state from before the click: tapping an unfavorited item
						// sends isChecked true, so an error sets it back to false.
						mTravelInfo.setFav(!isChecked);
						vFav.setImageResource(mTravelInfo.isFav() ? R.drawable.collect_red_on : R.drawable.collect_red);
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
		/**
		 * 收藏
		 */
		vFav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A logged-out user is sent to login and the favorite state is not touched.
				User user = ConfigManager.getUser();
				if (user == null) {// 没有登陆,跳转到登陆界面
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
					startActivity(intent);
					TravelDetailActivity.this
							.overridePendingTransition(R.anim.push_up_in,
									R.anim.push_up_out);
				} else {
					// The icon flips before the request so the tap shows at once; setFav then
					// toggles the flag itself.
					if (mTravelInfo.isFav()) {
						vFav.setImageResource(R.drawable.collect_red);
					} else {
						vFav.setImageResource(R.drawable.collect_red_on);
					}
					MobclickAgent.onEvent(getApplicationContext(),
							"TravelDetatilFavClick");
					setFav(!mTravelInfo.isFav());// 切换收藏状态
				}
			}
		});
		/**
		 * 分享
		 */
		vShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareUtil shareUtil = new ShareUtil(TravelDetailActivity.this);
				// Uses the same 600 image address that DownLoadImage fetched, so the shared image
				// link and the local file match.
				String url = ImageUrlUtil.getUserBgImage_600(
						mTravelInfo.getTravelImg(), 1);
				String shareStr = mTravelInfo.getTravelName();
				shareUtil.showShareDialog(TravelDetailActivity.this, shareStr,
						shareStr, mTravelInfo.getShareUrl(), mPath, url);
				MobclickAgent.onEvent(getApplicationContext(),
						"TravelDetatilShareClick");

			}
		});
		/**
		 * 报名
		 */
		vSignUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged out, the login screen opens without the travel info; logged in, the order
				// screen receives the whole TravelInfo.
				User user = ConfigManager.getUser();
				Intent intent = null;
				if (user == null) {// 没有登陆,跳转到登陆界面
					intent = new Intent(getApplicationContext(),
							LoginActivity.class);

				} else {
					intent = new Intent(getApplicationContext(),
							OrderCommitActivity.class);
					intent.putExtra("travelInfo", mTravelInfo);
				}
				startActivity(intent);
				MobclickAgent.onEvent(getApplicationContext(),
						"TravelDetatilSingUpClick");
			}
		});
		/**
		 * 发布者的信息
		 */
		vHeadPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						UserPageActivity.class);
				// The publisher's ID is passed under the key "UserID"; the nickname below opens
				// the same page.
				intent.putExtra("UserID", mTravelInfo.getPublisher().getId());
				startActivity(intent);

			}
		});
		vNickName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						UserPageActivity.class);
				intent.putExtra("UserID", mTravelInfo.getPublisher().getId());
				startActivity(intent);
			}
		});

		// The activity's reviews, handed their id through the shared map as they read it.
		vCommentCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TazuApplication.mHashMap.put("travelID", mTravelInfo.getTravelID());
				startActivity(new Intent(TravelDetailActivity.this, TravelCommentListActivity.class));
			}
		});
		// Only onPageSelected matters here: it moves the highlighted dot to the shown page.
		vViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setBannerAndFlag(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		vWebviewContent.setWebViewClient(new TazuWebViewClient(
				getApplicationContext()));
	}

	/**
	 * 获取旅游活动的详情
	 * 
	 * @param travelID
	 */
	private void getTravelDetail(String travelID) {
		// The listener owns its progress dialog; it is created with the activity as context and
		// dismissed on both success and error.
		ContentListener<ResultInfo<TravelInfo>> listener = new ContentListener<ResultInfo<TravelInfo>>() {
			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(
						TravelDetailActivity.this,// 当前的上下文，需要是具体的
						// activity对象，无法使用
						// getApplicationContext
						// ()
						getResources().getString(R.string.loading));
				mProgressDialog.show();
			}

			@Override
			public void onSuccess(ResultInfo<TravelInfo> result) {

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				// A null result or null info keeps the current data and view as they are.
				if (result != null) {
					TravelInfo info = result.getInfo();
					if (info != null) {
						mTravelInfo = info;
						updateView();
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
		};

		MainManager.instance().getTravelDetail(travelID, listener);

	}

	@Override
	public void finish() {
		// Only when a favorite change succeeded does the caller get RESULT_OK, with the updated
		// TravelInfo under "travelInfo" in the shared map; both are set before super.finish.
		if (isChangeFavStatus) {
			setResult(RESULT_OK);
			TazuApplication.mHashMap.put("travelInfo", mTravelInfo);
			Logger.d("ss", "Detail Finish, TravelID:" + mTravelInfo.getTravelID() + "   isfav:" + mTravelInfo.isFav());
		}
		super.finish();
	}

	private void setBannerAndFlag(int index) {
		// An index at or beyond the image count changes nothing; with 3 images and index 2 the
		// third dot gets the focus image and the others the plain one.
		if (mImageList != null && mImageList.size() > index
				&& vImageViews != null) {
			for (int i = 0; i < vImageViews.length; i++) {
				ImageView imageView = vImageViews[i];
				if (i == index) {
					imageView.setImageResource(R.drawable.point_focus);
				} else {
					imageView.setImageResource(R.drawable.point);
				}
			}
		}

	}

	/**
	 * 初始化 轮播图的小点点
	 */
	private void initBannerInfo() {
		if (mImageList == null || vBannerFlagLayout == null) {
			return;
		}

		// One dot view per image even when hidden: 1 image makes one invisible dot that still
		// keeps its space, 4 images make four visible dots.
		int iLen = mImageList.size();
		vImageViews = new ImageView[iLen];
		vBannerFlagLayout.removeAllViews();
		if (iLen <= 1) {
			vBannerFlagLayout.setVisibility(View.INVISIBLE);
		} else {
			vBannerFlagLayout.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < iLen; i++) {
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// Five pixels on each side space the dots apart.
			imageView.setPadding(5, 0, 5, 0);
			imageView.setBackgroundDrawable(null);
			vImageViews[i] = imageView;
			vBannerFlagLayout.addView(imageView);
		}
		// The pager keeps its page when its data changes, so that page's dot is highlighted.
		setBannerAndFlag(vViewPager.getCurrentItem());

	}

	/**
	 * 卡片 轮播图的 viewpager adapter
	 * 
	 */
	class ViewpagerAdapter extends PagerAdapter {

		/**
		 * The object is the ImageView returned by instantiateItem, so it can be removed from the
		 * container directly.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public void finishUpdate(View container) {
		}

		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		public int getCount() {
			// A null list gives zero pages, so the pager shows nothing until details arrive.
			return (mImageList != null ? mImageList.size() : 0);
		}

		/**
		 * The default returns POSITION_UNCHANGED, so pages already built keep their views after
		 * notifyDataSetChanged.
		 */
		public int getItemPosition(Object object) {

			return super.getItemPosition(object);
		}

		/**
		 * Each page gets a new center-cropped ImageView; its address is turned into the 720
		 * variant, and an empty address leaves the page blank.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (mImageList != null && mImageList.size() > position) {
				String imgUrl = mImageList.get(position);
				if (!StringUtil.isEmpty(imgUrl)) {
					imgUrl = ImageUrlUtil.getUserBgImage_720(imgUrl, 1);
					SelvetraImageLoader.getInstance().displayImage(imgUrl,
							imageView);
				}
			}
			container.addView(imageView, 0);
			return imageView;
		}

		public boolean isViewFromObject(View view, Object object) {
			// The page key is the view itself, as instantiateItem returns it.
			return view == object;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		/**
		 * No pager state is saved, and restoreState ignores what it is given.
		 */
		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View container) {

		}
	}

	/**
	 * 是否正在加载图片中;
	 */
	private boolean mIsImageLoading = false;

	/**
	 * 
	 * DownLoadImage:下载图片的AsyncTask.
	 * 
	 */
	class DownLoadImage extends AsyncTask<String, Void, Void> {

		/**
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the background work starts, so updateView sees it at
			// once.
			mIsImageLoading = true;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Blocks this worker thread until the image is stored locally, then keeps its path for
			// sharing.
			mPath = SelvetraImageLoader.getInstance().loadImageForPathSync(
					params[0]);
			mIsImageLoading = false;
			return null;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			// Cleared again on the UI thread once the task completes.
			mIsImageLoading = false;
		}
	}
}
