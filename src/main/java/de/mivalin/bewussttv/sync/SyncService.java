/*
 * Runs one sync as queued background work. onHandleWork guards against overlapping runs with a
 * stamp kept in shared preferences, then requests the sync container from the server and applies
 * the JSON to the local database and files. It finishes by updating the config, preloading files,
 * informing the user and rescheduling or clearing the repeating alarm. onHandleWork sets prefs and
 * syncData before any other method reads them. Progress and completion go out as the local
 * broadcasts "syncProgress" and "syncComplete".
 */
package de.mivalin.bewussttv.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import de.mivalin.bewussttv.ActivitySplash;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.app.AppFiles;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.download.HttpRequest;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.ui.AppUtils;

import java.io.File;

import org.json.JSONObject;

public final class SyncService extends JobIntentService implements SyncProgressListener {

	/**
	 * Created anew in each onHandleWork run; every helper below expects it to be set.
	 */
	private SyncData syncData;
	SharedPreferences prefs;

	/**
	 * An anonymous session gets no completion toast.
	 */
	private boolean anonymousSession;

	/**
	 * SyncReceiver.prepareSync writes the same "service_stamp" key through this method, so both
	 * sides must keep this prefix.
	 */
	public static String serviceKey(String key) {
		return "service_" + key;
	}

	/**
	 * When the request fails, result becomes the HTTP status code rather than a SyncData code, and
	 * that value is what runSync and the completion broadcast see.
	 */
	private void fetchData(long appId) {
		ContentValues values = AppConfig.buildSyncValues(appId);
		String url = AppConfig.getConnectionContainer();
		HttpRequest request = new HttpRequest(this, url, values);
		if (request.execute()) {
			applySyncResult(request.getJsonContent());
		} else {
			syncData.result = request.getStatusCode();
		}
	}

