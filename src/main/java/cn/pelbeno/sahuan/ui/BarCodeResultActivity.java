/*
 * Shows the text of a scanned barcode in a selectable text view and closes on the back button. The
 * text is taken from TazuApplication.mHashMap under BARCODE_RESULT and removed once read.
 */
package cn.pelbeno.sahuan.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;

public class BarCodeResultActivity extends BaseActivity {
	/**
	 * The key shared with the screen that stores the result; it is not final, so assigning it
	 * elsewhere would change the key read here.
	 */
	public static String BARCODE_RESULT = "barcodeResult";
	private ImageButton vBack = null;
	private TextView vText = null;

	public BarCodeResultActivity() {
		super(R.layout.activity_barcode_result);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vText = (TextView) findViewById(R.id.barcode_result);
	}

	@Override
	protected void init() {
		// Selectable text lets the result be copied.
		vText.setTextIsSelectable(true);
		// Without the key, the text view keeps its layout text.
		if (TazuApplication.mHashMap.containsKey(BARCODE_RESULT)) {
			String content = (String) TazuApplication.mHashMap
					.get(BARCODE_RESULT);
			vText.setText(content);
			TazuApplication.mHashMap.remove(BARCODE_RESULT);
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
