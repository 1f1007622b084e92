/*
 * Shows a user's profile page, either from a User passed in the launching intent or fetched by id
 * or nickname, and fills it differently for captains and ordinary users. findViews must run before
 * init and setListeners, since both work on the view fields it assigns. updateView renders mUser,
 * and the listeners open related lists (handing ids over through TazuApplication.mHashMap), a
 * full-screen avatar viewer with save, a share dialog and a slide-up form for sending a captain a
 * request with phone, remark and date range. DownLoadImage runs downloads in the background and
 * sets the shared mIsImageLoading flag, which share and save check; it also fills mSharePath or
 * mLocalPath.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.UserManager;
import cn.pelbeno.sahuan.model.BaseInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.ImageLoadingListener;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.ShareUtil;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.DatePicker;
import cn.selvetra.photoview.PhotoView;
import cn.selvetra.photoview.PhotoViewAttacher;
import cn.yohoutils.SafetyUtil;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPageActivity extends BaseActivity{
	private LinearLayout vJoinLayout;
	private TextView vVisitTitle;
	private TextView vVisitCount;
	private TextView vJoinTime;
	private TextView vDescTxt;
	private TextView vJobTxt;
	private TextView vNickName;
	private LinearLayout vDescLayout;
	private LinearLayout vJobLayout;
	private TextView vLocal;
	private TextView vRemarks;
	private RatingBar vScore;
	private TextView vScoreTxt;
	private TextView vSex;
	private WebView vWebView;
	private User mUser = null;
	private ImageView vAvatar;
	
	/**
	 * Reference size of the header image; only the ratio is used, so the header keeps a 3:2 shape.
	 */
	private static final int PIC_W = 1080;
	private static final int PIC_H = 720;
	private RelativeLayout vHeadLayout;
	private ImageView vUserBg;
	private ImageButton vLive;
	private ImageButton vTravel;
	private ImageButton vAlbum;
	private ImageButton vComment;
	private LinearLayout vCommentLayout;
	private TextView vLiveCount;
	private TextView vTravelCount;
	private TextView vAlbumCount;
	private TextView vCommentCount;
	private View vFullView;
	private PhotoView vFullImage;
	private ProgressBar vProgressBar;
	private RelativeLayout vTitleLayout = null;
	private ImageButton vBack = null;
	private TextView vTitle = null;
	private ImageButton vShare = null;
	/**
	 * Only read in updateView, where it is hidden for non-captains if it has been set.
	 */
	private MenuItem vMenuShare;
	/**
	 * Local file of the share image, filled by DownLoadImage and passed to the share dialog; null
	 * until that download finishes.
	 */
	private String mSharePath;
	private ImageButton vSaveBtn;
	private String mLocalPath;
	private ImageButton vUserCustomized;
	private RelativeLayout vCustomizedBigLayout;
	private LinearLayout vCustomizedLayout;
	private Button vSend;
	private Button vCancel;
	private EditText vPhone;
	private EditText vRemark;
	private TextView vStartTime;
	private TextView vEndTime;
	/**
	 * Which date field the open picker edits: 0 for start, 1 for end. Set before showDatePicker
	 * and read inside its callback.
	 */
	private int mSelectTimeType = 0;
	/**
	 * Start and end dates in milliseconds, parsed from the two date fields when the request is
	 * sent.
	 */
	private long mStartTime = 0;
	private long mEndTime = 0;
	private TextView vInfoTitle = null;
	private String mCurUid = null;
	private String mCurNickname = null;
	/**
	 * True between onPreExecute and onPostExecute of a DownLoadImage; share and avatar save refuse
	 * to run while it is set.
	 */
	private boolean mIsImageLoading = false;
	private Button vPay;
	public UserPageActivity() {
		// The base class receives the layout resource to inflate for this screen.
		super(R.layout.activity_userpage);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
		vShare = (ImageButton) findViewById(R.id.share);
		vHeadLayout = (RelativeLayout) findViewById(R.id.head_layout);
		vUserBg = (ImageView) findViewById(R.id.user_bg);
		vAvatar = (ImageView) findViewById(R.id.user_avatar);
		vScore = (RatingBar) findViewById(R.id.score);
		vScoreTxt = (TextView) findViewById(R.id.score_txt);
		vSex = (TextView) findViewById(R.id.sex);
		vRemarks = (TextView) findViewById(R.id.user_remark);
		vLocal = (TextView) findViewById(R.id.user_local);
		vJobLayout = (LinearLayout) findViewById(R.id.job_layout);
		vDescLayout = (LinearLayout) findViewById(R.id.desc_layout);
		vJoinLayout = (LinearLayout) findViewById(R.id.jointime_layout);
		vNickName = (TextView) findViewById(R.id.nickname_txt);
		vJobTxt = (TextView) findViewById(R.id.job_txt);
		vDescTxt = (TextView) findViewById(R.id.desc_txt);
		vJoinTime = (TextView) findViewById(R.id.jointime_txt);
		vVisitTitle = (TextView) findViewById(R.id.info_title_visit);
		vVisitCount = (TextView) findViewById(R.id.visit_count);
		vCommentLayout = (LinearLayout) findViewById(R.id.user_comment_layout);
		vLiveCount = (TextView) findViewById(R.id.user_live_count);
		vTravelCount = (TextView) findViewById(R.id.user_travel_count);
		vAlbumCount = (TextView) findViewById(R.id.user_album_count);
		vCommentCount = (TextView) findViewById(R.id.user_comment_count);
		vLive = (ImageButton) findViewById(R.id.user_live);
		vTravel = (ImageButton) findViewById(R.id.user_travel);
		vAlbum = (ImageButton) findViewById(R.id.user_album);
		vComment = (ImageButton) findViewById(R.id.user_comment);
		vWebView = (WebView) findViewById(R.id.webview);
		vFullView = findView(R.id.full_layout);
		vFullImage = (PhotoView) vFullView.findViewById(R.id.photoshow);
		vProgressBar  = (ProgressBar)vFullView.findViewById(R.id.progress);
		vSaveBtn = (ImageButton) vFullView.findViewById(R.id.picsave);
		vUserCustomized = (ImageButton) findViewById(R.id.user_customized);
		vCustomizedBigLayout = (RelativeLayout) findViewById(R.id.customized_layout);
		vCustomizedLayout =  (LinearLayout) findViewById(R.id.customized_background);
		vSend = (Button) findViewById(R.id.send);
		vCancel = (Button) findViewById(R.id.cancel);
		vPhone = (EditText) findViewById(R.id.phone);
		vRemark = (EditText) findViewById(R.id.remark);
		vStartTime = (TextView) findViewById(R.id.startTime);
		vEndTime = (TextView) findViewById(R.id.endTime);
		vInfoTitle = (TextView) findViewById(R.id.info_title);
		vPay = (Button) findViewById(R.id.payBtn);
	}
	
	@Override
	protected void init() {
		// Header height follows screen width at the 720/1080 ratio, e.g. SCREEN_W 1080 gives 720
		// and SCREEN_W 720 gives 480; when the width is not known yet (0 or less) the layout keeps
		// its own size.
		if (TazuApplication.SCREEN_W > 0) {
			int bannerHeight = TazuApplication.SCREEN_W * PIC_H / PIC_W;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vHeadLayout.getLayoutParams();
			lp.width = TazuApplication.SCREEN_W;
			lp.height = bannerHeight;
			vHeadLayout.setLayoutParams(lp);
		}
		Intent intent = getIntent();
		// A full User in the extras is shown at once with no network call; otherwise a UserID or
		// nickname is needed to fetch one, and with neither the screen closes.
		if (intent != null && intent.hasExtra("UserInfo")) {
			mUser = (User) intent.getSerializableExtra("UserInfo");
		}
		if (mUser != null) {
			updateView();
		} else {
			if (intent != null && intent.hasExtra("UserID")) {
				mCurUid = intent.getStringExtra("UserID");
			}
			if (intent != null && intent.hasExtra("nickname")) {
				mCurNickname = intent.getStringExtra("nickname");
			}
			if (StringUtil.isEmpty(mCurUid) && StringUtil.isEmpty(mCurNickname)) {
				finish();
			} else {
				getUserInfo(mCurUid, mCurNickname);
			}
		}
	}
	
	private void updateView() {
		if (mUser != null) {
			// Depends on User.equals matching the logged-in user. The session code and id are
			// copied over from the stored user before the profile replaces it in ConfigManager, so
			// the saved login keeps its session. The request button is hidden on one's own page.
			if (mUser.equals(ConfigManager.getUser())) {
				mUser.setSessionCode(ConfigManager.getUser().getSessionCode());
				mUser.setId(ConfigManager.getUser().getId());
				ConfigManager.setUser(mUser, null, false);
				vUserCustomized.setVisibility(View.GONE);
			}
			vTitle.setText(mUser.getNickname() + "的主页");
			// Only captains can be shared, so the share button is visible only for them.
			if (mUser != null && !mUser.isCaptain()) {
				vShare.setVisibility(View.GONE);
			} else {
				vShare.setVisibility(View.VISIBLE);
			}
			SelvetraImageLoader.getInstance().displayBlurImage(mUser.getBgImgUrl(), vUserBg, 0);
			String avatar = ImageUrlUtil.getHeadImageUrl(mUser.getAvatar());
			// The avatar goes through getHeadImageUrl and is sized at 80dp converted to pixels for
			// this screen's density.
			SelvetraImageLoader.getInstance().displayImage(avatar, vAvatar, true, SystemUtil.dip2px(getApplicationContext(), 80));
			vNickName.setText(mUser.getNickname());
			String sex = mUser.getSex();
			int icon = R.drawable.age_girl_b;
			// Only the value "1" selects the boy icon; any other value, null included, keeps the
			// girl icon.
			if ("1".equals(sex)) {
				icon = R.drawable.age_boy_b;
			}
			vSex.setBackgroundResource(icon);
			String age = mUser.getAge();
			// The literal text "null" is treated like an empty age, and both show a placeholder.
			if (StringUtil.isEmpty(age) || "null".equals(age)) {
				age = "··";
			}
			vSex.setText(age);
			
			// Captains get location, score, job, description, comment count, pay button and HTML
			// content; ordinary users get join time and visited cities instead.
			if (mUser.isCaptain()) {
				vInfoTitle.setText("小友资料");
				vLocal.setVisibility(View.VISIBLE);
				vLocal.setText(mUser.getLocation());
				vScore.setRating(mUser.getScore());
				vScoreTxt.setText(mUser.getScore()+"");
				if (!StringUtil.isEmpty(mUser.getRemarks())) {
					vRemarks.setText(mUser.getRemarks());
					// The plain remark text is set first and is then replaced by the styled
					// version, but only when getMultiSize returns one.
					SpannableStringBuilder style = TazuPublicFunction.getMultiSize(mUser.getRemarks(),0, 1, 28);
					if (style != null) {
						vRemarks.setText(style);
					}
				}
				vJobLayout.setVisibility(View.VISIBLE);
				vJobTxt.setText(mUser.getJob());
				vDescLayout.setVisibility(View.VISIBLE);
				vDescTxt.setText(mUser.getDesc());
				vJoinLayout.setVisibility(View.GONE);
				vVisitTitle.setVisibility(View.GONE);
				vVisitCount.setVisibility(View.GONE);
				vPay.setVisibility(View.VISIBLE);
				vCommentLayout.setVisibility(View.VISIBLE);
				showCount(vCommentCount, "评价", mUser.getCommentCount());
				// The profile HTML is loaded with no base URL; taps on its links are routed by the
				// WebViewClient set in setListeners.
				vWebView.loadDataWithBaseURL(null, mUser.getContent(), "text/html", "utf-8", null);	
			} else {
				if (vMenuShare != null) {
					vMenuShare.setVisible(false);
				}
				vInfoTitle.setText("TA的资料");
				vLocal.setVisibility(View.GONE);
				vUserCustomized.setVisibility(View.GONE);
				vScore.setVisibility(View.GONE);
				vScoreTxt.setVisibility(View.GONE);
				if (!StringUtil.isEmpty(mUser.getDesc())) {
					vRemarks.setText(mUser.getDesc());
				}
				vJobLayout.setVisibility(View.GONE);
				vDescLayout.setVisibility(View.GONE);
				vJoinLayout.setVisibility(View.VISIBLE);
				long joinTime = mUser.getJoinTime();
				// Join time is stored in seconds and multiplied by 1000 for formatting; zero or
				// negative values show a fixed fallback text.
				if (joinTime <= 0) {
					vJoinTime.setText("很久很久了");
				} else {
					vJoinTime.setText(TazuPublicFunction.getTimeByMillis("yyyy/MM/dd", joinTime*1000));
				}
				vVisitTitle.setVisibility(View.VISIBLE);
				vVisitCount.setVisibility(View.VISIBLE);
				vPay.setVisibility(View.GONE);
				vVisitCount.setText("TA走过" + mUser.getVisitCount() + "个城市");
				vCommentLayout.setVisibility(View.GONE);
				vWebView.setVisibility(View.GONE);
			}	
			// These three counts are shown for both kinds of user.
			showCount(vLiveCount, getResources().getString(R.string.index_live), mUser.getLiveCount());
			showCount(vTravelCount, getResources().getString(R.string.index_travel), mUser.getPublishCount());
			showCount(vAlbumCount, getResources().getString(R.string.album), mUser.getAlbumCount());
		}
	}
	
	/**
	 * Caps the number shown after a label, e.g. count 0 or -1 gives "title", 5 gives "title(5)"
	 * and 150 gives "title(99+)".
	 */
	private void showCount(TextView tv, String title, int count) {
		if (count <= 0) {
			tv.setText(title);
		} else if (count > 99) {
			tv.setText(title + "(99+)");
		} else {
			tv.setText(title + "(" + count + ")");
		}
	}
	
	private void gotoCaptainCommentListActivity() {
		if (mUser != null) {
			Intent intent = new Intent(getApplicationContext(), CaptainCommentListActivity.class);
			// The id is handed to the next screen through the shared TazuApplication.mHashMap
			// under "UserID", not as an intent extra.
			TazuApplication.mHashMap.put("UserID", mUser.getId());
			startActivity(intent);
			MobclickAgent.onEvent(getApplicationContext(), "CaptainDetailCommentClick");
		}
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the request form is open, back closes it first instead of leaving the
				// screen.
				if (vCustomizedBigLayout.getVisibility() == View.VISIBLE) {
					showOrHideCustomizedLayout();
				} else {
					finish();
				}
			}
		});
		vShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The share button also only closes the form when it is open, and shares only for
                // captains.
                if (vCustomizedBigLayout.getVisibility() == View.VISIBLE) {
                    showOrHideCustomizedLayout();
                } else {
                    if (mUser != null && mUser.isCaptain()) {
                        share();
                    }
                }
			}
		});
		vTravel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					Intent intent = new Intent(getApplicationContext(), SimpleTravelListActivity.class);
					// The list screen is told by "listType" to show published travels, alongside
					// the user id.
					TazuApplication.mHashMap.put("listType", SimpleTravelListActivity.TRAVEL_LISTTYPE_PUBLISH);
					TazuApplication.mHashMap.put("UserID", mUser.getId());
					startActivity(intent);
					MobclickAgent.onEvent(getApplicationContext(), "CaptainDetailTravelClick");
				}
			}
		});
		vAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					Intent intent = new Intent(getApplicationContext(), AlbumListActivity.class);
					TazuApplication.mHashMap.put("UserID", mUser.getId());
					startActivity(intent);
					MobclickAgent.onEvent(getApplicationContext(), "CaptainDetailAlbumClick");
				}
			}
		});
		vComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoCaptainCommentListActivity();
			}
		});
		// A captain's city opens the city list in browse mode, whose cities list their local guides.
		vLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserPageActivity.this, CityListActivity.class));
			}
		});
		vLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					Intent intent = new Intent(getApplicationContext(), LiveListActivity.class);
					TazuApplication.mHashMap.put("UserID", mUser.getId());
					startActivity(intent);
					MobclickAgent.onEvent(getApplicationContext(), "CaptainDetailLiveClick");
				}
			}
		});
		// A tap on the photo or on its background closes the viewer and clears the fullscreen flag
		// added when it opened.
		vFullImage.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			public void onViewTap(View view, float x, float y) {
				vFullView.setVisibility(View.GONE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
		vFullView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vFullView.setVisibility(View.GONE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
		vAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					vFullView.setVisibility(View.VISIBLE);
					// The full viewer loads the raw avatar URL, not the head-size one. The
					// progress bar stays visible until loading completes or fails.
					SelvetraImageLoader.getInstance().displayImage(mUser.getAvatar(), vFullImage, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							vProgressBar.setVisibility(View.VISIBLE);
							super.onLoadingStarted(imageUri, view);
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							vProgressBar.setVisibility(View.GONE);
							UIUtil.showShortMessage("加载失败");
							super.onLoadingFailed(imageUri, view, failReason);
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							vProgressBar.setVisibility(View.GONE);
							super.onLoadingComplete(imageUri, view, loadedImage);
						}
					});
					// Fullscreen is set here and cleared on each close path: photo tap, background
					// tap and back.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		});
		vWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// "ylx:" links carry a JSON payload that is turned into an in-app intent
				if (url != null && url.startsWith("ylx:")) {
					// Everything after the first colon is parsed as JSON, e.g.
					// ylx:{"type":...,"data":{...}}. The "data" object is turned back into a
					// string and handed with "type" to getIntentByPushInfo; a null intent starts
					// nothing, and malformed JSON is only logged.
					String data = url.substring(url.indexOf(":")+1);
					if (!StringUtil.isEmpty(data)) {
						try {
							JSONObject jo = new JSONObject(data);
							String type = jo.optString("type");
							JSONObject joData = jo.optJSONObject("data");
							String value = null;
							if (joData != null) {
								value = joData.toString();
							}
							Intent intent = TazuPublicFunction.getIntentByPushInfo(getApplicationContext(), type, value);
							if (intent != null) {
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Any other URL loads inside the same WebView; returning true in every branch
					// stops the WebView from handling the link itself.
					view.loadUrl(url);
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

        vUserCustomized.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user is sent to login. A logged-in user gets the phone field
                // prefilled from the account, and the form opens only on a captain's page.
                User loginUser = ConfigManager.getUser();
                MobclickAgent.onEvent(getApplicationContext(), "CaptainDetailYueClick");
                if (loginUser == null) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    String loginUserMobile = loginUser.getMobile();
                    if (!StringUtil.isEmpty(loginUserMobile)) {
                        vPhone.setText(loginUserMobile);
                    }
                    if (mUser != null && mUser.isCaptain()) {
                        showOrHideCustomizedLayout();
                    }
                }
            }
        });
		// The empty listener consumes taps on the form itself so they do not reach the outer
		// layout, whose tap closes the form.
		vCustomizedLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		vCustomizedBigLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideCustomizedLayout();
			}
		});
		vStartTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field type is set before the picker opens because its callback reads it. An
				// empty field starts the picker on today in "yyyy-M-d", the format used for
				// parsing everywhere else here.
				mSelectTimeType = 0;
				String time = vStartTime.getText().toString();
				if (StringUtil.isEmpty(time)) {
					time = TazuPublicFunction.getTimeByMillis("yyyy-M-d", System.currentTimeMillis());
				}
				showDatePicker("选择开始时间", time);
				hideKeyboard();
			}
		});
		vEndTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectTimeType = 1;
				String time = vEndTime.getText().toString();
				if (StringUtil.isEmpty(time)) {
					time = TazuPublicFunction.getTimeByMillis("yyyy-M-d", System.currentTimeMillis());
				}
				showDatePicker("选择结束时间", time);
				hideKeyboard();
			}
		});
		vSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					String phone = vPhone.getText().toString();
					String remark = vRemark.getText().toString();
					// The phone must be non-empty and at least 11 characters long, and the remark
					// must be non-empty; the first failing field takes focus.
					if (StringUtil.isEmpty(phone) || phone.length() < 11) {
						UIUtil.showShortMessage("留下你的联系方式，让玩家可以及时和你联系");
						vPhone.requestFocus();
					} else if (StringUtil.isEmpty(remark)) {
						UIUtil.showShortMessage("想让玩家带你玩什么？ 大胆写出来");
						vRemark.requestFocus();
					} else {
						String startTime = vStartTime.getText().toString();
						mStartTime = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", startTime);
						// A parsed result below 1000 ms is treated as no usable date: the picker
						// reopens on that field and nothing is sent.
						if (mStartTime < 1000){
							UIUtil.showShortMessage("准备什么时候去玩？选个时间吧");
							mSelectTimeType = 0;
							showDatePicker("选择开始时间", startTime);
							hideKeyboard();
						} else {
							String endTime = vEndTime.getText().toString();
							mEndTime = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", endTime);
							if (mEndTime < 1000) {
								UIUtil.showShortMessage("准备玩多久？选个时间吧");
								mSelectTimeType = 1;
								showDatePicker("选择结束时间", endTime);
								hideKeyboard();
							} else {
								// The form closes right after the request is issued, without
								// waiting for the server's answer, which arrives later as a toast.
								captainService(mUser.getId(), phone, remark, mStartTime, mEndTime);
								showOrHideCustomizedLayout();
							}
						}
					}
				}
			}
		});
		vCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideCustomizedLayout();
			}
		});
		vSaveBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Saving is refused while any download is running. The file name is the MD5 of the
				// avatar URL, so saving the same avatar again writes to the same path.
				if (mIsImageLoading) {
					UIUtil.showShortMessage("下载中,请稍候...");
				} else {
					String fileName = SafetyUtil.encryptStringToMd5(mUser.getAvatar(), "32");
					mLocalPath = ConfigManager.IMG_PATH + "avatar_" + fileName + ".jpg";
					new DownLoadImage(true).execute(mUser.getAvatar(), mLocalPath);
				}
			}
		});
        vPay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                User loginUser = ConfigManager.getUser();
                if (loginUser == null) {
                    UIUtil.showLongMessage(getApplicationContext(), "请先登录");
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                } else {
                	// The user and a "from" value of 0 reach the appointment screen through
                	// mHashMap, not as intent extras.
                	TazuApplication.mHashMap.put("UserInfo", mUser);
                    Intent intent = new Intent(getApplicationContext(), AppointmentActivity.class);
                    TazuApplication.mHashMap.put("from", 0);
                    startActivity(intent);
                }
            }
        });	
	}
	
	/**
	 * Blocked while a download runs so the share image path can be filled first. mSharePath is
	 * only filled by the download started after getUserInfo succeeds, so for a user passed in the
	 * intent it stays null here.
	 */
	private void share() {
		if (mUser != null) {
			if (mIsImageLoading) {
				UIUtil.showShortMessage("数据准备中，请稍候分享");
			} else {
				ShareUtil shareUtil = new ShareUtil(this);
				String title = mUser.getNickname();
				String job = mUser.getJob();
				if (StringUtil.isEmpty(job)) {
					title = title + " 又旅行|约个会玩的人";
				} else {
					// E.g. nickname "A" with job "guide" gives "A(guide)" followed by the fixed
					// slogan; with no job the parentheses are left out.
					title = title + "(" + job + ") 又旅行|约个会玩的人";
				}
				shareUtil.showShareDialog(this, title, title, mUser.getShareUrl(), mSharePath, mUser.getShareImg(), false);
			}
		}
	}
	
	/**
	 * The picker stays open until the chosen date fits the other field. The start may not be later
	 * than the end, and the end may not be earlier than the start; equal dates pass.
	 */
	private void showDatePicker(String title, String curDate) {
		final DatePicker vDatePicker = new DatePicker(this, title, curDate);
		vDatePicker.setListener(new  DatePicker.onPickerclickBtnListener() {
			@Override
			public void onclick(String date, int yearIndex, BaseInfo<String> year, int monthIndex, BaseInfo<String> month, int dayIndex, BaseInfo<String> day) {
				if (mSelectTimeType == 0) {
					String endTime = vEndTime.getText().toString();
					if (!StringUtil.isEmpty(endTime)) {
						long end = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", endTime);
						long select = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", date);
						// Only a start strictly after the end is rejected, e.g. start 2-5 with end
						// 2-3, while a start equal to the end is accepted.
						if (end - select < 0) {
							UIUtil.showShortMessage("开始时间需要在结束时间之前");
							return;
						}
					}
					vDatePicker.dismiss();
					vStartTime.setText(date);
				} else if (mSelectTimeType == 1) {
					String startTime = vStartTime.getText().toString();
					if (!StringUtil.isEmpty(startTime)) {
						long start = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", startTime);
						long select = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", date);
						if (start - select > 0) {
							UIUtil.showShortMessage("结束时间需要在开始时间后面");
							return;
						}
					}
					vDatePicker.dismiss();
					vEndTime.setText(date);
				}
			}
		});
	}
	
	/**
	 * The loading dialog is created in onPreExecute and kept by the listener itself. On success
	 * the page is drawn and the share image download starts; on error the code and message are
	 * toasted and the screen closes, since there is nothing to show.
	 */
	private void getUserInfo(String uid, String nickname) {
		UserManager.instance().getUserInfo(uid, nickname, new ContentListener<User>() {
			private ProgressDialog mProgressDialog = null;
			
			@Override
			public void onSuccess(User result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mUser = result;
				updateView();
				if (mUser != null) {
					// A single parameter makes DownLoadImage cache the image for sharing and set
					// mSharePath.
					new DownLoadImage().execute(mUser.getShareImg());
				}
			}

			@Override
			public void onError(String code, String msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), code+":"+msg,Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(UserPageActivity.this, getResources().getString(R.string.loading));
				mProgressDialog.show();
			}
		});
	}
	
	private void captainService(String captainUid, String mobile, String remark, long startTime, long endTime) {
		UserManager.instance().captainService(captainUid, mobile, remark, startTime, endTime, new ContentListener<String>() {
			private ProgressDialog mProgressDialog = null;
			
			@Override
			public void onSuccess(String result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// The server's result string is shown to the user as-is.
				UIUtil.showShortMessage(result);
			}

			@Override
			public void onError(String code, String msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), code+":"+msg,Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(UserPageActivity.this, "需求发送中...");
				mProgressDialog.show();
			}
		});
	}
	
	/**
	 * Toggles the request form. Showing slides it up from one full height of itself below its
	 * place to its place in 200 ms, and hiding slides it back down. Visibility changes as soon as
	 * the animation starts. An INVISIBLE layout matches neither branch, so the call then does
	 * nothing.
	 */
	private void showOrHideCustomizedLayout() {
		if (vCustomizedBigLayout.getVisibility() == View.GONE) {
			TranslateAnimation showaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			showaction.setDuration(200);
			vCustomizedBigLayout.startAnimation(showaction);
			vCustomizedBigLayout.setVisibility(View.VISIBLE);
		} else if (vCustomizedBigLayout.getVisibility() == View.VISIBLE) {
			TranslateAnimation hideaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			hideaction.setDuration(200);
			vCustomizedBigLayout.startAnimation(hideaction);
			vCustomizedBigLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs one image download off the main thread. As an inner class it writes the activity fields
	 * mIsImageLoading, mLocalPath and mSharePath directly.
	 */
	class DownLoadImage extends AsyncTask<String, Void, Void> {
		
		private boolean mIsDownloadAvatar = false;

		public DownLoadImage(){};
		
		public DownLoadImage(boolean isDownloadAvatar) {
			this.mIsDownloadAvatar = true;
		}
		
		@Override
		protected void onPreExecute() {
			mIsImageLoading = true;
		}
		
		// Two params: save the image at params[0] to the path params[1]; one param: cache it for sharing
		@Override
		protected Void doInBackground(String... params) {
			if (params.length >= 2) {
				TazuPublicFunction.downLoadImage(params[0], params[1]);
				// The path is stored again here so onPostExecute reports the file that was
				// written.
				mLocalPath = params[1];
			} else {
				// The image loader fetches synchronously, which is fine on this worker thread, and
				// returns a local file path for the share dialog.
				mSharePath = SelvetraImageLoader.getInstance().loadImageForPathSync(params[0]);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mIsImageLoading = false;
			// For avatar saves the user sees where the file went, and the path is passed on to
			// TazuPublicFunction.scanPhotos.
			if (mIsDownloadAvatar) {
				UIUtil.showShortMessage("图片保存到：" + mLocalPath);
				TazuPublicFunction.scanPhotos(mLocalPath, getApplicationContext());
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes layers in order: full-screen avatar first, then the request form, and only
		// then the activity.
		if (vFullView.getVisibility() == View.VISIBLE) {
			vFullView.setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (vCustomizedBigLayout.getVisibility() == View.VISIBLE) {
			showOrHideCustomizedLayout();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token of the window holding the phone field is used, so the keyboard hides whichever
		// field in that window has focus.
		imm.hideSoftInputFromWindow(vPhone.getWindowToken(), 0);
	}
}
