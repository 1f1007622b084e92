/*
 * Confirmation screen shown after publishing. init parses the "json" intent extra, shows its
 * title, and starts a background load of the share image, whose local path lands in mPath. The two
 * share buttons read share_url, share_title and share_desc from the same JSON and pass them,
 * together with mPath, to ShareUtil for the two share targets. If the extra is missing or not
 * valid JSON, mJson stays null and both share buttons do nothing.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.ShareUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishSuccessActivity extends BaseActivity {
	
	private ImageButton vBack = null;
	
	private TextView vShareDesc = null;
	private TextView vShare2WX = null;
	private TextView vShare2PY = null;
	
	/**
	 * Parsed publish result; it is null until the extra parses, and every share handler checks it
	 * before use.
	 */
	private JSONObject mJson = null;
	
	private boolean mIsImageLoading = false;
	
	private String mPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public PublishSuccessActivity() {
		super(R.layout.activity_publishsuccess);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton)findView(R.id.back);
		vShareDesc = (TextView)findView(R.id.share_desc);
		vShare2WX = (TextView)findView(R.id.share_weixin);
		vShare2PY = (TextView)findView(R.id.share_pyquan);
	}

	@Override
	protected void init() {
		
		Intent intent = getIntent();
		if (intent != null) {
			if(intent.hasExtra("json")){
				String json = intent.getStringExtra("json");
				// On a parse error mJson stays null, and the image load and title steps below are
				// skipped.
				try {
					mJson = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (mJson != null) {
					// optString gives an empty string when the key is absent, so the load is still
					// started.
					String shareImg = mJson.optString("share_img");
					if (!mIsImageLoading) {
						new DownLoadImage().execute(new String[]{shareImg});
					}
					String title = mJson.optString("title");
					vShareDesc.setText(title);
				}
			}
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
		
		vShare2WX.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mJson != null) {
					ShareUtil shareUtil = new ShareUtil(getApplicationContext());
					String url = mJson.optString("share_url");
					String title = mJson.optString("share_title");
					String desc = mJson.optString("share_desc");
					shareUtil.shareToWeixin(getApplicationContext(), url, title, desc, mPath);
				}
			}
		});
		
		vShare2PY.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mJson != null) {
					ShareUtil shareUtil = new ShareUtil(getApplicationContext());
					String url = mJson.optString("share_url");
					String title = mJson.optString("share_title");
					String desc = mJson.optString("share_desc");
					shareUtil.shareToPyquan(getApplicationContext(), url, title, desc, mPath);
				}
			}
		});
	}
	
	/*异步下载图片*/
	class DownLoadImage extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			mIsImageLoading = true;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Blocks this background thread until the loader returns a local file path for the
			// image; the share handlers read this path, so any share started before it finishes
			// passes null.
			mPath = SelvetraImageLoader.getInstance().loadImageForPathSync(params[0]);
			mIsImageLoading = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mIsImageLoading = false;
			
		}
	}

}
