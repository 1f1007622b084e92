/*
 * Runs the live travel diaries end to end under Robolectric against an in-process SahuanServer. It
 * covers the live lists, a live's posts, and posting text, photos and media shared from other
 * apps, as well as likes, comments, deleting, the cover, joining and inviting. Tests open screens
 * through AppDriver and the app's link router, act on views, then wait for the server's State or
 * the lists to change. Some tests swap a server endpoint for a handler wrapping LiveApi that
 * holds, strips or empties its answer, to check how the app copes. State is read and written under
 * its lock where the app's request threads may touch it too.
 */
package cn.pelbeno.sahuan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.keyboard.XhsEmoticonsKeyBoardBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.pelbeno.sahuan.AppDriver;
import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.ui.LiveDetailActivity;
import cn.pelbeno.sahuan.ui.LiveListActivity;
import cn.pelbeno.sahuan.ui.PhotoSelectActivity;
import cn.pelbeno.sahuan.ui.UserPageActivity;
import cn.pelbeno.sahuan.ui.VideoPlayActivity;
import cn.pelbeno.sahuan.util.PollingService;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import sahuan.server.Json;
import sahuan.server.LiveApi;
import sahuan.server.SahuanServer;
import sahuan.server.State;

/** The live travel diaries: browse, follow, post, like, comment, manage, participants, invite. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    /**
     * Mobile numbers of two seeded accounts for AppDriver.logIn. FENG posts to the hiking live and
     * manages it (applicants, invites), while JIE likes, comments and posts.
     */
    private static final String FENG = "13800000001", JIE = "13800000005";

    private SahuanServer server;
    private android.app.Application app;

    @Before
    public void setUp() {
        // A new server per test; tearDown stops it, so State changes never carry over.
        server = AppDriver.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The seeded live that is going on now (the hiking day), with its posts. */
    private State.Live hike() {
        // Returns the first live, in map order, whose activity name contains 徒步; each test assumes
        // one is seeded and otherwise fails here.
        for (State.Live l : server.state().lives.values()) {
            if (server.state().activities.get(l.activityId).name.contains("徒步")) return l;
        }
        throw new AssertionError("no hiking live");
    }

    private static ListView list(Activity a, int id) {
        View v = a.findViewById(id);
        // PullToRefreshListView wraps a ListView; unwrapping it lets the tests treat both kinds of
        // list alike.
        return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
    }

    private static View row(ListView lv, int pos) {
        // Builds a new row from the adapter with nothing to recycle, so it reflects the item's
        // data even when that row is off screen.
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static void tap(ListView lv, int pos) {
        lv.performItemClick(row(lv, pos), pos, pos);
    }

    /** The general live list (through the link router), tapped on its first live: the live's screen. */
    private LiveDetailActivity openHike() throws Exception {
        // The list is opened through getIntentByPushInfo with SWITCH_LIVE_LIST, the path a push or
        // link takes.
        LiveListActivity list = AppDriver.open(TazuPublicFunction.getIntentByPushInfo(app, TazuPublicFunction.SWITCH_LIVE_LIST, ""));
        final ListView lv = list(list, R.id.live_list);
        // The list holds a header plus one row per live, so position 1 is the first live.
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() == 1 + server.state().lives.size(), 10000));
        tap(lv, 1);
        final LiveDetailActivity detail = (LiveDetailActivity) AppDriver.openNext();
        final int posts = hike().items.size();
        // The posts list holds a header and at most the first page of 10; for example, 14 posts
        // give 11 rows.
        assertTrue(AppDriver.waitFor(() -> posts(detail).getAdapter().getCount() == 1 + Math.min(posts, 10), 10000));
        return detail;
    }

    private static ListView posts(Activity detail) {
        return list(detail, R.id.live_detail_list);
    }

    private static XhsEmoticonsKeyBoardBar bar(Activity a) {
        return (XhsEmoticonsKeyBoardBar) a.findViewById(R.id.kv_bar);
    }

    private static Button button(View root, String text) {
        // Searches depth-first and returns the first button whose text matches exactly. When none
        // matches it returns null, so the caller's click fails with a NullPointerException.
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Types the text into a screen's input bar and presses send. */
    private static void send(Activity a, String text) {
        // Goes through the bar's edit field and the button labelled 发送, as a user would.
        bar(a).getEt_chat().setText(text);
        button(bar(a), "发送").performClick();
    }

    private static String photo(String name, int colour) throws Exception {
        // Writes a 40 × 30 single-colour JPEG under the app's image folder, creating the folder if
        // needed; each name gives its own file.
        File f = new File(ConfigManager.IMG_PATH, name);
        f.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }

    /** Answers the photo picker the way PhotoSelectActivity does: the chosen paths and RESULT_OK. */
    private static void pickPhotos(Activity caller, String... paths) {
        Intent picker = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(PhotoSelectActivity.class.getName(), picker.getComponent().getClassName());
        // The paths go under SelectPhotos in TazuApplication.mHashMap before the result arrives,
        // because the result itself carries no data.
        TazuApplication.mHashMap.put("SelectPhotos", new ArrayList<String>(Arrays.asList(paths)));
        shadowOf(caller).receiveResult(picker, Activity.RESULT_OK, null);
    }

    /** Clicks the link in a text view whose text is the given words. */
    private static void clickSpan(TextView tv, String words) {
        // The text view must hold a Spanned. The span whose covered text equals the words exactly
        // has onClick called directly, as a tap would.
        android.text.Spanned text = (android.text.Spanned) tv.getText();
        for (android.text.style.ClickableSpan span : text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(words)) {
                span.onClick(tv);
                return;
            }
        }
        throw new AssertionError("no link \"" + words + "\" in " + text);
    }

    /** The row of the post on the live's screen. */
    private static View postRow(ListView lv, State.LiveItem item) {
        // Starts at 1 to skip the live's header, and matches by post id, so the post is found
        // wherever paging put it; a post not loaded fails.
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            if (item.id.equals(((cn.pelbeno.sahuan.model.LiveDetailItemInfo) lv.getAdapter().getItem(i)).getLiveID())) {
                return row(lv, i);
            }
        }
        throw new AssertionError("no row for " + item.id);
    }

    /** A finger pulling the view down from its top. */
    private static void pull(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        // The same 490 px downward drag in 150 ms that the tests use to start a refresh.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 500, 0));
    }

    private static void confirm() {
        // The latest dialog must be showing the confirm layout, or findViewById returns null and
        // the click fails.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
    }

    private static String toast() {
        // Gives an empty string when no toast has shown, so callers can compare with equals.
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    private State.User user(String mobile) {
        return server.state().userByMobile(mobile);
    }

    /** The people screen of the live (its title icon). */
    private Activity people(Activity detail) throws Exception {
        // The title icon opens the people screen, which openNext returns.
        detail.findViewById(R.id.title_person).performClick();
        return AppDriver.openNext();
    }

    private State.LiveItem lastItem(State.Live l) {
        // Read under the state's lock because the server may add items from its request threads.
        synchronized (server.state()) {
            return l.items.get(l.items.size() - 1);
        }
    }

    // ---- 29. Browse lives ---------------------------------------------------------------------

    @Test
    public void browseLivesFromTheGeneralListAndAUsersPage() throws Exception {
        LiveDetailActivity detail = openHike();
        State.Activity hikeActivity = server.state().activities.get(hike().activityId);
        assertEquals(hikeActivity.name, ((TextView) detail.findViewById(R.id.travel_name)).getText().toString());

        // the captain's page: his lives
        UserPageActivity page = AppDriver.open(new Intent(app, UserPageActivity.class).putExtra("UserID", hike().captainUid));
        // The page counts as loaded once the nickname is filled.
        assertTrue(AppDriver.waitFor(() -> ((TextView) page.findViewById(R.id.nickname_txt)).getText().length() > 0, 10000));
        page.findViewById(R.id.user_live).performClick();
        Activity his = AppDriver.openNext();
        final ListView lv = list(his, R.id.live_list);
        // The captain's list holds a header plus one row per live he leads.
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() == 1 + server.state().livesOf(hike().captainUid).size(), 10000));
        assertEquals(hikeActivity.name, ((TextView) row(lv, 1).findViewById(R.id.live_name)).getText().toString());

        // two pages of lives; pulled down while the second is loading: the list starts again from the first
        for (int i = 0; i < 12; i++) {
            // The twelve extra lives copy the hike's activity, sku and captain, so every row shows
            // the same name; together with the seeded lives they exceed a page of 10.
            State.Live l = new State.Live();
            l.id = server.state().newId();
            l.activityId = hike().activityId;
            l.skuId = hike().skuId;
            l.captainUid = hike().captainUid;
            server.state().lives.put(l.id, l);
        }
        List<Integer> pages = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> gate = new CompletableFuture<>();
        LiveApi api = new LiveApi();
        // Every requested page is logged, and only the first request for page 2 waits on the gate.
        // indexOf finds the first 2, which equals the last index only while no later 2 exists: [1,
        // 2] blocks, [1, 2, 1, 2] does not.
        server.handle("live/getLiveList", c -> {
            pages.add(c.page());
            if (c.page() == 2 && pages.indexOf(2) == pages.size() - 1) gate.join();
            return api.handle(c);
        });
        LiveListActivity all = AppDriver.open(TazuPublicFunction.getIntentByPushInfo(app, TazuPublicFunction.SWITCH_LIVE_LIST, ""));
        final ListView rows = list(all, R.id.live_list);
        // 11 rows: the header plus the first page of 10.
        assertTrue(AppDriver.waitFor(() -> rows.getAdapter().getCount() == 11, 10000));
        // scrolled down and back up
        shadowOf(rows).getOnScrollListener().onScroll(rows, 6, 5, 11);
        assertTrue(AppDriver.waitFor(() -> pages.contains(2), 10000));
        // The pull happens while page 2 is held; completing the gate afterwards delivers that page
        // after the refresh began.
        pull(all.findViewById(R.id.live_list));
        gate.complete(null);
        AppDriver.settle();
        int shown = rows.getAdapter().getCount();
        // Reaching the new end loads the rest. The count must equal the header plus every live
        // once, and the first row must still show the hike's name, so the late page neither
        // doubled nor displaced rows.
        shadowOf(rows).getOnScrollListener().onScroll(rows, shown - 5, 5, shown);
        AppDriver.settle();
        assertEquals(1 + server.state().lives.size(), rows.getAdapter().getCount());
        assertEquals(hikeActivity.name, ((TextView) row(rows, 1).findViewById(R.id.live_name)).getText().toString());
    }

    // ---- 30. Follow a live ----------------------------------------------------------------------

    @Test
    public void followALiveOlderPagesNewPostsAndAVideo() throws Exception {
        State.Live hike = hike();
        // Twelve posts go right after the first, timed 60 s and more after it, so the oldest post
        // stays first and only appears once the older page loads.
        for (int i = 0; i < 12; i++) {
            State.LiveItem item = new State.LiveItem();
            item.id = server.state().newId();
            item.uid = hike.captainUid;
            item.time = hike.items.get(0).time + 60 + i;
            item.text = "沿途 " + i;
            hike.items.add(1 + i, item);
        }
        final LiveDetailActivity detail = openHike();
        final ListView lv = posts(detail);
        // scrolled to the top: the older page comes in front
        lv.setSelection(0);
        assertTrue(AppDriver.waitFor(() -> lv.getFirstVisiblePosition() == 0, 5000));
        // The listener is called by hand with SCROLL_STATE_IDLE once the list rests at position 0,
        // the state in which the older page is fetched.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() == 1 + hike.items.size(), 10000));
        assertEquals(hike.items.get(0).text, ((TextView) row(lv, 1).findViewById(R.id.live_text)).getText().toString());

        // polled while shown: the poll service is due every 10 s, and its broadcast brings new posts
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // While the live is shown, the poll alarm repeats every 10000 ms.
        assertEquals(10000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        State.LiveItem video = new State.LiveItem();
        // The post is built and added under the state's lock because the app's request threads
        // read the same state.
        synchronized (server.state()) {
            video.id = server.state().newId();
            video.uid = hike.captainUid;
            video.time = State.now();
            video.video = "http://" + SahuanServer.HOST + "/files/walk.mp4";
            video.images.add(hike.cover);
            hike.items.add(video);
        }
        // Sending the poll service's broadcast by hand makes the live fetch new posts without
        // waiting for the alarm.
        app.sendBroadcast(new Intent(PollingService.ACTION_RECIVE));
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() == 1 + hike.items.size(), 10000));

        // the video plays (on mobile data after confirming)
        View row = row(lv, lv.getAdapter().getCount() - 1);
        row.findViewById(R.id.video_play).performClick();
        // A confirm dialog shows only on some connections; it is accepted when present, so both
        // cases reach the player.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        }
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the post's video URL as its path extra.
        assertEquals(video.video, play.getStringExtra("path"));
    }

    // ---- 31. Post to a live -----------------------------------------------------------------------

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postTextAndPhotosWithTheLocation() throws Exception {
        // The faked address must reappear at the end of the posted item's location.
        LocationClient.setLocation(30.25, 120.12, 61, "杭州市西湖区龙井路", "浙江省", "杭州市", "龙井路");
        AppDriver.logIn(FENG, "123456");
        final LiveDetailActivity detail = openHike();
        final State.Live hike = hike();
        final int before = hike.items.size();
        // A member of the live sees the input bar.
        assertEquals(View.VISIBLE, bar(detail).getEt_chat().getVisibility());

        send(detail, "到山顶了");
        assertTrue(AppDriver.waitFor(() -> hike.items.size() == before + 1, 10000));
        assertEquals("到山顶了", lastItem(hike).text);
        // The item's location ends with a comma and the address; the part before the comma is not
        // checked.
        assertTrue(lastItem(hike).location.endsWith(",杭州市西湖区龙井路"));

        detail.findViewById(R.id.selectPhoto).performClick();
        pickPhotos(detail, photo("a.jpg", 0xff00ff00), photo("b.jpg", 0xff0000ff));
        // A photo post needs no text: picking the photos and pressing send is enough.
        button(bar(detail), "发送").performClick();
        // while it uploads: no retry icon
        View sending = row(posts(detail), posts(detail).getAdapter().getCount() - 1);
        // Read right after the click, before the upload ends: the spinner shows and the retry icon
        // is hidden.
        assertEquals(View.VISIBLE, sending.findViewById(R.id.sending).getVisibility());
        assertEquals(View.GONE, sending.findViewById(R.id.send_fail).getVisibility());
        assertTrue(AppDriver.waitFor(() -> hike.items.size() == before + 2, 10000));
        assertEquals(2, lastItem(hike).images.size());
        // Everything up to the last /files/ is stripped from the image URL, leaving the stored
        // file's name.
        String file = lastItem(hike).images.get(0).replaceFirst(".*/files/", "");
        assertNotNull(server.state().file(file));
        AppDriver.settle();
        // settle lets the toast be posted before it is read.
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        // a publish answered without data is still sent
        server.handle("live/publish", c -> null);
        // The toast is reset so the next check sees only this send's toast; the handler returns
        // null, giving an answer with no data.
        ShadowToast.reset();
        send(detail, "下山了");
        assertTrue(AppDriver.waitFor(() -> toast().equals("发送成功"), 10000));
    }

    // ---- 32. Like a post and see who liked it -----------------------------------------------------

    @Test
    public void likeAPostAndSeeWhoLikedIt() throws Exception {
        AppDriver.logIn(JIE, "123456");
        LiveDetailActivity detail = openHike();
        final State.LiveItem last = lastItem(hike());
        View row = postRow(posts(detail), last);
        row.findViewById(R.id.live_like).performClick();
        assertTrue(AppDriver.waitFor(() -> last.likes.contains(user(JIE).uid), 10000));
        // The like line's link counts the likers; with only JIE's like it reads 等1人觉得很赞.
        clickSpan((TextView) row.findViewById(R.id.like_person_txt), "等1人觉得很赞");
        Activity people = AppDriver.openNext();
        assertEquals("点赞的人", ((TextView) people.findViewById(R.id.title)).getText().toString());
        // The likers' screen hides the invite button.
        assertEquals(View.GONE, people.findViewById(R.id.title_invite).getVisibility());
        final android.widget.GridView grid = (android.widget.GridView) people.findViewById(R.id.grid_view);
        assertTrue(AppDriver.waitFor(() -> grid.getAdapter().getCount() == 1, 10000));
        assertEquals(user(JIE).nickname, ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.headview_name)).getText().toString());
    }

    // ---- 33. Comment and reply ----------------------------------------------------------------------

    @Test
    public void commentAndReplyWithAnEmoticon() throws Exception {
        // the start fills the emoticon database
        cn.pelbeno.sahuan.util.ExpressionUtil.initEmoticonsDB(app);
        // The emoticon database fills on a background thread; the test waits for it, then checks
        // that a set was built.
        assertTrue(AppDriver.waitFor(() -> com.keyboard.utils.Utils.isInitDb(app), 10000));
        assertTrue(!cn.pelbeno.sahuan.util.ExpressionUtil.getBuilder(app).getEmoticonSetBeanList().isEmpty());
        AppDriver.logIn(JIE, "123456");
        // a post's comments hold an entry without its writer; the comment list says it has a second page, which comes without a list
        LiveApi api = new LiveApi();
        // Wraps the real answer and appends a JSON null to the first post's comment array, so the
        // app must skip an entry with no data.
        server.handle("live/detail", c -> {
            JSONObject page = (JSONObject) api.handle(c);
            JSONArray items = page.optJSONArray("list");
            if (items.length() > 0) items.optJSONObject(0).optJSONArray("comments").put(JSONObject.NULL);
            return page;
        });
        int[] calls = { 0 };
        // Every answer claims two pages under tatalPage, and from the second call on the list is
        // removed; calls[0] counts the requests.
        server.handle("live/getComment", c -> {
            JSONObject page = (JSONObject) api.handle(c);
            if (calls[0]++ > 0) page.remove("list");
            return Json.put(page, "tatalPage", 2);
        });
        LiveDetailActivity detail = openHike();
        final State.LiveItem first = hike().items.get(0);
        postRow(posts(detail), first).findViewById(R.id.live_comment).performClick();
        // The comments screen is started for a result, so it is built from that intent.
        Activity comments = AppDriver.open(shadowOf(detail).getNextStartedActivityForResult().intent);
        final ListView lv = list(comments, R.id.live_list);
        // The adapter stays null until the first answer, hence the null check.
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == first.comments.size(), 10000));
        AppDriver.settle();
        // Exactly two requests: the first page and one try at the second, which stops loading even
        // though it has no list.
        assertEquals(2, calls[0]);
        // opened again without the post (as when restored): it closes
        assertTrue(AppDriver.open(comments.getIntent()).isFinishing());

        // Tapping a comment starts a reply to its writer, which puts the 回复 prefix in the input.
        tap(lv, 0);
        button(bar(comments), "表情").performClick();
        // The emoticon grid is the first child of the delete button's parent.
        android.widget.GridView faces = (android.widget.GridView) ((ViewGroup) button(bar(comments), "删除").getParent()).getChildAt(0);
        faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
        android.text.Editable typed = bar(comments).getEt_chat().getText();
        // The chosen emoticon sits in the edit text as one ImageSpan.
        assertEquals(1, typed.getSpans(0, typed.length(), android.text.style.ImageSpan.class).length);
        bar(comments).getEt_chat().append("同感");
        // The whole text, prefix, emoticon and words, becomes the comment, so the server's second
        // comment must equal it.
        final String sent = typed.toString();
        assertTrue(sent.startsWith("回复 旅行者小林:"));
        button(bar(comments), "发送").performClick();
        assertTrue(AppDriver.waitFor(() -> first.comments.size() == 2 && first.comments.get(1).text.equals(sent), 10000));

        // the reply's name opens that user's page
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() == 2, 10000));
        // The reply prefix is a link; clicking it opens that user's page with the nickname extra.
        clickSpan((TextView) row(lv, 0).findViewById(R.id.comment_content), "回复 旅行者小林:");
        assertEquals("旅行者小林", shadowOf(app).getNextStartedActivity().getStringExtra("nickname"));

        // a comment answered without data still shows
        server.handle("live/comment", c -> null);
        // With the endpoint answering null, the comment must still add a third row.
        send(comments, "好看");
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() == 3, 10000));
    }

    // ---- 34. Manage my posts ------------------------------------------------------------------------

    @Test
    public void deleteMyPostAndChangeTheCover() throws Exception {
        AppDriver.logIn(FENG, "123456");
        LiveDetailActivity detail = openHike();
        final State.Live hike = hike();
        final State.LiveItem last = lastItem(hike);
        postRow(posts(detail), last).findViewById(R.id.live_del).performClick();
        // Deleting needs the dialog's OK; the post then leaves the server's items and a toast
        // confirms it.
        confirm();
        assertTrue(AppDriver.waitFor(() -> !hike.items.contains(last), 10000));
        assertTrue(AppDriver.waitFor(() -> toast().equals("删除成功"), 10000));

        String oldCover = hike.cover;
        // Changing the cover goes through the picker and then a crop request; the crop result's
        // data bitmap, 80 × 50 here, is uploaded as the new cover.
        detail.findViewById(R.id.travelImg).performClick();
        pickPhotos(detail, photo("cover.jpg", 0xffff8800));
        Intent crop = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888);
        shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertTrue(AppDriver.waitFor(() -> !hike.cover.equals(oldCover), 10000));
        // The new cover URL must point to a file the server stored.
        assertNotNull(server.state().file(hike.cover.replaceFirst(".*/files/", "")));
    }

    // ---- 35. Participants -----------------------------------------------------------------------------

    @Test
    public void applyToJoinAndTheCaptainAccepts() throws Exception {
        String lu = "13800000002";
        AppDriver.logIn(lu, "123456");
        Activity people = people(openHike());
        final android.widget.GridView grid = (android.widget.GridView) people.findViewById(R.id.grid_view);
        // Before joining, the grid shows the live's two current members and the title button
        // offers to apply.
        assertTrue(AppDriver.waitFor(() -> grid.getAdapter().getCount() == 2, 10000));
        TextView apply = (TextView) people.findViewById(R.id.title_invite);
        assertEquals("申请加入", apply.getText().toString());
        apply.performClick();
        confirm();
        final State.Live hike = hike();
        // The server records APPLIED for the user's uid.
        assertTrue(AppDriver.waitFor(() -> State.Live.APPLIED.equals(hike.members.get(user(lu).uid)), 10000));

        AppDriver.logIn(FENG, "123456");
        Activity captains = people(openHike());
        // On the captain's people screen, the apply tab is the pager's second page, holding the
        // applicants list.
        captains.findViewById(R.id.main_radioButton_apply).performClick();
        final ListView applicants = (ListView) ((android.support.v4.view.ViewPager) captains
                .findViewById(R.id.main_viewPager_fragmentContainer)).getChildAt(1).findViewById(R.id.live_list);
        // Two applicant rows, one of them this user; rows are matched by nickname because their
        // order is not fixed.
        assertTrue(AppDriver.waitFor(() -> applicants.getAdapter().getCount() == 2, 10000));
        for (int i = 0; i < 2; i++) {
            View row = row(applicants, i);
            if (((TextView) row.findViewById(R.id.contact_name)).getText().toString().equals(user(lu).nickname)) {
                // After accepting, this row's view is handed to the adapter as the view to recycle
                // for the other applicant (index 1 − i), whose buttons must show again.
                row.findViewById(R.id.apply).performClick();
                // the decision stays with its applicant, not with the row's view
                assertEquals(View.VISIBLE, applicants.getAdapter().getView(1 - i, row, applicants).findViewById(R.id.opLayout).getVisibility());
                // Rebuilt from the adapter, the accepted row shows the 已加入 status.
                TextView status = (TextView) row(applicants, i).findViewById(R.id.status);
                assertEquals(View.VISIBLE, status.getVisibility());
                assertEquals("已加入", status.getText().toString());
            }
        }
        // The server moves the user to JOINED.
        assertTrue(AppDriver.waitFor(() -> State.Live.JOINED.equals(hike.members.get(user(lu).uid)), 10000));
    }

    // ---- 36. Invite friends -----------------------------------------------------------------------------

    @Test
    public void inviteFriendsWithTheQrAndTheLink() throws Exception {
        AppDriver.logIn(FENG, "123456");
        Activity people = people(openHike());
        people.findViewById(R.id.title_invite).performClick();
        final Activity invite = AppDriver.openNext();
        final State.Live hike = hike();
        final TextView link = (TextView) invite.findViewById(R.id.link);
        // The invite link ends with /share/live/ and the live's id.
        assertTrue(AppDriver.waitFor(() -> link.getText().toString().endsWith("/share/live/" + hike.id), 10000));
        TextView toggle = (TextView) invite.findViewById(R.id.title_invite);
        // Invites start open, so the toggle offers to close them.
        assertEquals("关闭邀请", toggle.getText().toString());

        toggle.performClick();
        assertTrue(AppDriver.waitFor(() -> !hike.inviteOpen, 10000));
        // settle lets the toggle's work finish, so the toast read next comes from the QR tap,
        // which is refused while invites are off.
        AppDriver.settle();
        invite.findViewById(R.id.qr_layout).performClick();
        assertEquals("请先打开邀请功能", toast());
        toggle.performClick();
        assertTrue(AppDriver.waitFor(() -> hike.inviteOpen && toast().equals("邀请已开启"), 10000));

        // the QR image is loaded again once invites are on; sharing waits for it ("下载中")
        assertTrue(AppDriver.waitFor(() -> {
            // Clicked repeatedly until the share dialog with the copy entry opens, since sharing
            // waits while the QR image reloads.
            invite.findViewById(R.id.link_layout).performClick();
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.share_copy_lly) != null;
        }, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.share_copy_lly).performClick();
        android.content.ClipboardManager cm = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must end with the link shown on screen.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().endsWith(link.getText().toString()));
    }

    // ---- The branches the jobs rest on -------------------------------------------------------------------

    @Test
    public void postingNotAllowedAndLoginRequired() throws Exception {
        // Nobody is logged in for this test.
        LiveDetailActivity detail = openHike();
        // not a member: no composer
        assertEquals(View.GONE, ((View) bar(detail).getEt_chat().getParent()).getVisibility());
        // logged out: liking and commenting go to the login screen
        postRow(posts(detail), lastItem(hike())).findViewById(R.id.live_like).performClick();
        // Liking while logged out opens LoginActivity, checked by class name.
        assertEquals("cn.pelbeno.sahuan.ui.LoginActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        postRow(posts(detail), lastItem(hike())).findViewById(R.id.live_comment).performClick();
        Activity comments = AppDriver.open(shadowOf(detail).getNextStartedActivityForResult().intent);
        send(comments, "好看");
        // Sending a comment while logged out opens the login screen from the comments screen, and
        // no comment reaches the server.
        assertEquals("cn.pelbeno.sahuan.ui.LoginActivity", shadowOf(comments).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lastItem(hike()).comments.isEmpty());
    }

    @Test
    public void aFailedUploadIsKeptAndRetried() throws Exception {
        AppDriver.logIn(JIE, "123456");
        final LiveDetailActivity detail = openHike();
        final State.Live hike = hike();
        final int before = hike.items.size();
        String session = user(JIE).sessionCode;
        // The server's session code is changed so the upload is refused; it is restored before the
        // retry. Both changes take the state's lock.
        synchronized (server.state()) {
            user(JIE).sessionCode = "expired";
        }
        detail.findViewById(R.id.selectPhoto).performClick();
        pickPhotos(detail, photo("c.jpg", 0xffff0000));
        button(bar(detail), "发送").performClick();
        final ListView lv = posts(detail);
        // The pending post follows the header and the loaded page: 5 posts put it at row 6, 14
        // posts at row 11.
        final int last = 1 + Math.min(before, 10);
        assertTrue(AppDriver.waitFor(() -> row(lv, last).findViewById(R.id.send_fail).getVisibility() == View.VISIBLE, 10000));
        // PublishManager keys pending live posts by activity id followed by sku id; the failed
        // post is kept there while the server has nothing.
        String key = hike.activityId + hike.skuId;
        assertEquals(1, cn.pelbeno.sahuan.cotroller.PublishManager.instance().getLivePublishing(key).size());
        assertEquals(before, hike.items.size());

        synchronized (server.state()) {
            user(JIE).sessionCode = session;
        }
        // The retry icon resubmits the kept post; once it succeeds, the pending entry for the key
        // is gone.
        row(lv, last).findViewById(R.id.send_fail).performClick();
        assertTrue(AppDriver.waitFor(() -> hike.items.size() == before + 1, 10000));
        assertEquals(1, lastItem(hike).images.size());
        assertTrue(AppDriver.waitFor(() -> cn.pelbeno.sahuan.cotroller.PublishManager.instance().getLivePublishing(key) == null, 10000));
    }

    @Test
    public void pollingStopsWhenTheScreenLeaves() throws Exception {
        LiveListActivity list = AppDriver.open(TazuPublicFunction.getIntentByPushInfo(app, TazuPublicFunction.SWITCH_LIVE_LIST, ""));
        final ListView lv = list(list, R.id.live_list);
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() > 1, 10000));
        tap(lv, 1);
        // Built with a controller so that its lifecycle can be stepped by hand.
        org.robolectric.android.controller.ActivityController<LiveDetailActivity> detail =
                org.robolectric.Robolectric.buildActivity(LiveDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Setting up the live schedules the poll alarm.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // Pausing, stopping and destroying the live must cancel the alarm.
        detail.pause().stop().destroy();
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
    }

    // ---- 31. Post to a live: media shared from another app, then a live chosen -----------------------

    @Test
    public void shareAPhotoAndAVideoIntoAChosenLive() throws Exception {
        AppDriver.logIn(FENG, "123456");
        final State.Live hike = hike();
        final int before = hike.items.size();
        File video = new File(ConfigManager.VIDEO_PATH, "walk.mp4");
        video.getParentFile().mkdirs();
        // Eight bytes of an MP4 header make the file exist; its size, length and frame come from
        // the shadow metadata below.
        java.nio.file.Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        // the device's decoder: a 40x30 video of 2 s whose middle frame is orange
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "40");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "30");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xffff8800);
        // The frame at 1000000 µs is 1 s into the 2000 ms clip; each share becomes a post with one
        // image.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, frame);
        String[][] shares = { { android.net.Uri.fromFile(new File(photo("shared.jpg", 0xffffff00))).toString(), "image/jpeg" },
                { android.net.Uri.fromFile(video).toString(), "video/mp4" } };
        for (int i = 0; i < shares.length; i++) {
            // the system's share sheet finds the live list for the type and hands it the file
            Intent share = new Intent(Intent.ACTION_SEND).setType(shares[i][1]).putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(shares[i][0]));
            // The share is resolved through the package manager, so the manifest's filter for each
            // MIME type must lead to the live list.
            android.content.pm.ActivityInfo target = app.getPackageManager().resolveActivity(share, 0).activityInfo;
            LiveListActivity list = AppDriver.open(share.setClassName(target.packageName, target.name));
            // Opened from a share, the list's title reads 选择直播.
            assertEquals("选择直播", ((TextView) list.findViewById(R.id.title)).getText().toString());
            final ListView lv = list(list, R.id.live_list);
            assertTrue(AppDriver.waitFor(() -> lv.getAdapter().getCount() == 1 + server.state().lives.size(), 10000));
            tap(lv, 1);
            // Tapping a live opens it, and the shared file is posted into it.
            AppDriver.openNext();
            // The expected count grows by one per share: before + 1 after the photo, before + 2
            // after the video.
            final int posts = before + 1 + i;
            assertTrue(AppDriver.waitFor(() -> hike.items.size() == posts, 10000));
            assertEquals(1, lastItem(hike).images.size());
            assertNotNull(server.state().file(lastItem(hike).images.get(0).replaceFirst(".*/files/", "")));
        }
        // The video post uploaded its video file as well as its thumbnail.
        assertNotNull(server.state().file(lastItem(hike).video.replaceFirst(".*/files/", "")));
        assertTrue(AppDriver.waitFor(() -> toast().equals("发送成功"), 10000));

        // shared while a live is open, the chooser left: the live posts it when shown again, once
        LiveListActivity general = AppDriver.open(TazuPublicFunction.getIntentByPushInfo(app, TazuPublicFunction.SWITCH_LIVE_LIST, ""));
        assertTrue(AppDriver.waitFor(() -> list(general, R.id.live_list).getAdapter().getCount() > 1, 10000));
        tap(list(general, R.id.live_list), 1);
        // The live opened from the general list is built by a controller so it can be paused and
        // resumed.
        org.robolectric.android.controller.ActivityController<LiveDetailActivity> shown =
                org.robolectric.Robolectric.buildActivity(LiveDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AppDriver.settle();
        // A share arrives while that live is open, and the list screen is left without choosing a
        // live.
        AppDriver.open(new Intent(app, LiveListActivity.class).setAction(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(video)));
        // Resuming the live posts the shared video, making before + 3.
        shown.pause().resume();
        assertTrue(AppDriver.waitFor(() -> hike.items.size() == before + 3, 10000));
        // A second pause and resume must not post it again, so the count stays at before + 3.
        shown.pause().resume();
        AppDriver.settle();
        assertEquals(before + 3, hike.items.size());
    }
}
