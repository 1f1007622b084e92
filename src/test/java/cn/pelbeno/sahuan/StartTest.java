/*
 * Checks the start-up path, each test against a fresh SahuanServer: back pressed during the
 * splash, the first-run guide shown only once, home cards matching the server's state, and the
 * cached home page when offline. Every start goes through startApp, which launches StartActivity,
 * lets the splash delay run out and returns the screen started next. Tests that set the
 * "showFlag"/"firstShow" preference to 1 expect that start to lead straight to MainActivity.
 */
package cn.pelbeno.sahuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.pelbeno.sahuan.ui.GuideShowActivity;
import cn.pelbeno.sahuan.ui.MainActivity;
import cn.pelbeno.sahuan.ui.StartActivity;
import cn.yohoutils.StorageUtil;
import sahuan.server.SahuanServer;

/** The start: splash, guide on a first run, the main screen with the home tab from the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SahuanServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the launcher, advances three seconds past the splash delay and returns the screen the
     * splash then started.
     */
    private Activity startApp() throws Exception {
        AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        AppDriver.advance(3000);
        return AppDriver.openNext();
    }

    private static LinearLayout homeCards(Activity main) {
        return (LinearLayout) main.findViewById(R.id.main_recommend_layout);
    }

    @Test
    public void firstRunShowsTheGuideThenMain() throws Exception {
        // Back during the splash leaves the app: nothing opens after the delay
        org.robolectric.android.controller.ActivityController<StartActivity> left =
                org.robolectric.Robolectric.buildActivity(StartActivity.class).setup();
        // Back is pressed and the activity fully torn down before the three-second delay can run
        // out.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        AppDriver.advance(3000);
        // No pending start after the delay shows that leaving the splash cancelled its switch to
        // the next screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // With the first-run flag unset, the first real start must land on the guide, and tapping
        // enter leads on to the main screen.
        Activity guide = startApp();
        assertTrue(guide instanceof GuideShowActivity);
        guide.findViewById(R.id.enter).performClick();
        assertTrue(AppDriver.openNext() instanceof MainActivity);
        // the guide is shown once
        assertTrue(startApp() instanceof MainActivity);
    }

    @Test
    public void mainShowsTheHomeTabFromTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StorageUtil.saveIntDataBySharedPreferences(app, "showFlag", "firstShow", 1);
        final Activity main = startApp();
        assertTrue(main instanceof MainActivity);
        int cards = 0;
        // A card counts when its city is empty or equals the default city; for cards with cities
        // "", the default and some other city, two are expected.
        for (sahuan.server.State.Link card : server.state().homeCards) {
            if (card.city.isEmpty() || card.city.equals(server.state().defaultCity)) cards++;
        }
        // Copied into a final local so the lambda below can read it.
        final int expected = cards;
        assertTrue(AppDriver.waitFor(() -> homeCards(main).getChildCount() == expected, 10000));
    }

    @Test
    public void offlineTheHomeTabShowsTheCachedPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StorageUtil.saveIntDataBySharedPreferences(app, "showFlag", "firstShow", 1);
        final Activity online = startApp();
        assertTrue(AppDriver.waitFor(() -> homeCards(online).getChildCount() > 0, 10000));
        // The number of cards shown online is the baseline the offline start must reproduce.
        int shown = homeCards(online).getChildCount();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast tells the app it is offline, and
        // stopping the server as well means any cards shown next can only come from the cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        server.stop();
        Activity offline = startApp();
        // Checked without waiting, so the cached cards must already be there when startApp
        // returns.
        assertEquals(shown, homeCards(offline).getChildCount());
    }
}
