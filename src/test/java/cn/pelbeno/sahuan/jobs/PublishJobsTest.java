/*
 * Drives the app end to end under Robolectric against a local server that is started fresh for
 * every test, covering the publishing screens for activities, lives, crowdfunding and chelicopter
 * posts, and then sharing. Each test logs in through startLoggedIn, moves between screens by
 * clicking views, takes the intents the app started from the shadow application through next or
 * waitNext, and opens them itself. It then checks both the views and the server's State. Requests
 * made for a result, such as the city list, the photo picker and the crop screen, are answered by
 * hand, so they must be handled in the order the app makes them.
 */
package cn.pelbeno.sahuan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.pelbeno.sahuan.AppDriver;
import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.ui.CrowdfundingCreateActivity;
import cn.pelbeno.sahuan.ui.LiveDetailActivity;
import cn.pelbeno.sahuan.ui.MainActivity;
import cn.pelbeno.sahuan.ui.PublishSuccessActivity;
import cn.pelbeno.sahuan.ui.PublishTravelActivity;
import cn.pelbeno.sahuan.ui.SimpleTravelListActivity;
import cn.pelbeno.sahuan.ui.StartActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import cn.pelbeno.sahuan.ui.TravelPublishActivity;
import cn.pelbeno.sahuan.ui.TravelTypeSelectActivity;
import cn.pelbeno.sahuan.ui.UrlActivity;
import cn.pelbeno.sahuan.ui.UserPageActivity;
import cn.yohoutils.StorageUtil;
import sahuan.server.SahuanServer;
import sahuan.server.State;

/** Jobs 37-40: create an activity or a live, a crowdfunding request, a "chelicopter" post; share. */
@RunWith(RobolectricTestRunner.class)
public class PublishJobsTest {

    /**
     * Replaced in every setUp, so the server's State starts from its initial data in each test;
     * lookups such as posts.values().iterator().next() rely on this, because the post a test makes
     * is the only post.
     */
    private SahuanServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- 37. Create an activity or a live ----------------------------------------------------

    @Test
    public void createAnActivityFromMyEmptyPublishedList() throws Exception {
        Activity main = startLoggedIn("13800000005");
        main.findViewById(R.id.publish_travel_layout).performClick();
        Activity list = next(SimpleTravelListActivity.class);
        TextView go = (TextView) list.findViewById(R.id.tryrefreshbtn);
        // With this account's published list empty, the refresh button carries the publish label;
        // the wait covers the list loading from the server before the label is swapped.
        assertTrue(AppDriver.waitFor(() -> go.isShown() && go.getText().toString().equals("去 发 布"), 10000));
        go.performClick();
        Activity form = next(TravelPublishActivity.class);
        assertEquals("创建活动", form.getTitle().toString());
        assertEquals(View.GONE, form.findViewById(R.id.travel_price).getVisibility());// not a captain
        type(form, R.id.travel_name, "西溪湿地夜行");
        type(form, R.id.travel_remark, "晚上七点在西溪湿地南门集合，带头灯，一起听虫鸣看萤火虫。");
        type(form, R.id.user_name, "小林");
        type(form, R.id.flag_name, "夜行 自然");
        // Pick the city before the photos: pickCity and pickPhotos each take the next activity
        // started for a result, so a request left unanswered would be taken by the wrong helper.
        pickCity(form, "成都");
        pickPhotos(form, form.findViewById(R.id.travel_imgs).findViewById(R.id.img), photo("a", Color.RED));
        form.findViewById(R.id.travel_commit).performClick();
        Activity detail = waitNext(TravelDetailActivity.class);
        // The account had nothing published before, so the new activity is the only entry in this
        // list.
        State.Activity made = server.state().publishedBy(ConfigManager.getUserID()).get(0);
        assertEquals("西溪湿地夜行", made.name);
        assertEquals("成都", made.city);
        assertTrue(made.content.contains("萤火虫") && made.content.contains("小林") && made.content.contains("夜行 自然"));
        assertTrue(made.image.startsWith("http") && server.state().file(made.image.replaceFirst(".*/files/", "")) != null);
        TextView name = (TextView) detail.findViewById(R.id.travel_name);
        assertTrue(AppDriver.waitFor(() -> name.getText().toString().equals("西溪湿地夜行"), 10000));
        // it is in my published list now
        main.findViewById(R.id.publish_travel_layout).performClick();
        // Reopening the same entry from main starts a new list screen, which now has to show the
        // activity.
        ListView rows = (ListView) next(SimpleTravelListActivity.class).findViewById(R.id.live_list);
        assertTrue(AppDriver.waitFor(() -> AppDriver.tree(rows).contains("西溪湿地夜行"), 10000));
        // opened with no user in the shared map, the list closes
        TazuApplication.mHashMap.put("listType", SimpleTravelListActivity.TRAVEL_LISTTYPE_PUBLISH);
        // buildActivity(...).create() runs only onCreate, so isFinishing is true only if the
        // screen calls finish() while it is being created.
        assertTrue(org.robolectric.Robolectric.buildActivity(SimpleTravelListActivity.class).create().get().isFinishing());
    }

