/*
 * Reads its options once from the shared map in init, then either starts the camera or lists the
 * device's images in a grid. In multi-select, grid taps toggle paths in mSelectList up to
 * mMaxCount and redraw the commit count and check marks; in single select the first tap finishes.
 * Every way out with photos goes through finishWithPhotos, which puts a copy of the paths in the
 * shared map before setting the result. The camera path and photo mode are kept in saved state,
 * since the shared-map keys are gone by the time a recreated screen reads them.
 */
package cn.pelbeno.sahuan.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks photos from the device's images, or takes one with the camera. Inputs come through
 * TazuApplication.mHashMap and are removed once read: "selectSingle" (true: one tap picks one
 * photo), "SelectPhotos" (the caller's current selection, shown checked), "index" (most photos
 * allowed, 9 when missing) and "photoMode" (true: take a photo instead). The result is RESULT_OK
 * with the chosen local paths as a List<String> under "SelectPhotos".
 */
public class PhotoSelectActivity extends BaseActivity {

	private static final int REQUEST_CAMERA = 1;
	private static final int MAX_COUNT = 9;

	private ImageButton vBack = null;
	private TextView vTitle = null;
	private TextView vCommit = null;
	private GridView vGrid = null;
	private TextView vEmpty = null;

	private PhotoAdapter mAdapter = null;
	private List<String> mPhotoList = null;
	/**
	 * Paths in the order they were chosen; may begin with the caller's earlier choice.
	 */
	private List<String> mSelectList = new ArrayList<String>();

	private boolean mSelectSingle = false;
	private boolean mPhotoMode = false;
	private int mMaxCount = MAX_COUNT;
	/**
	 * Where the camera writes the photo. It survives the screen being recreated while the camera
	 * app is in front, and then also tells init not to open the camera again.
	 */
	private String mCameraPath = null;

