/*
 * Shows a paged, pull-to-refresh list of lives. The list can be the general list, one user's lives
 * when a UserID is handed over, or a keyword search when a type is handed over; a share from
 * another app or the isScPublish flag turns it into a picker that opens LiveDetailActivity to
 * publish into the chosen live. Inputs arrive through TazuApplication.mHashMap and are removed
 * once read. init shows the list MainManager returns for the user, then requests page 1. Scrolling
 * near the end requests later pages, and pull-to-refresh or a retry starts again at page 1.
 * getLiveList and searchByKeywords share mCurPage, mTotalPage and isLoading, so only one request
 * is in flight and each answer either replaces or extends mInfoList.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.SearchResultInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class LiveListActivity extends BaseActivity{
	
	private TextView vTitle = null;
	private ImageButton vBack ;
	private PullToRefreshListView vList = null;
	private LinearLayout vFilterLayout = null;
	private LinearLayout vBlankLayout = null;
	
	private LivingListAdapter mAdapter = null;
	private List<LivingInfo> mInfoList = null;
	/**
	 * Page count from the last successful answer; it bounds how far scrolling keeps requesting.
	 */
	private int mTotalPage = 1;
	/**
	 * Next page to request, starting at 1; each success increments it, so a value of 1 means the
	 * next answer replaces the list.
	 */
	private int mCurPage = 1;
	/**
	 * Set in onPreExecute and cleared on answer or error; both loaders return early while it is
	 * set, so scroll events cannot start duplicate requests.
	 */
	private boolean isLoading = false;
	private String mUserID = null;	//在用户主页打开时为该用户ID
	private String mType = null;	//不为空时按关键词搜索
	private String mKeyword = null;	//与mType一起用于搜索
	private boolean isScPublish = false;	//为true时用于选择直播
	
	/**
	 * City chosen through onActivityResult; when set, getLiveList sends its name as a filter.
	 */
	private CityInfo mCityInfo = null;
	
	public LiveListActivity(){
		super(R.layout.activity_live_list);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vTitle=(TextView)findViewById(R.id.title);
		vBack=(ImageButton)findViewById(R.id.back);
		vList=(PullToRefreshListView) findViewById(R.id.live_list);
		vFilterLayout = (LinearLayout)findViewById(R.id.filterLayout);
		vBlankLayout = (LinearLayout)findViewById(R.id.layout_blank);
	}

	@Override
	protected void init() {
		// Each key is removed after reading so a later opening of this screen does not inherit it.
		if(TazuApplication.mHashMap.containsKey("UserID")){
			mUserID = (String)TazuApplication.mHashMap.get("UserID");
			TazuApplication.mHashMap.remove("UserID");
		}
		if(TazuApplication.mHashMap.containsKey("type")){
			mType = (String)TazuApplication.mHashMap.get("type");
			TazuApplication.mHashMap.remove("type");
		}
		// Created empty; rows appear once setDataSource receives the cached or loaded list.
		mAdapter = new LivingListAdapter(getApplicationContext(), null);
		vList.setAdapter(mAdapter);
		
		// Opened as the system's share target: the shared media waits in the map for the live chosen here.
		if(Intent.ACTION_SEND.equals(getIntent().getAction()))
			putSharedMedia((Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM), getIntent().getType());
		// Read after putSharedMedia, which stores true under this key for a share, so a share also
		// switches the screen into picker mode.
		if(TazuApplication.mHashMap.containsKey("isScPublish")){
			isScPublish = (Boolean)TazuApplication.mHashMap.get("isScPublish");
			TazuApplication.mHashMap.remove("isScPublish");
		}
		
		//先显示缓存的列表
		mInfoList = MainManager.instance().getLiveList(mUserID);
		mAdapter.setDataSource(mInfoList);
		
		// Without a type the screen loads lives, optionally for mUserID; with a type it searches
		// by the keyword stored under "id". If that key is absent mKeyword stays null and
		// searchByKeywords returns without requesting.
		if(mType == null){	//未指定类型时加载直播列表
			getLiveList();
			vTitle.setText("直播");
		}else{
			if(TazuApplication.mHashMap.containsKey("id")){
				mKeyword = (String)TazuApplication.mHashMap.get("id");
				TazuApplication.mHashMap.remove("id");
			}
			vTitle.setText("\""+mKeyword+"\"的直播");
			searchByKeywords();
		}
		// Picker mode overrides whichever title was set above.
		if(isScPublish){
			vTitle.setText("选择直播");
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
		vFilterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideFilterLayout();
			}
		});
		
		vList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions are offset by one against the list: position 1 is mInfoList index
				// 0. With 3 entries, position 4 gives 2 < 3 and the tap is ignored.
				if ((mInfoList == null) || (mInfoList.size()-1 < position - 1)) {
					return;
				}
				
				MobclickAgent.onEvent(getApplicationContext(),"LiveListClick");
				LivingInfo info = mInfoList.get(position - 1);
				
				if(info != null){
					Intent intent = new Intent(getApplicationContext(), LiveDetailActivity.class);
					intent.putExtra("liveInfo", info);
					intent.putExtra("isScPublish", isScPublish);
					startActivity(intent);
					// Picker mode is passed on for the first chosen live only; later taps open the
					// detail page normally.
					isScPublish = false;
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
				if (totalItemCount > 0) {
					Logger.d("ss", "onScroll: first:" + firstVisibleItem + " visibleCount:"
							+ visibleItemCount + " totalCount:" + totalItemCount);
					// Loads when the last visible row is within five of the end. For example first
					// 10, visible 6, total 20 gives 16 >= 15.
					if (((firstVisibleItem + visibleItemCount) >= (totalItemCount - 5))) {
						// mCurPage passes mTotalPage only after the last page succeeds: with 3
						// pages, success on page 3 sets mCurPage to 4 and 4 <= 3 stops further
						// loads.
						if(mCurPage <= mTotalPage){
							if(StringUtil.isEmpty(mType))
								getLiveList();
							else
								searchByKeywords();
						}
					}
				}
			}
		});
		
		vList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting to page 1 makes the next success replace mInfoList instead of
				// appending to it. A page still loading does not hold the refresh back; its answer
				// is dropped.
				mCurPage = 1;
				isLoading = false;
				if(StringUtil.isEmpty(mType))
					getLiveList();
				else
					searchByKeywords();
			}
		});
	}
	
	/**
	 * An image goes in as "scImagePath", a video as "videoPath" with a frame saved under IMG_PATH as
	 * its cover "imagePath"; LiveDetailActivity publishes them when opened in selection mode.
	 */
	private void putSharedMedia(Uri uri, String type){
		if(uri == null)
			return;
		// For a file URI the path is used directly; for a content URI it is replaced by the DATA
		// column when the query returns a row.
		String path = uri.getPath();
		if("content".equals(uri.getScheme())){
			Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if(cursor != null){
				if(cursor.moveToFirst())
					path = cursor.getString(0);
				cursor.close();
			}
		}
		// If no frame can be read from the video, nothing is stored and isScPublish is not set, so
		// the screen stays a normal list.
		if(type != null && type.startsWith("video/")){
			Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			if(frame == null)
				return;
			String imagePath = ConfigManager.IMG_PATH + "video_" + System.currentTimeMillis() + ".jpg";
			TazuPublicFunction.saveBitmapToLocal(frame, imagePath);
			TazuApplication.mHashMap.put("videoPath", path);
			TazuApplication.mHashMap.put("imagePath", imagePath);
		}else
			TazuApplication.mHashMap.put("scImagePath", path);
		TazuApplication.mHashMap.put("isScPublish", true);
	}
	
	private void showOrHideFilterLayout(){
		// The panel slides down from one own height above its place over 200 ms; hiding reverses
		// it. Any other visibility state is left untouched.
		if(vFilterLayout.getVisibility() == View.GONE){
			TranslateAnimation showaction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,-1.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
			showaction.setDuration(200);
			vFilterLayout.startAnimation(showaction);
			vFilterLayout.setVisibility(View.VISIBLE);
		}else if(vFilterLayout.getVisibility() == View.VISIBLE){
			TranslateAnimation hideaction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,-1.0f);
			hideaction.setDuration(200);
			vFilterLayout.startAnimation(hideaction);
			vFilterLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 加载直播列表
	 */
	private void getLiveList(){
		if(isLoading)	
			return;
		
		List<String> list = null;
		// The city filter is a one-element list only when a city with a non-empty name was chosen;
		// otherwise null goes to the request.
		if(mCityInfo != null){
			String cityName = mCityInfo.getCityName();
			if(!StringUtil.isEmpty(cityName)){
				list = new ArrayList<String>();
				list.add(cityName);
			}
		}
		// The page is captured so the callback can tell whether its answer is still the expected
		// one after a refresh reset mCurPage.
		final int page = mCurPage;
		MainManager.instance().getLiveList(list, mUserID, page, new ContentListener<ResultInfo<LivingInfo>>(){
			
			private ProgressDialog mProgressDialog = null;
			@Override
			public void onSuccess(ResultInfo<LivingInfo> result) {
				// The answer to a page no longer expected (a refresh started since) is dropped.
				if(page != mCurPage)
					return;
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				vList.onRefreshComplete();
				isLoading = false;
				if(result != null){
					mTotalPage = result.getTotalPage();
					// Page 1 replaces the list, which may make it null; later pages append to it.
					// A null page is skipped.
					if(mCurPage == 1)
						mInfoList = result.getInfoList();
					else{
						if(mInfoList == null)
							mInfoList = new ArrayList<LivingInfo>();
						if(result.getInfoList() != null)
							mInfoList.addAll(result.getInfoList());
					}
					
					// The combined list is stored for mUserID, which is what init shows first on
					// the next opening.
					MainManager.instance().savetLiveList(mUserID,mInfoList);
					if(mInfoList != null && mInfoList.size() > 0){
						setBlakLayoutStatus(0);
						mAdapter.setDataSource(mInfoList);
					}else{
						setBlakLayoutStatus(3);
					}
				}
				// Runs even when result is null, so a null answer still advances to the next page.
				mCurPage++;
			}
			
			@Override
			public void onError(String responseCode, String msg) {
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				vList.onRefreshComplete();
				isLoading = false;
				UIUtil.showShortMessage(msg);
			}
			
			@Override
			public void onPreExecute() {
				isLoading = true;
				// The blocking dialog appears only for a first page with nothing on screen; a
				// cached list suppresses it.
				if(mCurPage == 1 && (mInfoList == null || mInfoList.size() == 0)){
					mProgressDialog = UIUtil.getLoadingDialog(LiveListActivity.this, getResources().getString(R.string.loading));
					mProgressDialog.show();
				}
			}
			
			@Override
			public void onNetWorkError() {
				// With nothing shown, the blank layout offers a retry; otherwise the current rows
				// stay and a message is shown.
				if(mInfoList == null || mInfoList.size() == 0){
					setBlakLayoutStatus(1);
				}else
					UIUtil.showNetErrorMessage();
				super.onNetWorkError();
			}
		});
	}
	
	private void searchByKeywords(){
		if(StringUtil.isEmpty(mKeyword) || isLoading)
			return;
		
		// Mirrors getLiveList, but without a city filter, and the results are not stored with
		// MainManager.
		final int page = mCurPage;
		MainManager.instance().search(mType, mKeyword, page, new ContentListener<SearchResultInfo>(){
			
			private ProgressDialog mProgressDialog = null;
			
			@Override
			public void onSuccess(SearchResultInfo result) {
				if(page != mCurPage)
					return;
				vList.onRefreshComplete();
				isLoading = false;
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				
				if(result != null){
					List<LivingInfo> liveInfoList = result.getLiveList();
					mTotalPage = result.getTotalPage();
					if(mCurPage == 1)
						mInfoList = liveInfoList;
					else{
						if(mInfoList == null)
							mInfoList = new ArrayList<LivingInfo>();
						if(liveInfoList != null)
							mInfoList.addAll(liveInfoList);
					}
					if(mInfoList != null && mInfoList.size() > 0){
						setBlakLayoutStatus(0);
						mAdapter.setDataSource(mInfoList);
					}else{
						setBlakLayoutStatus(3);
					}
				}
				mCurPage++;
			}
			
			@Override
			public void onError(String responseCode, String msg) {
				vList.onRefreshComplete();
				isLoading = false;
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onPreExecute() {
				isLoading = true;
				if(mCurPage == 1 && (mInfoList == null || mInfoList.size() == 0)){
					mProgressDialog = UIUtil.getLoadingDialog(LiveListActivity.this, getResources().getString(R.string.loading));
					mProgressDialog.show();
				}
			}
			
			@Override
			public void onNetWorkError() {
				if(mInfoList == null || mInfoList.size() == 0){
					setBlakLayoutStatus(1);
				}else
					UIUtil.showNetErrorMessage();
				super.onNetWorkError();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open filter panel; only a second press leaves the screen.
		if(vFilterLayout.getVisibility() == View.VISIBLE)
			showOrHideFilterLayout();
		else
			super.onBackPressed();
	}
	
	/**
	 * Status codes used here: 0 hides the blank layout, 1 shows a network error with a retry
	 * button, 2 shows an image without a button, and 3 shows an empty list.
	 */
	private void setBlakLayoutStatus(int status){
		ImageView blankImage = (ImageView) vBlankLayout.findViewById(R.id.image_blank);
		TextView tryRefresh = (TextView) vBlankLayout.findViewById(R.id.tryrefreshbtn);
		switch(status){
			// 正常
			case 0:
				vBlankLayout.setVisibility(View.GONE);
				break;
			//断网
			case 1:
				vBlankLayout.setVisibility(View.VISIBLE);
				blankImage.setBackgroundResource(R.drawable.share_unlink);
				tryRefresh.setVisibility(View.VISIBLE);
				tryRefresh.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Retry restarts at page 1 so the answer replaces the list instead of
						// appending.
						mCurPage = 1;
						if(StringUtil.isEmpty(mType))
							getLiveList();
						else
							searchByKeywords();
					}
				});
				break;
			case 2:
				vBlankLayout.setVisibility(View.VISIBLE);
				blankImage.setBackgroundResource(R.drawable.icon_more);
				tryRefresh.setVisibility(View.GONE);
				break;
				
			case 3:	//没数据；是自己的列表时显示"随便看看"
				vBlankLayout.setVisibility(View.VISIBLE);
				blankImage.setBackgroundResource(R.drawable.data_null);
				String loginUserID = ConfigManager.getUserID();
				// An empty list that belongs to the logged-in user offers a button that opens a
				// new LiveListActivity. With no UserID or type in the map, that screen loads the
				// general list.
				if(!StringUtil.isEmpty(mUserID) && mUserID.equals(loginUserID)){
					blankImage.setBackgroundResource(R.drawable.live_null);
					tryRefresh.setText("随便看看");
					tryRefresh.setVisibility(View.VISIBLE);
					tryRefresh.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),LiveListActivity.class);
							startActivity(intent);
						}
					});
				}else
					tryRefresh.setVisibility(View.GONE);
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		switch(resultCode){
			case Activity.RESULT_OK:
				switch(requestCode){
					// Request 0 returns a city through the "SelectCity" key. A new city restarts
					// at page 1 and always goes through getLiveList, whatever mType is.
					case 0:
						if(TazuApplication.mHashMap.containsKey("SelectCity")){
							CityInfo cityInfo = (CityInfo)TazuApplication.mHashMap.get("SelectCity");
							TazuApplication.mHashMap.remove("SelectCity");
							if(cityInfo != null){
								mCityInfo = cityInfo;
								mCurPage = 1;
								getLiveList();
							}
						}
						break;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Row binding depends on the outer mUserID. The general list uses a full-width image row of
	 * fixed aspect, and a user's list uses the other item layout.
	 */
	public class LivingListAdapter extends EfficientAdapter<LivingInfo> {
		
		private int mImgHeight = 0;
		
		public LivingListAdapter(Context context, List<LivingInfo> data) {
			super(context, data);
			// Row height keeps a 1080:720 ratio to screen width. Multiplying first keeps integer
			// precision: a 720 px screen gives 720*720/1080 = 480.
			mImgHeight = TazuApplication.SCREEN_W * 720/1080;
		}

		@Override
		protected int getItemLayout() {
			return StringUtil.isEmpty(mUserID) ? R.layout.item_live_list : R.layout.item_mylive_list;
		}

		@Override
		protected void initView(View v) {
			// A recycled view already carries its holder, so the findViewById lookups run once per
			// created row.
			if (v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				holder.vContentLayout = (RelativeLayout) v.findViewById(R.id.live_item_content);
				holder.vTag = (TextView) v.findViewById(R.id.live_tag);
				holder.vImg = (ImageView) v.findViewById(R.id.item_live_img);
				holder.vTravelName = (TextView)v.findViewById(R.id.live_name);
				holder.vLikeCount = (TextView)v.findViewById(R.id.liveing_like);
				holder.vCommentCount = (TextView)v.findViewById(R.id.comment_count);
				holder.vHitsCount = (TextView)v.findViewById(R.id.record_count);
				holder.vUpdateTime = (TextView)v.findViewById(R.id.update_time);
				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(View view, LivingInfo info, int pos) {
			
			ViewHolder holder = (ViewHolder) view.getTag();
			
			// Only the general-list layout gets the computed height; the user layout keeps its own
			// sizing.
			if(StringUtil.isEmpty(mUserID)){
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.vContentLayout.getLayoutParams();
				lp.height = mImgHeight;
				holder.vContentLayout.setLayoutParams(lp);
			}
			
			String bgImgUrl;
			// The general list asks ImageUrlUtil for a 720-wide background image, and a user's
			// list uses the live image URL instead.
			if(StringUtil.isEmpty(mUserID))	//直播列表用720宽的图
				bgImgUrl = ImageUrlUtil.getUserBgImage_720(info.getLiveImg(), 1);
			else //用户列表
				bgImgUrl = ImageUrlUtil.getLiveImageUrl(info.getLiveImg(), 0);
			SelvetraImageLoader.getInstance().displayImage(bgImgUrl,holder.vImg);
			
			holder.vTravelName.setText(info.getTravelName());
			if(holder.vTag != null)
				holder.vTag.setVisibility(View.GONE);
			
			// Empty counts are shown as "0" rather than blank text.
			if(StringUtil.isEmpty(info.getLikeCount()))
				holder.vLikeCount.setText("0");
			else
				holder.vLikeCount.setText(info.getLikeCount());
			
			if(StringUtil.isEmpty(info.getCommentCount()))
				holder.vCommentCount.setText("0");
			else
				holder.vCommentCount.setText(info.getCommentCount());
			
			if(StringUtil.isEmpty(info.getHitsCount()))
				holder.vHitsCount.setText("0");
			else
				holder.vHitsCount.setText(info.getHitsCount());
			
			// The timestamp is in seconds.
			holder.vUpdateTime.setText(TazuPublicFunction.getTimeByMillis("yyyy-MM-dd HH:mm:ss", info.getLastUpdateTime()*1000L));
		}
		
		/**
		 * Holds one row's views, stored as the view tag by initView and read back by bindView.
		 */
		private class ViewHolder {
			private RelativeLayout vContentLayout;
			private TextView vTag;
			private ImageView vImg;
			private TextView vTravelName;
			private TextView vLikeCount;
			private TextView vCommentCount;
			private TextView vHitsCount;
			private TextView vUpdateTime;
		}
	}
}
