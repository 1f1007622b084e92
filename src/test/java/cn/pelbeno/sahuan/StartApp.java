/*
 * Runs the app's start-up under Robolectric against a local SahuanServer and records each screen
 * it reaches. The single test opens StartActivity and advances the clock past the splash. On a
 * first run it pages through the guide, then waits for MainActivity's home cards. Each step leaves
 * a printed view tree and a screenshot. The main method runs the same test without a JUnit runner
 * and turns its result into the process exit code.
 */
package cn.pelbeno.sahuan;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import cn.pelbeno.sahuan.ui.MainActivity;
import cn.pelbeno.sahuan.ui.StartActivity;
import sahuan.server.SahuanServer;

/**
 * Starts the app the way Android does: the server stand-in, then TazuApplication and the launcher
 * StartActivity, past its splash to the guide on a first run and on to MainActivity. Prints each
 * screen (activity and view tree with texts) and writes screenshots.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Prints the activity's class and its decor view tree, then writes a screenshot whose file
     * name comes from name, so every stage leaves both a text record and an image.
     */
    private static void show(Activity a, String name) throws Exception {
        System.out.println("== screen: " + a.getClass().getName());
        System.out.print(AppDriver.tree(a.getWindow().getDecorView()));
        File png = AppDriver.screenshot(a, name);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        SahuanServer server = AppDriver.startServer();
        try {
            Activity splash = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
            show(splash, "1-start");
            // Three seconds of clock time takes the splash past its delay, after which it has
            // started the next screen that openNext picks up.
            AppDriver.advance(3000);
            Activity next = AppDriver.openNext();
            assertTrue("the splash opens the next screen", next != null);
            show(next, "2-" + next.getClass().getSimpleName());
            if (!(next instanceof MainActivity)) {
                // the guide (first run): its last page's "enter" button leads on to the main screen
                android.support.v4.view.ViewPager pager =
                        (android.support.v4.view.ViewPager) next.findViewById(R.id.guide_viewpager);
                // Jumping straight to the last index, count − 1, is what brings up the enter
                // button; for a three-page guide that is item 2.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                AppDriver.advance(600); // the buttons show 500 ms after the last page is selected
                show(next, "2-guide-last-page");
                next.findViewById(R.id.enter).performClick();
                next = AppDriver.openNext();
            }
            // Both branches leave next on the main screen, so this cast fails the test if any
            // other screen came up.
            final MainActivity main = (MainActivity) next;
            final LinearLayout cards = (LinearLayout) main.findViewById(R.id.main_recommend_layout);
            // The cards come from the server's answer, so this polls for up to ten seconds until
            // at least one has been added.
            AppDriver.waitFor(() -> cards.getChildCount() > 0, 10000);
            // A condition that never holds makes waitFor run the full 1.5 seconds, giving the card
            // images time to load before the screenshot.
            AppDriver.waitFor(() -> false, 1500); // lets the images arrive
            show(main, "3-MainActivity");
        } finally {
            // Stopping in finally releases the server even when an assertion or cast above fails.
            server.stop();
        }
    }

    public static void main(String[] args) {
        // Prints every failure's trace, then exits with 0 when all tests passed and 1 otherwise.
        Result r = JUnitCore.runClasses(StartApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println(r.wasSuccessful() ? "app started OK" : "app FAILED to start");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
