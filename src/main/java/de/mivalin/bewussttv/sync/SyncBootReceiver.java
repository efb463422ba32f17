/*
 * Reacts to any broadcast it receives, whatever the action. It loads the app configuration and
 * arms the repeating sync alarm only if the user is logged in, the app state is at least 20 and
 * manual sync is off.
 */
package de.mivalin.bewussttv.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.mivalin.bewussttv.app.AppConfig;

public class SyncBootReceiver extends BroadcastReceiver {

	public SyncBootReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("SyncBootReceiver", action);
		AppConfig.init(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean shouldSync = AppConfig.isLoggedIn() && AppConfig.appData.state >= 20 && !prefs.getBoolean("sync_manual", false);
		if (shouldSync) {
			// The first sync runs 15 seconds from now; setAlarm reads the repeat interval itself.
			SyncReceiver.setAlarm(context, 15000);
		} else {
			Log.d("SyncBootReceiver", "autom. sync not allowed!");
		}
	}
}
