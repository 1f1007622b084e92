/*
 * One object serves as both the loading and the progress listener of a display call, so overriding
 * this class gets every callback for that image.
 */
package cn.pelbeno.sahuan.util.Imageload;

import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Listener for SelvetraImageLoader.displayImage: start, failure, completion and download
 * progress of one image. A class, not an interface: callers override what they need and call
 * super, whose methods do nothing.
 */
public class ImageLoadingListener extends SimpleImageLoadingListener implements
		ImageLoadingProgressListener {

	/**
	 * Receives bytes loaded so far (current) out of total; it does nothing by default.
	 */
	@Override
	public void onProgressUpdate(String imageUri, View view, int current, int total) {
	}
}
