/*
 * Collects a name, topic and remark plus optional photos and publishes them through
 * PublishManager; the same screen also lets the user pick, crop and upload a new avatar. init asks
 * PublishManager.validCreate first, and a non-empty url from the server sends the user to
 * UrlActivity and closes this screen. Publishing validates the three fields, then either calls
 * finalSend with no URLs or uploads the photos and passes the returned URLs to finalSend. The
 * photo picker hands its results back through TazuApplication.mHashMap under "SelectPhotos", which
 * onActivityResult reads and removes. The avatar flow chains select, crop, save, display, then
 * upload.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.PublishManager;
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

public class PublishTravelActivity extends BaseActivity {
	private ImageButton vBack;
	private ImageView vContactImg;
	private TextView vChangeImg;
	private EditText vName;
	private EditText vTopic;
	private EditText vRemark;
	private TravelPublishPhotoShowView vSelectPhotos;
	private Button vPublish;

	/**
	 * Raw field text captured on the publish click; finalSend reads these, so they must be set
	 * before any upload or publish call starts.
	 */
	private String mName = null;
	private String mTopic = null;
	private String mRemark = null;

	/**
	 * Each code marks one startActivityForResult flow so onActivityResult can tell avatar
	 * selection, avatar crop and publish-photo selection apart.
	 */
	private final static int REQUEST_PHOTO_SELECT = 1;
	private final static int REQUEST_PHOTO_CROP = 2;
	private final static int REQUEST_PHOTO_SELECT_PUBLISH = 3;

	public PublishTravelActivity() {
		super(R.layout.activity_publishtravel);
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
		vName = (EditText) findView(R.id.name);
		vTopic = (EditText) findView(R.id.topic);
		vRemark = (EditText) findView(R.id.remark);
		vSelectPhotos = (TravelPublishPhotoShowView) findView(R.id.selected_photos);
		vPublish = (Button) findView(R.id.publishBtn);
	}

	@Override
	protected void init() {
		User user = ConfigManager.getUser();
		if (user != null) {
			String avatar = ImageUrlUtil.getHeadImageUrl(user.getAvatar());
			SelvetraImageLoader.getInstance().displayImage(avatar, vContactImg,
					true, SystemUtil.dip2px(getApplicationContext(), 72));
		}
		// Starts the grid with a null source, so a publish with nothing chosen takes the
		// finalSend(null) branch.
		vSelectPhotos.setSource(null);
		// Runs on every init; if the server returns a url, this screen is replaced before the user
		// can fill anything in.
		validCreate();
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
				final Intent intent = new Intent(getApplicationContext(),
						PhotoSelectActivity.class);
				// The flag goes into the shared map before launching, and the picker's result is
				// read back under "SelectPhotos" in the REQUEST_PHOTO_SELECT case.
				TazuApplication.mHashMap.put("selectSingle", true);// 设置单选照片
				startActivityForResult(intent, REQUEST_PHOTO_SELECT);
				MobclickAgent.onEvent(getApplicationContext(),
						"MyChangeAvatarClick");
			}
		});

		// Same flow as tapping the avatar image, so both controls lead to the same
		// select-then-crop path.
		vChangeImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(),
						PhotoSelectActivity.class);
				TazuApplication.mHashMap.put("selectSingle", true);// 设置单选照片
				startActivityForResult(intent, REQUEST_PHOTO_SELECT);
				MobclickAgent.onEvent(getApplicationContext(),
						"MyChangeAvatarClick");
			}
		});

		vSelectPhotos
				.setItemOnClickListener(new TravelPublishPhotoShowView.GridPhotoShowItemClickListener() {

					@Override
					public void itemClick(List<String> dataList, int pos) {

					}

					@Override
					public void delClick(List<String> dataList, int pos) {

					}

					@Override
					public void moreClick(List<String> dataList, int pos) {
						Intent intent = new Intent(getApplicationContext(),
								PhotoSelectActivity.class);
						// The current grid list is stored under the same key that
						// REQUEST_PHOTO_SELECT_PUBLISH later reads the new selection from.
						TazuApplication.mHashMap.put("SelectPhotos", dataList);
						startActivityForResult(intent,
								REQUEST_PHOTO_SELECT_PUBLISH);
					}

					@Override
					public void videoPlayClick(String videourl) {

					}
				});

		vPublish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mName = vName.getText().toString();
				mTopic = vTopic.getText().toString();
				mRemark = vRemark.getText().toString();
				// Checks run in order name, topic, remark; the first empty one shows its hint,
				// takes focus and stops the publish.
				if (StringUtil.isEmpty(mName)) {
					UIUtil.showShortMessage("输入你的名字，让你的朋友找到你");
					vName.requestFocus();
					return;
				}
				if (StringUtil.isEmpty(mTopic)) {
					UIUtil.showShortMessage("想和谁去？勇敢写出来");
					vTopic.requestFocus();
					return;
				}

				if (StringUtil.isEmpty(mRemark)) {
					UIUtil.showShortMessage("告诉大家你们的故事，更容易传播、点赞！");
					vRemark.requestFocus();
					return;
				}

				// With no photos the post is published directly with a null URL list; otherwise
				// finalSend runs only from the upload's success callback.
				List<String> photos = vSelectPhotos.getSource();
				if (photos == null || photos.size() == 0) {
					finalSend(null);
				} else {
					uploadImages();
				}
			}
		});

	}

	private void validCreate() {
		PublishManager.instance().validCreate(new ContentListener<String>() {
			// One dialog per listener instance; every callback that ends the request dismisses it
			// if it was shown.
			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(
						PublishTravelActivity.this,
						getResources().getString(R.string.uploading));
				mProgressDialog.show();
			}

			@Override
			public void onSuccess(String url) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// A null or empty url means creation is allowed and the screen stays open; a
				// non-empty one opens UrlActivity and finishes this activity.
				if (!StringUtil.isEmpty(url)) {
					Intent intent = new Intent(getApplicationContext(),
							UrlActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onError(String code, String msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}

			@Override
			public void onNetWorkError() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// Calls the default network-error handling of ContentListener after the dialog is
				// gone.
				super.onNetWorkError();
			}

		});
	}

	private void uploadImages() {
		// This dialog covers only the compression loop below, which runs in this method before the
		// upload; it is dismissed before uploadFiles shows its own dialog.
		ProgressDialog progressDialog = UIUtil.getLoadingDialog(this,
				getResources().getString(R.string.uploading));
		progressDialog.show();

		List<String> photos = vSelectPhotos.getSource();
		List<UploadFile> fileList = new ArrayList<UploadFile>();
		if (photos != null) {
			for (int i = 0; i < photos.size(); i++) {
				UploadFile uploadFile = new UploadFile();
				String filePath = photos.get(i);
				File file = new File(filePath);
				// Paths whose file no longer exists are skipped, so fileList can be shorter than
				// the grid list, or empty.
				if (file.exists()) {
					// The compressed copy is what gets uploaded, not the original file.
					String localPath = TazuPublicFunction
							.zoomPhoto2Local(filePath);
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
					public void onPreExecute() {
						mProgressDialog = UIUtil
								.getLoadingDialog(PublishTravelActivity.this,
										getResources().getString(
												R.string.uploading));
						mProgressDialog.show();
					}

					@Override
					public void onSuccess(HashMap<String, String> result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						List<String> upLoadUrlList = new ArrayList<String>();
						if (result != null && result.size() > 0) {
							// Keys are read by index, so URL order follows the numbered keys; for
							// a result of size 3 it checks liveimg0, liveimg1 and liveimg2 and
							// skips empty values.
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
						// Publishing still goes ahead even if no usable URL came back.
						finalSend(upLoadUrlList);
					}

					@Override
					public void onError(String code, String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// On upload failure nothing is published; pressing publish again repeats
						// validation, compression and upload.
						UIUtil.showShortMessage("上传图片失败，请重试");
					}

					@Override
					public void onNetWorkError() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						super.onNetWorkError();
					}

				});
	}

	private void finalSend(List<String> upLoadUrlList) {
		// upLoadUrlList is null on the no-photo path and a possibly empty list after an upload.
		PublishManager.instance().publishCopter(mName, mTopic, mRemark,
				upLoadUrlList, new ContentListener<JSONObject>() {
					private ProgressDialog mProgressDialog = null;

					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil
								.getLoadingDialog(PublishTravelActivity.this,
										getResources().getString(
												R.string.uploading));
						mProgressDialog.show();
					}

					@Override
					public void onSuccess(JSONObject result) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// A null result dismisses the dialog but leaves the screen open with no
						// message.
						if (result != null) {
							Intent intent = new Intent(
									getApplicationContext(),
									PublishSuccessActivity.class);
							// The whole response is passed as a JSON string to
							// PublishSuccessActivity, and this screen closes.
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
						UIUtil.showShortMessage(msg);
					}

					@Override
					public void onNetWorkError() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						super.onNetWorkError();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes skip the switch but still reach super.onActivityResult.
		if (resultCode == RESULT_OK) {// 获取结果
			List<String> photos = null;
			switch (requestCode) {
			case REQUEST_PHOTO_SELECT:
				// Removing the entry after reading keeps a later result from picking up this list;
				// only the first path is used for the avatar crop.
				if (TazuApplication.mHashMap.containsKey("SelectPhotos")) {
					photos = (List<String>) TazuApplication.mHashMap
							.get("SelectPhotos");
					TazuApplication.mHashMap.remove("SelectPhotos");
				}
				if (photos != null && photos.size() > 0) {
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
					photos = (List<String>) TazuApplication.mHashMap
							.get("SelectPhotos");
					TazuApplication.mHashMap.remove("SelectPhotos");
				}
				// A missing or empty result clears the grid, so returning from the picker without
				// a selection drops the photos chosen earlier.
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
		// return-data true makes the crop activity send the cropped bitmap back inline in the
		// "data" extra, which setPicToView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("scale", "true");
		// A 1:1 aspect ratio with a 300 by 300 output gives a square avatar.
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
			// The timestamp makes each crop write a new file under IMG_PATH instead of overwriting
			// an earlier one.
			String name = "UTravel_Crop_" + System.currentTimeMillis() + ".jpg";
			String fileName = ConfigManager.IMG_PATH + name;
			TazuPublicFunction.saveBitmapToLocal(photo, fileName);
			// The local file uri is stored on the user and shown at once; it is replaced by the
			// server url only if the upload succeeds.
			String uri = "file:///" + fileName;
			User user = ConfigManager.getUser();
			if (user != null) {
				user.setAvatar(uri);
			}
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
			// The type "avatar" matches both the uploadFiles call and the key read back from the
			// result map.
			file.setType("avatar");
			PublishManager.instance().uploadFiles("avatar", fileList,
					new ContentListener<HashMap<String, String>>() {
						@Override
						public void onPreExecute() {

						}

						@Override
						public void onSuccess(HashMap<String, String> result) {
							if (result != null) {
								String url = result.get("avatar");
								if (!StringUtil.isEmpty(url)) {
									String avatar = ImageUrlUtil
											.getHeadImageUrl(url);
									SelvetraImageLoader
											.getInstance()
											.displayImage(
													avatar,
													vContactImg,
													true,
													SystemUtil
															.dip2px(getApplicationContext(),
																	72));
									User user = ConfigManager.getUser();
									if (user != null) {
										// Updates the in-memory user and persists the url through
										// saveUserAvatar, so the new avatar outlasts this screen.
										user.setAvatar(url);
									}
									ConfigManager.saveUserAvatar(url);
								}
							}
						}

						@Override
						public void onError(String code, String msg) {
							// On failure only a short toast appears; the image view keeps showing
							// the local crop.
							Toast.makeText(getApplicationContext(), "fail",
									Toast.LENGTH_SHORT).show();
						}
					});
		}

	}

}
