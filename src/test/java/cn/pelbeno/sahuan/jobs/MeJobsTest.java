/*
 * Drives the app's Me tab end to end under Robolectric against a SahuanServer whose State each
 * test both seeds and inspects. Every test gets a freshly started server in setUp, logs in through
 * AppDriver, taps real views, and then waits on the main looper or on AppDriver.waitFor until the
 * screen or the server data matches. Screens the app starts are taken up with AppDriver.openNext,
 * and results are handed back by hand with receiveResult. The server's answer for an endpoint can
 * be swapped with server.handle to reach the app's empty-data and failure paths.
 */
package cn.pelbeno.sahuan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import cn.pelbeno.sahuan.AppDriver;
import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.ui.CityListActivity;
import cn.pelbeno.sahuan.ui.CouponListActivity;
import cn.pelbeno.sahuan.ui.EditActivity;
import cn.pelbeno.sahuan.ui.LoginActivity;
import cn.pelbeno.sahuan.ui.MainActivity;
import cn.pelbeno.sahuan.ui.MessageListActivity;
import cn.pelbeno.sahuan.ui.PeopleListActivity;
import cn.pelbeno.sahuan.ui.PerfectInfoActivity;
import cn.pelbeno.sahuan.ui.PhotoSelectActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.widget.wheel.WheelView;
import sahuan.server.ApiError;
import sahuan.server.SahuanServer;
import sahuan.server.State;

