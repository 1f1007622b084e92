/*
 * Displays the page passed in the "url" extra in a WebView and keeps the header title in step with
 * the page title. init configures the WebView and registers a WebAppInterface under the JavaScript
 * name "SahuanJs", whose callback loads a URL given by the page into the same WebView. It also
 * installs TazuWebViewClient and the title-syncing chrome client. Closing through finish deletes
 * the WebView cache databases before the activity ends.
 */
package cn.pelbeno.sahuan.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.util.NetworkManager;
import cn.pelbeno.sahuan.util.TazuWebViewClient;
import cn.pelbeno.sahuan.util.WebAppInterface;
import cn.yohoutils.StringUtil;

@SuppressLint("JavascriptInterface")
public class UrlActivity extends BaseActivity {

    private ImageButton vBack = null;
    private TextView vTitle = null;
    private WebView vWebView = null;
    private  WebAppInterface mWebAppInterface = null;		//可以跳转的

    public UrlActivity() {
		super(R.layout.activity_url);
	}

	//======================  Override Lifecycle Method[Begin]==================================
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}

    @Override
    protected void findViews() {
        vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
		vWebView = (WebView) findViewById(R.id.webview);

	}

    @JavascriptInterface
    @Override
    protected void init() {

		WebSettings webSetting = vWebView.getSettings();

        //设置自适应屏幕，两者合用
        webSetting.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);

        webSetting.setJavaScriptEnabled(true); //设置支持javascript脚本
        // When NetworkManager reports data as up, pages load with the default cache rules.
        // Offline, LOAD_CACHE_ELSE_NETWORK serves any cached copy even if it is stale.
        if (NetworkManager.instance().isDataUp()) {
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        }else
        {
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        webSetting.setAllowFileAccess(true);
		webSetting.setBuiltInZoomControls(true);  //设置有控制按钮
		// mWebChromeClient is a field initialiser, so it already exists by the time init runs.
		vWebView.setWebChromeClient(mWebChromeClient);
		mWebAppInterface = new WebAppInterface(this);
		mWebAppInterface.setCallBack(new WebAppInterface.WebCallBack() {
			@Override
			public void webCallBack(String jsUrl) {
				// Loads whatever URL the page passed in, replacing the current page in this
				// WebView.
				vWebView.loadUrl(jsUrl);
			}
		});
		vWebView.addJavascriptInterface(mWebAppInterface, "SahuanJs");
		vWebView.setWebViewClient(new TazuWebViewClient(getApplicationContext()));// 当需要从一个网页跳转到另一个网页时，我们希望目标网页仍然在当前WebView中显示

		Intent intent = getIntent();

		// Without a "url" extra nothing is loaded and the WebView stays empty.
		if (intent != null && intent.hasExtra("url")) {
			String url = intent.getStringExtra("url");

			vWebView.loadUrl(url);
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
	@Override
	protected void onPause() {
		// Reloads the current page every time the activity pauses, before the superclass pause
		// runs.
		vWebView.reload();
		super.onPause();
	}

	/**
	 * 关闭页面前，清理 WebView 的缓存数据库
	 */
	@Override
	public void finish() {
		// The cache is cleared only on exits that go through finish. deleteDatabase's result is
		// ignored, so a database that does not exist causes no error.
		clearWebCache();
		super.finish();
	}

	private void clearWebCache() {
		this.deleteDatabase("webview.db");
		this.deleteDatabase("webviewCache.db");
	}

	WebChromeClient mWebChromeClient = new WebChromeClient() {
		/**
		 * Title 可能会变动，同步一下最新的 Title
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (StringUtil.isEmpty(title)) {
				// A title that StringUtil reports as empty is replaced with the fallback "详情", so
				// the header always gets non-empty text.
				title = "详情";
			}
			vTitle.setText(title);
		}
	};

}
