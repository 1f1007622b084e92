/*
 * Shows a window onto the adapter's items: views for the current item and its neighbours are built
 * into a vertical layout and drawn shifted so the current one fills the middle slot, moved by a
 * pixel offset. Drags feed their pixel moves to doScroll, and a fling or final snap runs a
 * Scroller whose position a step posted on a Handler reads and also passes to doScroll. doScroll
 * turns each whole item passed into a new current item, marking the views for rebuilding at the
 * next layout or draw. When a fling ends, settle snaps to the nearest item, and the end of that
 * snap reports scrolling finished.
 */
package cn.pelbeno.sahuan.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items with the current item in the middle. A drag moves the
 * items with the finger and a fling keeps them going; when the wheel stops it settles on the
 * item nearest the middle. The current item follows the wheel while it moves, and every change
 * is reported to the changing listeners. A wheel that is not cyclic stops at its first and last
 * items.
 */
public class WheelView extends View {

    /** Items drawn above and below the visible ones, so an item moving in is already there */
    private static final int ITEMS_OUTSIDE = 1;

    /** Milliseconds between two steps of a fling or of settling */
    private static final int STEP_DELAY = 16;

    /**
     * Milliseconds the snap started by settle takes.
     */
    private static final int SETTLE_DURATION = 200;

    private WheelViewAdapter mAdapter;

    /**
     * Item slots in the view's height; together with ITEMS_OUTSIDE it also sets how many views are
     * built on each side of the current one.
     */
    private int mVisibleItems = 5;

    private int mCurrentItem = 0;

    private boolean mCyclic = false;

    private Drawable mForeground;

    /** The items around the current one; laid out and drawn by this view, never attached */
    private final LinearLayout mItemsLayout;

    /**
     * The current item's view inside mItemsLayout: its top places the layout for drawing and its
     * height is the item height; null while there are no items.
     */
    private View mCurrentView;

    /**
     * Set by any change of current item, adapter, items, cyclic mode or visible count, and the
     * next layoutItems rebuilds the views.
     */
    private boolean mItemsDirty = true;

    private int mItemHeight = 0;

    /** How far the items are moved down from their rest place, less than one item */
    private int mScrollingOffset = 0;

    private boolean mScrolling = false;

    /**
     * True while the scroller runs a snap rather than a fling, which decides what the step does
     * when the scroller ends.
     */
    private boolean mSettling = false;

    private final Scroller mScroller;

    /**
     * Scroller position at the previous step; each run starts at 0, so this is reset with it and
     * only the difference is applied.
     */
    private int mLastScrollY;

    private float mDragRemainder;

    private final Handler mHandler = new Handler();