/**
 * The "me" jobs from the Me tab of the main screen: my summary, editing my profile, frequent
 * travellers, coupons and messages, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    /**
     * Each mobile is both the login account and the key for State.userByMobile, so a test can
     * check the very user the app is logged in as.
     */
    private static final String LIN = "13800000004";// seeded: 2 coupons (one expired), 1 contact, 2 messages
    private static final String JIE = "13800000005";// seeded: nothing of these

    private SahuanServer server;

    @Before
    public void setUp() {
        // A new server for every test, stopped in tearDown, so the coupons, messages and contacts
        // one test adds never reach another.
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- helpers ----------------------------------------------------------------------------

    private State.User user(String mobile) {
        // Tests read fields of this user after the app's requests, so they check what the server
        // holds rather than what the screen shows.
        return server.state().userByMobile(mobile);
    }

    /** Logs in, lands on the main screen and opens its Me tab. */
    private MainActivity meTab(String account) throws Exception {
        AppDriver.logIn(account, "123456");
        // The login starts the main screen; the cast at the return assumes openNext yields a
        // MainActivity.
        Activity main = AppDriver.openNext();
        // Touch events rather than performClick, so the tab reacts only if it really takes
        // touches.
        tap(main.findViewById(R.id.main_tab_mine));
        return (MainActivity) main;
    }

    private static View mine(Activity main) {
        // "mainTab3" is the tag the Me tab fragment is found by; callers tap main_tab_mine first,
        // because findFragmentByTag returns null when no fragment has the tag, and getView would
        // then throw.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("mainTab3").getView();
    }

    /** A finger's tap: only a view that takes touches reacts to it. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t and end 50 ms apart, short enough to be taken as a
        // tap; (1, 1) lies inside any laid-out view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs whatever the click posted to the main thread before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the Me tab and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openFromMe(Activity main, int row) throws Exception {
        tap(mine(main).findViewById(row));
        // The cast is unchecked, so a wrong target type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) AppDriver.openNext();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Looks from the decor view, so ids anywhere in the window are found, not only those in
        // the content view.
        return text(a.getWindow().getDecorView(), id);
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static boolean toast(String s) {
        // Only the latest toast is compared, so an earlier matching toast followed by another one
        // reads as false; no toast at all also gives false.
        return s.equals(ShadowToast.getTextOfLatestToast());
    }

    private static boolean shown(View v) {
        // INVISIBLE and GONE both count as not shown.
        return v.getVisibility() == View.VISIBLE;
    }

    /** The rows a list shows past its header. */
    private static int rows(ListView list) {
        // With headers the ListView's adapter counts them too, so a list with one header and 11
        // adapter items shows 10 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static View row(ListView list, int index) {
        // Row index to adapter position: index 3 with one header is position 4.
        int pos = index + list.getHeaderViewsCount();
        // Robolectric does not lay out on its own, so after selecting the position the list is
        // measured and laid out at its current size so that the row's child view exists.
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Children are indexed from the first visible position: position 4 with first visible 2 is
        // child 2.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Moves to the end of the list, where the next page is asked for. */
    private static void scrollToEnd(ListView list) {
        // Callers use this only after rows are loaded; laying out the last row is what makes the
        // list reach its end.
        row(list, rows(list) - 1);
    }

    private static ListView messageList(Activity a) {
        // The pull-to-refresh widget wraps a ListView; rows and row need the inner list, where its
        // header is counted.
        return (ListView) ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.msg_list))
                .getRefreshableView();
    }

    private static void pickInDialog(int wheelId, int index) {
        // Expects the wheel dialog that the caller's last tap opened to be the latest dialog; the
        // index is a position among the wheel's items.
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(wheelId)).setCurrentItem(index);
        d.findViewById(R.id.btnOK).performClick();
        // Idling lets the OK handler finish, including starting any server request, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks on the dialog; the screen comes back to the front before the server has answered. */
    private static void pickAndResume(Activity info, int wheelId, int index) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(wheelId)).setCurrentItem(index);
        // No idle between OK and onResume, so the screen resumes while the request is still in
        // flight, as when the picker closes before the server answers.
        d.findViewById(R.id.btnOK).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
    }

    // ---- 6. my summary ------------------------------------------------------------------------

    @Test
    public void mySummaryIsRefreshedFromTheServer() throws Exception {
        final MainActivity main = meTab(LIN);
        final View mine = mine(main);
        // msg_count turns visible only once the summary has arrived, so it is the signal to read
        // the rest.
        assertTrue(AppDriver.waitFor(() -> shown(mine.findViewById(R.id.msg_count)), 10000));
        // The seeded two messages are unread, shown as "+2" on the row and as "2" on the main tab
        // badge.
        assertEquals("+2", text(mine, R.id.msg_count));
        assertEquals("2", text(main, R.id.main_msg_count));
        assertEquals("1张", text(mine, R.id.couponCount));// the expired coupon doesn't count
        assertEquals("旅行者小林", text(mine, R.id.contact_name));
        assertFalse(ConfigManager.getUser().isCaptain());

        // the server changes; coming back to the tab shows it
        AppDriver.settle();// the tab asks twice, on resume and on selection
        // Changes State directly; the server answers the tab's next request from it.
        State.User lin = user(LIN);
        lin.captain = true;
        server.state().addCoupon(lin, server.state().couponKinds.get("SAHUAN50"));
        for (State.Message m : lin.messages) {
            m.read = true;
        }
        // Leaving the tab and selecting it again makes the tab ask the server again.
        tap(main.findViewById(R.id.main_tab_index));
        tap(main.findViewById(R.id.main_tab_mine));
        // The coupon count, from the SAHUAN50 coupon just added, is what is waited on; once it
        // reads "2张" the rest of the same answer has been applied.
        assertTrue(AppDriver.waitFor(() -> "2张".equals(text(mine, R.id.couponCount)), 10000));
        assertFalse(shown(mine.findViewById(R.id.msg_count)));
        assertFalse(shown(main.findViewById(R.id.main_msg_count)));
        assertTrue(ConfigManager.getUser().isCaptain());
    }

    @Test
    public void loggedOutTheRowsAreClosed() throws Exception {
        // Opened without any login, so the Me tab shows its logged-out state.
        Activity main = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        tap(main.findViewById(R.id.main_tab_mine));
        View mine = mine(main);
        assertEquals("点击头像登录", text(mine, R.id.contact_explain));
        assertFalse(shown(mine.findViewById(R.id.user_edit)));
        // Each of these rows must start no screen while logged out; openNext gives null when
        // nothing was started.
        for (int id : new int[] { R.id.message_layout, R.id.my_order_layout, R.id.fav_travel_layout,
                R.id.people_layout, R.id.coupon_layout }) {
            tap(mine.findViewById(id));
            assertNull(AppDriver.openNext());
        }
        // the header leads to the login screen
        tap(mine.findViewById(R.id.user_layout));
        assertTrue(AppDriver.openNext() instanceof LoginActivity);
    }

    // ---- 7. edit my profile -------------------------------------------------------------------

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editMyProfile() throws Exception {
        MainActivity main = meTab(LIN);
        final PerfectInfoActivity info = openFromMe(main, R.id.user_edit);
        final State.User lin = user(LIN);
        // The edit screen shows the seeded nickname before any change.
        assertEquals("旅行者小林", text(info, R.id.set_nickname));

        // nickname through the edit screen
        tap(info.findViewById(R.id.set_nickname));
        final Activity edit = AppDriver.openNext();
        assertTrue(edit instanceof EditActivity);
        assertEquals("编辑昵称", text(edit, R.id.title));
        type(edit, R.id.edit_text, "小林去旅行");
        edit.findViewById(R.id.commit).performClick();
        // The edit screen finishes only after the server has accepted the nickname, so the next
        // check on State is already settled.
        assertTrue(AppDriver.waitFor(() -> edit.isFinishing(), 10000));
        assertEquals("小林去旅行", lin.nickname);
        // Resuming the profile screen is what re-reads the user and refreshes the nickname row.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
        assertEquals("小林去旅行", text(info, R.id.set_nickname));

        // sex on the roll dialog (she was 女); the screen comes back before the server answers
        tap(info.findViewById(R.id.set_sex));
        // Item 0 on the sex wheel is "男", which the server stores as "1".
        pickAndResume(info, R.id.singlePicker, 0);
        assertEquals("男", text(info, R.id.set_sex));
        // The toast means the server has answered; the row must still show the picked value
        // afterwards, not one reloaded while the request was in flight.
        assertTrue(AppDriver.waitFor(() -> toast("性别修改成功"), 10000));
        assertEquals("1", lin.sex);
        assertEquals("男", text(info, R.id.set_sex));

        // birthday on the date picker
        tap(info.findViewById(R.id.set_birthday));
        // The year wheel's index is the year minus 1900, so index 90 picks 1990.
        pickAndResume(info, R.id.widget_year, 1990 - 1900);
        assertTrue(text(info, R.id.set_birthday).startsWith("1990-"));
        assertTrue(AppDriver.waitFor(() -> toast("生日修改成功"), 10000));
        Calendar birth = Calendar.getInstance();
        // The server keeps the birthday in seconds, hence the times 1000 for Calendar.
        birth.setTimeInMillis(lin.birth * 1000);
        assertEquals(1990, birth.get(Calendar.YEAR));
        assertTrue(text(info, R.id.set_birthday).startsWith("1990-"));
        assertEquals(State.age(lin), ConfigManager.getUser().getAge());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
        // After onResume the view with id sex shows the age text computed by State.age.
        assertEquals(State.age(lin), text(info, R.id.sex));

        // city from the bundled list
        tap(info.findViewById(R.id.set_area));
        Activity cities = AppDriver.openNext();
        assertTrue(cities instanceof CityListActivity);
        // Robolectric does not deliver results by itself; the intent the profile screen started
        // for a result is kept to hand the city back to it.
        ShadowActivity.IntentForResult asked = shadowOf(info).getNextStartedActivityForResult();
        ListView list = (ListView) cities.findViewById(R.id.live_list);
        // Item 3 of the bundled list; it is read before the click so its name can be checked
        // against the server.
        CityInfo city = (CityInfo) list.getItemAtPosition(3);
        list.performItemClick(list, 3, 3);
        assertTrue(cities.isFinishing());
        // Passes the city screen's result code and intent back to the profile screen as the system
        // would.
        shadowOf(info).receiveResult(asked.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertTrue(AppDriver.waitFor(() -> toast("所在城市修改成功"), 10000));
        assertEquals(city.getCityName(), lin.city);
        assertEquals(city.getCityName(), text(info, R.id.set_area));

        // avatar: a photo from the picker, cropped square, uploaded
        String oldAvatar = lin.avatar;
        answerPhotoAndCrop(info, R.id.contact_img, 1, Color.RED);
        // Three waits in order: the server has a new avatar, the logged-in user has taken it, and
        // the image loader has loaded its derived head-image address.
        assertTrue(AppDriver.waitFor(() -> !lin.avatar.equals(oldAvatar), 10000));
        assertTrue(AppDriver.waitFor(() -> lin.avatar.equals(ConfigManager.getUser().getAvatar()), 10000));
        assertTrue(AppDriver.waitFor(() -> loaded(ImageUrlUtil.getHeadImageUrl(lin.avatar)), 10000));
        // header background: cropped 3:2, uploaded
        String oldBg = lin.spaceBg;
        // Aspect 3 makes the crop answer a 60×40 bitmap, the full test photo, instead of a 40×40
        // square.
        answerPhotoAndCrop(info, R.id.bg_img, 3, Color.BLUE);
        assertTrue(AppDriver.waitFor(() -> !lin.spaceBg.equals(oldBg), 10000));
        assertTrue(AppDriver.waitFor(() -> lin.spaceBg.equals(ConfigManager.getUser().getBgImgUrl()), 10000));
        assertTrue(AppDriver.waitFor(() -> loaded(ImageUrlUtil.getUserBgImage_600(lin.spaceBg, 1)), 10000));
        // the server holds the cropped picture
        String name = lin.spaceBg.substring(lin.spaceBg.lastIndexOf('/') + 1);
        byte[] saved = server.state().file(name).data;
        Bitmap bg = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // The upload is the 60-pixel-wide crop, not a square; the centre pixel (30, 20) must still
        // be mostly blue, with thresholds because JPEG is lossy.
        assertEquals(60, bg.getWidth());
        int px = bg.getPixel(30, 20);
        assertTrue(Color.blue(px) > 200 && Color.red(px) < 60);
    }

    /** The image loader has fetched and shown the picture at this address. */
    private static boolean loaded(String url) {
        // Universal Image Loader keys its memory cache by address plus size, so this finds an
        // entry loaded at any size for the address.
        return !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty();
    }

    /**
     * Taps the picture, answers the photo picker with a real image file the way the picker does,
     * and the system crop screen with the cropped bitmap.
     */
    private static void answerPhotoAndCrop(Activity info, int picture, int aspectX, int colour) throws Exception {
        tap(info.findViewById(picture));
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        // The picture's tap must start the app's own photo picker for a result.
        assertEquals(PhotoSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A real 60×40 JPEG in the cache directory, named by aspectX so the avatar and background
        // photos are separate files.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + aspectX + ".jpg");
        Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker's choice travels through TazuApplication.mHashMap under "SelectPhotos", not
        // in the result intent, which is why the result below carries no data.
        TazuApplication.mHashMap.put("SelectPhotos", new ArrayList<String>(Arrays.asList(photo.getPath())));
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        // After the pick the screen must start the system crop action on that same file with the
        // asked width ratio.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo.getPath(), crop.intent.getData().getPath());
        assertEquals(aspectX, crop.intent.getIntExtra("aspectX", 0));
        // Answers as the crop action does, with the bitmap in the "data" extra: 40×40 for aspect
        // 1, otherwise the whole 60×40.
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(bmp, 0, 0, aspectX == 1 ? 40 : 60, 40));
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
    }

    @Test
    public void profileChecks() throws Exception {
        MainActivity main = meTab(LIN);
        PerfectInfoActivity info = openFromMe(main, R.id.user_edit);
        State.User lin = user(LIN);
        // Kept to show that a refused birthday never reaches the server.
        long birth = lin.birth;

        // a birthday in the future is refused and the picker stays open
        tap(info.findViewById(R.id.set_birthday));
        // Next year's index on the wheel, from the same minus-1900 rule, is a future date.
        pickInDialog(R.id.widget_year, Calendar.getInstance().get(Calendar.YEAR) + 1 - 1900);
        assertEquals("我们现在只为地球人服务", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Settling first proves no request went out, not merely that none had finished yet.
        AppDriver.settle();
        assertEquals(birth, lin.birth);

        // another user's nickname is refused by the server; the edit screen stays
        tap(info.findViewById(R.id.set_nickname));
        final Activity edit = AppDriver.openNext();
        // A nickname another seeded user already holds, which the server refuses.
        type(edit, R.id.edit_text, "老周");
        edit.findViewById(R.id.commit).performClick();
        assertTrue(AppDriver.waitFor(() -> toast("该昵称已被使用"), 10000));
        assertFalse(edit.isFinishing());
        assertEquals("旅行者小林", lin.nickname);
    }

    // ---- 9. frequent travellers ---------------------------------------------------------------

    @Test
    public void frequentTravellers() throws Exception {
        MainActivity main = meTab(LIN);
        final PeopleListActivity people = openFromMe(main, R.id.people_layout);
        final ListView list = (ListView) people.findViewById(R.id.list);
        final State.User lin = user(LIN);
        // LIN has one seeded contact; its mobile shows with the middle four digits masked.
        assertTrue(AppDriver.waitFor(() -> rows(list) == 1, 10000));
        assertEquals("139****0001", text(row(list, 0), R.id.mobile));

        // add
        tap(people.findViewById(R.id.title_add));
        fillContact(people, "王大山", "13700000002", "11010119800101001X");
        final View form = people.findViewById(R.id.addPersonLayout);
        // The form hides only after a successful save, so both conditions together mark the end of
        // the add.
        assertTrue(AppDriver.waitFor(() -> lin.contacts.size() == 2 && !shown(form), 10000));
        assertEquals("王大山", lin.contacts.get(1).name);
        assertEquals(2, rows(list));
        // The card shows its first three and last four characters: 11010119800101001X becomes
        // "110****001X".
        assertEquals("110****001X", text(row(list, 1), R.id.card));

        // edit the first
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("修改", text(people, R.id.add));
        assertEquals("林小妹", text(people.findViewById(R.id.addPersonBackground), R.id.name));
        fillContact(people, "林小妹妹", "13900000001", "330102900101123");
        // Editing replaces contact 0 in place, which the unchanged size of 2 confirms; the
        // 15-character card is accepted too.
        assertTrue(AppDriver.waitFor(() -> "林小妹妹".equals(lin.contacts.get(0).name) && !shown(form), 10000));
        assertEquals("330102900101123", lin.contacts.get(0).idCard);
        assertEquals(2, lin.contacts.size());

        // delete the one just added, after the confirmation
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(AppDriver.waitFor(() -> toast("删除成功"), 10000));
        assertEquals(1, lin.contacts.size());
        assertEquals(1, rows(list));

        // a save the server refuses leaves the list as it was
        server.handle("userinfo/setContact", c -> { throw new ApiError(ApiError.BAD_PARAM, "保存失败"); });
        tap(people.findViewById(R.id.title_add));
        fillContact(people, "王小山", "13700000003", "11010119800101002X");
        assertTrue(AppDriver.waitFor(() -> toast("保存失败"), 10000));
        assertEquals(1, rows(list));
    }

    /** Fills the add/edit form (the list rows have ids of the same names) and saves it. */
    private static void fillContact(Activity people, String name, String mobile, String idCard) {
        View form = people.findViewById(R.id.addPersonBackground);
        ((TextView) form.findViewById(R.id.name)).setText(name);
        ((TextView) form.findViewById(R.id.phone)).setText(mobile);
        ((TextView) form.findViewById(R.id.idCard)).setText(idCard);
        form.findViewById(R.id.add).performClick();
    }

    @Test
    public void travellerChecks() throws Exception {
        // no contacts: the answer's data may come without a list
        server.handle("userinfo/getContactList", c -> new org.json.JSONObject());
        MainActivity main = meTab(JIE);
        PeopleListActivity people = openFromMe(main, R.id.people_layout);
        AppDriver.settle();
        assertEquals(0, rows((ListView) people.findViewById(R.id.list)));
        tap(people.findViewById(R.id.title_add));
        // Each bad field is refused on the form with a toast and no request: empty name, then a
        // seven-digit mobile.
        fillContact(people, "", "13700000002", "11010119800101001X");
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        fillContact(people, "王大山", "1370000", "11010119800101001X");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Cards of 16 and 19 characters, either side of the 18-character card accepted elsewhere.
        for (String card : new String[] { "1101011980010100", "11010119800101001X1" }) {
            fillContact(people, "王大山", "13700000002", card);
            assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
        }
        // Settling shows nothing reached the server, and the form stays open for a retry.
        AppDriver.settle();
        assertTrue(user(JIE).contacts.isEmpty());
        assertTrue(shown(people.findViewById(R.id.addPersonLayout)));
    }

    // ---- 10. coupons --------------------------------------------------------------------------

    @Test
    public void coupons() throws Exception {
        State s = server.state();
        State.User lin = user(LIN);
        // Twelve NEWUSER coupons plus LIN's two seeded ones make 14, more than the first page of
        // 10.
        for (int i = 0; i < 12; i++) {
            s.addCoupon(lin, s.couponKinds.get("NEWUSER"));
        }
        // A new kind the server will accept by its code later; it is not given to LIN here.
        State.CouponKind kind = new State.CouponKind();
        kind.code = "SUMMER30";
        kind.name = "夏日券";
        kind.desc = "立减30元";
        kind.amount = "30";
        kind.days = 10;
        s.couponKinds.put(kind.code, kind);

        MainActivity main = meTab(LIN);
        final CouponListActivity coupons = openFromMe(main, R.id.coupon_layout);
        final ListView list = (ListView) coupons.findViewById(R.id.list);
        assertTrue(AppDriver.waitFor(() -> rows(list) == 10, 10000));
        // scrolling on while the next page loads asks for it once
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 11, 11);
        scrollToEnd(list);
        assertTrue(AppDriver.waitFor(() -> rows(list) == 14, 10000));
        AppDriver.settle();
        assertEquals(14, rows(list));
        // the expired one (seeded SAHUAN50) is grey, with its date
        int at = 0;
        // Finds where the seeded expired coupon sits in the server's order, which the list is
        // taken to follow.
        while (!lin.coupons.get(at).expired()) {
            at++;
        }
        View expired = row(list, at);
        assertEquals("撒欢特惠券", text(expired, R.id.name));
        // Expired coupons are drawn in second_default and live ones in main_red.
        assertEquals(coupons.getResources().getColor(R.color.second_default),
                ((TextView) expired.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals("有效期至：" + State.dateText(lin.coupons.get(at).deadline), text(expired, R.id.deadtime));
        assertEquals(coupons.getResources().getColor(R.color.main_red),
                ((TextView) row(list, 0).findViewById(R.id.name)).getCurrentTextColor());

        // add one by its code: it comes first
        type(coupons, R.id.coupon_id, "summer30");
        coupons.findViewById(R.id.coupon_commit).performClick();
        assertTrue(AppDriver.waitFor(() -> toast("添加 summer30 成功"), 10000));
        assertEquals("夏日券", text(row(list, 0), R.id.name));
        // After a successful add the code field is cleared, and the new coupon is first both on
        // the server and in the list.
        assertEquals("", text(coupons, R.id.coupon_id));
        assertEquals("SUMMER30", lin.coupons.get(0).code);
    }

    @Test
    public void couponCodeChecks() throws Exception {
        // no coupons: the answer's data may come without a list
        server.handle("userinfo/coupons", c -> sahuan.server.Json.obj("total", 0));
        MainActivity main = meTab(LIN);
        CouponListActivity coupons = openFromMe(main, R.id.coupon_layout);
        AppDriver.settle();
        assertEquals(0, rows((ListView) coupons.findViewById(R.id.list)));
        int held = user(LIN).coupons.size();
        type(coupons, R.id.coupon_id, "");
        // An empty code is refused on the screen, before any request.
        coupons.findViewById(R.id.coupon_commit).performClick();
        assertEquals("请输入优惠券号码", ShadowToast.getTextOfLatestToast());
        type(coupons, R.id.coupon_id, "NOSUCH");
        coupons.findViewById(R.id.coupon_commit).performClick();
        // An unknown code and a kind LIN already holds are both refused by the server, each with
        // its own message.
        assertTrue(AppDriver.waitFor(() -> toast("优惠码无效"), 10000));
        type(coupons, R.id.coupon_id, "NEWUSER");
        coupons.findViewById(R.id.coupon_commit).performClick();
        assertTrue(AppDriver.waitFor(() -> toast("您已领取过该优惠券"), 10000));
        // None of the refused codes changed how many coupons LIN holds.
        assertEquals(held, user(LIN).coupons.size());
    }

    // ---- 11. messages -------------------------------------------------------------------------

    @Test
    public void myMessages() throws Exception {
        State s = server.state();
        State.User lin = user(LIN);
        // The seeded messages: the second carries a button, the first a cover.
        State.Message withButton = lin.messages.get(1);
        State.Message withCover = lin.messages.get(0);
        for (int i = 0; i < 12; i++) {
            State.Message m = new State.Message();
            m.id = s.newId();
            m.content = "旧消息" + i;
            // Ten days old and one second apart, so these sort after the seeded two and among
            // themselves by i; with them LIN has 14 unread.
            m.time = State.now() - 10 * 86400 - i;
            lin.messages.add(m);
        }
        final MainActivity main = meTab(LIN);
        final View mine = mine(main);
        assertTrue(AppDriver.waitFor(() -> "14".equals(text(main, R.id.main_msg_count)), 10000));
        AppDriver.settle();

        // Opening the messages clears both badges at once, before the list has loaded.
        tap(mine.findViewById(R.id.message_layout));
        assertFalse(shown(mine.findViewById(R.id.msg_count)));
        assertFalse(shown(main.findViewById(R.id.main_msg_count)));
        final MessageListActivity msgs = (MessageListActivity) AppDriver.openNext();
        final ListView list = messageList(msgs);
        assertTrue(AppDriver.waitFor(() -> rows(list) == 10, 10000));
        assertEquals(withCover.content, text(row(list, 0), R.id.msg_content));
        scrollToEnd(list);
        assertTrue(AppDriver.waitFor(() -> rows(list) == 14, 10000));
        // Loading the messages marks all of them read on the server.
        assertEquals(0, State.unread(lin));

        // a row opens its button's link; a cover opens its own
        View second = row(list, 1);
        // The position includes the header, since the list's click handler works in adapter
        // positions.
        list.performItemClick(second, 1 + list.getHeaderViewsCount(), 0);
        // getNextStartedActivity takes the intent off the queue, so each later check sees only
        // what started after it; this is why the last check can expect null.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TravelDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(withButton.button.val, opened.getStringExtra("travelID"));
        // The cover image has its own click, which opens the cover's travel rather than the
        // button's.
        row(list, 0).findViewById(R.id.msg_img).performClick();
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(withCover.cover.val, opened.getStringExtra("travelID"));
        // a message without a link opens nothing
        list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
