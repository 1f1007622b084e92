/*
 * Drives ordering and payment end to end under Robolectric: the order form on an activity's detail
 * screen, the pay screen and coupon choice, the order list and detail, reviews, captain bookings
 * and trip requests. Each test starts a fresh SahuanServer and creates orders either through the
 * screens or directly in State with order, then checks OrderApi.Order fields. The helper next
 * waits until the app has started a screen and opens it, so each step follows the chain of screens
 * the app launches. Payment outcomes come from the billing library's test hook and from
 * OrderApi.paid, which marks an order paid on the server.
 */
package cn.pelbeno.sahuan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alipay.billing.AlipayBilling;

import cn.pelbeno.sahuan.AppDriver;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.ui.BindingMobileActivity;
import cn.pelbeno.sahuan.ui.CityListActivity;
import cn.pelbeno.sahuan.ui.CommentActivity;
import cn.pelbeno.sahuan.ui.ConsultActivity;
import cn.pelbeno.sahuan.ui.MessageListActivity;
import cn.pelbeno.sahuan.ui.OrderCommitActivity;
import cn.pelbeno.sahuan.ui.OrderListActivity;
import cn.pelbeno.sahuan.ui.PayTravelActivity;
import cn.pelbeno.sahuan.ui.TravelPublishActivity;
import cn.pelbeno.sahuan.ui.UserPageActivity;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import cn.pelbeno.sahuan.ui.OrderDetaiActivity;
import cn.pelbeno.sahuan.ui.OrderDoneActivity;
import cn.pelbeno.sahuan.ui.PayActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import sahuan.server.ApiError;
import sahuan.server.OrderApi;
import sahuan.server.SahuanServer;
import sahuan.server.State;

