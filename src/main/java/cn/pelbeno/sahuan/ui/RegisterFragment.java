/*
 * Runs the sign-up screen, which has a phone field, a password field with a visibility toggle, and
 * an SMS verification code field. Tapping the get-code label checks the number and asks
 * MainManager for a code. It also starts a 60-second countdown that mRunnable drives on mHandler.
 * When the code request succeeds, an SMS content observer is registered and handed the code field.
 * Either the button or the keyboard action on the code field runs regClick, which validates the
 * inputs, copies them into the m-fields and calls register. On success, register stores the user
 * through ConfigManager and closes the activity; onDestroy stops the countdown and drops the
 * observer.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class RegisterFragment extends BaseFragment{
	
	
	private Button		vRegBtn		 = null;
	private EditText 	vMobile		 = null;
	private EditText 	vPassword	 = null;
	private EditText 	vAuthCode	 = null;
	
	private TextView	vGetAuthCode = null;
	private ImageView	vShowPwd     = null;
	
	/**
	 * Hold the last inputs that passed regClick's checks; register reads them, and its success
	 * callback reuses mPassword.
	 */
	private String		mMobile		 = null;
	private String		mPassword	 = null;
	private String		mAuthCode	 = null;
	
	/**
	 * Tracks whether the password is currently shown; each tap on the eye icon flips it.
	 */
	private boolean		mShowPwd	 = false;
	
	/**
	 * Built when the fragment is constructed, so it posts to that thread's looper; the countdown
	 * ticks run there and may touch views.
	 */
	private Handler     mHandler     = new Handler();
	/**
	 * Seconds left in the resend countdown; a value above zero means a countdown is running, which
	 * keeps the get-code label disabled.
	 */
	private int			mSec 		 = 0;
	
	
	/**
	 * Non-null only while the observer is registered with the content resolver.
	 */
	private SmsContentUtil mSmsContent;
	
	
	public static RegisterFragment newInstance() {
		return new RegisterFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_register, container, false);
		
		vRegBtn      = (Button) parentView.findViewById(R.id.regBtn);
		vMobile      = (EditText) parentView.findViewById(R.id.reg_mobile);
		vPassword    = (EditText) parentView.findViewById(R.id.reg_pwd);
		vAuthCode 	 = (EditText) parentView.findViewById(R.id.reg_authcode);
		vGetAuthCode = (TextView) parentView.findViewById(R.id.get_authcode);
		vShowPwd     = (ImageView) parentView.findViewById(R.id.showPwd);
		
		vShowPwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mShowPwd = !mShowPwd;
				if(mShowPwd){
					// Changing the input type can move the cursor, so each branch puts the
					// selection back at the end of the text.
					vPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable = vPassword.getText();
					Selection.setSelection(etable, etable.length());
					vShowPwd.setImageResource(R.drawable.icon_eye_pressed);
				}else{
					vPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable = vPassword.getText();
					Selection.setSelection(etable, etable.length());
					vShowPwd.setImageResource(R.drawable.icon_eye_normal);
				}
			}
		});
		
		vRegBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				regClick();
			}
		});
		
		vGetAuthCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = vMobile.getText().toString();
				
				// The number must be exactly 11 characters here, although the text watcher below
				// enables the label for any non-empty text.
				if(!StringUtil.isEmpty(username) && username.length()==11){
					vGetAuthCode.setEnabled(false);
					mSec = 60;
					// Removing any pending tick first keeps a single countdown chain; otherwise
					// two chains would each decrement mSec every second.
					mHandler.removeCallbacks(mRunnable);
					mHandler.postDelayed(mRunnable, 1000);
					MainManager.instance().getAuthCode(username, "1", new ContentListener<ResultInfo<String>>(){
						private ProgressDialog mProgressDialog = null;
						
						@Override
						public void onSuccess(ResultInfo<String> result) {
							if(mProgressDialog!=null)
								mProgressDialog.dismiss();
							// The reply can arrive after the fragment has been detached, and there
							// is then no activity for the toast or the content resolver.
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
							// Zero makes the next pending tick take the mSec <= 0 branch, which
							// restores the label text and ends the chain.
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
				// IME_NULL is included so that the Enter key on a hardware keyboard also submits.
				if(actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_NULL || actionId==EditorInfo.IME_ACTION_UNSPECIFIED)
					regClick();
				
				// Returning false lets the editor's default action handling run as well.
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
				// The label is enabled only when there is text and no countdown is running; typing
				// during a countdown cannot re-enable it early.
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
		// One observer object is registered once and kept until unregisterContentObserver drops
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
		// The observer is unregistered and pending ticks are removed, so neither runs against this
		// fragment's views after it is destroyed.
		unregisterContentObserver();
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	
	/**
	 * Checks run in order: phone, password presence, password length, then code. The first failure
	 * shows a toast, focuses its field and stops the submit.
	 */
	private void regClick(){
		String account  = vMobile.getText().toString();
		String password = vPassword.getText().toString();
		String authCode    = vAuthCode.getText().toString();
		
		if(StringUtil.isEmpty(account)){
			Toast.makeText(getActivity(), "手机号不能为空", Toast.LENGTH_SHORT).show();
			vMobile.requestFocus();
		}else if(StringUtil.isEmpty(password)){
			Toast.makeText(getActivity(), R.string.null_password, Toast.LENGTH_SHORT).show();
			vPassword.requestFocus();
		}else if(password!=null && (password.trim().length()>16 || password.trim().length()<6)){
			Toast.makeText(getActivity(), R.string.pwd_length, Toast.LENGTH_SHORT).show();
			vPassword.requestFocus();
		}else if(StringUtil.isEmpty(authCode)){
			Toast.makeText(getActivity(), R.string.null_authcode, Toast.LENGTH_SHORT).show();
			vAuthCode.requestFocus();
		}else{
			this.mMobile	= account;
			this.mPassword  = password;
		    this.mAuthCode     = authCode ;
			register();
		}
	}
	
	
	private void register(){
		// The loading dialog is created in onPreExecute and dismissed by whichever callback ends
		// the request.
		UserManager.instance().register(this.mMobile, this.mPassword, mAuthCode, new ContentListener<User>(){
			private ProgressDialog mProgressDialog = null;
			
			@Override
			public void onSuccess(User result) {
				if(mProgressDialog!=null)
					mProgressDialog.dismiss();
				
				// Stores the returned user together with the password typed here, not one taken
				// from the server reply.
				ConfigManager.setUser(result, mPassword, true);
				if(getActivity()!=null)
					getActivity().finish();
			}

			@Override
			public void onError(String code, String msg) {
				if(mProgressDialog!=null)
					mProgressDialog.dismiss();
				
				if(getActivity()!=null)
					Toast.makeText(getActivity(), "注册失败："+msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(getActivity(), "注册申请提交中...");
				mProgressDialog.show();
			}
		});
	}
	
	
	/**
	 * Each tick lowers mSec by one and reposts itself while time remains. Starting from 60, the
	 * first tick shows "59秒后重发", and after the 60th tick mSec reaches 0, so the label reverts and
	 * is re-enabled if the phone field has text.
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
