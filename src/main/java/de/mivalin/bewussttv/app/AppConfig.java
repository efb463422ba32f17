/*
 * Holds the app's process-wide configuration in static fields: device facts, the login and sync
 * state kept in default shared preferences under keys built by deviceKey, the app record, the
 * selected multi app and the theme. init must run first; it stores the application context and
 * runs loadAll. loadAll reads device info, then preferences, then the app data and multi app, then
 * the theme, and each step uses values set by the step before it. Sync results come in through
 * applySyncResult, which updates the fields, reloads app data or the theme when needed and writes
 * the state back. The request builders turn the current fields into ContentValues for server
 * calls.
 */
package de.mivalin.bewussttv.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.opengl.GLES10;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.sync.SyncData;
import de.mivalin.bewussttv.theme.ActionModel;
import de.mivalin.bewussttv.theme.AppItem;
import de.mivalin.bewussttv.theme.FileModel;
import de.mivalin.bewussttv.theme.MultiAppModel;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.ui.ResourceStrings;
import de.mivalin.bewussttv.ui.ScreenInfo;

import java.util.Locale;

public final class AppConfig {

	/**
	 * Set once by init. While it is null, init has not yet run, and every preference and resource
	 * method below needs it set.
	 */
	private static Context context = null;

	/**
	 * Takes the sync version when a sync result reports changed data. A value above zero makes
	 * AppController.onResume refresh its controllers, and AppController.clearState sets it back to
	 * zero.
	 */
	public static int   lastSyncState; //new state
	/**
	 * Server state name of the last sync, kept under the state key. It reads "no data" until a
	 * state has been stored, which is what hasNoData tests.
	 */
	public static String syncStateName = "";
	public static long   appId;
	/**
	 * Sync version from the last successful result; isLoggedIn requires it to be above zero.
	 */
	public static int    syncState;
	private static int   clientId;
	/**
	 * Holds the sync version when a result carries app id zero. For any other app, the version is
	 * stored per app in the database.
	 */
	private static int   syncAppId;
	/**
	 * Set to zero by init and by each successful sync result. While it is above zero, it is sent
	 * as oldApi and makes isMigrating true.
	 */
	public static int    oldApi;
	/**
	 * Terms version the user last accepted; hasPendingTerms compares it with appData.termsChanged.
	 */
	private static int    termsAccepted; //for the terms dialog
	/**
	 * Defaults to 600000 when nothing is stored, and is replaced by appData.syncInterval after
	 * each successful sync.
	 */
	public static long   syncInterval;
	/**
	 * Multi app to load. If it does not load, loadAppData and changeMultiApp replace it with
	 * appData.multi.
	 */
	private static long   multiAppId; //selected multi app

	private static String deviceId;      //android id

	private static int    buildNumber;   //build number
	private static int    sdkVersion;   //os version

	private static String deviceConfig;  //device configuration

	private static String appKey;        //app key
	private static String apiVersion;    //api version
	private static String language;      //device language
	public  static int    screenWidth;   //device screen width
	public  static int    screenHeight;  //device screen height
	public  static boolean isSmallScreen;// width <= 480 px
	/**
	 * Largest texture side that OpenGL reports, read in applyDisplayInfo.
	 */
	public  static int    maxTextureSize;
	/**
	 * Status bar and action bar heights from the screen info.
	 */
	private static int statusBarHeight, actionBarHeight;
	/**
	 * Navigation bar heights in portrait and landscape from the screen info, zero on television
	 * devices.
	 */
	private static int navigationBarHeight, navigationBarHeightLand;
	/**
	 * Whether the device is a television, has a soft navigation bar and whether that bar moves to
	 * the side in landscape.
	 */
	private static boolean isTelevisionScreen;
	private static boolean softNavigationBar;
	private static boolean navigationBarMoves;

	/**
	 * When isValid, its title, icon, slide mode and theme take the place of those from appData.
	 */
	public static  MultiAppModel appState; //configuration to use
	public static  AppItem       appData  = null; //configuration data
	public static  ThemeItem     settings = null; //user interface theme

	/**
	 * Marks the current terms version of appData as accepted, both in memory and in preferences,
	 * so hasPendingTerms turns false until termsChanged grows again.
	 */
	static void saveTermsAccepted() {
		termsAccepted = appData.termsChanged;
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = p.edit();
		e.putInt(deviceKey("termsAccepted"), termsAccepted);
		e.apply();
	}

	/**
	 * Builds every preference key used here; for example, "id" becomes "device_id".
	 */
	public static String deviceKey(String key) {
		return "device_"+key;
	}

