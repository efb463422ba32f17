/*
 * Schedules, cancels and answers the repeating sync alarm. setAlarm replaces any existing alarm
 * with one that fires after a given delay and then repeats at the stored sync interval. Each
 * firing reaches onReceive with the "streamappStartAlarm" action, which queues SyncService work
 * marked as alarm-started. The alarm is found and cancelled by rebuilding an identical
 * PendingIntent.
 */
package de.mivalin.bewussttv.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import de.mivalin.bewussttv.app.AppConfig;

public class SyncReceiver extends BroadcastReceiver {

	/**
	 * Request code of the alarm PendingIntent. Creation, lookup and cancel all pass it, so they
	 * refer to the same intent.
	 */
	private static final int ALARM_ID = 7;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		switch (action) {
			case "streamappStartAlarm":
				Log.d("SyncReceiver", action);
				requestSync(context, true);
				break;
			default:
				Log.w("SyncReceiver", "unhandled action: " + action);
				break;
		}
	}

	private static PendingIntent createPendingIntent(Context context, int flags) {
		Intent intent = new Intent(context, SyncReceiver.class);
		intent.setAction("streamappStartAlarm");
		return PendingIntent.getBroadcast(context, ALARM_ID, intent, flags);
	}

	public static void scheduleDefault(Context context) {
		setAlarm(context, getSyncInterval(context));
	}

	/**
	 * firstSyncStart is a delay in milliseconds from now, not an absolute time; the repeat
	 * interval is read from preferences on each call.
	 */
	public static void setAlarm(Context context, long firstSyncStart) {
		Log.d("SyncReceiver", "setAlarm()");

		final Context appContext = context.getApplicationContext();

		if (isAlarmActive(appContext)) {
			clearAlarm(appContext);
		}

		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		long alarmInterval = getSyncInterval(appContext);

		long start = System.currentTimeMillis() + firstSyncStart;

		PendingIntent pendingIntent = createPendingIntent(appContext, PendingIntent.FLAG_CANCEL_CURRENT);

		Log.d("SyncReceiver", "setAlarm(id=" + ALARM_ID + ", now: " + System.currentTimeMillis() + ", start: " + start + ", interval=" + alarmInterval + ")");
		// From API 19 the repeating alarm is inexact, so the system may shift firings to batch
		// them; RTC does not wake a sleeping device.
		if (Build.VERSION.SDK_INT >= 19) {
			alarmManager.setInexactRepeating(AlarmManager.RTC, start, alarmInterval, pendingIntent);
		} else {
			alarmManager.setRepeating(AlarmManager.RTC, start, alarmInterval, pendingIntent);
		}
	}

	/**
	 * Clears the running stamp, so a stamp left by an interrupted run does not make the service
	 * skip the sync that follows.
	 */
	public static void prepareSync(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(SyncService.serviceKey("stamp"), 0);
		editor.apply();
	}

	/**
	 * fromAlarm travels in the "service" extra. SyncService uses it to refuse alarm runs when
	 * manual sync is set and to treat user runs differently.
	 */
	public static void requestSync(Context context, boolean fromAlarm) {
		final Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, SyncService.class);
		intent.putExtra("service", fromAlarm);
		SyncService.enqueueSync(context, intent);
	}

	public static void clearAlarm(Context context) {
		Log.d("SyncReceiver", "clearAlarm()");
		final Context appContext = context.getApplicationContext();
		AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = createPendingIntent(appContext, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}

	/**
	 * FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so a non-null
	 * result means an alarm intent is still registered.
	 */
	public static boolean isAlarmActive(Context context) {
		PendingIntent pendingIntent = createPendingIntent(context.getApplicationContext(), PendingIntent.FLAG_NO_CREATE);
		Log.d("SyncReceiver", "checkAlarm(): active = " + (pendingIntent != null));
		return pendingIntent != null;
	}

	/**
	 * Reads milliseconds and defaults to 600000, i.e. ten minutes; a stored 5000 becomes 60000.
	 */
	private static long getSyncInterval(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long interval = prefs.getLong(AppConfig.deviceKey("syncInterval"), 600000L);
		// intervals below 10 seconds fall back to one minute
		if (interval < 10 * 1000) interval = 60 * 1000;
		return interval;
	}

}
