/*
 * Runs one Alipay payment synchronously and then opens a single result screen. It uses the url and
 * order code that earlier screens left in the shared map. The screen that opens gets either the
 * order code or the url as an extra, and the paying activity is finished.
 */
package cn.pelbeno.sahuan.alipay;

import android.app.Activity;
import android.content.Intent;

import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.ui.OrderDetaiActivity;
import cn.pelbeno.sahuan.ui.OrderDoneActivity;
import cn.pelbeno.sahuan.ui.UrlActivity;
import cn.yohoutils.StringUtil;

import com.alipay.billing.AlipayBilling;

/**
 * Pays an order with Alipay, then opens what the WeChat result page (WXPayEntryActivity) opens:
 * paid → the pay-success url saved under "url", or OrderDoneActivity without one; not paid →
 * OrderDetaiActivity. The "url" and "orderCode" saved in TazuApplication.mHashMap are used up.
 */
public class AlipayManager {

	/**
	 * The callers always pass 1, 1 and null as the last three arguments; nothing here reads
	 * them.
	 */
	public static void callAlipay(Activity activity, String subject, String body, String orderId,
			String amount, int a, int b, Object c) {
		boolean paid = AlipayBilling.pay(orderId, subject, body, amount);

		// remove, not get: both keys are cleared whatever the outcome, so a later payment can't
		// pick up this order's url or code.
		String url = (String) TazuApplication.mHashMap.remove("url");
		String orderCode = (String) TazuApplication.mHashMap.remove("orderCode");
		// Without a saved code the Alipay order id is used, e.g. orderId "A123" with no map entry
		// opens the detail or done screen for "A123".
		if (orderCode == null) {
			orderCode = orderId;
		}
		Intent intent = new Intent();
		if (!paid) {
			intent.setClass(activity, OrderDetaiActivity.class);
			intent.putExtra("orderCode", orderCode);
		} else if (StringUtil.isEmpty(url)) {
			intent.setClass(activity, OrderDoneActivity.class);
			intent.putExtra("orderCode", orderCode);
		} else {
			intent.setClass(activity, UrlActivity.class);
			intent.putExtra("url", url);
		}
		activity.startActivity(intent);
		// Finishing the paying activity keeps the back button from returning to it once the result
		// screen is shown.
		activity.finish();
	}
}
