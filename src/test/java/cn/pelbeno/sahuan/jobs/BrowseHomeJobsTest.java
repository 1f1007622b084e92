/*
 * Drives the app's home page, city picker, QR scanner, activity lists and discover tab inside
 * Robolectric against an in-process SahuanServer. Expectations are computed from the server's
 * State. Each test starts the server in setUp and reaches MainActivity through startMain, which
 * runs the splash and then builds the activity the splash launched. Tests act on views by id and
 * wait with AppDriver.waitFor until the server's answers reach the screen. Some tests change State
 * mid-test so that a refresh has something new to show. Helpers feed synthetic camera frames,
 * finger pulls and an offline broadcast; tearDown clears the faked location and stops the server.
 */
package cn.pelbeno.sahuan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.pelbeno.sahuan.AppDriver;
import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.core.TazuPoolExecutor;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.ui.BarCodeActivity;
import cn.pelbeno.sahuan.ui.BarCodeResultActivity;
import cn.pelbeno.sahuan.ui.CityListActivity;
import cn.pelbeno.sahuan.ui.LiveDetailActivity;
import cn.pelbeno.sahuan.ui.MainActivity;
import cn.pelbeno.sahuan.ui.StartActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import cn.pelbeno.sahuan.ui.TravelListFragment;
import cn.pelbeno.sahuan.ui.UrlActivity;
import cn.pelbeno.sahuan.ui.UserPageActivity;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.yohoutils.StorageUtil;
import sahuan.server.SahuanServer;
import sahuan.server.State;

/** Jobs 12–16: the home page, choosing the city, scanning a QR code, activities by type and day, discover. */
@RunWith(RobolectricTestRunner.class)
public class BrowseHomeJobsTest {