	public PhotoSelectActivity() {
		super(R.layout.activity_photo_select);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restored ahead of super.onCreate, so mCameraPath is already set when init decides
		// whether to open the camera.
		if (savedInstanceState != null) {
			mPhotoMode = savedInstanceState.getBoolean("photoMode");
			mCameraPath = savedInstanceState.getString("cameraPath");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("photoMode", mPhotoMode);
		outState.putString("cameraPath", mCameraPath);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
		vCommit = (TextView) findViewById(R.id.photo_commit);
		vGrid = (GridView) findViewById(R.id.photo_grid);
		vEmpty = (TextView) findViewById(R.id.photo_empty);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init() {
		// Each key is removed once read, so a later opening of this screen does not inherit
		// options meant for this one.
		if (TazuApplication.mHashMap.containsKey("selectSingle")) {
			mSelectSingle = (Boolean) TazuApplication.mHashMap.get("selectSingle");
			TazuApplication.mHashMap.remove("selectSingle");
		}
		if (TazuApplication.mHashMap.containsKey("photoMode")) {
			mPhotoMode = (Boolean) TazuApplication.mHashMap.get("photoMode");
			TazuApplication.mHashMap.remove("photoMode");
		}
		if (TazuApplication.mHashMap.containsKey("index")) {
			mMaxCount = (Integer) TazuApplication.mHashMap.get("index");
			TazuApplication.mHashMap.remove("index");
		}
		if (TazuApplication.mHashMap.containsKey("SelectPhotos")) {
			List<String> selected = (List<String>) TazuApplication.mHashMap.get("SelectPhotos");
			TazuApplication.mHashMap.remove("SelectPhotos");
			// A single-select screen starts with nothing checked, whatever the caller passed.
			if (selected != null && !mSelectSingle) {
				mSelectList.addAll(selected);
			}
		}

		vTitle.setText("选择照片");
		if (mPhotoMode) {
			vGrid.setVisibility(View.GONE);
			vCommit.setVisibility(View.GONE);
			// Once a path exists the camera has already been asked for, and the screen just waits
			// for onActivityResult with the grid hidden.
			if (mCameraPath == null) {
				takePhoto();
			}
			return;
		}

		if (mSelectSingle) {
			vCommit.setVisibility(View.GONE);
		} else {
			vCommit.setVisibility(View.VISIBLE);
			setCommitText();
		}
		mPhotoList = getDevicePhotos();
		mAdapter = new PhotoAdapter(getApplicationContext(), mPhotoList);
		vGrid.setAdapter(mAdapter);
		// The empty notice shows only when the media store gave no paths.
		vEmpty.setVisibility(mPhotoList.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commit with nothing chosen still returns RESULT_OK, with an empty list.
				finishWithPhotos(mSelectList);
			}
		});

		vGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid's adapter holds mPhotoList, so the position indexes it directly.
				String path = mPhotoList.get(position);
				if (mSelectSingle) {
					List<String> list = new ArrayList<String>();
					list.add(path);
					finishWithPhotos(list);
					return;
				}
				if (mSelectList.contains(path)) {
					mSelectList.remove(path);
				} else if (mSelectList.size() >= mMaxCount) {
					// With 9 of 9 chosen, tapping a new photo only shows the limit message, while
					// tapping a chosen one still removes it.
					UIUtil.showShortMessage("最多选择" + mMaxCount + "张照片");
				} else {
					mSelectList.add(path);
				}
				setCommitText();
				// Redraws every cell so the check marks follow mSelectList.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Local paths of the device's images, newest first. An empty list when the media store
	 * gives nothing.
	 */
	private List<String> getDevicePhotos() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			// Rows whose path is null are skipped, so the list holds only real paths.
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null) {
					list.add(path);
				}
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Opens the camera app, which writes the photo to a new file under ConfigManager.IMG_PATH.
	 */
	private void takePhoto() {
		File dir = new File(ConfigManager.IMG_PATH);
		dir.mkdirs();
		// The current time in milliseconds gives each photo its own file name.
		mCameraPath = ConfigManager.IMG_PATH + "UTravel_Camera_" + System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPath)));
		try {
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			// Without a camera app the screen closes without setting a result.
			UIUtil.showShortMessage("无法打开相机");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA) {
			// The file may exist empty before the camera writes it, so only a non-empty one counts.
			if (resultCode == RESULT_OK && mCameraPath != null && new File(mCameraPath).length() > 0) {
				// The new photo is added to the device's images as well.
				TazuPublicFunction.scanPhotos(mCameraPath, getApplicationContext());
				List<String> list = new ArrayList<String>();
				list.add(mCameraPath);
				finishWithPhotos(list);
			} else {
				// Cancelled or empty captures finish without calling setResult, so the caller gets
				// no photos.
				finish();
			}
		}
	}

	private void finishWithPhotos(List<String> photos) {
		// A copy is stored, so later changes to mSelectList do not reach the caller; the paths go
		// through the shared map, not the result intent.
		TazuApplication.mHashMap.put("SelectPhotos", new ArrayList<String>(photos));
		setResult(RESULT_OK);
		finish();
	}

	private void setCommitText() {
		// Shows chosen over allowed, e.g. 完成(3/9) with three of nine chosen.
		vCommit.setText("完成(" + mSelectList.size() + "/" + mMaxCount + ")");
	}

	private class PhotoAdapter extends EfficientAdapter<String> {

		private int mItemWidth = 0;

		public PhotoAdapter(Context context, List<String> dataList) {
			super(context, dataList);
			// A third of the screen width, e.g. 360 on a 1080-wide screen, used as the cell
			// height.
			mItemWidth = TazuApplication.SCREEN_W / 3;
		}

		@Override
		protected int getItemLayout() {
			return R.layout.item_photo_select;
		}

		@Override
		protected void initView(View v) {
			if (v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				holder.vImg = (ImageView) v.findViewById(R.id.photo_img);
				holder.vCheck = (TextView) v.findViewById(R.id.photo_check);
				// Skipped while the width is 0, so the layout's own height stands.
				if (mItemWidth > 0) {
					v.getLayoutParams().height = mItemWidth;
				}
				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(View view, String path, int pos) {
			ViewHolder holder = (ViewHolder) view.getTag();
			SelvetraImageLoader.getInstance().displayImage("file:///" + path, holder.vImg);
			// Single select needs no check marks, since one tap finishes.
			if (mSelectSingle) {
				holder.vCheck.setVisibility(View.GONE);
			} else {
				holder.vCheck.setVisibility(View.VISIBLE);
				boolean checked = mSelectList.contains(path);
				// Both text and color are set on every bind, so a recycled cell never keeps the
				// mark of another photo.
				holder.vCheck.setText(checked ? "✓" : "");
				holder.vCheck.setBackgroundColor(getResources().getColor(
						checked ? R.color.main_red : R.color.photo_check_off));
			}
		}

		private class ViewHolder {
			private ImageView vImg;
			private TextView vCheck;
		}
	}
}
