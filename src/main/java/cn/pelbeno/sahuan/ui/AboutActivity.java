/*
 * Shows the app's version name and build code and closes on the back button. init and setListeners
 * use the fields found in findViews, so findViews must run before them.
 */
package cn.pelbeno.sahuan.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.yohoutils.Model.VersionBaseInfo;
import cn.yohoutils.SystemUtil;

public class AboutActivity extends BaseActivity {
	private TextView vVersion = null;
	private ImageButton vBack = null;

	public AboutActivity() {
		super(R.layout.activity_about);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vVersion = (TextView) findViewById(R.id.version_text);
		vBack = (ImageButton) findViewById(R.id.back);
	}

	@Override
	protected void init() {
		VersionBaseInfo info=SystemUtil.getAppVerInfo(getApplicationContext());
		// When no version info comes back, the text view keeps whatever the layout gives it.
		if(info != null){
			// A version name of 1.2 with code 5 shows as "版本 1.2(Build:5)".
			vVersion.setText("版本 "+info.mVerName+"(Build:"+info.mVerCode+")");
		}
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
}
