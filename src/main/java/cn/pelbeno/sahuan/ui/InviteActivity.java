/*
 * Shows an invite QR code and share link for a live session, and lets the captain open or close
 * invitations. init reads the session and the captain flag handed over through
 * TazuApplication.mHashMap and sizes the panels from the screen width. getInviteInfo then fetches
 * the QR image URL, share URL and status; on success it also starts DownLoadImage, which stores
 * the QR image at a local path for sharing. mStatus, where "1" means invites are open, is shared
 * by the click handlers, setInviteStatus and the fetch callback, and it gates both share paths.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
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
import cn.pelbeno.sahuan.util.ShareUtil;
import cn.pelbeno.sahuan.util.UIUtil;

public class InviteActivity extends BaseActivity {
	private ImageButton vBack = null;
	private TextView vInvite = null;

	private ImageView vQRCode = null;
	private TextView vInviteLink = null;
	/**
	 * Local file path of the downloaded QR image, passed to the share dialog; it stays null until
	 * DownLoadImage assigns it.
	 */
	private String mPath;

	private LivingInfo mLiveInfo = null;

	private boolean mIsCaptain;

	private String mQRCodeUrl;
	private String mShareUrl;
	/**
	 * Invite status string from the server, "1" meaning open; the handlers treat every other
	 * value, including null, as closed.
	 */
	private String mStatus;
	private LinearLayout vQrcodeLayout = null;
	private LinearLayout vLinkLayout = null;
	/**
	 * True while DownLoadImage runs; share refuses to proceed while it is set.
	 */
	private boolean mIsImageLoading = false;

	public InviteActivity() {
		super(R.layout.activity_invite);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vInvite = (TextView) findViewById(R.id.title_invite);

		vQrcodeLayout = (LinearLayout) findViewById(R.id.qr_layout);
		vQRCode = (ImageView) findViewById(R.id.qrcode);
		vLinkLayout = (LinearLayout) findViewById(R.id.link_layout);
		vInviteLink = (TextView) findViewById(R.id.link);

	}

	@Override
	protected void init() {
		// Example: SCREEN_W 1080 gives a 972-pixel square QR panel, a link panel 972 wide and an
		// 874-pixel square image (972 * 0.9 = 874.8, truncated). When SCREEN_W is not positive,
		// the layout sizes are left unchanged.
		if (TazuApplication.SCREEN_W > 0) {
			int qrLayoutWidth = (int) (TazuApplication.SCREEN_W * 0.9);
			LinearLayout.LayoutParams lpQrLayout = (LinearLayout.LayoutParams) vQrcodeLayout.getLayoutParams();
			lpQrLayout.width = qrLayoutWidth;
			lpQrLayout.height = qrLayoutWidth;
			vQrcodeLayout.setLayoutParams(lpQrLayout);

			LinearLayout.LayoutParams lpLinkLayout = (LinearLayout.LayoutParams) vLinkLayout.getLayoutParams();
			lpLinkLayout.width = qrLayoutWidth;
			vLinkLayout.setLayoutParams(lpLinkLayout);

			int imageWidth = (int) (qrLayoutWidth * 0.9);
			LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams) vQRCode.getLayoutParams();
			lpImage.width = imageWidth;
			lpImage.height = imageWidth;
			vQRCode.setLayoutParams(lpImage);

		}

		// liveInfo is read but left in the map, while isCaptain is removed after use, so a later
		// open without the flag leaves mIsCaptain at its default false.
		if (TazuApplication.mHashMap.containsKey("liveInfo")) {
			mLiveInfo = (LivingInfo) TazuApplication.mHashMap.get("liveInfo");
		}
		if (TazuApplication.mHashMap.containsKey("isCaptain")) {
			mIsCaptain = (Boolean) TazuApplication.mHashMap.get("isCaptain");
			TazuApplication.mHashMap.remove("isCaptain");
		}
		// finish does not stop the rest of init; getInviteInfo then does nothing because it checks
		// mLiveInfo itself.
		if (mLiveInfo == null) {
			UIUtil.showShortMessage("确少信息");
			this.finish();
		}
		// Only the captain sees the toggle, and the toggle is the only path to setInviteStatus.
		if (mIsCaptain) {
			vInvite.setVisibility(View.VISIBLE);
		} else {
			vInvite.setVisibility(View.GONE);
		}

		getInviteInfo();
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label and mStatus flip before the request is sent, so the request carries
				// the new value and onError flips them back.
				if ("1".equals(mStatus)) {
					vInvite.setText("开启邀请");
					mStatus = "0";
				} else {
					vInvite.setText("关闭邀请");
					mStatus = "1";
				}
				setInviteStatus(mStatus);
			}
		});

		vQrcodeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("1".equals(mStatus)) {
					share(true);
				} else {
					UIUtil.showShortMessage("请先打开邀请功能");
				}
			}
		});

		vLinkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("1".equals(mStatus)) {
					share(false);
				} else {
					UIUtil.showShortMessage("请先打开邀请功能");
				}
			}
		});
	}

	/**
	 * onlyPic is true when the QR panel is tapped and false when the link panel is tapped. The
	 * image URL is built from mQRCodeUrl, and the title from the captain's nickname, with the
	 * travel name appended for the description.
	 */
	private void share(boolean onlyPic) {
		if (mIsImageLoading) {
			UIUtil.showShortMessage("邀请二维码下载中，请稍候分享");
			return;
		}
		ShareUtil shareUtil = new ShareUtil(this);
		String url = ImageUrlUtil.getTravelImageUrl(mQRCodeUrl, 0);
		User publisher = mLiveInfo.getCaptain();
		String title = publisher.getNickname() + " 邀请你加入直播  ";

		shareUtil.showShareDialog(this, title, title + mLiveInfo.getTravelName(),

		mShareUrl, mPath, url, onlyPic);
	}

	private void getInviteInfo() {
		if (mLiveInfo != null) {
			// Each anonymous listener owns its own progress dialog, created in onPreExecute and
			// dismissed on either outcome.
			PublishManager.instance().getInviteInfo(mLiveInfo.getTravelID(), mLiveInfo.getSku(), new ContentListener<ResultInfo<String>>() {
				private ProgressDialog mProgressDialog = null;

				@Override
				public void onSuccess(ResultInfo<String> result) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (result != null) {
						// The server packs the QR image URL into info and the share link into
						// message.
						mQRCodeUrl = result.getInfo();
						mShareUrl = result.getMessage();
						mStatus = result.getStatus();
						SelvetraImageLoader.getInstance().displayImage(mQRCodeUrl, vQRCode);
						vInviteLink.setText(mShareUrl);
						if ("1".equals(mStatus)) {
							vInvite.setText("关闭邀请");
						} else {
							vInvite.setText("开启邀请");
						}

						// A second load of the same URL, separate from displayImage, that yields a
						// file path for sharing.
						new DownLoadImage().execute(mQRCodeUrl);
					}
				}

				@Override
				public void onError(String code, String msg) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onPreExecute() {
					mProgressDialog = UIUtil.getLoadingDialog(InviteActivity.this, "数据加载中 ...");
					mProgressDialog.show();
				}

			});
		}
	}

	private void setInviteStatus(String status) {
		if (mLiveInfo != null) {
			PublishManager.instance().setInviteStatus(mLiveInfo.getTravelID(), mLiveInfo.getSku(), status, new ContentListener<String>() {
				private ProgressDialog mProgressDialog = null;

				@Override
				public void onSuccess(String result) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (result != null) {
						UIUtil.showShortMessage(result);
						// After a successful switch to open, the invite info is fetched again to
						// refresh the QR code, link and status; after closing, nothing is
						// reloaded.
						if ("1".equals(mStatus)) {
							getInviteInfo();
						}
					}
				}

				@Override
				public void onError(String code, String msg) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					UIUtil.showShortMessage(msg);
					// undo the toggle made before the request
					if ("1".equals(mStatus)) {
						vInvite.setText("开启邀请");
						mStatus = "0";
					} else {
						vInvite.setText("关闭邀请");
						mStatus = "1";
					}
				}

				@Override
				public void onPreExecute() {
					mProgressDialog = UIUtil.getLoadingDialog(InviteActivity.this, "...");
					mProgressDialog.show();
				}
			});
		}
	}

	/**
	 * Resolves a QR image URL to a local file path on a worker thread. onPreExecute sets the
	 * loading flag on the UI thread before work starts, and both doInBackground and onPostExecute
	 * clear it.
	 */
	class DownLoadImage extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			mIsImageLoading = true;
		}

		@Override
		protected Void doInBackground(String... params) {
			mPath = SelvetraImageLoader.getInstance().loadImageForPathSync(params[0]);
			mIsImageLoading = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mIsImageLoading = false;
		}
	}
}
