/*
 * Base for the app's screens. The constructor takes a layout id, and onCreate inflates it and then
 * calls the subclass hooks findViews, init and setListeners in that order, so views are bound
 * before init runs and before listeners use them. Starting and finishing activities is wrapped
 * with slide transitions, and finish reopens MainActivity when MainActivity.isOpen is false.
 * Resume and pause are reported to Umeng analytics. When a subclass sets mCanFinsh, a fast or long
 * rightward horizontal swipe calls finish().
 */
package cn.pelbeno.sahuan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import cn.pelbeno.sahuan.R;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Touch positions recorded on ACTION_DOWN and ACTION_UP; each pair gives the swipe offsets.
	 */
	private float mDownX = 0;
	private float mUpX = 0;
	private float mDownY = 0;
	private float mUpY = 0;
	
	/**
	 * Wall-clock time of the last ACTION_DOWN, used to turn the horizontal offset into a speed.
	 */
	private long mStartTime = 0;
	
	/**
	 * SLIDE_DIS is a rightward offset in pixels. SLIDE_SPEED is compared against pixels per
	 * millisecond times SCALE. OFFSET marks a touch that barely moved on both axes.
	 */
	private final static int SLIDE_DIS = 150;
	private final static int SLIDE_SPEED = 8000;
	private final static int SCALE = 10000;
	private final static int OFFSET = 15;
	
	/**
	 * 子类实现判断该页面是否结束当前启动的Activity
	 */
	protected boolean mCanFinsh = false;
	
	private final int mLayoutResId;
	public Context mContext;

	public BaseActivity(int layoutResID) {
		this(layoutResID, false, false);
	}

	/**
	 * The two display flags are accepted, but only the layout id is stored.
	 */
	public BaseActivity(int layoutResId, boolean showActionbar, boolean showBackIcon) {
		this.mLayoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// A layout id of 0 skips inflation and all three hooks, so a subclass passing 0 must set
		// up its views itself.
		if (this.mLayoutResId != 0) {
			setContentView(mLayoutResId);
			findViews();
			init();
			setListeners();
		}
	}

	/**
	 * The cast is unchecked: asking for the wrong view type fails with ClassCastException where
	 * the result is assigned, not here.
	 */
	@SuppressWarnings("unchecked")
	protected final <T extends View> T findView(int id) {
		return (T) super.findViewById(id);
	}
	
	// 检查SD卡是否存在
	protected boolean yohoCheckSDCard() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// 开启新的Actity界面,
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}
	

	public void startActivityNoAnim(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_null, R.anim.slide_null);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public void startActivityForResultNoAnim(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_null, R.anim.slide_null);
	}

	public void noAnimFinish() {
		super.finish();
	};
	
	@Override
	public void finish() {
		
		// Closing a screen while MainActivity is not open starts it first. The final
		// overridePendingTransition sets the closing slide.
		if (!MainActivity.isOpen) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
		}
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
		
	}
	
	protected abstract void findViews();

	protected abstract void init();

	protected abstract void setListeners();
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			if (!mCanFinsh) {
				return super.dispatchTouchEvent(event);
			}
			// Worked case: down at x=100 and up at x=250 after 50 ms gives X_offset 150, speed 3
			// px/ms and iSpeed 30000. Since 30000 > 8000, finish() runs even though 150 is not
			// above SLIDE_DIS. Only positive (rightward) offsets can pass either test.
			int iSpeed = 0;
			float speed = 0;
			boolean handled = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX(0);
				mDownY = event.getY(0);
				mStartTime = System.currentTimeMillis();
				return super.dispatchTouchEvent(event);
			case MotionEvent.ACTION_UP:
				if (!mCanFinsh) { // 判断该页面是否结束当前启动的Activity。
					return super.dispatchTouchEvent(event);
				}

				mUpX = event.getX(0);
				mUpY = event.getY(0);
				long spendTime = System.currentTimeMillis() - mStartTime;

				int X_offset = (int) (mUpX - mDownX);
				int Y_offset = (int) (mUpY - mDownY);

				// Only a mostly horizontal gesture is tested as a swipe. spendTime > 0 avoids
				// dividing by zero when up arrives in the same millisecond.
				if (Math.abs(X_offset) > Math.abs(Y_offset)) {
					if (spendTime > 0) {
						speed = (float) X_offset / spendTime;
						iSpeed = (int) (speed * SCALE);
					}

					if (X_offset > SLIDE_DIS
							|| iSpeed > SLIDE_SPEED) {
						if (mCanFinsh) {
							finish();
						}
						return handled;
					}
				}
				// A tap that moved less than OFFSET on both axes goes straight to normal dispatch;
				// other gestures fall through to the default case.
				if ((Math.abs(Y_offset) < OFFSET)
						&& (Math.abs(X_offset) < OFFSET)) {
					return super.dispatchTouchEvent(event);
				}
				// 其余情况交给默认分发处理
			default:
				handled = super.dispatchTouchEvent(event);
				break;

			}

			// An IllegalArgumentException thrown during dispatch is swallowed, and the event is
			// reported as consumed.
			return handled;}catch (IllegalArgumentException ex){}
			return true;
		
	}
	
	
}
