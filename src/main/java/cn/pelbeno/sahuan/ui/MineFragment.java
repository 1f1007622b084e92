/*
 * Builds the signed-in user's profile page, where each entry either sends a logged-out user to
 * LoginActivity or opens a screen with its inputs placed in the static TazuApplication.mHashMap
 * just before startActivity. On every resume, setUIByLoginStatus repaints the header and greys out
 * and disables entries according to ConfigManager.getUser(). When a user is present it calls
 * initUser, whose server reply flows through setUIByInitUserInfo into ConfigManager and the
 * badges. setCount keeps this page's unread badge and the host MainActivity's tab badge in step.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.UserManager;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MineFragment extends BaseFragment {

	private RelativeLayout vMainLayout;
	private RelativeLayout vUserLayout;
	private LinearLayout vCouponLayout;
	private LinearLayout vPeopleLayout;
	private LinearLayout vMyPublishTravelLayout;
	private LinearLayout vMyOrderLayout;
	private LinearLayout vMyFavTravelLayout;
	private LinearLayout vMyJoinTravelLayout;
	private LinearLayout vFeedbackLayout;
	private LinearLayout vSettingLayout;
	private TextView vUserEdit;
	private LinearLayout vMsgLayout;
	private TextView vCouponCount;
	private TextView vMsgCount;



	public static MineFragment newInstance() {
		return new MineFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Every view field is assigned here, so onResume, which reads them all, depends on this
		// having run first.
		vMainLayout = (RelativeLayout) inflater.inflate(R.layout.mine_fragment, container, false);
		vUserEdit = (TextView) vMainLayout.findViewById(R.id.user_edit);
		vUserLayout = (RelativeLayout) vMainLayout.findViewById(R.id.user_layout);
		vCouponLayout = (LinearLayout) vMainLayout.findViewById(R.id.coupon_layout);
		vPeopleLayout = (LinearLayout) vMainLayout.findViewById(R.id.people_layout);
		vCouponCount = (TextView) vMainLayout.findViewById(R.id.couponCount);
		vMyPublishTravelLayout = (LinearLayout) vMainLayout.findViewById(R.id.publish_travel_layout);
		vMsgLayout = (LinearLayout) vMainLayout.findViewById(R.id.message_layout);
		vMyOrderLayout = (LinearLayout) vMainLayout.findViewById(R.id.my_order_layout);
		vMyFavTravelLayout = (LinearLayout) vMainLayout.findViewById(R.id.fav_travel_layout);
		vMyJoinTravelLayout = (LinearLayout) vMainLayout.findViewById(R.id.join_travel_layout);
		vFeedbackLayout = (LinearLayout) vMainLayout.findViewById(R.id.feedback_layout);
		vSettingLayout = (LinearLayout) vMainLayout.findViewById(R.id.setting_layout);
		vMsgCount = (TextView) vMainLayout.findViewById(R.id.msg_count);
		
		// Shows the cached coupon count at once; setUIByInitUserInfo overwrites it when the server
		// reply arrives.
		vCouponCount.setText(ConfigManager.getCouponCount() + "张");
        
		// There is no login check here because setUIByLoginStatus sets this view to GONE whenever
		// there is no user.
		vUserEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PerfectInfoActivity.class);
				// The user goes through the shared static map rather than as an Intent extra, so
				// it must be stored before startActivity.
				TazuApplication.mHashMap.put("UserInfo", ConfigManager.getUser());
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "MyUserEdit");
				
			}
		});

		vUserLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConfigManager.getUser() != null) {
					Intent intent = new Intent(getActivity(), PerfectInfoActivity.class);
					TazuApplication.mHashMap.put("UserInfo", ConfigManager.getUser());
					startActivity(intent);
					MobclickAgent.onEvent(getActivity(), "MyUserEdit");
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					// Login slides up from the bottom; this call has to follow startActivity to
					// apply to that transition.
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				}

			}
		});

		vCouponLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConfigManager.getUser() == null) { // 登陆login
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

				} else {
					Intent intent = new Intent(getActivity(), CouponListActivity.class);
					// Puts CouponListActivity.TYPE_SHOW under the "type" key in the shared map
					// before the list opens.
					TazuApplication.mHashMap.put("type", CouponListActivity.TYPE_SHOW);
					startActivity(intent);
				}
			}
		});

		vPeopleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConfigManager.getUser() == null) { // 登陆login
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
					MobclickAgent.onEvent(getActivity(), "MyLoginClick");
				} else {
					Intent intent = new Intent(getActivity(), PeopleListActivity.class);
					startActivity(intent);
				}
			}
		});

		vMyPublishTravelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SimpleTravelListActivity.class);
				// The "listType" key picks the list: 2 here for published trips, 0 below for
				// favourites and the JOIN constant for joined trips.
				TazuApplication.mHashMap.put("listType", 2);
				// getUserID is read without a login check; setUIByLoginStatus leaves this entry
				// clickable in both states.
				TazuApplication.mHashMap.put("UserID", ConfigManager.getUserID());
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "MyPubClick");

			}
		});

		vMyOrderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), OrderListActivity.class);
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "MyOrderClick");

			}
		});
		vMyFavTravelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), SimpleTravelListActivity.class);
				TazuApplication.mHashMap.put("listType", 0);
				TazuApplication.mHashMap.put("UserID", ConfigManager.getUserID());
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "MyFavClick");

			}
		});
		// The activities I joined: SimpleTravelListActivity's list type 1.
		vMyJoinTravelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TazuApplication.mHashMap.put("listType", SimpleTravelListActivity.TRAVEL_LISTTYPE_JOIN);
				TazuApplication.mHashMap.put("UserID", ConfigManager.getUserID());
				startActivity(new Intent(getActivity(), SimpleTravelListActivity.class));
			}
		});

		vSettingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				startActivity(intent);
			}
		});
		vFeedbackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FeedbackActivity.class);
				startActivity(intent);
			}
		});

		vMsgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the unread badge, both here and on MainActivity's tab, before the message
				// list opens.
				setCount(0);
				Intent intent = new Intent(getActivity(), MessageListActivity.class);
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "MyMsgClick");
			}
		});

		return vMainLayout;
	}
	/**
	 * These overrides only delegate to the superclass.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);

	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		// Repaints before super.onResume. setOnClickListener marks a view clickable, so the
		// setClickable(false) calls hold only because this runs after onCreateView has attached
		// the listeners.
		setUIByLoginStatus();
		super.onResume();
	}
	
	/**
	 * Asynchronous. onPreExecute and onError do nothing, so after a failed request the cached
	 * ConfigManager values and the badges stay as they were.
	 */
	public void initUser() {
		UserManager.instance().initUserInfo(new ContentListener<JSONObject>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onSuccess(JSONObject result) {
				setUIByInitUserInfo(result);
			}

			@Override
			public void onError(String code, String msg) {

			}
		});
	}
	/**
	 * A null reply changes nothing. optInt returns 0 for missing keys, so a reply without
	 * couponTotal resets the stored count and the label to "0张", and one without isCaptain clears
	 * the captain flag.
	 */
	private void setUIByInitUserInfo(JSONObject jo) {
		if (jo != null) {
			boolean isCaptain = jo.optInt("isCaptain") == 1;
			ConfigManager.setIsCaptain(isCaptain);
			ConfigManager.setLiveCount(jo.optInt("livingCount"));
			ConfigManager.setCouponCount(jo.optInt("couponTotal"));
			setCount(jo.optInt("unReadMessage"));
			vCouponCount.setText(ConfigManager.getCouponCount() + "张");
		}
	}

	/**
	 * Zero or negative hides the badge. 5 shows "+5". The unchanged count is always passed on to
	 * MainActivity.
	 */
	private void setCount(int msgCount) {
		if (msgCount <= 0) {
			vMsgCount.setVisibility(View.GONE);
		} else {
			vMsgCount.setVisibility(View.VISIBLE);
			String showCount = "+" + msgCount;
			vMsgCount.setText(showCount);
		}

		//-----底tab消息更新
		MainActivity mainActivity = (MainActivity)getActivity();
		// getActivity() is null while the fragment is detached, for example when the async
		// initUser reply arrives late; then only the local badge is updated.
		if (mainActivity != null) {
			mainActivity.setNewMsgCount(msgCount);
		}
	}
	
	/**
	 * Reads the user fresh from ConfigManager on each call, so a login or logout in another screen
	 * shows up on the next resume.
	 */
	private void setUIByLoginStatus() {
		if (ConfigManager.getUser() == null) {
			vUserEdit.setVisibility(View.GONE);
		} else {
			vUserEdit.setVisibility(View.VISIBLE);
		}

		// ------imageview, textview
		ImageView msgImg = (ImageView) vMsgLayout.findViewById(R.id.msg_img);
		// These inner views are looked up again on each call rather than kept as fields.
		TextView msgTxt = (TextView) vMsgLayout.findViewById(R.id.msg_text);
		ImageView orderImg = (ImageView) vMyOrderLayout.findViewById(R.id.order_img);
		TextView orderTxt = (TextView) vMyOrderLayout.findViewById(R.id.order_text);
		ImageView favImg = (ImageView) vMyFavTravelLayout.findViewById(R.id.fav_img);
		TextView favTxt = (TextView) vMyFavTravelLayout.findViewById(R.id.fav_text);

		ImageView peopleImg = (ImageView) vPeopleLayout.findViewById(R.id.people_img);
		TextView peopleTxt = (TextView) vPeopleLayout.findViewById(R.id.people_txt);
		ImageView couponImg = (ImageView) vCouponLayout.findViewById(R.id.coupon_img);
		TextView couponTxt = (TextView) vCouponLayout.findViewById(R.id.coupon_txt);

		
		ImageView vBgImg = (ImageView) vUserLayout.findViewById(R.id.bg_img);
		ImageView vImg = (ImageView) vUserLayout.findViewById(R.id.contact_img);
		TextView vNickname = (TextView) vUserLayout.findViewById(R.id.contact_name);
		TextView vExplain = (TextView) vUserLayout.findViewById(R.id.contact_explain);
		TextView vSex = (TextView) vUserLayout.findViewById(R.id.sex);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vBgImg.getLayoutParams();
		lp.width = TazuApplication.SCREEN_W;
		// The header keeps a 1080:600 ratio with integer division. At SCREEN_W 1080 it is 600 px
		// tall; at 720 it is 400.
		lp.height = lp.width * 600 / 1080;
		vBgImg.setLayoutParams(lp);
		// Drops any earlier bitmap so a logged-out header shows plain main_red and not the
		// previous user's background.
		vBgImg.setImageBitmap(null);
		vBgImg.setBackgroundColor(getResources().getColor(R.color.main_red));

		User user = ConfigManager.getUser();
		if (user == null) {
			// With no user there is no unread count, so both badges are cleared.
			setCount(0);
			vImg.setImageResource(R.drawable.avtar_default);
			vNickname.setVisibility(View.GONE);
			vExplain.setVisibility(View.VISIBLE);
			vExplain.setText("点击头像登录");
			vSex.setVisibility(View.GONE);
			
			
			// Disabling the layout blocks its listener; the gray icon and third_default text show
			// that it is off. The join entry is disabled with no icon change.
			vMsgLayout.setClickable(false);
			msgImg.setImageResource(R.drawable.my_icon_message_gray);
			msgTxt.setTextColor(getResources().getColor(R.color.third_default));
			
			vMyOrderLayout.setClickable(false);
			orderImg.setImageResource(R.drawable.my_icon_order_gray);
			orderTxt.setTextColor(getResources().getColor(R.color.third_default));
			
			vMyFavTravelLayout.setClickable(false);
			vMyJoinTravelLayout.setClickable(false);
			favImg.setImageResource(R.drawable.my_icon_collect_gray);
			favTxt.setTextColor(getResources().getColor(R.color.third_default));
			
			
			vPeopleLayout.setClickable(false);
			peopleImg.setImageResource(R.drawable.icon_people_list_gray);
			peopleTxt.setTextColor(getResources().getColor(R.color.third_default));
			
			vCouponLayout.setClickable(false);
			couponImg.setImageResource(R.drawable.icon_coupon_gray);
			couponTxt.setTextColor(getResources().getColor(R.color.third_default));
		} else {
			// Each entry disabled in the logged-out branch is re-enabled here, with its colour
			// icon and main_default text restored.
			vMsgLayout.setClickable(true);
			msgImg.setImageResource(R.drawable.my_icon_message);
			msgTxt.setTextColor(getResources().getColor(R.color.main_default));
			
			vMyOrderLayout.setClickable(true);
			orderImg.setImageResource(R.drawable.my_icon_order);
			orderTxt.setTextColor(getResources().getColor(R.color.main_default));
			
			vMyFavTravelLayout.setClickable(true);
			vMyJoinTravelLayout.setClickable(true);
			favImg.setImageResource(R.drawable.my_icon_collect);
			favTxt.setTextColor(getResources().getColor(R.color.main_default));
			
			

			vPeopleLayout.setClickable(true);
			peopleImg.setImageResource(R.drawable.icon_people_list);
			peopleTxt.setTextColor(getResources().getColor(R.color.main_default));
			
			vCouponLayout.setClickable(true);
			couponImg.setImageResource(R.drawable.icon_coupon);
			couponTxt.setTextColor(getResources().getColor(R.color.main_default));
			vNickname.setVisibility(View.VISIBLE);
			vExplain.setVisibility(View.VISIBLE);

			String avatar = ImageUrlUtil.getHeadImageUrl(user.getAvatar());
			// The last argument is 72dp converted to pixels for the current display.
			SelvetraImageLoader.getInstance().displayImage(avatar, vImg, true, SystemUtil.dip2px(getActivity(), 72));
			
			String bgImgUrl = ImageUrlUtil.getUserBgImage_600(user.getBgImgUrl(), 1);
			// Gray placeholder shown while the blurred background loads, replacing the red set
			// above.
			vBgImg.setBackgroundColor(getResources().getColor(R.color.divideline));
			if (StringUtil.isEmpty(bgImgUrl)) {
				// With no background image, the avatar URL is used instead and shown blurred.
				bgImgUrl = avatar;
			}
			SelvetraImageLoader.getInstance().displayBlurImage(bgImgUrl, vBgImg, 0);

			vNickname.setText(user.getNickname());
			// The literal string "null" counts as no description. INVISIBLE keeps the line's
			// space, whereas the logged-out branch shows a login hint.
			if (StringUtil.isEmpty(user.getDesc()) || "null".equals(user.getDesc())) {
				vExplain.setVisibility(View.INVISIBLE);
			} else {
				vExplain.setVisibility(View.VISIBLE);
				vExplain.setText(user.getDesc());
			}
			String sex = user.getSex();
			// Any sex other than "1", including null, gets the girl drawable; "1".equals is safe
			// on null.
			int resId = R.drawable.age_girl_b;
			if ("1".equals(sex)) {
				resId = R.drawable.age_boy_b;
			}
			vSex.setBackgroundResource(resId);
			String age = user.getAge();
			if (StringUtil.isEmpty(age) || "null".equals(age)) {
				// A missing age, or the string "null", shows a placeholder.
				age = "···";
			}
			vSex.setText(age);
			vSex.setVisibility(View.VISIBLE);
			
			// refresh captain flag, counts and unread messages from the server
			initUser();
		}

		// The listener is replaced on every resume and reads the user again at click time. Unlike
		// the shared-map screens, UserPageActivity gets the id as an Intent extra.
		vImg.setOnClickListener(new View.OnClickListener() { //跳转到页面
			@Override
			public void onClick(View v) {
				if (ConfigManager.getUser() == null) { // 登陆login
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
					MobclickAgent.onEvent(getActivity(), "MyLoginClick");
					return;
				} else { // open own user page
					Intent intent = new Intent(getActivity(), UserPageActivity.class);
					intent.putExtra("UserID", ConfigManager.getUser().getId());
					startActivity(intent);
				}
			}
		});
	}


}
