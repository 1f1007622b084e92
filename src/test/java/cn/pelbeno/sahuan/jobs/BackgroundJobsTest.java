/*
 * Exercises the app's entry points other than its own screens, against a local SahuanServer.
 * Covered are push client ids and payloads, the "SahuanJs" JavaScript bridge in the app's web
 * view, URL routing in its WebViewClient, a share token copied to the clipboard, network loss and
 * location fixes. Results are read from the server's State and from Robolectric shadows: started
 * activities, notifications, toasts, dialogs and the web view's last loaded URL. Helpers open
 * pages through TazuPublicFunction.getIntentByPushInfo, switch the network with a connectivity
 * broadcast, and drain the stack of started activities.
 */
package cn.pelbeno.sahuan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.igexin.sdk.PushManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.pelbeno.sahuan.AppDriver;
import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.ui.BarCodeResultActivity;
import cn.pelbeno.sahuan.ui.GuideShowActivity;
import cn.pelbeno.sahuan.ui.LiveDetailActivity;
import cn.pelbeno.sahuan.ui.LoginActivity;
import cn.pelbeno.sahuan.ui.MainActivity;
import cn.pelbeno.sahuan.ui.PayActivity;
import cn.pelbeno.sahuan.ui.StartActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import cn.pelbeno.sahuan.util.NetworkManager;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.WebAppInterface;
import cn.yohoutils.StorageUtil;
import sahuan.server.CommonApi;
import sahuan.server.SahuanServer;
import sahuan.server.State;