	/**
	 * The toast appears only for user-started runs that are not anonymous, with "sync_msg" on. It
	 * is posted to the main looper because onHandleWork runs on a worker thread.
	 */
	private void showSyncMessage(Context context) {
		boolean isMessage = prefs.getBoolean("sync_msg", true);
		if (isMessage && context != null && !syncData.serviceSync && !anonymousSession) {
			final String info = context.getString(R.string.message_sync_completed);
			//noinspection Convert2Lambda
			Handler handler = new Handler(Looper.getMainLooper());
			final Context appContext = context;
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, info, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Every piece of work for this service must use the same job id, 777.
	 */
	static void enqueueSync(Context context, Intent intent) {
		enqueueWork(context, SyncService.class, 777, intent);
	}

	/**
	 * Clearing comes before replacement, so rows written from this response are not wiped by a
	 * "clear" flag in the same response. The states "deleted", "locked" and "expired" force both
	 * clears regardless of the db and cache flags.
	 */
	private void applySyncResult(JSONObject json) {
		syncData.parseSync(json);
		if (syncData.result == SyncData.SUCCESS_SYNCHRONISATION) {
			StreamDatabase db = new StreamDatabase(this);
			boolean deletion = syncData.state.equals("deleted")
					|| syncData.state.equals("locked")
					|| syncData.state.equals("expired");
			if (syncData.dbState.equals("clear") || deletion)
				db.deleteAll(syncData.appId, deletion);
			if (syncData.cacheState.equals("clear") || deletion)
				AppFiles.clearFiles(this, syncData.appId, deletion, true, deletion);
			// State strings were lower-cased in parseSync, so these comparisons are
			// case-insensitive toward the server. The tables are replaced in the listed order.
			if (syncData.state.equals("ok") || syncData.state.equals(SyncData.NO_DATA) || deletion) {
				String[] tables = {"app", "theme", "category", "content", "content_assign", "element",
						"slide", "navbar", "links", "file", "user", "multiApp", "gallery", "gallery_element"};
				db.applyDeletes(json);
				for (String table : tables) {
					db.replaceFromJson(table, json);
				}
				AppFiles.deleteFromJson(json);
				db.clear("action");
			}
		}
	}

	/**
	 * Returns the target file even when fileId is zero or the download fails; callers must check
	 * exists() before using it.
	 */
	private File loadIcon(long fileId) {
		File file = AppFiles.getFile(AppConfig.appData.id, fileId, 5);
		if (!file.exists() && fileId > 0) {
			ContentValues values = AppConfig.buildFileValues(fileId);
			if (values.size() > 0) {
				Log.d("SyncService", "load icon file " + fileId);
				new HttpRequest(this, AppConfig.getConnectionFile(), values, file).execute();
			}
		}
		return file;
	}

	private void saveStamp(int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(serviceKey("stamp"), value);
		editor.apply();
	}

	private int getStamp() {
		return prefs.getInt(serviceKey("stamp"), 0);
	}

	/**
	 * A stamp counts as a running sync for 30 seconds. For example, a stamp of 1000 blocks new
	 * runs while the timestamp is below 1030, so a stamp left by a crash expires on its own.
	 */
	private boolean isSyncRunning() {
		int stamp = getStamp();
		if (stamp > 0) {
			int safeInterval = 30; // sec.
			stamp += safeInterval;
			return stamp > AppUtils.getTimestamp();
		}
		return false;
	}

	private void updateStamp() {
		saveStamp(AppUtils.getTimestamp());
	}

	private void resetStamp() {
		saveStamp(0);
	}

	private void resetSyncData() {
		syncData.resetState(SyncData.ERROR_UNKNOWN);
	}

	/**
	 * Runs whatever the fetch result was. With auto sync allowed, the alarm is rescheduled when
	 * none exists, the interval changed, or the run was user-started; an existing alarm is cleared
	 * only when auto sync is not allowed.
	 */
	private void runSync() {
		AppConfig.applySyncResult(syncData);
		AppFiles.preloadFiles(this, this, AppConfig.appData.hasOptionI());
		showSyncMessage(getBaseContext());
		showNotification();
		sendCompleteBroadcast();
		boolean autoSync = AppConfig.supportsApi20() && !AppConfig.hasNoData() && !prefs.getBoolean("sync_manual", false);
		boolean isAlarm = SyncReceiver.isAlarmActive(this);
		if (autoSync && (!isAlarm || syncData.syncIntervalChanged || !syncData.serviceSync)) {
			SyncReceiver.scheduleDefault(this);
		} else if (!autoSync && isAlarm) {
			SyncReceiver.clearAlarm(this);
		}
	}

	/**
	 * A notification is posted only when the app is inactive, content is "new" or "modified", both
	 * app options allow it and "sync_notify" is on. Using the app id as notification id makes each
	 * run replace the previous notification. An active app with a user-started run cancels it
	 * instead.
	 */
	private void showNotification() {
		boolean appActive = AppConfig.isActive();
		boolean hasContent = syncData.contentState.equals("new") || syncData.contentState.equals("modified");
		boolean isNotify = prefs.getBoolean("sync_notify", true);
		boolean isVibrate = prefs.getBoolean("sync_notify_vibrate", false);
		boolean isSound = prefs.getBoolean("sync_notify_sound", false);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//noinspection ConstantConditions
		int notificationID = (int) AppConfig.appData.id;
		if (notificationManager != null) {
			if (!appActive && hasContent && AppConfig.appData.hasOptionN() && AppConfig.appData.useNotify && isNotify) {
				Log.d("SyncService", "notification");
				int contentTextRes;
				switch (syncData.contentState) {
					case "new":
						contentTextRes = R.string.title_content_new;
						break;
					case "modified":
						contentTextRes = R.string.title_content_modified;
						break;
					default:
						contentTextRes = R.string.title_sync_manually;
						break;
				}

				Notification.Builder notificationBuilder = new Notification.Builder(this);
				notificationBuilder.setAutoCancel(true);
				// An Icon built from a bitmap needs API 23, which permits the downloaded per-app
				// icon; older versions fall back to the bundled resource.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					File smallIcon = loadIcon(AppConfig.appData.notify);
					Icon smallIconImage = Icon.createWithBitmap(smallIcon.exists() ? ImageLoaderTask.loadBitmap(smallIcon.toString()) :
							BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification));
					notificationBuilder.setSmallIcon(smallIconImage);
				} else {
					notificationBuilder.setSmallIcon(R.drawable.ic_notification);
				}
				long iconId = AppConfig.getAppIconId();
				// Without an icon of the multi app, the app's own icon is used.
				File largeIcon = loadIcon(iconId == 0 ? AppConfig.appData.icon : iconId);
				if (largeIcon.exists()) {
					notificationBuilder.setLargeIcon(ImageLoaderTask.loadBitmap(largeIcon.toString()));
				}
				notificationBuilder.setContentTitle(getString(R.string.app_title));
				notificationBuilder.setContentText(getString(contentTextRes));
				Intent notificationIntent = new Intent(this, ActivitySplash.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				notificationBuilder.setContentIntent(PendingIntent.getActivity(this,
						0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				//noinspection HardCodedStringLiteral
				Log.d("SyncService", "notification: NotificationManager - ID: " + notificationID);
				// From Android O the sound and vibration settings live on the channel. Once a
				// channel with this id exists, creating it again does not change its importance or
				// vibration, so later preference changes have no effect there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					CharSequence name = getString(R.string.channel_name);
					String description = getString(R.string.channel_description);
					int importance = isSound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
					NotificationChannel channel = new NotificationChannel("ContentNotification", name, importance);
					channel.setDescription(description);
					channel.enableLights(false);
					if (isVibrate) {
						channel.enableVibration(true);
						channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
					}
					notificationManager.createNotificationChannel(channel);
					notificationBuilder.setChannelId("ContentNotification");
				} else {
					if (isVibrate) {
						notificationBuilder.setVibrate(new long[]{100, 250});
					}
					if (isSound) {
						notificationBuilder.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true);
					}
				}
				notificationManager.notify(notificationID, notificationBuilder.build());
			} else if (appActive && !syncData.serviceSync) {
				notificationManager.cancel(notificationID);
			}
		}
	}

	private void sendCompleteBroadcast() {
		// Receivers get the run's origin, sync version, state, result, message and changed flag;
		// result may be an HTTP status after a failed request.
		Intent intent = new Intent("syncComplete");
		intent.putExtra("service", syncData.serviceSync);
		intent.putExtra("sync", syncData.syncVersion);
		intent.putExtra("state", syncData.state);
		intent.putExtra("result", syncData.result);
		intent.putExtra("msg", syncData.message);
		intent.putExtra("changed", syncData.changed);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onProgress(int progress) {
		Intent intent = new Intent("syncProgress");
		intent.putExtra("progress", progress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onStart(int max, int messageRes) {
		Intent intent = new Intent("syncProgress");
		intent.putExtra("service", syncData.serviceSync);
		intent.putExtra("progress", max);
		intent.putExtra("msg", messageRes);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean refuseAutoSync = prefs.getBoolean("sync_manual", false);
		boolean fromAlarmManager = intent.getBooleanExtra("service", false);

		if (isSyncRunning()) {
			Log.d("SyncService", "sync already running ... now: " + AppUtils.getTimestamp() + ", stamp: " + getStamp());
		} else {
			if (!refuseAutoSync || !fromAlarmManager) {
				updateStamp();
				AppConfig.init(this);
				// SyncData.serviceSync marks an alarm-started run.
				anonymousSession = AppConfig.isAnonymous();
				syncData = new SyncData(SyncData.ERROR_UNKNOWN, AppConfig.syncStateName, fromAlarmManager);
				Log.d("SyncService", "start sync: " + AppConfig.appId + ", from alarm: " + fromAlarmManager);
				resetSyncData();
				fetchData(AppConfig.appId);
				runSync();
				Log.d("SyncService", "end sync: " + AppConfig.appId);
				resetStamp();
			} else {
				Log.d("SyncService", "automatic sync not allowed ...");
			}
		}
	}
}
