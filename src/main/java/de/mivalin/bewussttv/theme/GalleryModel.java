/*
 * Loads one gallery row and, when that row is complete, its elements through the database. The
 * constructor resets, reads the row, and only then fetches elements, so an incomplete row yields
 * an invalid gallery with an empty element list. getImageId reads just the image column of a
 * gallery without building a model.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;

import de.mivalin.bewussttv.database.StreamDatabase;

import java.util.ArrayList;
import java.util.List;

public class GalleryModel extends Model{
  protected static String itemName = "galleryItem";

  public static String tableName = "gallery";
  public static String[] columns = new String[] { "_id", "app", "visible", "type", "title", "description", "image", "animation", "showContent", "showLinks", "canZoom", "delay"};
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0"};

  public int appId;
  public int visible;
  public String title;
  public String description;
  public long image;
  public int animation;
  public boolean showContent;
  public boolean showLinks;
  public boolean canZoom;
  public int delay;

  /**
   * Initialized at its declaration, so the list already exists when reset clears it at the start
   * of the constructor.
   */
  public List<GalleryElementModel> elements = new ArrayList<GalleryElementModel>();

  public boolean valid;

  public GalleryModel(Context context, long id){
    reset();
    StreamDatabase database = new StreamDatabase(context);
    readValues(database.getRowById(tableName, columns, id));
    // Elements are fetched only for a complete row; otherwise the list stays empty from reset.
    if(valid) {
      elements = database.getGalleryElements(id);
    }
  }

  private void reset(){
    id = 0;
    appId = 0;
    visible = 0;
    title = empty;
    description = empty;
    image = 0;
    showContent = false;
    showLinks = false;
    canZoom = false;
    delay = 0;
    elements.clear();
    valid = false;
  }

  public static long getImageId(Context context, long galleryId){
    StreamDatabase database = new StreamDatabase(context);
    ContentValues values = database.getRowById(tableName, columns, galleryId);
    // Returns 0 when the returned row carries no image key.
    if(values.containsKey("image")) {
      return values.getAsLong("image");
    }
    return 0;
  }

  private void readValues(ContentValues c){
    if(c.size() == columns.length) {
      id = c.getAsLong("_id");
      appId = c.getAsInteger("app");
      visible = c.getAsInteger("visible");
      title = c.getAsString("title");
      description = c.getAsString("description");
      image = c.getAsInteger("image");
      animation = c.getAsInteger("animation");
      // Each of the three flags is true only for the stored value 1.
      showContent = c.getAsInteger("showContent") == 1;
      showLinks = c.getAsInteger("showLinks") == 1;
      canZoom = c.getAsInteger("canZoom") == 1;
      delay = c.getAsInteger("delay");
      valid = true;
    }
    else {
      valid = false;
    }
  }

}
