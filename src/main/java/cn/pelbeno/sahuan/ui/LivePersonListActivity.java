/*
 * Shows the people attached to a live item in a ViewPager, reading its inputs from the shared
 * static map TazuApplication.mHashMap under the keys "liveInfo", "type" and "isCaptain". init uses
 * the views resolved in findViews, so findViews has to run first. init builds a grid page, plus an
 * apply page for a captain, and sets the title and the title button from the type. setListeners
 * keeps the footer radio group and the pager in step. The title button either hands the same map
 * entries on to InviteActivity or, after a login check and a confirmation dialog, sends a join
 * request through PublishManager.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.PublishManager;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.UIUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class LivePersonListActivity extends BaseActivity {
	
	private ImageButton vBack = null;
	private TextView vTitle = null;
	private TextView vInvite = null;
	
	private ViewPager vFragmentContainerVPager;
	private RadioGroup vFooterMenuContainerRg;
	private FragmentAdapter mFragmentAdapter;
	
	private LivingInfo mLiveInfo = null;
	private boolean mIsCaptain = false;
	/**
	 * Used when the map has no "type" entry, so a missing type shows the likes title and hides the
	 * title button.
	 */
	private int mType = TYPE_LIKE;
	
	public LivePersonListActivity() {
		super(R.layout.activity_gridview_list);
	}
	
	public static final int TYPE_LIVE_JOIN = 0;
	public static final int TYPE_LIKE = 1;
	/**
	 * Every instance appends itself here in onCreate; nothing in this class removes an entry.
	 */
	public static List<FragmentActivity> mActivityContainer = new ArrayList<FragmentActivity>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityContainer.add(this);
	}
	@Override
	protected void findViews() {
		vFragmentContainerVPager = (ViewPager) findViewById(R.id.main_viewPager_fragmentContainer);
		vFooterMenuContainerRg = (RadioGroup) findViewById(R.id.main_radioGroup_menuContainer);
		
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
		vInvite = (TextView) findViewById(R.id.title_invite);
	}

	@Override
	protected void init() {
		
		mCanFinsh = false;
		
		// "liveInfo" and "type" are read but left in the map, while "isCaptain" is removed after
		// reading, so a later instance that finds no key keeps the default false.
		if(TazuApplication.mHashMap.containsKey("liveInfo")){
			mLiveInfo = (LivingInfo) TazuApplication.mHashMap.get("liveInfo");
		}
		
		if(TazuApplication.mHashMap.containsKey("type")){
			mType = (Integer) TazuApplication.mHashMap.get("type");
		}
		
		if(TazuApplication.mHashMap.containsKey("isCaptain")){
			mIsCaptain = (Boolean) TazuApplication.mHashMap.get("isCaptain");
			TazuApplication.mHashMap.remove("isCaptain");
		}
		
		// The grid page is index 0 and the apply page, added only for a captain, is index 1, which
		// matches the indices in mFooterRbIds.
		mFragments.add(PersonGridShowFragment.newInstance());
		if(mIsCaptain){
			mFragments.add(ApplyFragment.newInstance());
			vFooterMenuContainerRg.setVisibility(View.VISIBLE);
		}
		
		// TYPE_LIKE hides the title button. Any other value, e.g. 5, gets the live title and keeps
		// the button, but its text is set below only for TYPE_LIVE_JOIN.
		if(mType == TYPE_LIKE){
			vTitle.setText("点赞的人");
			vInvite.setVisibility(View.GONE);
		}else{
			vTitle.setText("谁在直播");
		}

		if(mType == TYPE_LIVE_JOIN){
			// The button text here follows the same isCanPublish flag that the button listener
			// tests, so the label matches the action taken on click.
			if (mLiveInfo.isCanPublish()) {
				vInvite.setText("邀请朋友");
			} else {
				vInvite.setText("申请加入");
			}
		}
		
		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
		mFragmentAdapter.appendToList(mFragments);
		vFragmentContainerVPager.setAdapter(mFragmentAdapter);
	}

	/**
	 * Field initializers run before the constructor body, so this list already exists when init
	 * adds to it, even though it is declared after init.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();

	/**
	 * Maps each footer radio button id to the pager index it selects.
	 */
	private static SparseIntArray mFooterRbIds = new SparseIntArray();
	static {
		mFooterRbIds.put(R.id.main_radioButton_join, 0);
		mFooterRbIds.put(R.id.main_radioButton_apply, 1);
	}
	
	@Override
	protected void setListeners() {
		
		vBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		vInvite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mLiveInfo.isCanPublish()){
					Intent intent = new Intent(getApplicationContext(), InviteActivity.class);
					// Writes both values back into the shared map before starting InviteActivity;
					// "isCaptain" was removed in init, so it would otherwise be absent.
					TazuApplication.mHashMap.put("isCaptain", mIsCaptain);
			    	TazuApplication.mHashMap.put("liveInfo", mLiveInfo);
					startActivity(intent);
					MobclickAgent.onEvent(getApplicationContext(), "LivePersonInvite");
				}else{
					// A null user from ConfigManager is treated as not logged in, so the login
					// prompt is shown instead of the join confirmation.
					if(ConfigManager.getUser() == null){
						showLoginDialog("您尚未登录，请先登录");
					}else{
						showConfirmDialog("我想加入该直播！");
					}
					MobclickAgent.onEvent(getApplicationContext(), "LivePersonJoin");
				}
			}
		});
		
		vFooterMenuContainerRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// SparseIntArray.get returns 0 for an id that is not in the map, so an unknown
				// button falls back to the first page; false switches pages without the scroll
				// animation.
				vFragmentContainerVPager.setCurrentItem(mFooterRbIds.get(checkedId),
						false);
			}
		});
		vFragmentContainerVPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Assumes the radio group's child at index pos is the button for page pos, i.e. the
			// layout order matches mFooterRbIds.
			@Override
			public void onPageSelected(int pos) {
				((RadioButton) vFooterMenuContainerRg.getChildAt(pos))
						.setChecked(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
			
		});
	}
	
	/**
	 * 显示登录对话框
	 */
	private void showLoginDialog(String content){
		final Dialog dialog = new Dialog(this, R.style.ShareDialog);
		dialog.setContentView(R.layout.item_public_dialog);
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes(); 
		// Width is 90 percent of TazuApplication.SCREEN_W, truncated to int (1080 gives 972);
		// height wraps the content.
		layoutParams.width = (int)(TazuApplication.SCREEN_W*0.9); 
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; 
		dialog.getWindow().setAttributes(layoutParams); 
		
		TextView vContent = (TextView) dialog.findViewById(R.id.dialog_content);
		vContent.setText(content);
		
		View vOK = dialog.findViewById(R.id.dialog_ok);
		View vCancel = dialog.findViewById(R.id.dialog_cancel);
		
		vOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				
				// The dialog is cancelled first, so it is no longer showing when the user comes
				// back from LoginActivity.
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
			}
		});
		
		vCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		dialog.show();
		
	}
	
	/**
	 * Uses the same layout and sizing as showLoginDialog; only the OK action differs: it cancels
	 * the dialog and calls applyJoin.
	 */
	private void showConfirmDialog(String content){
		final Dialog dialog = new Dialog(this, R.style.ShareDialog);
		dialog.setContentView(R.layout.item_public_dialog);
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes(); 
		layoutParams.width = (int)(TazuApplication.SCREEN_W*0.9); 
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; 
		dialog.getWindow().setAttributes(layoutParams); 
		
		TextView vContent = (TextView) dialog.findViewById(R.id.dialog_content);
		vContent.setText(content);
		
		View vOK = dialog.findViewById(R.id.dialog_ok);
		View vCancel = dialog.findViewById(R.id.dialog_cancel);
		
		vOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				applyJoin();
			}
		});
		
		vCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		dialog.show();
		
	}
	
	/**
	 * 申请加入
	 */
	private void applyJoin(){
		
		// Sends the join request with the live item's travel id and sku. Success shows the
		// returned text only when it is non-null, errors show the message, and onPreExecute shows
		// no loading indicator.
		PublishManager.instance().applyJoin(mLiveInfo.getTravelID(), mLiveInfo.getSku(), new ContentListener<String>() {

			@Override
			public void onSuccess(String result) {
				if(result!=null){
					UIUtil.showShortMessage(result);
				}
			}

			@Override
			public void onError(String code, String msg) {
				UIUtil.showShortMessage(msg);
			}

			@Override
			public void onPreExecute() {
				
			}
		});
		
	}
	
}
