/*
 * Shares one touch gesture between the pager and a scrolling parent. From the first touch the
 * parent may not take the gesture, and it gets that right back only once the finger has gone
 * further vertically than sideways.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A banner ViewPager inside a scrolling page: a sideways swipe that starts on it turns its pages
 * and is not taken over by the parent, while a mostly vertical one is left to the parent.
 */
public class TazuViewPager extends ViewPager {

    private float mDownX;

    private float mDownY;

    public TazuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getParent() != null) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a finger 10 px sideways and 30 px down from the down point hands the
                // gesture back, and nothing bars the parent again until the next down.
                if (Math.abs(ev.getY() - mDownY) > Math.abs(ev.getX() - mDownX)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
