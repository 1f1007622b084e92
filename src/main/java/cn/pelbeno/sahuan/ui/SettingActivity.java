/*
 * Settings screen: it shows the image loader's disk cache size and clears that cache on tap. It
 * also opens AboutActivity and offers logout. The logout row shows only while ConfigManager holds
 * a user, and this is checked again on every onResume. Logout sends an analytics event, clears the
 * login through ConfigManager, opens LoginActivity with a slide-up transition and calls
 * bindGetuiClientID with a listener that ignores the result.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.UIUtil;

import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends BaseActivity 
{
	private LinearLayout vMemoryLayout;
	private TextView vMemSize;
	private LinearLayout vAboutLayout;
	private LinearLayout vLogout;
	private ImageButton vBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	public SettingActivity()
	{
		super(R.layout.activity_setting);
	}
	
	@Override
	protected void findViews() 
	{
		this.vMemoryLayout = (LinearLayout)findViewById(R.id.memory_layout);
		this.vMemSize = (TextView)findViewById(R.id.memory_size);
		this.vAboutLayout = (LinearLayout)findViewById(R.id.about_layout);
		this.vLogout = (LinearLayout)findViewById(R.id.logout_layout);
		this.vBack = (ImageButton)findViewById(R.id.back);
	}

	@Override
	protected void init() 
	{
		// The size is read once here and read again after each cache clear.
		setSize();
	}
	
	private void setSize()
	{
		// The returned string is shown as-is, so its units and format come from the image loader.
		String size = SelvetraImageLoader.getInstance().getDiskCacheSize();
		this.vMemSize.setText(size);
	}
	
	@Override
	protected void onResume()
	{
		// This is checked in onResume rather than init, so returning from a login or logout
		// elsewhere updates the row.
		User user = ConfigManager.getUser();
		if(user==null)
		{
			vLogout.setVisibility(View.GONE);
		}
		else
		{
			vLogout.setVisibility(View.VISIBLE);
		}
		super.onResume();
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
		
		this.vMemoryLayout.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// An empty argument array is passed; the task ignores its params.
				new ClearMemTask().execute(new String []{});
			}
		});
		
		this.vAboutLayout.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(getApplicationContext(),AboutActivity.class);
				startActivity(intent);
			}
		});
		
		this.vLogout.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				MobclickAgent.onEvent(getApplicationContext(), "MyLogoutClick"); 
				// The login is cleared before LoginActivity starts and before the client-ID bind
				// call. This activity stays open underneath.
				ConfigManager.logout(getApplicationContext());
				
				Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
				
				// Success, error and pre-execute callbacks are all empty, so the bind result has
				// no effect on this screen.
				MainManager.instance().bindGetuiClientID(ConfigManager.mGetuiClientID,new ContentListener<ResultInfo<String>>() {
					
					@Override
					public void onSuccess(ResultInfo<String> result) 
					{
						
					}
					
					@Override
					public void onPreExecute() {
						
					}
					
					@Override
					public void onError(String code, String msg) 
					{
						
					}
				});
			}
		});
	}
	
	/**
	 * onPreExecute shows the dialog on the UI thread. doInBackground clears the disk cache off the
	 * main thread. onPostExecute runs back on the UI thread, where it re-reads the size and
	 * dismisses the dialog.
	 */
	private class ClearMemTask extends AsyncTask <String,Integer,String>
	{
		private ProgressDialog mProgressDialog = null;
		
		@Override
		protected void onPreExecute()
		{
			 mProgressDialog = UIUtil.getLoadingDialog(SettingActivity.this, "数据清除中...");
			 mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			SelvetraImageLoader.getInstance().clearDiskCache();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// setSize writes to a TextView, so it must run here on the UI thread rather than in
			// doInBackground.
			setSize();
			if(mProgressDialog!=null)mProgressDialog.dismiss();
		}
	}
}
