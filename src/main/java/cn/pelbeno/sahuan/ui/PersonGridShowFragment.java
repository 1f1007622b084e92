/*
 * Shows a grid of users, four per row, fetched for a live item; tapping a cell opens that user's
 * page. Which list is loaded depends on values left in the shared TazuApplication.mHashMap before
 * the view is created. A "type" of 1 with an "id" string requests the like list. Otherwise a
 * "liveInfo" object requests the join list. Either request's listener replaces mInfoList and
 * pushes it into LivePersonListAdapter. The click handler reads from that same list, so grid
 * positions and list indices stay in step.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.PublishManager;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.List;

public class PersonGridShowFragment extends BaseFragment {
	private GridView vGridView = null;
	private LivePersonListAdapter mAdapter = null;
	private List<User> mInfoList = null;
	/**
	 * Stays 0 unless the shared map holds "type", so 0 selects the join-list branch by default.
	 */
	private int mType = 0;

	public static PersonGridShowFragment newInstance() {
		return new PersonGridShowFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_gridview_list, container,
				false);
		vGridView = (GridView) parentView.findViewById(R.id.grid_view);

		mAdapter = new LivePersonListAdapter(getActivity(), null);

		vGridView.setAdapter(mAdapter);

		vGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid can be tapped before any result arrives, when mInfoList is still null.
				if (mInfoList == null || mInfoList.size() <= position) {
					return;
				}
				User user = mInfoList.get(position);
				if (user == null || StringUtil.isEmpty(user.getId())) {
					return;
				}
				Intent intent = new Intent(getActivity(), UserPageActivity.class);
				intent.putExtra("UserID", user.getId());
				startActivity(intent);
			}
		});
		// The key is removed after reading so a stale value does not steer the next fragment
		// created from the same map.
		if (TazuApplication.mHashMap.containsKey("type")) {
			mType = (Integer) TazuApplication.mHashMap.get("type");
			TazuApplication.mHashMap.remove("type");
		}
		// On each failure path the hosting activity is finished, but the inflated view is still
		// returned because onCreateView must return one.
		if(mType == 1) {
			String liveID = null;
			if (TazuApplication.mHashMap.containsKey("id")) {
				liveID = (String) TazuApplication.mHashMap.get("id");
				TazuApplication.mHashMap.remove("id");
			}
			if(StringUtil.isEmpty(liveID)) {
				Toast.makeText(getActivity(), "缺少信息", Toast.LENGTH_SHORT).show();
				getActivity().finish();
				return parentView;
			}
			getUserList(liveID);
		} else {
			LivingInfo liveInfo = null;
			if (TazuApplication.mHashMap.containsKey("liveInfo")) {
				// Unlike "type" and "id", this key is read without being removed from the map.
				liveInfo = (LivingInfo) TazuApplication.mHashMap.get("liveInfo");
			}
			if (liveInfo == null) {
				Toast.makeText(getActivity(), "缺少直播信息", Toast.LENGTH_SHORT).show();
				getActivity().finish();
				return parentView;
			}
			getUserList(liveInfo);
		}
		return parentView;
	}

	/**
	 * Always asks for offset or page 0, so only one batch is fetched and no later pages are
	 * requested.
	 */
	private void getUserList(LivingInfo liveInfo) {
		PublishManager.instance().getJoinUserList(liveInfo.getTravelID(),
				liveInfo.getSku(), 0, new ContentListener<ResultInfo<User>>() {
					// Each request gets its own listener, so the dialog shown in onPreExecute is
					// the one dismissed by the callbacks of that same request.
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onSuccess(ResultInfo<User> result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// A null result keeps whatever list was already displayed; a non-null one
						// replaces it wholesale.
						if (result != null) {
							mInfoList = result.getInfoList();
							mAdapter.setDataSource(mInfoList);
						}
					}

					@Override
					public void onError(String code, String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil.getLoadingDialog(getActivity(),
								getResources().getString(R.string.loading));
						mProgressDialog.show();
					}
				});
	}

	/**
	 * Same callback handling as the LivingInfo overload, but it requests the like list for a
	 * single id.
	 */
	private void getUserList(String liveID) {
		PublishManager.instance().getLikeUserList(liveID,
				new ContentListener<ResultInfo<User>>() {
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onSuccess(ResultInfo<User> result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if (result != null) {
							mInfoList = result.getInfoList();
							mAdapter.setDataSource(mInfoList);
						}
					}

					@Override
					public void onError(String code, String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil.getLoadingDialog(getActivity(),
								getResources().getString(R.string.loading));
						mProgressDialog.show();
					}
				});
	}

	private class LivePersonListAdapter extends EfficientAdapter<User> {
		int avatorWidth = 0;
		int avatorHeight = 0;
		ViewGroup.LayoutParams lpSingle;
		LinearLayout.LayoutParams lpAvator;

		public LivePersonListAdapter(Context context, List<User> dataList) {
			super(context, dataList);
			// Cell size is derived once from the screen width. If SCREEN_W is 1080 and 16dp
			// converts to 48px, the grid is 1032 wide, each of the 4 cells is 258, and the square
			// avatar is 258 - 48 = 210.
			int gridWidth = TazuApplication.SCREEN_W
					- SystemUtil.dip2px(getActivity(), 16.0f);
			int userWidth = gridWidth / 4;
			avatorWidth = userWidth - SystemUtil.dip2px(getActivity(), 16.0f);
			avatorHeight = avatorWidth;
			lpSingle = new AbsListView.LayoutParams(userWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		@Override
		protected int getItemLayout() {
			return R.layout.item_grid_user;
		}

		@Override
		protected void initView(View v) {
			if (v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				// head
				holder.vHeadImg = (ImageView) v.findViewById(R.id.headview_img);
				holder.vNickname = (TextView) v.findViewById(R.id.headview_name);
				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(final View view, User info, int pos) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			// The avatar params are taken from the first bound cell and then shared by every cell.
			// The cast requires the image's parent in item_grid_user to be a LinearLayout.
			if (lpAvator == null) {
				lpAvator = (LinearLayout.LayoutParams) holder.vHeadImg.getLayoutParams();
				lpAvator.width = avatorWidth;
				lpAvator.height = avatorHeight;
			}
			holder.vHeadImg.setLayoutParams(lpAvator);
			// Fixes the cell width to a quarter of the grid and lets its height follow the
			// content.
			view.setLayoutParams(lpSingle);
			int padding = SystemUtil.dip2px(getActivity(), 8);
			view.setPadding(0, padding, 0, padding);
			// The avatar width is passed along so the loader can size the head image to the cell.
			SelvetraImageLoader.getInstance().displayImage(
					ImageUrlUtil.getHeadImageUrl(info.getAvatar()),
					holder.vHeadImg,
					true,
					avatorWidth);
			holder.vNickname.setText(info.getNickname());
		}

		private class ViewHolder {
			private ImageView vHeadImg;
			private TextView vNickname;
		}

	}
}
