/*
 * Drives a phone-number login screen: the user enters an 11-digit mobile number, requests an SMS
 * verification code, then submits the number and code to log in. Requesting a code starts a
 * 60-second countdown on mHandler that keeps the request control disabled. Both the number field's
 * watcher and the end of the countdown re-enable it only when the number is non-empty and mSec has
 * run out. A successful code request registers an SMS content observer that is handed the code
 * field, and onDestroy unregisters that observer and cancels the countdown.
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class MobileLoginFragment extends BaseFragment {

	private Button vLoginBtn = null;
	private EditText vMobile = null;
	private EditText vAuthCode = null;
	private TextView vGetAuthCode = null;
	private String mMobile = null;
	private String mAuthCode = null;
	private Handler mHandler = new Handler();
	/**
	 * Seconds left in the resend countdown. A positive value means counting is under way; 0 or
	 * below means a new code may be requested.
	 */
	private int mSec = 0;
	private SmsContentUtil mSmsContent;

	public static MobileLoginFragment newInstance() {
		return new MobileLoginFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_mobilelogin, container, false);
		vLoginBtn = (Button) parentView.findViewById(R.id.loginBtn);
		vMobile = (EditText) parentView.findViewById(R.id.reg_mobile);
		vAuthCode = (EditText) parentView.findViewById(R.id.login_authcode);
		vGetAuthCode = (TextView) parentView.findViewById(R.id.get_authcode);

		vLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				regClick();
			}
		});

		vGetAuthCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mobile = vMobile.getText().toString();
				// Only a length of exactly 11 is accepted. Shorter or longer input gets a toast,
				// and no request or countdown starts.
				if (!StringUtil.isEmpty(mobile) && mobile.length() == 11) {
					vGetAuthCode.setEnabled(false);
					mSec = 60;
					// Removing any pending tick before posting keeps a single countdown chain, so
					// a repeated request cannot make the label drop two seconds per tick.
					mHandler.removeCallbacks(mRunnable);
					mHandler.postDelayed(mRunnable, 1000);
					MainManager.instance().getAuthCode(mobile, "3", new ContentListener<ResultInfo<String>>() {

						private ProgressDialog mProgressDialog = null;

						@Override
						public void onSuccess(ResultInfo<String> result) {
							// The dialog exists only if onPreExecute ran. The activity check that
							// follows skips UI work when the fragment detached while the request
							// was pending.
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							if (getActivity() == null) {
								return;
							}
							registerContentObserver();
							Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(String code, String msg) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							if (getActivity() == null) {
								return;
							}
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

							String mobile = vMobile.getText().toString();
							// Zeroing mSec makes the next tick of the still-posted runnable drop
							// it to -1. That tick ends the countdown and restores the label
							// instead of reposting.
							mSec = 0;
							if (!StringUtil.isEmpty(mobile)) {
								vGetAuthCode.setEnabled(true);
							} else {
								vGetAuthCode.setEnabled(false);
							}
						}

						@Override
						public void onPreExecute() {
							mProgressDialog = UIUtil.getLoadingDialog(getActivity(), "请求提交中...");
							mProgressDialog.show();
						}
					});
				} else {
					Toast.makeText(getActivity(), "输入正确的手机号", Toast.LENGTH_SHORT).show();
				}

			}
		});

		vAuthCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL covers Enter from a hardware keyboard as well as the soft keyboard's
				// Done action. Returning false leaves the event unconsumed, so default handling
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					regClick();
				}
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
				String text = s.toString();
				// The enabled state depends on both the text and mSec, so typing during a
				// countdown cannot reactivate the request control early.
				if (!StringUtil.isEmpty(text) && mSec <= 0) {
					vGetAuthCode.setEnabled(true);
				} else {
					vGetAuthCode.setEnabled(false);
				}
			}

		});

		return parentView;
	}

	public void registerContentObserver() {
		// A single observer is registered once and kept across successful requests. Only
		// unregisterContentObserver drops it, and a later call then builds and registers a new one.
		if (mSmsContent == null) {
			mSmsContent = new SmsContentUtil(getActivity(), new Handler(), vAuthCode);
			// Passing true also notifies the observer of changes under child URIs of the sms URI,
			// not only the root.
			getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, mSmsContent);
		}
	}

	public void unregisterContentObserver() {
		if (mSmsContent != null) {
			getActivity().getContentResolver().unregisterContentObserver(mSmsContent);
			mSmsContent = null;
		}
	}

	@Override
	public void onDestroy() {
		unregisterContentObserver();
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	/**
	 * Each run is one tick, posted with a one-second delay. It decrements mSec and reposts itself
	 * while time remains. Starting from 60, the label shows 59 after the first second, and the
	 * chain stops on the sixtieth tick when mSec reaches 0.
	 */
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			mSec--;
			if (mSec <= 0) {
				vGetAuthCode.setText("获取验证码");
				String mobile = vMobile.getText().toString();
				if (!StringUtil.isEmpty(mobile)) {
					vGetAuthCode.setEnabled(true);
				} else {
					vGetAuthCode.setEnabled(false);
				}
			} else {
				vGetAuthCode.setText(mSec + "秒后重发");
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Shared by the login button and the code field's Done action. It checks the number first and
	 * then the code, focusing the first empty field. It stores both values in mMobile and
	 * mAuthCode, which register() and its callback read.
	 */
	private void regClick() {
		String account = vMobile.getText().toString();
		String authCode = vAuthCode.getText().toString();
		if (StringUtil.isEmpty(account)) {
			Toast.makeText(getActivity(), "手机号不能为空", Toast.LENGTH_SHORT).show();
			vMobile.requestFocus();
		} else if (StringUtil.isEmpty(authCode)) {
			Toast.makeText(getActivity(), R.string.null_authcode, Toast.LENGTH_SHORT).show();
			vAuthCode.requestFocus();
		} else {
			mMobile = account;
			mAuthCode = authCode;
			register();
		}
	}

	private void register() {
		// 提交到服务器注册
		UserManager.instance().register(mMobile, null, mAuthCode, new ContentListener<User>() {

			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(getActivity(), "登录中...");
				mProgressDialog.show();
			}

			@Override
			public void onSuccess(User result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				// The user is saved together with the code that regClick stored before the
				// request.
				ConfigManager.setUser(result, mAuthCode, true);
				// Saving happens even if the fragment has detached; only finishing the host
				// activity needs it attached.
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
					Toast.makeText(getActivity(), "登录失败：" + msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
