/*
 * Shows the live feed of one event: a header with the cover image, event name and captain, a list
 * of posts with day labels, likes and comments, and a keyboard bar for posting text, photos or a
 * video. The feed is first shown from a local cache keyed by travel ID plus SKU, then replaced by
 * the server's first page. Scrolling to the top prepends older pages, and polling broadcasts
 * append posts newer than mLastLiveID. A new post appears at once under a temp ID and sits in a
 * publishing list while its media upload; then its ID is swapped for the server's, or it is marked
 * failed.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.ConnectionChangeReceiver;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.PublishManager;
import cn.pelbeno.sahuan.model.CommentInfo;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.model.LiveDetailItemInfo;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.UploadFile;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ExpressionUtil;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.PollingService;
import cn.pelbeno.sahuan.util.PollingUtil;
import cn.pelbeno.sahuan.util.ShareUtil;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.MyClickSpan;
import cn.pelbeno.sahuan.widget.OnTextViewClickListener;
import cn.pelbeno.sahuan.widget.SpanTextView;
import cn.pelbeno.sahuan.widget.TazuGridPhotoShowView;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.FileUtil;
import cn.yohoutils.Logger;
import cn.yohoutils.SafetyUtil;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import com.keyboard.XhsEmoticonsKeyBoardBar;
import com.keyboard.utils.EmoticonsRexgexUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动详情ACTIVITY
 */
public class LiveDetailActivity extends BaseActivity{
	/**
	 * The header view from findViews sits at list position 0, so list positions are one more than
	 * indexes into mInfoList.
	 */
	private ListView vList = null;
	/**
	 * Holds the photo, video and camera buttons. init, onActivityResult and initView switch
	 * between this and vSelectedPhotos so that one of the two is visible.
	 */
	private LinearLayout vMediaTypeSelectLayout;
	/**
	 * Holds the photos picked for the next post. OnSendBtnClick reads its source, and initView
	 * clears it once a post has started.
	 */
	private TazuGridPhotoShowView vSelectedPhotos = null;
	private XhsEmoticonsKeyBoardBar vKvBar = null;
	private ImageButton vBack, vPerson, vShare, vSelectPhoto, vSelectVideo, vTakePhoto;
    private RelativeLayout vHeaderView = null;
	private TextView vHeaderText = null;
	private RelativeLayout vTravelLayout = null;
	private ImageView vTravelImage = null;
	private TextView vTravelName = null;
	private ImageView vCaptainHeadView = null;
	private TextView vCaptainName = null;
	private ImageView vBgChange = null;
	/**
	 * Its setDataSource override recomputes the day labels before the list is redrawn.
	 */
	private LivingListAdapter mAdapter = null;
	/**
	 * Ordered oldest first, newest last. Index 0 is the cursor for loading older pages and the
	 * last item feeds mLastLiveID for polling. The same list is saved to the cache and handed to
	 * PicShowActivity.
	 */
	private List<LiveDetailItemInfo> mInfoList = null;
	private LivingInfo mLiveInfo = null;
	/**
	 * Set from each response's totalPage. Once mCurPage reaches it, the header switches from the
	 * loading text to the event layout.
	 */
	private int mTotalPage = 1;
	/**
	 * The page the next getLiveInfo call will load. Page 1 replaces the list, and later pages are
	 * prepended; it is incremented after each successful load.
	 */
	private int mCurPage = 1;
	/**
	 * Set in onPreExecute and cleared on success or error. Both getLiveInfo and getLiveListByPoll
	 * check it, so a page load and a poll never run at once.
	 */
	private boolean mIsLoading = false;
	/**
	 * ID of the newest item in mInfoList, sent by getLiveListByPoll so the server returns only
	 * later posts.
	 */
	private String mLastLiveID;
	private final int POLL_SECONDS = 10;
	private View vMediaOp;
	/**
	 * Kept by onScroll: true while the last row is visible, so a poll auto-scrolls only a reader
	 * who is already at the bottom.
	 */
	private boolean mIsEnd = true;
	/**
	 * Link handed to ShareUtil. Page 1 sets it from shareLink, and a successful publish replaces
	 * it with the result's message.
	 */
	private String mShareUrl;
	/**
	 * Read from the intent. While true, media handed over in onResume waits for the first page
	 * load to publish it; publishStart resets it to false.
	 */
	private boolean isScPublish = false;

	/**
	 * Registered in init and unregistered in onDestroy.
	 */
	private PollReceiver mReceiver;
	/**
	 * Posts still being sent, saved under the same travel ID plus SKU key through
	 * PublishManager.saveLivePublishing.
	 */
	private List<LiveDetailItemInfo> mPublishList = null;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private final static int REQUEST_PHOTO_SELECT = 0;
	private final static int REQUEST_VIDEO_SELECT = 1;
	private final static int REQUEST_COMMENT = 2;
	private final static int REQUEST_COVER_SELECT = 3;
	private final static int REQUEST_PHOTO_CROP = 4;

	/**
	 * Local posts get IDs built from this prefix. The adapter treats any ID containing it as still
	 * sending and hides delete, like and comment for that row.
	 */
	private final String TEMP_ID_PREFIX = "temp";

	/**
	 * The post whose comment screen is open, so REQUEST_COMMENT knows which item gets the returned
	 * comment list.
	 */
	private LiveDetailItemInfo mCurItemInfo;

    /**
     * Video path, cover path and photo handed over from another screen through mHashMap in
     * onResume. They are cleared once they are published.
     */
    private String mVideoPath = null;
    private String mVideoImage = null;
    private List<String> mPhotos = null;
    
    /**
     * Local file of the cover image loaded by DownLoadImage, passed to the share dialog as its
     * image.
     */
    private String mPath;

	/**
	 * Callbacks for a Tencent UI request. An error shows the error message, and a cancel shows a
	 * short notice.
	 */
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
	
	public LiveDetailActivity() {
		super(R.layout.activity_live_detail);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vPerson = (ImageButton) findViewById(R.id.title_person);
		vShare = (ImageButton) findViewById(R.id.title_share);
		vList = (ListView) findViewById(R.id.live_detail_list);
		vKvBar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
		// The media option panel is inflated here but shown inside the keyboard bar, where init
		// adds it.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vMediaOp = inflater.inflate(R.layout.view_oplayout, null);
		vMediaTypeSelectLayout = (LinearLayout) vMediaOp.findViewById(R.id.mediaSelectLayout);
		vSelectPhoto = (ImageButton) vMediaOp.findViewById(R.id.selectPhoto);
		vSelectVideo = (ImageButton) vMediaOp.findViewById(R.id.selectVideo);
		vTakePhoto = (ImageButton) vMediaOp.findViewById(R.id.takePhoto);
		vSelectedPhotos = (TazuGridPhotoShowView) vMediaOp.findViewById(R.id.selected_photos);
		// Header with the cover, event name and captain. It scrolls with the list as its first
		// row.
		vHeaderView = (RelativeLayout) inflater.inflate(R.layout.view_livedetal_headview, null);
		vBgChange = (ImageView) vHeaderView.findViewById(R.id.bg_change);
		vHeaderText = (TextView) vHeaderView.findViewById(R.id.header_text);
		vTravelLayout = (RelativeLayout) vHeaderView.findViewById(R.id.header_travel_layout);
		vTravelImage = (ImageView) vTravelLayout.findViewById(R.id.travelImg);
		vTravelName = (TextView) vTravelLayout.findViewById(R.id.travel_name);		
		vCaptainHeadView = (ImageView) vTravelLayout.findViewById(R.id.headpic);
		vCaptainName = (TextView) vTravelLayout.findViewById(R.id.nickname);
		vList.addHeaderView(vHeaderView);
	}

	@Override
	protected void init() {
		mCanFinsh = false;
		mReceiver = new PollReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.pelbeno.service.PollingRecive");
		registerReceiver(mReceiver, filter);
		
		// Polls every POLL_SECONDS (10) seconds. Each broadcast with this action triggers
		// getLiveListByPoll through mReceiver. onDestroy unregisters the receiver and stops the
		// service, so the two must stay paired.
		PollingUtil.startPollingService(this, POLL_SECONDS, PollingService.class, "cn.pelbeno.service.PollingService");
		
		// The emoticon builder gives the bar its expression panels, and vMediaOp becomes an extra
		// panel in it.
		vKvBar.setBuilder(ExpressionUtil.getBuilder(this));
		vKvBar.add(vMediaOp);
		
		vSelectedPhotos.setShowMode(1);
		
		// The LivingInfo extra gives the IDs this screen needs. Without it, getLiveInfo finishes
		// the activity.
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("liveInfo")) {
			mLiveInfo = (LivingInfo) intent.getSerializableExtra("liveInfo");
		}
		
		if (intent != null && intent.hasExtra("isScPublish")) {
			isScPublish = intent.getBooleanExtra("isScPublish", false);
		}
		
