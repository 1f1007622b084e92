/*
 * Sends ten start commands to PollingService. It checks that the service's count field equals the
 * number of starts and that one ACTION_RECIVE broadcast goes out for every fifth start.
 */
package cn.pelbeno.sahuan.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {

    /**
     * Idles the main looper so pending broadcasts are recorded, then counts the ACTION_RECIVE
     * intents the application has sent.
     */
    private static int receivedPolls() {
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (PollingService.ACTION_RECIVE.equals(i.getAction())) n++;
        }
        return n;
    }

    @Test
    public void everyFifthStartBroadcasts() throws Exception {
        Intent start = new Intent(PollingService.ACTION).setClass(RuntimeEnvironment.getApplication(), PollingService.class);
        ServiceController<PollingService> controller = Robolectric.buildService(PollingService.class, start).create();
        PollingService service = controller.get();
        for (int i = 1; i <= 10; i++) {
            controller.startCommand(0, i);
            // Counting and broadcasting run on the service's own thread, so the test polls for up
            // to 5 seconds. After start 7, for example, it waits for count 7 and one broadcast (7
            // / 5 = 1).
            long end = System.currentTimeMillis() + 5000;
            // the service's thread counts, then broadcasts
            while ((service.count < i || receivedPolls() < i / 5) && System.currentTimeMillis() < end) Thread.sleep(5);
            assertEquals(i, service.count);
            // Integer division: starts 1–4 expect 0 broadcasts, 5–9 expect 1, and start 10 expects
            // 2.
            assertEquals("broadcasts after start " + i, i / 5, receivedPolls());
        }
        controller.destroy();
    }
}