    @Test
    public void createALiveFromThePublishPage() throws Exception {
        Activity main = startLoggedIn("13800000005");
        Activity form = openPublishLink(main, "发起直播", TravelPublishActivity.class);
        assertEquals("创建直播", form.getTitle().toString());
        type(form, R.id.travel_name, "阿杰的周末骑行");
        pickCity(form, "北京");
        pickPhotos(form, form.findViewById(R.id.travel_imgs).findViewById(R.id.img), photo("b", Color.BLUE),
                photo("c", Color.GREEN));
        form.findViewById(R.id.travel_commit).performClick();
        Activity live = waitNext(LiveDetailActivity.class);
        // The live screen gets its LivingInfo as the serializable extra "liveInfo", and the info's
        // live ID is the key into the server's lives map.
        LivingInfo info = (LivingInfo) live.getIntent().getSerializableExtra("liveInfo");
        State.Live made = server.state().lives.get(info.getLiveID());
        assertEquals(ConfigManager.getUserID(), made.captainUid);
        assertEquals("阿杰的周末骑行", server.state().activities.get(made.activityId).name);
        // Two photos were picked, so two pictures must reach the server's activity.
        assertEquals(2, server.state().activities.get(made.activityId).pictures.size());
        assertTrue(info.isCanPublish());
        assertTrue(AppDriver.waitFor(() -> AppDriver.tree(live.getWindow().getDecorView()).contains("阿杰的周末骑行"), 10000));
    }

