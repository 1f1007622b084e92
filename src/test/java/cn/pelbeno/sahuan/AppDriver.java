/*
 * Test helpers that run the app under Robolectric on the test's thread. startServer clears static
 * state and starts the server each test talks to; open, logIn and openNext bring up screens;
 * waitFor and settle turn the main looper while the app's worker threads answer; tree and
 * screenshot record what a screen shows. All helpers share the one main looper, so background
 * results reach the screens only while one of them idles it.
 */
package cn.pelbeno.sahuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import sahuan.server.SahuanServer;

/**
 * Drives the app the way Android would under Robolectric: the server stand-in, the launcher screen,
 * each screen that a screen starts, and the main looper while the app's requests run on their threads.
 */
public class AppDriver {

    /**
     * Starts a fresh server stand-in (the app reaches it through https.proxyHost/https.proxyPort) and
     * clears the app's static state that outlives one test's application (the JVM's classes stay loaded).
     */
    public static SahuanServer startServer() {
        try {
            // The field is reached by reflection and set on the class itself, since it is static.
            java.lang.reflect.Field user = ConfigManager.class.getDeclaredField("mUser");
            user.setAccessible(true);
            user.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        TazuApplication.mHashMap.clear();
        TazuApplication.mWXApi = null;
        cn.pelbeno.sahuan.ui.MainActivity.isOpen = false;
        // the saved city, location and cached pages of earlier tests (the storage path is kept in a static)
        com.baidu.location.LocationClient.setLocation(0, 0, 0, null, null, null, null);
        ConfigManager.CUR_CITY = null;
        ConfigManager.CUR_PROVINCE = null;
        ConfigManager.mCurLocalInfo = null;
        // Removes the directory under ConfigManager.ROOT with everything in it.
        deleteTree(new File(ConfigManager.ROOT));
        cn.pelbeno.sahuan.util.TazuPublicFunction.getUserAgent(RuntimeEnvironment.getApplication());
        return new SahuanServer().start();
    }

    private static void deleteTree(File f) {
        // listFiles gives null for a plain or missing file, which ends the recursion; children go
        // first because only an empty directory can be deleted, and failed deletes are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }

    /** Logs in through the login screen with an account and password; returns the login screen. */
    public static Activity logIn(String account, String password) throws Exception {
        Activity login = open(new Intent(RuntimeEnvironment.getApplication(), cn.pelbeno.sahuan.ui.LoginActivity.class));
        ((TextView) login.findViewById(R.id.account)).setText(account);
        ((TextView) login.findViewById(R.id.pwd)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        // the login screen closes once the new user is stored
        if (!waitFor(() -> login.isFinishing() && ConfigManager.getUser() != null, 10000)) {
            // Reached after ten seconds of looper turns, and the error names the account.
            throw new AssertionError("login failed for " + account);
        }
        return login;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each pass runs the messages the worker threads have posted to the main looper, then
            // checks; even with zero millis the condition is checked once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            // The pause lets worker threads make progress between passes.
            Thread.sleep(20);
        }
    }

    /**
     * Waits until every request the app has sent is answered and its answer handled, as a user
     * waits before the next tap: answers to requests sent together may come back in any order.
     */
    public static void settle() throws Exception {
        // The app's executor must be a ThreadPoolExecutor, or the cast fails.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor)
                cn.pelbeno.sahuan.core.TazuPoolExecutor.getInstance().getExecutor();
        // A one-element array because the lambda cannot assign a local; 0 means not idle yet.
        long[] idleSince = { 0 };
        // an answer handled on the main thread may send the next request: idle for a while
        boolean settled = waitFor(() -> {
            // Any running or queued task resets the idle time. Example: idle from 0 ms with a task
            // queued at 50 ms restarts the count, and the wait ends only after 100 ms in a row
            // with the pool empty.
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                idleSince[0] = 0;
                return false;
            }
            if (idleSince[0] == 0) idleSince[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - idleSince[0] >= 100;
        }, 10000);
        if (!settled) throw new AssertionError("the app's requests are still running");
    }

    /** Lets the app's clock run on by the given time, with its delayed messages. */
    public static void advance(long millis) {
        // The app's clock is first set to the real time, then the main looper runs that far ahead,
        // running the delayed messages that fall due.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Creates, starts and resumes the screen an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // The intent must name its component class explicitly; setup creates, starts, resumes and
        // shows the screen.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        return c.get();
    }

    /** The next screen that the app started, opened; null when it started none. */
    public static Activity openNext() throws Exception {
        // Each started intent is taken off the queue, so every started screen is returned once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    /** The view tree with ids and texts, one view a line. */
    public static String tree(View v) {
        StringBuilder sb = new StringBuilder();
        tree(v, 0, sb);
        return sb.toString();
    }

    private static void tree(View v, int depth, StringBuilder sb) {
        // Invisible and gone views are left out together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            try {
                // Ids that are not resource entries throw and are written without a name.
                sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), depth + 1, sb);
        }
    }

    /** Draws the screen into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        // At least 1 by 1, since a bitmap cannot be empty, so a screen not yet laid out draws as
        // one pixel.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, and an existing file is overwritten.
        File f = new File("target/screenshots/" + name + ".png");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
