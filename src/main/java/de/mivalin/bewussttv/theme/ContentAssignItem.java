/*
 * Declares only the schema of the "content_assign" table, linking app, category and content ids,
 * and holds no row values of its own.
 */
package de.mivalin.bewussttv.theme;

public final class ContentAssignItem extends Model
{
	// Model data
	protected static String logTag = "content_assignItem";
	public static String tableName = "content_assign";
	public static String[] columns = {
		"_id", "app", "category", "content"
	};
	public static String[] columnTypes = {
		"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",
		"INTEGER NOT NULL DEFAULT 0"
	};
}