/** Orders and payment: sign up and order, pay, my orders, review, book a captain, ask a captain. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    private static final String LIN = "13800000004";

    private SahuanServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- helpers ----

    private State s() {
        // The live server state, read again on every call.
        return server.state();
    }

    private State.Activity activity(String name) {
        // Finds an activity by its seeded name; the first match wins, and an unknown name fails
        // the test with that name.
        for (State.Activity a : s().activities.values()) {
            if (a.name.equals(name)) return a;
        }
        throw new AssertionError(name);
    }

    /** The screen the app starts next, once it has started one. */
    private static Activity next() throws Exception {
        // Screens often start only after a server answer, hence the wait of up to 10 s before
        // openNext takes the started intent.
        assertTrue("no next screen", AppDriver.waitFor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        return AppDriver.openNext();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitText(Activity a, int id, String expected) throws Exception {
        // The wait's result is ignored; the assert after it reports the actual text if the wait
        // timed out.
        AppDriver.waitFor(() -> expected.equals(text(a, id)), 10000);
        assertEquals(expected, text(a, id));
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** The activity's detail screen, opened as the app opens it, with its sign-up pressed. */
    private OrderCommitActivity signUp(String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelDetailActivity.class);
        // The detail screen gets the activity id under "travelID", as the app passes it.
        intent.putExtra("travelID", activity(name).id);
        Activity detail = AppDriver.open(intent);
        // The filled-in name shows the detail has loaded, so sign-up works on real data.
        AppDriver.waitFor(() -> text(detail, R.id.travel_name).length() > 0, 10000);
        detail.findViewById(R.id.signUp).performClick();
        return (OrderCommitActivity) next();
    }

    /** Picks the first period, then the people count, and waits for the price. */
    private static void choose(OrderCommitActivity commit, int people, String price) throws Exception {
        RadioGroup periods = (RadioGroup) commit.findViewById(R.id.travelPeriods_layout);
        // Every change asks the server for a new price, so each is followed by settle; the count
        // starts at 1, so people − 1 taps are needed.
        periods.check(periods.getChildAt(0).getId());
        AppDriver.settle();
        for (int i = 1; i < people; i++) {
            commit.findViewById(R.id.person_add).performClick();
            AppDriver.settle();
        }
        // An empty price, as the camping test passes, waits for a form that has not priced yet.
        waitText(commit, R.id.order_amount, price);
    }

    private static Dialog confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_ok).performClick();
        return d;
    }

    private OrderApi.Order onlyOrder() {
        // Fails unless exactly one order exists, so the order returned is the one the test made.
        assertEquals(1, s().orders.size());
        return s().orders.values().iterator().next();
    }

    /** Logs in; returns the main screen the login leads to. */
    private static Activity logIn(String account) throws Exception {
        AppDriver.logIn(account, "123456");
        return AppDriver.openNext();
    }

    // ---- 23. sign up and order ----

    @Test
    public void signUpAndOrder() throws Exception {
        logIn(LIN);
        // a paid activity: three people get the group discount, then the pay screen
        OrderCommitActivity commit = signUp("京郊十三陵骑行");
        // Three places at ￥88 make ￥264; the group discount of ￥30 brings it to ￥234.
        choose(commit, 3, "￥234");
        assertEquals("-￥30", text(commit, R.id.discount_amount));
        type(commit, R.id.edit_lianxiren, "林");
        commit.findViewById(R.id.take_order).performClick();
        Activity pay = next();
        assertTrue(pay instanceof PayActivity);
        waitText(pay, R.id.order_amount, "￥234");
        // Reaching the pay screen does not create an order yet.
        assertTrue(s().orders.isEmpty());
        // a free activity: ordered at once, and the user has joined it
        commit = signUp("成都古镇扫街");
        choose(commit, 1, "￥0");
        type(commit, R.id.edit_lianxiren, "林");
        commit.findViewById(R.id.take_order).performClick();
        assertTrue(next() instanceof OrderDoneActivity);
        // A free activity is ordered as paid at once, and the user joins it.
        assertEquals(OrderApi.PAID, onlyOrder().status);
        assertTrue(activity("成都古镇扫街").joined.contains(s().userByMobile(LIN).uid));
        // members needed and none saved: each added on the form shows checked and is counted
        s().userByMobile(LIN).contacts.clear();
        commit = signUp("浙西大峡谷两日露营");
        choose(commit, 1, "");
        for (String name : new String[] { "甲", "乙", "丙" }) {
            commit.findViewById(R.id.add_person).performClick();
            type(commit, R.id.name, name);
            type(commit, R.id.phone, "13900000009");
            type(commit, R.id.idCard, "330102199001011234");
            commit.findViewById(R.id.add).performClick();
            AppDriver.settle();
        }
        LinearLayout members = (LinearLayout) commit.findViewById(R.id.enrollperson_layout);
        assertEquals(View.VISIBLE, members.getVisibility());
        assertEquals(3, members.getChildCount());
        // Each member added on the form shows as a checked box and is counted in the price.
        assertTrue(((CheckBox) members.getChildAt(2)).isChecked());
        waitText(commit, R.id.order_amount, "￥1167");
        // a member dropped and the new price fails: the old total is not paid for two
        server.handle("order/getPrice", c -> { throw new ApiError(ApiError.BAD_PARAM, "网络错误"); });
        ((CheckBox) members.getChildAt(2)).setChecked(false);
        AppDriver.settle();
        // A failed price clears the amount rather than keeping the three-member ￥1167.
        assertEquals("", text(commit, R.id.order_amount));
        commit.findViewById(R.id.take_order).performClick();
        Activity pay2 = next();
        // The pay screen shows the amount for two members, not the stale total.
        assertEquals("798 元", text(pay2, R.id.order_amount));
    }

    /** Signs up for one place on the ride and goes on to the pay screen. */
    private PayActivity toPay() throws Exception {
        OrderCommitActivity commit = signUp("京郊十三陵骑行");
        choose(commit, 1, "￥88");
        type(commit, R.id.edit_lianxiren, "林");
        commit.findViewById(R.id.take_order).performClick();
        PayActivity pay = (PayActivity) next();
        // A coupon amount of "0" shows the pay screen has loaded its coupon data.
        AppDriver.waitFor(() -> text(pay, R.id.coupon_amount).equals("0"), 10000);
        return pay;
    }

    /** Opens the coupon list from the pay screen, taps a row (0 = "no coupon") and comes back. */
    private static void pickCoupon(PayActivity pay, int row) throws Exception {
        pay.findViewById(R.id.coupon_layout).performClick();
        Activity coupons = next();
        ListView list = (ListView) coupons.findViewById(R.id.list);
        AppDriver.waitFor(() -> list.getCount() > 1, 10000);
        if (row == 0) {
            coupons.findViewById(R.id.check_layout).performClick();
        } else {
            // Rows are picked by position with no view, as the list's click handler needs only the
            // position.
            list.performItemClick(null, row, 0);
        }
        AppDriver.waitFor(coupons::isFinishing, 10000);
        // The result is handed back with the coupon screen's own starting intent; the pay screen
        // learns the choice without data in the result.
        shadowOf(pay).receiveResult(coupons.getIntent(), Activity.RESULT_OK, null);
    }

    // ---- 24. pay ----

    @Test
    public void payForAnOrder() throws Exception {
        logIn(LIN);
        PayActivity pay = toPay();
        pickCoupon(pay, 2);// the first row is an expired coupon
        // The coupon in row 2 takes ￥20 off the ￥88 place.
        assertEquals("￥68", text(pay, R.id.order_amount));
        // WeChat, answered unpaid: the order waits in its detail screen with the coupon held
        pay.findViewById(R.id.pay_weixin_layout).performClick();
        pay.findViewById(R.id.payBtn).performClick();
        // The first screen started after paying is skipped; the second is the order's detail.
        next();
        Activity detail = next();
        OrderApi.Order order = onlyOrder();
        waitText(detail, R.id.status, "待付款");
        assertEquals("￥68", text(detail, R.id.amount));
        // An unpaid order keeps its coupon, marked as used by that order.
        assertEquals(order.id, order.coupon.usedBy);
        // paid from the detail screen: the method is remembered, Alipay is chosen and answers paid
        detail.findViewById(R.id.order_pay).performClick();
        pay = (PayActivity) next();
        assertTrue(((CheckBox) pay.findViewById(R.id.pay_wechat_cb)).isChecked());
        pay.findViewById(R.id.pay_ali_layout).performClick();
        // Makes the billing library report the next payment as paid.
        AlipayBilling.answerNextPaymentPaid();
        pay.findViewById(R.id.payBtn).performClick();
        Activity done = next();
        assertTrue(done instanceof OrderDoneActivity);
        // Marks the order paid on the server, which the detail then shows after reopening.
        OrderApi.paid(s(), order.id);// the payment service's notice
        done.findViewById(R.id.show_order).performClick();
        detail = next();
        waitText(detail, R.id.status, "报名成功");
        assertTrue(activity("京郊十三陵骑行").joined.contains(order.uid));
    }

    /** An order of LIN's for the activity's period that starts first or (started) has started. */
    private OrderApi.Order order(String name, String status, boolean started) {
        State.Activity a = activity(name);
        State.Sku sku = null;
        for (State.Sku k : a.skus) {
            // Takes the first period whose start is past or not, as started asks; an activity with
            // no such period would leave sku null and fail below.
            if ((k.start <= State.now()) == started && sku == null) sku = k;
        }
        OrderApi.Order o = new OrderApi.Order();
        o.id = s().newId();
        o.uid = s().userByMobile(LIN).uid;
        o.activityId = a.id;
        o.skuId = sku.id;
        o.captainUid = a.publisherUid;
        o.num = 1;
        o.original = new BigDecimal(sku.price);
        o.status = status;
        o.created = State.now();
        // The order expires OrderApi.PAY_SECONDS after its creation, which the countdown test
        // shortens by setting expires.
        o.expires = o.created + OrderApi.PAY_SECONDS;
        s().orders.put(o.id, o);
        return o;
    }

    /** Main screen → me → my orders, with its rows loaded. */
    private static OrderListActivity myOrders(Activity main, int rows) throws Exception {
        main.findViewById(R.id.main_tab_mine).performClick();
        main.findViewById(R.id.my_order_layout).performClick();
        OrderListActivity list = (OrderListActivity) next();
        ListView lv = (ListView) list.findViewById(R.id.live_list);
        // This list has no header, so the adapter count is the row count.
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() == rows, 10000));
        return list;
    }

    /** A list row as the list shows it. */
    private static View row(Activity list, int pos) {
        ListView lv = (ListView) list.findViewById(R.id.live_list);
        // A fresh row built by the adapter from current data without layout; each call makes a new
        // view, so clicks work through the listeners set in getView.
        return lv.getAdapter().getView(pos, null, lv);
    }

    private UserPageActivity captainPage(String mobile) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class);
        intent.putExtra("UserID", s().userByMobile(mobile).uid);
        UserPageActivity page = AppDriver.open(intent);
        // The booking button turns visible only once the captain's page has loaded.
        assertTrue(AppDriver.waitFor(() -> page.findViewById(R.id.payBtn).getVisibility() == View.VISIBLE, 10000));
        return page;
    }

    // ---- 25. my orders ----

    @Test
    public void myOrders() throws Exception {
        Activity main = logIn(LIN);
        // The unpaid order is created first, so the paid one is newer and sits in row 0.
        OrderApi.Order unpaid = order("京郊十三陵骑行", OrderApi.UNPAID, false);
        OrderApi.Order paid = order("京郊十三陵骑行", OrderApi.PAID, false);
        OrderListActivity list = myOrders(main, 2);
        // the newest first; cancel the unpaid one from its row
        View unpaidRow = row(list, 1);
        assertEquals("待付款", ((TextView) unpaidRow.findViewById(R.id.order_status)).getText().toString());
        unpaidRow.findViewById(R.id.order_cancel).performClick();
        confirm();
        assertTrue(AppDriver.waitFor(() -> OrderApi.CANCELLED.equals(unpaid.status), 10000));
        // The list re-renders the cancelled row, with its actions hidden.
        AppDriver.waitFor(() -> "报名取消".equals(((TextView) row(list, 1).findViewById(R.id.order_status)).getText().toString()), 10000);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.opLayout).getVisibility());
        // the paid one's detail: refund it, then open its activity
        ((ListView) list.findViewById(R.id.live_list)).performItemClick(null, 0, 0);
        Activity detail = next();
        waitText(detail, R.id.status, "报名成功");
        // A paid order offers sharing; refunding it after confirmation sets REFUNDED on the
        // server.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.order_share).getVisibility());
        detail.findViewById(R.id.order_refund).performClick();
        confirm();
        waitText(detail, R.id.status, "已退款");
        assertEquals(OrderApi.REFUNDED, paid.status);
        detail.findViewById(R.id.travel_name).performClick();
        assertTrue(next() instanceof TravelDetailActivity);
    }

    // ---- 26. review an order ----

    @Test
    public void reviewAnOrder() throws Exception {
        Activity main = logIn(LIN);
        // An evaluated order and a newer unevaluated one, both for a period already started.
        order("西湖群山一日徒步", OrderApi.PAID, true).evaluated = true;
        OrderApi.Order o = order("西湖群山一日徒步", OrderApi.PAID, true);
        OrderListActivity list = myOrders(main, 2);
        // a row that showed the evaluated order, shown again for this one, offers the comment
        ListView lv = (ListView) list.findViewById(R.id.live_list);
        // Row 1's evaluated view is passed as convertView for row 0, so the comment button must be
        // enabled again when reused.
        View recycled = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
        assertTrue(recycled.findViewById(R.id.order_comment).isEnabled());
        row(list, 0).findViewById(R.id.order_comment).performClick();
        CommentActivity comment = (CommentActivity) next();
        android.view.ViewGroup tags = (android.view.ViewGroup) comment.findViewById(R.id.sys_tag);
        // Tags come from the server, so the test waits for them before picking the first.
        assertTrue(AppDriver.waitFor(() -> tags.getChildCount() > 0, 10000));
        tags.getChildAt(0).performClick();
        ((RatingBar) comment.findViewById(R.id.captain_score)).setRating(5);
        ((RatingBar) comment.findViewById(R.id.travel_score)).setRating(4);
        type(comment, R.id.comment_content, "领队很好");
        comment.findViewById(R.id.commit).performClick();
        assertTrue(AppDriver.waitFor(comment::isFinishing, 10000));
        assertEquals("评价成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The new evaluation is the last one added.
        State.Comment e = s().evaluations.get(s().evaluations.size() - 1);
        assertEquals(o.id, e.orderId);
        assertEquals("领队很好", e.text);
        assertEquals(((TextView) tags.getChildAt(0)).getText().toString(), e.tags.get(0));
        assertEquals(5, e.captainStars);
        assertEquals(4, e.activityStars);
        assertTrue(o.evaluated);
    }

    // ---- 27. book a captain ----

    @Test
    public void bookACaptain() throws Exception {
        logIn(LIN);
        UserPageActivity page = captainPage("13800000001");
        page.findViewById(R.id.payBtn).performClick();
        Activity appointment = next();
        // The booking's amount and remark are typed on the booking screen.
        type(appointment, R.id.amount, "200");
        type(appointment, R.id.connent, "周末带我爬山");
        appointment.findViewById(R.id.payBtn).performClick();
        Activity pay = next();
        assertEquals("￥200", text(pay, R.id.order_amount));
        pay.findViewById(R.id.pay_weixin_layout).performClick();
        pay.findViewById(R.id.payBtn).performClick();
        // The first screen after paying is skipped; WeChat answers unpaid, leading to the detail.
        next();// WeChat answers unpaid
        Activity detail = next();
        waitText(detail, R.id.status, "待付款");
        // The detail's title starts with the booking line and, after a line break, a date
        // beginning "20".
        assertTrue(text(detail, R.id.travel_name).startsWith("预约小友山野阿峰\n20"));
        OrderApi.Order o = onlyOrder();
        assertEquals(s().userByMobile("13800000001").uid, o.captainUid);
        assertEquals("200", o.price().toPlainString());
        assertEquals("周末带我爬山", o.remark);
        // a city can be chosen after the booking
        AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), CityListActivity.class));
    }

    // ---- 28. ask a captain for a trip ----

    @Test
    public void askACaptainForATrip() throws Exception {
        logIn(LIN);
        UserPageActivity page = captainPage("13800000001");
        page.findViewById(R.id.user_customized).performClick();
        type(page, R.id.remark, "想去安吉竹海");
        // Dates typed without leading zeros; the publish screen later shows them padded.
        type(page, R.id.startTime, "2030-5-1");
        type(page, R.id.endTime, "2030-5-3");
        page.findViewById(R.id.send).performClick();
        assertTrue(AppDriver.waitFor(() -> "需求已发送，山野阿峰会尽快联系你".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // the captain's side: the message opens the request, and the request a new activity
        logIn("13800000001");
        Activity messages = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class));
        ListView lv = ((PullToRefreshListView) messages.findViewById(R.id.msg_list)).getRefreshableView();
        // The list holds a header, so at least two items mean a message has arrived; item 1 is
        // that message.
        assertTrue(AppDriver.waitFor(() -> lv.getCount() > 1, 10000));
        lv.performItemClick(null, 1, 0);
        ConsultActivity consult = (ConsultActivity) next();
        assertTrue(AppDriver.tree(consult.getWindow().getDecorView()).contains("想去安吉竹海"));
        consult.findViewById(R.id.createTravelBtn).performClick();
        Activity publish = next();
        assertTrue(publish instanceof TravelPublishActivity);
        assertEquals("旅行者小林", text(publish, R.id.user_name));
        // The new activity is filled from the request: the requester's name and the start date
        // "2030-05-01".
        assertEquals("2030-05-01", text(publish, R.id.start_time_text));
        // opened again without the request (as when restored): it closes rather than keep buttons without data
        assertTrue(AppDriver.open(consult.getIntent()).isFinishing());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void couponRulesAndThePayLink() throws Exception {
        logIn(LIN);
        // a coupon lowers the price; "no coupon" puts it back
        PayActivity pay = toPay();
        pickCoupon(pay, 2);
        assertEquals("￥68", text(pay, R.id.order_amount));
        // Choosing no coupon restores the full ￥88.
        pickCoupon(pay, 0);
        assertEquals("￥88", text(pay, R.id.order_amount));
        // a pay link (push, message or page link): the order is paid as it stands
        OrderApi.Order o = order("京郊十三陵骑行", OrderApi.UNPAID, false);
        // The intent the app builds for a pay push, opened from the pay screen.
        pay.startActivity(TazuPublicFunction.getIntentByPushInfo(pay, TazuPublicFunction.SWITCH_PAY, o.id));
        Activity web = next();
        assertTrue(web instanceof PayTravelActivity);
        assertTrue(AppDriver.waitFor(() -> text(web, R.id.order_amount).contains("88"), 10000));
        web.findViewById(R.id.pay_weixin_layout).performClick();
        web.findViewById(R.id.payBtn).performClick();
        next();
        assertTrue(next() instanceof OrderDetaiActivity);
        // Paying through the link asks the server to prepare the payment for that order.
        assertNotNull(o.prepayId);
        // Alipay, where the new order's detail comes back without the order: the pay screen stays
        server.handle("order/detail", c -> null);
        pay.findViewById(R.id.pay_ali_layout).performClick();
        pay.findViewById(R.id.payBtn).performClick();
        AppDriver.settle();
        assertFalse(pay.isFinishing());
    }

    @Test
    public void countdownCancelsAnUnpaidOrderWhichThenOffersNothing() throws Exception {
        logIn(LIN);
        // one paid while its countdown runs, and one whose screen is left: neither is cancelled later
        OrderApi.Order paid = order("京郊十三陵骑行", OrderApi.UNPAID, false);
        OrderApi.Order left = order("京郊十三陵骑行", OrderApi.UNPAID, false);
        // Both countdowns end 4 s from now, shorter than the normal time to pay.
        paid.expires = left.expires = State.now() + 4;
        Activity paidDetail = AppDriver.open(detailIntent(paid));
        waitText(paidDetail, R.id.status, "待付款");
        OrderApi.paid(s(), paid.id);
        paidDetail.findViewById(R.id.refresh).performClick();
        waitText(paidDetail, R.id.status, "报名成功");
        ActivityController<OrderDetaiActivity> leftDetail =
                Robolectric.buildActivity(OrderDetaiActivity.class, detailIntent(left)).setup();
        waitText(leftDetail.get(), R.id.status, "待付款");
        // This screen is destroyed before its countdown ends, so the countdown that would cancel
        // it is gone.
        leftDetail.pause().stop().destroy();
        OrderApi.Order o = order("京郊十三陵骑行", OrderApi.UNPAID, false);
        // Expires in 2 s; this screen stays open until its countdown runs out.
        o.expires = State.now() + 2;
        Activity detail = AppDriver.open(detailIntent(o));
        waitText(detail, R.id.status, "待付款");
        assertTrue(text(detail, R.id.surplus_time).contains("秒内完成支付"));
        // When the countdown ends the order is cancelled on the server and the screen hides its
        // actions and sharing.
        waitText(detail, R.id.status, "报名取消");
        assertEquals(OrderApi.CANCELLED, o.status);
        assertEquals(View.GONE, detail.findViewById(R.id.opLayout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.order_share).getVisibility());
        // Waits past the deadline of the paid and left orders, then settles; neither may have been
        // cancelled.
        AppDriver.waitFor(() -> State.now() > paid.expires + 1, 10000);
        AppDriver.settle();
        assertEquals(OrderApi.PAID, paid.status);
        assertEquals(OrderApi.UNPAID, left.status);
        // a running countdown whose reload comes back without the order; the captain then tapped
        OrderApi.Order later = order("京郊十三陵骑行", OrderApi.UNPAID, false);
        Activity laterDetail = AppDriver.open(detailIntent(later));
        waitText(laterDetail, R.id.status, "待付款");
        // Reloads from here give no order while this order's countdown is running.
        server.handle("order/detail", c -> null);
        laterDetail.findViewById(R.id.refresh).performClick();
        AppDriver.settle();
        // A condition that is never true, so this only lets 1 s pass; the tap afterwards must not
        // fail.
        AppDriver.waitFor(() -> false, 1000);
        laterDetail.findViewById(R.id.travel_captain).performClick();
    }

    private static Intent detailIntent(OrderApi.Order o) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetaiActivity.class);
        // The detail screen takes the order id under "orderCode".
        intent.putExtra("orderCode", o.id);
        return intent;
    }

    @Test
    public void withoutAMobileSigningUpAsksToBindOne() throws Exception {
        // A user created with an empty mobile, who logs in by nickname.
        State.User u = s().newUser("");
        s().setPassword(u, "123456");
        logIn(u.nickname);
        OrderCommitActivity commit = signUp("京郊十三陵骑行");
        choose(commit, 1, "￥88");
        type(commit, R.id.edit_lianxiren, "新");
        type(commit, R.id.edit_mobile, "13900000009");
        commit.findViewById(R.id.take_order).performClick();
        assertTrue(next() instanceof BindingMobileActivity);
        // Ordering without a bound mobile opens the binding screen and creates no order, even with
        // a mobile typed on the form.
        assertTrue(s().orders.isEmpty());
    }
}
