/*
 * Drives the app's browsing screens end to end under Robolectric, against an in-process
 * SahuanServer whose State the tests both seed and read. Each test gets a new server in setUp. It
 * reaches screens by clicking through MainActivity after a StartActivity launch, or by opening an
 * Intent directly. AppDriver.openNext turns the next started Intent into a live activity, and
 * AppDriver.waitFor polls for up to ten seconds until server-loaded views settle. The helpers at
 * the end count list rows without header and footer rows and read text from views. Two of them
 * check the class of the next started screen: next consumes that Intent, while startedNext polls
 * for it.
 */
package cn.pelbeno.sahuan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.pelbeno.sahuan.AppDriver;
import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.ui.AlbumListActivity;
import cn.pelbeno.sahuan.ui.BarCodeResultActivity;
import cn.pelbeno.sahuan.ui.CaptainCommentListActivity;
import cn.pelbeno.sahuan.ui.CaptainListActivity;
import cn.pelbeno.sahuan.ui.CityListActivity;
import cn.pelbeno.sahuan.ui.LiveListActivity;
import cn.pelbeno.sahuan.ui.LoginActivity;
import cn.pelbeno.sahuan.ui.MainActivity;
import cn.pelbeno.sahuan.ui.PhotoListActivity;
import cn.pelbeno.sahuan.ui.PicShowActivity;
import cn.pelbeno.sahuan.ui.SearchActivity;
import cn.pelbeno.sahuan.ui.SearchResultActivity;
import cn.pelbeno.sahuan.ui.SimpleTravelListActivity;
import cn.pelbeno.sahuan.ui.StartActivity;
import cn.pelbeno.sahuan.ui.TravelCommentListActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import cn.pelbeno.sahuan.ui.TravelListActivity;
import cn.pelbeno.sahuan.ui.TravelListFragment;
import cn.pelbeno.sahuan.ui.TravelPublishActivity;
import cn.pelbeno.sahuan.ui.UrlActivity;
import cn.pelbeno.sahuan.ui.UserPageActivity;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.TazuWebViewClient;
import cn.yohoutils.SafetyUtil;
import cn.yohoutils.StorageUtil;
import sahuan.server.SahuanServer;
import sahuan.server.State;

/** Jobs 17–22: search, local guides by city, a user's page, an activity and its reviews, favourites, web pages. */
@RunWith(RobolectricTestRunner.class)
public class BrowseContentJobsTest {

