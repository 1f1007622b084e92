/*
 * Builds a tabbed travel list with one page per travel type from MainManager, plus a leading "全部"
 * page. Each page is a TravelListFragment created by the inner ContentLoader adapter and shown in
 * a ViewPager linked to a SlidingTabLayout. A slide-down overlay lets the user pick weekdays, and
 * pressing the filter button stores the choice in mFilterTime and pushes it to every
 * TravelListFragment collected in mFragmentList. mTitleList is shared state: the adapter reads it
 * for page count, titles and each page's type argument, so it must be filled before setAdapter is
 * called.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.widget.FragmentPagerAdapter;
import cn.pelbeno.sahuan.widget.MultipleTextView;
import cn.pelbeno.sahuan.widget.SlidingTabLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TravelListMainFragment extends BaseFragment {
	// 全部 的文字描述
	private final String TITLE_All = "全部";

	//页签容器
	private ViewPager vContentPager;
	/**
	 * Built in onCreateView only after mTitleList and mFragmentList exist, because its methods
	 * read both lists.
	 */
	private ContentLoader mContentLoader;

	//没个页签的标题 & Fragment
	private List<String> mTitleList;
	/**
	 * Holds every page fragment the adapter has created or recovered, in the order the pager first
	 * asked for them, which need not match tab order; the filter button walks this list.
	 */
	private List<TravelListFragment> mFragmentList;

	//筛选结果的时间
	private List<GeneralInfo> mFilterTime;

	//筛选控件
	private SlidingTabLayout vSlidingTabLayout;
	private LinearLayout vFilterLayout;
	private MultipleTextView vMultipleTime;
	private RelativeLayout vFilterBackground;
	private Button vFilter;

	public static TravelListMainFragment newInstance() {
		return new TravelListMainFragment();
	}
	//======================  Override Lifecycle Method[Begin]==================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_travel_mainlist, container, false);
		TextView vMenuFilter = (TextView) view.findViewById(R.id.menu_filter);
		vContentPager = (ViewPager) view.findViewById(R.id.viewpager_content);
		vSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.travel_slidingtablayout_tab);
		vFilterLayout = (LinearLayout) view.findViewById(R.id.filterLayout);
		vFilterBackground = (RelativeLayout) view.findViewById(R.id.filterBackground);
		vMultipleTime =(MultipleTextView) view.findViewById(R.id.multi_view);
		vFilter =(Button) view.findViewById(R.id.filter);

		//根据配置信息， 确定启用多少个页签，
		//注意：第一个页签始终是"全部"
		mTitleList = MainManager.instance().getTravelTypeList();
		if(mTitleList == null) {mTitleList = new ArrayList<String>();}
		// The "全部" entry always takes index 0, so a configured list of [A, B] becomes ["全部", A, B]
		// and the pager shows three tabs.
		mTitleList.add(0, TITLE_All);
		final int iSize = mTitleList.size();
		mFragmentList = new ArrayList<TravelListFragment>(iSize);
		// Setting the offscreen limit to the page count keeps every page alive; with 3 tabs all 3
		// fragments are retained rather than only the neighbours of the current page.
		vContentPager.setOffscreenPageLimit(iSize);
		// The adapter manages its pages through the activity's FragmentManager.
		mContentLoader = new ContentLoader(getActivity().getFragmentManager());
		vContentPager.setAdapter(mContentLoader);
		initSlidingTab();
		initFilterTime();
		vMenuFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideFilterLayout();
				// Records an analytics event under the key "TravelListFilter" each time the filter
				// menu is tapped.
				MobclickAgent.onEvent(getActivity(), "TravelListFilter");
			}
		});
		vFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//保存筛选结果
				mFilterTime =	vMultipleTime.getSelectedData();
				showOrHideFilterLayout();
				//加载内容，用筛选结果，过滤一下本地数据，
				final int iSize = mFragmentList.size();
				for(int i=0; i<iSize; i++) {
					TravelListFragment fragment =mFragmentList.get(i);
					if (fragment != null) {
						fragment.setTimeFilter(mFilterTime);
					}
				}
			}
		});
		// A tap that reaches the overlay can only happen while it is visible, so this closes it
		// without saving the picker's selection.
		vFilterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideFilterLayout();
			}
		});
		vFilterBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//这个界面，不要让别的控件，收到点击事件
			}
		});
		return view;
	}

	// 初始化筛选框
	private void initFilterTime()
	{
		// Item order sets the picker's order: the "all" entry first, then Monday through Sunday,
		// with each weekday using its display text as its key.
		List<GeneralInfo> dataList =new ArrayList<GeneralInfo>();

		// 默认选中项都为全部，所以key 一定要0

		GeneralInfo allDays =new GeneralInfo("0", " 全  部 ");
		dataList.add(allDays);
		GeneralInfo monday =new GeneralInfo("星期一", "星期一");
		dataList.add(monday);
		GeneralInfo tuesday =new GeneralInfo("星期二", "星期二");
		dataList.add(tuesday);
		GeneralInfo wednesday =new GeneralInfo("星期三", "星期三");
		dataList.add(wednesday);
		GeneralInfo thursday =new GeneralInfo("星期四", "星期四");
		dataList.add(thursday);
		GeneralInfo friday =new GeneralInfo("星期五", "星期五");
		dataList.add(friday);
		GeneralInfo saturday =new GeneralInfo("星期六", "星期六");
		dataList.add(saturday);
		GeneralInfo sunday =new GeneralInfo("星期日", "星期日");
		dataList.add(sunday);

		vMultipleTime.setDataSource(dataList);
	}
	/**
	 * 初始化页签指示器
	 */
	private void initSlidingTab() {
		vSlidingTabLayout.setTabCustomViewIconWithTitle(R.layout.view_tab_title, R.id.imageview_slidingicon, R.id.textview_slidingtitle);
		vSlidingTabLayout.setTabTitleColorSelector(R.color.unselect_title, R.color.main_red);
		vSlidingTabLayout.setViewPager(vContentPager);
		vSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	// 显示或者隐藏过滤浮层
	private void showOrHideFilterLayout()
	{
		// Only GONE and VISIBLE are handled, so an INVISIBLE panel is left unchanged.
		if (vFilterLayout.getVisibility() ==View.GONE)
		{
			// Relative-to-self Y running from -1 to 0 slides the panel down from one full panel
			// height above its place, over 200 ms.
			TranslateAnimation showaction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
			showaction.setDuration(200);
			vFilterLayout.startAnimation(showaction);
			vFilterLayout.setVisibility(View.VISIBLE);
			//每次出现，都显示上次的选中项目
			vMultipleTime.setSelectedData(mFilterTime);
		}else if (vFilterLayout.getVisibility() ==View.VISIBLE)
		{
			// The reverse slide, from 0 to -1, moves the panel up by its own height while it is
			// set to GONE.
			TranslateAnimation hideaction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1);
			hideaction.setDuration(200);
			vFilterLayout.startAnimation(hideaction);
			vFilterLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 隐藏过滤条件的控件，返回是否执行了隐藏
	 */
	public boolean hideFilterLayout() {
		// Returns true only when a visible panel was actually hidden. It returns false if the view
		// was never created (vFilterLayout is null) or the panel was already not visible.
		boolean bShow = true;
		if (vFilterLayout == null) {
			bShow = false;
		} else {
			if (vFilterLayout.getVisibility() ==View.VISIBLE) {
				TranslateAnimation hideaction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, -1);
				hideaction.setDuration(200);
				vFilterLayout.startAnimation(hideaction);
				vFilterLayout.setVisibility(View.GONE);
			} else {
				bShow = false;
			}
		}

		return bShow;
	}

	/**
	 * ViewPager装载内容的 Adapter
	 */
	class ContentLoader extends FragmentPagerAdapter {

		public ContentLoader(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mTitleList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitleList.get(position);
		}

		// A page the fragment manager still holds comes back without getItem; it is tracked here too.
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			// switchFragment already adds every page it creates, so this check keeps a fragment
			// from being listed twice.
			if (!mFragmentList.contains(fragment)) {
				mFragmentList.add((TravelListFragment) fragment);
			}
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			return switchFragment(position);
		}

		private Fragment switchFragment(int position) {
			Fragment fragment = TravelListFragment.newInstance();

			Bundle bundle = new Bundle();
			String title =mTitleList.get(position);
			// The "全部" tab gets a null "type" argument; for titles ["全部", A], position 0 gets type
			// null and position 1 gets type "A".
			if (TITLE_All.equals(title) ) {
				title = null;
			}
			bundle.putString("type", title);
			fragment.setArguments(bundle);

			// Because pages are registered here at creation, they are tracked even before
			// instantiateItem sees them.
			mFragmentList.add((TravelListFragment)fragment);
			return fragment;
		}
	}
}