    /**
     * A new server and State are made for every test, so cards, activities or cities that one test
     * adds never reach another.
     */
    private SahuanServer server;
    private State state;
    /**
     * Kept so a test can recreate MainActivity as on rotation; startMain replaces it on every
     * call.
     */
    private ActivityController<MainActivity> mainScreen;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
        state = server.state();
    }

    @After
    public void tearDown() {
        // Zeros the faked location and nulls its names, so a test that sets a location leaves no
        // located city behind; the offline test relies on this to see the fallback city.
        LocationClient.setLocation(0, 0, 0, null, null, null, null);
        server.stop();
    }

    // ---- 12. the home page ----------------------------------------------------------------------

    @Test
    public void homeCardsOpenTheirScreensAndPullRefreshes() throws Exception {
        final Activity main = startMain();
        final LinearLayout cards = (LinearLayout) main.findViewById(R.id.main_recommend_layout);
        // the default city's cards, each opening the screen of its type
        final List<State.Link> shown = cardsOf(state.defaultCity);
        // The card views are built in the same order as the server's list, so child i is checked
        // against shown.get(i) below.
        assertTrue(AppDriver.waitFor(() -> cards.getChildCount() == shown.size(), 10000));
        for (int i = 0; i < shown.size(); i++) {
            State.Link card = shown.get(i);
            // Each card is checked by the extra its screen receives: a travel card passes a
            // TravelInfo whose id is the card's val, a space card passes the user id, and any type
            // not listed falls through to the web screen with val as its url.
            if (card.type.equals(TazuPublicFunction.SWITCH_TRAVEL)) {
                assertEquals(card.val, ((TravelInfo) clickOpens(cards.getChildAt(i), TravelDetailActivity.class)
                        .getSerializableExtra("travelInfo")).getTravelID());
            } else if (card.type.equals(TazuPublicFunction.SWITCH_SPACE)) {
                assertEquals(card.val, clickOpens(cards.getChildAt(i), UserPageActivity.class).getStringExtra("UserID"));
            } else if (card.type.equals(TazuPublicFunction.SWITCH_LIVE_DETAIL)) {
                clickOpens(cards.getChildAt(i), LiveDetailActivity.class);
            } else {
                assertEquals(card.val, clickOpens(cards.getChildAt(i), UrlActivity.class).getStringExtra("url"));
            }
        }

        // A card added after the first load only appears after a pull; since it is appended to
        // homeCards it must show up last, at index shown.size().
        State.Link card = State.link(TazuPublicFunction.SWITCH_TRAVEL, activityNamed("京郊十三陵骑行").id);
        card.title = "新上架";
        state.homeCards.add(card);
        pull(main.findViewById(R.id.scroll_view));
        assertTrue(AppDriver.waitFor(() -> cards.getChildCount() == shown.size() + 1, 10000));
        assertTrue(AppDriver.tree(cards.getChildAt(shown.size())).contains("新上架"));
    }

    // ---- 13. choosing the city ------------------------------------------------------------------

    @Test
    public void chooseCityFromTheServerListReloadsHome() throws Exception {
        // The address parts put the device in 成都, so the city label comes from the location rather
        // than from saved settings.
        LocationClient.setLocation(30.6, 104.1, 61, "四川省成都市", "四川", "成都", "春熙路");
        final MainActivity main = startMain();
        TextView label = (TextView) main.findViewById(R.id.menu_city);
        assertEquals("成都", label.getText().toString());
        label.performClick();
        Activity cities = AppDriver.openNext();
        assertTrue(cities instanceof CityListActivity);
        String head = AppDriver.tree(cities.findViewById(R.id.gps_layout));
        assertTrue(head, head.contains("成都"));
        int hot = 0;
        for (State.City c : state.cities) hot += c.hot ? 1 : 0;
        // The hot row holds one view per city flagged hot; for example, three hot cities give
        // three children.
        assertEquals(hot, ((ViewGroup) cities.findViewById(R.id.hot_layout)).getChildCount());
        ListView list = (ListView) cities.findViewById(R.id.live_list);
        // The header row (the GPS row) counts in the adapter, so there is one row more than there
        // are cities.
        assertEquals(state.cities.size() + 1, list.getAdapter().getCount());
        // the side bar: "L" jumps to 拉萨
        View bar = cities.findViewById(R.id.sidebar);
        // The side bar is taken as 27 equal bands; y = height × 12.5 / 27 lands in the middle of
        // band 12 (counting from 0), the band the test expects to be L.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 12.5f / 27, 0));
        assertEquals(rowOf(list, "拉萨"), list.getSelectedItemPosition());

        // a tap on the header outside the GPS row picks no city
        list.performItemClick(null, 0, 0);
        // Position 0 is the header, so the picker stays open.
        assertFalse(cities.isFinishing());
        // choose 北京 in the list
        int pos = rowOf(list, "北京");
        list.performItemClick(null, pos, pos);
        // Choosing a real row finishes the picker. Its result is then handed to MainActivity by
        // hand, because the test must deliver the started-for-result intent back itself.
        assertTrue(cities.isFinishing());
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals("北京", label.getText().toString());
        assertEquals("北京", ConfigManager.getCurCity());
        // The chosen city is also written into the app's user agent in percent-encoded UTF-8.
        assertTrue(TazuApplication.USER_AGENT.contains("city/%E5%8C%97%E4%BA%AC"));
        final LinearLayout cards = (LinearLayout) main.findViewById(R.id.main_recommend_layout);
        // The reload counts as done once a card that only 北京 has appears; after that, the card
        // count must equal 北京's cards plus the cards with no city.
        assertTrue(AppDriver.waitFor(() -> AppDriver.tree(cards).contains("周末骑起来"), 10000));
        assertEquals(cardsOf("北京").size(), cards.getChildCount());
    }

    // ---- 14. scanning a QR code -----------------------------------------------------------------

    @Test
    public void scanningAShareCodeOpensItsScreen() throws Exception {
        Activity main = startMain();
        main.findViewById(R.id.menu_qrcode).performClick();
        // The scanner is started from MainActivity; openNext gives the activity that was started.
        BarCodeActivity scan = (BarCodeActivity) AppDriver.openNext();
        State.Activity ride = activityNamed("京郊十三陵骑行");
        // showCode renders the share link as a QR code in a preview frame, so the scanner's
        // decoder runs on it as it would on a camera image.
        showCode(scan, State.shareUrl(TazuPublicFunction.SWITCH_TRAVEL, ride.id));
        assertTrue(AppDriver.waitFor(scan::isFinishing, 10000));
        // The scanner starts the detail screen with a travelID string extra, unlike home cards,
        // which pass a TravelInfo.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TravelDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ride.id, next.getStringExtra("travelID"));
    }

    @Test
    public void scanningPlainTextOrNothingOrOffline() throws Exception {
        Activity main = startMain();
        main.findViewById(R.id.menu_qrcode).performClick();
        BarCodeActivity scan = (BarCodeActivity) AppDriver.openNext();
        // a frame without a code: the scanner waits for the next frame
        feed(scan, new byte[640 * 480 * 3 / 2]);
        // A frame of all-zero bytes holds no code, so the scanner must keep running.
        assertFalse(scan.isFinishing());
        // text that links nowhere is shown as it is
        showCode(scan, "撒欢 2024");
        // Text that is not a share link finishes the scanner and opens BarCodeResultActivity with
        // the text unchanged.
        assertTrue(AppDriver.waitFor(scan::isFinishing, 10000));
        Activity result = AppDriver.openNext();
        assertTrue(result instanceof BarCodeResultActivity);
        assertEquals("撒欢 2024", ((TextView) result.findViewById(R.id.barcode_result)).getText().toString());

        // offline even a share link is shown as text
        goOffline();
        // After goOffline, the same share link that opens a detail screen online must be shown as
        // plain text.
        main.findViewById(R.id.menu_qrcode).performClick();
        scan = (BarCodeActivity) AppDriver.openNext();
        String link = State.shareUrl(TazuPublicFunction.SWITCH_TRAVEL, activityNamed("京郊十三陵骑行").id);
        showCode(scan, link);
        result = AppDriver.openNext();
        assertEquals(link, ((TextView) result.findViewById(R.id.barcode_result)).getText().toString());
    }

    // ---- 15. activities by type and weekday -----------------------------------------------------

    @Test
    public void activitiesByTypeAndWeekday() throws Exception {
        // more activities than a page (10) holds, the added ones on Sundays
        for (int i = state.activities.size(); i < 12; i++) {
            // The loop tops the list up to exactly 12 activities; for example, 8 seeded activities
            // give 4 added, two more than a page of 10. Each added activity runs only on
            // weekdays[6], so none matches the Monday and Saturday filter below.
            State.Activity a = new State.Activity();
            a.id = state.newId();
            a.name = "周日徒步" + i;
            a.type = "徒步";
            a.publisherUid = state.userByMobile("13800000001").uid;
            a.weekdays[6] = true;
            state.activities.put(a.id, a);
        }
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_travel).performClick();
        // The page created without a type argument is the all-activities page.
        final TravelListFragment all = travelPage(main, null);
        assertTrue(AppDriver.waitFor(() -> rows(all) == 10, 10000));
        // One all-activities page plus one page per activity class.
        assertEquals(1 + state.activityClasses.size(), main.getFragmentManager().getFragments().size());
        // pull to refresh shows what changed on the server
        final ListView list = ((PullToRefreshListView) all.getView().findViewById(R.id.live_list)).getRefreshableView();
        // The rename happens only on the server, so the new name can reach the list only through a
        // reload.
        state.activityList().get(0).name = "改期后的徒步";
        // ... also while the next page is still on its way (the app's request threads held)
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) TazuPoolExecutor.getInstance().getExecutor();
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        for (int i = 0; i < pool.getCorePoolSize(); i++) pool.execute(() -> {
            try { held.await(); } catch (InterruptedException e) { }
        });
        // Selecting the last row starts the next-page load; once the queue is non-empty, that
        // request is known to be waiting.
        list.setSelection(list.getCount() - 1);
        assertTrue(AppDriver.waitFor(() -> !pool.getQueue().isEmpty(), 10000));
        // back at the top for the pull
        assertTrue(AppDriver.waitFor(() -> {
            // Each poll scrolls up half a screen, until the first row sits fully at the top, where
            // a pull starts a refresh.
            list.scrollListBy(-list.getHeight() / 2);
            return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0;
        }, 10000));
        pull(all.getView().findViewById(R.id.live_list));
        // Releasing the latch lets both the held next-page request and the refresh run. The list
        // must end with the new name and exactly 10 rows, so the late second page is not appended
        // to the refreshed first page.
        held.countDown();
        assertTrue(AppDriver.waitFor(() -> AppDriver.tree(list).contains("改期后的徒步") && rows(all) == 10, 10000));
        // scrolling to the end loads the next page
        list.setSelection(list.getCount() - 1);
        // Reaching the end again loads the second page, which adds the last two activities.
        assertTrue(AppDriver.waitFor(() -> rows(all) == 12, 10000));

        // the weekday panel: Monday and Saturday
        main.findViewById(R.id.menu_filter).performClick();
        ViewGroup days = (ViewGroup) main.findViewById(R.id.multi_view);
        // Child i of the day row maps to weekdays[i − 1]: child 1 is Monday (weekdays[0]) and
        // child 6 is Saturday (weekdays[5]), as count(null, 0, 5) below assumes.
        days.getChildAt(1).performClick();
        days.getChildAt(6).performClick();
        main.findViewById(R.id.filter).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.filterLayout).getVisibility());
        // count takes an activity running on either day; for example, one running only on Monday
        // and one only on Saturday both count.
        final int onDays = count(null, 0, 5);
        assertTrue(AppDriver.waitFor(() -> rows(all) == onDays, 10000));

        // a row opens its detail screen
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The detail screen is started for a result, so its intent is read from MainActivity's
        // queue, not the application's.
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TravelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertNotNull(detail.getSerializableExtra("travelInfo"));

        // Back closes the panel before it leaves
        main.findViewById(R.id.menu_filter).performClick();
        // With the panel open, Back only closes the panel and MainActivity stays.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.filterLayout).getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aTypePageSendsItsTypeWithTheDaysAndShowsAnEmptyList() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_travel).performClick();
        // Called only to wait until the pages exist before the recreate.
        travelPage(main, null);
        // the screen made again (as on rotation): its pages come back from the fragment manager
        main = mainScreen.recreate().get();
        main.findViewById(R.id.main_tab_travel).performClick();
        final TravelListFragment ride = travelPage(main, "骑行");
        final TravelListFragment hike = travelPage(main, "徒步");
        // Before any day is chosen, each type page holds exactly the activities of its type.
        assertTrue(AppDriver.waitFor(() -> rows(ride) == count("骑行") && rows(hike) == count("徒步"), 10000));
        main.findViewById(R.id.menu_filter).performClick();
        ((ViewGroup) main.findViewById(R.id.multi_view)).getChildAt(3).performClick();// 星期三
        main.findViewById(R.id.filter).performClick();
        // "骑行,星期三": the ride that runs on Wednesday; no hike does
        final View blank = hike.getView().findViewById(R.id.layout_blank);
        // Child 3 is Wednesday, weekdays[2]. The ride page drops to its rides on that day, and the
        // hike page, having none, shows its blank view.
        assertTrue(AppDriver.waitFor(() -> rows(ride) == count("骑行", 2) && blank.getVisibility() == View.VISIBLE, 10000));
        assertEquals(1, count("骑行", 2));
        assertEquals(View.GONE, ride.getView().findViewById(R.id.layout_blank).getVisibility());
    }

    // ---- 16. discover ---------------------------------------------------------------------------

    @Test
    public void discoverTilesKeywordsAndThePhotoWall() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_find).performClick();
        final LinearLayout tiles = (LinearLayout) main.findViewById(R.id.title_layout);
        // Three tiles are expected from the server's discover answer.
        assertTrue(AppDriver.waitFor(() -> tiles.getChildCount() == 3, 10000));
        int w = tiles.getChildAt(0).getWidth();
        // The tiles share the width equally; for example, a 1080 px row with 360 px tiles passes,
        // since 3 × 360 ≤ 1080.
        assertTrue(w > 0 && 3 * w <= tiles.getWidth());
        assertEquals(w, tiles.getChildAt(2).getWidth());
        assertTrue(clickOpens(tiles.getChildAt(0), UrlActivity.class).getStringExtra("url").contains("/share/"));
        AdapterView<?> keywords = (AdapterView<?>) main.findViewById(R.id.keyword_gridview);
        assertEquals(state.hotKeywords.size(), keywords.getAdapter().getCount());
        assertTrue(clickOpens(keywords.getChildAt(0), UrlActivity.class).getStringExtra("url").contains("/page/search/"));

        // the wall: a photo opens the full-screen pager without the bottom bar; "detail" opens it
        final AdapterView<?> wall = (AdapterView<?>) main.findViewById(R.id.photo_gridview);
        // One page of the wall holds four activities.
        assertEquals(4, wall.getAdapter().getCount());
        List<String> first = wallIds(wall);
        wall.performItemClick(wall.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.picshow_layout).getVisibility());
        final ViewGroup pager = (ViewGroup) main.findViewById(R.id.pic_viewpager);
        assertTrue(AppDriver.waitFor(() -> pager.getChildCount() > 0, 5000));
        List<View> oldPages = new ArrayList<>();
        // The pager's current views are kept, to prove below that changing the wall replaces them.
        for (int i = 0; i < pager.getChildCount(); i++) oldPages.add(pager.getChildAt(i));
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_layout).getVisibility());
        // The detail button opens the activity of the tapped photo, position 1 of the first wall
        // page.
        assertEquals(first.get(1), clickOpens(main.findViewById(R.id.goto_detail), TravelDetailActivity.class)
                .getStringExtra("travelID"));
        // Back first closes the full-screen pager and brings back the bottom bar, leaving
        // MainActivity open.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.picshow_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_layout).getVisibility());
        assertFalse(main.isFinishing());

        // "change": the next page of the wall
        main.findViewById(R.id.change_photos).performClick();
        // The second page holds every activity not on the first; for example, 7 activities leave
        // 3. None of them may repeat an id from the first page.
        assertTrue(AppDriver.waitFor(() -> wall.getAdapter().getCount() == state.activities.size() - 4, 10000));
        for (String id : wallIds(wall)) assertFalse(first.contains(id));
        // the pager's pages are those of the new wall
        wall.performItemClick(wall.getChildAt(0), 0, 0);
        assertTrue(AppDriver.waitFor(() -> pager.getChildCount() > 0, 5000));
        // The pager must be rebuilt from the new wall, so no view from the earlier pager may
        // remain.
        for (int i = 0; i < pager.getChildCount(); i++) assertFalse(oldPages.contains(pager.getChildAt(i)));
    }

    // ---- no network -----------------------------------------------------------------------------

    @Test
    public void offlineDiscoverShowsItsCachedPageAndTheListsTheirBlank() throws Exception {
        // With nothing saved and no location, the city label falls back to 南京. This online start
        // also loads the discover data that the offline start shows again.
        MainActivity online = startMain();
        // nothing saved or located: the fallback city
        assertEquals("南京", ((TextView) online.findViewById(R.id.menu_city)).getText().toString());
        final LinearLayout tiles = (LinearLayout) online.findViewById(R.id.title_layout);
        assertTrue(AppDriver.waitFor(() -> tiles.getChildCount() == 3, 10000));

        goOffline();
        // The server is stopped as well as marked offline, so the second MainActivity can only
        // show what the first one kept.
        server.stop();
        MainActivity offline = startMain();
        assertEquals(3, ((ViewGroup) offline.findViewById(R.id.title_layout)).getChildCount());
        // The tiles and four wall photos come back without the network, while the travel list,
        // which has nothing kept, shows its blank view with the retry button.
        assertEquals(4, ((AdapterView<?>) offline.findViewById(R.id.photo_gridview)).getAdapter().getCount());
        offline.findViewById(R.id.main_tab_travel).performClick();
        View blank = travelPage(offline, null).getView().findViewById(R.id.layout_blank);
        assertEquals(View.VISIBLE, blank.getVisibility());
        assertEquals(View.VISIBLE, blank.findViewById(R.id.tryrefreshbtn).getVisibility());
    }

    // ---- helpers --------------------------------------------------------------------------------

    private MainActivity startMain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The flag is written before the splash runs, so the splash starts with it already stored.
        StorageUtil.saveIntDataBySharedPreferences(app, "showFlag", "firstShow", 1);
        AppDriver.open(new Intent(app, StartActivity.class));
        // the splash's common/init answer (the activity types) arrives within the splash time
        AppDriver.waitFor(() -> MainManager.instance().getTravelTypeList() != null, 10000);
        AppDriver.advance(3000);
        // MainActivity is built from the intent the splash started, so it gets the extras
        // StartActivity set; the controller is kept for recreate.
        mainScreen = Robolectric.buildActivity(MainActivity.class, shadowOf((android.app.Application) app).getNextStartedActivity()).setup();
        return mainScreen.get();
    }

    private static void goOffline() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network alone notifies no one; the CONNECTIVITY_ACTION broadcast
        // reaches the app's receivers, and idling the main looper runs them before the caller's
        // next step.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Clicks a view and gives the screen it started, checking its class. */
    private static Intent clickOpens(View v, Class<?> screen) {
        v.performClick();
        // Takes the next intent from the application's queue, so each call consumes one started
        // screen; a click that starts nothing fails at assertNotNull.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A finger pulling the view down from its top. */
    private static void pull(View v) {
        // One gesture drags 490 px down in 150 ms, from y = 10 to y = 500 over two moves; the
        // tests rely on this drag to start a refresh.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 500, 0));
    }

    /** The camera preview shows a QR code of the text (an NV21 frame: the code in the Y plane). */
    private static void showCode(BarCodeActivity scan, String text) throws Exception {
        java.util.Map<com.google.zxing.EncodeHintType, Object> hints = new java.util.HashMap<>();
        // UTF-8 is set so that Chinese text survives in the code.
        hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
        int w = 640, h = 480;
        byte[] frame = new byte[w * h * 3 / 2];
        // An NV21 frame is a 640 × 480 luma plane (307200 bytes) followed by 153600 bytes of
        // interleaved chroma; luma 255 gives a white page and chroma 128 leaves it colourless.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i < w * h ? 255 : 128);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Dark modules become black luma pixels, offset to centre the 400-pixel code: (640
                // − 400) / 2 = 120 across and (480 − 400) / 2 = 40 down.
                if (code.get(x, y)) frame[(y + 40) * w + x + 120] = 0;
            }
        }
        feed(scan, frame);
    }

    private static void feed(BarCodeActivity scan, byte[] frame) throws Exception {
        // The activity's private camera is read by reflection so the frame goes through its
        // shadow's preview callback, the same path a live preview takes.
        Field f = BarCodeActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        shadowOf((Camera) f.get(scan)).invokePreviewCallback(frame);
    }

    private State.Activity activityNamed(String name) {
        for (State.Activity a : state.activities.values()) {
            // Returns the first exact name match; a missing name fails the test with that name.
            if (a.name.equals(name)) return a;
        }
        throw new AssertionError(name);
    }

    /** Activities of the type (null: any) that run on any of the days (none: every activity). */
    private int count(String type, int... days) {
        int n = 0;
        for (State.Activity a : state.activities.values()) {
            boolean on = days.length == 0;
            // For example, count("骑行", 2) counts the rides that have weekdays[2] set; with no days
            // given, on starts true and every activity of the type counts.
            for (int d : days) on |= a.weekdays[d];
            if (on && (type == null || a.type.equals(type))) n++;
        }
        return n;
    }

    /** The home cards the server shows in a city. */
    private List<State.Link> cardsOf(String city) {
        List<State.Link> cards = new ArrayList<State.Link>();
        for (State.Link card : state.homeCards) {
            // A card with an empty city shows in every city; any other card shows only in its own.
            if (card.city.isEmpty() || card.city.equals(city)) cards.add(card);
        }
        return cards;
    }

    private static int rowOf(ListView list, String city) {
        // The search starts after the header views, so the GPS row never matches; the returned
        // index is an adapter position that includes headers, as performItemClick expects.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (city.equals(((CityInfo) list.getAdapter().getItem(i)).getCityName())) return i;
        }
        throw new AssertionError(city);
    }

    private static TravelListFragment travelPage(Activity main, String type) throws Exception {
        // The wait is for more than one fragment because the all page alone does not mean the type
        // pages exist; a page that never comes fails below with its type.
        AppDriver.waitFor(() -> main.getFragmentManager().getFragments().size() > 1, 10000);
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            String t = f.getArguments().getString("type");
            // A null type matches only the page created without a type argument.
            if (type == null ? t == null : type.equals(t)) return (TravelListFragment) f;
        }
        throw new AssertionError(type);
    }

    private static int rows(TravelListFragment page) {
        ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.live_list)).getRefreshableView();
        // Header rows are excluded so that the result is the number of activities shown.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static List<String> wallIds(AdapterView<?> wall) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < wall.getAdapter().getCount(); i++) {
            // Ids are read in adapter order, so index 1 here matches wall position 1.
            ids.add(((TravelInfo) wall.getAdapter().getItem(i)).getTravelID());
        }
        return ids;
    }
}
