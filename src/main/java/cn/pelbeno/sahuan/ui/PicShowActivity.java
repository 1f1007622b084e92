/*
 * Full-screen swipeable image viewer: init takes an item list, the selected item index, a URL list
 * and an image index out of TazuApplication's shared map, removing each key. It then flattens
 * every item's image URLs into mPicUrls and points the ViewPager at the chosen image. The
 * page-change listener keeps mIndex and the "n/total" label in step. Each page loads its image
 * through SelvetraImageLoader and closes the screen on tap. A page can also save its image on a
 * background task that shares mIsImageLoading and mPath with the activity.
 */
package cn.pelbeno.sahuan.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.LiveDetailItemInfo;
import cn.pelbeno.sahuan.util.Imageload.ImageLoadingListener;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.selvetra.photoview.PhotoView;
import cn.selvetra.photoview.PhotoViewAttacher;
import cn.yohoutils.SafetyUtil;
import cn.yohoutils.StringUtil;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.List;

public class PicShowActivity extends BaseActivity {

	private ViewpagerAdapter mAdapter = null;
	
	private ViewPager vPictures = null;
	
	private TextView vIndex = null;
	
	/**
	 * Items whose images are flattened into mPicUrls; mLiveIndex picks the item holding the image
	 * that was opened.
	 */
	private List<LiveDetailItemInfo> mInfoList = null;
	
	private int mLiveIndex = 0;
	
	/**
	 * URLs or local paths shown one per page; both the adapter count and the label total come from
	 * its size.
	 */
	private List<String> mPicUrls = null;
	
	/**
	 * Current page; on entry it is the image index within the selected item, and init turns it
	 * into a position in the flattened list.
	 */
	private int mIndex = 0;
	
	private int mTotal = 0;
	
	private String mPath = null;
	
	/**
	 * True while a save task runs; every page's save button checks it, so only one download is
	 * started at a time and mPath is not overwritten while a task still needs it.
	 */
	private boolean mIsImageLoading = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	public PicShowActivity() {
		super(R.layout.activity_picshow);
	}

	@Override
	protected void findViews() {
		vPictures = (ViewPager)findViewById(R.id.pic_viewpager);
		vIndex = (TextView)findViewById(R.id.pager_index);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mCanFinsh  = false;
		
		// Each value is removed after it is read so the next viewer does not pick up stale data; a
		// missing key leaves the field's default.
		if (TazuApplication.mHashMap.containsKey("infolist")) {
			mInfoList = (List<LiveDetailItemInfo>) TazuApplication.mHashMap.get("infolist");
			TazuApplication.mHashMap.remove("infolist");
		}
		
		if (TazuApplication.mHashMap.containsKey("id")) {
			mLiveIndex = (Integer) TazuApplication.mHashMap.get("id");
			TazuApplication.mHashMap.remove("id");
		}
		
		if (TazuApplication.mHashMap.containsKey("list")) {
			mPicUrls = (List<String>) TazuApplication.mHashMap.get("list");
			TazuApplication.mHashMap.remove("list");
		}
		
		if (TazuApplication.mHashMap.containsKey("index")) {
			mIndex = (Integer) TazuApplication.mHashMap.get("index");
			TazuApplication.mHashMap.remove("index");
		}
		
		// When items were passed, the incoming URL list is emptied and refilled from all items, so
		// mIndex must be remapped: for items [a1,a2] and [b1,b2,b3] with mLiveIndex 1 and mIndex
		// 1, curUrl is b2 and the new mIndex is 3.
		if (mInfoList != null && mInfoList.size()> 0) {
			mPicUrls.clear();
			int count = 0; 
			LiveDetailItemInfo selectedInfo = mInfoList.get(mLiveIndex);
			List<String> selectImageList = selectedInfo.getImageList();
			String curUrl = null;
			if (selectImageList != null && selectImageList.size() > 0) {
				curUrl = selectImageList.get(mIndex);
			}
			// flatten all images of all items, keeping the selected image as the current page
			for (int i = 0; i < mInfoList.size(); i++) {
				LiveDetailItemInfo info = mInfoList.get(i);
				if (info != null) {
					List<String> imageList = info.getImageList();
					if (imageList != null && imageList.size() > 0) {
						for (int j = 0; j < imageList.size(); j++) {
							String url = imageList.get(j);
							// Empty URLs are neither added nor counted, so count stays equal to
							// the next position in mPicUrls; if curUrl occurs more than once, the
							// last occurrence wins.
							if (!StringUtil.isEmpty(url)) {
								mPicUrls.add(url);
								if (url.equals(curUrl)) {
									mIndex = count;
								}
								count++;
							}
						}
					}
				}
			}
			
		}
		
		// Runs before the adapter is set so an out-of-range mIndex is clamped before it reaches
		// setCurrentItem.
		setIndexShow();
		
		mAdapter = new ViewpagerAdapter();
		vPictures.setAdapter(mAdapter);
		//设置当前页数
		vPictures.setCurrentItem(mIndex);
		
	}

