/*
 * Holds one row of the "category" table, read from a ContentValues row or loaded by id through
 * StreamDatabase, with a fallback to the app's auto-category settings. Both constructors first run
 * resetFields; a missing source, meaning null values or a non-positive id, routes to
 * applyDefaults, while a supplied row is read only when complete.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;

public final class CategoryItem extends Model
{
	// Model data
	protected static String logTag = "categoryItem";
	public static String tableName = "category";
	public static String[] columns = {
		"_id", "app", "active", "visible", "start", "stop", "sort", "title", "description", "sorting", "background",
		"backgroundLand"
	};
	public static String[] columnTypes = {
		"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''",
		"INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0"
	};

	// Model values
	public int start;
	public int stop;
	public String title;
	public String description;
	public int sorting;
	public int background;
	public int backgroundLand;


	/**
	 * A null values argument takes the auto-category path; a non-null row of the wrong size keeps
	 * the reset values.
	 */
	public CategoryItem(ContentValues values)
	{
		this.resetFields();

		if (values != null)
		{
			this.fillFromValues(values);
		}
		else
		{
			this.applyDefaults();
		}
	}

	public CategoryItem(Context context, long categoryId)
	{
		this.resetFields();

		// Ids of 0 or below skip the database and use applyDefaults, so id 0 yields the auto
		// category when the app enables it and plain reset values otherwise.
		if (categoryId > 0)
		{
			StreamDatabase db = new StreamDatabase(context);
			this.fillFromValues(db.getRowById(CategoryItem.tableName, CategoryItem.columns, categoryId));
		}
		else
		{
			this.applyDefaults();
		}
	}

	/**
	 * Reset variables
	 */
	private void resetFields()
	{
		this.id = 0;
		this.start = 0;
		this.stop = 0;
		this.title = "";
		this.description = "";
		this.sorting = 0;
		this.background = 0;
		this.backgroundLand = 0;
	}

	/**
	 * Fill values
	 */
	private void fillFromValues(ContentValues values)
	{
		// Only a row with all 12 columns is read; app, active, visible and sort are present in the
		// row but not kept, and a row of any other size leaves the reset values.
		if (values.size() == CategoryItem.columns.length)
		{
			this.id = values.getAsLong("_id");
			this.start = values.getAsInteger("start");
			this.stop = values.getAsInteger("stop");
			this.title = values.getAsString("title");
			this.description = values.getAsString("description");
			this.sorting = values.getAsInteger("sorting");
			this.background = values.getAsInteger("background");
			this.backgroundLand = values.getAsInteger("backgroundLand");
		}
	}

	/**
	 * Use defaults for case of auto category
	 */
	private void applyDefaults()
	{
		// Only an app with auto categories on and multi off gets these values; otherwise the reset
		// values stay. AppConfig.appData must already be loaded.
		if (AppConfig.appData.useAutoCat && !AppConfig.appData.useMulti)
		{
			this.id = 0;
			this.start = AppConfig.appData.autoCatCount;
			this.stop = 0;
			this.title = AppConfig.appData.autoCatTitle;
			this.description = AppConfig.appData.autoCatDescription;
			this.sorting = AppConfig.appData.autoCatSorting;
			this.background = AppConfig.appData.autoCatBackground;
			this.backgroundLand = AppConfig.appData.autoCatBackgroundLand;
		}
	}

	@Override
	public String toString()
	{
		return "CategoryItem{" +
			"id=" + id +
			", start=" + start +
			", stop=" + stop +
			", title='" + title + '\'' +
			", description='" + description + '\'' +
			", sorting=" + sorting +
			", background=" + background +
			", backgroundLand=" + backgroundLand;
	}
}