	public static void init(Context c) {
		// Only the first call does any work; later calls are ignored, even with another context.
		if (context == null) {
			// Runs before loadAll, which reads the app key through ResourceStrings.transform.
			ResourceStrings.setBase(c.getString(R.string.app_base));
			// Keeps the application context rather than c, so the static field does not hold the
			// passed activity or service.
			context = c.getApplicationContext();
			appState = new MultiAppModel();
			lastSyncState = 0;
			oldApi = 0;
			// The app's folders, for a sync or a database upgrade started without a screen too.
			AppFiles.init(c);

			// The load order matters: preferences give appId and multiAppId to loadAppData, and
			// loadConfig needs appState and appData.
			loadAll();
		}
	}

	/**
	 * A null argument zeroes all sizes and bar heights. On a television the navigation bar values
	 * are ignored and set to zero.
	 */
	public static void applyDisplayInfo(ScreenInfo details) {
		if (details != null) {
			screenWidth  = details.getWidth();
			screenHeight = details.getHeight();
			// A width of 480 counts as small; 481 does not.
			isSmallScreen = screenWidth <= 480;

			statusBarHeight = details.getStatusBarHeight();
			actionBarHeight = details.getActionBarHeight();

			// isTelevision queries the package manager for both TV features on every call and logs
			// each result.
			if (isTelevision()) {
				isTelevisionScreen = true;
				softNavigationBar  = false;
				navigationBarMoves = false;
				navigationBarHeight    = 0;
				navigationBarHeightLand = 0;
			} else {
				isTelevisionScreen = false;
				softNavigationBar  = details.isSoftNavigationBar();
				navigationBarMoves = details.isNavigationBarMove();
				navigationBarHeight    = details.getNavigationBarHeight();
				navigationBarHeightLand = details.getNavigationBarHeightLand();
			}
		} else {
			screenWidth  = 0;
			screenHeight = 0;
			statusBarHeight = 0;
			actionBarHeight = 0;
			isTelevisionScreen = false;
			softNavigationBar  = false;
			navigationBarMoves = false;
			navigationBarHeight    = 0;
			navigationBarHeightLand = 0;
		}

		 // One-element buffer for glGetIntegerv. This step also runs for a null argument.
		 int[] returnedValues = new int[1];
		 GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, returnedValues, 0);
		 maxTextureSize = returnedValues[0];
	}

	/**
	 * Calculates the available screen size for the given orientation.
	 * @param mode The screen orientation.
	 * @return The available width in landscape, else the available height.
	 */
	public static int getAvailableSize(int mode) {
		// Example in landscape: width 1920, status bar 24, action bar 0, margin 16 and padding 8
		// give 1920 - 48 = 1872. The landscape navigation bar height is subtracted only for a soft
		// navigation bar that does not move. Requires settings to be loaded.
		int result;
		if (mode == Configuration.ORIENTATION_LANDSCAPE) {
			// The action bar height counts twice in both branches.
			result = screenWidth -
					(statusBarHeight + actionBarHeight * 2 + settings.margin + settings.padding) -
							((softNavigationBar && !navigationBarMoves) ? navigationBarHeightLand : 0);
		} else {
			result = screenHeight -
					(statusBarHeight + actionBarHeight * 2 + settings.margin + settings.padding) -
							(softNavigationBar ? navigationBarHeightLand : 0);
		}
		return result;
	}

	public static String getConnectionAgent() {
		return ResourceStrings.transform(context.getString(R.string.connection_agent));
	}

	public static String getConnectionContainer() {
		return ResourceStrings.transform(context.getString(R.string.connection_container));
	}

	public static String getConnectionFile() {
		return ResourceStrings.transform(context.getString(R.string.connection_file));
	}

	public static String getAppTitle() {
		String title = appData.title;
		// The multi app's value wins while it is valid; otherwise the app record's value is used,
		// so appData must be loaded. getAppIconId and getSlideMode follow the same rule.
		if (appState.isValid) {
			title = appState.title;
		}
		return title;
	}

	public static long getAppIconId() {
		long iconId = appData.icon;
		if (appState.isValid) {
			iconId = appState.icon;
		}
		return iconId;
	}

	public static String getSlideMode() {
		String slideMode = appData.useSlide;
		if (appState.isValid) {
			slideMode = appState.useSlide;
		}
		return slideMode;
	}

	public static int getVisibleLevel() {
		return appData.visible;
	}

	/**
	 * Switches to another multi app if multi apps are used.
	 * 
	 * @param value The id of the multi app.
	 * @return Whether the selected multi app changed.
	 */
	public static boolean changeMultiApp(long value) {
		// Old id, compared at the end to report whether the selection changed.
		long temp = multiAppId;
		// Reset first. When multi apps are off, the state stays invalid, the getters fall back to
		// appData, multiAppId is left unchanged, and the method returns false.
		appState.reset();

		if (appData.isValid && appData.hasOptionX() && appData.useMulti) {
			appState.loadById(context, value);
			// An id that does not load falls back to the app's default. For example, asking for 7
			// when 7 fails selects appData.multi, and the result is true only if that differs from
			// the old id.
			if (appState.isValid) {
				multiAppId = value;
			} else {
				multiAppId = appData.multi;
				appState.loadById(context, multiAppId);
			}

			SharedPreferences p = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor e = p.edit();
			e.putLong(deviceKey("multiApp"), multiAppId);
			e.apply();

			// The theme is rebuilt only when the multi app names a different theme id from the
			// loaded one.
			if (settings.id != appState.theme) {
				loadConfig();
			}
		}
		return (temp != multiAppId);
	}

	public static ContentValues buildAppValues() {
		ContentValues requestData = new ContentValues();
		requestData.put("api", apiVersion);
		requestData.put("id", clientId);
		requestData.put("key", appKey);
		requestData.put("app", appId);
		requestData.put("crash", AppUtils.getCrashCount());
		requestData.put("build", buildNumber);
		requestData.put("version", sdkVersion);
		requestData.put("config", deviceConfig);
		requestData.put("device", deviceId);
		requestData.put("lang", language);
		// Sent as, for example, "1920x1080"; it is "0x0" until applyDisplayInfo has been given
		// real sizes.
		requestData.put("screen", screenWidth +"x"+ screenHeight);
		return requestData;
	}

	public static ContentValues buildSyncValues(long app) {
		ContentValues requestData = new ContentValues();
		StreamDatabase db = new StreamDatabase(context);
		// App 0 uses syncAppId; any other app reads its own version from the database, which
		// matches where applySyncResult stores it.
		int state = app == 0 ? syncAppId : db.getSyncState(app);

		requestData.put("id",      clientId);
		requestData.put("key",     appKey);
		requestData.put("app",     app);
		requestData.put("sync",    state);
		requestData.put("api",     apiVersion);
		requestData.put("device",  deviceId);
		requestData.put("build",   buildNumber);
		// Log entries read from the database are joined into a single action value.
		requestData.put("action", ActionModel.join(db.getLogEntries()));
		requestData.put("version", sdkVersion);
		requestData.put("lang",    language);
		// Only an anonymous client, with id 0, sends its device configuration and screen size.
		if (clientId == 0) {
			//first login
			requestData.put("config",  deviceConfig);
			requestData.put("screen",  screenWidth +"x"+ screenHeight);
		}
		if (oldApi > 0) {
			requestData.put("oldApi",  oldApi);
		}
		// The app state is sent only for a valid app below state 20, the same boundary that
		// supportsApi20 uses.
		if (appData.isValid && appData.state < 20) {
			requestData.put("state", appData.state);
		}
		return requestData;
	}

	public static ContentValues buildFileValues(long fileId) {
		FileModel file = new FileModel(context, fileId);
		return file.toValues();
	}

	/**
	 * The state name is written every time. Ids, versions, interval and multi app are written only
	 * when result is 1, so a failed sync keeps the last good values.
	 */
	private static void persistState(int result) {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = p.edit();

		e.putString(deviceKey("state"), syncStateName);

		if (result == 1) {
			e.putInt(deviceKey("id"), clientId);
			e.putLong(deviceKey("app"), appId);
			e.putInt(deviceKey("sync"), syncState);
			e.putInt(deviceKey("syncapp"), syncAppId);
			e.putInt(deviceKey("termsAccepted"), termsAccepted);
			e.putLong(deviceKey("syncInterval"), syncInterval);
			e.putLong(deviceKey("multiApp"), multiAppId);
		}

		e.apply();
	}

	/**
	 * Stores whether the app is active.
	 * 
	 * @param value Whether the app is active.
	 */
	public static void setActive(boolean value) {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = p.edit();

		e.putBoolean(deviceKey("active"),
				value);
		e.apply();
	}

	public static boolean isActive() {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns false until setActive has stored a value.
		return p.getBoolean(deviceKey("active"), false);
	}

	static boolean hasPendingTerms() {
		// For example, termsChanged 3 with termsAccepted 2 is pending; once both are equal,
		// nothing is pending.
		return (appData.useTerms && appData.termsChanged > termsAccepted);
	}

	public static boolean supportsApi20() {
		return (appData.state >= 20);
	}

	public static boolean hasNoData() {
		return syncStateName.equals("no data");
	}

	public static boolean isLoggedIn() {
		// Needs a client id and sync version above zero, a valid app record and a loaded theme.
		// appData and settings must be non-null, as init makes them.
		return clientId > 0 &&
				syncState > 0 &&
				appData.isValid &&
				settings.loaded;
	}

	/**
	 * Whether the app is logged in and an old api is still set.
	 */
	public static boolean isMigrating() {
		return isLoggedIn() && oldApi > 0;
	}

	public static boolean isAnonymous() {
		return clientId == 0;
	}

	private static boolean isFireTv() {
		//check if this is an Amazon Fire Tv
		final boolean result = context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
		if (result) {
			Log.d("AppConfig", "Yes, this is a Fire TV device.");
		} else {
			Log.d("AppConfig", "No, this is not a Fire TV device.");
		}
		return result;
	}

	private static boolean isAndroidTv() {
		final boolean result = context.getPackageManager().hasSystemFeature("com.google.android.tv")
				|| context.getPackageManager().hasSystemFeature("android.hardware.type.television");
		if (result) {
			Log.d("AppConfig", "Yes, this is a Android TV device.");
		} else {
			Log.d("AppConfig", "No, this is not a Android TV device.");
		}
		return result;
	}

	private static boolean isTelevision() {
		return isFireTv() || isAndroidTv();
	}

	private static long readAppId() {
		String base = context.getString(R.string.app_id);
		// Derives the default app id from the app_id resource by subtracting 21 and shifting right
		// by one; for example, "43" gives (43 - 21) >> 1 = 11. A non-numeric resource throws
		// NumberFormatException.
		return (Long.valueOf(base) - 21) >> 1;
	}

	private static String readAppKey() {
		return ResourceStrings.transform(context.getString(R.string.app_key));
	}

	private static void loadDeviceInfo() {
		appKey  = readAppKey();
		apiVersion  = context.getString(R.string.api_version);
		// The full Configuration.toString text is sent as the device configuration.
		deviceConfig = context.getResources().getConfiguration().toString();
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		sdkVersion = Build.VERSION.SDK_INT;
		buildNumber = 1020701;
		language = Locale.getDefault().getLanguage();
	}

	private static void loadPreferences() {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(context);

		syncStateName = p.getString(deviceKey("state"), "no data");
		clientId = p.getInt(deviceKey("id"), 0);
		syncState = p.getInt(deviceKey("sync"), 0);
		syncAppId = p.getInt(deviceKey("syncapp"), 0);
		// When no app id is stored, the id derived from resources is used.
		appId = p.getLong(deviceKey("app"), readAppId());
		termsAccepted = p.getInt(deviceKey("termsAccepted"), 0);
		syncInterval = p.getLong(deviceKey("syncInterval"), 600000L);
		multiAppId = p.getLong(deviceKey("multiApp"), 0);
	}

	private static void loadAppData() {
		// Builds appData for the current appId, then picks the multi app: the stored multiAppId
		// first, then appData.multi. When multi apps are not in use, appState stays reset and
		// invalid.
		appData = new AppItem(context, appId);
		appState.reset();

		if (appData.isValid && appData.hasOptionX() && appData.useMulti) {
			appState.loadById(context, multiAppId);
			if (!appState.isValid) {
				multiAppId = appData.multi;
				appState.loadById(context, multiAppId);
			}
		}
		// Set after loading, so appData.id equals appId whatever the record load returned.
		appData.id = appId;
	}

	private static void loadConfig() {
		// A valid multi app supplies the theme id; otherwise the theme is built from the app
		// record. This must run after loadAppData.
		if (appState.isValid) {
			settings = new ThemeItem(context, appState.theme);
		} else {
			settings = new ThemeItem(context, appData);
		}
	}

	private static void loadAll() {
		loadDeviceInfo();
		loadPreferences();
		loadAppData();
		loadConfig();
	}

	/**
	 * Applies new status properties from a sync result.
	 * 
	 * @param data Incoming data.
	 */
	public static void applySyncResult(SyncData data) {
		// The state name is taken from every result, whether it succeeded or not.
		syncStateName = data.state;

		if (data.result == 1) {
			appId          = data.appId;
			syncState      = data.syncVersion;
			clientId       = data.clientVersion;
			oldApi         = 0;
			// The version is stored in syncAppId or in the database depending on the app id, which
			// is where buildSyncValues reads it.
			if (appId == 0L) {
				syncAppId  = syncState;
			} else {
				new StreamDatabase(context).setSync(appId, syncState);
			}

			if (data.changed) {
				lastSyncState = syncState;
			}
			// App data and theme reload when data changed, or when the current ones did not load,
			// so a first sync can fill them.
			if (data.changed || !appData.isValid) {
				loadAppData();
			}
			if (data.changed || !settings.loaded) {
				loadConfig();
			}

			// Read after any reload, so the interval comes from the current app record.
			syncInterval = appData.syncInterval;
		}

		// Runs for every result; persistState writes the ids and versions only when result is 1.
		persistState(data.result);
	}
}
