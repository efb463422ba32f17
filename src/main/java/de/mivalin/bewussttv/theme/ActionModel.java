/*
 * Records user actions as rows in the action table and turns loaded rows back into text. New
 * actions are only made through record, which stamps the time, inserts the row through save and
 * returns the new id. Rows read from the database come in through the ContentValues constructor.
 * join and toString together flatten a list of actions into one string, with fields split by
 * commas and actions split by pipes.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.ui.AppUtils;

import java.util.List;

/**
 * Model of one logged action.
 */
public final class ActionModel extends Model {

  public static String tableName = "action";

  /**
   * columns and columnTypes are parallel: the type at each index belongs to the column name at the
   * same index, so both arrays must change together.
   */
  public static String[] columns = new String[] { "_id", "app", "stamp", "source", "fromId", "destination", "toId", "extras"};
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''"};

  private long appId;
  private int stamp;
  private int source;
  private long fromId;
  private int destination;
  private long toId;
  private String extras;

  /**
   * Only record creates new actions. The stamp is taken here at construction, not when the row
   * is saved.
   */
  private ActionModel(long appId, int source, long fromId, int destination, long toId, String extras) {
    this.appId = appId;
    this.stamp = AppUtils.getTimestamp();
    this.source = source;
    this.fromId = fromId;
    this.destination = destination;
    this.toId = toId;
    this.extras = extras;
  }

  /**
   * Every key must be present, because a missing key yields null from getAsLong or getAsInteger,
   * and unboxing that null throws.
   */
  public ActionModel(ContentValues c) {
    this.id = c.getAsLong("_id");
    this.appId = c.getAsLong("app");
    this.stamp = c.getAsInteger("stamp");
    this.source = c.getAsInteger("source");
    this.fromId = c.getAsLong("fromId");
    this.destination = c.getAsInteger("destination");
    this.toId = c.getAsLong("toId");
    this.extras = c.getAsString("extras");
  }

  /**
   * Returns the new row id. It returns 0 and stores nothing when the configured app id is not
   * above zero, and it also returns 0 when context is null, since save then leaves the id
   * untouched.
   */
  public static long record(Context context, int source, long fromId, int destination, long toId, String extras) {
    long appId = AppConfig.appData.id;
    long id = 0;
    if (appId > 0) {
      ActionModel action = new ActionModel(appId, source, fromId, destination, toId, extras);
      action.save(context);
      id = action.id;
    }
    return id;
  }

  /**
   * Example: two actions become "a|b", where a and b are their toString texts. An empty list gives
   * an empty string.
   */
  public static String join(List<ActionModel>list)  {
    StringBuilder sb = new StringBuilder();
    String prefix = "";
    for (ActionModel item: list) {
      sb.append(prefix).append(item.toString());
      prefix = "|";
    }
    return sb.toString();
  }

  private void save(Context context) {
    if(context != null){
      StreamDatabase database = new StreamDatabase(context);
      // The id from the insert replaces the 0 set at construction. record reads it back right
      // after this call.
      this.id = database.insert(tableName, toValues());
    }
  }

  public ContentValues toValues() {
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("app", appId);
    values.put("stamp", stamp);
    values.put("source", source);
    values.put("fromId", fromId);
    values.put("destination", destination);
    values.put("toId", toId);
    values.put("extras", extras);
    return values;
  }

  @Override
  public String toString() {
    // The row id is left out, so two stored rows holding the same action print the same text.
    StringBuilder sb = new StringBuilder();
    sb.append(appId);
    sb.append(",").append(stamp);
    sb.append(",").append(source);
    sb.append(",").append(fromId);
    sb.append(",").append(destination);
    sb.append(",").append(toId);
    sb.append(",").append(extras);
    return sb.toString();
  }
}
