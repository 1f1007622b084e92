/*
 * Draws the tab strip's indicator, bottom border and dividers in onDraw over its tab children. The
 * containing layout passes the pager's position and fraction through onViewPagerPageChanged.
 * onDraw then moves the indicator's edges between the current and next tab, and blends their
 * colours. Colours come from a custom TabColorizer when one is set. Otherwise they come from a
 * SimpleTabColorizer whose arrays the setters replace. Setting either colour array drops the
 * custom colorizer.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import cn.pelbeno.sahuan.R;

/**
 * The row of tabs that SlidingTabLayout fills. Under the selected tab it draws the indicator,
 * which follows the pager's swipe from one tab to the next; along the bottom a thin border; and,
 * once divider colours are given, a divider between tabs. The indicator is the drawable set by
 * setTabIndicatorByDrawable, or else a bar in the indicator colour of the tab.
 */
class SlidingTabStrip extends LinearLayout {

    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private static final int BORDER_THICKNESS_DIPS = 1;

    private static final int DIVIDER_THICKNESS_DIPS = 1;

    /**
     * The fraction of the strip's height that each divider line spans.
     */
    private static final float DIVIDER_HEIGHT = 0.5f;

    private final int mIndicatorThickness;

    private final int mBorderThickness;

    /**
     * Shared by the indicator and the border, which is why onDraw sets its colour before each of
     * them.
     */
    private final Paint mPaint = new Paint();

    private final Paint mDividerPaint = new Paint();

    private final SimpleTabColorizer mDefaultTabColorizer = new SimpleTabColorizer();

    private SlidingTabLayout.TabColorizer mCustomTabColorizer;

    private Drawable mIndicatorDrawable;

    private int mSelectedPosition;

    private float mSelectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // A LinearLayout skips onDraw by default. Without this, no indicator, border or divider
        // would be drawn.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // The cast truncates. For example, 3 dips at density 1.5 gives 4 pixels.
        mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
        mBorderThickness = (int) (BORDER_THICKNESS_DIPS * density);
        mDividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
        // One indicator colour for every tab until setSelectedIndicatorColors is called.
        // dividerColors stays null here.
        mDefaultTabColorizer.indicatorColors = new int[] { getResources().getColor(R.color.widget_tab_indicator) };
    }

    /**
     * Takes the place of the indicator and divider colours.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        mCustomTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Colours for the tabs in turn, repeated when there are more tabs than colours.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Dropping the custom colorizer makes onDraw use the default one again, which holds these
        // colours.
        mCustomTabColorizer = null;
        mDefaultTabColorizer.indicatorColors = colors;
        invalidate();
    }

    void setDividerColors(int... colors) {
        mCustomTabColorizer = null;
        mDefaultTabColorizer.dividerColors = colors;
        invalidate();
    }

    void setTabIndicatorByDrawable(int drawableId) {
        mIndicatorDrawable = getResources().getDrawable(drawableId);
        invalidate();
    }

    /**
     * positionOffset is how far (0 to 1) the pager has moved from page position to the next.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();
        SlidingTabLayout.TabColorizer colorizer = mCustomTabColorizer != null ? mCustomTabColorizer
                : mDefaultTabColorizer;

        // No indicator is drawn while there are no tabs, or while the selected position is beyond
        // the last tab.
        if (childCount > 0 && mSelectedPosition < childCount) {
            View selectedTab = getChildAt(mSelectedPosition);
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            int color = colorizer.getIndicatorColor(mSelectedPosition);

            // While the pager moves, the indicator slides and changes colour towards the next tab.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTab = getChildAt(mSelectedPosition + 1);
                // Example: with an offset of 0.25, a current left edge of 0 and a next left edge
                // of 200, the indicator's left edge is at 50.
                left = (int) (mSelectionOffset * nextTab.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTab.getRight() + (1f - mSelectionOffset) * right);
                // The next tab's colour counts by offset, so the colour reaches the next tab's
                // exactly as the indicator arrives there.
                color = blendColors(colorizer.getIndicatorColor(mSelectedPosition + 1), color, mSelectionOffset);
            }

            if (mIndicatorDrawable != null) {
                // The bounds are set on every draw, because the indicator's edges change with the
                // pager.
                mIndicatorDrawable.setBounds(left, height - mIndicatorThickness, right, height);
                mIndicatorDrawable.draw(canvas);
            } else {
                mPaint.setColor(color);
                canvas.drawRect(left, height - mIndicatorThickness, right, height, mPaint);
            }
        }

        // The border is drawn after the indicator, so where the two overlap the border is on top.
        mPaint.setColor(getResources().getColor(R.color.widget_tab_border));
        canvas.drawRect(0, height - mBorderThickness, getWidth(), height, mPaint);

        // Dividers are drawn only once a custom colorizer is set or divider colours are given.
        // Before that, dividerColors is null.
        if (mCustomTabColorizer != null || mDefaultTabColorizer.dividerColors != null) {
            // Example: a 48-pixel-high strip gives 24-pixel dividers starting 12 pixels from the
            // top.
            int dividerHeight = (int) (DIVIDER_HEIGHT * height);
            int top = (height - dividerHeight) / 2;
            // One divider on the right edge of every tab except the last.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                mDividerPaint.setColor(colorizer.getDividerColor(i));
                canvas.drawLine(child.getRight(), top, child.getRight(), top + dividerHeight, mDividerPaint);
            }
        }
    }

    /**
     * color1 weighted by ratio and color2 by the rest.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
        // Color.rgb builds an opaque colour, so the alpha of both inputs is dropped. Example: reds
        // of 255 and 0 at a ratio of 0.25 give 63.75, which truncates to 63.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;

        private int[] dividerColors;

        @Override
        public int getIndicatorColor(int position) {
            // With 3 colours, position 4 uses colour 1.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }
    }
}
