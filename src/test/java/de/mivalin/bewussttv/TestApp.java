package de.mivalin.bewussttv;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.app.AppFiles;
import de.mivalin.bewussttv.database.StreamDatabase;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: writes sync tables into the app's database and starts AppConfig on them, as the
 * app does after a sync. AppConfig keeps its context in a static field across tests, so it is
 * cleared first.
 */
public final class TestApp {
	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Writes each table of the JSON object, like a sync answer's tables. */
	public static StreamDatabase write(String json) throws Exception {
		StreamDatabase db = new StreamDatabase(context());
		JSONObject tables = new JSONObject(json);
		for (java.util.Iterator<String> i = tables.keys(); i.hasNext(); ) {
			db.replaceFromJson(i.next(), tables);
		}
		return db;
	}

	/** Gives the device an Android id (Robolectric's has none) and lets AppConfig.init run again, with the app's folders unset as in a new process. */
	public static void resetConfig() throws Exception {
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d1c0ffee42");
		Field field = AppConfig.class.getDeclaredField("context");
		field.setAccessible(true);
		field.set(null, null);
		for (String folder : new String[] {"filesDir", "cacheDir", "downloadDir"}) {
			ReflectionHelpers.setStaticField(AppFiles.class, folder, null);
		}
	}

	public static void startConfig() throws Exception {
		resetConfig();
		AppConfig.init(context());
	}
}
