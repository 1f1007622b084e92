/*
 * Shows a first-run guide of four images in a ViewPager, with a row of dots below marking the
 * current page. init loads the image list, attaches the adapter and builds the dots. The
 * page-change listener then keeps the dots in step and reveals the enter and login buttons only on
 * the last page. Both buttons close the guide and open the main screen, and the login button also
 * stacks the login screen above it.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.pelbeno.sahuan.R;
import cn.yohoutils.StorageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */
public class GuideShowActivity extends Activity {
	private LinearLayout vOpLayout = null;
	private Button vEnter = null;
	private Button vLogin = null;
	private ViewPager vGuideViewpager = null;
	/**
	 * One dot per guide image, at the same index as in mGuideList; filled by initBannerInfo and
	 * restyled by setBannerAndFlag.
	 */
	private ImageView[] vImageViews;
	private LinearLayout vBannerFlagLayout = null;		//小圆点标识布局

	private ViewpagerAdapter mViewpagerAdapter;
	private List<Integer> mGuideList = null;		//导航数据，主要是图片
	private int mCurPageIndex = 0;
	/**
	 * Created with the activity on the main thread, so delayed runnables posted here run on the UI
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		// Order matters: init reads the views found here to attach the adapter and the dots, and
		// setListeners needs the buttons.
		findViews();
		init();
		setListeners();
	}

	protected void findViews() {
		this.vGuideViewpager = (ViewPager) findViewById(R.id.guide_viewpager);
		this.vOpLayout = (LinearLayout) findViewById(R.id.opLayout);
		this.vEnter = (Button) findViewById(R.id.enter);
		this.vLogin = (Button) findViewById(R.id.login);
		this.vBannerFlagLayout = (LinearLayout) findViewById(R.id.banner_flag);
	}

	protected void setListeners() {
		this.setOnPageChange();
		
		this.vLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// startActivities puts the last intent on top, so the login screen shows first and
				// going back from it lands on the main screen rather than this guide, which finish
				// closes.
				Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
				Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
				Intent[] intents = new Intent[2];
				intents[0] = intentMain;
				intents[1] = intentLogin;

				startActivities(intents);
				finish();
				// Called right after finish so the guide slides out to the left as the next screen
				// slides in from the right.
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);	
			}
		});
		
		this.vEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);			}
		});
	}

	protected void init() {
		// Must be filled before setAdapter, because getCount reads this list as soon as the pager
		// asks for it.
		this.mGuideList = new ArrayList<Integer>();

		//启动导航的图片数据
		this.mGuideList.add(R.drawable.welcome_01);
		this.mGuideList.add(R.drawable.welcome_02);
		this.mGuideList.add(R.drawable.welcome_03);
		this.mGuideList.add(R.drawable.welcome_04);

		this.mViewpagerAdapter = new ViewpagerAdapter();
		this.vGuideViewpager.setAdapter(this.mViewpagerAdapter);

		// Stores 1 under "showFlag"/"firstShow" as soon as the guide is built, so it is recorded
		// even if the user leaves before the last page.
		StorageUtil.saveIntDataBySharedPreferences(this.getApplicationContext(), "showFlag", "firstShow", 1);
		
		//初始化小圆点标识
		initBannerInfo();
	}

	private void setOnPageChange() {
		this.vGuideViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if (GuideShowActivity.this.mGuideList != null
						&& GuideShowActivity.this.mGuideList.size() > position) {
					GuideShowActivity.this.setBannerAndFlag(position);
					
					// The buttons appear only on the last page, 500 ms after it is selected. Every
					// other page hides them at once and drops a show still pending. With four
					// images, position 3 is the last page.
					if (position == GuideShowActivity.this.mGuideList.size() - 1) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								GuideShowActivity.this.vOpLayout.setVisibility(View.VISIBLE);
							}
						}, 500);
					} else {
						mHandler.removeCallbacksAndMessages(null);
						GuideShowActivity.this.vOpLayout.setVisibility(View.GONE);
					}
				}

			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	/*
	 * 根据数据初始化View
	 */
	private void initBannerInfo() {
		if(this.mGuideList == null || this.vBannerFlagLayout == null) {
			return;
		}
		
		// Four images give four dots; an empty list hides the dot row and leaves the array with
		// length zero.
		final int iLen = this.mGuideList.size();
		vImageViews =new ImageView[iLen];
		this.vBannerFlagLayout.removeAllViews();
		
		if (iLen == 0) {
			this.vBannerFlagLayout.setVisibility(View.GONE);
		} else {
			this.vBannerFlagLayout.setVisibility(View.VISIBLE);
		}
		
		ImageView imageView;
		for (int i = 0; i < iLen; i++) {
			imageView = new ImageView(this
					.getApplicationContext());
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setPadding(5, 0, 5, 0);
			imageView.setBackgroundDrawable(null);
			vImageViews[i] = imageView; // 给imageView赋值
			// 将imageView加入到ViewGroup
			this.vBannerFlagLayout.addView(vImageViews[i]);
		}
		
		// mCurPageIndex starts at 0, so the first dot is marked on open, matching the pager's
		// first page.
		this.setBannerAndFlag(this.mCurPageIndex);
	}
	
	/*
	 * 根据索引设置选中改变图标
	 */
	private void setBannerAndFlag(int index) {
		// Every dot is restyled on each call: for index 2 of four, dot 2 gets point_focus and dots
		// 0, 1 and 3 get point. An index equal to or past the list size changes nothing.
		if (this.mGuideList == null || this.mGuideList.size() <= index || vImageViews == null) {
			return;
		}
		
		// 设置选中改变图标
		ImageView imageView;
		for(int i=0; i<this.vImageViews.length; i++){
			imageView = this.vImageViews[i];
            if(i==index){
            	imageView.setImageResource(R.drawable.point_focus);
            }else{
            	imageView.setImageResource(R.drawable.point);
            }
        }
	}

	/**
	 * The back press is swallowed without calling super, so back does not close the guide; only
	 * the two buttons call finish.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Pages are built on demand from mGuideList, and each page's key object is its own inflated
	 * view.
	 */
	private class ViewpagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public void finishUpdate(View view) {
			
		}
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every page as stale on notifyDataSetChanged, so all pages are
			// rebuilt rather than reused.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return GuideShowActivity.this.mGuideList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			ImageView imageView;
			view = LayoutInflater.from(GuideShowActivity.this
					.getApplicationContext()).inflate(R.layout.view_guide, null);
			imageView = (ImageView) view.findViewById(R.id.image);
			imageView.setImageResource(GuideShowActivity.this.mGuideList
					.get(position));
			// The returned view is also the key that isViewFromObject compares by identity and
			// destroyItem removes from the container.
			container.addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View view) {
			
		}

	}
}