		// Starts a background load of the cover into a local file for sharing; mIsImageLoading
		// prevents a second task while one is running.
		if (mLiveInfo != null) {
			String url = ImageUrlUtil.getTravelImageUrl(mLiveInfo.getLiveImg(), 0);
			if(!mIsImageLoading){
				new DownLoadImage().execute(url);
			}
			// The intent's canPublish value shows or hides the input bar until the first page
			// response overrides it.
			if (mLiveInfo.isCanPublish()) {
				vKvBar.setChatLayoutStaus(View.VISIBLE);
			} else {
				vKvBar.setChatLayoutStaus(View.GONE);
			}
			// The cached feed is shown at once, before the network result arrives; the key is
			// travel ID and SKU concatenated.
			mInfoList = PublishManager.instance().getLiveDetail(mLiveInfo.getTravelID()+mLiveInfo.getSku());
		}
		// In normal transcript mode the list follows new items to the bottom only when its last
		// row is already visible.
		vList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mAdapter = new LivingListAdapter(getApplicationContext(), null);
		vList.setAdapter(mAdapter);
		// The adapter is built empty and then given the cached list, which may be null when
		// nothing was cached.
		mAdapter.setDataSource(mInfoList);
		// isInit true sends no lastLiveID, so the server returns the newest page.
		getLiveInfo(true);
		// Jumps to the last row so the newest cached post is visible.
		vList.setSelection(vList.getCount() - 1);
		
