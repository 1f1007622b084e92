/*
 * Shows a form whose labels and hints come from the CrowdfundingTypeInfo passed in as the "type"
 * extra, then publishes the entered text and photos through PublishManager. Pressing publish first
 * checks the required fields. With photos selected, it shrinks and uploads them, and the returned
 * URLs go to finalSend, which posts the donation and opens PublishSuccessActivity. The avatar area
 * runs a separate chain: single photo pick, 1:1 crop, local save and upload as the new avatar.
 * Photo lists pass to and from PhotoSelectActivity through the shared TazuApplication.mHashMap
 * under "selectSingle" and "SelectPhotos", and returned lists are removed once read.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.PublishManager;
import cn.pelbeno.sahuan.model.CrowdfundingTypeInfo;
import cn.pelbeno.sahuan.model.UploadFile;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.TravelPublishPhotoShowView;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CrowdfundingCreateActivity extends BaseActivity {
	/**
	 * Request codes tell apart the three result flows in onActivityResult: avatar pick, avatar
	 * crop, and the photo grid pick for the publish form.
	 */
	private static final int REQUEST_PHOTO_SELECT = 1;
	private static final int REQUEST_PHOTO_CROP = 2;
	private static final int REQUEST_PHOTO_SELECT_PUBLISH = 3;

	private ImageButton vBack;

	private ImageView vContactImg;
	private TextView vChangeImg;
	private TextView vNameTitle;
	private EditText vName;
	private TextView vTargetTitle;
	private EditText vTarget;
	private TextView vTargetHint;
	private LinearLayout vHomeLayout;
	private TextView vHomeTitle;
	private EditText vHome;
	private TextView vRemarkTitle;
	private EditText vRemark;
	private TravelPublishPhotoShowView vSelectPhotos;
	private TextView vPriceTitle;
	private EditText vPrice;
	private Button vPublish = null;
	/**
	 * Snapshot of the form text taken on the publish click; finalSend reads these fields, possibly
	 * later from the upload callback, so they are filled before any upload starts.
	 */
	private String mName = null;
	private String mReason = null;
	private String mDest = null;
	private String mRemark = null;
	private String mPrice = null;
	/**
	 * Set from the "type" extra in init; updateView reads every title and hint from it, and
	 * finalSend sends its type code.
	 */
	private CrowdfundingTypeInfo mTypeInfo;

	public CrowdfundingCreateActivity() {
		super(R.layout.activity_crowdfunding);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findView(R.id.back);
		vContactImg = (ImageView) findView(R.id.contact_img);
		vChangeImg = (TextView) findView(R.id.change_img);
		vNameTitle = (TextView) findView(R.id.name_title);
		vName = (EditText) findView(R.id.name);
		vTargetTitle = (TextView) findView(R.id.target_title);
		vTarget = (EditText) findView(R.id.target);
		vTargetHint = (TextView) findView(R.id.target_hint);
		vHomeLayout = (LinearLayout) findView(R.id.home_layout);
		vHomeTitle = (TextView) findView(R.id.home_title);
		vHome = (EditText) findView(R.id.home);
		vPriceTitle = (TextView) findView(R.id.price_title);
		vPrice = (EditText) findView(R.id.price);
		vRemarkTitle = (TextView) findView(R.id.remark_title);
		vRemark = (EditText) findView(R.id.remark);
		vSelectPhotos = (TravelPublishPhotoShowView) findView(R.id.selected_photos);
		vPublish = (Button) findView(R.id.publishBtn);
	}

	@Override
	protected void init() {
		Intent intent = getIntent();
		if (intent != null) {
			mTypeInfo = (CrowdfundingTypeInfo) intent.getSerializableExtra("type");
		}
		User user = ConfigManager.getUser();
		if (user != null) {
			String avatar = ImageUrlUtil.getHeadImageUrl(user.getAvatar());
			// The avatar is loaded at 72dp converted to pixels, the same size used after cropping
			// and after upload.
			SelvetraImageLoader.getInstance().displayImage(avatar, vContactImg, true,
					SystemUtil.dip2px(getApplicationContext(), 72));
		}
		// The grid starts with no photos; onActivityResult replaces its source after the
		// multi-photo pick.
		vSelectPhotos.setSource(null);// 设置图片外显数据源
		updateView();
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		vContactImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the avatar image and the change-avatar text start the same single-photo
				// pick; its result arrives under REQUEST_PHOTO_SELECT and continues into the crop
				// step.
				Intent intent = new Intent(getApplicationContext(), PhotoSelectActivity.class);
				TazuApplication.mHashMap.put("selectSingle", true);
				startActivityForResult(intent, REQUEST_PHOTO_SELECT);
				MobclickAgent.onEvent(getApplicationContext(), "MyChangeAvatarClick");
			}
		});
		vChangeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PhotoSelectActivity.class);
				TazuApplication.mHashMap.put("selectSingle", true);
				startActivityForResult(intent, REQUEST_PHOTO_SELECT);
				MobclickAgent.onEvent(getApplicationContext(), "MyChangeAvatarClick");
			}
		});
		// 选择照片展示
		vSelectPhotos.setItemOnClickListener(new TravelPublishPhotoShowView.GridPhotoShowItemClickListener() {
			@Override
			public void moreClick(List<String> dataList, int pos) {
				Intent intent = new Intent(getApplicationContext(), PhotoSelectActivity.class);
				// The current grid list goes to the picker under "SelectPhotos"; the picker's
				// result under the same key replaces the grid contents in onActivityResult.
				TazuApplication.mHashMap.put("SelectPhotos", dataList);
				startActivityForResult(intent, REQUEST_PHOTO_SELECT_PUBLISH);
			}

			@Override
			public void itemClick(List<String> dataList, int pos) {
			}

			@Override
			public void delClick(List<String> dataList, int pos) {
			}

			@Override
			public void videoPlayClick(String videourl) {

			}
		});
		vPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are copied into members first because finalSend reads them from there,
				// whether it is called directly or from the upload callback.
				mName = vName.getText().toString();
				mReason = vTarget.getText().toString();
				mDest = vHome.getText().toString();
				mPrice = vPrice.getText().toString();
				mRemark = vRemark.getText().toString();

				// Fields are checked in the order name, reason, remark: the first empty one shows
				// its prompt, takes focus and stops the publish. Destination and price are not
				// checked.
				if (StringUtil.isEmpty(mName)) {
					UIUtil.showShortMessage("输入你的名字，让你的朋友找到你");
					vName.requestFocus();
					return;
				}
				if (StringUtil.isEmpty(mReason)) {
					UIUtil.showShortMessage("填写你想做什么，让朋友更愿意帮你");
					vTarget.requestFocus();
					return;
				}
				if (StringUtil.isEmpty(mRemark)) {
					UIUtil.showShortMessage("多谢几个话，你的朋友会认真看的！");
					vRemark.requestFocus();
					return;
				}
				List<String> photos = vSelectPhotos.getSource();
				// No photos means publishing right away with a null URL list; otherwise the photos
				// are uploaded first and the publish happens from the upload callback.
				if (photos == null || photos.size() == 0) {
					finalSend(null);
				} else {
					uploadImages();
				}
			}
		});
	}

	/**
	 * Copies the type's titles and example hints into the form. The destination row is made
	 * visible only when the type has a non-empty destination example; otherwise it keeps its
	 * layout visibility.
	 */
	private void updateView() {
		vNameTitle.setText(mTypeInfo.getName());
		vName.setHint(mTypeInfo.getNameEg());
		String destEg = mTypeInfo.getDestinationEg();
		if (!StringUtil.isEmpty(destEg)) {
			vHomeLayout.setVisibility(View.VISIBLE);
			vHomeTitle.setVisibility(View.VISIBLE);
			vHomeTitle.setText(mTypeInfo.getDestination());
			vHome.setHint(destEg);
		}
		vTargetTitle.setText(mTypeInfo.getReason());
		vTarget.setHint(mTypeInfo.getReasonEg());
		vTargetHint.setText(mTypeInfo.getTypeName());
		vRemarkTitle.setText(mTypeInfo.getDesc());
		vRemark.setHint(mTypeInfo.getDescEg());
		vPriceTitle.setText(mTypeInfo.getPrice());
		vPrice.setHint(mTypeInfo.getPriceEg());
	}

	/** 上传图片 */
	private void uploadImages() {
		// This dialog covers only the local shrinking loop below; the upload itself shows its own
		// dialog from onPreExecute.
		ProgressDialog progressDialog = UIUtil.getLoadingDialog(this, getResources().getString(R.string.uploading));
		progressDialog.show();
		List<String> photos = vSelectPhotos.getSource();

		List<UploadFile> fileList = new ArrayList<UploadFile>();
		if (photos != null) {
			for (int i = 0; i < photos.size(); i++) {
				UploadFile uploadFile = new UploadFile();

				String filePath = photos.get(i);

				File file = new File(filePath);
				// Paths whose file no longer exists are skipped, so fileList can be shorter than
				// the selection; each kept photo is replaced by a scaled local copy tagged
				// "liveimg".
				if (file.exists()) {
					String localPath = TazuPublicFunction.zoomPhoto2Local(filePath);
					uploadFile.setType("liveimg");
					uploadFile.setFilePath(localPath);
					fileList.add(uploadFile);
				}
			}
		}

		progressDialog.dismiss();

		PublishManager.instance().uploadFiles("liveimg", fileList,
				new ContentListener<HashMap<String, String>>() {
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onSuccess(HashMap<String, String> result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						List<String> upLoadUrlList = new ArrayList<String>();

						// Uploaded URLs come back keyed "liveimg0", "liveimg1" and so on; indexes
						// 0 to size-1 are probed in order and empty values are dropped. For
						// example {liveimg0=a, liveimg1=b} gives [a, b]. An empty result still
						// publishes, with an empty list rather than null.
						if (result != null && result.size() > 0) {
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
						finalSend(upLoadUrlList);
					}

					@Override
					public void onError(String code, String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// On upload failure nothing is published; pressing publish again repeats
						// the whole upload.
						UIUtil.showShortMessage("上传图片失败，请重试");
					}

					@Override
					public void onNetWorkError() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						super.onNetWorkError();
					}

					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil.getLoadingDialog(CrowdfundingCreateActivity.this, getResources()
								.getString(R.string.uploading));
						mProgressDialog.show();
					}
				});
	}

	private void finalSend(List<String> upLoadUrlList) {
		// Posts the type code, the snapshot fields and the photo URLs, which are null when no
		// photos were chosen.
		PublishManager.instance().publishDonation(mTypeInfo.getType(), mName, mReason, mDest, mRemark, mPrice,
				upLoadUrlList, new ContentListener<JSONObject>() {
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onSuccess(JSONObject result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// Only a non-null result moves on: the JSON goes as a string to
						// PublishSuccessActivity, and this form is finished so back does not
						// return to it. A null result just closes the dialog.
						if (result != null) {
							Intent intent = new Intent(getApplicationContext(), PublishSuccessActivity.class);
							intent.putExtra("json", result.toString());
							startActivity(intent);
							finish();
						}
					}

					@Override
					public void onError(String code, String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// The server's message is shown as is, and the form stays open for another
						// try.
						UIUtil.showShortMessage(msg);
					}

					@Override
					public void onNetWorkError() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						super.onNetWorkError();
					}

					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil.getLoadingDialog(CrowdfundingCreateActivity.this, getResources()
								.getString(R.string.uploading));
						mProgressDialog.show();
					}
				});
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		List<String> photos = null;
		// Cancelled or failed results are ignored for all three request codes, but super still
		// receives every result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PHOTO_SELECT:
				if (TazuApplication.mHashMap.containsKey("SelectPhotos")) {
					photos = (List<String>) TazuApplication.mHashMap.get("SelectPhotos");
					// Removing the key keeps a stale list from being read by a later result.
					TazuApplication.mHashMap.remove("SelectPhotos");
				}
				if (photos != null && photos.size() > 0) {
					// Only the first picked path is used, and only a non-empty one starts the
					// crop.
					String localPath = photos.get(0);
					if (!StringUtil.isEmpty(localPath)) {
						startPhotoZoom(Uri.fromFile(new File(localPath)));
					}
				}
				break;
			case REQUEST_PHOTO_CROP:
				if (data != null) {
					setPicToView(data);
				}
				break;
			case REQUEST_PHOTO_SELECT_PUBLISH:
				if (TazuApplication.mHashMap.containsKey("SelectPhotos")) {
					photos = (List<String>) TazuApplication.mHashMap.get("SelectPhotos");
					TazuApplication.mHashMap.remove("SelectPhotos");
				}
				// An empty or missing result clears the grid; otherwise the returned list replaces
				// it as a whole.
				if (photos == null || photos.size() == 0) {
					vSelectPhotos.setSource(null);
				} else {
					vSelectPhotos.setSource(photos);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void startPhotoZoom(Uri uri) {
		// The crop intent asks for a 1:1 aspect and 300x300 output. Its return-data flag asks for
		// the cropped bitmap in the result extras under "data", which setPicToView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		intent.putExtra("scale", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("fullScreen", "true");
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_PHOTO_CROP);
	}

	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// The timestamp makes each crop a new file under IMG_PATH instead of overwriting the
			// previous one.
			String name = "UTravel_Crop_" + System.currentTimeMillis() + ".jpg";
			String fileName = ConfigManager.IMG_PATH + name;
			TazuPublicFunction.saveBitmapToLocal(photo, fileName);

			String uri = "file:///" + fileName;

			// update for display
			User user = ConfigManager.getUser();
			// The in-memory user gets the local file URI at once, so the new avatar shows before
			// the upload finishes; the server URL replaces it when the upload succeeds.
			user.setAvatar(uri);

			SelvetraImageLoader.getInstance().displayImage(uri, vContactImg, true,
					SystemUtil.dip2px(getApplicationContext(), 72));

			uploadImage(fileName);
		}
	}

	private void uploadImage(String filePath) {
		if (!StringUtil.isEmpty(filePath)) {
			List<UploadFile> fileList = new ArrayList<UploadFile>();
			UploadFile file = new UploadFile();
			file.setFilePath(filePath);
			fileList.add(file);

			// The type is set after the file is added, which still applies because the list holds
			// this same object.
			file.setType("avatar");
			PublishManager.instance().uploadFiles("avatar", fileList,
					new ContentListener<HashMap<String, String>>() {
						@Override
						public void onSuccess(HashMap<String, String> result) {
							if (result != null) {
								// The server URL comes back under "avatar". It is shown through
								// its head-image URL, then stored both on the in-memory user and
								// persistently.
								String url = result.get("avatar");
								if (!StringUtil.isEmpty(url)) {
									String avatar = ImageUrlUtil.getHeadImageUrl(url);
									SelvetraImageLoader.getInstance().displayImage(avatar, vContactImg, true,
											SystemUtil.dip2px(getApplicationContext(), 72));

									User user = ConfigManager.getUser();
									user.setAvatar(url);
									ConfigManager.saveUserAvatar(url);
								}
							}
						}

						@Override
						public void onPreExecute() {
						}

						@Override
						public void onError(String code, String msg) {
							// On failure only a toast appears; the cropped local image stays shown
							// and the in-memory user keeps the file URI.
							Toast.makeText(getApplicationContext(), "fail", Toast.LENGTH_SHORT).show();
						}
					});
		}
	}
}