    /**
     * Each test gets a new server, so it sees the seed data plus only its own changes.
     */
    private SahuanServer server;
    /**
     * Tests write to this state before opening screens, such as extra users or padded albums. They
     * also read it for expected uids and counts instead of hard-coding them.
     */
    private State state;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
        state = server.state();
    }

    /**
     * Runs even when a test fails, so the next setUp can start its own server.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    // ---- 17. search -------------------------------------------------------------------------------

    @Test
    public void searchShowsUsersLivesActivitiesAndTheirMoreLists() throws Exception {
        // Adds five users whose nicknames contain the keyword, so the user block is expected to
        // hold five rows and the fifth to show the total 共5人.
        for (int i = 1; i <= 5; i++) state.newUser("1390000000" + i).nickname = "徒步达人" + i;
        MainActivity main = startMain();
        final Activity result = search(main, "徒步");
        assertTrue(result instanceof SearchResultActivity);
        final ViewGroup users = (ViewGroup) result.findViewById(R.id.user_layout);
        // Results come from the server after the screen opens, so the child count is polled, not
        // read once.
        assertTrue(AppDriver.waitFor(() -> users.getChildCount() == 5, 10000));
        assertEquals("共5人", ((TextView) users.getChildAt(4).findViewById(R.id.more)).getText().toString());
        // The single live and single activity match come from the seed data, not from the users
        // added above.
        assertEquals("直播 (1个结果)", text(result, R.id.live_num));
        assertEquals("活动(1个结果)", text(result, R.id.travel_num));

        // The click only starts UserPageActivity. next() consumes that Intent without opening it
        // and checks that its UserID is the first added user's uid.
        users.getChildAt(0).performClick();
        assertEquals(state.userByMobile("13900000001").uid, next(UserPageActivity.class).getStringExtra("UserID"));
        users.getChildAt(4).performClick();
        final Activity people = AppDriver.openNext();
        assertTrue(people instanceof CaptainListActivity);
        assertEquals("\"徒步\"的人", text(people, R.id.title));
        // The people list loads on its own, so its five rows are polled as well.
        assertTrue(AppDriver.waitFor(() -> rows(people) == 5, 10000));
        result.findViewById(R.id.live_num).performClick();
        Activity lives = AppDriver.openNext();
        assertTrue(lives instanceof LiveListActivity);
        assertEquals("\"徒步\"的直播", text(lives, R.id.title));
        result.findViewById(R.id.travel_num).performClick();
        final Activity travels = AppDriver.openNext();
        assertTrue(travels instanceof TravelListActivity);
        assertEquals("\"徒步\"的活动", text(travels, R.id.title));
        // The activity list shows its rows inside a fragment, so they are counted through
        // travelPage rather than the activity's own list.
        assertTrue(AppDriver.waitFor(() -> rows(travelPage(travels)) == 1, 10000));

        // the keyword is in the history the next time
        main.findViewById(R.id.search).performClick();
        Activity again = AppDriver.openNext();
        // The keyword just searched is expected at index 0 of the history rows.
        assertEquals("徒步", text(((ViewGroup) again.findViewById(R.id.keyword_view)).getChildAt(0), R.id.keyword));
    }

    @Test
    public void searchChecksTheKeywordKeepsTenAndDeletesHistory() throws Exception {
        MainActivity main = startMain();
        // an empty keyword
        main.findViewById(R.id.search).performClick();
        SearchActivity search = (SearchActivity) AppDriver.openNext();
        ((EditText) search.findViewById(R.id.editKeyword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.openNext());
        // nothing found
        search(main, "无此词");
        // The empty-result toast appears only after the server replies.
        assertTrue(AppDriver.waitFor(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // With 无此词 this makes eleven keywords. The history keeps ten, newest first: 词10 at index 0
        // and 词1 at index 9, so 无此词 has fallen off.
        for (int i = 1; i <= 10; i++) search(main, "词" + i);
        main.findViewById(R.id.search).performClick();
        SearchActivity history = (SearchActivity) AppDriver.openNext();
        ViewGroup rows = (ViewGroup) history.findViewById(R.id.keyword_view);
        assertEquals(10, rows.getChildCount());
        assertEquals("词10", text(rows.getChildAt(0), R.id.keyword));
        assertEquals("词1", text(rows.getChildAt(9), R.id.keyword));
        // Deleting a row updates the open screen at once: 10 rows become 9 and 词9 moves up to
        // index 0.
        rows.getChildAt(0).findViewById(R.id.del).performClick();
        assertEquals(9, rows.getChildCount());
        assertEquals("词9", text(rows.getChildAt(0), R.id.keyword));
    }

    // ---- 18. local guides by city -----------------------------------------------------------------

    @Test
    public void localGuidesByCityFromACaptainsCity() throws Exception {
        MainActivity main = startMain();
        Activity page = homeCard(main, "山野阿峰");
        // The city field is filled from the server, and polling it also shows that the page has
        // loaded.
        assertTrue(AppDriver.waitFor(() -> "杭州".equals(text(page, R.id.user_local)), 10000));
        page.findViewById(R.id.user_local).performClick();
        Activity cities = AppDriver.openNext();
        assertTrue(cities instanceof CityListActivity);
        ListView list = (ListView) cities.findViewById(R.id.live_list);
        // rowOf gives the adapter position, headers included, and no row view is passed.
        list.performItemClick(null, rowOf(list, "成都"), 0);
        final Activity captains = AppDriver.openNext();
        assertTrue(captains instanceof CaptainListActivity);
        assertEquals("当地向导", text(captains, R.id.title));
        assertTrue(AppDriver.waitFor(() -> rows(captains) == 1, 10000));
        ListView rows = (ListView) captains.findViewById(R.id.live_list);
        rows.performItemClick(null, 0, 0);
        // The one guide listed for 成都 must open the page of the seeded user with that mobile.
        assertEquals(state.userByMobile("13800000002").uid, next(UserPageActivity.class).getStringExtra("UserID"));

        // a city with no guide
        list.performItemClick(null, rowOf(list, "拉萨"), 0);
        final Activity none = AppDriver.openNext();
        assertTrue(AppDriver.waitFor(() -> none.findViewById(R.id.layout_blank).getVisibility() == View.VISIBLE, 10000));
    }

    // ---- 19. a user's page ------------------------------------------------------------------------

    @Test
    public void captainPageAvatarLivesActivitiesAlbumsAndReviews() throws Exception {
        State.User feng = state.userByMobile("13800000001");
        State.Album album = state.albumsOf(feng.uid).get(0);
        while (album.photos.size() < 9) album.photos.add(album.photos.get(0));
        MainActivity main = startMain();
        final Activity page = homeCard(main, "山野阿峰");
        assertTrue(AppDriver.waitFor(() -> "山野阿峰的主页".equals(text(page, R.id.title)), 10000));
        assertEquals("小友资料", text(page, R.id.info_title));
        // A captain's page shows two reviews and a visible pay button. The ordinary-user test
        // expects both to be hidden.
        assertEquals("评价(2)", text(page, R.id.user_comment_count));
        assertEquals(View.VISIBLE, page.findViewById(R.id.payBtn).getVisibility());

        page.findViewById(R.id.user_avatar).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.full_layout).getVisibility());
        // The progress view turning GONE marks the full-size avatar as shown.
        assertTrue(AppDriver.waitFor(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE, 10000));
        // saving waits for the share image's download, which the page starts with its data
        java.lang.reflect.Field loading = UserPageActivity.class.getDeclaredField("mIsImageLoading");
        loading.setAccessible(true);
        assertTrue(AppDriver.waitFor(() -> !loading.getBoolean(page), 10000));
        page.findViewById(R.id.picsave).performClick();
        // The expected file name is built from SafetyUtil.encryptStringToMd5 of the avatar
        // address, so the test can find the saved file.
        final File avatar = new File(ConfigManager.IMG_PATH + "avatar_" + SafetyUtil.encryptStringToMd5(feng.avatar, "32") + ".jpg");
        // The file length and the toast are polled together, because the save finishes after the
        // click returns.
        assertTrue(AppDriver.waitFor(() -> avatar.length() > 0 && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片保存到"), 10000));

        page.findViewById(R.id.user_live).performClick();
        final Activity lives = AppDriver.openNext();
        assertTrue(lives instanceof LiveListActivity);
        final ListView liveRows = ((PullToRefreshListView) lives.findViewById(R.id.live_list)).getRefreshableView();
        // The live list sits inside a pull-to-refresh wrapper. Its inner ListView's header and
        // footer rows are subtracted, so 1 means exactly one live.
        assertTrue(AppDriver.waitFor(() -> liveRows.getAdapter().getCount() - liveRows.getHeaderViewsCount() - liveRows.getFooterViewsCount() == 1, 10000));
        page.findViewById(R.id.user_travel).performClick();
        final Activity published = AppDriver.openNext();
        assertTrue(published instanceof SimpleTravelListActivity);
        // The expected count comes from state.publishedBy, so it follows the seed data.
        assertTrue(AppDriver.waitFor(() -> rows(published) == state.publishedBy(feng.uid).size(), 10000));
        page.findViewById(R.id.user_comment).performClick();
        final Activity reviews = AppDriver.openNext();
        assertTrue(reviews instanceof CaptainCommentListActivity);
        assertTrue(AppDriver.waitFor(() -> rows(reviews) == 2, 10000));

        page.findViewById(R.id.user_album).performClick();
        final Activity albums = AppDriver.openNext();
        assertTrue(albums instanceof AlbumListActivity);
        assertTrue(AppDriver.waitFor(() -> rows(albums) == 2, 10000));
        // The row is built straight from the adapter, then searched among its touchable views for
        // the 共9张 link. If the link is missing, the row's view tree becomes the failure message.
        View first = row(albums, 0);
        TextView more = null;
        for (View v : first.getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("共9张")) more = (TextView) v;
        }
        assertNotNull(AppDriver.tree(first), more);
        more.performClick();
        final Activity photos = AppDriver.openNext();
        assertTrue(photos instanceof PhotoListActivity);
        final AdapterView<?> grid = (AdapterView<?>) photos.findViewById(R.id.grid_view);
        assertTrue(AppDriver.waitFor(() -> grid.getAdapter().getCount() == 9, 10000));
        // Position 1 is the second photo, so the viewer's index must read 2/9.
        grid.performItemClick(null, 1, 0);
        final Activity show = AppDriver.openNext();
        assertTrue(show instanceof PicShowActivity);
        assertEquals("2/9", text(show, R.id.pager_index));
        ViewGroup pager = (ViewGroup) show.findViewById(R.id.pic_viewpager);
        pager.getChildAt(0).findViewById(R.id.picsave).performClick();
        assertTrue(AppDriver.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片保存到：" + ConfigManager.DOWNLOAD_PATH + "you_"), 10000));
        // 图片保存到： is six characters, so substring(6) is the saved path, and that file must not be
        // empty.
        assertTrue(new File(ShadowToast.getTextOfLatestToast().substring(6)).length() > 0);
    }

    @Test
    public void ordinaryUserByNicknameAndUnknownUsers() throws Exception {
        State.User lin = state.userByMobile("13800000004");
        // Only a nickname is passed, with no UserID, so the page must look the user up through the
        // server.
        final Activity page = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class)
                .putExtra("nickname", lin.nickname));
        // An ordinary user's page shows TA的资料, a join time and a visited-city count, and hides the
        // pay button and the review block.
        assertTrue(AppDriver.waitFor(() -> "TA的资料".equals(text(page, R.id.info_title)), 10000));
        assertEquals(lin.nickname + "的主页", text(page, R.id.title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.jointime_layout).getVisibility());
        assertEquals("TA走过2个城市", text(page, R.id.visit_count));
        assertEquals(View.GONE, page.findViewById(R.id.payBtn).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.user_comment_layout).getVisibility());

        final Activity nobody = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class)
                .putExtra("nickname", "无此人"));
        // An unknown nickname makes the page finish and show a toast containing 用户不存在.
        assertTrue(AppDriver.waitFor(() -> nobody.isFinishing(), 10000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("用户不存在"));
        // With neither extra, the page is already finishing when open returns, without waiting for
        // the server.
        assertTrue(AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class)).isFinishing());
    }

    // ---- 20. an activity and its reviews ----------------------------------------------------------

    @Test
    public void activityPageBannerPublisherLinksAndReviews() throws Exception {
        State.Activity hike = activityNamed("西湖群山一日徒步");
        MainActivity main = startMain();
        final Activity detail = homeCard(main, "周末去爬山");
        // The review count is polled as the sign that the details have loaded. The checks after it
        // read fields filled by the same load.
        assertTrue(AppDriver.waitFor(() -> "评价(2)".equals(text(detail, R.id.comment_count)), 10000));
        assertEquals(hike.name, text(detail, R.id.travel_name));
        // The banner has one page for each picture in the seeded activity.
        assertEquals(hike.pictures.size(), ((android.support.v4.view.ViewPager) detail.findViewById(R.id.index_viewpager)).getAdapter().getCount());
        // Sign-up is enabled here. The closed activity below must show it disabled.
        assertTrue(detail.findViewById(R.id.signUp).isEnabled());

        detail.findViewById(R.id.nickname).performClick();
        assertEquals(hike.publisherUid, next(UserPageActivity.class).getStringExtra("UserID"));
        // a link in the content opens the user page the server names
        WebView content = (WebView) detail.findViewById(R.id.webview_content);
        // The client's shouldOverrideUrlLoading is called directly with a share link built by
        // State.shareUrl for the publisher. The page it starts is polled with startedNext because
        // the start comes after the link is resolved.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content,
                State.shareUrl(TazuPublicFunction.SWITCH_SPACE, hike.publisherUid));
        assertTrue(AppDriver.waitFor(() -> startedNext(UserPageActivity.class) != null, 10000));

        detail.findViewById(R.id.comment_count).performClick();
        final Activity reviews = AppDriver.openNext();
        assertTrue(reviews instanceof TravelCommentListActivity);
        assertTrue(AppDriver.waitFor(() -> rows(reviews) == 2, 10000));
        // The view-tree dump must contain a seeded review's text.
        assertTrue(AppDriver.tree(reviews.getWindow().getDecorView()).contains("强度适中，新手也能走"));

        // sign-up closed
        final Activity closed = openDetail(activityNamed("千岛湖环湖骑行"));
        assertTrue(AppDriver.waitFor(() -> "千岛湖环湖骑行".equals(text(closed, R.id.travel_name)), 10000));
        assertFalse(closed.findViewById(R.id.signUp).isEnabled());
    }

    // ---- 21. favourites ---------------------------------------------------------------------------

    @Test
    public void favouriteToggleNeedsLoginAndShowsInMine() throws Exception {
        State.Activity camp = activityNamed("浙西大峡谷两日露营");
        final Activity out = openDetail(camp);
        assertTrue(AppDriver.waitFor(() -> camp.name.equals(text(out, R.id.travel_name)), 10000));
        // When logged out, the favourite button starts LoginActivity.
        out.findViewById(R.id.fav).performClick();
        assertNotNull(next(LoginActivity.class));

        AppDriver.logIn("13800000005", "123456");
        final String jie = state.userByMobile("13800000005").uid;
        final Activity in = openDetail(camp);
        assertTrue(AppDriver.waitFor(() -> camp.name.equals(text(in, R.id.travel_name)), 10000));
        in.findViewById(R.id.fav).performClick();
        // Each click toggles membership in the server's camp.favs: add, remove, add. The camp ends
        // favourited, so the list below includes it.
        assertTrue(AppDriver.waitFor(() -> camp.favs.contains(jie), 10000));
        in.findViewById(R.id.fav).performClick();
        assertTrue(AppDriver.waitFor(() -> !camp.favs.contains(jie), 10000));
        in.findViewById(R.id.fav).performClick();
        assertTrue(AppDriver.waitFor(() -> camp.favs.contains(jie), 10000));

        MainActivity main = startMain();
        main.findViewById(R.id.fav_travel_layout).performClick();
        final Activity favs = AppDriver.openNext();
        assertEquals("我收藏的活动", text(favs, R.id.title));
        // Two rows: the camp just added plus one favourite the seed already holds for this user.
        assertTrue(AppDriver.waitFor(() -> rows(favs) == 2, 10000));
        main.findViewById(R.id.join_travel_layout).performClick();
        final Activity joined = AppDriver.openNext();
        assertEquals("我参加的活动", text(joined, R.id.title));
        assertTrue(AppDriver.waitFor(() -> rows(joined) == 1, 10000));
        main.findViewById(R.id.publish_travel_layout).performClick();
        final Activity mine = AppDriver.openNext();
        // This user has published nothing, so the blank layout offers 去 发 布.
        assertTrue(AppDriver.waitFor(() -> mine.findViewById(R.id.layout_blank).getVisibility() == View.VISIBLE, 10000));
        assertEquals("去 发 布", text(mine, R.id.tryrefreshbtn));
        mine.findViewById(R.id.tryrefreshbtn).performClick();
        assertNotNull(next(TravelPublishActivity.class));
        // Opening the publish screen this way leaves type 1 in TazuApplication.mHashMap.
        assertEquals(1, TazuApplication.mHashMap.get("type"));
    }

    @Test
    public void emptyFavouritesOfferBrowsing() throws Exception {
        AppDriver.logIn("13800000003", "123456");
        MainActivity main = startMain();
        main.findViewById(R.id.fav_travel_layout).performClick();
        final Activity favs = AppDriver.openNext();
        // This user has no favourites, so the blank layout shows its browse button.
        assertTrue(AppDriver.waitFor(() -> favs.findViewById(R.id.layout_blank).getVisibility() == View.VISIBLE, 10000));
        assertEquals("随便看看", text(favs, R.id.tryrefreshbtn));
        favs.findViewById(R.id.tryrefreshbtn).performClick();
        // The started Intent is built into a real TravelListActivity through a controller, not
        // openNext, so it can be recreated.
        ActivityController<TravelListActivity> browse = Robolectric.buildActivity(TravelListActivity.class, next(TravelListActivity.class)).setup();
        // made again (as on rotation), its pages come back from the fragment manager and still take the weekday filter
        final TravelListActivity again = browse.recreate().get();
        ((ViewGroup) again.findViewById(R.id.multi_view)).getChildAt(3).performClick();// 星期三
        again.findViewById(R.id.filter).performClick();
        // weekdays[2] is the flag that the Wednesday filter must match, and the expected row count
        // is read from the seed state.
        final long onWednesday = state.activities.values().stream().filter(a -> a.weekdays[2]).count();
        // rows(page) gives -1 until the recreated fragment has a view, so the poll cannot pass
        // early.
        assertTrue(AppDriver.waitFor(() -> rows(travelPage(again)) == onWednesday, 10000));
    }

    // ---- 22. a web page in the app ----------------------------------------------------------------

    @Test
    public void webPageLinksGoWhereTheServerSays() throws Exception {
        State.Activity camp = activityNamed("浙西大峡谷两日露营");
        MainActivity main = startMain();
        Activity web = homeCard(main, "露营季");
        assertTrue(web instanceof UrlActivity);
        WebView view = (WebView) web.findViewById(R.id.webview);
        // The first page loaded must have /page/search/ in its address.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("/page/search/"));
        // The cast also checks that the app installed its own client on this WebView.
        TazuWebViewClient client = (TazuWebViewClient) shadowOf(view).getWebViewClient();

        // our share link: the activity's page
        client.shouldOverrideUrlLoading(view, State.shareUrl(TazuPublicFunction.SWITCH_TRAVEL, camp.id));
        assertTrue(AppDriver.waitFor(() -> startedNext(TravelDetailActivity.class) != null, 10000));
        // another web page: in this web view
        client.shouldOverrideUrlLoading(view, "http://example.org/a#b");
        assertTrue(AppDriver.waitFor(() -> "http://example.org/ab".equals(shadowOf(view).getLastLoadedUrl()), 10000));
        // something the router doesn't know: shown as text
        client.shouldOverrideUrlLoading(view, "weixin://dl/chat");
        assertTrue(AppDriver.waitFor(() -> startedNext(BarCodeResultActivity.class) != null, 10000));
        // The unknown link reaches BarCodeResultActivity as a JSON string under BARCODE_RESULT in
        // mHashMap, with the raw link as "val".
        assertEquals("weixin://dl/chat", new org.json.JSONObject((String) TazuApplication.mHashMap.get(BarCodeResultActivity.BARCODE_RESULT)).getString("val"));
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private MainActivity startMain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stored before StartActivity opens, so that it reads the value as set.
        StorageUtil.saveIntDataBySharedPreferences(app, "showFlag", "firstShow", 1);
        // the chosen city is the server's default one (files outlive a test), as after choosing it
        ConfigManager.saveCurCity(server.state().defaultCity);
        TazuPublicFunction.getUserAgent(app);
        AppDriver.open(new Intent(app, StartActivity.class));
        // Moves the clock 3000 ms so StartActivity's timed work runs and it starts the main
        // screen, which openNext then opens.
        AppDriver.advance(3000);
        return (MainActivity) AppDriver.openNext();
    }

    /** Types the keyword on the search screen (from the find tab's search icon) and opens the result screen. */
    private static Activity search(MainActivity main, String keyword) throws Exception {
        // Expects the main screen's search icon to start SearchActivity.
        main.findViewById(R.id.search).performClick();
        SearchActivity search = (SearchActivity) AppDriver.openNext();
        EditText box = (EditText) search.findViewById(R.id.editKeyword);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Returns the screen started after DONE, or null if none was started.
        return AppDriver.openNext();
    }

    /** Taps the home card that shows the text and opens its screen. */
    private static Activity homeCard(MainActivity main, String shows) throws Exception {
        final LinearLayout cards = (LinearLayout) main.findViewById(R.id.main_recommend_layout);
        // A one-slot array so the polling lambda can record the card. If several cards match, the
        // last one wins.
        final View[] card = new View[1];
        boolean shown = AppDriver.waitFor(() -> {
            for (int i = 0; i < cards.getChildCount(); i++) {
                if (AppDriver.tree(cards.getChildAt(i)).contains(shows)) card[0] = cards.getChildAt(i);
            }
            return card[0] != null;
        }, 10000);
        // If no card appears in ten seconds, the dump of every card is the failure message.
        assertTrue(AppDriver.tree(cards), shown);
        card[0].performClick();
        return AppDriver.openNext();
    }

    private static Activity openDetail(State.Activity a) throws Exception {
        return AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), TravelDetailActivity.class)
                .putExtra("travelID", a.id));
    }

    /** The next screen started, which must be of the class (not opened). */
    private static Intent next(Class<?> screen) {
        // getNextStartedActivity removes the Intent from the queue, so a later openNext won't open
        // it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The next screen started (which must be of the class), or null while none has been. */
    private static Intent startedNext(Class<?> screen) {
        // Peeking first lets polls return null without consuming anything. Once an Intent is there
        // it is removed, and then its class is checked.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next == null) return null;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int rows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.live_list);
        // A list with no adapter yet counts as 0, so polls before loading fail quietly. Only
        // header rows are subtracted here.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static View row(Activity a, int i) {
        ListView list = (ListView) a.findViewById(R.id.live_list);
        // Builds a new row view from the adapter with no recycled view, for the given position.
        return list.getAdapter().getView(i, null, list);
    }

    private static int rowOf(ListView list, String city) {
        // Starts after the header rows, so only adapter items are cast to CityInfo. A missing city
        // fails with its name.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (city.equals(((cn.pelbeno.sahuan.model.CityInfo) list.getAdapter().getItem(i)).getCityName())) return i;
        }
        throw new AssertionError(city);
    }

    private static TravelListFragment travelPage(Activity a) {
        // The first fragment the manager holds. After recreation this is the restored page.
        return (TravelListFragment) a.getFragmentManager().getFragments().get(0);
    }

    private static int rows(TravelListFragment page) {
        // -1 means the fragment has no view yet, which never equals a real count.
        if (page.getView() == null) return -1;
        ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.live_list)).getRefreshableView();
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * A linear search by exact name. A missing name fails the test with that name.
     */
    private State.Activity activityNamed(String name) {
        for (State.Activity a : state.activities.values()) {
            if (a.name.equals(name)) return a;
        }
        throw new AssertionError(name);
    }
}
