/*
 * Hosts RegisterFragment inside R.id.container using the login layout; the back button opens
 * LoginActivity and closes this screen.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import cn.pelbeno.sahuan.R;

public class RegActivity extends BaseActivity {

	private ImageButton vBack=null;

	public RegActivity() {
		super(R.layout.activity_login, false, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on first creation, since after recreation the fragment
		// manager restores it and a second replace would be redundant.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, RegisterFragment.newInstance())
					.commit();
		}
	}

	@Override
	protected void findViews() {
		vBack=(ImageButton)findViewById(R.id.back);
	}

	@Override
	protected void init() {
		
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

 
}