/** Jobs 41–45: push messages, the web page bridge, link routing, the copied share token, network and location. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private SahuanServer server;
    /**
     * The server's live state: the app's requests show up here and tests change it directly.
     */
    private State state;
    private Application app;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
        state = server.state();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Clears the location fix after every test so one test's position never reaches the next.
        LocationClient.setLocation(0, 0, 0, null, null, null, null);
        server.stop();
    }

    // ---- 41. push messages ----------------------------------------------------------------------

    @Test
    public void pushBindsTheClientIdAndAPayloadOpensItsScreen() throws Exception {
        AppDriver.open(new Intent(app, StartActivity.class));// sets up the push SDK
        PushManager.deliverClientId("cid-15");
        // The server records the device as soon as the id arrives, before any login.
        assertTrue(AppDriver.waitFor(() -> state.devices.containsKey("cid-15"), 10000));
        // the saved id is bound to the user at login
        AppDriver.logIn("13800000004", "123456");
        // Logging in binds the already saved id to the user's uid.
        assertTrue(AppDriver.waitFor(() -> ConfigManager.getUserID().equals(state.devices.get("cid-15")), 10000));

        final State.Activity a = state.activityList().get(0);
        // The payload's n becomes the notification title, while t and v pick the screen, here the
        // travel detail of activity a.
        PushManager.deliverPayload(("{\"n\":\"新活动\",\"t\":\"travel\",\"v\":\"" + a.id + "\"}").getBytes());
        // A fixed 200 ms wait for the notification to be posted.
        AppDriver.waitFor(() -> false, 200);
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("新活动", shadowOf(shown.get(0)).getContentTitle());
        // Cleared so openNext sees only the screen the notification's PendingIntent starts.
        shadowOf(app).clearNextStartedActivities();
        shown.get(0).contentIntent.send();
        final Activity detail = AppDriver.openNext();
        assertTrue(detail instanceof TravelDetailActivity);
        assertTrue(AppDriver.waitFor(() -> a.name.equals(text(detail, R.id.travel_name)), 10000));
    }

    @Test
    public void pushWithoutAScreenShowsNothingAndOfflineNothingIsAsked() throws Exception {
        AppDriver.open(new Intent(app, StartActivity.class));
        // An unknown type and text that is not JSON are both dropped, leaving no notification.
        PushManager.deliverPayload("{\"n\":\"x\",\"t\":\"nothing\",\"v\":\"1\"}".getBytes());
        PushManager.deliverPayload("not json".getBytes());
        AppDriver.waitFor(() -> false, 200);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        // no network: the receiver keeps the state, requests show the network error
        setNetwork(null);
        assertFalse(NetworkManager.instance().isDataUp());
        PushManager.deliverClientId("cid-off");
        AppDriver.waitFor(() -> false, 200);
        // Offline, registering the client id shows the network error toast and never reaches the
        // server.
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(state.devices.containsKey("cid-off"));
        // Back on a connected Wi-Fi network, the app reports its data connection up again.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkManager.instance().isDataUp());
    }

    // ---- 42. the web page bridge ----------------------------------------------------------------

    @Test
    public void thePageBridgeAnswersThroughThePageCallback() throws Exception {
        final WebView web = page(CommonApi.searchPage("徒步"));
        WebAppInterface js = (WebAppInterface) shadowOf(web).getJavascriptInterface("SahuanJs");
        js.getUserInfo("onUser");
        AppDriver.waitFor(() -> false, 100);
        // Logged out, the callback is called with no argument.
        assertEquals("javascript:onUser()", shadowOf(web).getLastLoadedUrl());
        js.gotoLogin();
        // Logged out, gotoLogin starts the login screen.
        assertEquals(LoginActivity.class.getName(), lastStarted().getComponent().getClassName());

        AppDriver.logIn("13800000004", "123456");
        final String uid = ConfigManager.getUserID();
        js.getUserInfo("onUser");
        AppDriver.waitFor(() -> false, 100);
        // Logged in, the callback's argument is the user as JSON, carrying the uid.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"uid\":\"" + uid + "\""));
        js.getUserAgent("onUa");
        AppDriver.waitFor(() -> false, 100);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:onUa({\"ua\":"));
        js.showToast("页面提示");
        assertEquals("页面提示", ShadowToast.getTextOfLatestToast());

        // any endpoint, with the user's session
        js.request("common/feedback", "{\"content\":\"页面反馈\"}", "onReq");
        // The request goes to the named endpoint with the user's session, so the server records
        // the feedback under this uid.
        assertTrue(AppDriver.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onReq("), 10000));
        State.Feedback f = state.feedbacks.get(state.feedbacks.size() - 1);
        assertEquals("页面反馈", f.content);
        assertEquals(uid, f.uid);
        js.request("no/such", null, "onFail");
        // An unknown endpoint still calls back, with an object that carries a "code" field.
        assertTrue(AppDriver.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onFail({"), 10000));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"code\""));

        js.ShareTypeWeixiSession("标题", "说明", "http://sahuan.test/x");
        // The two share calls differ only in the WeChat scene they set on the request they send.
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WXAPIFactory.getLastRequest()).scene);
        js.ShareTypeWeixiTimeline("标题", "说明", "http://sahuan.test/x");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("标题", req.message.title);

        js.goPay("O-15");
        Intent pay = lastStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // goPay starts PayActivity with from set to 4 and the order code passed in.
        assertEquals(4, pay.getIntExtra("from", 0));
        assertEquals("O-15", pay.getStringExtra("orderCode"));
    }

    // ---- 43. link routing -----------------------------------------------------------------------

    @Test
    public void linksInPagesAreRoutedByTheServer() throws Exception {
        final State.Activity a = state.activityList().get(0);
        final WebView web = page(CommonApi.searchPage("徒步"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Cleared so nextOpened sees only the screens routing starts.
        shadowOf(app).clearNextStartedActivities();
        // our share link opens its screen
        client.shouldOverrideUrlLoading(web, State.shareUrl(TazuPublicFunction.SWITCH_TRAVEL, a.id));
        Activity detail = nextOpened();
        assertTrue(detail instanceof TravelDetailActivity);
        // another page loads in place
        final String other = CommonApi.searchPage("骑行");
        client.shouldOverrideUrlLoading(web, other);
        // A page the server does not route to a screen loads in the same web view.
        assertTrue(AppDriver.waitFor(() -> other.equals(shadowOf(web).getLastLoadedUrl()), 10000));
        // text the server doesn't know goes to the result screen
        client.shouldOverrideUrlLoading(web, "mailto:nobody");
        Activity result = nextOpened();
        // The result screen shows the unknown text itself.
        assertTrue(result instanceof BarCodeResultActivity);
        assertTrue(AppDriver.tree(result.getWindow().getDecorView()).contains("mailto:nobody"));
        // offline: the network error
        setNetwork(null);
        // Adding "x" makes a new URL, which offline is answered only with the network error toast.
        client.shouldOverrideUrlLoading(web, other + "x");
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captainPageLinksAndTheBootBannerOpenTheirScreens() throws Exception {
        State.Activity a = state.activityList().get(0);
        // SWITCH_SPACE with a user's uid opens that user's page, here the seeded 13800000001.
        Activity page = AppDriver.open(TazuPublicFunction.getIntentByPushInfo(app, TazuPublicFunction.SWITCH_SPACE,
                state.userByMobile("13800000001").uid));
        WebView web = (WebView) page.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(app).clearNextStartedActivities();
        // A "ylx:" link with JSON data is routed without the server: type travel with an
        // activity_id starts TravelDetailActivity with that id as travelID.
        client.shouldOverrideUrlLoading(web, "ylx:{\"type\":\"travel\",\"data\":{\"activity_id\":\"" + a.id + "\"}}");
        Intent next = lastStarted();
        assertEquals(TravelDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(a.id, next.getStringExtra("travelID"));
        client.shouldOverrideUrlLoading(web, "http://sahuan.test/page");
        assertEquals("http://sahuan.test/page", shadowOf(web).getLastLoadedUrl());

        // the boot banner, cached by the first start, is tapped at the next start: guide, then its target
        AppDriver.open(new Intent(app, StartActivity.class));
        // The first start fetches the boot banner; this polls until MainManager holds it.
        assertTrue(AppDriver.waitFor(() -> cn.pelbeno.sahuan.cotroller.MainManager.instance().getStartInfo() != null, 10000));
        Activity start = AppDriver.open(new Intent(app, StartActivity.class));
        shadowOf(app).clearNextStartedActivities();
        start.findViewById(R.id.start_img).performClick();
        List<String> started = new ArrayList<String>();
        // getNextStartedActivity returns the newest start first, so inserting each at index 0
        // rebuilds start order: guide started, then detail, gives [guide:null, detail:id].
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
            started.add(0, i.getComponent().getClassName() + ":" + i.getStringExtra("travelID"));
        }
        assertEquals("[" + GuideShowActivity.class.getName() + ":null, " + TravelDetailActivity.class.getName() + ":"
                + state.bootPage.val + "]", started.toString());
        assertTrue(start.isFinishing());
    }

    // ---- 44. the copied share token -------------------------------------------------------------

    @Test
    public void aCopiedShareTokenShowsItsDialogAndOpensItsScreen() throws Exception {
        State.Activity a = state.activityList().get(0);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The token is "￥SH" plus the activity id between ￥ signs, embedded in other text.
        cm.setPrimaryClip(ClipData.newPlainText("", "快来看 ￥SH" + a.id + "￥ 复制打开"));
        MainActivity main = startMain();
        // The dialog appears after the main screen reads the clipboard and the server resolves the
        // token.
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.name, text(dialog, R.id.title));
        shadowOf(app).clearNextStartedActivities();
        dialog.findViewById(R.id.btnOK).performClick();
        Intent next = lastStarted();
        assertEquals(TravelDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(a.id, next.getStringExtra("travelID"));
        // taken off the clipboard: coming back shows nothing again
        assertFalse(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("￥"));

        // a token the server doesn't know: no dialog
        ShadowDialog.reset();
        cm.setPrimaryClip(ClipData.newPlainText("", "￥SH999999￥"));
        // A new main screen reads the clipboard during setup.
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- 45. location ---------------------------------------------------------------------------

    @Test
    public void locationFixesAreKeptAndALiveRepeatsThemWhileOpen() throws Exception {
        LocationClient.setLocation(30.25, 120.15, 161, null, "浙江", "杭州", "延安路");
        State.Live live = state.lives.values().iterator().next();
        org.robolectric.android.controller.ActivityController<LiveDetailActivity> c = org.robolectric.Robolectric
                .buildActivity(LiveDetailActivity.class, TazuPublicFunction.getIntentByPushInfo(app,
                        TazuPublicFunction.SWITCH_LIVE_DETAIL, live.id)).setup();
        AppDriver.waitFor(() -> false, 100);
        // With no address given, the local name joins city and street with "·".
        assertEquals("杭州·延安路", ConfigManager.mCurLocalInfo.getLocalName());
        // The fix is also put into the user agent as "loc/" followed by longitude and latitude.
        assertTrue(TazuApplication.USER_AGENT.contains("loc/120.15,30.25"));
        // Clearing the field proves the next call reloads the fix from the saved file, not from
        // memory.
        ConfigManager.mCurLocalInfo = null;
        ConfigManager.getLocationInfo();// local.bin
        assertEquals("杭州", ConfigManager.mCurLocalInfo.getCityInfo().getCityName());

        // every five minutes while the live is open
        LocationClient.setLocation(30.5, 120.5, 61, "浙江省湖州市", "浙江", "湖州", "");
        // 300000 ms is five minutes; a fix that carries an address uses the address as the local
        // name.
        AppDriver.advance(300000);
        assertEquals("浙江省湖州市", ConfigManager.mCurLocalInfo.getLocalName());
        // Once the live screen is paused no more fixes are taken, so ten minutes later the newer
        // fix is still not stored.
        c.pause();
        LocationClient.setLocation(31, 121, 61, "上海市", "上海", "上海", "");
        AppDriver.advance(600000);
        assertEquals("浙江省湖州市", ConfigManager.mCurLocalInfo.getLocalName());
    }

    // ---- helpers --------------------------------------------------------------------------------

    private MainActivity startMain() throws Exception {
        // firstShow set to 1 makes the start skip the guide and land on MainActivity.
        StorageUtil.saveIntDataBySharedPreferences(app, "showFlag", "firstShow", 1);
        AppDriver.open(new Intent(app, StartActivity.class));
        AppDriver.advance(3000);
        return (MainActivity) AppDriver.openNext();
    }

    /** The app's web view for a link, opened through the app's router. */
    private WebView page(String url) throws Exception {
        // SWITCH_LINK with a URL opens the app's web page screen for that URL.
        Activity page = AppDriver.open(TazuPublicFunction.getIntentByPushInfo(app, TazuPublicFunction.SWITCH_LINK, url));
        return (WebView) page.findViewById(R.id.webview);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A null info means offline; the broadcast tells the app's receivers, and idling the main
     * looper runs them before this returns.
     */
    private void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The screen the app started last (others started before it are dropped). */
    private Intent lastStarted() {
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
            // The first Intent popped is the newest, so it is kept while the loop drains older
            // ones; starts A, B, C return C and drop the rest.
            last = last == null ? i : last;
        }
        assertNotNull(last);
        return last;
    }

    /** Waits for the app to start a screen and opens it. */
    private Activity nextOpened() throws Exception {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the Intent it pops, which is then opened.
        assertTrue(AppDriver.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        return AppDriver.open(next[0]);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Same lookup as above, for views inside a dialog.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
