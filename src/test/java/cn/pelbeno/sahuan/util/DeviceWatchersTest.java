/*
 * Checks three device-facing parts of the app under Robolectric. NetworkManager must follow
 * connectivity broadcasts into ConfigManager.NetState. PollingUtil must schedule, and later
 * cancel, one repeating alarm that starts PollingService. Four sign-in screens must each register
 * exactly one SMS content observer, however often a code is asked for, and must drop it when the
 * screen is destroyed. Network changes are faked by setting the shadow's active network and then
 * broadcasting CONNECTIVITY_ACTION. The SMS checks need AppDriver's local server running the whole
 * time.
 */
package cn.pelbeno.sahuan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.ConnectionChangeReceiver.NETWORK_STATE;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import cn.pelbeno.sahuan.AppDriver;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.ui.BindingMobileActivity;
import cn.pelbeno.sahuan.ui.MobileLoginActivity;
import cn.pelbeno.sahuan.ui.RegActivity;
import cn.pelbeno.sahuan.ui.ResetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the app keeps up with on the device: the network, the live poll alarm and the SMS store. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWatchersTest {

    /**
     * Setting the active network alone changes nothing seen by receivers. They run only on the
     * broadcast, which Robolectric delivers when the main looper is idled, so the asserts after
     * connect see the new state.
     */
    private static void connect(Application app, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkStateFollowsConnectivityChanges() {
        Application app = RuntimeEnvironment.getApplication();
        // create is called first so the manager exists when the broadcasts arrive; instance()
        // below reads that same manager.
        NetworkManager.create(app);
        // A null active network must map to NETWORK_NONE, with isDataUp false.
        connect(app, null);
        assertEquals(NETWORK_STATE.NETWORK_NONE, ConfigManager.NetState);
        assertFalse(NetworkManager.instance().isDataUp());

        // A connected TYPE_MOBILE network gives NETWORK_MOBILE, and getNetType must agree with
        // NetState.
        connect(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NETWORK_STATE.NETWORK_MOBILE, ConfigManager.NetState);
        assertTrue(NetworkManager.instance().isDataUp());
        assertEquals(NETWORK_STATE.NETWORK_MOBILE, TazuPublicFunction.getNetType(app));

        // Moving to Wi-Fi must replace the mobile state, which shows that every broadcast updates
        // the state, not only the first.
        connect(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NETWORK_STATE.NETWORK_WIFI, ConfigManager.NetState);
        assertTrue(NetworkManager.instance().isDataUp());
    }

    @Test
    public void pollingRepeatsTheServiceUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The interval is given as 10 and the alarm is expected at 10000 ms, so the value is in
        // seconds.
        PollingUtil.startPollingService(app, 10, PollingService.class, PollingService.ACTION);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(10000L, alarm.getIntervalMs());
        // The alarm's PendingIntent must start a service, not send a broadcast, and must target
        // PollingService with its ACTION.
        Intent started = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(PollingService.class.getName(), started.getComponent().getClassName());
        assertEquals(PollingService.ACTION, started.getAction());

        // Stopping with the same class and action cancels the alarm and leaves none scheduled.
        PollingUtil.stopPollingService(app, PollingService.class, PollingService.ACTION);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void smsWatchersAreAddedOnceAndGoWithTheirScreen() throws Exception {
        // The server answers the screens' code requests; the finally block stops it even when an
        // assertion fails.
        sahuan.server.SahuanServer server = AppDriver.startServer();
        try {
            watchSms(MobileLoginActivity.class, "13800000005");
            watchSms(RegActivity.class, "13900000001");
            watchSms(ResetPasswordActivity.class, "13800000004");
            watchSms(BindingMobileActivity.class, "13900000008");
        } finally {
            server.stop();
        }
    }

    /** Asks for a code twice on the screen, then leaves it: one SMS watcher while it is open, none after. */
    private static void watchSms(Class<? extends Activity> screen, String mobile) throws Exception {
        // setup() takes the screen through create, start and resume, so its views and listeners
        // are live.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
        Uri sms = Uri.parse("content://sms/");
        ((TextView) c.get().findViewById(R.id.reg_mobile)).setText(mobile);
        // Two requests per screen: after each one exactly one observer exists, so a second request
        // must not add a duplicate. The clock is advanced 60000 ms before the next click.
        for (int i = 0; i < 2; i++) {
            c.get().findViewById(R.id.get_authcode).performClick();
            AppDriver.settle();
            assertEquals(1, shadowOf(c.get().getContentResolver()).getContentObservers(sms).size());
            AppDriver.advance(60000);
        }
        // Leaving the screen through pause, stop and destroy must unregister the observer.
        c.pause().stop().destroy();
        assertEquals(0, shadowOf(c.get().getContentResolver()).getContentObservers(sms).size());
    }
}
