/*
 * Holds one app's settings row, filled either from the local "app" table by id or from a JSON
 * object, after both constructors first apply setDefaults so any value the source does not supply
 * keeps a known default. The static tableName, columns and columnTypes describe that table;
 * columns and columnTypes are index-aligned with 43 entries each, so a column added to one must be
 * added at the same position in the other. isValid reports whether the last fill ran to
 * completion. The hasOption* accessors test single-letter entries in the options list, and other
 * classes read the public fields directly.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import de.mivalin.bewussttv.database.StreamDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppItem extends Model
{
	// Model data
	protected static String logTag = "appItem";
	public static String tableName = "app";
	/**
	 * The database fill below accepts only a row with exactly this many keys, so this array's
	 * length gates every load by id.
	 */
	public static String[] columns = {
		"_id", "sync", "state", "visible", "created", "modified", "options", "title", "description", "notice",
		"icon", "imprint", "useTerms", "termsChanged", "termsTitle", "termsContent", "useMulti", "multi", "theme",
		"useYoutubeApp", "useBrowser", "useSlide", "useNavbar", "useNavbarIcons", "useNotify", "notify", "admobKey",
		"useSearch", "useHistory", "useShare", "useMemorize", "useAutoCat", "autoCatCount", "autoCatVisible",
		"autoCatTitle", "autoCatDescription", "autoCatBackground", "autoCatBackgroundLand", "autoCatSorting",
		"showSingleCat", "showEmptyCat", "syncInterval", "slideInterval"
	};
	/**
	 * Column declarations matched to columns by index; INTEGER columns default to 0 and TEXT
	 * columns to an empty string.
	 */
	public static String[] columnTypes = {
		"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0"
	};

	// Model values
	public int state;
	public int visible;
	public int created;
	public int modified;
	public String title;
	public String notice;
	public long icon;
	public long imprint;
	public String termsTitle;
	public String termsContent;
	public long multi;
	public int theme;
	public String useSlide;
	public boolean useNavbar;
	public boolean useNavbarIcons;
	public boolean useNotify;
	public long notify;
	public String admobKey;
	public boolean useSearch;
	public boolean useHistory;
	public boolean useShare;
	public boolean useMemorize;
	public boolean useTerms;
	public int termsChanged;
	public boolean useMulti;
	public boolean useYoutubeApp;
	public boolean useBrowser;
	public boolean useAutoCat;
	int autoCatCount;
	public int autoCatVisible;
	String autoCatTitle;
	String autoCatDescription;
	int autoCatBackground;
	int autoCatBackgroundLand;
	int autoCatSorting;
	public boolean showSingleCat;
	public boolean showEmptyCat;
	public int syncInterval;
	public int slideInterval;
	/**
	 * Set true only by a fill that assigned every field; false after a row of the wrong size or
	 * after a JSONException.
	 */
	public boolean isValid;

	// Local variables
	private List<String> options;
	private String description;
	private String author;


	/**
	 * Loads the row whose _id is appId through a new StreamDatabase; defaults are applied first,
	 * so a rejected row leaves default values with isValid false.
	 */
	public AppItem(Context context, long appId)
	{
		this.setDefaults();

		StreamDatabase db = new StreamDatabase(context);
		this.fillFromValues(db.getRowById(AppItem.tableName, AppItem.columns, appId));
	}

	/**
	 * Builds the item from an imported JSON object; on a missing or unconvertible key the fields
	 * read so far are kept and isValid stays false.
	 */
	public AppItem(JSONObject jsonObject)
	{
		this.setDefaults();
		this.fillFromJson(jsonObject);
	}

	/**
	 * Fill values
	 */
	private void fillFromValues(ContentValues values)
	{
		// Only a row with exactly columns.length keys is read; any other size keeps the current
		// values and marks the item invalid.
		if (values.size() == AppItem.columns.length)
		{
			this.id = values.getAsLong("_id");
			this.state = values.getAsInteger("state");
			this.visible = values.getAsInteger("visible");
			this.created = values.getAsInteger("created");
			this.modified = values.getAsInteger("modified");
			this.options = this.splitList(values.getAsString("options"));
			this.title = values.getAsString("title");
			this.description = values.getAsString("description");
			this.author = values.getAsString("author");
			this.notice = values.getAsString("notice");
			this.icon = values.getAsLong("icon");

			this.theme = values.getAsInteger("theme");
			this.useSlide = values.getAsString("useSlide");
			// Integer flags become booleans by comparing to 1, so 0, 2 or any other value reads as
			// false.
			this.useNavbar = values.getAsInteger("useNavbar") == 1;
			this.useNavbarIcons = values.getAsInteger("useNavbarIcons") == 1;
			this.useNotify = values.getAsInteger("useNotify") == 1;
			this.notify = values.getAsLong("notify");
			this.admobKey = values.getAsString("admobKey");
			this.useSearch = values.getAsInteger("useSearch") == 1;
			this.useHistory = values.getAsInteger("useHistory") == 1;
			this.useShare = values.getAsInteger("useShare") == 1;
			this.useMemorize = values.getAsInteger("useMemorize") == 1;
			this.useMulti = values.getAsInteger("useMulti") == 1;
			this.multi = values.getAsLong("multi");
			this.useYoutubeApp = values.getAsInteger("useYoutubeApp") == 1;
			this.useBrowser = values.getAsInteger("useBrowser") == 1;

			this.imprint = values.getAsLong("imprint");
			this.useTerms = values.getAsInteger("useTerms") == 1;
			this.termsChanged = values.getAsInteger("termsChanged");
			this.termsTitle = values.getAsString("termsTitle");
			this.termsContent = values.getAsString("termsContent");

			this.useAutoCat = values.getAsInteger("useAutoCat") == 1;
			this.autoCatCount = values.getAsInteger("autoCatCount");
			this.autoCatVisible = values.getAsInteger("autoCatVisible");
			this.autoCatTitle = values.getAsString("autoCatTitle");
			this.autoCatDescription = values.getAsString("autoCatDescription");
			this.autoCatBackground = values.getAsInteger("autoCatBackground");
			this.autoCatBackgroundLand = values.getAsInteger("autoCatBackgroundLand");
			this.autoCatSorting = values.getAsInteger("autoCatSorting");

			this.showSingleCat = values.getAsInteger("showSingleCat") == 1;
			this.showEmptyCat = values.getAsInteger("showEmptyCat") == 1;

			this.syncInterval = values.getAsInteger("syncInterval");
			this.slideInterval = values.getAsInteger("slideInterval");

			this.isValid = true;
		}
		else
		{
			this.isValid = false;
		}
	}

	/**
	 * Fill values from json import
	 */
	private void fillFromJson(JSONObject jsonObject)
	{
		// Cleared first so that an exception partway through leaves the item marked invalid.
		this.isValid = false;

		try
		{
			// Keys are read in order and the first missing one throws, so earlier fields keep
			// their JSON values and later ones their defaults; e.g. without "theme", id through
			// icon come from the JSON while theme stays 1. The JSON key is "id" where the table
			// uses "_id".
			this.id = jsonObject.getLong("id");
			this.state = jsonObject.getInt("state");
			this.visible = jsonObject.getInt("visible");
			this.created = jsonObject.getInt("created");
			this.modified = jsonObject.getInt("modified");
			this.options = this.splitList(jsonObject.getString("options"));
			this.title = jsonObject.getString("title");
			this.description = jsonObject.getString("description");
			this.notice = jsonObject.getString("notice");
			this.icon = jsonObject.getLong("icon");

			this.theme = jsonObject.getInt("theme");
			this.useSlide = jsonObject.getString("useSlide");
			this.useNavbar = jsonObject.getInt("useNavbar") == 1;
			this.useNavbarIcons = jsonObject.getInt("useNavbarIcons") == 1;
			this.useNotify = jsonObject.getInt("useNotify") == 1;
			this.notify = jsonObject.getLong("notify");
			this.admobKey = jsonObject.getString("admobKey");
			this.useSearch = jsonObject.getInt("useSearch") == 1;
			this.useHistory = jsonObject.getInt("useHistory") == 1;
			this.useShare = jsonObject.getInt("useShare") == 1;
			this.useMemorize = jsonObject.getInt("useMemorize") == 1;

			this.imprint = jsonObject.getLong("imprint");
			this.useTerms = jsonObject.getInt("useTerms") == 1;
			this.termsChanged = jsonObject.getInt("termsChanged");
			this.termsTitle = jsonObject.getString("termsTitle");
			this.termsContent = jsonObject.getString("termsContent");

			this.useMulti = jsonObject.getInt("useMulti") == 1;
			this.multi = jsonObject.getLong("multi");
			this.useYoutubeApp = jsonObject.getInt("useYoutubeApp") == 1;
			this.useBrowser = jsonObject.getInt("useBrowser") == 1;

			this.useAutoCat = jsonObject.getInt("useAutoCat") == 1;
			this.autoCatCount = jsonObject.getInt("autoCatCount");
			this.autoCatVisible = jsonObject.getInt("autoCatVisible");
			this.autoCatTitle = jsonObject.getString("autoCatTitle");
			this.autoCatDescription = jsonObject.getString("autoCatDescription");
			this.autoCatBackground = jsonObject.getInt("autoCatBackground");
			this.autoCatBackgroundLand = jsonObject.getInt("autoCatBackgroundLand");
			this.autoCatSorting = jsonObject.getInt("autoCatSorting");

			this.showSingleCat = jsonObject.getInt("showSingleCat") == 1;
			this.showEmptyCat = jsonObject.getInt("showEmptyCat") == 1;

			this.syncInterval = jsonObject.getInt("syncInterval");
			this.slideInterval = jsonObject.getInt("slideInterval");

			this.isValid = true;
		}
		catch (JSONException e)
		{
			// The exception is only logged, so callers must check isValid.
			Log.e(AppItem.logTag, "JSONException: ", e);
		}
	}

	/**
	 * Check for option
	 *
	 * @param search
	 * @return true on found
	 */
	private boolean hasOption(String search)
	{
		// Exact, case-sensitive match against whole list entries.
		return this.options.contains(search);
	}

	/**
	 * Set default values
	 */
	private void setDefaults()
	{
		// Text fields start empty rather than null and options starts as an empty list, so callers
		// can use them before a fill.
		this.id = 0;
		this.state = 0;
		this.visible = 0;
		this.created = 0;
		this.modified = 0;
		this.options = new ArrayList<String>();
		this.title = "";
		this.description = "";
		this.notice = "";
		this.icon = 0;

		// theme 1, useSlide "off", syncInterval and slideInterval are the only defaults that are
		// not zero, false or empty; they stay in effect when a database row is rejected.
		this.theme = 1;
		this.useSlide = "off";
		this.useNavbar = false;
		this.useNavbarIcons = false;
		this.useNotify = false;
		this.notify = 0;
		this.admobKey = "";
		this.useSearch = false;
		this.useHistory = false;
		this.useShare = false;
		this.useMemorize = false;

		this.imprint = 0;
		this.useTerms = false;
		this.termsChanged = 0;
		this.termsTitle = "";
		this.termsContent = "";

		this.useMulti = false;
		this.multi = 0;
		this.useYoutubeApp = false;
		this.useBrowser = false;

		this.useAutoCat = false;
		this.autoCatCount = 0;
		this.autoCatVisible = 0;
		this.autoCatTitle = "";
		this.autoCatDescription = "";
		this.autoCatBackground = 0;
		this.autoCatBackgroundLand = 0;
		this.autoCatSorting = 0;

		this.showSingleCat = false;
		this.showEmptyCat = false;

		this.syncInterval = 600000;
		this.slideInterval = 7500;
	}

	/**
	 * Each hasOption* method tests one single-letter entry in options; e.g. options holding only
	 * "n" makes this true and every other hasOption* false.
	 */
	public boolean hasOptionN()
	{
		return this.hasOption("n");
	}

	public boolean hasOptionI()
	{
		return this.hasOption("i");
	}

	public boolean hasOptionB()
	{
		return this.hasOption("b");
	}

	public boolean hasOptionX()
	{
		return this.hasOption("x");
	}

	/**
	 * ElementItem.canPlayYoutube requires this option.
	 */
	public boolean hasOptionY()
	{
		return this.hasOption("y");
	}

	/**
	 * ElementItem.canShowGallery requires this option.
	 */
	public boolean hasOptionG()
	{
		return this.hasOption("g");
	}

	public boolean hasOptionW()
	{
		return this.hasOption("w");
	}

	public boolean hasOptionA()
	{
		return this.hasOption("a");
	}

	public boolean hasOptionP()
	{
		return this.hasOption("p");
	}

	public boolean hasOptionT()
	{
		return this.hasOption("t");
	}

	/**
	 * ElementItem.canPlayVideo and canPlayAudio both require this option.
	 */
	public boolean hasOptionL()
	{
		return this.hasOption("l");
	}

	public boolean hasOptionC()
	{
		return this.hasOption("c");
	}

}
