/*
 * Lists one user's albums page by page and loads the next page when the list is scrolled near its
 * end. The user id arrives in the shared TazuApplication.mHashMap under "UserID" and is removed
 * once read. getAlbumList asks MainManager for page mCurPage. Its listener toggles isLoading,
 * replaces or extends mInfoList, records the total page count, advances mCurPage and switches the
 * blank layout between hidden, retry and no-data states. Each row shows the album's photos in a
 * grid whose taps open PhotoListActivity or PicShowActivity, again handing data over through
 * mHashMap.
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
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.AlbumInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.TazuGridPhotoShowView;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AlbumListActivity extends BaseActivity {
	/**
	 * Owner of the listed albums; stays null when "UserID" was not in mHashMap, and is passed to
	 * the request as is.
	 */
	private String mUid;

	private ListView vList = null;
	private ImageButton vBack = null;
	private TextView vTitle = null;

	private AlbumListAdapter mAdapter = null;
	private List<AlbumInfo> mInfoList = null;

	/**
	 * Page count from the last successful response; the scroll listener stops requesting once
	 * mCurPage is past it.
	 */
	private int mTotalPage = 1;
	/**
	 * Next page to request, starting at 1; page 1 replaces the list, later pages are appended.
	 */
	private int mCurPage = 1;

	/**
	 * Set in onPreExecute and cleared in onSuccess and onError; while true, getAlbumList sends
	 * nothing.
	 */
	private boolean isLoading = false;

	private LinearLayout vBlankLayout = null;

	public AlbumListActivity() {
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
		// Reading and then removing the entry consumes it once, so a later screen does not pick up
		// this id.
		if(TazuApplication.mHashMap.containsKey("UserID")){
			mUid = (String) TazuApplication.mHashMap.get("UserID");
			TazuApplication.mHashMap.remove("UserID");
		}

		// The adapter starts with no data; setDataSource fills it after the first page arrives.
		mAdapter = new AlbumListAdapter(getApplicationContext(), null);
		vList.setAdapter(mAdapter);
		getAlbumList();
		vTitle.setText("TA的相册");
	}

	private void getAlbumList() {
		// onScroll fires many times near the end of the list, so this guard keeps it from sending
		// the same page twice.
		if (isLoading == false) {
			MainManager.instance().getAlbumList(mUid, mCurPage,
					new ContentListener<ResultInfo<AlbumInfo>>() {
						// Created only for page 1, so for later pages it stays null and the
						// dismiss calls are skipped.
						private ProgressDialog mProgressDialog = null;

						@Override
						public void onSuccess(
								ResultInfo<AlbumInfo> result) {
							if (mProgressDialog != null)
								mProgressDialog.dismiss();
							isLoading = false;
							if (result != null) {
								mTotalPage = result.getTotalPage();
								// Page 1, including a retry that reset mCurPage, replaces the
								// list; a later page is appended, starting a new list if none
								// exists yet.
								if (mCurPage == 1) {
									mInfoList = result.getInfoList();
								} else {
									if (mInfoList == null)
										mInfoList = new ArrayList<AlbumInfo>();
									mInfoList.addAll(result.getInfoList());
								}
								// An empty merged list shows the no-data state (3); otherwise the
								// blank layout is hidden and the adapter gets the whole list.
								if (mInfoList != null
										&& mInfoList.size() > 0) {
									setBlakLayoutStatus(0);
									mAdapter.setDataSource(mInfoList);
								} else {
									setBlakLayoutStatus(3);
								}
							}
							// Advances even when result is null. With 3 total pages, after page 3
							// loads mCurPage is 4, which is past the total, so scrolling requests
							// nothing more.
							mCurPage++;
						}

						@Override
						public void onError(String code, String msg) {
							if (mProgressDialog != null)
								mProgressDialog.dismiss();
							isLoading = false;
							// With rows already shown, a failure is only a toast; with nothing
							// shown, the no-data state replaces the list.
							if (mInfoList != null
									&& mInfoList.size() != 0) {
								UIUtil.showShortMessage(msg);
							} else {
								setBlakLayoutStatus(3);
							}
						}

						@Override
						public void onNetWorkError() {
							// A network failure shows the retry state (1) only when the list is
							// still empty; otherwise it shows a toast.
							if (mInfoList != null
									&& mInfoList.size() != 0) {
								UIUtil.showNetErrorMessage();
							} else {
								setBlakLayoutStatus(1);
							}
							super.onNetWorkError();
						}

						@Override
						public void onPreExecute() {
							isLoading = true;
							// Only the first page shows a modal loading dialog; later pages load
							// quietly under the visible rows.
							if (mCurPage == 1) {
								mProgressDialog = UIUtil
										.getLoadingDialog(
												AlbumListActivity.this,
												getResources()
														.getString(
																R.string.loading));
								mProgressDialog.show();
							}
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
				// totalItemCount is 0 before any data arrives, so scrolling an empty list sends no
				// request.
				if (totalItemCount > 0) {
					Logger.d("ss", "onScroll: first:" + firstVisibleItem
							+ " visibleCount:" + visibleItemCount
							+ " totalCount:" + totalItemCount);
					// Loads ahead of the end: with 20 rows, first visible 12 and 4 visible, 16 >=
					// 15 triggers the next page.
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
						// 最后一项
						if (mCurPage > mTotalPage) {
							return;
						}
						getAlbumList();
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
		}
		return super.onOptionsItemSelected(item);
	}

	public class AlbumListAdapter extends EfficientAdapter<AlbumInfo> {

		public AlbumListAdapter(Context context, List<AlbumInfo> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getItemLayout() {
			return R.layout.item_album_list;
		}

		@Override
		protected void initView(View v) {
			// The holder is built once per inflated row and read back in bindView through getTag.
			if (v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				holder.vAlbumName = (TextView) v.findViewById(R.id.album_name);
				holder.vPhotos = (TazuGridPhotoShowView) v
						.findViewById(R.id.album_photos);

				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(View view, final AlbumInfo info, int pos) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (info != null) {
				holder.vAlbumName.setText(info.getAlbumName());
				holder.vPhotos
						.setShowMode(2);
				
				holder.vPhotos.setSource(info.getPhotos(), info.getTotal());
				holder.vPhotos
						.setItemOnClickListener(new TazuGridPhotoShowView.GridPhotoShowItemClickListener() {
							@Override
							public void moreClick(List<String> dataList, int pos) {
								Intent intent = new Intent(
										getApplicationContext(),
										PhotoListActivity.class);
								// PhotoListActivity reads the tapped album from mHashMap under
								// "name".
								TazuApplication.mHashMap.put("name", info);
								startActivity(intent);
							}

							@Override
							public void itemClick(List<String> dataList,
									int pos) {
								Intent intent = new Intent(
										getApplicationContext(),
										PicShowActivity.class);
								// The grid's photo list and the tapped index go to PicShowActivity
								// under "list" and "index".
								TazuApplication.mHashMap.put("list", dataList);
								TazuApplication.mHashMap.put("index", pos);
								startActivity(intent);
							}

							@Override
							public void delClick(List<String> dataList, int pos) {
							}

							@Override
							public void videoPlayClick(String videourl) {

							}
						});
			}
		}

		private class ViewHolder {
			private TextView vAlbumName;
			private TazuGridPhotoShowView vPhotos;
		}

	}

	/**
	 * 设置空白页面Layout状态
	 * 
	 * @param viewType
	 */
	private void setBlakLayoutStatus(int viewType) {
		// viewType 0 hides the blank layout, 1 shows the unlinked image with a retry button, 2 the
		// more icon and 3 the no-data image; any other value changes nothing.
		ImageView blankImage = (ImageView) vBlankLayout
				.findViewById(R.id.image_blank);
		TextView tryRefresh = (TextView) vBlankLayout
				.findViewById(R.id.tryrefreshbtn);
		switch (viewType) {
		case 0:
			vBlankLayout.setVisibility(View.GONE);
			break;
		case 1:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.share_unlink);
			tryRefresh.setText("刷新试试");
			tryRefresh.setVisibility(View.VISIBLE);
			tryRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry restarts at page 1 so its result replaces the list rather than being
					// appended.
					mCurPage = 1;
					getAlbumList();
				}
			});
			break;
		case 2:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.icon_more);
			tryRefresh.setVisibility(View.GONE);
			break;
		case 3:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.data_null);
			tryRefresh.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

}
