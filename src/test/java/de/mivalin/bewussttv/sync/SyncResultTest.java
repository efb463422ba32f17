/*
 * Parses server answers into SyncData and applies them with AppConfig.applySyncResult, without any
 * network. The first test applies a good answer, then a failed one, and checks that the login id
 * and sync version of the good one survive. It also checks that they survive a restart of the
 * config. The second test checks the result codes given to answers with no sync block or an
 * incomplete one.
 */
package de.mivalin.bewussttv.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.mivalin.bewussttv.TestApp;
import de.mivalin.bewussttv.app.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncResultTest {

	/**
	 * The object starts as an ERROR_UNKNOWN result with state "error", so any field the answer
	 * does not set keeps these values. That is why the broken case below still reads "error".
	 */
	private static SyncData parse(String json) throws Exception {
		SyncData data = new SyncData(SyncData.ERROR_UNKNOWN, "error", false);
		data.parseSync(new JSONObject(json));
		return data;
	}

	@Test
	public void aFailedResultKeepsTheLastGoodLogin() throws Exception {
		TestApp.startConfig();
		assertTrue(AppConfig.isAnonymous());
		assertTrue(AppConfig.hasNoData());

		// The same app and theme tables are written with TestApp.write and also embedded in the
		// good answer.
		String tables = "\"app\": [{\"id\": 1, \"state\": 20, \"theme\": 3, \"syncInterval\": 900000}],"
				+ " \"theme\": [{\"id\": 3, \"app\": 1, \"colorSchema\": \"5\"}]";
		TestApp.write("{" + tables + "}");
		SyncData ok = parse("{\"sync\": {\"result\": 1, \"msg\": \"\", \"client\": 7, \"sync\": 1234,"
				+ " \"app\": 1, \"state\": \"OK\", \"db\": \"none\", \"cache\": \"none\", \"content\": \"new\"}, " + tables + "}");
		assertTrue(ok.changed);
		AppConfig.applySyncResult(ok);
		assertTrue(AppConfig.isLoggedIn());
		// The theme's colorSchema "5" becomes the settings value "s05".
		assertEquals("s05", AppConfig.settings.colorSchema);
		assertEquals(900000, AppConfig.syncInterval);

		// A result of 0 with a message and no other fields, as an answer for an unknown key.
		SyncData failed = parse("{\"sync\": {\"result\": 0, \"msg\": \"unknown key\"}}");
		assertEquals(0, failed.result);
		AppConfig.applySyncResult(failed);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.context());
		// After the failure the client id 7 and sync 1234 from the good answer are still stored.
		// Only the state becomes "error", and the app still counts as logged in.
		assertEquals(7, prefs.getInt(AppConfig.deviceKey("id"), 0));
		assertEquals(1234, prefs.getInt(AppConfig.deviceKey("sync"), 0));
		assertEquals("error", prefs.getString(AppConfig.deviceKey("state"), ""));
		assertTrue(AppConfig.isLoggedIn());

		// A restart reads the kept login back.
		TestApp.startConfig();
		assertTrue(AppConfig.isLoggedIn());
		assertFalse(AppConfig.isAnonymous());
	}

	@Test
	public void answersWithoutOrWithABrokenSyncBlockGetTheirCodes() throws Exception {
		// An answer with no sync block gets code 80, and a sync block with only result and msg
		// gets code 81.
		assertEquals(80, parse("{\"app\": []}").result);
		SyncData broken = parse("{\"sync\": {\"result\": 1, \"msg\": \"\"}}");
		assertEquals(81, broken.result);
		assertEquals("error", broken.state);
	}
}