    private final GestureDetector mGestureDetector;

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            itemsChanged();
        }

        @Override
        public void onInvalidated() {
            itemsChanged();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Never attached to a window, so it is measured and laid out only by layoutItems.
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.VERTICAL);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // Parts of a pixel are kept for the next move, so a slow drag loses no distance.
                mDragRemainder -= distanceY;
                // distanceY is old minus new position, hence the minus: a finger moving down gives
                // a positive move. Example: remainder 0.4 and distanceY -0.7 make 1.1, so 1 px
                // moves and 0.1 stays.
                int delta = (int) mDragRemainder;
                mDragRemainder -= delta;
                doScroll(delta);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                // A fling is not a snap, so its end leads on to settle.
                mLastScrollY = 0;
                mSettling = false;
                // The bounds lie far beyond any fling; a positive velocity, with the finger moving
                // down, moves the items down as in doScroll.
                mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                scheduleStep();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                itemClicked((int) e.getY());
                return true;
            }
        });
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        // The count changes both the measured height and the views built, so both are redone.
        mItemsDirty = true;
        requestLayout();
        invalidate();
    }

    /**
     * A drawable or colour resource drawn behind the items.
     */
    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * A drawable resource drawn over the middle item, marking the current value.
     */
    public void setWheelForeground(int resource) {
        mForeground = getContext().getResources().getDrawable(resource);
        invalidate();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter stops notifying this wheel; itemsChanged then resets the height and
            // keeps the index in range.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        itemsChanged();
    }

    public void setCyclic(boolean isCyclic) {
        mCyclic = isCyclic;
        mItemsDirty = true;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Moves the wheel to the item at once. Out of range, a cyclic wheel wraps the index and any
     * other wheel takes its first or last item. Does nothing while the adapter has no items.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (mCyclic) {
            // Example: count 5 and index -2 give -2 % 5 = -2, then (-2 + 5) % 5 = 3.
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(index, count - 1));
        }
        // Any drag or snap offset is dropped so the wheel rests exactly on the new item.
        mScrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /**
     * The adapter or its items changed: the current item is kept if it still exists, else the
     * last item becomes current.
     */
    private void itemsChanged() {
        // New items may differ in size, so the height is measured again when next asked for.
        mItemHeight = 0;
        mItemsDirty = true;
        int count = getItemsCount();
        if (count > 0 && mCurrentItem >= count) {
            changeCurrentItem(count - 1);
        }
        requestLayout();
        invalidate();
    }

    private void changeCurrentItem(int index) {
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            mItemsDirty = true;
            // Only a real change is reported, and the copy lets a listener add listeners while
            // being called.
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    // --------------------------------------------------------------------------
    // Scrolling
    // --------------------------------------------------------------------------

    private void startScrolling() {
        if (!mScrolling) {
            mScrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (mScrolling) {
            mScrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    /**
     * Moves the items by delta pixels (down when positive). Every whole item passed makes the
     * previous (down) or next (up) item current.
     */
    private void doScroll(int delta) {
        int itemHeight = getItemHeight();
        int count = getItemsCount();
        if (itemHeight == 0 || count == 0) {
            return;
        }
        mScrollingOffset += delta;
        // Division truncates toward zero, so the offset left keeps the move's sign and stays
        // within one item. Example: height 40, current 3, offset 30 plus 25 is 55, which is one
        // step, so item 2 becomes current with offset 15; offset -55 instead makes item 4 current
        // with offset -15.
        int steps = mScrollingOffset / itemHeight;
        int pos = mCurrentItem - steps;
        if (mCyclic) {
            pos = ((pos % count) + count) % count;
        } else {
            pos = Math.max(0, Math.min(pos, count - 1));
            // Steps are recounted after clamping. Example: current 1, offset 90, height 40: two
            // steps would reach -1, so item 0 after one step with offset 50, which the check below
            // then zeroes.
            steps = mCurrentItem - pos;
        }
        int offset = mScrollingOffset - steps * itemHeight;
        // Nothing lies above the first or below the last item of a wheel that is not cyclic.
        if (!mCyclic && ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0))) {
            offset = 0;
            // Stopping the scroller ends a fling at the end item, and the next step then finds it
            // finished and settles.
            mScroller.forceFinished(true);
        }
        mScrollingOffset = offset;
        changeCurrentItem(pos);
        invalidate();
    }

    /**
     * Moves the items to rest on the item nearest the middle.
     */
    private void settle() {
        int itemHeight = getItemHeight();
        int distance = -mScrollingOffset;
        // Past half an item the snap goes on to the neighbour; otherwise it goes back. Example:
        // height 40 and offset 25, which exceeds 20, so 15 more reach 40 and doScroll makes the
        // previous item current; offset 20 moves -20 back.
        if (itemHeight > 0 && mScrollingOffset > itemHeight / 2) {
            distance = itemHeight - mScrollingOffset;
        } else if (itemHeight > 0 && mScrollingOffset < -itemHeight / 2) {
            distance = -itemHeight - mScrollingOffset;
        }
        if (distance == 0) {
            mSettling = false;
            finishScrolling();
            return;
        }
        mSettling = true;
        mLastScrollY = 0;
        mScroller.startScroll(0, 0, 0, distance, SETTLE_DURATION);
        scheduleStep();
    }

    private void scheduleStep() {
        // Any queued step is dropped first, so at most one is pending.
        mHandler.removeCallbacks(mScrollStep);
        mHandler.postDelayed(mScrollStep, STEP_DELAY);
    }

    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            mScroller.computeScrollOffset();
            int y = mScroller.getCurrY();
            int delta = y - mLastScrollY;
            mLastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (!mScroller.isFinished()) {
                scheduleStep();
            } else if (!mSettling) {
                // A finished fling is followed by a snap, and a finished snap ends the run.
                settle();
            } else {
                mSettling = false;
                finishScrolling();
            }
        }
    };

    private void itemClicked(int y) {
        int itemHeight = getItemHeight();
        int count = getItemsCount();
        if (itemHeight == 0 || count == 0) {
            return;
        }
        // Top of the current item on screen. Example: height 200, item 40, offset 0 give top 80; a
        // tap at y 150 is 1.75 items down, so the next item, and y 60 is -0.5 items, which floor
        // makes -1, the previous item.
        int top = (getHeight() - itemHeight) / 2 + mScrollingOffset;
        int steps = (int) Math.floor((y - top) / (float) itemHeight);
        int index = mCurrentItem + steps;
        if (mCyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            // A tap on an empty place beyond either end reports nothing.
            return;
        }
        for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(mClickingListeners)) {
            listener.onItemClicked(this, index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // A touch stops a running fling; the wheel then moves with the finger.
            mScroller.forceFinished(true);
            mHandler.removeCallbacks(mScrollStep);
            mSettling = false;
            mDragRemainder = 0;
        }
        mGestureDetector.onTouchEvent(event);
        // The detector runs first: a fling starts the scroller during the up, so the snap is left
        // to the fling's end, and settle here follows only a drag or a tap.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
            settle();
        }
        return true;
    }

    // --------------------------------------------------------------------------
    // Items and drawing
    // --------------------------------------------------------------------------

    private int getItemHeight() {
        // Items of one adapter share a height, so it is measured again only after a change of
        // adapter, items or width.
        if (mItemHeight == 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            layoutItems(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return mItemHeight;
    }

    private void buildItems() {
        mItemsDirty = false;
        mItemsLayout.removeAllViews();
        mCurrentView = null;
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Example: 5 visible items give 2 + 1 = 3 on each side, seven views from current-3 to
        // current+3; a cyclic wheel with fewer items repeats them.
        int around = mVisibleItems / 2 + ITEMS_OUTSIDE;
        for (int i = mCurrentItem - around; i <= mCurrentItem + around; i++) {
            View view;
            if (mCyclic) {
                view = mAdapter.getItem(((i % count) + count) % count, null, mItemsLayout);
            } else if (i >= 0 && i < count) {
                view = mAdapter.getItem(i, null, mItemsLayout);
            } else {
                view = mAdapter.getEmptyItem(null, mItemsLayout);
            }
            // If the current item's view is null, mCurrentView stays null and nothing is drawn.
            if (view != null) {
                mItemsLayout.addView(view);
                if (i == mCurrentItem) {
                    mCurrentView = view;
                }
            }
        }
    }

    private void layoutItems(int widthSpec) {
        if (mItemsDirty) {
            buildItems();
        }
        // An unspecified height lets each item take its own height, and laying out at 0,0 gives
        // every view its top inside the layout.
        mItemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mItemsLayout.layout(0, 0, mItemsLayout.getMeasuredWidth(), mItemsLayout.getMeasuredHeight());
        mItemHeight = mCurrentView == null ? 0 : mCurrentView.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        // Items get the width inside the padding, and the height holds mVisibleItems slots, so 5
        // items of 40 px with no padding make 200.
        layoutItems(ViewGroup.getChildMeasureSpec(widthMeasureSpec, horizontalPadding, ViewGroup.LayoutParams.MATCH_PARENT));
        int width = resolveSize(mItemsLayout.getMeasuredWidth() + horizontalPadding, widthMeasureSpec);
        int height = resolveSize(mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getItemsCount() == 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Runs on every draw so that views marked dirty by scrolling are rebuilt.
        layoutItems(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY));
        if (mCurrentView == null) {
            return;
        }
        int top = (getHeight() - mItemHeight) / 2;
        canvas.save();
        // Example: three 40 px views above the current one put its top at 120; with the slot at 80
        // the layout is shifted by -40, then by the offset.
        canvas.translate(getPaddingLeft(), top - mCurrentView.getTop() + mScrollingOffset);
        mItemsLayout.draw(canvas);
        canvas.restore();

        if (mForeground != null) {
            // Spans the full width of the middle slot and stays still while the items move.
            mForeground.setBounds(0, top, getWidth(), top + mItemHeight);
            mForeground.draw(canvas);
        }
    }
}
