// Replacement for the photo-view library (not served by any registry here), written from its
// callers: an ImageView that shows its image fitted and centred, zooms by pinch and double tap,
// pans while zoomed and reports single taps to an OnViewTapListener.
package cn.selvetra.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	private static final float MAX_ZOOM = 3f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	/** The user's zoom and pan, applied over the fit-centre placement. */
	private Matrix mZoom;
	private final Matrix mDraw = new Matrix();
	private final RectF mRect = new RectF();
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private PhotoViewAttacher.OnViewTapListener mTapListener;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mZoom = new Matrix();
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// While zoomed the image takes the drag; a pager around it gets it back at an edge.
				disallowParentIntercept(getZoom() > 1.01f);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (getZoom() <= 1.01f || mScaleDetector.isInProgress()) {
					return false;
				}
				RectF before = displayRect();
				float left = before == null ? 0 : before.left;
				mZoom.postTranslate(-dx, -dy);
				apply();
				RectF after = displayRect();
				// Nothing moved sideways: the image is at its edge, so let the parent scroll.
				if (after != null && Math.abs(after.left - left) < 0.5f && Math.abs(dx) > Math.abs(dy)) {
					disallowParentIntercept(false);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getZoom() < DOUBLE_TAP_ZOOM - 0.01f) {
					zoomBy(DOUBLE_TAP_ZOOM / getZoom(), e.getX(), e.getY());
				} else {
					mZoom.reset();
					apply();
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mTapListener != null) {
					mTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
				} else {
					performClick();
				}
				return true;
			}
		});
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		mTapListener = listener;
	}

	/** The view always fits and centres the image itself, so every scale type shows it that way. */
	@Override
	public void setScaleType(ScaleType scaleType) {
		// The scale type passed in is ignored and the image is always fitted and centred; the
		// library's view lays the image out according to the supported type it is given.
		super.setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image starts unzoomed (the super constructor calls this before mZoom exists).
		if (mZoom != null) {
			mZoom.reset();
			apply();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		apply();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			disallowParentIntercept(false);
		}
		return true;
	}

	private void disallowParentIntercept(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	private float getZoom() {
		float[] values = new float[9];
		mZoom.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float x, float y) {
		float zoom = getZoom();
		float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		mZoom.postScale(target / zoom, target / zoom, x, y);
		apply();
	}

	/** The image's bounds on screen, or null while there is no image or no size. */
	private RectF displayRect() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return null;
		}
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDraw.mapRect(mRect);
		return mRect;
	}

	/** Fits and centres the image, adds the user's zoom and keeps the image covering the view. */
	private void apply() {
		Drawable d = getDrawable();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || w <= 0 || h <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mDraw.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h),
				Matrix.ScaleToFit.CENTER);
		mDraw.postConcat(mZoom);
		RectF r = displayRect();
		float dx = 0, dy = 0;
		if (r.width() <= w) {
			dx = getPaddingLeft() + (w - r.width()) / 2 - r.left;
		} else if (r.left > getPaddingLeft()) {
			dx = getPaddingLeft() - r.left;
		} else if (r.right < getPaddingLeft() + w) {
			dx = getPaddingLeft() + w - r.right;
		}
		if (r.height() <= h) {
			dy = getPaddingTop() + (h - r.height()) / 2 - r.top;
		} else if (r.top > getPaddingTop()) {
			dy = getPaddingTop() - r.top;
		} else if (r.bottom < getPaddingTop() + h) {
			dy = getPaddingTop() + h - r.bottom;
		}
		mZoom.postTranslate(dx, dy);
		mDraw.postTranslate(dx, dy);
		setImageMatrix(mDraw);
	}
}
