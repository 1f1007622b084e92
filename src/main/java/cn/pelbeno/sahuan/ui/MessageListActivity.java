/*
 * Loads the message list page by page through MainManager.getMsgList, with mCurPage as the next
 * page to ask for and mTotalPage as the server's last page. Pull-down, the retry button and the
 * first load all go through getMsgList, and isLoading keeps a second request from starting while
 * one runs. Each answer either replaces or extends mInfoList, gives it to the adapter and switches
 * the blank view between the list, the offline screen and the empty screen.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.MsgInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.StringUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's messages from message/getMessage, paged from 1: pull down reloads page 1, scrolling
 * near the end loads the next page. A row opens its button link and a cover opens its image link,
 * both through TazuPublicFunction.getIntentByPushInfo; a link it does not know opens nothing.
 */
public class MessageListActivity extends BaseActivity {

	private ImageButton vBack = null;
	private TextView vTitle = null;
	private PullToRefreshListView vList = null;
	private LinearLayout vBlankLayout = null;

	private MessageListAdapter mAdapter = null;
	private List<MsgInfo> mInfoList = null;

	/**
	 * mTotalPage stays 0 until the first answer, so scrolling loads nothing more before then.
	 */
	private int mTotalPage = 0, mCurPage = 1;
	/**
	 * onScroll fires many times per swipe; this flag turns all but the first call into no-ops
	 * while a request runs.
	 */
	private boolean isLoading = false;

	public MessageListActivity() {
		super(R.layout.activity_message_list);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
		vList = (PullToRefreshListView) findViewById(R.id.msg_list);
		vBlankLayout = (LinearLayout) findViewById(R.id.layout_blank);
	}

	@Override
	protected void init() {
		vTitle.setText("我的消息");
		// Starts with no data; the first answer gives the adapter its list.
		mAdapter = new MessageListAdapter(getApplicationContext(), null);
		vList.setAdapter(mAdapter);
		getMsgList();
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh header takes a position too, so the row's item is asked of
				// the list itself.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof MsgInfo) {
					MsgInfo info = (MsgInfo) item;
					openLink(info.getItemLinkType(), info.getItemLinkValue());
				}
			}
		});

		vList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The next page is asked for once the last visible row is within 5 of the end.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
					// Stops after the last page: once page 3 of 3 has loaded, mCurPage is 4 and no
					// request is made. The trigger, for example: 20 rows, first visible 10 and 6
					// visible gives 16, which is at least 15.
					if (mCurPage <= mTotalPage) {
						getMsgList();
					}
				}
			}
		});

		vList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Back to page 1, so the answer replaces the list instead of extending it.
				mCurPage = 1;
				getMsgList();
			}
		});
	}

	private void openLink(String type, String value) {
		Intent intent = TazuPublicFunction.getIntentByPushInfo(getApplicationContext(), type, value);
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void getMsgList() {
		if (isLoading) {
			return;
		}
		MainManager.instance().getMsgList(mCurPage, new ContentListener<ResultInfo<MsgInfo>>() {

			// Each request has its own listener and so its own dialog field.
			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPreExecute() {
				isLoading = true;
				// The dialog is only for a first load with nothing shown; a refresh or the next
				// page uses the list's own indicators.
				if (mCurPage == 1 && (mInfoList == null || mInfoList.size() == 0)) {
					mProgressDialog = UIUtil.getLoadingDialog(MessageListActivity.this,
							getResources().getString(R.string.loading));
					mProgressDialog.show();
				}
			}

			@Override
			public void onSuccess(ResultInfo<MsgInfo> result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				vList.onRefreshComplete();
				isLoading = false;
				if (result != null) {
					mTotalPage = result.getTotalPage();
					// Page 1 replaces the list, later pages are added to it.
					if (mCurPage == 1 || mInfoList == null) {
						mInfoList = new ArrayList<MsgInfo>();
					}
					if (result.getInfoList() != null) {
						mInfoList.addAll(result.getInfoList());
					}
					mAdapter.setDataSource(mInfoList);
					// The blank view hides when any message is held, and shows the empty picture
					// otherwise.
					setBlankLayoutStatus(mInfoList.size() > 0 ? 0 : 3);
				}
				// Moves on even when the answer was null, so the next scroll asks for the page
				// after.
				mCurPage++;
			}

			@Override
			public void onError(String code, String msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				vList.onRefreshComplete();
				isLoading = false;
				// A server error leaves mCurPage as it was, so the next scroll asks for the same
				// page again.
				UIUtil.showShortMessage(msg);
			}

			@Override
			public void onNetWorkError() {
				vList.onRefreshComplete();
				// With nothing on screen the offline picture and retry button appear; with rows
				// shown only a short notice does.
				if (mInfoList == null || mInfoList.size() == 0) {
					setBlankLayoutStatus(1);
				} else {
					UIUtil.showNetErrorMessage();
				}
			}
		});
	}

	/**
	 * 0: rows shown; 1: offline, with a retry button; 3: no messages.
	 */
	private void setBlankLayoutStatus(int status) {
		ImageView blankImage = (ImageView) vBlankLayout.findViewById(R.id.image_blank);
		TextView tryRefresh = (TextView) vBlankLayout.findViewById(R.id.tryrefreshbtn);
		switch (status) {
		case 0:
			vBlankLayout.setVisibility(View.GONE);
			break;
		case 1:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.share_unlink);
			tryRefresh.setVisibility(View.VISIBLE);
			tryRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry starts from page 1, and a successful answer hides this view through
					// status 0.
					mCurPage = 1;
					getMsgList();
				}
			});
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

	/**
	 * Inner, not static, so its image clicks can use the activity's openLink.
	 */
	public class MessageListAdapter extends EfficientAdapter<MsgInfo> {

		public MessageListAdapter(Context context, List<MsgInfo> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getItemLayout() {
			return R.layout.item_message;
		}

		@Override
		protected void initView(View v) {
			// The holder is made once per view; a recycled view keeps the one it has.
			if (v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				holder.vTime = (TextView) v.findViewById(R.id.msg_time);
				holder.vImg = (ImageView) v.findViewById(R.id.msg_img);
				holder.vContent = (TextView) v.findViewById(R.id.msg_content);
				holder.vLink = (TextView) v.findViewById(R.id.msg_link);
				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(View view, final MsgInfo info, int pos) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.vTime.setText(info.getTime());
			holder.vContent.setText(info.getContent());
			if (StringUtil.isEmpty(info.getImageUrl())) {
				// Hidden when there is no image URL, so a recycled row shows no picture from an
				// earlier message.
				holder.vImg.setVisibility(View.GONE);
			} else {
				holder.vImg.setVisibility(View.VISIBLE);
				SelvetraImageLoader.getInstance().displayImage(info.getImageUrl(), holder.vImg);
			}
			// The listener is set on every bind, so a recycled row opens the link of the message
			// it shows now.
			holder.vImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLink(info.getImageLinkType(), info.getImageLinkValue());
				}
			});
			// The link marker shows only for messages whose row opens something, matching the row
			// click that uses the item link.
			holder.vLink.setVisibility(StringUtil.isEmpty(info.getItemLinkType()) ? View.GONE : View.VISIBLE);
		}

		private class ViewHolder {
			private TextView vTime;
			private ImageView vImg;
			private TextView vContent;
			private TextView vLink;
		}
	}
}
