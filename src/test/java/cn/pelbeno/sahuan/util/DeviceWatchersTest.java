package cn.pelbeno.sahuan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.ConnectionChangeReceiver.NETWORK_STATE;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the app keeps up with on the device: the network, the live poll alarm, SMS codes. */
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

    /** The inbox as the SMS store shows it: newest first. */
    public static class Inbox extends ContentProvider {
        static final List<String> bodies = new ArrayList<String>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"body"});
            for (int i = bodies.size() - 1; i >= 0; i--) c.addRow(new Object[] {bodies.get(i)});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) {
            bodies.add(v.getAsString("body"));
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void newSmsFillsTheCodeField() {
        Robolectric.setupContentProvider(Inbox.class, "sms");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText code = new EditText(activity);
        activity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true,
                new SmsContentUtil(activity, new Handler(), code));

        ContentValues sms = new ContentValues();
        sms.put("body", "【撒欢】您的验证码是482913，10分钟内有效。");
        activity.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("482913", code.getText().toString());
    }
}
