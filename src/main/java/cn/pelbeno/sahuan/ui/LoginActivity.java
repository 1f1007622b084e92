/*
 * Hosts LoginFragment in R.id.container and offers a back button that finishes the screen. The
 * fragment is created and committed only when savedInstanceState is null, because on recreation
 * the fragment manager restores the existing one.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import cn.pelbeno.sahuan.R;

/**
 * 
 * 登录页面，承载登录Fragment。
 *
 */
public class LoginActivity extends BaseActivity {

	private ImageButton vBack = null;

	private Fragment mLoginFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			mLoginFragment = LoginFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, mLoginFragment).commit();
		}
	}

	public LoginActivity() {
		super(R.layout.activity_login, false, false);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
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

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded only when this instance created the fragment. After recreation mLoginFragment
		// stays null and nothing is forwarded.
		if (mLoginFragment != null) {
			mLoginFragment.onActivityResult(requestCode, resultCode, data);
		}
		// The base class handling runs whether or not the result was forwarded to the fragment.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
