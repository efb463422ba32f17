/*
 * Writes a history row for a piece of content, stamped with the current time and tagged with the
 * configured app id.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.ui.AppUtils;

public class HistoryModel extends Model{
  protected static String itemName = "historyItem";

  public static String tableName = "history";
  public static String[] columns = new String[] { "_id", "stamp", "app", "category", "content", "vote" };
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0" };

  /**
   * Ids of zero or below are ignored. The row id is set to the content id, and _id is the primary
   * key, so each content can have at most one history row. category and vote are not set and take
   * their column defaults of 0.
   */
  public static void addToHistory(Context context, long contentId) {
    if (contentId > 0) {
      ContentValues values = new ContentValues();
      values.put("_id", contentId);
      values.put("app", AppConfig.appId);
      values.put("content", contentId);
      values.put("stamp", AppUtils.getTimestamp());
      StreamDatabase database = new StreamDatabase(context);
      database.insert(tableName, values);
    }
  }

}
