/*
 * Builds the bottom-tab screen and keeps its four tab fragments in one FragmentManager, each under
 * the tag mainTab plus its index, so a recreated screen takes them back. Tab clicks go through
 * selectTab to showTab, which shows one fragment, hides the rest and colors the tab labels in the
 * same transaction. On each resume it also checks the clipboard for a share token. It offers
 * public hooks for the fragments: hiding the bar and showing the unread count.
 */
package cn.pelbeno.sahuan.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.BannerInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.widget.SahuanTokenDailog;

import org.json.JSONObject;

/**
 * The app's main screen: four tabs (home, activities by type, discover, me) behind a bottom tab
 * bar. All four fragments are added at start and then shown or hidden, so each keeps its state
 * and the "me" tab can put its unread-message count on the bar before it is opened.
 */
public class MainActivity extends BaseActivity {

	/**
	 * True while a MainActivity exists. BaseActivity.finish() opens one when it is false, so
	 * closing any screen lands here.
	 */
	public static boolean isOpen = false;

	/**
	 * Indices into vTabs, vTabTexts and mFragments alike; the arrays must keep this order.
	 */
	private static final int TAB_INDEX = 0, TAB_TRAVEL = 1, TAB_FIND = 2, TAB_MINE = 3;
	private static final String TAG_PREFIX = "mainTab";

	private LinearLayout vBottomLayout = null;
	private RelativeLayout[] vTabs = new RelativeLayout[4];
	private TextView[] vTabTexts = new TextView[4];
	private TextView vMsgCount = null;

	private IndexFragment mIndexFragment = null;
	private TravelListMainFragment mTravelFragment = null;
	private FindFragment mFindFragment = null;
	private MineFragment mMineFragment = null;
	private Fragment[] mFragments = null;

	/**
	 * The tab shown now; showTab sets it and selectTab compares against it.
	 */
	private int mCurTab = TAB_INDEX;