    @Test
    public void theActivityFormChecksItsFields() throws Exception {
        startLoggedIn("13800000001");// a captain, asked for a custom trip
        // Counted first so that the last line can show that none of the refused attempts below
        // created an activity.
        int before = server.state().activities.size();
        String lin = server.state().userByMobile("13800000004").uid;
        // Next year keeps the requested dates, June 10 to June 12, in the future whenever the test
        // runs.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Builds the intent the app makes for a "consult" push whose JSON carries the asking
        // user's uid, nickname, mobile, dates and content. Opening it shows the screen whose
        // createTravelBtn starts the form.
        Intent consult = cn.pelbeno.sahuan.util.TazuPublicFunction.getIntentByPushInfo(RuntimeEnvironment.getApplication(),
                "consult", "{\"uid\":\"" + lin + "\",\"nickname\":\"小林\",\"mobile\":\"13800000004\",\"start_time\":\"" + year
                        + "-6-10\",\"end_time\":\"" + year + "-6-12\",\"content\":\"想去爬山\"}");
        AppDriver.open(consult).findViewById(R.id.createTravelBtn).performClick();
        Activity form = next(TravelPublishActivity.class);
        assertEquals("小林", text(form, R.id.user_name));
        View commit = form.findViewById(R.id.travel_commit);
        // Each click is refused with the first check that still fails, in a fixed order: name,
        // then price, then a remark of at least 20 characters, then at least one image.
        commit.performClick();
        assertEquals("请输入名字", ShadowToast.getTextOfLatestToast());
        type(form, R.id.travel_name, "定制爬山");
        commit.performClick();
        assertEquals("价格得写一下", ShadowToast.getTextOfLatestToast());
        type(form, R.id.travel_price, "300");
        pickCity(form, "杭州");
        // This remark is shorter than 20 characters, so the third check refuses it.
        type(form, R.id.travel_remark, "二十个字以内的说明");
        commit.performClick();
        assertEquals("相关说明最少20个字", ShadowToast.getTextOfLatestToast());
        type(form, R.id.travel_remark, "两天一夜的定制爬山行程，含向导、住宿和当地特色餐食安排。");
        commit.performClick();
        assertEquals("请至少上传一张图片", ShadowToast.getTextOfLatestToast());
        // an end before the start is refused and the end date stays
        form.findViewById(R.id.end_time_layout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((cn.pelbeno.sahuan.widget.wheel.WheelView) picker.findViewById(R.id.widget_day)).setCurrentItem(4);
        picker.findViewById(R.id.btnOK).performClick();
        assertEquals("结束时间需要在开始时间后面", ShadowToast.getTextOfLatestToast());
        assertEquals(year + "-6-12", text(form, R.id.end_time_text));
        assertEquals(before, server.state().activities.size());
    }

    // ---- 38. Crowdfunding request ------------------------------------------------------------

    @Test
    public void publishACrowdfundingRequestAndShareItToWeChat() throws Exception {
        Activity main = startLoggedIn("13800000005");
        Activity types = openPublishLink(main, "爱心众筹", TravelTypeSelectActivity.class);
        ViewGroup tiles = (ViewGroup) types.findViewById(R.id.type_recommend_layout);
        // The tiles are built from the server's donation types, so the wait ends only once all of
        // them have loaded.
        assertTrue(AppDriver.waitFor(() -> tiles.getChildCount() == server.state().donationTypes.size(), 10000));
        // Tile 1 is the type with a destination row; the server records it below as type "2".
        tiles.getChildAt(1).performClick();
        Activity form = next(CrowdfundingCreateActivity.class);
        assertEquals("想去哪里", text(form, R.id.home_title));// the type with a destination shows its row
        assertEquals(View.VISIBLE, form.findViewById(R.id.home_layout).getVisibility());
        type(form, R.id.name, "阿杰");
        type(form, R.id.target, "毕业旅行");
        type(form, R.id.home, "拉萨");
        type(form, R.id.price, "3000");
        type(form, R.id.remark, "从杭州出发，青藏线十天");
        pickPhotos(form, form.findViewById(R.id.selected_photos).findViewById(R.id.img), photo("d", Color.YELLOW));
        form.findViewById(R.id.publishBtn).performClick();
        Activity done = waitNext(PublishSuccessActivity.class);
        State.Post post = server.state().posts.values().iterator().next();
        // The six form fields map one to one onto the post: type, name, target as reason, home as
        // destination, price and remark as desc.
        assertEquals(Arrays.asList("2", "阿杰", "毕业旅行", "拉萨", "3000", "从杭州出发，青藏线十天"),
                Arrays.asList(post.type, post.name, post.reason, post.destination, post.price, post.desc));
        assertEquals(1, post.images.size());
        // The share text joins the name and the target with a full-width colon.
        assertEquals("阿杰：毕业旅行", text(done, R.id.share_desc));
        // the downloaded share image, here a large square photo
        java.lang.reflect.Field path = PublishSuccessActivity.class.getDeclaredField("mPath");
        path.setAccessible(true);
        assertTrue(AppDriver.waitFor(() -> path.get(done) != null, 10000));
        // A 2000 by 2000 image of random pixels compresses poorly, so its JPEG is large; the share
        // code then has to shrink the thumbnail to fit the limit checked below. Seed 1 keeps the
        // image the same on every run.
        java.awt.image.BufferedImage big = new java.awt.image.BufferedImage(2000, 2000, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random noise = new java.util.Random(1);
        for (int x = 0; x < 2000; x++) {
            for (int y = 0; y < 2000; y++) {
                big.setRGB(x, y, noise.nextInt());
            }
        }
        // Overwrites the downloaded file in place, so the share reads this large image instead.
        javax.imageio.ImageIO.write(big, "jpg", new File((String) path.get(done)));
        done.findViewById(R.id.share_weixin).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("/page/donation/" + post.id));
        // The thumbnail must be non-empty and at most 32768 bytes.
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32768);
        done.findViewById(R.id.share_pyquan).performClick();
        // The Moments button sends the same kind of request to the timeline scene.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.getLastRequest()).scene);
    }

    // ---- 39. "Chelicopter" post ----------------------------------------------------------------

