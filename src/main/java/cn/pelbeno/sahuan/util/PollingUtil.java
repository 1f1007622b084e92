/*
 * Starting and stopping both build the PendingIntent through getPendingIntent, so stop cancels the
 * alarm only when it gets the same service class and action that start used.
 */
package cn.pelbeno.sahuan.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts a service again and again (every few seconds) through AlarmManager, and stops it.
 * LiveDetailActivity uses it for PollingService while a live is shown.
 */
public class PollingUtil {

	/**
	 * seconds * 1000L is computed in long. ELAPSED_REALTIME alarms do not wake a sleeping device.
	 */
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getPendingIntent(context, cls, action);
		// The first start is due now, the next ones every "seconds" seconds.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
				seconds * 1000L, pendingIntent);
	}

	public static void stopPollingService(Context context, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An equal intent (same class and action) gives back the same PendingIntent to cancel.
		manager.cancel(getPendingIntent(context, cls, action));
	}

	private static PendingIntent getPendingIntent(Context context, Class<?> cls, String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// Request code 0 with FLAG_UPDATE_CURRENT makes an equal intent reuse one PendingIntent,
		// so a second start replaces the alarm instead of adding another.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