	public MainActivity() {
		super(R.layout.activity_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isOpen = true;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Coming to the front with a share token ("￥...￥") on the clipboard: the token is taken off
	 * the clipboard and looked up with common/token; its dialog's OK opens the screen it names.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
		// (?s) lets the dots cross line breaks, and at least one character must sit between two ￥
		// signs: "copy ￥ab12￥ now" matches, "￥￥" does not. The whole clipboard text, not just the
		// token, goes to the server.
		if (text == null || !text.toString().matches("(?s).*￥.+￥.*")) {
			return;
		}
		// Emptied before the lookup so the same token is not looked up again on the next resume.
		cm.setPrimaryClip(ClipData.newPlainText("", ""));
		MainManager.instance().getTokenInfo(text.toString(), new ContentListener<JSONObject>() {
			@Override
			public void onSuccess(final JSONObject jo) {
				final SahuanTokenDailog dialog = new SahuanTokenDailog(MainActivity.this, jo.optString("image"),
						jo.optString("title"), jo.optString("content"), "查看", "取消");
				dialog.setOkBtnClicklistener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						BannerInfo info = new BannerInfo(jo);
						Intent intent = TazuPublicFunction.getIntentByPushInfo(MainActivity.this, info.getBannerType(),
								info.getBannerValue());
						// A token whose type has no screen just closes the dialog.
						if (intent != null) {
							startActivity(intent);
						}
					}
				});
				dialog.show();
			}

			@Override
			public void onError(String code, String msg) {
			}

			@Override
			public void onPreExecute() {
			}
		});
	}

	@Override
	protected void onDestroy() {
		isOpen = false;
		super.onDestroy();
	}

	@Override
	protected void findViews() {
		vBottomLayout = (LinearLayout) findViewById(R.id.main_bottom_layout);
		vTabs[TAB_INDEX] = (RelativeLayout) findViewById(R.id.main_tab_index);
		vTabs[TAB_TRAVEL] = (RelativeLayout) findViewById(R.id.main_tab_travel);
		vTabs[TAB_FIND] = (RelativeLayout) findViewById(R.id.main_tab_find);
		vTabs[TAB_MINE] = (RelativeLayout) findViewById(R.id.main_tab_mine);
		vTabTexts[TAB_INDEX] = (TextView) findViewById(R.id.main_tab_index_text);
		vTabTexts[TAB_TRAVEL] = (TextView) findViewById(R.id.main_tab_travel_text);
		vTabTexts[TAB_FIND] = (TextView) findViewById(R.id.main_tab_find_text);
		vTabTexts[TAB_MINE] = (TextView) findViewById(R.id.main_tab_mine_text);
		vMsgCount = (TextView) findViewById(R.id.main_msg_count);
	}

	@Override
	protected void init() {
		FragmentManager fm = getSupportFragmentManager();
		// After the system recreates this screen the manager already holds the tab fragments, so
		// they are taken back by tag instead of being added a second time.
		mIndexFragment = (IndexFragment) fm.findFragmentByTag(TAG_PREFIX + TAB_INDEX);
		mTravelFragment = (TravelListMainFragment) fm.findFragmentByTag(TAG_PREFIX + TAB_TRAVEL);
		mFindFragment = (FindFragment) fm.findFragmentByTag(TAG_PREFIX + TAB_FIND);
		mMineFragment = (MineFragment) fm.findFragmentByTag(TAG_PREFIX + TAB_MINE);

		FragmentTransaction ft = fm.beginTransaction();
		// Each missing fragment is created and added under its tag in one transaction; on
		// recreation all four are found and nothing is added.
		if (mIndexFragment == null) {
			mIndexFragment = IndexFragment.newInstance();
			ft.add(R.id.main_container, mIndexFragment, TAG_PREFIX + TAB_INDEX);
		}
		if (mTravelFragment == null) {
			mTravelFragment = TravelListMainFragment.newInstance();
			ft.add(R.id.main_container, mTravelFragment, TAG_PREFIX + TAB_TRAVEL);
		}
		if (mFindFragment == null) {
			mFindFragment = FindFragment.newInstance();
			ft.add(R.id.main_container, mFindFragment, TAG_PREFIX + TAB_FIND);
		}
		if (mMineFragment == null) {
			mMineFragment = MineFragment.newInstance();
			ft.add(R.id.main_container, mMineFragment, TAG_PREFIX + TAB_MINE);
		}
		mFragments = new Fragment[] { mIndexFragment, mTravelFragment, mFindFragment, mMineFragment };
		// Shown and hidden in the same transaction as the adds, so the three other tabs are not
		// shown when it commits; a recreated screen starts on the home tab again.
		showTab(ft, TAB_INDEX);
		ft.commit();
	}

	@Override
	protected void setListeners() {
		for (int i = 0; i < vTabs.length; i++) {
			// Copied to a final local so each listener keeps its own tab index.
			final int tab = i;
			vTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(tab);
				}
			});
		}
	}

	/**
	 * Shows one tab and hides the others.
	 */
	private void selectTab(int tab) {
		// Tapping the tab already shown does nothing, not even the "me" refresh below.
		if (tab == mCurTab) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		showTab(ft, tab);
		ft.commit();
		// Showing a hidden fragment does not resume it, so the "me" tab asks for fresh counts
		// (coupons, unread messages) here; it does so on resume otherwise.
		if (tab == TAB_MINE && ConfigManager.getUser() != null && mMineFragment.getView() != null) {
			// Only when someone is logged in and the fragment's view exists; otherwise there is
			// nothing to fill.
			mMineFragment.initUser();
		}
	}

	private void showTab(FragmentTransaction ft, int tab) {
		for (int i = 0; i < mFragments.length; i++) {
			if (i == tab) {
				ft.show(mFragments[i]);
				// Red marks the chosen tab and the default third color the rest; every tab is set
				// each time, so no label keeps an old color.
				vTabTexts[i].setTextColor(getResources().getColor(R.color.main_red));
			} else {
				ft.hide(mFragments[i]);
				vTabTexts[i].setTextColor(getResources().getColor(R.color.third_default));
			}
		}
		mCurTab = tab;
	}

	/**
	 * FindFragment hides the bar (View.GONE) while its full-screen photo pager is open and shows
	 * it again (View.VISIBLE) when the pager closes.
	 */
	public void hideOrShowBottomLayout(int visibility) {
		vBottomLayout.setVisibility(visibility);
	}

	/**
	 * Puts MineFragment's unread-message count on the "me" tab; 0 or less hides the badge.
	 */
	public void setNewMsgCount(int count) {
		if (count <= 0) {
			vMsgCount.setVisibility(View.GONE);
		} else {
			vMsgCount.setVisibility(View.VISIBLE);
			// The number is shown in full, so 120 shows as "120".
			vMsgCount.setText(String.valueOf(count));
		}
	}

	/**
	 * Back first closes the full-screen photos of the discover tab or the filter panel of the
	 * activities tab when the current tab shows one; otherwise it leaves the app.
	 */
	@Override
	public void onBackPressed() {
		// hidePhotoShow and hideFilterLayout report whether they closed something; only then is
		// Back used up here.
		if (mCurTab == TAB_FIND && mFindFragment.hidePhotoShow()) {
			return;
		}
		if (mCurTab == TAB_TRAVEL && mTravelFragment.hideFilterLayout()) {
			return;
		}
		super.onBackPressed();
	}
}
