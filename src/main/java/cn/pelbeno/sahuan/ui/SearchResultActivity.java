/*
 * Runs one search and lays out its results. In init it reads the keyword left in
 * TazuApplication.mHashMap under "id", removes that key, records the keyword as used and starts
 * MainManager.search. When the request succeeds, it stores the SearchResultInfo and fills three
 * sections: users, live and travel. Each section is hidden when its list is null or empty. The
 * keyword is passed on to updateView, so each "more" handler can forward it to a list activity. A
 * progress dialog, kept in the listener itself, spans the request.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.model.SearchResultInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.List;

public class SearchResultActivity extends BaseActivity 
{
	private ImageButton vBack = null;
	private TextView vTitle = null;
	private LinearLayout vUserLayout = null;
	private LinearLayout vLiveLayout = null;
	private LinearLayout vTravelLayout = null;
	
	/**
	 * Set only by onSuccess. It is null until then, and updateView treats null as no data.
	 */
	private SearchResultInfo mResultInfo = null;
	/**
	 * Stays null when the map has no "id". searchByKeywords then returns without a request, and
	 * the page shows only its title.
	 */
	private String mKeyWords = null;

	public SearchResultActivity()
	{
		super(R.layout.activity_searchresult);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() 
	{
		this.vBack = (ImageButton)findViewById(R.id.back);
		this.vTitle = (TextView)findViewById(R.id.title);
		this.vUserLayout = (LinearLayout)findViewById(R.id.user_layout);
		this.vLiveLayout = (LinearLayout)findViewById(R.id.live_layout);
		this.vTravelLayout = (LinearLayout)findViewById(R.id.travel_layout);
	}

	@Override
	protected void init() 
	{
		if(TazuApplication.mHashMap.containsKey("id"))
		{
			// The key is removed right after it is read, so a later open of this screen doesn't
			// reuse a stale keyword.
			this.mKeyWords = (String)TazuApplication.mHashMap.get("id");
			TazuApplication.mHashMap.remove("id");
		}
		
		searchByKeywords(this.mKeyWords);
		
		vTitle.setText(R.string.index_search);
	}

	@Override
	protected void setListeners() 
	{
		this.vBack.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
	}
	
	private void updateView(final String keyword)
	{
		if(this.mResultInfo==null)
		{
			Toast.makeText(getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT).show();
			
			return;
		}
		
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Each user cell gets a fifth of the padded row width, so four users plus a "more" cell
		// fill one row. For example, with SCREEN_W 1080 and dip2px(16) returning 48: rowWidth =
		// 1032, userWidth = 206 (integer division), and the avatar is a 158×158 square.
		final int rowWidth = TazuApplication.SCREEN_W-SystemUtil.dip2px(getApplicationContext(), 16);
		final int userWidth = rowWidth/5;
		final int avatorWidth = userWidth - SystemUtil.dip2px(getApplicationContext(), 16);
		final int avatorHeight = avatorWidth;
		
		int userTotal = mResultInfo.getUserCount();
		List<User> userList = mResultInfo.getUserList();
		if(userList!=null&&userList.size()!=0)
		{
			vUserLayout.setVisibility(View.VISIBLE);
			vUserLayout.removeAllViews();
			
			int userCount = userList.size();
			// At most four users are shown as cells. Null users are skipped, which can leave fewer
			// than four.
			if(userCount>=4)userCount=4;
			for(int i=0;i<userCount ;i++)
			{
			    final User user = userList.get(i);
			    
			    if(user!=null)
				{
				    LinearLayout subUserLayout = (LinearLayout)inflater.inflate(R.layout.item_grid_user, null, false);
				
				    if(subUserLayout!=null)
				    {
					    ViewGroup.LayoutParams lpSingle = new ViewGroup.LayoutParams(userWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
					    subUserLayout.setLayoutParams(lpSingle);
					    
					    ImageView headView = (ImageView)subUserLayout.findViewById(R.id.headview_img);
					    TextView nickName = (TextView)subUserLayout.findViewById(R.id.headview_name);
						
					    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headView.getLayoutParams();
						lp.width = avatorWidth;
						lp.height = avatorHeight;
						headView.setLayoutParams(lp);
					    
					    SelvetraImageLoader.getInstance().displayImage(ImageUrlUtil.getHeadImageUrl(user.getAvatar()), headView, true, avatorWidth);
						
					    nickName.setText(user.getNickname());
						
					    vUserLayout.addView(subUserLayout);
					    
					    subUserLayout.setOnClickListener(new View.OnClickListener() 
					    {
						
						    @Override
						    public void onClick(View v) 
						    {
							    Intent intent = new Intent(getApplicationContext(),UserPageActivity.class);
							    intent.putExtra("UserID", user.getId());
							    startActivity(intent);
						    }
					    });
				    }
				}
			}
			
			// The "more" cell depends on the server total from getUserCount, not on the list size.
			// It appears whenever more than four users exist in total.
			if(userTotal>4)
		    {
		    	LinearLayout subUserLayout = (LinearLayout)inflater.inflate(R.layout.item_grid_user, null, false);
				
		    	ImageView headView = (ImageView)subUserLayout.findViewById(R.id.headview_img);
				TextView nickName = (TextView)subUserLayout.findViewById(R.id.headview_name);
				TextView more = (TextView)subUserLayout.findViewById(R.id.more);
				
				// The "more" text takes the avatar's square size so it lines up with the real
				// avatars beside it.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) more.getLayoutParams();
				lp.width = avatorWidth;
				lp.height = avatorHeight;
				more.setLayoutParams(lp);
				
				headView.setVisibility(View.GONE);
				// INVISIBLE rather than GONE keeps the name line's space, so this cell stays as
				// tall as the user cells.
				nickName.setVisibility(View.INVISIBLE);
				more.setVisibility(View.VISIBLE);
				
		    	String total = userTotal+"";
		    	// Totals of 100 and above are capped for display: 99 shows "99", while 100 or 150
		    	// show "99+".
		    	if(userTotal>=100)total = "99+";
		    	more.setText("共"+total+"人");
		    	nickName.setText("共"+total+"人");
		    	vUserLayout.addView(subUserLayout);
		    	
		    	subUserLayout.setOnClickListener(new View.OnClickListener() 
		    	{
					
					@Override
					public void onClick(View v) 
					{
						// This handler forwards the keyword through the shared map, the same way
						// this screen received it.
						Intent intent = new Intent(getApplicationContext(),CaptainListActivity.class);
						TazuApplication.mHashMap.put("type", "user");
						TazuApplication.mHashMap.put("id", keyword);
						startActivity(intent);
					}
				});
		    }
		}
		else
		{
			vUserLayout.setVisibility(View.GONE);
		}
		
		int liveTotal = mResultInfo.getLiveCount();
		List<LivingInfo> liveList = mResultInfo.getLiveList();
		if(liveList!=null&&liveList.size()!=0)
		{
			vLiveLayout.setVisibility(View.VISIBLE);
			int liveCount = liveList.size();
			
			// The header views are looked up before the clear below. liveMore is then re-added as
			// the first child, and every other previous child is dropped.
			TextView liveNum = (TextView)vLiveLayout.findViewById(R.id.live_num);
			LinearLayout liveMore = (LinearLayout)vLiveLayout.findViewById(R.id.live_more);
			liveNum.setText("直播 ("+liveTotal+"个结果)");
			liveNum.setPadding(SystemUtil.dip2px(getApplicationContext(), 8), 0, 0, 0);
			liveNum.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(getApplicationContext(),LiveListActivity.class);
					TazuApplication.mHashMap.put("type", "live");
					TazuApplication.mHashMap.put("id", keyword);
					startActivity(intent);
				}
			});
			
			this.vLiveLayout.removeAllViews();
			this.vLiveLayout.addView(liveMore);
			
			int w = TazuApplication.SCREEN_W;
			// Cards use a 1080:720 aspect from the screen width. For example, 1080 gives 720 and
			// 720 gives 480.
			int h = (TazuApplication.SCREEN_W*720)/1080;
			for(int i=0;i<liveCount;i++)
			{
			    final LivingInfo info = liveList.get(i);
			    
			    if(info!=null)
			    {
				    // Null entries and null views are skipped, so the card count can be lower than
				    // the list size.
				    View view = UIUtil.createLiveSingleView(this,info, w, h);
				    if(view!=null)
				        this.vLiveLayout.addView(view);
			    }
			}
		}
		else
		{
			vLiveLayout.setVisibility(View.GONE);
		}
		
		int travelTotal = mResultInfo.getTravelCount(); 
		List<TravelInfo> travelList = mResultInfo.getTravelList();
		if(travelList!=null&&travelList.size()!=0)
		{
			vTravelLayout.setVisibility(View.VISIBLE);
			int travelCount = travelList.size();
			
			TextView travelNum = (TextView)vTravelLayout.findViewById(R.id.travel_num);
			LinearLayout travelMore = (LinearLayout)vTravelLayout.findViewById(R.id.travel_more);
			// The header shows the server's travel total, which can differ from the number of
			// cards built below.
			travelNum.setText(getResources().getString(R.string.index_travel)+"("+travelTotal+"个结果)");
			travelNum.setPadding(SystemUtil.dip2px(getApplicationContext(), 8), 0, 0, 0);
			travelNum.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					// Unlike the live header, the travel header passes "type" and "id" as Intent
					// extras.
					Intent intent = new Intent(getApplicationContext(),TravelListActivity.class);
					intent.putExtra("type", "activity");
					intent.putExtra("id", keyword);
					startActivity(intent);
				}
			});
			
			this.vTravelLayout.removeAllViews();
			this.vTravelLayout.addView(travelMore);
			
			int w = TazuApplication.SCREEN_W;
			int h = (TazuApplication.SCREEN_W*720)/1080;
			for(int i=0;i<travelCount;i++)
			{
			    final TravelInfo info = travelList.get(i);
			    
			    if(info!=null)
			    {
				    View view = UIUtil.createTravelSingleView(this,info, w, h);
				    if(view!=null)
				        this.vTravelLayout.addView(view);
			    }
			}
		}
		else
		{
			vTravelLayout.setVisibility(View.GONE);
		}
		
		// This uses the server totals only. A section with a non-empty list still shows even if
		// its total is zero, and this toast can appear alongside it.
		if(userTotal==0&&liveTotal==0&&travelTotal==0)
		{
			Toast.makeText(getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void searchByKeywords(final String keyword)
	{
		// An empty or null keyword records nothing, sends no request and shows no dialog.
		if(StringUtil.isEmpty(keyword))
			return;
		
		// The keyword is added to the used list before the request, so it stays in history
		// whatever the outcome.
		MainManager.instance().addUsedKeyword(keyword);
		
		MainManager.instance().search(null,keyword, 1, new ContentListener<SearchResultInfo>() 
		{
			// Created in onPreExecute and dismissed in onSuccess or onError. The null checks cover
			// callbacks that arrive without onPreExecute having run.
			private ProgressDialog mProgressDialog = null;
			
			@Override
			public void onSuccess(SearchResultInfo result) 
			{
				if(mProgressDialog!=null)
		    		mProgressDialog.dismiss();
				
				mResultInfo = result;
				
				// The keyword is passed along so the "more" handlers can forward it.
				updateView(keyword);
			}
			
			@Override
			public void onPreExecute() 
			{
				mProgressDialog = UIUtil.getLoadingDialog(SearchResultActivity.this, getResources().getString(R.string.loading));
				mProgressDialog.show();
			}
			
			@Override
			public void onError(String code, String msg) 
			{
				if(mProgressDialog!=null)
		    		mProgressDialog.dismiss();
				
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onNetWorkError() 
			{
				// Shows the shared network-error message, then runs the listener's default
				// handling.
				UIUtil.showNetErrorMessage();
				super.onNetWorkError();
			}
		});
	}

}