    @Test
    public void publishAChelicopterPostWithANewAvatarThenItsPageOpens() throws Exception {
        Activity main = startLoggedIn("13800000004");
        Activity form = openPublishLink(main, "车里云图", PublishTravelActivity.class);
        // settle lets pending server calls finish; this user has no post yet, so the form is not
        // replaced by the post's page.
        AppDriver.settle();
        assertTrue(!form.isFinishing());// nothing published yet: the form stays
        // the avatar: one photo, cropped by the system's crop screen, uploaded
        State.User me = server.state().users.get(ConfigManager.getUserID());
        String oldAvatar = me.avatar;
        form.findViewById(R.id.change_img).performClick();
        answerPhotos(form, photo("e", Color.CYAN));
        // After the photo pick, the form asks the system crop screen for a result.
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.MAGENTA);
        // The cropped image comes back as the "data" extra, a 300 by 300 bitmap, which the form
        // uploads as the new avatar.
        shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // Waits until the logged-in user's local avatar equals the server's new one.
        assertTrue(AppDriver.waitFor(() -> ConfigManager.getUser().getAvatar().equals(me.avatar), 10000));
        assertTrue(!me.avatar.equals(oldAvatar) && me.avatar.startsWith("http"));
        type(form, R.id.name, "小林");
        type(form, R.id.topic, "闺蜜");
        type(form, R.id.remark, "开车去海边看日出");
        form.findViewById(R.id.publishBtn).performClick();
        Activity done = waitNext(PublishSuccessActivity.class);
        // The share text is built from the name and the topic fields.
        assertEquals("小林想和闺蜜一起去", text(done, R.id.share_desc));
        State.Post post = server.state().posts.values().iterator().next();
        assertEquals("开车去海边看日出", post.desc);
        // once posted, the form gives way to the post's page
        Activity again = openPublishLink(main, "车里云图", PublishTravelActivity.class);
        Activity page = waitNext(UrlActivity.class);
        assertTrue(again.isFinishing());
        assertTrue(page.getIntent().getStringExtra("url").endsWith("/page/chelicopter/" + post.id));
        // The page at that URL, fetched directly, must contain the post's description.
        assertTrue(fetch(page.getIntent().getStringExtra("url")).contains("开车去海边看日出"));
    }

    @Test
    public void theCrowdfundingAndChelicopterFormsAskForWhatIsMissing() throws Exception {
        Activity main = startLoggedIn("13800000004");
        Activity types = openPublishLink(main, "爱心众筹", TravelTypeSelectActivity.class);
        ViewGroup tiles = (ViewGroup) types.findViewById(R.id.type_recommend_layout);
        assertTrue(AppDriver.waitFor(() -> tiles.getChildCount() > 0, 10000));
        // Tile 0 has no destination, so its home row stays hidden.
        tiles.getChildAt(0).performClick();
        Activity form = next(CrowdfundingCreateActivity.class);
        assertEquals(View.GONE, form.findViewById(R.id.home_layout).getVisibility());
        // An empty form is refused first for the missing name.
        form.findViewById(R.id.publishBtn).performClick();
        assertEquals("输入你的名字，让你的朋友找到你", ShadowToast.getTextOfLatestToast());
        type(form, R.id.name, "小林");
        type(form, R.id.target, "买冬衣");
        // With a name and a target but no remark, the form asks for more text.
        form.findViewById(R.id.publishBtn).performClick();
        assertEquals("多谢几个话，你的朋友会认真看的！", ShadowToast.getTextOfLatestToast());

        Activity copter = openPublishLink(main, "车里云图", PublishTravelActivity.class);
        type(copter, R.id.name, "小林");
        copter.findViewById(R.id.publishBtn).performClick();
        assertEquals("想和谁去？勇敢写出来", ShadowToast.getTextOfLatestToast());
        // Lets any request started by the refused click finish, so the empty posts check below
        // cannot pass too early.
        AppDriver.settle();
        assertTrue(server.state().posts.isEmpty());
        assertTrue(!copter.isFinishing());
    }

    // ---- 40. Share -------------------------------------------------------------------------

    @Test
    public void shareAnActivityEveryWay() throws Exception {
        Activity main = startLoggedIn("13800000004");
        ViewGroup cards = (ViewGroup) main.findViewById(R.id.main_recommend_layout);
        clickCard(cards, "周末去爬山");
        Activity detail = next(TravelDetailActivity.class);
        // The card title differs from the activity's name, so the activity is found by name among
        // all the server's activities; when several match, the last one seen is kept.
        State.Activity hike = null;
        for (State.Activity a : server.state().activities.values()) {
            hike = a.name.equals("西湖群山一日徒步") ? a : hike;
        }
        // shareUrl builds the expected link for the kind "travel" and the activity's id.
        String url = State.shareUrl("travel", hike.id);
        // the share image, downloaded once the detail is in
        java.lang.reflect.Field path = TravelDetailActivity.class.getDeclaredField("mPath");
        path.setAccessible(true);
        assertTrue(AppDriver.waitFor(() -> path.get(detail) != null, 10000));
        // WeChat friend, with the thumbnail made from the downloaded image
        Dialog dialog = share(detail, R.id.share);
        dialog.findViewById(R.id.share_weixin_lly).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(hike.name, req.message.title);
        assertTrue(req.message.thumbData != null && req.message.thumbData.length <= 32768);
        // The dialog closes after a choice, so every later share taps the button again to get a
        // new dialog.
        assertTrue(!dialog.isShowing());
        // Moments
        share(detail, R.id.share).findViewById(R.id.share_weixinpengyou_lly).performClick();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.getLastRequest()).scene);
        // Weibo through the system's send intent, when a Weibo app takes it
        share(detail, R.id.share).findViewById(R.id.share_sina_lly).performClick();
        // With no app registered for the send intent, the app only shows this toast and starts
        // nothing.
        assertEquals("未检测到微博客户端,请安装", ShadowToast.getTextOfLatestToast());
        ResolveInfo weibo = new ResolveInfo();
        weibo.activityInfo = new ActivityInfo();
        weibo.activityInfo.packageName = "com.sina.weibo";
        weibo.activityInfo.name = "com.sina.weibo.ComposerDispatchActivity";
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), weibo);
        share(detail, R.id.share).findViewById(R.id.share_sina_lly).performClick();
        // The send intent is taken from the application's started list, where every activity start
        // is recorded.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.sina.weibo", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("详情：" + url));
        // The attached stream must point to a file that exists, the share image written to disk.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
        // QQ and Qzone: the QQ stand-in answers cancelled
        share(detail, R.id.share).findViewById(R.id.share_qq_lly).performClick();
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
        // Reset so that the next check must see a toast raised by the Qzone tap, not the one left
        // by QQ.
        ShadowToast.reset();
        share(detail, R.id.share).findViewById(R.id.share_qzone_lly).performClick();
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
        // copy link
        share(detail, R.id.share).findViewById(R.id.share_copy_lly).performClick();
        ClipboardManager cm = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the activity name, a "|" and the label with the share URL.
        assertEquals(hike.name + "|详情：" + url, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareACaptainsPage() throws Exception {
        Activity main = startLoggedIn("13800000004");
        clickCard((ViewGroup) main.findViewById(R.id.main_recommend_layout), "山野阿峰");
        Activity page = next(UserPageActivity.class);
        // the share waits for the page's data and its share image ("数据准备中")
        assertTrue(AppDriver.waitFor(() -> {
            page.findViewById(R.id.share).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.share_weixin_lly) != null;
        }, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin_lly).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
        // A captain's page shares the "space" link keyed by that captain's uid, here the user with
        // mobile 13800000001.
        assertEquals(State.shareUrl("space", server.state().userByMobile("13800000001").uid),
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.title.startsWith("山野阿峰"));
    }

    // ---- Driving the app ---------------------------------------------------------------------

    /** The app from its launcher to the main screen, then logged in; the "me" tab is shown. */
    private Activity startLoggedIn(String mobile) throws Exception {
        // Stores the "showFlag"/"firstShow" preference as 1 before launch; the next(MainActivity)
        // call below depends on the launch leading to the main screen.
        StorageUtil.saveIntDataBySharedPreferences(RuntimeEnvironment.getApplication(), "showFlag", "firstShow", 1);
        AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        // Advances the clock by 3000 ms so the start screen's delayed step runs and starts the
        // main screen.
        AppDriver.advance(3000);
        Activity main = next(MainActivity.class);
        ViewGroup cards = (ViewGroup) main.findViewById(R.id.main_recommend_layout);
        // Waits for the home cards to load from the server before logging in, so callers can click
        // cards right away.
        assertTrue(AppDriver.waitFor(() -> cards.getChildCount() > 0, 10000));
        AppDriver.logIn(mobile, "123456");
        main.findViewById(R.id.main_tab_mine).performClick();
        return main;
    }

    /**
     * The home card "我要发布" opens the publishing page in the app's web view; tapping its link
     * (the web view hands taps to its client) opens the screen the link names.
     */
    private <T extends Activity> T openPublishLink(Activity main, String link, Class<T> screen) throws Exception {
        clickCard((ViewGroup) main.findViewById(R.id.main_recommend_layout), "我要发布");
        Activity web = next(UrlActivity.class);
        WebView view = (WebView) web.findViewById(R.id.webview);
        // Robolectric's web view does not render pages, so the loaded URL is read from the shadow
        // and fetched over HTTP to find the link.
        String page = shadowOf(view).getLastLoadedUrl();
        // Finds an anchor whose text is exactly the link followed by "<", and takes its href as
        // group 1. The link text goes into the pattern as is, so it is matched as a regular
        // expression.
        Matcher m = Pattern.compile("href=\"([^\"]+)\">" + link + "<").matcher(fetch(page));
        assertTrue(link + " on " + page, m.find());
        // Calling the client directly acts like a tap: the app's WebViewClient decides which
        // screen to start for the href.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(1));
        return waitNext(screen);
    }

    /**
     * Clicks the first card whose view-tree dump contains the title wrapped in double quotes, and
     * fails with an AssertionError when no card has it.
     */
    private static void clickCard(ViewGroup cards, String title) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (AppDriver.tree(cards.getChildAt(i)).contains("\"" + title + "\"")) {
                cards.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** Opens the next started screen of the class, passing over others started before it. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> screen) throws Exception {
        // Drains the started-activity queue in order. Intents for other classes, and implicit ones
        // with no component, are dropped, so an earlier screen cannot be taken later. An empty
        // queue fails with the latest toast to help diagnosis.
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return (T) AppDriver.open(i);
            }
        }
        throw new AssertionError("not started: " + screen.getSimpleName() + " (" + ShadowToast.getTextOfLatestToast() + ")");
    }

    /** Waits for the app's requests to start the screen, then opens it. */
    private static <T extends Activity> T waitNext(Class<T> screen) throws Exception {
        // A one-element array lets the lambda keep the intent it finds, since the lambda can only
        // capture effectively final locals.
        final Intent[] found = new Intent[1];
        // Polls for up to 15 seconds and drops non-matching intents, as next does. The result of
        // waitFor is ignored: the assertNotNull below reports a timeout with the latest toast.
        AppDriver.waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        }, 15000);
        assertNotNull("not started: " + screen.getSimpleName() + " (" + ShadowToast.getTextOfLatestToast() + ")", found[0]);
        return AppDriver.open(found[0]);
    }

    /**
     * Taps the screen's share button and returns the dialog, asserting that it is showing and has
     * the WeChat row.
     */
    private static Dialog share(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && d.findViewById(R.id.share_weixin_lly) != null);
        return d;
    }

    /** Picks the city from the city list that the destination row opens. */
    private static void pickCity(Activity form, String city) throws Exception {
        form.findViewById(R.id.place_layout).performClick();
        // The destination row starts the city list for a result. The test opens that screen
        // itself, because Robolectric does not start it.
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        Activity cities = AppDriver.open(asked.intent);
        ListView list = (ListView) cities.findViewById(R.id.live_list);
        // The search starts at position 1, so row 0 is never chosen, and rows that are not
        // CityInfo are skipped. It stops at the first matching name.
        for (int i = 1; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof cn.pelbeno.sahuan.model.CityInfo && city.equals(((cn.pelbeno.sahuan.model.CityInfo) item).getCityName())) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        // Tapping a city must finish the list. If no row matched, nothing was tapped and this
        // check fails.
        assertTrue(cities.isFinishing());
        // The result carries no data, yet the form must still show the city, so the choice reaches
        // the form through something other than the result intent.
        shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(city, text(form, R.id.place_text));
    }

    /** Taps the "add photo" tile; the photo picker answers with the files. */
    private static void pickPhotos(Activity form, View addTile, String... paths) {
        addTile.performClick();
        answerPhotos(form, paths);
    }

    private static void answerPhotos(Activity form, String... paths) {
        // The request must target PhotoSelectActivity. The chosen paths go through the shared
        // "SelectPhotos" map entry before the result arrives, because the result itself carries no
        // data.
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("cn.pelbeno.sahuan.ui.PhotoSelectActivity", asked.intent.getComponent().getClassName());
        TazuApplication.mHashMap.put("SelectPhotos", new ArrayList<String>(Arrays.asList(paths)));
        shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /** A photo on the device: a one-colour JPEG. */
    private static String photo(String name, int rgb) throws Exception {
        // A small 64 by 48 image in one colour is enough to upload and count.
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                b.setRGB(x, y, rgb);
            }
        }
        // Stored in the app's files directory as name plus ".jpg"; reusing a name overwrites the
        // earlier photo.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg");
        javax.imageio.ImageIO.write(b, "jpg", f);
        return f.getAbsolutePath();
    }

    /**
     * Sets the text directly, with no key events, so only code that reads the field's text sees
     * the change.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A page of the server stand-in (the JVM's proxy setting leads there). */
    private static String fetch(String url) throws Exception {
        // The "\A" delimiter makes the whole body one token; an empty body gives "". Both streams
        // close through try-with-resources.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
