/*
 * Lists the users who applied to join the item in a LivingInfo and lets them be accepted or
 * refused one by one. The LivingInfo arrives in TazuApplication.mHashMap under "liveInfo" and is
 * removed once read; without it the fragment shows a toast and finishes its activity. getUserList
 * loads page 1 of applicants from PublishManager into the adapter. Each row's buttons call
 * auditApply with status 1 or 0 and record the choice in mDecisions, which bindView reads so
 * recycled rows show the right state. Tapping an avatar opens that user's UserPageActivity.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import cn.yohoutils.SystemUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplyFragment extends BaseFragment {

	private ListView vList = null;

	private List<User> mInfoList = null;

	private ApplyListAdapter mAdapter = null;

	/**
	 * Taken from mHashMap in onCreateView; getUserList and auditApply dereference it, so they may
	 * run only after the null check there.
	 */
	private LivingInfo mLiveInfo = null;

	/** The decision taken on each applicant here (uid to 1 accepted or 0 refused). */
	private Map<String, Integer> mDecisions = new HashMap<String, Integer>();

	public static ApplyFragment newInstance() {
		return new ApplyFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.activity_list, container,
				false);

		vList = (ListView) parentView.findViewById(R.id.live_list);

		mAdapter = new ApplyListAdapter(getActivity(), null);
		vList.setAdapter(mAdapter);

		if (TazuApplication.mHashMap.containsKey("liveInfo")) {
			mLiveInfo = (LivingInfo) TazuApplication.mHashMap.get("liveInfo");
			TazuApplication.mHashMap.remove("liveInfo");
		}
		// Returning before getUserList keeps the request from dereferencing a null mLiveInfo.
		if (mLiveInfo == null) {
			Toast.makeText(getActivity(), "缺少直播信息", Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return parentView;
		}
		getUserList();
		return parentView;
	}

	private void getUserList() {
		PublishManager.instance().getJoinUserList(mLiveInfo.getTravelID(),
				mLiveInfo.getSku(), 1, new ContentListener<ResultInfo<User>>() {
					@Override
					public void onSuccess(ResultInfo<User> result) {
						// A null result leaves the current list as it is.
						if (result != null) {
							mInfoList = result.getInfoList();
							mAdapter.setDataSource(mInfoList);
						}
					}

					@Override
					public void onError(String code, String msg) {
						UIUtil.showShortMessage(msg);
					}

					@Override
					public void onPreExecute() {

					}

				});
	}

	/**
	 * status is 1 to accept or 0 to refuse. The callers update mDecisions and the row at once,
	 * without waiting for this response; onError only shows the message.
	 */
	private void auditApply(String uid, int status) {
		PublishManager.instance().auditApply(mLiveInfo.getTravelID(),
				mLiveInfo.getSku(), uid, status,
				new ContentListener<ResultInfo<String>>() {
					@Override
					public void onSuccess(ResultInfo<String> result) {
						if (result != null) {
							UIUtil.showShortMessage(result.getMessage());
						}
					}

					@Override
					public void onError(String code, String msg) {
						UIUtil.showShortMessage(msg);
					}

					@Override
					public void onPreExecute() {

					}

				});
	}

	public class ApplyListAdapter extends EfficientAdapter<User> {

		public ApplyListAdapter(Context context, List<User> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getItemLayout() {
			return R.layout.item_apply_info;
		}

		@Override
		protected void initView(View v) {
			// The holder is made once per inflated row; bindView reads it back through getTag.
			if (v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				holder.vImg = (ImageView) v.findViewById(R.id.contact_img);
				holder.vNickname = (TextView) v.findViewById(R.id.contact_name);
				holder.vOpLayout = (LinearLayout) v.findViewById(R.id.opLayout);
				holder.vApply = (TextView) v.findViewById(R.id.apply);
				holder.vRefuse = (TextView) v.findViewById(R.id.refuse);
				holder.vStatus = (TextView) v.findViewById(R.id.status);

				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(View view, final User user, final int pos) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			if (user != null) {
				// Avatar image, loaded at 40dp converted to pixels.
				SelvetraImageLoader.getInstance().displayImage(
						ImageUrlUtil.getHeadImageUrl(user.getAvatar()),
						holder.vImg, true, SystemUtil.dip2px(getActivity(),
								40.0F));
				holder.vNickname.setText(user.getNickname());
				// A row shows the decision taken on its own applicant, or the buttons.
				Integer decision = mDecisions.get(user.getId());
				// Both views are set on every bind because rows are recycled; otherwise a previous
				// applicant's decision or buttons would show.
				holder.vStatus.setVisibility(decision == null ? View.GONE : View.VISIBLE);
				holder.vOpLayout.setVisibility(decision == null ? View.VISIBLE : View.GONE);
				if (decision != null) {
					// 1 shows "已加入" in main_red and 0 shows "已拒绝" in third_default, the same as
					// the click handlers below.
					holder.vStatus.setText(decision == 1 ? "已加入" : "已拒绝");
					holder.vStatus.setTextColor(getResources().getColor(
							decision == 1 ? R.color.main_red : R.color.third_default));
				}
				holder.vImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								UserPageActivity.class);
						// The user id goes in an intent extra here rather than through mHashMap.
						intent.putExtra("UserID", user.getId());
						startActivity(intent);
					}
				});
				holder.vApply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Accept: sends status 1, records it for later binds and updates this row
						// directly, since the list is not rebound.
						auditApply(user.getId(), 1);
						mDecisions.put(user.getId(), 1);
						holder.vStatus.setVisibility(View.VISIBLE);
						holder.vOpLayout.setVisibility(View.GONE);
						holder.vStatus.setText("已加入");
						holder.vStatus.setTextColor(getResources().getColor(
								R.color.main_red));
					}
				});
				holder.vRefuse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Refuse: the same as accept, but with status 0 and the grey "已拒绝" label.
						auditApply(user.getId(), 0);
						mDecisions.put(user.getId(), 0);
						holder.vStatus.setVisibility(View.VISIBLE);
						holder.vOpLayout.setVisibility(View.GONE);
						holder.vStatus.setText("已拒绝");
						holder.vStatus.setTextColor(getResources().getColor(
								R.color.third_default));
					}
				});
			}

		}

		private class ViewHolder {
			private ImageView vImg;
			private TextView vNickname;
			private TextView vApply;
			private TextView vRefuse;
			private TextView vStatus;
			private LinearLayout vOpLayout;
		}
	}
}
