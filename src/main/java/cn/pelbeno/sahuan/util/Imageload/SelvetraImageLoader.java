/*
 * Lazy singleton: create must run once with any Context before getInstance returns anything but
 * null. Every display call builds its DisplayImageOptions through getOptions, where the corner
 * radius picks a rounded displayer and the blur flag adds the BLUR post-processor. The disk cache
 * it fills is also read back by loadImageForPathSync, measured by getDiskCacheSize and emptied by
 * clearDiskCache.
 */
package cn.pelbeno.sahuan.util.Imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import cn.pelbeno.sahuan.util.GetFileSizeUitl;

import java.io.File;
import java.util.Locale;

/**
 * The app's image loader, over Universal Image Loader: shows http(s):// and file:/// images in
 * ImageViews (plain, with rounded corners, round avatars or blurred backgrounds), caches them in
 * memory and on disk, and hands out the cached file of an image for sharing or saving.
 */
public class SelvetraImageLoader {
	/**
	 * 50 MB, i.e. 52,428,800 bytes, of cached files on disk.
	 */
	private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;
	/** A blurred image is shrunk by this factor and stretched back, which smooths it out. */
	private static final int BLUR_SCALE = 12;

	/**
	 * Null until create runs; later create calls keep the first instance.
	 */
	private static SelvetraImageLoader mInstance = null;
	private ImageLoader mLoader;

	private SelvetraImageLoader(Context context) {
		// Keeps only one decoded size per image in memory and names disk files by the MD5 of the
		// URL; the defaults match the plain displayImage options.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(DISK_CACHE_SIZE)
				.defaultDisplayImageOptions(getOptions(0, false))
				.build();
		mLoader = ImageLoader.getInstance();
		mLoader.init(config);
	}

	public static void create(Context context) {
		if (mInstance == null) {
			// The application context is kept rather than the caller's, so the loader does not
			// hold on to an activity.
			mInstance = new SelvetraImageLoader(context.getApplicationContext());
		}
	}

	public static SelvetraImageLoader getInstance() {
		return mInstance;
	}

	public void displayImage(String url, ImageView imageView) {
		mLoader.displayImage(url, imageView, getOptions(0, false));
	}

	/**
	 * round: show the image as a circle of the given size (avatars).
	 */
	public void displayImage(String url, ImageView imageView, boolean round, int size) {
		// Half the size as the corner radius turns the image into a circle; for example, size 80
		// gives radius 40. When round is false the corners stay square.
		mLoader.displayImage(url, imageView, getOptions(round ? size / 2 : 0, false));
	}

	/**
	 * cornerRadius: rounded corners in pixels, 0 for square ones.
	 */
	public void displayImage(String url, ImageView imageView, int cornerRadius) {
		mLoader.displayImage(url, imageView, getOptions(cornerRadius, false));
	}

	public void displayImage(String url, ImageView imageView, ImageLoadingListener listener) {
		// The listener is passed twice, as the loading listener and as the progress listener.
		mLoader.displayImage(url, imageView, getOptions(0, false), listener, listener);
	}

	/**
	 * Shows the image blurred (page backgrounds); cornerRadius as in displayImage.
	 */
	public void displayBlurImage(String url, ImageView imageView, int cornerRadius) {
		mLoader.displayImage(url, imageView, getOptions(cornerRadius, true));
	}

	/**
	 * Loads the image (on the calling thread, so not on the UI thread) and returns the local file
	 * that holds it: the file itself for a file:// url or a plain path, else its disk-cache file.
	 * Null when it can't be had.
	 */
	public String loadImageForPathSync(String url) {
		if (url == null) {
			return null;
		}
		if (url.startsWith("file://")) {
			return new File(url.substring("file://".length())).getAbsolutePath();
		}
		if (url.startsWith("/")) {
			return url;
		}
		// A cache hit returns at once; on a miss the synchronous load, with disk caching on,
		// writes the file, which is then looked up again.
		File file = mLoader.getDiskCache().get(url);
		if (file == null || !file.exists()) {
			mLoader.loadImageSync(url, getOptions(0, false));
			file = mLoader.getDiskCache().get(url);
		}
		return file != null && file.exists() ? file.getAbsolutePath() : null;
	}

	/**
	 * Size of the disk cache as shown in the settings, e.g. "1.25M".
	 */
	public String getDiskCacheSize() {
		long size = GetFileSizeUitl.getFileSize(mLoader.getDiskCache().getDirectory());
		// Bytes to megabytes with two decimals; 1,310,720 bytes gives "1.25M". Locale.ENGLISH
		// keeps the decimal point a dot.
		return String.format(Locale.ENGLISH, "%.2fM", size / 1024f / 1024f);
	}

	public void clearDiskCache() {
		mLoader.clearDiskCache();
	}

	private static DisplayImageOptions getOptions(int cornerRadius, boolean blur) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		if (cornerRadius > 0) {
			builder.displayer(new RoundedBitmapDisplayer(cornerRadius));
		}
		if (blur) {
			// A post-processor runs just before display, so the caches keep the plain image and
			// other views share it.
			builder.postProcessor(BLUR);
		}
		return builder.build();
	}

	private static final BitmapProcessor BLUR = new BitmapProcessor() {
		@Override
		public Bitmap process(Bitmap bitmap) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// A 1200x600 image becomes 100x50, then 1200x600 again. Math.max keeps at least 1
			// pixel for sides under 12.
			Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, w / BLUR_SCALE),
					Math.max(1, h / BLUR_SCALE), true);
			return Bitmap.createScaledBitmap(small, w, h, true);
		}
	};
}
