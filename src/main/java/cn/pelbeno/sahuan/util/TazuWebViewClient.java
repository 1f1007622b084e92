/*
 * Intercepts link navigation in the WebView. The URL, with every '#' removed, goes to
 * MainManager.qrInfo, and the JSON result is parsed into a BannerInfo that chooses a target. A
 * target whose class name contains "UrlActivity" loads the banner value in the same WebView; other
 * targets are started. Unmapped or unparseable results are stored under BARCODE_RESULT in the
 * shared map and shown by BarCodeResultActivity.
 */
package cn.pelbeno.sahuan.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.BannerInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.ui.BarCodeResultActivity;
import cn.yohoutils.StringUtil;

import org.json.JSONObject;

public class TazuWebViewClient extends WebViewClient {
	private Context mContext;

	public TazuWebViewClient(Context context) {
		mContext = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		if (url != null) {
			url = url.replaceAll("#", "");

			if (!StringUtil.isEmpty(url)) {
				getQRInfo(webView, url);
			}
		}
		// Returning true keeps the WebView from loading any link itself; null URLs, or URLs left
		// empty after stripping, are dropped.
		return true;
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
	}

	private void getQRInfo(final WebView webView, String content) {
		MainManager.instance().qrInfo(content, new ContentListener<String>() {
			@Override
			public void onSuccess(String result) {
				qrCodeGoto(webView, result);
			}

			@Override
			public void onError(String code, String msg) {
				// Lookup failures appear as a toast of the code and message.
				Toast.makeText(mContext, code + ":" + msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPreExecute() {

			}
		});
	}

	private void qrCodeGoto(WebView webView, String qrStr) {
		try {
			BannerInfo bannerInfo = new BannerInfo(new JSONObject(qrStr));
			Intent intent = TazuPublicFunction.getIntentByPushInfo(mContext, bannerInfo.getBannerType(),
					bannerInfo.getBannerValue());
			
			// A null intent means the banner type has no mapping. The raw text is stored first so
			// the result screen can read it, and NEW_TASK allows the start from a non-Activity
			// context.
			if (intent == null) {
				TazuApplication.mHashMap.put(BarCodeResultActivity.BARCODE_RESULT, qrStr);
				intent = new Intent(mContext, BarCodeResultActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			ComponentName className = intent.getComponent();
			// The choice is made by class name, so URL targets stay inside this WebView.
			if (className.getClassName().contains("UrlActivity")) {
				webView.loadUrl(bannerInfo.getBannerValue());
			} else {
				mContext.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			TazuApplication.mHashMap.put(BarCodeResultActivity.BARCODE_RESULT, qrStr);
			Intent intent = new Intent(mContext, BarCodeResultActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}
}
