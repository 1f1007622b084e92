package cn.pelbeno.sahuan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.yohoutils.Logger;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 * <p>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors via {@link #setTabSelectedIndicatorColors(int...)} and {@link #setTabDividerColors(int...)}.
 * The alternative is via the {@link TabColorizer} interface which provides you complete control over which color is used for any individual position.
 * <p>
 * The views used as tabs can be customized by calling {@link #setTabCustomViewOnlyTitle(int, int)}, providing the layout ID of your custom layout.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final String                   TAG                    = "SlidingTabLayout";

    public interface OnTabClickListener {
        void onTabClick(SlidingTabLayout v, int pos);
    }

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int                      TAB_VIEW_PADDING_DIPS  = 12;

    private static final int                      TAB_VIEW_TEXT_SIZE_SP  = 12;

    private static final int                      TITLE_OFFSET_DIPS      = 24;                                              // 当你的布局超长时，向左偏移的距离;以便让显示出多的TAB

    private int                                   mTitleOffset;

    private final SlidingTabStrip                 mTabStrip;

    private int                                   mTabViewLayoutId;

    private int                                   mTabViewIconViewId;

    private int                                   mTabViewTitleViewId;

    /**
     * One row per tab. Index 0 is the unselected icon and index 1 the selected icon, so each row
     * needs at least two entries.
     */
    private int[][]                               mTabIcons              = null;

    private int                                   mDefaultTabTitleColorId;                             // 默认的TAB title 颜色

    private int                                   mSelectedTabTitleColorId;                            // 选中的TAB title 颜色

    /**
     * Starts at 0 to match initTabIconTitle, which styles tab 0 as selected when the strip is
     * built.
     */
    private int                                   mLastSelected          = 0;

    private ViewPager                             mViewPager;

    private ViewPager.OnPageChangeListener        mViewPagerPageChangeListener;

    private static final int                      DEF_MSG_POSITION       = 2;

    private OnTabClickListener                    onTabClickListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Enable the horizontal scroll bar
        setHorizontalScrollBarEnabled(true);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);
        // 当你的布局超长时偏移
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        // The strip is the only child. With fill viewport on, it stretches to this view's width
        // when the tabs together are narrower.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public OnTabClickListener getOnTabClickListener() {
        return onTabClickListener;
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     * 
     * If you only require simple cutomisation then you can use {@link #setTabSelectedIndicatorColors(int...)} and {@link #setTabDividerColors(int...)} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors are treated as a circular array. Providing one color will mean that all tabs are indicated with the same color.
     */
    public void setTabSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Sets the colors to be used for tab dividers. These colors are treated as a circular array. Providing one color will mean that all tabs are indicated with the same color.
     */
    public void setTabDividerColors(int... colors) {
        mTabStrip.setDividerColors(colors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so that the layout can update it's scroll position correctly.
     * 
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // setViewPager replaces the pager's own listener, so outside code gets page events only
        // through this one. Each callback is forwarded after the strip has updated its indicator
        // and scroll.
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Set the custom layout to be inflated for the tab views.
     * 
     * @param layoutResId Layout id to be inflated
     * @param textViewId id of the {@link TextView} in the inflated view
     */
    public void setTabCustomViewOnlyTitle(int layoutResId, int textViewId) {
        // Layout and view ids are read only in populateTabStrip. These setters, setTabIcons and
        // setTabTitleColorSelector must run before setViewPager to affect the tabs.
        mTabViewLayoutId = layoutResId;
        mTabViewTitleViewId = textViewId;
    }

    /**
     * Only the ids passed are overwritten. A title view id set by an earlier call stays in force.
     */
    public void setTabCustomViewOnlyIcon(int layoutResId, int iconViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewIconViewId = iconViewId;
    }

    public void setTabCustomViewIconWithTitle(int layoutResId, int iconViewId, int titleViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewIconViewId = iconViewId;
        mTabViewTitleViewId = titleViewId;
    }

    public void setTabIcons(int[][] icons) {
        mTabIcons = icons;
    }

    public void setTabTitleColorSelector(int defTitleColorId, int selectedTitleColorId) {
        mDefaultTabTitleColorId = defTitleColorId;
        mSelectedTabTitleColorId = selectedTitleColorId;
    }

    /** 设置指示符图片 */
    public void setTabIndicatorByDrawable(int drawableId) {
        mTabStrip.setTabIndicatorByDrawable(drawableId);
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Tabs are always rebuilt from scratch. A null pager leaves the strip empty.
        mTabStrip.removeAllViews();
        mLastSelected = 0;

        mViewPager = viewPager;
        if (viewPager != null) {
            // Any listener already on the pager is dropped here. Outside listeners go through
            // setOnPageChangeListener instead.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab layout is not set via {@link #setTabCustomViewOnlyTitle(int, int)}.
     */
    @SuppressLint("NewApi")
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // If we're running on Honeycomb or newer, then we can use the Theme's
            // selectableItemBackground to ensure that the View has a pressed state
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // If we're running on ICS or newer, enable all-caps to match the Action Bar tab style
            textView.setAllCaps(true);
        }
        // For example, 12 dp at density 2.0 gives 24 px of padding on each side.
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        if (adapter != null) {
            int tabCount = adapter.getCount();
            // The weight sum equals the tab count, one unit per tab.
            mTabStrip.setWeightSum(tabCount);
            for (int i = 0; i < tabCount; i++) {
                View tabView = null;
                ImageView tabIconView = null;
                TextView tabTitleView = null;

                if (mTabViewLayoutId != 0) {
                    // With attachToRoot false the strip's layout params apply, but the view is
                    // added only by the addView below.
                    tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                    if (mTabViewIconViewId != 0) {
                        tabIconView = (ImageView) tabView.findViewById(mTabViewIconViewId);
                    }
                    if (mTabViewTitleViewId != 0) {
                        tabTitleView = (TextView) tabView.findViewById(mTabViewTitleViewId);
                    }
                }

                // The default TextView is used only when no custom layout id is set, and it takes
                // its title here. A custom layout gets a title only through its title view id.
                if (tabView == null) {
                    tabView = createDefaultTabView(getContext());
                    if (TextView.class.isInstance(tabView)) {
                        if (adapter != null) {
                            ((TextView) tabView).setText(adapter.getPageTitle(i));
                        }
                    }
                }

                tabView.setOnClickListener(tabClickListener);

                // 初始化 图片
                initTabIconTitle(i, tabIconView, tabTitleView);

                mTabStrip.addView(tabView);
            }
        }
    }

    // 初始化Tab title与image
    private void initTabIconTitle(int position, ImageView tabIconView, TextView tabTitleView) {
        PagerAdapter adapter = mViewPager.getAdapter();
        // Tab 0 is styled as selected whatever the pager's current item is. Another tab is
        // restyled only on the next onPageSelected.
        if (position == 0) {
            if (mTabIcons != null && mTabIcons.length > 0 && tabIconView != null) {
                tabIconView.setImageResource(mTabIcons[position][1]);
            }
            if (tabTitleView != null) {
                if (mSelectedTabTitleColorId != 0) {
                    tabTitleView.setTextColor(getResources().getColor(mSelectedTabTitleColorId));
                }
                if (adapter != null) {
                    tabTitleView.setText(adapter.getPageTitle(position));
                }
            }
        } else {
            if (mTabIcons != null && mTabIcons.length > 0 && tabIconView != null) {
                tabIconView.setImageResource(mTabIcons[position][0]);
            }
            if (tabTitleView != null) {
                if (mDefaultTabTitleColorId != 0) {
                    tabTitleView.setTextColor(getResources().getColor(mDefaultTabTitleColorId));
                }
                if (adapter != null) {
                    tabTitleView.setText(adapter.getPageTitle(position));
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * 滚动到指定的位置
     * 
     * @param tabIndex
     * @param positionOffset
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // Out-of-range indices are ignored, so calls made before the tabs exist do nothing.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        // 拿到当前的view
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // view的left+偏移像素
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // positionOffset is in pixels here. Example: with mTitleOffset 48 px and a tab at left
            // 300, the view scrolls to 252, so part of the previous tab stays visible. Tab 0 at
            // rest scrolls to its own left edge.
            if (tabIndex > 0 || positionOffset > 0) {
                // 如果当前不是第0个，就要减偏移条
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * 重新设置tab icon与title颜色
     * 
     * @param nowPosition
     */
    private void resetIconTitle(int nowPosition) {
        // 上个viewpager.position
        View lastV = mTabStrip.getChildAt(mLastSelected);
        // 当前viewpager.position
        View nowV = mTabStrip.getChildAt(nowPosition);

        // mLastSelected still holds the previous page here, because onPageSelected updates it only
        // after this call.
        if (lastV != null) {
            if (mTabViewIconViewId != 0) {
                ImageView icon = (ImageView) lastV.findViewById(mTabViewIconViewId);
                if (mTabIcons != null && mTabIcons.length > 0) {
                    icon.setImageResource(mTabIcons[mLastSelected][0]);
                }
            }
            if (mTabViewTitleViewId != 0) {
                TextView txt = (TextView) lastV.findViewById(mTabViewTitleViewId);
                if (mDefaultTabTitleColorId != 0) {
                    txt.setTextColor(getResources().getColor(mDefaultTabTitleColorId));
                }
            }
        }
        if (nowV != null) {
            if (mTabViewIconViewId != 0) {
                ImageView icon = (ImageView) nowV.findViewById(mTabViewIconViewId);
                if (mTabIcons != null && mTabIcons.length > 0) {
                    icon.setImageResource(mTabIcons[nowPosition][1]);
                }
            }
            if (mTabViewTitleViewId != 0) {
                TextView txt = (TextView) nowV.findViewById(mTabViewTitleViewId);
                if (mSelectedTabTitleColorId != 0) {
                    txt.setTextColor(getResources().getColor(mSelectedTabTitleColorId));
                }
            }
        }
    }

    /**
     * 设置viewpager当前页面
     * 
     * @param itemPosition
     */
    public void setCurrentItem(int itemPosition) {
        try {
            if (mViewPager != null) {
                PagerAdapter adapter = mViewPager.getAdapter();
                if (adapter != null) {
                    // An out-of-range position throws into the catch below. It is only logged and
                    // never reaches the caller.
                    if (itemPosition < 0 || itemPosition > (adapter.getCount() - 1)) {
                        throw new RuntimeException("item position exceed the range of viewpager items");
                    } else {
                        mViewPager.setCurrentItem(itemPosition);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "setCurrentItem error");
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            // The offset is a fraction of the current tab's width. For example, positionOffset 0.5
            // on a 200 px tab gives 100 px, so the strip scrolls in step with the swipe.
            View selectedTitle = mTabStrip.getChildAt(position);
            // 动态偏移量
            int tabOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            // 滚动到该TAB
            scrollToTab(position, tabOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator and the
            // scroll. In the idle state no such calls follow, so both are moved here. mScrollState
            // starts at 0, the idle value.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            // 回调和重设改变颜色
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
            // This must run before mLastSelected is updated, since it restyles the previous tab
            // from that field.
            resetIconTitle(position);
            mLastSelected = position;
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The clicked tab is found by identity among the strip's children. A view not in the
            // strip is ignored.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    if (onTabClickListener != null) {
                        onTabClickListener.onTabClick(SlidingTabLayout.this, i);
                    }
                    return;
                }
            }
        }
    }

}
