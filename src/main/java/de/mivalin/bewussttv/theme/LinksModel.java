/*
 * Loads one row of the links table by id and exposes its fields to the link dispatch in Model,
 * which uses type to choose an action and the other fields as its arguments. toString prints the
 * type and every other kept field inside braces.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;

import de.mivalin.bewussttv.database.StreamDatabase;

public class LinksModel extends Model{
  protected static String itemName = "linksItem";

  public static String tableName = "links";
  public static String[] columns = new String[] { "_id", "app", "type", "title", "content", "dialog", "web", "account", "email", "subject" };
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''", "TEXT NOT NULL DEFAULT ''" };

  public int type;
  public String title;
  public String dialog;
  public long content;
  public String web;
  public String account;
  public String email;
  public String subject;

  /**
   * There is no valid flag. If the row is incomplete, readValues sets nothing, so id, type and
   * content stay 0 and every string stays null.
   */
  public LinksModel(Context context, long id){
    StreamDatabase database = new StreamDatabase(context);
    readValues(database.getRowById(tableName, columns, id));
  }

  private void readValues(ContentValues c){
    // The app column is part of a complete row but has no field here.
    if(c.size() == columns.length) {
      id = c.getAsLong("_id");
      type = c.getAsInteger("type");
      title = c.getAsString("title");
      content = c.getAsLong("content");
      dialog = c.getAsString("dialog");
      web = c.getAsString("web");
      account = c.getAsString("account");
      email = c.getAsString("email");
      subject = c.getAsString("subject");
    }
  }

  @Override
  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append("linkItem");
    sb.append(" {type: " + type);
    sb.append(", " + "title: " + title);
    sb.append(", " + "dialog: " + dialog);
    sb.append(", " + "content: " + content);
    sb.append(", " + "web: " + web);
    sb.append(", " + "account: " + account);
    sb.append(", " + "email: " + email);
    sb.append(", " + "subject: " + subject);
    sb.append("}");
    return sb.toString();
  }

}
