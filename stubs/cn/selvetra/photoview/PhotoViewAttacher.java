// Replacement for the photo-view library (not served by any registry here), written from its
// callers: only the tap listener interface that PicShowActivity, FindFragment and UserPageActivity
// implement. PhotoView does the zooming itself.
package cn.selvetra.photoview;

import android.view.View;

public class PhotoViewAttacher {

	/** Called on a single tap on a PhotoView, with the tap point in view coordinates. */
	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}
}
