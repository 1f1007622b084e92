/*
 * Lets the user bind or change the account's phone number. Tapping the code button with an
 * 11-character number disables the button, starts a 60-second countdown driven by mRunnable on
 * mHandler, and asks MainManager for a verification code; a successful reply registers an SMS
 * content observer given the code field. The commit button sends the number and code to
 * UserManager, and on success stores the new number with ConfigManager and closes the screen. mSec
 * is shared by the countdown, the text watcher and the error path to decide when the code button
 * may be enabled.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.cotroller.UserManager;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.SmsContentUtil;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;

/**
 * 设置/修改手机号
 *
 */
public class BindingMobileActivity extends BaseActivity {
	
	private ImageButton  vBack = null;
	private TextView vCommit = null;
	private EditText vMobile = null;
	private EditText vAuthCode = null;
	private TextView vGetAuthCode = null;
	private Handler mHandler = new Handler();
	/**
	 * Seconds left in the resend countdown; 0 or below means no countdown is running.
	 */
	private int mSec = 0;

	private SmsContentUtil mSmsContent;
	
	public BindingMobileActivity() {
		super(R.layout.activity_bindingmobile);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Removing the observer and queued ticks here keeps SMS notifications and countdown
		// updates from reaching a destroyed screen's views.
		unregisterContentObserver();
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vCommit = (TextView) findViewById(R.id.title_commit);
		vMobile = (EditText) findViewById(R.id.reg_mobile);
		vAuthCode = (EditText) findViewById(R.id.reg_authcode);
		vGetAuthCode = (TextView) findViewById(R.id.get_authcode);
		
	}

	@Override
	protected void init() {
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		vCommit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mobile = vMobile.getText().toString();
				String authCode = vAuthCode.getText().toString();
				
				// An empty number or an empty code makes the tap do nothing, with no message.
				if(StringUtil.isEmpty(mobile)){
					return;
				}
				if(StringUtil.isEmpty(authCode)){
					return;
				}
				
				updateUserMobile(mobile,authCode);
			}
		});
		
		vGetAuthCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String mobile = vMobile.getText().toString();
				// Only the length is checked (11 characters), not that the characters are digits.
				if (!StringUtil.isEmpty(mobile) && (mobile.length() == 11)) {
					vGetAuthCode.setEnabled(false);
					mSec = 60;
					// Removing any queued tick before posting keeps a single one-second chain
					// running, so repeated requests cannot speed up the countdown.
					mHandler.removeCallbacks(mRunnable);
					mHandler.postDelayed(mRunnable, 1000L);
					MainManager.instance().getAuthCode(mobile, "1", new ContentListener<ResultInfo<String>>() {
						private ProgressDialog mProgressDialog = null;

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil
									.getLoadingDialog(BindingMobileActivity.this, "请求提交中...");
							mProgressDialog.show();
						}

						@Override
						public void onSuccess(ResultInfo<String>  result) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							// The SMS observer is registered only after the server accepts the
							// request. One SmsContentUtil instance is created and registered once.
							registerContentObserver();
							UIUtil.showShortMessage(result.getMessage());
						}

						@Override
						public void onError(String code, String msg) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							UIUtil.showShortMessage(msg);
							String mobile = vMobile.getText().toString();
							// Zeroing mSec lets the text watcher re-enable the button. The tick
							// still queued then drops mSec to -1 and restores the button text.
							mSec = 0;
							if(!StringUtil.isEmpty(mobile)){
								vGetAuthCode.setEnabled(true);
							}else{
								vGetAuthCode.setEnabled(false);
							}
						}
					});
				} else {
					UIUtil.showShortMessage("输入正确的手机号");
				}
			}
		});
		
		vMobile.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String mobile  = s.toString();
				
				// While a countdown runs (mSec > 0), edits to the number keep the button disabled.
				if(!StringUtil.isEmpty(mobile) && mSec <= 0){
					vGetAuthCode.setEnabled(true);
				}else{
					vGetAuthCode.setEnabled(false);
					
				}
				
			}
		});

	}
	
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// Trace: mSec starts at 60, and the first tick one second later shows "59秒后重发". The
			// 60th tick reaches 0, restores "获取验证码" and stops rescheduling.
			mSec--;
			if (mSec <= 0) {
				vGetAuthCode.setText("获取验证码");
				String mobile = vMobile.getText().toString();
				if(!StringUtil.isEmpty(mobile)){
					vGetAuthCode.setEnabled(true);
				}else{
					vGetAuthCode.setEnabled(false);
				}
			} else {
				vGetAuthCode.setText(mSec + "秒后重发");
				mHandler.postDelayed(this, 1000L);
			}
		}
	};
	
	private void updateUserMobile(final String mobile,String authCode){
		UserManager.instance().updateUserMobile(mobile, authCode, new ContentListener<String>() {
			
			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(
						BindingMobileActivity.this, "数据提交中...");
				mProgressDialog.show();
			};

			@Override
			public void onSuccess(String result) {
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				// The number passed in is saved rather than the field's current text, so edits
				// made during the request don't change what is stored.
				ConfigManager.saveNewMobile(getApplicationContext(), mobile);
				finish();
			}

			@Override
			public void onError(String code, String msg) {
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				UIUtil.showShortMessage(msg);
			}
			
			
		});
	}
	
	public void registerContentObserver() {
		if (mSmsContent == null) {
			mSmsContent = new SmsContentUtil(BindingMobileActivity.this, new Handler(), vAuthCode);
			getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, mSmsContent);
		}
	}

	public void unregisterContentObserver() {
		if (mSmsContent != null) {
			getContentResolver().unregisterContentObserver(mSmsContent);
			// Clearing the reference lets a later call register a fresh observer.
			mSmsContent = null;
		} 
	}
}
