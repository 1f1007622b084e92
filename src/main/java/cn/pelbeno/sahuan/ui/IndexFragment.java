/*
 * Builds a home screen of recommendation cards from a JSON "recomms" array and keeps it current.
 * onCreateView draws the result of getIndexInfoFromLocal straight away, then requests fresh data
 * through MainManager. Pull-to-refresh, refreshData and a changed city send further requests, and
 * mRequestCount lets only the newest successful reply redraw. Each entry becomes one card, chosen
 * by its "type" and sized from the screen width. The city picker exchanges values with this
 * fragment through TazuApplication.mHashMap, and the chosen city is saved with ConfigManager.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.BannerInfo;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页显示
 *
 */
public class IndexFragment extends BaseFragment {
	private LinearLayout vRecommendLayout = null;
	private PullToRefreshScrollView vScrollView = null;
	private ImageView vQrcode = null;
	private TextView vCity = null;
	/**
	 * Incremented for every index request; each callback keeps the value that was current when it
	 * was sent, to tell whether a newer request has gone out since.
	 */
	private int mRequestCount = 0;
	
	public static IndexFragment newInstance(){
		return new IndexFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.index_fragment, container, false);
		
		this.vScrollView = (PullToRefreshScrollView) parentView.findViewById(R.id.scroll_view);
		this.vRecommendLayout = (LinearLayout) parentView.findViewById(R.id.main_recommend_layout);
		this.vQrcode = (ImageView) parentView.findViewById(R.id.menu_qrcode);
		this.vCity = (TextView) parentView.findViewById(R.id.menu_city);
		
		final MainManager routineMgr = MainManager.instance();
		// Cards from this result appear without waiting for the network; the fresh reply requested
		// next replaces them.
		ResultInfo<JSONObject> result = routineMgr.getIndexInfoFromLocal();
		this.parseJsonInfo(result);
		
		this.getIndexInfo();
		
