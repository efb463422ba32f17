/*
 * Holds one element of a gallery, filled from a table row. valid reports whether the row had every
 * column; otherwise all fields keep the zero and empty values set by reset.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;

public class GalleryElementModel extends Model{
  protected static String itemName = "gallery_elementItem";

  public static String tableName = "gallery_element";
  public static String[] columns = new String[] { "_id", "app", "gallery", "active", "sort", "title", "description", "image", "link"};
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0"};

  public long appId;
  private long galleryId;
  public boolean active;
  private int sort;
  public String title;
  public String description;
  public long image;
  public long link;

  public boolean valid;

  public GalleryElementModel(ContentValues c){
    reset();
    readValues(c);
  }

  private void reset(){
    id = 0;
    appId = 0;
    galleryId = 0;
    active = false;
    sort = 0;
    title = empty;
    description = empty;
    image = 0;
    link = 0;
    valid = false;
  }

  private void readValues(ContentValues c){
    // The size check decides whether a row was read: a set with any other number of values leaves
    // valid false and the reset values in place.
    if(c.size() == columns.length) {
      id = c.getAsLong("_id");
      appId = c.getAsLong("app");
      galleryId = c.getAsLong("gallery");
      // Only the stored value 1 counts as active; 0 or any other number reads as false.
      active = c.getAsInteger("active") == 1;
      sort = c.getAsInteger("sort");
      title = c.getAsString("title");
      description = c.getAsString("description");
      image = c.getAsLong("image");
      link = c.getAsLong("link");
      valid = true;
    }
    else {
      valid = false;
    }
  }

}
