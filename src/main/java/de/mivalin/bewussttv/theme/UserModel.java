/*
 * Holds one user row. reset runs first, so an incomplete row leaves id 0 and every text empty.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;

public class UserModel extends Model{
  protected static String itemName = "userItem";

  public static String tableName = "user";
  public static String[] columns = new String[] { "_id", "name", "author", "mail" };
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''" };

  public String name;
  public String author;
  public String mail;

  public UserModel(ContentValues c){
    reset();
    readValues(c);
  }

  private void reset(){
    id = 0;
    name = empty;
    author = empty;
    mail = empty;
  }

  private void readValues(ContentValues c){
    // A row counts as complete only when it has exactly one value per column, four in all.
    if(c.size() == columns.length) {
      id = c.getAsLong("_id");
      name = c.getAsString("name");
      author = c.getAsString("author");
      mail = c.getAsString("mail");
    }
  }

}
