/*
 * Drives the account screens reachable from the main screen's "me" tab against a local
 * SahuanServer, checking the app's stored user and the server's State after each job. setUp starts
 * the app past the splash and delivers a push client id. It waits until the server records that
 * device with no user, then switches to the "me" tab, and the tests reuse that MainActivity
 * controller. Helpers type into fields, wait for toasts and read the tab header. SmsStore gives
 * the register screen an SMS inbox to read a code from. The last group checks the input errors the
 * screens report and the server's refusals.
 */
package cn.pelbeno.sahuan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.TextView;

import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.pelbeno.sahuan.AppDriver;
import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.ui.AboutActivity;
import cn.pelbeno.sahuan.ui.BindingMobileActivity;
import cn.pelbeno.sahuan.ui.FeedbackActivity;
import cn.pelbeno.sahuan.ui.LoginActivity;
import cn.pelbeno.sahuan.ui.MainActivity;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.ui.MobileLoginActivity;
import cn.pelbeno.sahuan.ui.OrderCommitActivity;
import cn.pelbeno.sahuan.ui.PerfectInfoActivity;
import cn.pelbeno.sahuan.ui.RegActivity;
import cn.pelbeno.sahuan.ui.ResetPasswordActivity;
import cn.pelbeno.sahuan.ui.SettingActivity;
import cn.pelbeno.sahuan.ui.StartActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.yohoutils.StorageUtil;
import sahuan.server.SahuanServer;
import sahuan.server.State;

