/*
 * Holds one row of the file table, which is loaded by id, read from a given row, or made as a
 * placeholder from an app id and a file id. isValid tells whether a full row was read. reset fills
 * every field with zero or empty before loading, so a failed read still leaves defined values.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;

import de.mivalin.bewussttv.database.StreamDatabase;

public class FileModel extends Model{
  protected static String itemName = "fileItem";

  public static String tableName = "file";
  public static String[] columns = new String[] { "_id", "app", "visible", "replaced", "name", "ext", "mime", "hash", "size", "width", "height"};
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0"};

  public long appId;
  public int visible;
  public String name;
  public String ext;
  public String mime;
  private String hash;
  public int size;
  public int width;
  public int height;

  public boolean isValid;

  public FileModel(Context context, long fileId){
    loadById(context, fileId);
  }

  public FileModel(ContentValues c){
    reset();
    readValues(c);
  }

  /**
   * Builds a placeholder without reading the database. For id 42 the name becomes "42-", and the
   * model counts as valid.
   */
  public FileModel(long appId, long id){
    reset();
    this.appId = appId;
    this.id = id;
    this.name = String.valueOf(id) + "-";

    isValid = true;
  }

  private void loadById(Context context, long fileId){
    reset();
    StreamDatabase database = new StreamDatabase(context);
    readValues(database.getRowById(tableName, columns, fileId));
  }

  private void reset(){
    id = 0;
    appId = 0;
    visible = 0;
    name = empty;
    ext = empty;
    mime = empty;
    hash = empty;
    size = 0;
    width = 0;
    height = 0;
    isValid = false;
  }

  private void readValues(ContentValues c){
    // Only a row carrying exactly as many values as there are columns counts as loaded. Any other
    // size leaves isValid false and the fields at their reset values.
    if(c.size() == columns.length) {
      id = c.getAsLong("_id");
      appId = c.getAsLong("app");
      visible = c.getAsInteger("visible");
      name = c.getAsString("name");
      ext = c.getAsString("ext");
      mime = c.getAsString("mime");
      // Drops MIME parameters, so "text/html; charset=utf-8" becomes "text/html".
      if(mime.contains(";")){
          mime = mime.split(";")[0];
      }
      hash = c.getAsString("hash");
      size = c.getAsInteger("size");
      width = c.getAsInteger("width");
      height = c.getAsInteger("height");
      isValid = true;
    }
    else {
      isValid = false;
    }
  }

  public ContentValues toValues() {
    ContentValues values = new ContentValues();
    // An invalid model yields an empty set. A valid one carries only the app, the hash and the id,
    // not its other fields.
    if(isValid) {
      values.put("app", appId);
      values.put("hash", hash);
      values.put("id", id);
    }
    return values;
  }

}
