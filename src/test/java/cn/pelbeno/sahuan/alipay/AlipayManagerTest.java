/*
 * Checks where AlipayManager.callAlipay sends the user once a payment ends. The order code and
 * success URL come from TazuApplication.mHashMap. pay() runs one payment from a bare Activity,
 * checks that the screen is finishing and both map entries are gone, and returns the Intent it
 * started. AlipayBilling.answerNextPaymentPaid makes the next payment come back paid instead of
 * unpaid.
 */
package cn.pelbeno.sahuan.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.ui.OrderDetaiActivity;
import cn.pelbeno.sahuan.ui.UrlActivity;

import com.alipay.billing.AlipayBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** After an Alipay payment the pay screen closes into the order (unpaid) or the success page. */
@RunWith(RobolectricTestRunner.class)
public class AlipayManagerTest {

    private static Intent pay() {
        // Both keys must be in the map before the call; the asserts below show the call removes
        // them.
        TazuApplication.mHashMap.put("orderCode", "O55");
        TazuApplication.mHashMap.put("url", "http://pages.example/paid");
        Activity payScreen = Robolectric.buildActivity(Activity.class).setup().get();
        AlipayManager.callAlipay(payScreen, "活动支付,订单号：O55", "trip", "O55", "10.00", 1, 1, null);
        // The pay screen finishes itself whether or not the payment went through.
        assertTrue(payScreen.isFinishing());
        assertFalse(TazuApplication.mHashMap.containsKey("url"));
        assertFalse(TazuApplication.mHashMap.containsKey("orderCode"));
        // The started Intent is the screen the payment flow closed into, which the two tests tell
        // apart.
        return shadowOf(payScreen).getNextStartedActivity();
    }

    @Test
    public void unpaidOpensTheOrder() {
        Intent next = pay();
        assertEquals(OrderDetaiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("O55", next.getStringExtra("orderCode"));
    }

    @Test
    public void paidOpensTheSuccessPage() {
        AlipayBilling.answerNextPaymentPaid();
        Intent next = pay();
        assertEquals(UrlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://pages.example/paid", next.getStringExtra("url"));
    }
}
