/*
 * Shows MobileLoginFragment inside R.id.container. The back button returns to LoginActivity and
 * finishes this screen.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import cn.pelbeno.sahuan.R;

public class MobileLoginActivity extends BaseActivity {

	private ImageButton vBack = null;

	public MobileLoginActivity() {
		super(R.layout.activity_login, false, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored state means the fragment manager has already put the fragment back; replacing
		// it again would create a second instance.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, MobileLoginFragment.newInstance())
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
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
				// Finishing keeps this screen from staying under the new LoginActivity.
				finish();
			}
		});

	}

}
