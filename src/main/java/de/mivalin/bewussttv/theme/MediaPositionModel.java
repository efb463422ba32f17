/*
 * Keeps a playback position for each media element in the position table. Loading by element
 * either reads the existing row or inserts a new one at position 0, so every loaded model has a
 * row id. setPosition then writes the new position straight back to that row.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import de.mivalin.bewussttv.database.StreamDatabase;

public final class MediaPositionModel extends Model{
  protected static String itemName = "MediaPosition";

  public static String tableName = "position";
  public static String[] columns = new String[] { "_id", "element", "position" };
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0" };

  private long elementId = 0;
  public int position = 0;

  public MediaPositionModel() {
    super();
  }

  public MediaPositionModel(Context context, long elementId) {
    loadByElement(context, elementId);
  }

  private void readValues(ContentValues c) {
    Log.d(itemName, c.toString());
    id = c.getAsLong("_id");
    elementId = c.getAsLong("element");
    position = c.getAsInteger("position");
  }

  public ContentValues toValues() {
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("element", elementId);
    values.put("position", position);
    return values;
  }

  /**
   * Only the position is written, matched by _id, and the element stays as stored. With a null
   * context nothing is written, and the change stays in memory only.
   */
  public void save(Context context) {
    if (context != null) {
      StreamDatabase database = new StreamDatabase(context);
      ContentValues values = new ContentValues();
      values.put("_id", id);
      values.put("position", position);
      database.updateById(MediaPositionModel.tableName, values);
    }
  }

  public void setPosition(Context context, int position) {
    this.position = position;
    save(context);
  }
  public void loadByElement(Context context, long elementId){
    StreamDatabase database = new StreamDatabase(context);
    ContentValues values = database.getRow(tableName, columns, "element", elementId);
    // An empty result means no row exists for this element yet. The id of the newly inserted row
    // is kept, so later saves update that row instead of inserting another.
    if(values.size() > 0) {
      readValues(values);
    }
    else {
      this.elementId = elementId;
      position = 0;
      this.id = database.insert(tableName, toValues());
    }
  }

}