	@Override
	protected void setListeners() {
		vPictures.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				// The page position uses the same index space as mPicUrls.
				mIndex = index;
				setIndexShow();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	        	finish();
	        	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/*设置index*/
	private void setIndexShow(){
		// Clamps mIndex to the last page: with 5 images and mIndex 7 the label reads 5/5; with no
		// images mIndex becomes -1 and the label reads 0/0.
		mTotal = mPicUrls == null ? 0 : mPicUrls.size();
		if (mIndex + 1 > mTotal) {
			mIndex = mTotal - 1;
		}
		vIndex.setText((mIndex + 1) + "/" + mTotal);
	}
	
	/*异步下载图片*/
	class DownLoadImage extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			mIsImageLoading = true;
		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the image URL and params[1] the target file path.
			TazuPublicFunction.downLoadImage(params[0], params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mIsImageLoading = false;
			// Runs on the UI thread and reads mPath from the activity, which the save button set
			// just before starting this task.
			UIUtil.showShortMessage("图片保存到："  + mPath);
			TazuPublicFunction.scanPhotos(mPath, getApplicationContext());
			
		}
	}
	
	class ViewpagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the page view returned by instantiateItem, so it can be removed directly.
			container.removeView((View)object);
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			return mPicUrls == null ? 0 : mPicUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_single_picshow, null);
			PhotoView imageView = (PhotoView)view.findViewById(R.id.photoshow);
			final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
			ImageButton saveBtn = (ImageButton)view.findViewById(R.id.picsave);
			
			
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String imgPath = mPicUrls.get(position);
			// local images are shown from file and cannot be saved
			if (imgPath != null && !(imgPath.startsWith("http:") || imgPath.startsWith("https:"))) {
				imgPath = "file:///" + imgPath;
				saveBtn.setVisibility(View.GONE);
			}
			final String imageUrl = imgPath;
			SelvetraImageLoader.getInstance().displayImage(imageUrl, imageView, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					progressBar.setVisibility(View.VISIBLE);
					super.onLoadingStarted(imageUri, view);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					UIUtil.showShortMessage("加载失败");
					super.onLoadingFailed(imageUri, view, failReason);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					progressBar.setVisibility(View.GONE);
					super.onLoadingComplete(imageUri, view, loadedImage);
				}
				
				@Override
				public void onProgressUpdate(String imageUri, View view,
						int current, int total) {
					super.onProgressUpdate(imageUri, view, current, total);
				}
			});
			// Page views are attached to the pager container here and detached again in
			// destroyItem.
			container.addView(view, 0);
			imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				
				@Override
				public void onViewTap(View view, float x, float y) {
					finish();
				}
			});
			
			saveBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The target file is ConfigManager.DOWNLOAD_PATH plus "you_", the hashed URL
					// and ".jpg"; mPath is only set when no other save is running.
					String fileName = SafetyUtil.encryptStringToMd5(imageUrl, "32");
					if (mIsImageLoading) {
						UIUtil.showShortMessage("下载中,请稍候...");
					} else {
						mPath = ConfigManager.DOWNLOAD_PATH + "you_" + fileName + ".jpg";
						new DownLoadImage().execute(new String[]{imageUrl, mPath});
					}
				}
			});
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// An identity check is enough because instantiateItem returns the page view itself as
			// the key object.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
		}

	}

}
