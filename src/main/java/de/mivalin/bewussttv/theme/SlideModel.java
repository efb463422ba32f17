/*
 * Holds one slide row. The constructor resets first, so an incomplete row leaves the zero and
 * empty values from reset. isSameAs tells whether two slides match in every field kept here.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;

public final class SlideModel extends Model{
  protected static String itemName = "slideItem";

  public static String tableName = "slide";
  public static String[] columns = new String[] { "_id", "app", "active", "visible", "start", "stop", "sort", "type", "title", "content", "image", "link"};
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",  "INTEGER NOT NULL DEFAULT 0",  "INTEGER NOT NULL DEFAULT 0",  "TEXT NOT NULL DEFAULT ''",  "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0" };

  public int type;
  public String title;
  public String content;
  public long image;
  public long link;

  public SlideModel(ContentValues c){
    reset();
    readValues(c);
  }

  private void reset(){
    id = 0;
    type = 0;
    title = "";
    content = "";
    image = 0;
    link = 0;
  }

  private void readValues(ContentValues c){
    // Only a row with exactly one value per column is read. The active, visible, start, stop and
    // sort columns are not kept.
    if(c.size() == columns.length) {
      id = c.getAsLong("_id");
      type = c.getAsInteger("type");
      title = c.getAsString("title");
      content = c.getAsString("content");
      image = c.getAsLong("image");
      link = c.getAsLong("link");
    }
  }
  public boolean isSameAs(SlideModel slide){
    // A null argument gives false. The title and content of this slide must not be null.
    return slide != null && id == slide.id && type == slide.type && title.equals(slide.title) && content.equals(slide.content) && image == slide.image && link == slide.link;
  }
}
