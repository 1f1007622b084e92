/*
 * Runs the password reset screen with the same verification-code flow as the sign-up screen. The
 * phone field is prefilled from the stored user when one exists. Tapping the get-code label starts
 * a 60-second countdown through mRunnable on mHandler while MainManager sends the code request,
 * and success registers an SMS content observer tied to the code field. commitClick validates the
 * inputs and copies them into the m-fields before calling resetPassword, whose success callback
 * shows a message and closes the activity. onDestroy cancels the countdown and unregisters the
 * observer.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.cotroller.UserManager;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.SmsContentUtil;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;

public class ResetPasswordFragment extends BaseFragment{
	
	private Button			vCommitBtn   = null ;
	private EditText 		vMobile		 = null;
	private EditText 		vAuthCode	 = null;
	private TextView		vGetAuthCode = null;
    private EditText        vPassword    = null ;
	
	/**
	 * Filled by commitClick only after all checks pass; resetPassword reads them.
	 */
	private String			mMobile		 = null;
	private String			mAuthCode	 = null;
	private String          mPassword    = null ;
	
	private Handler         mHandler     = new Handler();
	/**
	 * Seconds left before a new code may be requested; a value above zero keeps the get-code label
	 * disabled.
	 */
	private int				mSec 		 = 0;
	
	
	/**
	 * Non-null exactly while registered with the content resolver.
	 */
	private SmsContentUtil mSmsContent;
	
	
	
	public static ResetPasswordFragment newInstance() {
		return new ResetPasswordFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_resetpwd, container, false);
		
		vCommitBtn   = (Button)   parentView.findViewById(R.id.commitBtn);
		vMobile      = (EditText) parentView.findViewById(R.id.reg_mobile);
		vAuthCode 	 = (EditText) parentView.findViewById(R.id.login_authcode);
		vGetAuthCode = (TextView) parentView.findViewById(R.id.get_authcode);
		vPassword    = (EditText) parentView.findViewById(R.id.pwd);
		
		// The field is prefilled only when a user is stored and its mobile number is non-empty;
		// otherwise the field keeps the layout's content.
		if(ConfigManager.getUser() != null){
			String mobile = ConfigManager.getUser().getMobile();
			if(!StringUtil.isEmpty(mobile)){
				vMobile.setText(mobile);
			}
		}
		
		vCommitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commitClick();
			}
		});
		
		vGetAuthCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = vMobile.getText().toString();
				// Requires exactly 11 characters, a stricter test than the non-empty check that
				// enables the label.
				if(!StringUtil.isEmpty(phone) && phone.length()==11){
					vGetAuthCode.setEnabled(false);
					mSec = 60;
					// Clearing any pending tick before posting keeps one countdown running, so
					// mSec drops by one per second.
					mHandler.removeCallbacks(mRunnable);
					mHandler.postDelayed(mRunnable, 1000);
					// Same request as on the sign-up screen, but with "2" as the second argument
					// instead of "1".
					MainManager.instance().getAuthCode(phone, "2", new ContentListener<ResultInfo<String>>(){
						private ProgressDialog mProgressDialog = null;
						
						@Override
						public void onSuccess(ResultInfo<String> result) {
							if(mProgressDialog!=null)
								mProgressDialog.dismiss();
							// A late reply after detach would have no activity for the toast or
							// the resolver, so it stops here.
							if(getActivity()==null)
								return;
							
							registerContentObserver();
							
							Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(String code, String msg) {
							if(mProgressDialog!=null)
								mProgressDialog.dismiss();
							if(getActivity()==null)
								return;
							
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
							
							String phone = vMobile.getText().toString();
							// Setting zero lets the still-pending tick see mSec <= 0, restore the
							// label text and stop reposting.
							mSec = 0;
							if(!StringUtil.isEmpty(phone))
								vGetAuthCode.setEnabled(true);
							else
								vGetAuthCode.setEnabled(false);
						}

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil.getLoadingDialog(getActivity(), "请求提交中...");
							mProgressDialog.show();
						}
					});
				}else{
					Toast.makeText(getActivity(), "输入正确的手机号", Toast.LENGTH_SHORT).show();
				}
			}
		});

		vAuthCode.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, unspecified and IME_NULL (hardware Enter) all submit; returning false
				// leaves default handling in place.
				if(actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_NULL || actionId==EditorInfo.IME_ACTION_UNSPECIFIED)
					commitClick();
				
				return false;
			}
		});
		
		vMobile.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String phone = s.toString();
				// Enabled only for non-empty text while no countdown runs.
				if(!StringUtil.isEmpty(phone) && mSec<=0)
					vGetAuthCode.setEnabled(true);
				else
					vGetAuthCode.setEnabled(false);
			}
		});
		return parentView;
	}
	
	
	//注册内容观察者
	public void registerContentObserver(){
		// The observer object is registered once and kept until unregisterContentObserver drops
		// it.
		if(mSmsContent == null ){
			mSmsContent = new SmsContentUtil(getActivity(), new Handler(), vAuthCode);
			getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms/"),true, mSmsContent);
		}
	}
	
	
	public void unregisterContentObserver() {
		if(mSmsContent != null ){
			getActivity().getContentResolver().unregisterContentObserver(mSmsContent);
			mSmsContent = null ;
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops callbacks from touching views after destroy.
		unregisterContentObserver();
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	
	/**
	 * The code is checked before the password here, the reverse of the sign-up order, so with both
	 * fields empty the code field gets focus.
	 */
	private void commitClick(){
		String account  = vMobile.getText().toString();
		String authCode = vAuthCode.getText().toString();
		String pwd      = vPassword.getText().toString();
		
		if(StringUtil.isEmpty(account)){
			Toast.makeText(getActivity(), "手机号不能为空", Toast.LENGTH_SHORT).show();
			vMobile.requestFocus();
		}else if(StringUtil.isEmpty(authCode)){
			Toast.makeText(getActivity(), R.string.null_authcode, Toast.LENGTH_SHORT).show();
			vAuthCode.requestFocus();
		}else if(StringUtil.isEmpty(pwd) || pwd.length() <6 || pwd.length() >16){
			Toast.makeText(getActivity(), "输入6~16字符作为新密码", Toast.LENGTH_SHORT).show();
			vPassword.requestFocus();
		}else{
			this.mMobile   = account;
			this.mAuthCode = authCode;
			this.mPassword = pwd;
			resetPassword();
		}
	}
	
	
	private void resetPassword(){
		UserManager.instance().resetPwd(mMobile, this.mPassword, mAuthCode, new ContentListener<User>(){
			private ProgressDialog mProgressDialog = null;
			
			@Override
			public void onSuccess(User result) {
				if(mProgressDialog!=null)
					mProgressDialog.dismiss();
				
				// The message is shown before the getActivity check, so it runs even if the
				// fragment has been detached.
				UIUtil.showShortMessage("密码设置成功,请使用新密码登录");
				if(getActivity()!=null)
					getActivity().finish();
			}

			@Override
			public void onError(String code, String msg) {
				if(mProgressDialog!=null)
					mProgressDialog.dismiss();
				
				if(getActivity()!=null)
					Toast.makeText(getActivity(), "重设密码失败："+msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(getActivity(), "密码重置中...");
				mProgressDialog.show();
			}
		});
	}
	
	
	/**
	 * Counts down one second per tick; from 60, the label shows "59秒后重发" first and reverts to
	 * "获取验证码" when mSec reaches 0.
	 */
	Runnable mRunnable = new Runnable(){
		@Override
		public void run() {
			mSec--;
			if(mSec<=0){
				vGetAuthCode.setText("获取验证码");
				String phone = vMobile.getText().toString();
				if(!StringUtil.isEmpty(phone))
					vGetAuthCode.setEnabled(true);
				else
					vGetAuthCode.setEnabled(false);
			}else{
				vGetAuthCode.setText(""+mSec+"秒后重发");
				mHandler.postDelayed(this, 1000);
			}
		}
	};

}