		// Gives the cover a 640:400 shape; the multiply comes first so integer division loses
		// little. A 1080-pixel-wide screen gives 1080*400/640 = 675.
		int imgHeight = TazuApplication.SCREEN_W*400/640;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)vTravelImage.getLayoutParams();
		lp.height = imgHeight;
		vTravelImage.setLayoutParams(lp);
	}

	/**
	 * True while a DownLoadImage task is running.
	 */
	private boolean mIsImageLoading = false;
	/**
	 * Loads one page of the feed. isInit true asks for the newest page with no cursor. Otherwise
	 * the ID of the oldest loaded post, mInfoList.get(0), is the cursor for older posts. Does
	 * nothing while another load is running.
	 */
	private void getLiveInfo(final boolean isInit) {
		if (!mIsLoading) {
			if (mLiveInfo == null) {
				finish();
			} else {
				String liveID = mLiveInfo.getLiveID();
				String travelID = mLiveInfo.getTravelID();
				String sku = mLiveInfo.getSku();
				String lastLiveID = null;
				// The cursor is sent only for older pages; the first load has none, so it gets the
				// newest page again.
				if (mInfoList != null && mInfoList.size() > 0 && !isInit) {
					LiveDetailItemInfo info = mInfoList.get(0);
					if (info != null) {
						lastLiveID = info.getLiveID();
					}
				}
				// The fifth argument is null here; getLiveListByPoll passes "new" in that place
				// with the newest ID, to fetch posts after it.
				PublishManager.instance().getLiveDetail(liveID, travelID, sku, lastLiveID, null, new ContentListener<JSONObject>() {
					// The dialog is created only for page 1 in onPreExecute, so older pages load
					// without blocking the screen.
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onSuccess(JSONObject result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						mIsLoading = false;
						List<LiveDetailItemInfo> infoList = null;
						if (result != null) {
							mTotalPage = result.optInt("totalPage");
							// mCurPage is still the page just loaded, since it is incremented at
							// the end of this method; 1 means a fresh load.
							if (mCurPage == 1) {
								JSONObject liveInfo = result.optJSONObject("activity");
								// The activity object refreshes the header's IDs, cover and name.
								// The top-level live_info_id just below is applied after it and
								// takes precedence.
								if(liveInfo!=null){
		                            mLiveInfo.setLiveID(liveInfo.optString("live_info_id"));
		                            mLiveInfo.setTravelID(liveInfo.optString("activity_id"));
		                            mLiveInfo.setSku(liveInfo.optString("sku"));
		                            mLiveInfo.setLiveImg(liveInfo.optString("image"));
		                            mLiveInfo.setTravelName(liveInfo.optString("name"));
		                            
		                            String imgUrl = ImageUrlUtil.getUserBgImage_600(mLiveInfo.getLiveImg(), 1);
		                            SelvetraImageLoader.getInstance().displayImage(imgUrl, vTravelImage);
		    						vTravelName.setText(mLiveInfo.getTravelName());
								}
								mLiveInfo.setLiveID(result.optString("live_info_id"));
								
								// Only a flag of exactly 1 enables posting; a missing field reads
								// as 0 and hides the input bar.
								int canPublishFlag = result.optInt("canPublish");
								boolean canPublish = false;
								if (canPublishFlag == 1) {
									canPublish = true;
									vKvBar.setChatLayoutStaus(View.VISIBLE);
								} else {
									canPublish = false;
									vKvBar.setChatLayoutStaus(View.GONE);
								}
								mLiveInfo.setCanPublish(canPublish);
								
								// Marks the people button when users are waiting. Its click
								// handler restores the normal icon.
								int applyCount = result.optInt("applyUser");
								if (applyCount > 0) {
									vPerson.setImageResource(R.drawable.group_whote_on);
								}
								
								// calcDayFlag measures post times from this base time to number
								// the days of the event.
								mLiveInfo.setBaseTime(result.optLong("base_time"));
								mShareUrl = result.optString("shareLink");
								
								// Compared with the signed-in user: only the captain sees the
								// background change hint, and only the captain's tap on the cover
								// opens the picker.
								JSONObject captainInfo = result.optJSONObject("captain");
								final User captain = new User(captainInfo);
								if(captain!=null && captain.equals(ConfigManager.getUser())){
									vBgChange.setVisibility(View.VISIBLE);
								}else{
									vBgChange.setVisibility(View.GONE);
								}
								mLiveInfo.setCaptain(captain);
								
								// Loads the round avatar at 60dp.
								SelvetraImageLoader.getInstance().displayImage(ImageUrlUtil.getHeadImageUrl(captain.getAvatar()), vCaptainHeadView, true, SystemUtil.dip2px(getApplicationContext(), 60f));
								vCaptainName.setText(captain.getNickname());
								
								vCaptainHeadView.setOnClickListener(new View.OnClickListener() {
									
									
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getApplicationContext(),UserPageActivity.class);
										intent.putExtra("UserID", captain.getId());
										startActivity(intent);
										MobclickAgent.onEvent(getApplicationContext(), "LiveDetailCaptain");
									}
								});
								
								// A non-empty first page replaces the whole list. An empty one
								// leaves the cached list shown.
								JSONArray list = result.optJSONArray("list");
								if (list != null && list.length() > 0) {
									if (mInfoList == null) {
										mInfoList = new ArrayList<LiveDetailItemInfo>();
									}
									
									mInfoList.clear();
									for (int i = 0; i < list.length(); i++) {
										JSONObject jo = list.optJSONObject(i);
										if (jo != null) {
											LiveDetailItemInfo info = new LiveDetailItemInfo(jo);
											if (info != null) {
												mInfoList.add(info);
											}
										}
									}
								}
							} else {
								// Older pages are parsed into their own list so they can go before
								// the current items and their count can keep the scroll position.
								JSONArray list = result.optJSONArray("list");
								if (list != null && list.length() > 0) {
									infoList = new ArrayList<LiveDetailItemInfo>();
									for (int i = 0; i < list.length(); i++) {
										JSONObject jo = list.optJSONObject(i);
										if (jo != null) {
											LiveDetailItemInfo info = new LiveDetailItemInfo(jo);
											if (info != null) {
												infoList.add(info);
											}
										}
									}
									
									if (mInfoList == null) {
										mInfoList = new ArrayList<LiveDetailItemInfo>();
									}
									// Prepending keeps the list oldest first: the older page lands
									// at index 0.
									mInfoList.addAll(0, infoList);
								}
							}
						}
						// The cache is rewritten after every load, so the next launch starts from
						// what was shown.
						PublishManager.instance().saveLiveDetail(mLiveInfo.getTravelID()+mLiveInfo.getSku(), mInfoList);
						// Keeps the polling cursor on the newest post.
						if(mInfoList!=null && mInfoList.size()>0){
							LiveDetailItemInfo itemInfo = mInfoList.get(mInfoList.size() - 1);
							if (itemInfo != null) {
								mLastLiveID = itemInfo.getLiveID();
							}
						}
						mAdapter.setDataSource(mInfoList);
						// After a first page the list jumps to the newest post. Media waiting for
						// this load (isScPublish) are published only now, so the placeholder goes
						// after the server's posts.
						if (mCurPage == 1) {
							vList.setSelection(vList.getCount() - 1);
							List<String> photos = null;
							String videoPath = null;
							String videoImage = null;
							// Media are copied into locals and the fields cleared before
							// publishing, so onResume cannot publish them again.
							if (mPhotos != null && mPhotos.size() > 0) {
								photos = new ArrayList<String>(mPhotos);
                            	mPhotos.clear();
                            	mPhotos = null;
							}
							if(!StringUtil.isEmpty(mVideoPath) && !StringUtil.isEmpty(mVideoImage)){
								videoPath = new String(mVideoPath);
								videoImage = new String(mVideoImage);
								mVideoPath = null;
                   			 	mVideoImage = null;
							}
							// Needs either a complete video pair or at least one photo, and
							// isScPublish still set.
							if (((!StringUtil.isEmpty(videoPath) && !StringUtil.isEmpty(videoImage)) || (photos != null && photos.size() > 0)) && isScPublish) {
                           	 publishStart(null, photos, videoPath, videoImage);
                       		}
						} else if (infoList != null) {
							// Keeps the reader on the post they were viewing. It was at list
							// position 1 and is now at infoList.size()+1, counting the header row;
							// for 20 new items that is position 21, placed below the header's
							// height.
							vList.setSelectionFromTop(infoList.size()+1, vHeaderView.getHeight());
						}
						// All pages are in, so the event layout replaces the loading text in the
						// header.
						if (mCurPage >= mTotalPage) {
							vTravelLayout.setVisibility(View.VISIBLE);
							vHeaderText.setVisibility(View.GONE);
						}
						mCurPage++;
					}

					@Override
					public void onError(String code, String msg) {
						// mIsLoading is cleared so the next scroll to the top or the next poll can
						// try again; mCurPage stays the same, so the same page is asked for.
						mIsLoading = false;
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						UIUtil.showShortMessage(msg);
					}

					// Runs before the request. Setting mIsLoading here blocks a poll that arrives
					// while this page is loading.
					@Override
					public void onPreExecute() {
						mIsLoading = true;
						if (mCurPage == 1) {
							mProgressDialog = UIUtil.getLoadingDialog(LiveDetailActivity.this, getResources().getString(R.string.loading));
							mProgressDialog.show();
						}
					}
				});
			}
		}
	}

	/**
	 * Sets a day label on the first post of each event day. The label is "第N天" plus the date, or
	 * "活动准备中" for posts at or before base_time; other posts keep their label as it was. Times are
	 * in seconds.
	 */
	private void calcDayFlag(List<LiveDetailItemInfo> dataList) {
		if (dataList != null) {
			for (int i = 0; i < dataList.size(); i++) {
				LiveDetailItemInfo info = dataList.get(i);
				long publishTime = info.getPublishTime();
				long baseTime = mLiveInfo.getBaseTime();
				long intervalTime = publishTime - baseTime;
				String day = null;
				if (intervalTime > 0) {
					// Day N covers seconds after base_time in (86400*(N-1), 86400*N]. An interval
					// of 1 gives (0/86400)+1 = 1, 86400 gives 1, and 86401 gives 2.
					int dayIndex = (int) ((intervalTime - 1) / (24 * 60 * 60) + 1);
					day = "第" + dayIndex + "天  " + TazuPublicFunction.getTimeByMillis("MM月dd日", publishTime * 1000L);
				} else {
					day = "活动准备中";
				}
				// The first item is labelled only once all pages are loaded; before that an older
				// post above it may share its day.
				if (i == 0) {
					if (mCurPage >= mTotalPage) {
						info.setDay(day);
					}
				} else {
					int oldIndex = i - 1;
					LiveDetailItemInfo oldInfo = dataList.get(oldIndex);
					long oldPublishTime = oldInfo.getPublishTime();
					long oldIntervalTime = oldPublishTime - baseTime;
					String oldDay = null;
					if (oldIntervalTime > 0) {
						int dayIndex = (int) ((oldIntervalTime - 1) / (24 * 60 * 60) + 1);
						oldDay = "第" + dayIndex + "天  " + TazuPublicFunction.getTimeByMillis("MM月dd日", oldPublishTime * 1000L);
					} else {
						oldDay = "活动准备中";
					}
					// A post gets a label only when its day text differs from the post before it,
					// so one day's posts show a single header.
					if (oldDay != null && !oldDay.equals(day)) {
						info.setDay(day);
					}
				}
			}
		}
	}

    @Override
	protected void setListeners() {
		// Sets listeners on the title buttons, keyboard bar, media buttons, selected photo grid,
		// cover image and list scroll.
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), LivePersonListActivity.class);
				// Arguments go to LivePersonListActivity through the shared map, and isCaptain is
				// added only for the captain.
				TazuApplication.mHashMap.put("liveInfo", mLiveInfo);
				TazuApplication.mHashMap.put("type", LivePersonListActivity.TYPE_LIVE_JOIN);
				if(mLiveInfo.getCaptain() != null && mLiveInfo.getCaptain().equals(ConfigManager.getUser())){
					TazuApplication.mHashMap.put("isCaptain", true);
				}
				startActivity(intent);
				// Clears the waiting-users mark set when applyUser was above 0.
				vPerson.setImageResource(R.drawable.selector_live_person);
				MobclickAgent.onEvent(getApplicationContext(), "LiveDetailPersonClick");
			}
		});
		
		vShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareUtil shareUtil = new ShareUtil(LiveDetailActivity.this);
				String url = ImageUrlUtil.getTravelImageUrl(mLiveInfo.getLiveImg(), 0);
				// The share text wraps the event name in quotes. mPath is the local cover from
				// DownLoadImage, and url the cover's remote address.
				String shareStr = "\"" + mLiveInfo.getTravelName() + "\"活动正在直播,赶紧来看看吧";
				shareUtil.showShareDialog(LiveDetailActivity.this, shareStr, shareStr, mShareUrl, mPath, url);
				MobclickAgent.onEvent(getApplicationContext(), "LiveDetailShareClick");
			}
		});

		vKvBar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
			@Override
			public void OnVideoBtnClick() {
				//do nothing
			}

			@Override
			public void OnSendBtnClick(String msg) {
				// The typed text and the selected photos are published together; a send with
				// neither does nothing.
				List<String> photos = (List<String>) vSelectedPhotos.getSource();
                if (!StringUtil.isEmpty(msg) || (photos != null && photos.size() != 0)) {
                	publishStart(msg, photos, null, null);
                }
			}

			@Override
			public void OnMultimediaBtnClick() {// do nothing
			}

			@Override
			public void OnKeyBoardStateChange(int state, int height) {// do nothing
			}
		});

		vSelectPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PhotoSelectActivity.class);
				startActivityForResult(intent, REQUEST_PHOTO_SELECT);
				MobclickAgent.onEvent(getApplicationContext(), "LiveDetailAlbum");
			}
		});
		
		// The captain gets a single-photo picker to change the cover, which leads to the crop and
		// upload chain in onActivityResult. Anyone else opens the event's detail screen.
		vTravelImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mLiveInfo.getCaptain()!=null && mLiveInfo.getCaptain().equals(ConfigManager.getUser())){
					Intent intent = new Intent(getApplicationContext(), PhotoSelectActivity.class);
					TazuApplication.mHashMap.put("selectSingle", true);
					startActivityForResult(intent, REQUEST_COVER_SELECT);
					MobclickAgent.onEvent(getApplicationContext(), "LiveDetailChangeCover");
				}else{
					Intent intent = new Intent(getApplicationContext(), TravelDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("travelID", mLiveInfo.getTravelID());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		vTakePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PhotoSelectActivity.class);
				// photoMode tells the picker to open the camera path. The result comes back as
				// REQUEST_PHOTO_SELECT, like an album pick.
				TazuApplication.mHashMap.put("photoMode", true);
				startActivityForResult(intent, REQUEST_PHOTO_SELECT);
				MobclickAgent.onEvent(getApplicationContext(), "LiveDetailPhoto");
			}
		});

		vSelectedPhotos.setItemOnClickListener(new TazuGridPhotoShowView.GridPhotoShowItemClickListener() {
			@Override
			public void moreClick(List<String> dataList, int pos) {
				Intent intent = new Intent(getApplicationContext(), PhotoSelectActivity.class);
				// Hands the current selection to the picker so it opens with these photos already
				// chosen.
				TazuApplication.mHashMap.put("SelectPhotos", dataList);
				startActivityForResult(intent, REQUEST_PHOTO_SELECT);
			}

			@Override
			public void itemClick(List<String> dataList, int pos) {
				Intent intent = new Intent(getApplicationContext(), PicShowActivity.class);
				TazuApplication.mHashMap.put("list", dataList);
				TazuApplication.mHashMap.put("index", pos);
				startActivity(intent);
			}

			@Override
			public void delClick(List<String> dataList, int pos) {
				// When the last selected photo is deleted, the media buttons come back in place of
				// the empty grid.
				if(dataList == null || dataList.size() == 0){
					vMediaTypeSelectLayout.setVisibility(View.VISIBLE);
					vSelectedPhotos.setVisibility(View.GONE);
				}
			}

			@Override
			public void videoPlayClick(String videourl) {
			}
		});

		vList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// A touch scroll closes the emoticon or media panel so the list gets the room.
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					vKvBar.hideAutoView();
					break;
				default:
					break;
				}

				// Reaching the top and stopping loads the next older page while pages remain;
				// getLiveInfo ignores the request if a load is already running.
				if (mCurPage <= mTotalPage) {
					if (view.getFirstVisiblePosition() == 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						vHeaderText.setVisibility(View.VISIBLE);
						getLiveInfo(false);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row is visible when the visible range reaches totalItemCount, which
				// includes the header row.
				if (totalItemCount > 0) {
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						mIsEnd = true;
					} else {
						mIsEnd = false;
					}
				}
			}
		});
	}
	
	/**
	 * Steps must run in this order: addNewInfo puts the placeholder on screen and in the
	 * publishing list; send uploads and posts it; initView resets the input bar; then isScPublish
	 * is cleared so onResume publishes later media directly.
	 */
	private void publishStart(String content, List<String> photos, String videoPath, String videoImage){
		LiveDetailItemInfo info = addNewInfo(content, photos, videoPath, videoImage);
		send(info);
		initView();
		isScPublish = false;
	}
	
	/**
	 * Builds a local post from the signed-in user, the current place name and the given content.
	 * It appends the post to the feed, records it as publishing and returns it for send.
	 */
	private LiveDetailItemInfo addNewInfo(String content, List<String> photos, String videoPath, String videoImage){
		LiveDetailItemInfo info = new LiveDetailItemInfo();
		// The temp ID is the prefix followed by the current millisecond count. finalSend later
		// matches on this ID to swap in the server ID.
		String tempID = TEMP_ID_PREFIX + System.currentTimeMillis();
		info.setLiveID(tempID);
		// Publish time is in seconds, like server posts, so calcDayFlag and the date text treat it
		// the same way.
		info.setPublishTime(System.currentTimeMillis()/1000);
		User user = ConfigManager.getUser();
		info.setPublishUser(user);
		String address = null;
		if(ConfigManager.mCurLocalInfo!=null){
			address = ConfigManager.mCurLocalInfo.getLocalName();
		}
		info.setLocation(address);
		info.setContent(content);
		// A video post carries its cover image as the only photo, with the video path in the video
		// URL. send and upLoadPhotos rely on this layout to find the cover.
		if ((photos == null || photos.size() == 0) && !StringUtil.isEmpty(videoPath) && !StringUtil.isEmpty(videoImage)) {
			photos = new ArrayList<String>();
			photos.add(videoImage);
			info.setVideoUrl(videoPath);
		}
		info.setImageList(photos);
		if (mInfoList == null) {
			mInfoList = new ArrayList<LiveDetailItemInfo>();
		}
		mInfoList.add(info);
		mAdapter.setDataSource(mInfoList);
		vList.setSelection(vList.getBottom());
		// Recording the post as publishing happens after it is in mInfoList; removePublishingInfo
		// takes it out when the server confirms it.
		addPublishingInfo(info);
		return info;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			List<String> photos = null;
			switch (requestCode) {
			case REQUEST_PHOTO_SELECT:
				// The picker returns its selection through the shared map, and the key is removed
				// so an old selection is not read again.
				if (TazuApplication.mHashMap.containsKey("SelectPhotos")) {
					photos = (List<String>) TazuApplication.mHashMap.get("SelectPhotos");
					TazuApplication.mHashMap.remove("SelectPhotos");
				}
				if (photos != null && photos.size() != 0) {
					vMediaTypeSelectLayout.setVisibility(View.GONE);
					vSelectedPhotos.setVisibility(View.VISIBLE);
					vSelectedPhotos.setSource(photos);
				}else {
					vMediaTypeSelectLayout.setVisibility(View.VISIBLE);
					vSelectedPhotos.setVisibility(View.GONE);
				}
				
				break;

			case REQUEST_VIDEO_SELECT:
				// Uses data without a null check, so the video screen must return an intent with a
				// URI.
				String path = data.getData().toString();
				Toast toast = Toast.makeText(LiveDetailActivity.this, "视频已保存在:" + path, Toast.LENGTH_LONG);
				toast.show();
				break;
			case REQUEST_COMMENT:
				// The comment screen hands back the full comment list of mCurItemInfo, and the
				// list is redrawn with it.
				if (mCurItemInfo != null) {
					if (TazuApplication.mHashMap.containsKey("list")) {
						List<CommentInfo> commentList = (List<CommentInfo>) TazuApplication.mHashMap.get("list");
						TazuApplication.mHashMap.remove("list");
						mCurItemInfo.setCommentList(commentList);
						mAdapter.notifyDataSetInvalidated();
					}
				}
				break;
				
			// Only the first chosen photo is used. It goes to the system cropper, and the result
			// returns as REQUEST_PHOTO_CROP.
			case REQUEST_COVER_SELECT:
				if (TazuApplication.mHashMap.containsKey("SelectPhotos")) {
					photos = (List<String>) TazuApplication.mHashMap.get("SelectPhotos");
					TazuApplication.mHashMap.remove("SelectPhotos");
				}
				if (photos != null && photos.size() > 0) {
					String localPath = photos.get(0);
					if(!StringUtil.isEmpty(localPath)){
						startPhotoZoom(Uri.fromFile(new File(localPath)));
					}
				}
				break;
				
			case REQUEST_PHOTO_CROP:
				if (data != null) {
					setPicToView(data);
				}
				break;
			default:
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hides the panel, clears the text and selected photos, and shows the media buttons again.
	 */
	private void initView() {
		vKvBar.hideAutoView();
		vKvBar.clearEditText();
		vMediaTypeSelectLayout.setVisibility(View.VISIBLE);
		vSelectedPhotos.setVisibility(View.GONE);
		vSelectedPhotos.setSource(null);
	}
	
    /**
     * Chooses the path for a post: media go through upLoadPhotos first, and text-only posts go
     * straight to finalSend. Also used for retry from the failed icon.
     */
    private void send(final LiveDetailItemInfo info) {
    	if(info == null){
    		UIUtil.showShortMessage("缺少数据");
    		return;
    	}
    	List<String> photos = info.getImageList();
        final String videoPath = info.getVideoUrl();
        String videoImagePath = null;
        // For a video post the first photo is its cover, as laid out by addNewInfo.
        if(!StringUtil.isEmpty(videoPath) && photos!=null && photos.size()>0 ){
        	videoImagePath = new String(photos.get(0));
        }
        if((photos != null && photos.size() > 0) || (!StringUtil.isEmpty(videoPath) && !StringUtil.isEmpty(videoImagePath))) {
        	upLoadPhotos(info);
        } else {
        	finalSend(info, null, null);
        }
    }
    
    /**
     * Sends the post with the uploaded URLs. Its own temp ID goes first, so the server can echo it
     * back and the placeholder can be matched.
     */
    private void finalSend(final LiveDetailItemInfo itemInfo, final List<String> upLoadUrlList, String uploadVideoUrl) {
    	PublishManager.instance().publish(itemInfo.getLiveID(), mLiveInfo.getLiveID(), mLiveInfo.getTravelID(), mLiveInfo.getSku(), itemInfo.getContent(), upLoadUrlList, uploadVideoUrl, null, ConfigManager.mCurLocalInfo, new ContentListener<ResultInfo<GeneralInfo>>() {
			
			@Override
			public void onSuccess(ResultInfo<GeneralInfo> result) {
				Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
				if (result != null) {
					GeneralInfo info = result.getInfo();
					if(info!=null){
						// The result carries the temp ID as its id and the new server ID as its
						// content. If either is empty, the placeholder is left as it is.
						String tempID = info.getId();
						String liveID = info.getContent();
						if (StringUtil.isEmpty(tempID) || StringUtil.isEmpty(liveID)) {
							return;
						}
						
						removePublishingInfo(tempID);
						// The search runs from the end, since new posts are appended and the
						// placeholder is most likely near the bottom.
						for (int i = mInfoList.size()-1; i >= 0; i--) {
							LiveDetailItemInfo listItem = mInfoList.get(i);
							if (listItem != null && tempID.equals(listItem.getLiveID())) {
								// Once the ID no longer contains the temp prefix, the adapter
								// shows delete, like and comment for this post.
								listItem.setSendStatus(1);
								listItem.setLiveID(liveID);
								
								mAdapter.setDataSource(mInfoList);
								break;
							}
						}
						// The cache now holds the server ID instead of the temp one.
						PublishManager.instance().saveLiveDetail(mLiveInfo.getTravelID()+mLiveInfo.getSku(), mInfoList);
					}
					mShareUrl = result.getMessage();
				}
			}
			
			@Override
			public void onPreExecute() {
			}
			
			@Override
			public void onError(String code, String msg) {
				// Marks the placeholder as failed so the retry icon is shown.
				sendFail(itemInfo);
				UIUtil.showShortMessage(msg);
			}
			
			@Override
			public void onNetWorkError() {
				sendFail(itemInfo);
				super.onNetWorkError();
			}
		});
    }
    
    /**
     * Finds the item with the same temp ID from the end and sets status 0, which the adapter shows
     * as the retry icon.
     */
    private void sendFail(LiveDetailItemInfo info) {
    	for (int i = mInfoList.size()-1; i >= 0; i--) {
			LiveDetailItemInfo listItem = mInfoList.get(i);
			if (listItem != null && info.getLiveID().equals(listItem.getLiveID())) {
				listItem.setSendStatus(0);
				mAdapter.setDataSource(mInfoList);
				break;
			}
    	}
    }
    
    /**
     * Uploads the media of a post, then calls finalSend with the returned URLs. A video post
     * uploads the video and its cover under one request; a photo post uploads each existing photo
     * after resizing it.
     */
    private void upLoadPhotos(final LiveDetailItemInfo itemInfo) {
    	List<String> photos = itemInfo.getImageList();
        final String videoPath = itemInfo.getVideoUrl();
        String videoImagePath = null;
        if(!StringUtil.isEmpty(videoPath) && photos!=null && photos.size()>0 ){
        	videoImagePath = new String(photos.get(0));
        }
    	
    	List<UploadFile> fileList = new ArrayList<UploadFile>();
    	// The two files are typed video and image, and the response is read back by those same
    	// keys.
    	if(!StringUtil.isEmpty(videoPath) && !StringUtil.isEmpty(videoImagePath)){
    		UploadFile videoFile = new UploadFile();
			videoFile.setType("video");
			videoFile.setFilePath(videoPath);
			fileList.add(videoFile);
			
			UploadFile coverFile = new UploadFile();
			coverFile.setType("image");
			coverFile.setFilePath(videoImagePath);
			fileList.add(coverFile);
			
			PublishManager.instance().uploadFiles("video", fileList, new ContentListener<HashMap<String, String>>() {

				@Override
				public void onSuccess(HashMap<String, String> result) {
					String uploadVideoUrl = null;
		            List<String> upLoadUrlList = new ArrayList<String>();
		            if (result != null && result.size() > 0) {
		                // Each pass reads the fixed keys video and image, and duplicates are not
		                // added. When the video value is empty, continue skips the image key, so
		                // no cover URL is collected.
		                for (int i = 0; i < result.size(); i++) {
		                    String videoKey = "video";
		                    if (result.containsKey(videoKey)) {
		                        String val = result.get(videoKey);
		                        if (!StringUtil.isEmpty(val)) {
		                            uploadVideoUrl = val;
		                        }else{
		                        	continue;
		                        }
		                    }
		
		                    String imageKey = "image";
		                    if (result.containsKey(imageKey)) {
		                        String val = result.get(imageKey);
		                        if (!StringUtil.isEmpty(val)) {
		                            if (upLoadUrlList != null && !upLoadUrlList.contains(val)) {
		                                upLoadUrlList.add(val);
		                            }
		                        }
		                    }
		                }
					}
		            finalSend(itemInfo, upLoadUrlList, uploadVideoUrl);
				}

				@Override
				public void onError(String code, String msg) {
					sendFail(itemInfo);
				}
				
				@Override
				public void onNetWorkError() {
					sendFail(itemInfo);
					super.onNetWorkError();
				}

				@Override
				public void onPreExecute() {
				}
			});
    		
    	}  else {
    		// Photos that no longer exist on disk are skipped. The rest are shrunk to a local JPEG
    		// by zoomPhoto2Local before upload.
    		if(photos != null) {
    	    	for (int i = 0; i < photos.size(); i++) {
    				UploadFile uploadFile = new UploadFile();
    				String filePath = photos.get(i);
    				File file = new File(filePath);
    				if(file.exists()) {
    					String localPath = zoomPhoto2Local(filePath);
    					uploadFile.setType("liveimg");
    	                uploadFile.setFilePath(localPath);
    	                fileList.add(uploadFile);
    				}
    			}
    		}
    		
    		PublishManager.instance().uploadFiles("liveimg", fileList, new ContentListener<HashMap<String, String>>() {

                @Override
                public void onSuccess(HashMap<String, String> result) {
                	List<String> upLoadUrlList = new ArrayList<String>();
					if (result != null && result.size() > 0) {

			            // Reads keys liveimg0 up to liveimgN-1 for a map of N entries, so URLs
			            // keep that order; empty values are dropped.
			            for (int i = 0; i < result.size(); i++) {
			                String key = "liveimg" + i;

			                if (result.containsKey(key)) {
			                    String val = result.get(key);
			                    if (!StringUtil.isEmpty(val)) {
			                        upLoadUrlList.add(val);
			                    }
			                }
			            }
			        }
					finalSend(itemInfo, upLoadUrlList, null);
				}

                @Override
                public void onError(String code, String msg) {
                	sendFail(itemInfo);
                }
                
                @Override
                public void onNetWorkError() {
                	sendFail(itemInfo);
                	super.onNetWorkError();
                }

                @Override
                public void onPreExecute() {
                }
            });
    	}
    }
    
    /**
     * Writes a downscaled, rotated JPEG copy of a photo into IMG_PATH and returns its absolute
     * path, or null for an empty input. The file name comes from an MD5 of the source path, so the
     * same photo always maps to the same file.
     */
    private String zoomPhoto2Local(String filePath) {
        String localPath = null;
        
        if (StringUtil.isEmpty(filePath)) {
            return localPath;
        } else {
        	String name = SafetyUtil.encryptStringToMd5(filePath, "32");
        	File f = FileUtil.createFile(ConfigManager.IMG_PATH + name + ".jpg");//直接生成最终路径
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inSampleSize = 1;
            // The first decode only reads the image size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int baseWidth = 1000;
            // Aims for a width near 1000. For 1900 the factor is 1, but 1900/1 >= 1500 so it
            // becomes 2. For 2900 it is 2, giving 1450, which is kept. For 4000 it is 4. Android
            // rounds the factor down to a power of two when decoding.
            if(options.outWidth > baseWidth){
    			int sampleSize = options.outWidth / baseWidth;
            	options.inSampleSize = sampleSize;
            	int sampledWidth = options.outWidth/sampleSize;
            	if(sampledWidth >= baseWidth*1.5){
            		options.inSampleSize = sampleSize+1;
            	}
    		}
            Bitmap bitmap =null;
            Bitmap newBitmap = null;
            options.inJustDecodeBounds =false;
            bitmap = BitmapFactory.decodeFile(filePath, options);
            // Rotates the bitmap by the angle read from the file, so the upload appears upright.
            int degree = TazuPublicFunction.getImageDegree(filePath);
            newBitmap = TazuPublicFunction.rotateImageView(degree, bitmap);

            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            
            // JPEG at quality 70 into the file opened above; the bitmap is freed right after.
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
            if(newBitmap!=null)newBitmap.recycle();
            
            try {
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            localPath = f.getAbsolutePath();
        }
        return localPath;
    }
	
	/**
	 * Sends the like state as "1" or "0". The row has already been updated, and a failure only
	 * shows a toast.
	 */
	private void setFav(String liveID, String isFav){
		PublishManager.instance().setLiveFav(liveID, isFav, new ContentListener<ResultInfo<String>>() {

			@Override
			public void onSuccess(ResultInfo<String> result) {
			}

			@Override
	        public void onError(String code, String msg) {
	            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	        }
	        
	        @Override
	        public void onPreExecute() {
	        }
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Fetches posts newer than mLastLiveID and appends those not already in the list. Skipped
	 * while a page load or another poll is running, or before live info is known.
	 */
	private void getLiveListByPoll(){
		if(!mIsLoading && mLiveInfo!=null){
			String liveID = mLiveInfo.getLiveID();
			String travelID = mLiveInfo.getTravelID();
			String sku = mLiveInfo.getSku();
			
			PublishManager.instance().getLiveDetail(liveID, travelID, sku, mLastLiveID, "new", new ContentListener<JSONObject>() {
				@Override
	            public void onSuccess(JSONObject result) {
					mIsLoading = false;
					if (result != null) {
						// totalPage is also refreshed here, which changes how far scrolling up may
						// load.
						mTotalPage = result.optInt("totalPage");
						JSONArray list = result.optJSONArray("list");
						if (list != null && list.length() > 0) {
							List<LiveDetailItemInfo> infoList = new ArrayList<LiveDetailItemInfo>();
							for (int i = 0; i < list.length(); i++) {
								JSONObject jo = list.optJSONObject(i);
								if (jo != null) {
									LiveDetailItemInfo info = new LiveDetailItemInfo(jo);
									if (info != null) {
										infoList.add(info);
									}
								}
							}
							
							if (mInfoList == null) {
								mInfoList = new ArrayList<LiveDetailItemInfo>();
							}
							if(infoList!=null && infoList.size()>0){
								for (int i = 0; i < infoList.size(); i++) {
								  LiveDetailItemInfo info = infoList.get(i);
								  // The list's contains check keeps a post from being added twice,
								  // for example one the first page also returned.
								  if(info!=null && !mInfoList.contains(info)){
									  mInfoList.add(info);
								  }
								}
								// The cache is rewritten only when the poll returned items.
								PublishManager.instance().saveLiveDetail(mLiveInfo.getTravelID()+mLiveInfo.getSku(), mInfoList);
							}
						}
					}

					if(mInfoList!=null && mInfoList.size()>0){
						LiveDetailItemInfo itemInfo = mInfoList.get(mInfoList.size() - 1);
						if (itemInfo != null) {
							mLastLiveID = itemInfo.getLiveID();
						}
					}

					mAdapter.setDataSource(mInfoList);
					// Follows new posts only if the reader was already at the bottom, so someone
					// reading older posts is not moved.
					if(mIsEnd){
						vList.setSelection(vList.getCount() - 1);
					}
				}

				@Override
                public void onError(String code, String msg) {
                	mIsLoading = false;
					UIUtil.showShortMessage(msg);
                }
                
                @Override
                public void onPreExecute() {
                	mIsLoading = true;
                }
            });
		}
	}

	@Override
	protected void onResume() {
		// Picks up media handed over by the video or camera screens. Each key is removed once
		// read, so it is used only once.
		if (TazuApplication.mHashMap.containsKey("videoPath")) {
            mVideoPath = (String) TazuApplication.mHashMap.get("videoPath");
            TazuApplication.mHashMap.remove("videoPath");
        }
		
		if (TazuApplication.mHashMap.containsKey("imagePath")) {
            mVideoImage = (String) TazuApplication.mHashMap.get("imagePath");
            TazuApplication.mHashMap.remove("imagePath");
        }
		
		if (TazuApplication.mHashMap.containsKey("scImagePath")) {
			String photoImg = (String) TazuApplication.mHashMap.get("scImagePath");
			TazuApplication.mHashMap.remove("scImagePath");
			// A camera photo is taken only when no photo is already waiting.
			if(!StringUtil.isEmpty(photoImg) && mPhotos == null){
				mPhotos = new ArrayList<String>();
				mPhotos.add(photoImg);
			}
		}
		
		// A video pair picked up here is published at once unless this screen was opened with
		// isScPublish. In that case the first page load publishes it instead. Either way it is
		// published once: the fields are cleared after.
		if ((!StringUtil.isEmpty(mVideoPath) && !StringUtil.isEmpty(mVideoImage)) && !isScPublish) {
            publishStart(null, mPhotos, mVideoPath, mVideoImage);
            mPhotos = null;
            mVideoPath = null;
            mVideoImage = null;
		}
		
		// Location runs while the screen is visible; addNewInfo reads the current place for new
		// posts. onPause stops it.
		TazuApplication.startLocation();
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Both are undone here, pairing with init.
		unregisterReceiver(mReceiver);
		PollingUtil.stopPollingService(this, PollingService.class, "cn.pelbeno.service.PollingService");
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {
		TazuApplication.stopLocation();
		super.onPause();
	}
	
	/**
	 * Asks the system crop screen for the cover in an 8:5 ratio and returns the cropped bitmap in
	 * the result extras under data. The result arrives as REQUEST_PHOTO_CROP.
	 */
	public void startPhotoZoom(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        
        intent.putExtra("scale", "true");
        intent.putExtra("aspectX", 8);
        intent.putExtra("aspectY", 5);
        intent.putExtra("fullScreen", "true");
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_PHOTO_CROP);
    }
	
	/**
	 * Saves the cropped bitmap to a new file, shows it at once as the cover, then uploads it.
	 * Nothing happens if the result has no extras.
	 */
	private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
        	// The millisecond suffix gives each crop a new file name.
        	String name = "UTravel_Crop_" + System.currentTimeMillis() + ".jpg";
        	String fileName = ConfigManager.IMG_PATH + name;
        	TazuPublicFunction.saveBitmapToLocal(photo, fileName);
            
            // A file URI for the image loader, so the new cover appears before the upload ends.
            String uri = "file:///" + fileName;
        	User user = ConfigManager.getUser();
        	user.setBgImgUrl(uri);
        	SelvetraImageLoader.getInstance().displayImage(uri,vTravelImage,0);
        	
            uploadImage(fileName);
        }
    }
	
	/**
	 * Uploads a single image typed liveimg; its URL comes back under liveimg0 and becomes the
	 * cover through finalSetCover.
	 */
	private void uploadImage(String filePath) {
        if (!StringUtil.isEmpty(filePath)) {
            List<UploadFile> fileList = new ArrayList<UploadFile>();

            UploadFile file = new UploadFile();
            file.setFilePath(filePath);
            fileList.add(file);
            
            file.setType("liveimg");

            PublishManager.instance().uploadFiles("liveimg", fileList, new ContentListener<HashMap<String, String>>() {
                public void onSuccess(HashMap<String, String> result) {
                    if (result != null) {
                        String url = result.get("liveimg0");
                        if (!StringUtil.isEmpty(url)) {
                            finalSetCover(url);
                        }
                    }
                }

                public void onError(String code, String msg) {
                	Toast.makeText(getApplicationContext(), "fail", Toast.LENGTH_SHORT).show();
                }

                public void onPreExecute() {
                }
            });
        }

    }
	
	/**
	 * Stores the uploaded image as the event cover and shows the URL the server returns.
	 */
	private void finalSetCover(String imageUrl) {
        PublishManager.instance().setLiveCover(mLiveInfo.getLiveID(), imageUrl,new ContentListener<String>() {

            public void onSuccess(String result) {
            	if (!StringUtil.isEmpty(result)) {
    				SelvetraImageLoader.getInstance().displayImage(result, vTravelImage, 0);
    			}
            }

            public void onError(String code, String msg) {
            	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }

            public void onPreExecute() {
            }
        });
    }
	
	/**
	 * Adds the post to the publishing list and saves the list at once.
	 */
	private void addPublishingInfo(LiveDetailItemInfo info) {
		if (info != null) {
			if (mPublishList == null) {
				mPublishList = new ArrayList<LiveDetailItemInfo>();
			}
			mPublishList.add(info);
			PublishManager.instance().saveLivePublishing(mLiveInfo.getTravelID()+mLiveInfo.getSku(), mPublishList);
		}
	}
	
	/**
	 * Removes the first entry with this temp ID and saves the list again; the list is saved even
	 * when no entry matched.
	 */
	private void removePublishingInfo(String tempID) {
		if (StringUtil.isEmpty(tempID)) {
			return;
		}
		if (mPublishList == null) {
			mPublishList = new ArrayList<LiveDetailItemInfo>();
		}
		for (int i = 0; i < mPublishList.size(); i++) {
			LiveDetailItemInfo info = mPublishList.get(i);
			if (info != null && tempID.equals(info.getLiveID())) {
				mPublishList.remove(i);
				break;
			}
		}
		PublishManager.instance().saveLivePublishing(mLiveInfo.getTravelID()+mLiveInfo.getSku(), mPublishList);
	}
	
	/**
	 * Resolves the cover URL to a local file in the background, leaving it in mPath for the share
	 * dialog.
	 */
	class DownLoadImage extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			mIsImageLoading = true;
		}

		@Override
		protected Void doInBackground(String... urls) {
			mPath = SelvetraImageLoader.getInstance().loadImageForPathSync(urls[0]);
			mIsImageLoading = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mIsImageLoading = false;
		}

	}
	
	/**
	 * Each poll broadcast from PollingService triggers one getLiveListByPoll on the main thread.
	 */
	private class PollReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			getLiveListByPoll();
		}
	}
	
	/**
	 * Adapter for the feed rows. It shows day labels, media, text with emoticons, send status,
	 * likes and comments, and links each control to this activity's methods and shared fields.
	 */
	public class LivingListAdapter extends EfficientAdapter<LiveDetailItemInfo> {
        /**
         * Reply prefixes, scheme links and www-style links in comments become clickable spans:
         * names open the user page and links open a browser.
         */
        private Pattern mWeiboPattern = Pattern.compile("回复(.*?):");
        private Pattern mLinkPatternHttp = Pattern.compile("[a-zA-z]+://[^\\s]*");
        private Pattern mLinkPatternWWW = Pattern.compile("[w]+[w]+[w.]+[0-9A-Za-z:/[-]_#[?][=][.][&]]*", Pattern.CASE_INSENSITIVE);

        public LivingListAdapter(Context context, List<LiveDetailItemInfo> dataList) {
            super(context, dataList);
        }
        
        @Override
        public void setDataSource(List<LiveDetailItemInfo> dataList) {
        	calcDayFlag(dataList);
        	super.setDataSource(dataList);
        }

        @Override
        protected int getItemLayout() {
            return R.layout.item_live_detail_list;
        }

        @Override
        protected void initView(View v) {
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.vTimeFlag = (ImageView) v.findViewById(R.id.time_flag);
                holder.vDay = (TextView) v.findViewById(R.id.day_text);
                holder.vHeadImg = (ImageView) v.findViewById(R.id.headview_img);
                holder.vNickname = (TextView) v.findViewById(R.id.headview_name);
                holder.vLiveImages = (TazuGridPhotoShowView) v.findViewById(R.id.live_imgview);
                holder.vContent = (TextView) v.findViewById(R.id.live_text);
                holder.vLocation = (TextView) v.findViewById(R.id.live_location);
                holder.vDate = (TextView) v.findViewById(R.id.live_date);
                holder.vDel = (TextView) v.findViewById(R.id.live_del);
                holder.vLikeCount = (TextView) v.findViewById(R.id.live_like);
                holder.vCommentCount = (TextView) v.findViewById(R.id.live_comment);
                holder.vLikeCommentLayout = (LinearLayout) v.findViewById(R.id.like_comment_layout);
                holder.vLikeTxt = (SpanTextView) v.findViewById(R.id.like_person_txt);
                holder.vCommentListLayout = (LinearLayout) v.findViewById(R.id.comment_list_layout);
                holder.vShowComment = (TextView) v.findViewById(R.id.show_comment);
                holder.vSending = (ProgressBar) v.findViewById(R.id.sending);
                holder.vSendFail = (ImageView) v.findViewById(R.id.send_fail);
                v.setTag(holder);
            }
        }

        @Override
        protected void bindView(View view, final LiveDetailItemInfo info, final int pos) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            
            // Posts without a day label show no day header. calcDayFlag sets the label only on the
            // first post of each day.
            if(StringUtil.isEmpty(info.getDay())){
            	holder.vTimeFlag.setVisibility(View.GONE);
            	holder.vDay.setVisibility(View.GONE);
            }else{
            	holder.vTimeFlag.setVisibility(View.GONE);
            	holder.vDay.setVisibility(View.VISIBLE);
            	holder.vDay.setText(info.getDay());
            }
            
            final User publishUser = info.getPublishUser();
            if(publishUser!=null){
            	String avatar = ImageUrlUtil.getHeadImageUrl(publishUser.getAvatar());
            	SelvetraImageLoader.getInstance().displayImage(avatar, holder.vHeadImg, true, SystemUtil.dip2px(getApplicationContext(), 40f));
            	holder.vNickname.setText(publishUser.getNickname());
            }
            
            holder.vLiveImages.setSource(info.getImageList(), info.getVideoUrl());
            holder.vLiveImages.setItemOnClickListener(new TazuGridPhotoShowView.GridPhotoShowItemClickListener() {

				@Override
				public void moreClick(List<String> dataList, int index) {					
				}

				@Override
				public void itemClick(List<String> dataList, int index) {
					Intent intent = new Intent(getApplicationContext(), PicShowActivity.class);
					// Passes the whole feed and this post's index as well as its pictures, so the
					// viewer can show this post's images in context.
					TazuApplication.mHashMap.put("infolist", mInfoList);
					TazuApplication.mHashMap.put("id", pos);
					TazuApplication.mHashMap.put("list", dataList);
					TazuApplication.mHashMap.put("index", index);
					startActivity(intent);
					MobclickAgent.onEvent(getApplicationContext(), "LiveDetailPicClick");
					
				}
				
				@Override
				public void delClick(List<String> dataList, int pos) {
					
				}

				@Override
				public void videoPlayClick(String videourl) {
					ConnectionChangeReceiver.NETWORK_STATE netType = TazuPublicFunction.getNetType(getApplicationContext());
					// Only http URLs on mobile data ask first; local files and Wi-Fi play at once.
					if(netType == ConnectionChangeReceiver.NETWORK_STATE.NETWORK_MOBILE && videourl.startsWith("http")){
						showNetDialog(videourl);
					}else{
						Intent intent = new Intent(getApplicationContext(), VideoPlayActivity.class);
						intent.putExtra("path", videourl);
						startActivity(intent);
					}
				}
            });
            
            String content = info.getContent();
            if(StringUtil.isEmpty(content)){
            	holder.vContent.setVisibility(View.GONE);
            }else{
            	holder.vContent.setVisibility(View.VISIBLE);
            	// Plain text is set first and read back, then rebuilt with emoticon images in
            	// place of their codes.
            	holder.vContent.setText(content);
            	CharSequence text = holder.vContent.getText();

        		SpannableStringBuilder style = new SpannableStringBuilder(text);
        		style.clearSpans();
        		EmoticonsRexgexUtils.setTextFace(LiveDetailActivity.this, holder.vContent, content, style, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        		holder.vContent.setText(style);
            }
            
            
            holder.vDate.setText(TazuPublicFunction.getPublishTimeByMillis(info.getPublishTime()*1000));
            // A location stored as the text "null" is hidden like an empty one.
            if(!StringUtil.isEmpty(info.getLocation()) && !"null".equals(info.getLocation())){
            	holder.vLocation.setVisibility(View.VISIBLE);
            	holder.vLocation.setText(info.getLocation());
            	
            }else{
            	holder.vLocation.setVisibility(View.GONE);
            }
            
            // A post still under a temp ID shows the sending spinner and cannot be deleted. A
            // confirmed post can be deleted only by its publisher.
            if (info.getLiveID()==null || info.getLiveID().contains(TEMP_ID_PREFIX)) {
            	holder.vDel.setVisibility(View.GONE);
            	holder.vSending.setVisibility(View.VISIBLE);
            } else {
            	if(publishUser!=null && publishUser.equals(ConfigManager.getUser())){
            		holder.vDel.setVisibility(View.VISIBLE);
            	}else {
            		holder.vDel.setVisibility(View.GONE);
                }
            	holder.vSending.setVisibility(View.GONE);
            }
            
            // Status 0 means the send failed, or the post was read back unsent; this shows the
            // retry icon and hides the spinner. Tapping retry calls send again with the same temp id.
            if(info.getSendStatus() == 0){
            	holder.vSendFail.setVisibility(View.VISIBLE);
            	holder.vSending.setVisibility(View.GONE);
            }else{
            	holder.vSendFail.setVisibility(View.GONE);
            }
            
            int likeResID = 0;
            if (info.getIsLiked()) {
				likeResID = R.drawable.live_button_praise_keep;
			} else {
				likeResID = R.drawable.selector_live_like;
			}
            
            holder.vLikeCount.setBackgroundResource(likeResID);
            // A temp post cannot be liked or commented on yet, since the server has no ID for it.
            if (info.getLiveID()==null || info.getLiveID().contains(TEMP_ID_PREFIX)) {
            	holder.vLikeCount.setVisibility(View.GONE);
    			holder.vCommentCount.setVisibility(View.GONE);
    		}else{
    			holder.vLikeCount.setVisibility(View.VISIBLE);
    			holder.vCommentCount.setVisibility(View.VISIBLE);
    		}
            
            setLikeStr(holder, info);
            
            // With no comments the like and comment box shows only if someone liked the post. With
            // comments, each one is added as its own span text view.
            List<CommentInfo> commentList = info.getCommentList();
            if (commentList == null || commentList.size() == 0) {
				holder.vCommentListLayout.setVisibility(View.GONE);
				holder.vShowComment.setVisibility(View.GONE);
				List<String> likeList = info.getLikeList();
				if (likeList == null || likeList.size() == 0) {
					holder.vLikeCommentLayout.setVisibility(View.GONE);
				} else {
					holder.vLikeCommentLayout.setVisibility(View.VISIBLE);
				}
			} else {
				holder.vCommentListLayout.setVisibility(View.VISIBLE);
				holder.vLikeCommentLayout.setVisibility(View.VISIBLE);
				holder.vCommentListLayout.removeAllViews();
				for (int i = 0; i < commentList.size(); i++) {
					CommentInfo commentInfo = commentList.get(i);
					if (commentInfo != null) {
						SpanTextView textView = new SpanTextView(getApplicationContext());
						textView.setTextColor(getResources().getColor(R.color.second_default));
						setCommentContent(textView, commentInfo);
						holder.vCommentListLayout.addView(textView);
					}
				}
				holder.vShowComment.setVisibility(View.VISIBLE);
				String strCount = info.getCommentCount();
				// Shows the larger of the server count and the loaded comments. The server count,
				// parsed with 0 as the fallback, of 3 with 5 loaded shows 5; of 10 with 5 loaded
				// shows 10.
				if(StringUtil.valueOfInt(strCount, 0) <= commentList.size()){
					strCount = commentList.size()+"";
				}
				holder.vShowComment.setText("点击显示所有评论(共" + strCount + "条评论)");
			}
            
            holder.vSendFail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					holder.vSendFail.setVisibility(View.GONE);
					holder.vSending.setVisibility(View.VISIBLE);
					// Status 1 before sending again keeps a redraw during the retry from showing
					// the failed icon.
					info.setSendStatus(1);
					send(info);
				}
			});
            
            holder.vShowComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), LiveCommentListActivity.class);
					TazuApplication.mHashMap.put("travelID", mLiveInfo.getTravelID());
					TazuApplication.mHashMap.put("liveItemInfo", info);
					// Remembered so REQUEST_COMMENT can write the returned comments onto this
					// post.
					mCurItemInfo = info;
					startActivityForResult(intent, REQUEST_COMMENT);
					MobclickAgent.onEvent(getApplicationContext(), "LiveDetailCommentClick");
				}
			});
            
            holder.vHeadImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),UserPageActivity.class);
					intent.putExtra("UserID", publishUser.getId());
					startActivity(intent);
					MobclickAgent.onEvent(getApplicationContext(), "LiveDetailPublisherClick");
				}
			});
            
            holder.vDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// pos is passed so the dialog can remove the same row from mInfoList before
					// the server call.
					showConfirmDialog("确认删除?", info, pos);
					MobclickAgent.onEvent(getApplicationContext(), "LiveDetailDelClick");
				}
			});
            
            holder.vLikeCount.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Updates the row at once, then tells the server. A signed-out user is sent to
					// login and nothing changes.
					int likeCount = StringUtil.valueOfInt(info.getLikeCount(),0);
					MobclickAgent.onEvent(getApplicationContext(), "LiveDetailLikeClick");
		            User user =ConfigManager.getUser();
		            if (user == null) {
		                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		                startActivity(intent);
		            }else {
		            	List<String> likeList = info.getLikeList();
		            	int likeResID = 0;
		            	String isfav = "0";
		            	// Unliking lowers the count, stopping at 0, and removes the first match of
		            	// the user's nickname from the liker names.
		            	if(info.getIsLiked()){
		            		likeResID = R.drawable.selector_live_like;
		            		isfav = "0";
		            		Toast.makeText(getApplicationContext(), "取消赞", Toast.LENGTH_SHORT).show();
		            		if(likeCount > 0){
		            			likeCount--;
		            		}
		            		if(likeList != null){
		            			for (int i = 0; i < likeList.size(); i++) {
		            				String nickname = likeList.get(i);
		            				if(!StringUtil.isEmpty(nickname) && nickname.equals(user.getNickname())){
		            					likeList.remove(i);
		            					break;
		            				}
								}
		            		}
		            	} else {
		            		// Liking raises the count and puts the user's nickname first, unless
		            		// it is already listed.
		            		likeResID = R.drawable.live_button_praise_keep;
		            		isfav = "1";
		            		Toast.makeText(getApplicationContext(), "赞", Toast.LENGTH_SHORT).show();
		            		likeCount++;
		            		if(likeList == null){
		            			likeList = new ArrayList<String>();
		            		}
		            		if(!likeList.contains(user.getNickname())){
		            			likeList.add(0, user.getNickname());
		            		}
		            	}
		            	if(likeCount < 0){
		            		likeCount = 0;
		            	}
		            	info.setLikeCount(likeCount+"");
		            	info.setIsLiked(isfav);
		            	info.setLikeList(likeList);
		            	setLikeStr(holder, info);
		            	holder.vLikeCount.setBackgroundResource(likeResID);
		            	setFav(info.getLiveID(), isfav);
					}
				}
			});
            
            
            holder.vCommentCount.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), LiveCommentListActivity.class);
					TazuApplication.mHashMap.put("travelID", mLiveInfo.getTravelID());
					TazuApplication.mHashMap.put("liveItemInfo", info);
					mCurItemInfo = info;
					startActivityForResult(intent, REQUEST_COMMENT);
					MobclickAgent.onEvent(getApplicationContext(), "LiveDetailCommentClick");
				}
			});
        }
        
        /**
         * Styles and handles nickname spans in comments and likes. A span starting with the reply
         * prefix is cut to the name before the colon.
         */
        private OnTextViewClickListener mClickListener = new OnTextViewClickListener() {
            @Override
            public void setStyle(TextPaint tp) {
                tp.setColor(getResources().getColor(R.color.main_blue));
                tp.setUnderlineText(false);
            }

            @Override
            public void clickTextView(String clickString) {
                if (clickString != null) {
                    String nickname = null;
                    if (clickString.startsWith("回复 ")) {
                        // "回复 X:" becomes substring(3, index of ':'), which is "X", because the
                        // prefix and its space take three characters.
                        nickname = clickString.substring(3, clickString.indexOf(":"));
                    } else {
                        nickname = clickString;
                    }
                    if (nickname != null && nickname.length() > 0) {
                        Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
                        intent.putExtra("nickname", nickname);
                        startActivity(intent);
                    }
                }
            }

			@Override
			public void clickOtherTextView(String clickString) {				
			}
        };
        
        /**
         * Opens a link span in a browser.
         */
        private OnTextViewClickListener mLinkClickListener = new OnTextViewClickListener() {
            @Override
            public void setStyle(TextPaint tp) {
                tp.setColor(getResources().getColor(R.color.main_blue));
                tp.setUnderlineText(false);
            }

            @Override
            public void clickTextView(String clickString) {
            	if(clickString != null){
            		Uri uri;
            		if(clickString.startsWith("http://") || clickString.startsWith("https://")){
            			uri = Uri.parse(clickString);
            		}else{
            			uri = Uri.parse("http://"+clickString);
            		}
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
            	}
            }

            @Override
            public void clickOtherTextView(String clickString) {
            }
        };

        /**
         * Builds a comment line as the nickname, a space, then the text. It then marks clickable
         * spans in order: the nickname, reply prefixes, scheme links and www links, then emoticon
         * images.
         */
        private void setCommentContent(SpanTextView textComment, CommentInfo data) {
            String content = null;
            String nickname = data.getPublishNickname();
            // A comment without a publisher shows no name.
            if(nickname == null){
            	Logger.d("ss", "setCommentContent:"+nickname+" CommentInfo:"+data.getCommentID());
            	nickname = "";
            }
            content = nickname + " " + data.getContent();
            SpannableString style = new SpannableString(content);
            
            // The nickname is quoted so symbols in it match literally, not as regex syntax.
            Pattern pattern = Pattern.compile(Pattern.quote(nickname));
            textComment.setKeyworkClickable(style, pattern, new MyClickSpan(mClickListener));

            pattern = mWeiboPattern;
            textComment.setKeyworkClickable(style, pattern, new MyClickSpan(mClickListener));
            
            pattern = mLinkPatternHttp;
            textComment.setKeyworkClickable(style, pattern, new MyClickSpan(mLinkClickListener));
            
            pattern = mLinkPatternWWW;
            textComment.setKeyworkClickable(style, pattern, new MyClickSpan(mLinkClickListener));
            
            EmoticonsRexgexUtils.setTextFace(LiveDetailActivity.this, textComment, content, style, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textComment.setText(style);
        }
        
        /**
         * Child views of one row, found once in initView and reused by bindView.
         */
        private class ViewHolder {
        	private ImageView vTimeFlag;
        	private TextView vDay;
            private ImageView vHeadImg;
            private TextView vNickname;
            private TazuGridPhotoShowView vLiveImages;
            private TextView vContent;
            private TextView vLocation;
            private TextView vDate;
            private TextView vDel;
            private TextView vLikeCount;
            private TextView vCommentCount;
            private LinearLayout vLikeCommentLayout;
            private SpanTextView vLikeTxt;
            private LinearLayout vCommentListLayout;
            private TextView vShowComment;
            private ProgressBar vSending;
            private ImageView vSendFail;
        }
        
        /**
         * Writes the liker line: at most the first five names, then the total. With no likes the
         * line is hidden, and the box stays visible only for comments.
         */
        private void setLikeStr(ViewHolder holder, final LiveDetailItemInfo info) {
        	List<String> likeList = info.getLikeList();
        	if(likeList == null || likeList.size() == 0){
        		holder.vLikeTxt.setVisibility(View.GONE);
        		if(info.getCommentList()!= null && info.getCommentList().size()>0){
        			holder.vLikeCommentLayout.setVisibility(View.VISIBLE);
        		}else{
        			holder.vLikeCommentLayout.setVisibility(View.GONE);
        		}
        		return;
        	}else{
        		holder.vLikeTxt.setVisibility(View.VISIBLE);
        		holder.vLikeCommentLayout.setVisibility(View.VISIBLE);
        	}
        	
        	int size = likeList.size();
        	int count = 5;
        	if(size < 5){
        		count = size;
        	}
        	
    		// Each name is added as a comma, the name and a space. For names A and B with a count
    		// of 7 this builds ",A ,B 等7人觉得很赞", and the substring below drops the leading comma.
    		StringBuffer sb = new StringBuffer();
    		for (int i = 0; i < count; i++) {
    			String likeNickName = likeList.get(i);
    			if(!StringUtil.isEmpty(likeNickName)){
    				sb.append(",").append(likeNickName).append(" ");
    			}
			}
    		final String endStr = "等" + info.getLikeCount()+"人觉得很赞";
    		sb.append(endStr);
    		
    		String content = sb.toString();
    		if(!StringUtil.isEmpty(content)){
    			content = content.substring(1);
    		}else{
    			return;
    		}
    		
			SpannableString ss = new SpannableString(content);
			// Each of the listed names becomes a clickable span that opens that user's page
			// through mClickListener.
			for (int i = 0; i < count; i++) {
    			String likeNickName = likeList.get(i);
    			if(!StringUtil.isEmpty(likeNickName)){
    				Pattern pattern = Pattern.compile(Pattern.quote(likeNickName));
    				holder.vLikeTxt.setKeyworkClickable(ss, pattern, new MyClickSpan(mClickListener));
    			}
			}
			// The total at the end opens the full list of likers for this post.
			Pattern p = Pattern.compile(Pattern.quote(endStr));
			holder.vLikeTxt.setKeyworkClickable(ss, p, new MyClickSpan(new OnTextViewClickListener() {
				@Override
				public void clickTextView(String clickString) {
					if(clickString!=null){
						Intent intent = new Intent(getApplicationContext(), LivePersonListActivity.class);
						TazuApplication.mHashMap.put("id", info.getLiveID());
						TazuApplication.mHashMap.put("type", LivePersonListActivity.TYPE_LIKE);
						startActivity(intent);
					}
					
				}
				
				@Override
				public void setStyle(TextPaint tp) {
					tp.setColor(getResources().getColor(R.color.second_default));
	                tp.setUnderlineText(false);
					
				}
				
				@Override
				public void clickOtherTextView(String clickString) {
				}
			}));
			
			holder.vLikeTxt.setText(ss);
        }
        
    }
    
    /**
     * Asks before playing a remote video on mobile data. OK closes the dialog and opens the
     * player, and cancel only closes it.
     */
    private void showNetDialog(final String videoUrl){
		final Dialog dialog = new Dialog(LiveDetailActivity.this,R.style.ShareDialog);
    	dialog.setContentView(R.layout.item_public_dialog);
    	WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
    	// The dialog takes 90% of the screen width and wraps its height.
    	layoutParams.width = (int) (TazuApplication.SCREEN_W * 0.9);
    	layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    	dialog.getWindow().setAttributes(layoutParams);
    	TextView vContent = (TextView) dialog.findViewById(R.id.dialog_content);
    	vContent.setText("您正在使用非WIi-Fi网络,观看视频可能消耗较大流量,确定要继续观看?");
    	View vOK = dialog.findViewById(R.id.dialog_ok);
    	View vCancel = dialog.findViewById(R.id.dialog_cancel);
    	vOK.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			dialog.cancel();
    			Intent intent = new Intent(getApplicationContext(), VideoPlayActivity.class);
				intent.putExtra("path", videoUrl);
				startActivity(intent);
    		}
    	});
    	vCancel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			dialog.cancel();
    		}
    	});
    	dialog.show();
    }

    /**
     * Confirms a delete. OK removes the row locally first, then asks the server to delete it, so
     * the row is gone even if that call fails.
     */
    private void showConfirmDialog(String text, final LiveDetailItemInfo info, final int pos) {
        final Dialog dialog = new Dialog(LiveDetailActivity.this, R.style.ShareDialog);
        dialog.setContentView(R.layout.item_public_dialog);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (TazuApplication.SCREEN_W * 0.9);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        TextView vContent = (TextView) dialog.findViewById(R.id.dialog_content);
        vContent.setText(text);
        View vOK = dialog.findViewById(R.id.dialog_ok);
        View vCancel = dialog.findViewById(R.id.dialog_cancel);
        vOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

                // pos must still be a valid index; a list that shrank since the row was drawn
                // skips the delete.
                if (mInfoList != null && mInfoList.size() > pos) {
                	mInfoList.remove(pos);
                    mAdapter.setDataSource(mInfoList);
                    PublishManager.instance().delLiveItem(mLiveInfo.getTravelID(), info.getLiveID(), new ContentListener<ResultInfo<String>>() {

						@Override
                        public void onSuccess(ResultInfo<String> result) {
                        	String msg = result.getMessage();
                        	if(StringUtil.isEmpty(msg)){
                        		msg = "操作成功";
                        	}
                        	// The cache is saved only after the server confirms, so a failed
                        	// delete leaves the cached list unchanged.
                        	PublishManager.instance().saveLiveDetail(mLiveInfo.getTravelID()+mLiveInfo.getSku(), mInfoList);
                        	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String code, String msg) {
                        	if(!StringUtil.isEmpty(msg)){
                        		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        	}
                        }

                        @Override
                        public void onPreExecute() {
                        }
                    });
                }
            }
        });
        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
