/*
 * Bridge object that a WebView exposes to page JavaScript. Its @JavascriptInterface methods let
 * scripts open the login and pay screens, start shares, show toasts, read the current user or the
 * user agent, and forward named requests to MainManager. Results go back through postCallBack,
 * which posts to the Handler made in the constructor and hands the WebCallBack a
 * "javascript:name(args)" string for the host to run. A reply is sent only when setCallBack has
 * registered a listener and the script passed a non-empty callback name.
 */
package cn.pelbeno.sahuan.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.ui.LoginActivity;
import cn.pelbeno.sahuan.ui.PayActivity;
import cn.yohoutils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebAppInterface {
	

	

    /**
     * Used both to build intents and to start activities, so it must be able to launch activities.
     */
    private Context mContext;
	private WebCallBack mWebCallBack;
	private Handler mHandler = null;

    /** Instantiate the interface and set the context */
    public WebAppInterface(Context context) {
        mContext = context;
        // The no-argument Handler binds to the Looper of the constructing thread, so that thread
        // must have one. Bridge calls arrive on a WebView background thread, and posting moves
        // replies back to that Looper.
        mHandler = new Handler();
    }

    public void setCallBack(WebCallBack callback)
    {
    	this.mWebCallBack = callback;
    }

    //登录
    @JavascriptInterface
    public void gotoLogin() {
    	Intent intent = new Intent(mContext, LoginActivity.class);		
    	mContext.startActivity(intent);
    }
    
    
    
    @JavascriptInterface
    public void getUserInfo(final String callback) {
    	// A signed-in user is sent as a JSON object with uid, name, avatar and mobile. A
    	// signed-out user still gets a call, with an empty argument list such as
    	// "javascript:cb()".
    	User user= ConfigManager.getUser();
    	if(user!=null)
    	{
    		Map<String, String> map = new HashMap<String, String>();  
            map.put("uid", user.getId());  
            map.put("name", user.getNickname()); 
            map.put("avatar", user.getAvatar());
            map.put("mobile", user.getMobile());
            JSONObject jo = new JSONObject(map);  
			if (mWebCallBack != null && !StringUtil.isEmpty(callback)) {
			    postCallBack(callback, jo.toString());
			}
    	}else
    	{
    		
    		if (mWebCallBack != null && !StringUtil.isEmpty(callback)) {
			    postCallBack(callback, "");
			}
    		
    	}
    	
    }
    
    //toast
      @JavascriptInterface  
      public void showToast(String toast) {  
    	  if (!StringUtil.isEmpty(toast)) {
    		  UIUtil.showShortMessage(toast);
    	  }
      }  
      //获取UA
      @JavascriptInterface  
      public void getUserAgent(final String callback) {  
          String json = TazuPublicFunction.getUserAgentJson(mContext);
          if (mWebCallBack != null && !StringUtil.isEmpty(callback)) {
			    postCallBack(callback, json);
		  } 
      } 
      
      //支付的跳转
      @JavascriptInterface
      public void goPay(String orderCode) {
    	  if (!StringUtil.isEmpty(orderCode)) {
    		  Intent intent = new Intent(mContext, PayActivity.class);
    		  // The order code is passed with a fixed "from" value of 4. An empty code opens
    		  // nothing.
    		  intent.putExtra("from", 4);
    		  intent.putExtra("orderCode", orderCode);
    		  mContext.startActivity(intent);
    	  }
      }
      
      
      //分享
      @JavascriptInterface
      public void ShareTypeWeixiTimeline(String shareTitle,String shareDesc,String shareUrl) {
        	 // Each share creates a new ShareUtil and passes the script's arguments in url, title,
        	 // description order, with null as the last argument.
        	 ShareUtil shareUtil = new ShareUtil(mContext);  
        	 shareUtil.shareToPyquan(mContext, shareUrl, shareTitle, shareDesc, null);
      }  
      
      
      @JavascriptInterface
      public void ShareTypeWeixiSession(String shareTitle,String shareDesc,String shareUrl) {
    	  ShareUtil shareUtil = new ShareUtil(mContext);  
    	  shareUtil.shareToWeixin(mContext, shareUrl, shareTitle, shareDesc, null);
      }      
      
    
      
      
      /**
       * json is inserted as raw argument text, so it must already be a valid JavaScript
       * expression: callback "cb" with {"a":1} gives "javascript:cb({"a":1})".
       */
      private void postCallBack(final String callback,final String json)
      {
    	  mHandler.post(new Runnable() {
				@Override
				public void run() {
					// mWebCallBack is read when the posted task runs, not when it was posted.
					mWebCallBack.webCallBack("javascript:" + callback + "(" +json+ ")");
				}
			});
      }
      
      /**
     * 接口定义
     */
    public interface WebCallBack {
        public void webCallBack(String jsScript);
    }


    @JavascriptInterface
    public void request(String methodName) {
    	// The one- and two-argument overloads pass null for the missing parameters. With no
    	// callback name, the request still runs but no reply is sent.
    	this.request(methodName, null,null);
    }
    
    @JavascriptInterface
    public void request(String methodName, String parmars) {
    	this.request(methodName, parmars,null);
    }
    
    @JavascriptInterface
    public void request(String methodName, String parmars,final String callback) {
		// Success passes MainManager's result text straight through as the callback argument.
		// onPreExecute does nothing.
		MainManager.instance().request(methodName, parmars, new ContentListener<String>() {
			@Override
			public void onSuccess(String result) {
				if (mWebCallBack != null && !StringUtil.isEmpty(callback)) {
					postCallBack(callback, result);
				}
			}

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onError(String code, String msg) {
				// Errors are wrapped as an object: onError("500", "timeout") gives
				// cb({"code":"500","message":"timeout"}), though the key order is not guaranteed.
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("code", code);
				data.put("message", msg);
				JSONObject jo = new JSONObject(data);
				if (mWebCallBack != null && !StringUtil.isEmpty(callback)) {
					postCallBack(callback, jo.toString());
				}
			}
		});
    }
    
    
}
