/*
 * Shows travel listings in a tabbed pager, with one TravelListFragment per travel type after a
 * leading "全部" page, or a single page when an "id" keyword is passed in. init builds the title
 * list and the pager, and ContentLoader creates the pages and records each one in mFragmentList. A
 * slide-down panel lets the user pick weekdays, and its confirm button hands the chosen list to
 * every recorded page, which then reloads from page 1. init uses the views that findViews looks
 * up, and the filter listener needs the mFragmentList that init creates.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.widget.FragmentPagerAdapter;
import cn.pelbeno.sahuan.widget.MultipleTextView;
import cn.pelbeno.sahuan.widget.SlidingTabLayout;
import cn.yohoutils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class TravelListActivity extends BaseActivity
{
    // --------------------------------------------------------------------------
    // UI Component
    // --------------------------------------------------------------------------
    private ImageButton vBack;

    private TextView vTitle;

    // 旅游主题列表展示容器
    private ViewPager vContentPager;

    // 标签
    private SlidingTabLayout vSlidingTabLayout;

    private MenuItem vMenuFilter;
    private LinearLayout vFilterLayout;

    private RelativeLayout vFilterBackground;

    // 时间多选
    private MultipleTextView vMultipleTime;

    // 确定按钮
    private Button vFilter;

    // --------------------------------------------------------------------------
    // Entity
    // --------------------------------------------------------------------------

    // 所有标题
    private List<String> mTitleList;

    // 旅游主题内容加载
    private ContentLoader mContentLoader;

    // label是：全部
    private final String TITLE_All = "全部";

    // 搜索的关键字
    private String mKeyword = null;

    /**
     * Pages created by ContentLoader, in creation order. The filter button walks this list to push
     * the chosen days to each page.
     */
    private List<TravelListFragment> mFragmentList;

    public TravelListActivity()
    {
        super(R.layout.activity_travel_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViews()
    {
        vBack = (ImageButton) findViewById(R.id.back);
        vTitle = (TextView) findViewById(R.id.title);
        vContentPager = (ViewPager) findViewById(R.id.viewpager_content);
        vSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.travel_slidingtablayout_tab);

        vFilterLayout = (LinearLayout) findViewById(R.id.filterLayout);
        vFilterBackground = (RelativeLayout) findViewById(R.id.filterBackground);
        vMultipleTime = (MultipleTextView) findViewById(R.id.multi_view);
        vFilter = (Button) findViewById(R.id.filter);
    }

    @Override
    protected void init()
    {
        mCanFinsh = false;
        Intent intent = getIntent();
        // id是：根据主题搜索时的关键字
        if (intent != null && intent.hasExtra("id"))
        {
            // The keyword arrives under the "id" extra and is passed on to every page under the
            // same key.
            mKeyword = intent.getStringExtra("id");
        }
        // Without a keyword the tabs are the travel types from MainManager. With one, mTitleList
        // stays null here, so the pager ends up with only the "全部" page.
        if (StringUtil.isEmpty(mKeyword))
        {
            vTitle.setText(R.string.index_travel);

            mTitleList = MainManager.instance().getTravelTypeList();
        }
        else
        {
            // For a keyword k the title reads "k" in quotes, then 的, then the travel string.
            vTitle.setText("\"" + mKeyword + "\"的" + getResources().getString(R.string.index_travel));
        }

        if (mTitleList == null)
        {
            mTitleList = new ArrayList<String>();
        }
        // "全部" is always placed at index 0. For example, types [A, B] become [全部, A, B], which
        // gives three pages. switchFragment turns this title into a null type, so that page is not
        // narrowed by type.
        mTitleList.add(0, TITLE_All);

        int iSize = mTitleList.size();
        mFragmentList = new ArrayList<TravelListFragment>(iSize);
        // A limit equal to the page count keeps every page alive. That way the fragments recorded
        // in mFragmentList stay the ones the filter button updates.
        vContentPager.setOffscreenPageLimit(iSize);
        // The adapter reads mTitleList and mFragmentList, so both must exist before setAdapter
        // runs.
        mContentLoader = new ContentLoader(getFragmentManager());
        vContentPager.setAdapter(mContentLoader);

        // The adapter must be set first, because initSlidingTab links the tab layout to this
        // pager.
        initSlidingTab();
        initFilterTime();
    }

    @Override
    protected void setListeners()
    {
        vBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        vFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The selection is stored before the panel is toggled, so reopening the panel
                // shows it again.
                mFilterTime = vMultipleTime.getSelectedData();
                // The panel is open while its confirm button is used, so this call closes it.
                showOrHideFilterLayout();

                int iSize = mFragmentList.size();
                for (int i = 0; i < iSize; i++)
                {
                    TravelListFragment fragment = mFragmentList.get(i);
                    // Each page is given the same filter list object.
                    if (fragment != null)
                    {
                        // setTimeFilter resets the page to page 1 and sends a new request at once,
                        // so every recorded page reloads, including the ones not on screen.
                        fragment.setTimeFilter(mFilterTime);
                    }
                }
            }
        });

        vFilterLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the panel area closes it without applying the current choice.
                showOrHideFilterLayout();
            }
        });

        // Even an empty listener makes this view clickable, so it consumes its own taps.
        vFilterBackground.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
    }

    /**
     * Pager adapter with one page per mTitleList entry, using the same string as that page's tab
     * title.
     */
    class ContentLoader extends FragmentPagerAdapter
    {

        public ContentLoader(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // Never zero, because init always inserts "全部".
            return mTitleList.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return mTitleList.get(position);
        }

        // A page the fragment manager restored comes back without getItem; it is tracked here too.
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object fragment = super.instantiateItem(container, position);
            // When switchFragment has already appended this page, the contains check stops it from
            // being listed twice.
            if (!mFragmentList.contains(fragment))
            {
                mFragmentList.add((TravelListFragment) fragment);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position)
        {
            return switchFragment(position);
        }

        private Fragment switchFragment(int position)
        {

            // Each call builds a new page and appends it to mFragmentList.
            Fragment fragment = TravelListFragment.newInstance();

            Bundle bundle = new Bundle();
            String title = mTitleList.get(position);
            // The "全部" page is sent a null type, so its list is not narrowed to one travel type.
            if (TITLE_All.equals(title))
            {
                title = null;
            }
            bundle.putString("type", title);
            // A non-empty keyword makes the page load through search instead of the type list.
            bundle.putString("id", mKeyword);

            fragment.setArguments(bundle);

            mFragmentList.add((TravelListFragment) fragment);

            return fragment;

        }

    }

    /**
     * The first entry, with id "0", stands for all days. TravelListFragment drops any entry whose
     * id is "0", so picking it alone sends an empty day list. The seven day entries use the day
     * name as both id and content, and the content is what gets sent.
     */
    private void initFilterTime()
    {

        List<GeneralInfo> dataList = new ArrayList<GeneralInfo>();

        GeneralInfo allDays = new GeneralInfo("0", "全部");
        dataList.add(allDays);

        GeneralInfo monday = new GeneralInfo("星期一", "星期一");
        dataList.add(monday);
        GeneralInfo tuesday = new GeneralInfo("星期二", "星期二");
        dataList.add(tuesday);
        GeneralInfo wednesday = new GeneralInfo("星期三", "星期三");
        dataList.add(wednesday);
        GeneralInfo thursday = new GeneralInfo("星期四", "星期四");
        dataList.add(thursday);
        GeneralInfo friday = new GeneralInfo("星期五", "星期五");
        dataList.add(friday);
        GeneralInfo saturday = new GeneralInfo("星期六", "星期六");
        dataList.add(saturday);
        GeneralInfo sunday = new GeneralInfo("星期日", "星期日");
        dataList.add(sunday);
        vMultipleTime.setDataSource(dataList);
    }

    // --------------------------------------------------------------------------
    // Sliding Tab
    // --------------------------------------------------------------------------
    private void initSlidingTab()
    {
        // A keyword gives only one page, so the tabs are hidden.
        if (!StringUtil.isEmpty(mKeyword))
        {
            vSlidingTabLayout.setVisibility(View.GONE);
        }
        else
        {
            vSlidingTabLayout.setTabCustomViewIconWithTitle(R.layout.view_tab_title,
                    R.id.imageview_slidingicon,
                    R.id.textview_slidingtitle);
            // 设置Tab中文字的未选中与选中颜色
            vSlidingTabLayout.setTabTitleColorSelector(R.color.unselect_title,
                    R.color.main_red);

            vSlidingTabLayout.setViewPager(vContentPager);
            // All three callbacks are empty, so page changes have no extra effect here.
            vSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageSelected(int position)
                {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {

                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open filter panel first and leaves the screen only when the panel is not
        // shown.
        if (vFilterLayout.getVisibility() == View.VISIBLE)
        {
            showOrHideFilterLayout();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * The last confirmed day selection. It is null until the first confirm, and it is restored
     * into the picker each time the panel opens.
     */
    private List<GeneralInfo> mFilterTime;

    private void showOrHideFilterLayout()
    {
        // Only GONE and VISIBLE are handled. When the panel is INVISIBLE, this call does nothing.
        if (vFilterLayout.getVisibility() == View.GONE)
        {
            // Slides the panel down over 200 ms, from one full panel height above to its place.
            Animation showaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            showaction.setDuration(200);
            vFilterLayout.startAnimation(showaction);
            vFilterLayout.setVisibility(View.VISIBLE);
            // Restores the last confirmed choice, so any changes made without pressing confirm are
            // discarded.
            vMultipleTime.setSelectedData(mFilterTime);
        }
        else if (vFilterLayout.getVisibility() == View.VISIBLE)
        {
            // Slides the panel up by its own height before it disappears.
            Animation hideaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            hideaction.setDuration(200);
            vFilterLayout.startAnimation(hideaction);
            vFilterLayout.setVisibility(View.GONE);
        }
    }
}
