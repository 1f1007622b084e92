/*
 * Collects an account and password and checks them in loginClick. The accepted values are stored
 * in mAccount and mPassword, and login() then picks a UserManager call from mLoginType: 0 logs in
 * and 1 registers. The overloaded login(token, uid, tokenExpire) makes the third-party call for
 * types 2 and 3. Each callback shows a loading dialog in onPreExecute and dismisses it on success
 * or error. On success it saves the user through ConfigManager and finishes the host activity; on
 * error it toasts the message. A separate pair of methods registers and unregisters an SMS content
 * observer bound to the password field.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.UserManager;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.SmsContentUtil;
import cn.pelbeno.sahuan.util.UIUtil;

/**
 * 
 * 登录
 * 
 *
 */
public class LoginFragment extends BaseFragment {

	private EditText vAccount = null;
	private EditText vPassword = null;

	/**
	 * Selects the request: 0 login and 1 register in login(); 2 and 3 are the third-party types of
	 * login(token, uid, tokenExpire). Any other value sends nothing.
	 */
	private int mLoginType = 0;
	
	public static LoginFragment newInstance(){
		return new LoginFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View parentView = inflater.inflate(R.layout.fragment_login, container, false);
		
		Button vLoginBtn = (Button)parentView.findViewById(R.id.loginBtn);
		vAccount = (EditText)parentView.findViewById(R.id.account);
		vPassword = (EditText)parentView.findViewById(R.id.pwd);
		TextView vForgetPwd = (TextView)parentView.findViewById(R.id.forget_pwd);
		TextView vReg = (TextView)parentView.findViewById(R.id.reg_text);
		TextView vNoAccount = (TextView)parentView.findViewById(R.id.no_account_login);
		
		// Prefills the saved account; a null account becomes an empty string before setText.
		String account = ConfigManager.getAccount(getActivity());
		if(account == null){
			account = "";
		}
		vAccount.setText(account);
		
		//登陆按钮监听事件
		vLoginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loginClick();
			}
		});
		
		//密码输入框监听事件
		vPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_ACTION_DONE covers the keyboard's done key and IME_NULL a plain Enter;
				// returning false also leaves the event to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL) {
					loginClick();
				}
				return false;
			}
		});
		
		vAccount.addTextChangedListener(new TextWatcher(){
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
				
			}
			
		});
		
		// Opens password reset on top of this screen, so going back returns to the login form.
		vForgetPwd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
				startActivity(intent);
			}
		});
		
		vReg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The host activity is finished before registration starts, so the login screen is
				// not left beneath it; mobile login below does the same.
				getActivity().finish();
				Intent intent = new Intent(getActivity(), RegActivity.class);
				startActivity(intent);
			}
		});
		
		vNoAccount.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getActivity().finish();
				Intent intent = new Intent(getActivity(), MobileLoginActivity.class);
				startActivity(intent);
			}
		});
		return parentView;
	}
	
	private void loginClick(){
		String account = vAccount.getText().toString();
		String password = vPassword.getText().toString();

		// The checks run in order and stop at the first failure, moving focus to the field that
		// failed.
		if (null == account || "".equals(account.trim())) {
			Toast.makeText(getActivity(), R.string.null_username, Toast.LENGTH_SHORT).show();
			vAccount.requestFocus();
		} else if (null == password || "".equals(password.trim())) {
			Toast.makeText(getActivity(), R.string.null_password, Toast.LENGTH_SHORT).show();
			vPassword.requestFocus();
		} else if (null != password && (password.trim().length() > 16
				|| password.trim().length() < 6)) {
			// Length is measured after trimming and must be 6 to 16 characters. For example, "
			// abc12 " trims to 5 characters and is rejected. The untrimmed text is what gets
			// stored and sent.
			Toast.makeText(getActivity(), R.string.pwd_length, Toast.LENGTH_SHORT)
					.show();
			vPassword.requestFocus();
		} else {
			mAccount = account;
			mPassword = password;
			login();
		}
	}
	
	/**
	 * Created on the first registration and set back to null on unregistration, so a register
	 * after an unregister builds a fresh observer.
	 */
	private SmsContentUtil mSmsContent;
	
	public void registerContentObserver() {
		if (mSmsContent == null) {
			// Bound to vPassword, so this has to run after onCreateView has set that field, and
			// while the fragment is attached so that getActivity is available.
			mSmsContent = new SmsContentUtil(getActivity(),
					new Handler(), vPassword);

			
		}
		getActivity()
				.getContentResolver()
				.registerContentObserver(Uri.parse("content://sms/"), true,
						mSmsContent);
	}

	public void unregisterContentObserver() {
		if (mSmsContent != null) {
			getActivity().getContentResolver().unregisterContentObserver(
					mSmsContent);
			mSmsContent = null;
		}
	}
	
	/**
	 * Maps mLoginType to the provider name passed to associateLogin; for any type other than 2 or
	 * 3 the method returns without a request.
	 */
	private void login(String token, String uid, String tokenExpire) {
		String type = null;
		if (mLoginType == 2) {
			type = "qq";
		} else if (mLoginType == 3) {
			type = "sina";
		}
		if (type != null) {
			UserManager.instance().associateLogin(type, token, uid, tokenExpire,
					new ContentListener<User>() {
						private ProgressDialog mProgressDialog = null;

						@Override
						public void onSuccess(User result) {
							if (this.mProgressDialog != null) {
								this.mProgressDialog.dismiss();
							}

							// mPassword is saved as it stands; this path never sets it, so it
							// holds whatever loginClick last stored, or null.
							ConfigManager.setUser(result, mPassword, true);
							// The null check covers a response that arrives after the fragment has
							// been detached from its activity.
							if (getActivity() != null) {
								getActivity().finish();
							}
						}

						@Override
						public void onError(String code, String msg) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							if (getActivity() != null) {
								Toast.makeText(getActivity(),
										"登录失败：" + msg, Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil.getLoadingDialog(
									getActivity(), "登录中...");
							mProgressDialog.show();
						}
					});
		}
	}
	
	/**
	 * Written by loginClick only after validation, and read by login() and the success callbacks.
	 */
	private String mAccount = null;
	private String mPassword = null;
	
	private void login() {
		if (mLoginType == 0) {
			UserManager.instance().login(mAccount, mPassword,
					new ContentListener<User>() {
						private ProgressDialog mProgressDialog = null;

						@Override
						public void onSuccess(User result) {
							if (this.mProgressDialog != null) {
								this.mProgressDialog.dismiss();
							}
							if (result != null) {
								// The typed account is set on the returned user before it is
								// passed to ConfigManager.setUser; a null result skips this step
								// but is still passed on.
								result.setAccount(mAccount);
							}
							ConfigManager.setUser(result, mPassword, true);
							if (getActivity() != null) {
								getActivity().finish();
							}
						}

						@Override
						public void onError(String code, String msg) {
							if (this.mProgressDialog != null) {
								this.mProgressDialog.dismiss();
							}
							if (getActivity() != null) {
								Toast.makeText(getActivity(),
										"登录失败：" + msg, Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil.getLoadingDialog(
									getActivity(), "登录中...");
							mProgressDialog.show();
						}
					});
		} else if (mLoginType == 1) {
			// Registration passes null as the second argument and saves and finishes in the same
			// way as login.
			UserManager.instance().register(mAccount, null, mPassword,
					new ContentListener<User>() {
						private ProgressDialog mProgressDialog = null;

						@Override
						public void onSuccess(User result) {

							if (this.mProgressDialog != null) {
								this.mProgressDialog.dismiss();
							}

							ConfigManager.setUser(result, mPassword, true);
							if (getActivity() != null) {
								getActivity().finish();
							}
						}

						@Override
						public void onError(String code, String msg) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							if (getActivity() != null) {
								Toast.makeText(getActivity(),
										"登录失败：" + msg, Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil.getLoadingDialog(
									getActivity(), "登录中...");
							mProgressDialog.show();
						}
					});
		}
	}
	
	/**
	 * Receives the results that LoginActivity forwards and only hands them to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
