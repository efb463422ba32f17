/*
 * Holds one row of the multiApp table and turns its comma-separated category and slide text into
 * lists through splitList. readValues accepts only a complete row and otherwise calls reset, so an
 * invalid model has empty lists rather than null ones. loadById can reload an existing instance in
 * place.
 */
package de.mivalin.bewussttv.theme;

import android.content.ContentValues;
import android.content.Context;

import de.mivalin.bewussttv.database.StreamDatabase;

import java.util.ArrayList;
import java.util.List;

public class MultiAppModel extends Model{
  protected static String itemName = "multiAppItem";

  public static String tableName = "multiApp";
  public static String[] columns = new String[] { "_id", "app", "active", "visible", "sort", "title", "icon", "theme", "category", "useSlide", "slide" };
  public static String[] columnTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0", "TEXT NOT NULL DEFAULT ''", "INTEGER NOT NULL DEFAULT 0", "INTEGER NOT NULL DEFAULT 0",  "TEXT NOT NULL DEFAULT ''",  "TEXT NOT NULL DEFAULT ''",  "TEXT NOT NULL DEFAULT ''" };

  public long appId;
  public String title;
  public long icon;
  public long theme;
  public List<String> category;
  public String useSlide;
  public List<String> slides;

  public boolean isValid;

  public MultiAppModel(){
    reset();
  }

  public MultiAppModel(ContentValues c){
    readValues(c);
  }

  private void readValues(ContentValues c){
    // The active, visible and sort columns are part of a complete row but are not read.
    if(c.size() == columns.length) {
      id = c.getAsLong("_id");
      appId = c.getAsLong("app");
      title = c.getAsString("title");
      icon = c.getAsLong("icon");
      theme = c.getAsLong("theme");
      // Example: "1, 2" becomes ["1", "2"], while an empty text becomes a list holding one empty
      // string.
      category = splitList(c.getAsString("category"));
      useSlide = c.getAsString("useSlide");
      slides = splitList(c.getAsString("slide"));
      isValid = true;
    }
    else {
      reset();
    }
  }

  public void reset(){
    id = 0;
    appId = 0;
    title = "";
    icon = 0;
    theme = 0;
    category = new ArrayList<String>();
    useSlide = "";
    slides = new ArrayList<String>();
    isValid = false;
  }

  public void loadById(Context context, long multiAppId){
    StreamDatabase database = new StreamDatabase(context);
    readValues(database.getRowById(tableName, columns, multiAppId));
  }

}