		this.vQrcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), BarCodeActivity.class);
				startActivity(intent);
			}
		});
		
		this.vCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CityListActivity.class);
				// Options go into the shared TazuApplication.mHashMap before the start, not into
				// intent extras; request code 0 is the one onActivityResult handles.
				TazuApplication.mHashMap.put("type", CityListActivity.CITY_TYPE_SERVER);
				TazuApplication.mHashMap.put("isSelect", true);
				startActivityForResult(intent, 0);
				
				MobclickAgent.onEvent(getActivity(), "CityClick");
			}
		});
		
		this.vScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getIndexInfo();
			}
		});
		
		ScrollView scrollView = this.vScrollView.getRefreshableView();
		// After a finger lifts, this watches the scroll settle. A message 5 ms later compares
		// getScrollY with lastY; while the value still changes, it records it and checks again 5
		// ms on, and it stops once two checks match.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			private int lastY = 0;
			// Only tags the messages, so handleMessage can tell its own polls apart.
			private int touchEventId = -9983761;
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					View scroller = (View) msg.obj;
					if (msg.what == touchEventId) {
						if (lastY != scroller.getScrollY()) {
							handler.sendMessageDelayed(
									handler.obtainMessage(touchEventId, scroller),
									5);
							int scrollY = scroller.getScrollY();
							lastY = scrollY;
						}
						Logger.d("ss", "lastY:" + lastY);
					}
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventAction = event.getAction();
				switch (eventAction) {
				case MotionEvent.ACTION_UP:
					v.performClick();
					handler.sendMessageDelayed(
							handler.obtainMessage(touchEventId, v), 5);
					break;
				}

				// Returning false leaves the event unconsumed, so the ScrollView still scrolls and
				// flings normally.
				return false;
			}
		});
		
		String cityName = ConfigManager.getCurCity();
		// Falls back to 南京 for display only when no city is saved; nothing is saved here.
		if (StringUtil.isEmpty(cityName)) {
			this.vCity.setText("南京");
		} else {
			this.vCity.setText(cityName);
		}
		
		return parentView;
	}

	/**
	 * 获取首页信息
	 */
	private void getIndexInfo(){
		// Each call sends a new request and raises the counter that older callbacks compare
		// against.
		final int request = ++mRequestCount;
		final MainManager routineMgr = MainManager.instance();
		routineMgr.getIndexInfo(new ContentListener<ResultInfo<JSONObject>>() {

			@Override
			public void onPreExecute() {
				
			}

			@Override
			public void onSuccess(ResultInfo<JSONObject> result) {
				// A reply that arrives after the fragment is detached is ignored, since the cards
				// need an activity to be built.
				if (getActivity() == null) {
					return;
				}
				// The answer to an older request (the city before the last choice, say) is dropped
				// once a newer one is sent, so it can't put that city's cards back.
				if (request != mRequestCount) {
					return;
				}
				parseJsonInfo(result);
				// Ends the pull-to-refresh indicator once the cards are redrawn.
				vScrollView.onRefreshComplete();
			}

			@Override
			public void onError(String code, String msg) {
				vScrollView.onRefreshComplete();
				
			}
		});
	}
	
	/**
	 * 刷新数据
	 */
	public void refreshData(){
		this.getIndexInfo();
	}
	
	/**
	 * 解析数据
	 * @param result
	 */
	private void parseJsonInfo(ResultInfo<JSONObject> result){
		// A null result, missing info, or a missing or empty "recomms" array leaves the current
		// cards untouched, so an empty answer does not blank the page. Otherwise all cards are
		// cleared and rebuilt in array order, skipping entries that are not objects.
		if (result != null) {
			JSONObject jo = result.getInfo();
			if (jo != null) {
				JSONArray recommArray = jo.optJSONArray("recomms");
				if (recommArray != null && recommArray.length() > 0) {
					this.vRecommendLayout.removeAllViews();
					for (int i=0; i<recommArray.length(); i++)  {
						JSONObject joRecomm = recommArray.optJSONObject(i);
						if (joRecomm != null) {
							this.parseRecommData(joRecomm);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 根据跳转类型解析不同的内容
	 * @param joRecomm	json的响应数据
	 */
	private void parseRecommData(JSONObject joRecomm) {
		// Each entry's "type" picks the model and the card builder; an entry whose type matches
		// none of the four constants adds no card. Sizes are fractions of TazuApplication.SCREEN_W
		// over 1080, using integer division.
		String type = joRecomm.optString("type");
		if (TazuPublicFunction.SWITCH_SPACE.equals(type)) {
			//空间
			
			int w = TazuApplication.SCREEN_W;
			// Full screen width at a 1080:720 ratio: SCREEN_W 1080 gives 1080 by 720, and SCREEN_W
			// 720 gives 720 by 480.
			int h = TazuApplication.SCREEN_W * 720 / 1080;
			
			JSONObject value = joRecomm.optJSONObject("data");
			User info = new User(value);
			if (info != null) {
				// The card image comes from the entry's top-level "image", not from "data".
				info.setBgImgUrl(joRecomm.optString("image"));
			}
			
			View view = UIUtil.createUserSingleView(getActivity(), info, w, h);
			if (view != null) {
				this.vRecommendLayout.addView(view);
			}
		} else if (TazuPublicFunction.SWITCH_LINK.equals(type)) {
			//H5
			int w = TazuApplication.SCREEN_W * 1000 / 1080;
			// Width is 1000/1080 of the screen and height is 600/1000 of that, so SCREEN_W 720
			// gives w 666 and h 399 after integer division.
			int h = w * 600 / 1000;

			JSONObject value = joRecomm.optJSONObject("data");
			BannerInfo info = new BannerInfo(value);
			if (info != null) {
				info.setBannerImg(joRecomm.optString("image"));
				info.setTitle(joRecomm.optString("title"));
			}

			View view = UIUtil.createUrlSingleView(getActivity(), info, w, h);
			if (view != null) {
				this.vRecommendLayout.addView(view);
			}
		} else if (TazuPublicFunction.SWITCH_TRAVEL.equals(type)) {
			//旅行
			int w = TazuApplication.SCREEN_W * 1000 / 1080;
			// Same width as the link card; height is 684/1000 of it, so SCREEN_W 720 gives 666 by
			// 455.
			int h = w * 684 / 1000;

			JSONObject value = joRecomm.optJSONObject("data");
			TravelInfo info = new TravelInfo(value);
			
			// Title, description and image are taken from the entry itself and set on the
			// TravelInfo after it is built from "data".
			String title = joRecomm.optString("title");
			String desc = joRecomm.optString("desc");
			if (info != null) {
				info.setTitle(title);
				info.setDesc(desc);
				info.setTravelImg(joRecomm.optString("image"));
			}
			
			View view = UIUtil.createTravelSingleView(getActivity(), info, w, h);
			if (view != null) {
				this.vRecommendLayout.addView(view);
			}
		} else if (TazuPublicFunction.SWITCH_LIVE_DETAIL.equals(type)) {
			//直播
			int w = TazuApplication.SCREEN_W;
			// Same full-width 1080:720 size as the space card.
			int h = TazuApplication.SCREEN_W * 720 / 1080;
			
			JSONObject value = joRecomm.optJSONObject("data");
			LivingInfo info = new LivingInfo(value);
			if (info != null) {
				info.setLiveImg(joRecomm.optString("image"));
			}
			
			View view = UIUtil.createLiveSingleView(getActivity(), info, w, h);
			if (view != null) {
				this.vRecommendLayout.addView(view);
			}
		}
	}
	
	private void getSystemInit(){
		final MainManager routineMgr = MainManager.instance();
		// Sent after a city change; all three callbacks ignore their arguments.
		routineMgr.getInitData(new ContentListener<String>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onSuccess(String result) {
			}

			@Override
			public void onError(String code, String msg) {
			}
		});
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				// The chosen city comes back through the shared map rather than the result intent,
				// and it is removed once read, so a later result cannot reuse it.
				if (TazuApplication.mHashMap.containsKey("SelectCity")) {
					CityInfo cityInfo = (CityInfo) TazuApplication.mHashMap
							.get("SelectCity");
					TazuApplication.mHashMap.remove("SelectCity");
					
					if (cityInfo != null) {
						String cityName = cityInfo.getCityName();
						
						ConfigManager.saveCurCity(cityName);
						
						String curCity = this.vCity.getText().toString();		//上次显示的城市
						// Compared with the name on display: picking the city already shown saves
						// it but sends no new requests.
						if (! curCity.equals(cityName)) {
							this.vCity.setText(cityName);
							TazuPublicFunction.getUserAgent(getActivity());
							// Starts a fresh index request; its higher request number makes any
							// reply still pending for the old city be dropped.
							this.refreshData();
							this.getSystemInit();
						}
					}
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
