/*
 * Hosts ResetPasswordFragment inside the container of the activity_login layout and sends the back
 * button to LoginActivity.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import cn.pelbeno.sahuan.R;

public class ResetPasswordActivity extends BaseActivity {
	
	private ImageButton vBack = null;
	

	public ResetPasswordActivity(){
		super(R.layout.activity_login, false, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores the one already added, and replacing it here would discard it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, ResetPasswordFragment.newInstance())
					.commit();
		}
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
		vBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back opens LoginActivity and finishes this activity instead of simply popping
				// it.
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
}
