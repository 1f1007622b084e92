/*
 * Receives the WeChat SDK's payment callback and routes the user onward. It creates the shared API
 * object in TazuApplication if it is missing, then passes the launching intent to the SDK, which
 * calls onResp. A failed payment opens the order detail page. A successful one opens the
 * order-done page, or a stored URL if one was saved. The order code and URL come from
 * TazuApplication.mHashMap and are removed once read.
 */
package cn.pelbeno.sahuan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.ui.OrderDetaiActivity;
import cn.pelbeno.sahuan.ui.OrderDoneActivity;
import cn.pelbeno.sahuan.ui.UrlActivity;
import cn.yohoutils.StringUtil;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付回调界面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_pay_result);
        // Created here only if no API object exists yet, so handleIntent below always has one; it
        // is kept for later onNewIntent calls.
        if (TazuApplication.mWXApi == null) {
            TazuApplication.mWXApi = WXAPIFactory.createWXAPI(this.getApplicationContext(),
                    "YOUR_WX_APP_ID", false);
            TazuApplication.mWXApi.registerApp("YOUR_WX_APP_ID");
        }
        TazuApplication.mWXApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Store the new intent so getIntent returns the latest one, then let the SDK dispatch it
        // again.
        setIntent(intent);
        TazuApplication.mWXApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // 5: 支付结果
        if (resp.getType() == 5) {
            // Stays null only for ERR_OK; any other code sets a message, and a non-null value
            // selects the failure branch below.
            String errString = null;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    errString = "验证错误";
                    break;
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                    errString = "启动失败";
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    errString = "取消付款";
                    break;
                default:
                    errString = "未知错误";
            }
            String url = null;
            // Each key is removed after reading so a later callback cannot reuse it; a missing key
            // leaves the value null.
            if (TazuApplication.mHashMap.containsKey("url")) {
                url = (String) TazuApplication.mHashMap.get("url");
                TazuApplication.mHashMap.remove("url");
            }
            String orderCode = null;
            if (TazuApplication.mHashMap.containsKey("orderCode")) {
                orderCode = (String) TazuApplication.mHashMap.get("orderCode");
                TazuApplication.mHashMap.remove("orderCode");
            }
            if (errString != null) {
                // 支付未成功，跳转订单详情
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), OrderDetaiActivity.class);
                // orderCode may be null here if nothing was stored before payment.
                intent.putExtra("orderCode", orderCode);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
            } else {
                // 支付成功
                Intent intent = new Intent();
                // url为空时跳转订单完成页，否则打开url
                if (StringUtil.isEmpty(url)) {
                    intent.setClass(getApplicationContext(), OrderDoneActivity.class);
                    intent.putExtra("orderCode", orderCode);
                } else {
                    // A non-empty saved URL takes priority over the order-done page on success.
                    intent.setClass(getApplicationContext(), UrlActivity.class);
                    intent.putExtra("url", url);
                }
                startActivity(intent);
                finish();
            }
        }
    }

}
