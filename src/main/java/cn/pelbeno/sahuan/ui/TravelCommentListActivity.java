/*
 * Shows one travel activity's comments in a paged list. init takes the activity ID from the shared
 * TazuApplication.mHashMap and removes it, binds CommentListAdapter and requests page mCurPage
 * through MainManager. The ContentListener callbacks update mInfoList, mTotalPage and mCurPage and
 * push the list into the adapter. isLoading is set in onPreExecute and cleared on success or
 * error, and getTravelCommentList starts no request while it is set.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.CommentInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.CommentTagsView;
import cn.pelbeno.sahuan.widget.SpanTextView;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class TravelCommentListActivity extends BaseActivity {
	
	private ListView vList = null;
	private ImageButton vBack = null;
	private TextView vTitle = null;
	
	private CommentListAdapter mAdapter = null;
	private List<CommentInfo> mInfoList = null;

	//参Id
	private String mTravelID = null;
	
	//分页加载
	private int mTotalPage = 1;
	private int mCurPage = 1;
	
	//正在加载中
	private boolean isLoading = false;

	public TravelCommentListActivity() {
		super(R.layout.activity_list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vList =(ListView)findViewById(R.id.live_list);
		vBack = (ImageButton)findViewById(R.id.back);
		vTitle = (TextView)findViewById(R.id.title);
	}

	@Override
	protected void init() {
		// Reading and then removing the key makes the hand-off one-shot; if the key is absent,
		// mTravelID stays null and is still sent with the request.
		if(TazuApplication.mHashMap.containsKey("travelID")){
			mTravelID = (String)TazuApplication.mHashMap.get("travelID");
			TazuApplication.mHashMap.remove("travelID");
		}
		
		mAdapter = new CommentListAdapter(getApplicationContext(), null);
		vList.setAdapter(mAdapter);
		getTravelCommentList();
		
		// The adapter receives whatever mInfoList holds at this moment; the success callback sets
		// the data source again once results arrive.
		mAdapter.setDataSource(mInfoList);
		vTitle.setText("活动评价");
	}
	
	
	/**
	 * 获取参加活动评论列表
	 */
	private void getTravelCommentList() {
		// The guard drops calls made while a page is pending, so one page cannot be fetched twice
		// at once.
		if(!isLoading){
			MainManager.instance().getTravelCommentList(mTravelID, mCurPage, new ContentListener<ResultInfo<CommentInfo>>(){
				private ProgressDialog mProgressDialog = null;

				@Override
				public void onSuccess(ResultInfo<CommentInfo> result) {
					if(mProgressDialog != null){
						mProgressDialog.dismiss();
					}
					isLoading = false;
					if(result != null) {
						mTotalPage = result.getTotalPage();
						// Page 1 replaces the list with the result's list, while later pages
						// append to it. For example, page 1 with 10 comments gives 10 rows and a
						// following page of 10 gives 20, with the list created first if it is
						// still null.
						if(mCurPage == 1){
							mInfoList = result.getInfoList();
						}else{
							if(mInfoList == null){
								mInfoList = new ArrayList<CommentInfo>();
							}
							mInfoList.addAll(result.getInfoList());
						}
						
						// An empty first page does not reach the adapter, so rows already shown
						// stay visible.
						if(mInfoList != null && mInfoList.size() > 0){
							mAdapter.setDataSource(mInfoList);
						}
					}
					// The page counter advances after every success, including a null result, so
					// the next call asks for the following page.
					mCurPage++;
				}
				
				@Override
				public void onError(String code, String msg) {
					if(mProgressDialog != null){
						mProgressDialog.dismiss();
					}
					isLoading = false;
					UIUtil.showShortMessage(msg);
				}
				
				@Override
				public void onPreExecute(){
					isLoading = true;
					// Only the first page shows a blocking dialog, which is why both callbacks
					// check mProgressDialog for null before dismissing it.
					if(mCurPage == 1){
						mProgressDialog = UIUtil.getLoadingDialog(TravelCommentListActivity.this,
								getResources().getString(R.string.loading));
						mProgressDialog.show();
					}
				}
			});
		}
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	 /**
	  * Each row shows the publisher's avatar and nickname, a rating, tags, the comment text and a
	  * relative time, with the activity name hidden.
	  */
	 public class CommentListAdapter extends EfficientAdapter<CommentInfo> {
			private class ViewHolder{
				private ImageView vImg;
				private TextView vNickname;
				private RatingBar vScore;
				private TextView vTravelName;
				private CommentTagsView vTagView;
				private SpanTextView vCommentContent;
				private TextView vTime;
			}
		    
		    
		    public CommentListAdapter(Context context, List<CommentInfo> dataList) {
		        super(context, dataList);
		    }

		    @Override
			protected int getItemLayout() {
				return R.layout.item_captain_comment;
			}

		    @Override
			protected void initView(View v) {
		    	// A holder is built only for a view without a tag, so a recycled row reuses its
		    	// cached children.
		    	if(v.getTag() == null){
		    		ViewHolder holder = new ViewHolder();
		    		holder.vImg = (ImageView)v.findViewById(R.id.contact_img);
		    		holder.vNickname = (TextView)v.findViewById(R.id.contact_name);
		    		holder.vScore = (RatingBar)v.findViewById(R.id.score);
		    		holder.vTagView = (CommentTagsView)v.findViewById(R.id.tag_view);
		    		holder.vCommentContent = (SpanTextView)v.findViewById(R.id.comment_content);
		    		holder.vTravelName = (TextView)v.findViewById(R.id.travel_name);
		    		holder.vTime = (TextView)v.findViewById(R.id.comment_time);
		    		v.setTag(holder);
		    	}
			}
		    
			/**
			 * The rating shown is the captain score divided by 10, so a stored 45 becomes 4.5
			 * stars.
			 */
			@Override
			protected void bindView(View view, CommentInfo info, int pos) {
				ViewHolder holder = (ViewHolder)view.getTag();
				if(info != null){
					//设置发布者基本信息
					final User user = info.getPublisher();
					if(user != null){
						SelvetraImageLoader.getInstance().displayImage(ImageUrlUtil.getHeadImageUrl(user.getAvatar()),
								holder.vImg, true, SystemUtil.dip2px(getApplicationContext(), 48f));
						holder.vNickname.setText(user.getNickname());
						// user is final, so both the avatar and the nickname click open that
						// publisher's UserPageActivity with "UserID".
						holder.vImg.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
								intent.putExtra("UserID", user.getId());
								startActivity(intent);
							}
						});
						holder.vNickname.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
								intent.putExtra("UserID", user.getId());
								startActivity(intent);
							}
						});
					}
					
					//设置评分
					holder.vScore.setRating(info.getCaptainScore()/10f);
					//设置评价标签
					List<String> tagList = info.getTagList();
					// The tag view is hidden when the list is null or empty, so a recycled row
					// does not keep a previous comment's tags.
					if(tagList != null && tagList.size() > 0){
						holder.vTagView.setVisibility(View.VISIBLE);
						holder.vTagView.setDataSource(tagList);
					}else{
						holder.vTagView.setVisibility(View.GONE);
					}
					//设置评价内容
					holder.vCommentContent.setText(info.getContent());
					// The stored time is in seconds; multiplying by 1000L converts it to
					// milliseconds in long arithmetic, so large values do not overflow int.
					holder.vTime.setText(TazuPublicFunction.getPublishTimeByMillis(info.getTime()*1000L));
					// The activity name is hidden on every row of this list.
					holder.vTravelName.setVisibility(View.GONE);
				}
			}
		    
		}
	
	
	class LoginAsyncTask extends AsyncTask<Object, Object, User> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		 
		@Override
		protected User doInBackground(Object... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			// The activity closes only when the background step returns a User; a null result
			// leaves the screen open.
			if(result != null){
				finish();
			}
		}
	}
}
