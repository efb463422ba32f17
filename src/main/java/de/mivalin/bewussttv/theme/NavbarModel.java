/*
 * Holds one navigation bar entry, built either from given values or from a table row. An
 * incomplete row resets every field to zero or empty. isSameAs compares two entries field by
 * field.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;

public final class NavbarModel extends Model {
  protected static String itemName = "navbarItem";

  public static String tableName = "navbar";
  public static String[] columns = new String[] { "_id", "app", "active", "visible", "start", "stop", "sort", "type", "title", "icon", "link"};
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",  "INTEGER NOT NULL DEFAULT 0",  "INTEGER NOT NULL DEFAULT 0",  "TEXT NOT NULL DEFAULT ''",  "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0" };

  public int type;
  public long link;
  public String title;
  public long icon;

  public NavbarModel(long id, int type, long link, String title, long icon) {
    this.id = id;
    this.type = type;
    this.link = link;
    this.title = title;
    this.icon = icon;
  }

  public NavbarModel(ContentValues c) {
    readValues(c);
  }

  private void reset() {
    id = 0;
    type = 0;
    title = "";
    icon = 0;
    link = 0;
  }

  private void readValues(ContentValues c) {
    if(c.size() == columns.length) {
      id = c.getAsLong("_id");
      type = c.getAsInteger("type");
      title = c.getAsString("title");
      icon = c.getAsInteger("icon");
      link = c.getAsLong("link");
    }
    else {
      reset();
    }
  }
  public boolean isSameAs(NavbarModel navbar){
   // Compares id, type, title, icon and link. A null argument gives false, and the title on this
   // entry must not be null.
   return navbar != null && id == navbar.id && type == navbar.type && title.equals(navbar.title) && icon == navbar.icon && link == navbar.link;
  }
}
