/*
 * Shows a paged list of comments left about one user. The user id arrives through
 * TazuApplication.mHashMap under "UserID" and is removed on read, so it is used once.
 * getCaptainCommentList fetches page mCurPage from MainManager; the first page replaces mInfoList
 * and later pages append to it. The scroll listener asks for the next page near the bottom while
 * mCurPage <= mTotalPage, and isLoading keeps overlapping requests out. setBlakLayoutStatus swaps
 * in an empty-data or load-failed panel when there is nothing to show, and CommentListAdapter
 * renders each CommentInfo with links to the publisher's page and the related travel.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class CaptainCommentListActivity extends BaseActivity {
	
	private ListView vList = null;
	private ImageButton vBack = null;
	private TextView vTitle = null;
	
	private CommentListAdapter mAdapter = null;
	private List<CommentInfo> mInfoList = null;

	private String mUserID = null;
	/**
	 * mTotalPage comes from each reply; mCurPage is the next page to request and starts at 1.
	 */
	private int mTotalPage = 1;
	private int mCurPage = 1;
	/**
	 * Set in onPreExecute and cleared in onSuccess and onError; while it is true, further load
	 * calls do nothing.
	 */
	private boolean isLoading = false;
	
	private LinearLayout vBlankLayout = null;

	
	public CaptainCommentListActivity() {
		super(R.layout.activity_list);
	}
	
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
		// The adapter starts with no data; setDataSource is called again from onSuccess once a
		// page arrives.
		mAdapter=new CommentListAdapter(getApplicationContext(),null);
		vList.setAdapter(mAdapter);
		initData();
		mAdapter.setDataSource(mInfoList);
		
		vTitle.setText("Ta的评价");
		
	}
	
	private void initData(){
		// Without the key, or with an empty id, no request is made and the list stays empty.
		if(TazuApplication.mHashMap.containsKey("UserID")){
			mUserID = (String) TazuApplication.mHashMap.get("UserID");
			TazuApplication.mHashMap.remove("UserID");
			if(!StringUtil.isEmpty(mUserID)){
				getCaptainCommentList();
			}
		}
	}
	
	private void getCaptainCommentList() {
		if (!isLoading) {
			MainManager.instance().getCaptainCommentList(mUserID, mCurPage,
					new ContentListener<ResultInfo<CommentInfo>>() {

						private ProgressDialog mProgressDialog = null;

						@Override
						public void onPreExecute() {
							isLoading = true;
							// The loading dialog appears only for the first page; later pages load
							// while the list stays usable.
							if (mCurPage == 1) {
								mProgressDialog = UIUtil.getLoadingDialog(
										CaptainCommentListActivity.this,
										getResources().getString(R.string.loading));
								mProgressDialog.show();
							}
						}

						@Override
						public void onSuccess(ResultInfo<CommentInfo> result) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							isLoading = false;
							if (result != null) {
								// The total page count is refreshed from every reply.
								mTotalPage = result.getTotalPage();
								// Page 1 replaces the list, which also applies after a retry. A
								// null page list on page 2 or later leaves the current rows
								// untouched.
								if (mCurPage == 1) {
									mInfoList = result.getInfoList();
								} else {
									if (mInfoList == null) {
										mInfoList = new ArrayList<CommentInfo>();
									}
									if (result.getInfoList() != null) {
										mInfoList.addAll(result.getInfoList());
									}
								}
								if (mInfoList != null && mInfoList.size() > 0) {
									setBlakLayoutStatus(BLAK_LAYOUT_STATUS_GONE);
									mAdapter.setDataSource(mInfoList);
								} else {
									setBlakLayoutStatus(BLAK_LAYOUT_STATUS_DATA_NULL);
								}
							}
							// The page counter advances even when result is null. Example: with
							// mTotalPage 3, after page 3 loads mCurPage is 4 and the scroll check
							// stops requesting.
							mCurPage++;
						}

						@Override
						public void onError(String code, String msg) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							isLoading = false;

							// An error on an empty list shows the empty-data panel; with rows
							// already shown, only the message is toasted.
							if (mInfoList == null || mInfoList.size() == 0) {
								setBlakLayoutStatus(BLAK_LAYOUT_STATUS_DATA_NULL);

							} else {
								UIUtil.showShortMessage(msg);
							}

						}

						@Override
						public void onNetWorkError() {
							// A network failure with nothing shown gives the load-failed panel
							// with a retry button; otherwise a network-error toast appears. The
							// listener's default handling runs afterwards in both cases.
							if (mInfoList == null || mInfoList.size() == 0) {
								setBlakLayoutStatus(BLAK_LAYOUT_STATUS_LOAD_FAILED);

							} else {
								UIUtil.showNetErrorMessage();
							}
							super.onNetWorkError();
						}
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
		
		vList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					Logger.d(
							"ss",
							"onScroll: first:" + firstVisibleItem
									+ " visibleCount:" + visibleItemCount
									+ " totalCount:" + totalItemCount);
					// Loading starts when the last visible row is within five of the end. Example:
					// with 20 rows, first visible 10 and 6 visible, 16 >= 15, so the next page is
					// requested. isLoading stops repeat calls while scrolling continues.
					if (firstVisibleItem + visibleItemCount >= (totalItemCount - 5)
							&& mCurPage <= mTotalPage) {
						getCaptainCommentList();
					}
				}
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
	 * States for setBlakLayoutStatus: hidden, load failed with retry, loading icon, and no data.
	 */
	private final static int BLAK_LAYOUT_STATUS_GONE = 0;
	private final static int BLAK_LAYOUT_STATUS_LOAD_FAILED = 1;
	private final static int BLAK_LAYOUT_STATUS_LOADING = 2;
	private final static int BLAK_LAYOUT_STATUS_DATA_NULL = 3;

	// 处理 错误 blakLayout 层的 出现和隐藏。
	private void setBlakLayoutStatus(int status) {

		// Both child views are looked up on each call, since every visible state changes them.
		ImageView blankImage = (ImageView) vBlankLayout
				.findViewById(R.id.image_blank);
		TextView tryRefresh = (TextView) vBlankLayout
				.findViewById(R.id.tryrefreshbtn);

		switch (status) {
		case BLAK_LAYOUT_STATUS_GONE:
			vBlankLayout.setVisibility(View.GONE);
			break;
		case BLAK_LAYOUT_STATUS_LOAD_FAILED:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.share_unlink);

			tryRefresh.setText("刷新试试");
			tryRefresh.setVisibility(View.VISIBLE);
			tryRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Resetting to page 1 makes the retried reply replace the list instead of
					// appending to it.
					mCurPage = 1;
					getCaptainCommentList();
				}
			});
			break;
		case BLAK_LAYOUT_STATUS_LOADING:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.icon_more);
			tryRefresh.setVisibility(View.GONE);
			break;
		case BLAK_LAYOUT_STATUS_DATA_NULL:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.data_null);
			tryRefresh.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
	
	public class CommentListAdapter extends EfficientAdapter<CommentInfo> {

		public CommentListAdapter(Context context, List<CommentInfo> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getItemLayout() {
			return R.layout.item_captain_comment;
		}

		@Override
		protected void initView(View v) {
			// The holder is built once per row view; a recycled row keeps its tag and skips the
			// lookups.
			if (v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				holder.vImg = (ImageView) v.findViewById(R.id.contact_img);
				holder.vNickname = (TextView) v.findViewById(R.id.contact_name);
				holder.vScore = (RatingBar) v.findViewById(R.id.score);
				holder.vTagView = (CommentTagsView) v
						.findViewById(R.id.tag_view);
				holder.vCommentContent = (SpanTextView) v
						.findViewById(R.id.comment_content);
				holder.vTravelName = (TextView) v.findViewById(R.id.travel_name);
				holder.vTime = (TextView) v.findViewById(R.id.comment_time);
				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(View view, final CommentInfo info, int pos) {

			ViewHolder holder = (ViewHolder) view.getTag();
			if (info != null) {

				final User user = info.getPublisher();
				// With a null publisher, the avatar, nickname and click handlers a recycled row
				// last held are cleared.
				if(user != null){
					SelvetraImageLoader
							.getInstance()
							.displayImage(
									ImageUrlUtil.getHeadImageUrl(user.getAvatar()),
									holder.vImg, true,
									SystemUtil.dip2px(getApplicationContext(), 24));
					
					holder.vNickname.setText(user.getNickname());
					holder.vImg.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
							// Avatar and nickname both open UserPageActivity with the publisher's
							// id as the "UserID" extra.
							intent.putExtra("UserID", user.getId());
							startActivity(intent);	
						}
					});
					holder.vNickname.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
							intent.putExtra("UserID", user.getId());
							startActivity(intent);	
						}
					});
				}else{
					SelvetraImageLoader.getInstance().displayImage(null, holder.vImg);
					holder.vNickname.setText("");
					holder.vImg.setOnClickListener(null);
					holder.vNickname.setOnClickListener(null);
				}
				
				// The score is on a ten-times scale, so 45 becomes a 4.5 rating.
				holder.vScore.setRating((float) info.getCaptainScore() / 10);
				List<String> tagList = info.getTagList();
				// Empty or missing tags hide the tag view, so a recycled row does not show another
				// comment's tags.
				if (tagList != null && tagList.size() > 0) {
					holder.vTagView.setVisibility(View.VISIBLE);
					holder.vTagView.setDataSource(tagList);
				} else {
					holder.vTagView.setVisibility(View.GONE);
				}
				holder.vCommentContent.setText(info.getContent());
				holder.vTravelName.setText("来自:" + info.getTravelName());
				// The timestamp is in seconds. It is cast to long before being multiplied by 1000,
				// so the millisecond value is computed in long arithmetic.
				holder.vTime.setText(TazuPublicFunction.getPublishTimeByMillis(((long)info.getTime()) * 1000));
				
				// The travel link is set on every bind, replacing the listener from a recycled
				// row; the travel id is passed in a bundle under "travelID".
				holder.vTravelName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),TravelDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("travelID", info.getTravelId());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				
			}

		}

		// 内部holder。
		private class ViewHolder {
			private ImageView vImg;
			private TextView vNickname;
			private CommentTagsView vTagView;
			private TextView vTime;
			private RatingBar vScore;
			private SpanTextView vCommentContent;
			private TextView vTravelName;
		}
	}

}
