/*
 * Runs the real SyncService against a local SyncServer serving stubs/data. Syncs are requested
 * through SyncReceiver.requestSync, just as the app requests them. The QueuedWork shadow records
 * the queued intent, and QueuedWork.run hands it to the service. Each run ends with a
 * "syncComplete" local broadcast that setUp collects. The tests read its extras, the stored
 * preferences, the sync alarm, notifications and the requests and logs the server received. They
 * cover a first and a repeated sync, background notifications, a server that is down, the rules
 * that set or clear the alarm, the boot receiver and crash reports.
 */
package de.mivalin.bewussttv.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import de.mivalin.bewussttv.TestApp;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.app.AppFiles;
import de.mivalin.bewussttv.theme.ContentItem;
import de.mivalin.bewussttv.util.CrashHandler;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class SyncServiceTest {
	private SyncServer server;
	/**
	 * Every "syncComplete" broadcast in arrival order; sync returns the last one.
	 */
	private final List<Intent> completed = new ArrayList<>();
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer().start(SyncServer.DEFAULT_PORT, Paths.get("stubs/data"));
		context = TestApp.context();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The queue in QueuedWork is static, so intents left over from an earlier test are dropped
		// before this one starts.
		QueuedWork.clear();
		TestApp.startConfig();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				completed.add(intent);
			}
		}, new IntentFilter("syncComplete"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Queues a user-started sync as the app does and lets the host run it. */
	private Intent sync() {
		// A user-started sync, as opposed to one started by the alarm.
		return sync(false);
	}

	private Intent sync(boolean fromAlarm) {
		// Exactly one queued work item must run for each request. Idling the main looper
		// afterwards delivers the local broadcast before the last entry is read.
		SyncReceiver.requestSync(context, fromAlarm);
		assertEquals(1, QueuedWork.run());
		shadowOf(Looper.getMainLooper()).idle();
		return completed.get(completed.size() - 1);
	}

	@Test
	public void aSyncFillsTheDatabaseAndASecondOneChangesNothing() {
		Intent first = sync();
		assertEquals(1, first.getIntExtra("result", 0));
		assertEquals("ok", first.getStringExtra("state"));
		assertTrue(first.getBooleanExtra("changed", false));
		assertTrue(AppConfig.isLoggedIn());
		// Category 1 now has its title from the synced data, so the database was filled.
		assertEquals("Aktuelles", new de.mivalin.bewussttv.theme.CategoryItem(context, 1).title);
		int client = prefs.getInt(AppConfig.deviceKey("id"), 0);
		assertTrue(client > 0);
		// The replaced files are preloaded into the preview folder, the originals into the cache.
		assertTrue(AppFiles.getFile(1, 1, 4).length() > 0);
		// Item 1's files were preloaded with both the last numbers 4 and 5. The file for 13 with 4
		// was not created.
		assertTrue(AppFiles.getFile(1, 1, 5).length() > 0);
		assertFalse(AppFiles.getFile(1, 13, 4).exists());
		// A user-started sync with auto sync allowed sets the alarm.
		assertTrue(SyncReceiver.isAlarmActive(context));

		// Content 1 is read before the second sync, so its title can be compared after that sync
		// changes nothing.
		ContentItem before = new ContentItem(context, 1);
		Intent second = sync();
		assertEquals(1, second.getIntExtra("result", 0));
		assertFalse(second.getBooleanExtra("changed", true));
		assertEquals(client, prefs.getInt(AppConfig.deviceKey("id"), 0));
		assertEquals(before.title, new ContentItem(context, 1).title);
		// The second request carried the login and sync version of the first answer.
		assertEquals(String.valueOf(client), server.getSyncRequests().get(1).get("id"));
		// The second request, index 1, sent the client id and the "sync" extra from the first
		// answer.
		assertEquals(String.valueOf(first.getIntExtra("sync", 0)), server.getSyncRequests().get(1).get("sync"));
	}

	/** The text of the one notification a background sync left, which it then clears. */
	private String notified() {
		// Exactly one notification must be present. Cancelling them all leaves the next check
		// starting from none.
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		manager.cancelAll();
		return String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void aBackgroundSyncNotifiesNewOrModifiedContent() {
		// The client syncs at an older version, so the contents created (ownCreated) since are new.
		server.setSyncVersion(1745500000);
		// A user-started sync at the older version. Its notifications are cancelled, and the
		// version is reset to null, so only the alarm-started sync is checked.
		sync();
		context.getSystemService(NotificationManager.class).cancelAll();
		server.setSyncVersion(null);
		sync(true);
		assertEquals("New content available", notified());
		// A later version with no content created after the client's: the content was modified.
		server.setSyncVersion(1751328001);
		// A later version, with no content created after it, makes the same kind of sync report
		// modified content instead.
		sync(true);
		assertEquals("Content has been updated", notified());
	}

	@Test
	public void aSyncWithTheServerDownReportsItsErrorCode() {
		server.stop();
		Intent result = sync();
		// With the server stopped the result is 91. The app is not logged in and no alarm is set.
		assertEquals(91, result.getIntExtra("result", 0));
		assertFalse(AppConfig.isLoggedIn());
		assertFalse(SyncReceiver.isAlarmActive(context));
	}

	@Test
	public void manualSyncOrAnAppWithoutDataClearsTheAlarm() {
		sync();
		assertTrue(SyncReceiver.isAlarmActive(context));
		// commit writes at once, so the service reads the new value in the next sync.
		prefs.edit().putBoolean("sync_manual", true).commit();
		sync();
		assertFalse(SyncReceiver.isAlarmActive(context));

		prefs.edit().putBoolean("sync_manual", false).commit();
		sync();
		assertTrue(SyncReceiver.isAlarmActive(context));
		// An app state without data clears it too.
		server.setState("no data");
		// An app state of "no data" from the server clears the alarm even with manual sync off.
		sync();
		assertFalse(SyncReceiver.isAlarmActive(context));
		// An alarm-started sync is refused while manual sync is set.
		prefs.edit().putBoolean("sync_manual", true).commit();
		// The count of queued runs is not checked here. Four requests reached the server, one for
		// each earlier sync call, so this alarm-started one sent none.
		SyncReceiver.requestSync(context, true);
		QueuedWork.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, server.getSyncRequests().size());
	}

	@Test
	public void theBootReceiverSchedulesOnlyForALoggedInApp() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// A boot before any sync sets no alarm, since the app is not logged in.
		new SyncBootReceiver().onReceive(context, boot);
		assertFalse(SyncReceiver.isAlarmActive(context));

		sync();
		// The alarm is cleared first, so it can only be active because the boot receiver set it.
		SyncReceiver.clearAlarm(context);
		new SyncBootReceiver().onReceive(context, boot);
		assertTrue(SyncReceiver.isAlarmActive(context));
		// The alarm hands a sync to the service.
		new SyncReceiver().onReceive(context, new Intent("streamappStartAlarm"));
		// Receiving the "streamappStartAlarm" action queues exactly one sync.
		assertEquals(1, QueuedWork.run());
	}

	@Test
	public void aCrashReportReachesTheServer() {
		// The app is logged in by a sync before the crash is handled.
		sync();
		List<Throwable> handedOn = new ArrayList<>();
		// Taking the place of the default handler shows whether the crash handler passes the error
		// on.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		IllegalStateException crash = new IllegalStateException("broken", new RuntimeException("cause"));
		new CrashHandler(activity).uncaughtException(Thread.currentThread(), crash);

		assertEquals(1, server.getLogs().size());
		// The single log holds both the exception's message and its cause.
		assertTrue(server.getLogs().get(0).contains("IllegalStateException: broken"));
		assertTrue(server.getLogs().get(0).contains("RuntimeException: cause"));
		assertEquals(List.of(crash), handedOn);
	}
}
