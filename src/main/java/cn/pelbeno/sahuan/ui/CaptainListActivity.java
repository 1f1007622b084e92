/*
 * Shows a paged list of users in one of two modes: a general captain list, optionally narrowed to
 * one city, or the results of a keyword search. init takes its inputs from
 * TazuApplication.mHashMap, removing each key after reading it, and starts the first request. Both
 * loaders share mCurPage, mTotalPage, isLoading and mInfoList. Page 1 replaces the list and later
 * pages append to it. The scroll listener asks for the next page near the end of the list, while
 * the retry button and a city picked in another screen reset mCurPage to 1 and reload.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.SearchResultInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CaptainListActivity extends BaseActivity {

	private ImageButton vBack = null;
	private TextView vTitle = null;
	private ListView vList = null;
	private LinearLayout vFilterLayout = null;
	
	private CaptainListAdapter mAdapter = null;
	private  List<User> mInfoList = null; 
	private LinearLayout vFilterBackground = null;
	private LinearLayout vBlankLayout = null;
	
	/**
	 * Page count reported by the last successful response; the scroll listener stops requesting
	 * once mCurPage exceeds it.
	 */
	private int mTotalPage = 1;
	/**
	 * Number of the next page to request, counting from 1; each success callback increments it,
	 * even when the result is null.
	 */
	private int mCurPage = 1;
	/**
	 * Set in onPreExecute and cleared on success or error, so scroll events that fire during a
	 * request do not start a second one.
	 */
	private boolean isLoading = false;
	/**
	 * Null or empty selects captain-list mode; any other value selects search mode and is passed
	 * as the search type.
	 */
	private String mType = null;
	private String mKeyword = null;
	private CityInfo mCityInfo = null;

	public CaptainListActivity() {
		super(R.layout.activity_list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
		vList = (ListView) findViewById(R.id.live_list);
		vFilterLayout = (LinearLayout)findViewById(R.id.filterLayout);
		vFilterBackground =(LinearLayout)findViewById(R.id.filterBackground);
		vBlankLayout = (LinearLayout)findViewById(R.id.layout_blank);
	}

	@Override
	protected void init() {
		// The adapter starts with no rows; the request callbacks fill it once data arrives.
		mAdapter = new CaptainListAdapter(getApplicationContext(), null);
		vList.setAdapter(mAdapter);
		
		// Keys are removed after reading so a later screen using the shared map does not pick up
		// stale values.
		if(TazuApplication.mHashMap.containsKey("type")){
			mType = (String)TazuApplication.mHashMap.get("type");
			TazuApplication.mHashMap.remove("type");
		}
		
		if(mType == null){
			if(TazuApplication.mHashMap.containsKey("infolist")){
				mCityInfo = (CityInfo)TazuApplication.mHashMap.get("infolist");
				TazuApplication.mHashMap.remove("infolist");
			}
			getCaptainList(false);
			vTitle.setText(R.string.index_captain);
		}else{
			if(TazuApplication.mHashMap.containsKey("id")){
				mKeyword = (String)TazuApplication.mHashMap.get("id");
				TazuApplication.mHashMap.remove("id");
			}
			
			// The title is the keyword wrapped in quotation marks, followed by a fixed suffix.
			vTitle.setText("\"" + mKeyword +"\"的人");
			
			searchByKeywords();
		}
		
		mAdapter.setDataSource(mInfoList);	
	}
	
	/**
	 * Sends at most one city name, and only when a city is set and its name is non-empty;
	 * otherwise cityList stays null. The request asks for page mCurPage.
	 */
	private void getCaptainList(boolean isHistory){
		if(!isLoading){
			List<String> cityList = null;
			if(mCityInfo != null){
				String cityName = mCityInfo.getCityName();
				if(!StringUtil.isEmpty(cityName)){
					cityList = new ArrayList<String>();
					cityList.add(cityName);
				}
			}
			
			MainManager.instance().getCaptainList(cityList, isHistory, mCurPage,
					new ContentListener<ResultInfo<User>>() {
						// The loading dialog is created only for page 1, so later pages load
						// silently while the user scrolls.
						private ProgressDialog mProgressDialog = null;
						
						@Override
						public void onSuccess(ResultInfo<User> result) {
							if(mProgressDialog != null){
								mProgressDialog.dismiss();
							}
							isLoading = false;
							if(result != null){
								mTotalPage = result.getTotalPage(); 
								// For example, with mCurPage 1 the response list replaces
								// mInfoList, so a retry or city change starts clean; with mCurPage
								// 2 its users are appended after page 1.
								if(mCurPage == 1){
									mInfoList = result.getInfoList();
								}else{
									if(mInfoList == null){
										mInfoList = new ArrayList<User>();
									}
									
									if(result.getInfoList() != null){
										mInfoList.addAll(result.getInfoList());
									}
								}
								
								// Status 3 shows the empty-data image with a retry button; status
								// 0 hides the blank layout and shows the rows.
								if(mInfoList == null || mInfoList.size() <= 0){
									setBlakLayoutStatus(3);
								}else{
									setBlakLayoutStatus(0);
									mAdapter.setDataSource(mInfoList);	
								}
							}
							
							mCurPage ++;
						}

						@Override
						public void onError(String code, String msg) {
							if(mProgressDialog != null){
								mProgressDialog.dismiss();
							}
							isLoading = false;
						}

						@Override
						public void onPreExecute() {
							isLoading = true;
							if(mCurPage == 1){
								this.mProgressDialog = UIUtil.getLoadingDialog(CaptainListActivity.this, getResources().getString(R.string.loading));
								this.mProgressDialog.show();
							}
						}
						
						@Override
						public void onNetWorkError()
			            {
			                // With nothing loaded yet, the full-screen network-failure state
			                // (status 1) is shown; if rows are already on screen, only a message
			                // is shown so they stay visible.
			                if (mInfoList == null || mInfoList.size() == 0)
			                {
			                    setBlakLayoutStatus(1);
			                }
			                else
			                {
			                    UIUtil.showNetErrorMessage();
			                }
			                
			                super.onNetWorkError();
			            };
						
					});
		}
	}
	
	private void searchByKeywords(){
		// An empty keyword sends no request, so the list stays empty.
		if(!StringUtil.isEmpty(mKeyword) && !isLoading){
			MainManager.instance().search(mType, mKeyword, mCurPage, 
					new ContentListener<SearchResultInfo>() {
						private ProgressDialog mProgressDialog = null;

						@Override
						public void onSuccess(SearchResultInfo result) {
							isLoading = false;
							if(mProgressDialog != null){
								mProgressDialog.dismiss();
							}
							
							if(result != null){
								List<User> userList = result.getUserList();
								mTotalPage = result.getTotalPage();
								// Uses the same page-1-replaces, later-pages-append rule as the
								// captain list, taking its users from getUserList.
								if(mCurPage == 1){
									mInfoList = userList;
								}else{
									if(mInfoList == null){
										mInfoList = new ArrayList<User>();
									}
									
									if(userList != null){
										mInfoList.addAll(userList);
									}
								}
								
								if(mInfoList == null || mInfoList.size() <= 0){
									setBlakLayoutStatus(3);
								}else{
									setBlakLayoutStatus(0);
									mAdapter.setDataSource(mInfoList);	
								}
							}
							
							mCurPage ++;
						}

						@Override
						public void onError(String code, String msg) {
							isLoading = false;
							if(mProgressDialog != null){
								mProgressDialog.dismiss();
							}
							// In search mode the server's error message is shown as a toast, which
							// the captain-list loader does not do.
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public void onPreExecute() {
							isLoading = true;
							if(mCurPage == 1){
								this.mProgressDialog = UIUtil.getLoadingDialog(CaptainListActivity.this, getResources().getString(R.string.loading));
								this.mProgressDialog.show();
							}
						}
						
						@Override
						public void onNetWorkError()
			            {
			                if (mInfoList == null || mInfoList.size() == 0)
			                {
			                    setBlakLayoutStatus(1);
			                }
			                else
			                {
			                    UIUtil.showNetErrorMessage();
			                }
			                
			                super.onNetWorkError();
			            };
						
					});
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
		
		// Giving the background a click listener makes it clickable, so taps on it are consumed
		// instead of reaching the views beneath.
		vFilterBackground.setOnClickListener(new View.OnClickListener() {
      	
      	@Override
      	public void onClick(View v) {
      	}
      });
		
		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Checks the position against the current list so a tap on a row that is no longer
				// in mInfoList does nothing.
				if(mInfoList == null || mInfoList.size() <= position){
					return;
				}
				MobclickAgent.onEvent(getApplicationContext(), "CaptainListClick");
				User info = mInfoList.get(position);
				if(info != null){
					Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
					// The user page receives the selected user's id under the extra key "UserID".
					intent.putExtra("UserID", info.getId());
					startActivity(intent);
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
				// Ignores scroll callbacks while the list has no rows, which also covers the first
				// layout pass.
				if(totalItemCount > 0){
					Logger.d("ss", "onScroll: first:"+ firstVisibleItem + " visibleCount:"+ visibleItemCount + " totalCount:" + totalItemCount);
					// load the next page when close to the end of the list
					if(firstVisibleItem + visibleItemCount >= totalItemCount - 5 && mCurPage <= mTotalPage){
						if(StringUtil.isEmpty(mType)){
							getCaptainList(false);
						}else{
							searchByKeywords();
						}
					}
				}
				
			}
		});
	}
	
	/**
	 * Showing slides the panel in from one full height above its place (-1.0 to 0.0 of its own
	 * height). Hiding runs the reverse over the same 200 ms. Visibility is switched right after
	 * each animation starts.
	 */
	private void showOrHideFilterLayout(){
		if(vFilterLayout.getVisibility() == View.GONE){
      TranslateAnimation showaction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f, 
						Animation.RELATIVE_TO_SELF, 0.0f, 
						Animation.RELATIVE_TO_SELF, -1.0f, 
						Animation.RELATIVE_TO_SELF, 0.0f);
    	showaction.setDuration(200);
      vFilterLayout.startAnimation(showaction);
			vFilterLayout.setVisibility(View.VISIBLE);
		}else if(vFilterLayout.getVisibility() == View.VISIBLE){
      TranslateAnimation hideaction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f, 
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, 
						Animation.RELATIVE_TO_SELF, -1.0f);
    	hideaction.setDuration(200);
      vFilterLayout.startAnimation(hideaction);
			vFilterLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open filter panel; only when it is hidden does Back leave the
		// screen.
		if(vFilterLayout.getVisibility() == View.VISIBLE){
			showOrHideFilterLayout();
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Status codes: 0 hides the blank layout, 1 shows the no-connection image with retry, 2 shows
	 * another image without retry, 3 shows the empty-data image with retry. Other values leave the
	 * layout unchanged.
	 */
	private void setBlakLayoutStatus(int status)
  {
    ImageView blankImage = (ImageView)vBlankLayout.findViewById(R.id.image_blank);
    TextView tryRefresh = (TextView)vBlankLayout.findViewById(R.id.tryrefreshbtn);
    // The retry listener is attached again on every call; it resets mCurPage to 1 so the response
    // replaces the list rather than appending to it.
    tryRefresh.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View view)
      {
				mCurPage = 1;
				if(StringUtil.isEmpty(mType)){
					getCaptainList(false);
				}else{
					searchByKeywords();
				}
      }
		});
    
    switch (status)
    {
      case 0:
      {
        vBlankLayout.setVisibility(View.GONE);
        break;
      }
      case 1: // fail to connect     
      {
        vBlankLayout.setVisibility(View.VISIBLE);
        blankImage.setBackgroundResource(R.drawable.share_unlink);
        tryRefresh.setVisibility(View.VISIBLE);
        break;
      }
      case 2:
      {
        vBlankLayout.setVisibility(View.VISIBLE);
        blankImage.setBackgroundResource(R.drawable.icon_more);
        tryRefresh.setVisibility(View.GONE);
      	break;
      }
      case 3:
      {
        vBlankLayout.setVisibility(View.VISIBLE);
        blankImage.setBackgroundResource(R.drawable.data_null);
        tryRefresh.setVisibility(View.VISIBLE);
      	break;
      }
      default:
        break;
    }
  }
	
	/**
	 * Row adapter for mInfoList; each row's height is scaled to the screen width.
	 */
	public class CaptainListAdapter extends EfficientAdapter<User>{
			
			private int mImgHeight = 0;

			public CaptainListAdapter(Context context, List<User> dataList) {
				super(context, dataList);
				// Scales a 320-pixel design height for a 1080-wide screen; for example, a 720-wide
				// screen gives 720 * 320 / 1080 = 213 in integer division.
				mImgHeight = TazuApplication.SCREEN_W * 320 / 1080;
			}

			@Override
			protected int getItemLayout() {
				return R.layout.item_captain_list;
			}

			@Override
			protected void initView(View v) {
				// The holder is stored as the view's tag, so a recycled row keeps its holder and
				// the lookups run only once per view.
				if(v.getTag() == null){
					ViewHolder holder = new ViewHolder();
					holder.vImg = (ImageView)v.findViewById(R.id.contact_img);
					holder.vNickname = (TextView)v.findViewById(R.id.contact_name);
					holder.vExplain = (TextView)v.findViewById(R.id.contact_explain);
					holder.vInfo = (TextView)v.findViewById(R.id.contact_info);
					holder.vScore = (RatingBar)v.findViewById(R.id.score);
					holder.vSex = (ImageView)v.findViewById(R.id.sex);
					holder.vAge = (TextView)v.findViewById(R.id.age);
					
					v.setTag(holder);
				}
			}

			@Override
			protected void bindView(View view, User info, int pos) {
				ViewHolder holder = (ViewHolder)view.getTag();
				if(info != null){
					// Row height is set on every bind because recycled views come with their own
					// layout params.
					AbsListView.LayoutParams lp = (AbsListView.LayoutParams)view.getLayoutParams();
					lp.height = mImgHeight;
					view.setLayoutParams(lp);
					
					String avatar = ImageUrlUtil.getHeadImageUrl(info.getAvatar());
					SelvetraImageLoader.getInstance().displayImage(avatar, holder.vImg, true, SystemUtil.dip2px(getApplicationContext(), 56.0f));
				
					String desc = info.getDesc();
					// An empty description, or the literal text "null", is shown as a single space
					// so the line keeps its place.
					if(StringUtil.isEmpty(desc) || "null".equals(desc)){
						holder.vExplain.setText(" ");
					}else{
						holder.vExplain.setVisibility(View.VISIBLE);
						holder.vExplain.setText(desc);
					}
					
					String mark = info.getMark();
					
					String job = info.getJob();
					// A non-empty job is appended in parentheses, then the result is trimmed; for
					// example, mark "Guide" and job "Driver" give "Guide (Driver)".
					if(!StringUtil.isEmpty(job)){
						mark += " ("+ job +")";
					}
					
					if(!StringUtil.isEmpty(mark)){
						mark = mark.trim();
						holder.vInfo.setText(mark);
					}
					
					holder.vScore.setRating(info.getScore());
					String nickName = info.getNickname();
					holder.vNickname.setText(info.getNickname());
					// For a nickname like "Li (Pro)", start is 3 and the part from "(" to the end
					// gets the third_default color at size 14. A "(" at index 0 or no "(" at all
					// (-1) leaves the plain text.
					int start = nickName.indexOf("(");
					if(start > 0){
						SpannableStringBuilder style = TazuPublicFunction.getMultiColor(nickName, start, nickName.length() ,getResources().getColor(R.color.third_default), 14);
						if(style != null)
							holder.vNickname.setText(style);
					}
					
					String sex = info.getSex();
					// Only the value "1" selects the male icon; any other value, including null,
					// shows the female icon.
					int resId = R.drawable.ic_female;
	      	if("1".equals(sex))
	      		resId = R.drawable.ic_male;
	      	holder.vSex.setImageResource(resId);
					
					String age = info.getAge();
					// An empty age or the literal "null" is replaced by a placeholder so the field
					// is never blank.
					if(StringUtil.isEmpty(age) || "null".equals(age))
						age = "··"; 
					holder.vAge.setText(age);
				}
			}
			
			private class ViewHolder {
				private ImageView vImg;
				private TextView vNickname;
				private TextView vExplain;
				private TextView vInfo;
				private RatingBar vScore;
				private ImageView vSex;
				private TextView vAge;
			}

		}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 returns a city through the shared map under "SelectCity". A non-null city
		// becomes the filter and reloads the captain list from page 1.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 0:
				if(TazuApplication.mHashMap.containsKey("SelectCity")){
					CityInfo cityInfo = (CityInfo)TazuApplication.mHashMap.get("SelectCity");
					TazuApplication.mHashMap.remove("SelectCity");
					
					if(cityInfo != null){
						mCityInfo = cityInfo;
						mCurPage = 1;
						getCaptainList(false);
					}
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
