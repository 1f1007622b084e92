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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the app keeps up with on the device: the network and the live poll alarm. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWatchersTest {

    private static void connect(Application app, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkStateFollowsConnectivityChanges() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager.create(app);
        connect(app, null);
        assertEquals(NETWORK_STATE.NETWORK_NONE, ConfigManager.NetState);
        assertFalse(NetworkManager.instance().isDataUp());

        connect(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NETWORK_STATE.NETWORK_MOBILE, ConfigManager.NetState);
        assertTrue(NetworkManager.instance().isDataUp());
        assertEquals(NETWORK_STATE.NETWORK_MOBILE, TazuPublicFunction.getNetType(app));

        connect(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NETWORK_STATE.NETWORK_WIFI, ConfigManager.NetState);
        assertTrue(NetworkManager.instance().isDataUp());
    }

    @Test
    public void pollingRepeatsTheServiceUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PollingUtil.startPollingService(app, 10, PollingService.class, PollingService.ACTION);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(10000L, alarm.getIntervalMs());
        Intent started = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(PollingService.class.getName(), started.getComponent().getClassName());
        assertEquals(PollingService.ACTION, started.getAction());

        PollingUtil.stopPollingService(app, PollingService.class, PollingService.ACTION);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