/**
 * Account jobs from the "me" tab: log in, register, quick login by SMS, reset the password,
 * settings with log out, feedback, binding a mobile; then the errors those screens check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The client id handed to the push SDK; server.state().devices maps it to the uid bound to it,
     * or "" while no one is logged in.
     */
    private static final String PUSH_ID = "push-client-8";

    private SahuanServer server;
    /**
     * Kept as a controller, not a plain activity, so meHeader can pause and resume the main
     * screen.
     */
    private ActivityController<MainActivity> main;

    /**
     * The phone's SMS store (content://sms), which Robolectric lacks: a message put in the inbox
     * notifies the store's observers; a query answers the unread bodies, newest first.
     */
    public static class SmsStore extends ContentProvider {
        /**
         * Message bodies in insert order; the row id a new message gets is its 1-based position in
         * this list.
         */
        final List<String> bodies = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            bodies.add(values.getAsString("body"));
            Uri row = Uri.withAppendedPath(uri, String.valueOf(bodies.size()));
            // Notifying the new row is what wakes observers of the store; without it a screen
            // watching the inbox would never see the message.
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] { "body" });
            // Walking from the end gives newest first; projection, selection, arguments and order
            // are ignored, so every stored body comes back.
            for (int i = bodies.size() - 1; i >= 0; i--) {
                c.addRow(new Object[] { bodies.get(i) });
            }
            return c;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // Cleared before the start so the only id ConfigManager can receive is the one delivered
        // below.
        ConfigManager.mGetuiClientID = null;
        Context app = RuntimeEnvironment.getApplication();
        // firstShow set to 1 makes the splash lead to MainActivity instead of the guide.
        StorageUtil.saveIntDataBySharedPreferences(app, "showFlag", "firstShow", 1);
        // The app's start: splash, then the main screen; the push service hands over its client id.
        AppDriver.open(new Intent(app, StartActivity.class));
        AppDriver.advance(3000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started Intent is built into a controller here, not opened through AppDriver, so the
        // tests keep lifecycle control of the main screen.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        PushManager.deliverClientId(PUSH_ID);
        // An empty string rather than null means the server knows the device and has no user bound
        // to it yet.
        assertTrue(AppDriver.waitFor(() -> "".equals(server.state().devices.get(PUSH_ID)), 10000));
        // Selects the "me" tab, whose fragment meHeader later finds by the tag "mainTab3".
        main.get().findViewById(R.id.main_tab_mine).performClick();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Toasts that follow a server answer arrive asynchronously, so this polls for ten seconds;
     * only the latest toast's text is compared, so an earlier matching toast does not count.
     */
    private static boolean toast(String text) throws Exception {
        return AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Back on the main screen: the "me" tab redraws on resume. */
    private String meHeader() {
        // A pause and resume makes the tab redraw, picking up a login or logout done on other
        // screens.
        main.pause().resume();
        android.view.View me = main.get().getSupportFragmentManager().findFragmentByTag("mainTab3").getView();
        TextView name = (TextView) me.findViewById(R.id.contact_name);
        // Logged in, the name view is visible and holds the nickname; logged out, it is hidden and
        // the explain view holds the prompt, so one string comes back either way.
        return (name.getVisibility() == android.view.View.VISIBLE ? name
                : (TextView) me.findViewById(R.id.contact_explain)).getText().toString();
    }

    /** The "me" tab's header (logged out) opens the login screen. */
    private Activity loginFromMe() throws Exception {
        // While logged out the header opens the login screen; logged in, the same tap opens the
        // profile, as bindAMobileFromTheProfile shows.
        main.get().findViewById(R.id.user_layout).performClick();
        Activity login = AppDriver.openNext();
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    private Activity logIn(String account, String password) throws Exception {
        Activity login = loginFromMe();
        type(login, R.id.account, account);
        type(login, R.id.pwd, password);
        login.findViewById(R.id.loginBtn).performClick();
        // The login screen finishing is the sign the server accepted the account and password.
        assertTrue(AppDriver.waitFor(() -> login.isFinishing(), 10000));
        return login;
    }

    /** Taps "get code" and waits for the server's answer; returns the code the SMS carried. */
    private String getCode(Activity a, String mobile, String type) throws Exception {
        // type is the server's code kind; these tests use "1" for register and binding, "2" for a
        // password reset and "3" for quick login.
        a.findViewById(R.id.get_authcode).performClick();
        assertTrue(toast("验证码已发送"));
        // The code is read from the server's state; no real message is sent.
        return server.state().smsCode(mobile, type);
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void logInWithAccountAndPassword() throws Exception {
        assertEquals("点击头像登录", meHeader());
        logIn("13800000004", "123456");
        State.User u = server.state().userByMobile("13800000004");
        assertEquals(u.uid, ConfigManager.getUser().getId());
        // Stored in the user file: account and password.
        assertEquals("13800000004", ConfigManager.getAccount(RuntimeEnvironment.getApplication()));
        // Read through reflection, which reaches the field whatever its access, to prove the
        // password itself was stored.
        java.lang.reflect.Field pwd = cn.pelbeno.sahuan.model.User.class.getDeclaredField("password");
        pwd.setAccessible(true);
        assertEquals("123456", pwd.get(ConfigManager.getUser()));
        // After login the push device is rebound from "" to this user's uid.
        assertTrue(AppDriver.waitFor(() -> u.uid.equals(server.state().devices.get(PUSH_ID)), 10000));
        assertEquals(u.nickname, meHeader());
    }

    @Test
    public void registerWithMobilePasswordAndSmsCode() throws Exception {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        loginFromMe().findViewById(R.id.reg_text).performClick();
        Activity reg = AppDriver.openNext();
        assertTrue(reg instanceof RegActivity);
        type(reg, R.id.reg_mobile, "13900000001");
        type(reg, R.id.reg_pwd, "secret88");
        String code = getCode(reg, "13900000001", "1");
        // The SMS arrives in the inbox; the screen fills the code in from it.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"),
                bodyValues("【撒欢】您的验证码是" + code + "，10分钟内有效"));
        // The code field is never typed into here; it must come to hold the server's code only
        // after the message above lands in the inbox.
        assertTrue(AppDriver.waitFor(() -> code.equals(text(reg, R.id.reg_authcode)), 10000));
        reg.findViewById(R.id.regBtn).performClick();
        assertTrue(AppDriver.waitFor(() -> reg.isFinishing(), 10000));

        State.User u = server.state().userByMobile("13900000001");
        assertTrue(server.state().checkPassword(u, "secret88"));
        // The code is gone after registering, so it cannot be used twice.
        assertNull(server.state().smsCode("13900000001", "1"));
        assertEquals(u.uid, ConfigManager.getUser().getId());
        assertEquals(u.nickname, meHeader());
    }

    /**
     * read set to 0 marks the message unread, and date is the current time in milliseconds.
     */
    private static ContentValues bodyValues(String body) {
        ContentValues v = new ContentValues();
        v.put("body", body);
        v.put("read", 0);
        v.put("date", System.currentTimeMillis());
        return v;
    }

    @Test
    public void quickLoginWithMobileAndSmsCode() throws Exception {
        loginFromMe().findViewById(R.id.no_account_login).performClick();
        Activity quick = AppDriver.openNext();
        assertTrue(quick instanceof MobileLoginActivity);
        type(quick, R.id.reg_mobile, "13800000005");
        // Kind "3" asks for a quick-login code, which the login button then accepts in place of a
        // password.
        type(quick, R.id.login_authcode, getCode(quick, "13800000005", "3"));
        quick.findViewById(R.id.loginBtn).performClick();
        assertTrue(AppDriver.waitFor(() -> quick.isFinishing(), 10000));
        State.User u = server.state().userByMobile("13800000005");
        assertEquals(u.uid, ConfigManager.getUser().getId());
        assertEquals(u.nickname, meHeader());
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        Activity login = loginFromMe();
        login.findViewById(R.id.forget_pwd).performClick();
        Activity reset = AppDriver.openNext();
        assertTrue(reset instanceof ResetPasswordActivity);
        type(reset, R.id.reg_mobile, "13800000004");
        // Kind "2" asks for a reset code for an already registered mobile.
        type(reset, R.id.login_authcode, getCode(reset, "13800000004", "2"));
        type(reset, R.id.pwd, "newpass8");
        reset.findViewById(R.id.commitBtn).performClick();
        assertTrue(toast("密码设置成功,请使用新密码登录"));
        // The reset screen finishes on success, leaving the login screen it came from still open
        // for the checks below.
        assertTrue(reset.isFinishing());

        // Back on the login screen: the old password fails, the new one logs in.
        type(login, R.id.account, "13800000004");
        type(login, R.id.pwd, "123456");
        login.findViewById(R.id.loginBtn).performClick();
        // The old password is refused with a toast and the login screen stays open.
        assertTrue(toast("登录失败：账号或密码错误"));
        type(login, R.id.pwd, "newpass8");
        login.findViewById(R.id.loginBtn).performClick();
        assertTrue(AppDriver.waitFor(() -> login.isFinishing(), 10000));
        assertEquals(server.state().userByMobile("13800000004").uid, ConfigManager.getUserID());
    }

    @Test
    public void settingsCacheAboutAndLogOut() throws Exception {
        logIn("13800000004", "123456");
        State.User u = server.state().userByMobile("13800000004");
        // Waiting for the bind first means the "" check after logout below shows a real unbind,
        // not a device that was never bound.
        assertTrue(AppDriver.waitFor(() -> u.uid.equals(server.state().devices.get(PUSH_ID)), 10000));
        File cacheDir = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().getDirectory();
        // Writes 512 KiB of zeros into the image disk cache so the size shown has a known floor of
        // 0.5 M.
        try (FileOutputStream out = new FileOutputStream(new File(cacheDir, "cached-image"))) {
            out.write(new byte[512 * 1024]);
        }

        main.get().findViewById(R.id.setting_layout).performClick();
        Activity settings = AppDriver.openNext();
        assertTrue(settings instanceof SettingActivity);
        // the half megabyte written, with whatever images the screens have cached meanwhile
        assertTrue(Float.parseFloat(text(settings, R.id.memory_size).replace("M", "")) >= 0.5f);
        settings.findViewById(R.id.memory_layout).performClick();
        // Tapping memory_layout clears the cache; the label is refreshed asynchronously, so this
        // waits for "0.00M", and the loader itself then reports the same.
        assertTrue(AppDriver.waitFor(() -> "0.00M".equals(text(settings, R.id.memory_size)), 10000));
        assertEquals("0.00M", SelvetraImageLoader.getInstance().getDiskCacheSize());

        settings.findViewById(R.id.about_layout).performClick();
        Activity about = AppDriver.openNext();
        assertTrue(about instanceof AboutActivity);
        assertEquals("版本 1.0(Build:1)", text(about, R.id.version_text));

        settings.findViewById(R.id.logout_layout).performClick();
        // Checked right after the tap: logging out drops the stored user before any server answer.
        assertNull(ConfigManager.getUser());
        Activity login = AppDriver.openNext();
        assertTrue(login instanceof LoginActivity);
        // The login screen that logout opens is filled in with the account that was logged in.
        assertEquals("13800000004", text(login, R.id.account));
        assertTrue(AppDriver.waitFor(() -> "".equals(server.state().devices.get(PUSH_ID)), 10000));
        assertEquals("点击头像登录", meHeader());
    }

    @Test
    public void sendFeedback() throws Exception {
        logIn("13800000004", "123456");
        main.get().findViewById(R.id.feedback_layout).performClick();
        Activity feedback = AppDriver.openNext();
        assertTrue(feedback instanceof FeedbackActivity);
        assertEquals("13800000004", text(feedback, R.id.mobile));
        // Sending with empty content only shows a hint toast and nothing is sent.
        feedback.findViewById(R.id.send).performClick();
        assertTrue(toast("写点什么吧，你的每一次反馈我们都会用心对待"));
        type(feedback, R.id.connent, "想要更多周末活动");
        feedback.findViewById(R.id.send).performClick();
        assertTrue(toast("提交成功，感谢您的反馈"));
        assertTrue(feedback.isFinishing());
        State.Feedback f = server.state().feedbacks.get(0);
        // The server stores the content prefixed with the user's mobile and a colon,
        // "13800000004:" followed by the text.
        assertEquals("13800000004:想要更多周末活动", f.content);
        assertEquals(server.state().userByMobile("13800000004").uid, f.uid);
    }

    @Test
    public void bindAMobileFromTheProfile() throws Exception {
        logIn("13800000004", "123456");
        main.get().findViewById(R.id.user_layout).performClick();
        // Built as a controller from the started Intent so the profile can be resumed after
        // binding and redraw the new mobile.
        ActivityController<PerfectInfoActivity> info = Robolectric.buildActivity(PerfectInfoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Activity profile = info.get();
        profile.findViewById(R.id.set_mobile).performClick();
        Activity bind = AppDriver.openNext();
        assertTrue(bind instanceof BindingMobileActivity);

        // A mobile that another account has is refused.
        type(bind, R.id.reg_mobile, "13800000001");
        // 13800000001 already belongs to another seeded account, so the code request is refused
        // before any code is sent.
        bind.findViewById(R.id.get_authcode).performClick();
        assertTrue(toast("该手机号已注册"));

        type(bind, R.id.reg_mobile, "13900000008");
        String code = getCode(bind, "13900000008", "1");
        // Picks a code that must differ from the real one: if the server's code is "000000" it
        // types "111111", otherwise "000000".
        type(bind, R.id.reg_authcode, "000000".equals(code) ? "111111" : "000000");
        bind.findViewById(R.id.title_commit).performClick();
        assertTrue(toast("验证码错误"));
        type(bind, R.id.reg_authcode, code);
        bind.findViewById(R.id.title_commit).performClick();
        assertTrue(AppDriver.waitFor(() -> bind.isFinishing(), 10000));

        // Both the server's record and the locally stored user must carry the new mobile.
        assertEquals("13900000008", server.state().users.get(ConfigManager.getUserID()).mobile);
        assertEquals("13900000008", ConfigManager.getUser().getMobile());
        info.pause().resume();
        assertEquals("13900000008", text(profile, R.id.set_mobile));
    }

    @Test
    public void signingUpWithoutAMobileAsksToBindOne() throws Exception {
        State.User u = server.state().userByMobile("13800000004");
        // The seeded user loses its mobile on the server before logging in, so the login uses the
        // nickname instead.
        u.mobile = "";
        logIn(u.nickname, "123456");
        State.Activity open = null;
        for (State.Activity a : server.state().activityList()) {
            // Keeps the first activity for which State.canJoin holds; later matches leave open
            // unchanged.
            open = open == null && State.canJoin(a) ? a : open;
        }
        // The activity list opens the detail with the activity as it listed it.
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), TravelDetailActivity.class);
        // travelJson gives the activity as the list shows it to user u, so the detail screen
        // starts from that data.
        detail.putExtra("travelInfo", new TravelInfo(server.state().travelJson(open, u)));
        AppDriver.open(detail).findViewById(R.id.signUp).performClick();
        Activity order = AppDriver.openNext();
        assertTrue(order instanceof OrderCommitActivity);
        // With no mobile on the account, taking the order sends the user to bind one instead of
        // going ahead.
        order.findViewById(R.id.take_order).performClick();
        assertTrue(AppDriver.openNext() instanceof BindingMobileActivity);
    }

    /** Taps the button and leaves the screen before the server's answer comes. */
    private static void leaveWhileSending(ActivityController<? extends Activity> c, int button) throws Exception {
        c.get().findViewById(button).performClick();
        // The whole lifecycle ends right after the tap, then settle lets the pending request
        // finish with no screen alive to receive it.
        c.pause().stop().destroy();
        AppDriver.settle();
    }

    @Test
    public void leavingBeforeTheAnswerStillLogsIn() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.account, "13800000004");
        type(login.get(), R.id.pwd, "123456");
        leaveWhileSending(login, R.id.loginBtn);
        // The login still takes effect in ConfigManager even though its screen was gone when the
        // answer came.
        assertEquals(server.state().userByMobile("13800000004").uid, ConfigManager.getUserID());

        ActivityController<MobileLoginActivity> quick = Robolectric.buildActivity(MobileLoginActivity.class).setup();
        type(quick.get(), R.id.reg_mobile, "13800000005");
        quick.get().findViewById(R.id.get_authcode).performClick();
        AppDriver.settle();
        // The code is read from the server's state, since without waiting on a toast there is no
        // sent message to take it from.
        type(quick.get(), R.id.login_authcode, server.state().smsCode("13800000005", "3"));
        leaveWhileSending(quick, R.id.loginBtn);
        assertEquals(server.state().userByMobile("13800000005").uid, ConfigManager.getUserID());

        ActivityController<RegActivity> reg = Robolectric.buildActivity(RegActivity.class).setup();
        type(reg.get(), R.id.reg_mobile, "13900000001");
        type(reg.get(), R.id.reg_pwd, "secret88");
        reg.get().findViewById(R.id.get_authcode).performClick();
        AppDriver.settle();
        type(reg.get(), R.id.reg_authcode, server.state().smsCode("13900000001", "1"));
        leaveWhileSending(reg, R.id.regBtn);
        assertEquals(server.state().userByMobile("13900000001").uid, ConfigManager.getUserID());
    }

    // ---- errors the screens check -------------------------------------------------------------

    @Test
    public void loginChecksItsFields() throws Exception {
        Activity login = loginFromMe();
        type(login, R.id.account, "");
        login.findViewById(R.id.loginBtn).performClick();
        // These field checks happen before any request, so the latest toast is read at once
        // without waiting.
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.account, "13800000004");
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // Five characters is one short of the six-character minimum.
        type(login, R.id.pwd, "12345");
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals("密码长度为6-16位", ShadowToast.getTextOfLatestToast());
        type(login, R.id.pwd, "654321");
        login.findViewById(R.id.loginBtn).performClick();
        // A well-formed but wrong password reaches the server and is refused; the screen stays
        // open and no user is stored.
        assertTrue(toast("登录失败：账号或密码错误"));
        assertFalse(login.isFinishing());
        assertNull(ConfigManager.getUser());
    }

    @Test
    public void registerRefusesBadInput() throws Exception {
        loginFromMe().findViewById(R.id.reg_text).performClick();
        Activity reg = AppDriver.openNext();
        // Seven digits fail the mobile check, so no code is requested.
        type(reg, R.id.reg_mobile, "1390000");
        reg.findViewById(R.id.get_authcode).performClick();
        assertEquals("输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // This seeded mobile is already registered, which only the server can tell, hence the wait
        // for its toast.
        type(reg, R.id.reg_mobile, "13800000002");
        reg.findViewById(R.id.get_authcode).performClick();
        assertTrue(toast("该手机号已注册"));

        type(reg, R.id.reg_mobile, "13900000002");
        // Three characters is below the six-character minimum, caught before the code is checked.
        type(reg, R.id.reg_pwd, "abc");
        reg.findViewById(R.id.regBtn).performClick();
        assertEquals("密码长度为6-16位", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.reg_pwd, "secret88");
        reg.findViewById(R.id.regBtn).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // A wrong code is caught only by the server, and no account is created for the mobile.
        type(reg, R.id.reg_authcode, "123");
        reg.findViewById(R.id.regBtn).performClick();
        assertTrue(toast("注册失败：验证码错误"));
        assertNull(server.state().userByMobile("13900000002"));
    }

    @Test
    public void smsCodesAreUsedUpAndResetChecksItsFields() throws Exception {
        Activity login = loginFromMe();
        login.findViewById(R.id.forget_pwd).performClick();
        Activity reset = AppDriver.openNext();
        type(reset, R.id.reg_mobile, "13900000003");
        reset.findViewById(R.id.get_authcode).performClick();
        // Resetting needs a registered mobile; 13900000003 is not one, so the server refuses to
        // send a code.
        assertTrue(toast("该手机号未注册"));

        type(reset, R.id.reg_mobile, "13800000004");
        String code = getCode(reset, "13800000004", "2");
        type(reset, R.id.login_authcode, code);
        // "short" has five characters, one below the six the reset screen requires.
        type(reset, R.id.pwd, "short");
        reset.findViewById(R.id.commitBtn).performClick();
        assertEquals("输入6~16字符作为新密码", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.pwd, "newpass8");
        reset.findViewById(R.id.commitBtn).performClick();
        assertTrue(toast("密码设置成功,请使用新密码登录"));

        // The same code a second time no longer works.
        Activity again = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class));
        type(again, R.id.reg_mobile, "13800000004");
        type(again, R.id.login_authcode, code);
        type(again, R.id.pwd, "other888");
        again.findViewById(R.id.commitBtn).performClick();
        assertTrue(toast("重设密码失败：验证码错误"));
        // The password is still the one set by the first reset, so the refused second attempt
        // changed nothing.
        assertTrue(server.state().checkPassword(server.state().userByMobile("13800000004"), "newpass8"));
    }
}
