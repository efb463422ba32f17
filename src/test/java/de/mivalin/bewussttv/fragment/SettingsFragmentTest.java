/*
 * Exercises the settings page, opened as mode 11. Each preference's view is found by a tag equal
 * to its preference key, and clicks are checked against the default SharedPreferences and the sync
 * alarm. The second test guards against the page adding its preferences again when the app is
 * paused and resumed.
 */
package de.mivalin.bewussttv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;

import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.TestApp;
import de.mivalin.bewussttv.sync.QueuedWork;
import de.mivalin.bewussttv.sync.SyncReceiver;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class SettingsFragmentTest {
	private Pages pages;

	@Before
	public void setUp() throws Exception {
		pages = new Pages();
	}

	@After
	public void tearDown() {
		pages.host.stop();
	}

	@Test
	public void aCheckboxStoresItsPreferenceAndManualSyncSwitchesTheAlarm() {
		// Every check below looks up a preference row by its key used as the view tag.
		View page = pages.show(11, null, 0).getView();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.context());
		CheckedTextView wifi = page.findViewWithTag("wifi_only");
		// wifi_only starts checked, so one click must store false. The read uses true as its
		// default, so it would also pass only if the value were written.
		assertTrue(wifi.isChecked());
		wifi.performClick();
		assertFalse(wifi.isChecked());
		assertFalse(prefs.getBoolean("wifi_only", true));

		// Clicking sync_notify once turns it off, and that must disable the dependent
		// sync_notify_sound row.
		page.findViewWithTag("sync_notify").performClick();
		assertFalse(page.findViewWithTag("sync_notify_sound").isEnabled());

		// The sample app launched by Pages is synced, so the alarm is already set. Turning
		// sync_manual on must clear it, and turning it back off must set it again.
		assertTrue(SyncReceiver.isAlarmActive(TestApp.context()));
		page.findViewWithTag("sync_manual").performClick();
		assertTrue(prefs.getBoolean("sync_manual", false));
		assertFalse(SyncReceiver.isAlarmActive(TestApp.context()));
		page.findViewWithTag("sync_manual").performClick();
		assertFalse(prefs.getBoolean("sync_manual", true));
		assertTrue(SyncReceiver.isAlarmActive(TestApp.context()));
	}

	@Test
	public void aReturnToTheAppShowsEachPreferenceOnce() {
		// All texts of the page are taken before the pause. After the resume the same list, with
		// no duplicates, must be shown.
		List<String> texts = AppHost.texts(pages.show(11, null, 0).getView());
		pages.host.current.pause().resume();
		assertEquals(texts, AppHost.texts(pages.idle().getView()));
	}
}
