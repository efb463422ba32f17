/*
 * Stores the app's downloaded data (apps, themes, categories, contents, elements, slides, navbar
 * entries, galleries, files, users and actions) in SQLite, and keeps a separate FTS4 table of
 * content tags for full-text search. JSON enters through replaceFromJson and applyDeletes, which
 * write rows by table name and keep the search table in step with the content table; deleteAll and
 * clear remove data per app or per table. The read methods build WHERE clauses from AppConfig's
 * current app, its visible level, an optional time window and the multi-app selection, and bind
 * arguments in the same order as the placeholders. Most public methods open a connection, run
 * their statements and close it again before returning. The schema comes from each model's
 * tableName, columns and columnTypes arrays, built on create and partly rebuilt on the upgrade to
 * version 2.
 */
package de.mivalin.bewussttv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.app.AppFiles;
import de.mivalin.bewussttv.theme.AppItem;
import de.mivalin.bewussttv.theme.CategoryItem;
import de.mivalin.bewussttv.theme.ContentAssignItem;
import de.mivalin.bewussttv.theme.ContentItem;
import de.mivalin.bewussttv.theme.ElementItem;
import de.mivalin.bewussttv.theme.FileModel;
import de.mivalin.bewussttv.theme.GalleryElementModel;
import de.mivalin.bewussttv.theme.GalleryModel;
import de.mivalin.bewussttv.theme.HistoryModel;
import de.mivalin.bewussttv.theme.LinksModel;
import de.mivalin.bewussttv.theme.MediaPositionModel;
import de.mivalin.bewussttv.theme.MultiAppModel;
import de.mivalin.bewussttv.theme.ActionModel;
import de.mivalin.bewussttv.theme.NavbarModel;
import de.mivalin.bewussttv.theme.SlideModel;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.theme.UserModel;
import de.mivalin.bewussttv.ui.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class StreamDatabase extends SQLiteOpenHelper {
    /**
     * Schema version handed to the helper; raising it makes the helper call onUpgrade, which acts
     * only when the new version equals 2, so any higher number needs its own branch there.
     */
    private static final int version = 2;

    private static final String tag = "Database";

    /**
     * Name of the FTS4 table holding _id and tags; it is created, filled, pruned, rebuilt and
     * queried under this one name.
     */
    private static final String tblSearchTags = "searchTags";

    /**
     * Deletes one app's rows from a table and returns the count. The app table is keyed by its own
     * _id and every other table by an app column, so app 7 on the content table runs a delete with
     * app = ? and 7 bound.
     */
    private int deleteByApp(final SQLiteDatabase db, final String tbl, long app) {
        String field = tbl.equals("app") ? "_id" : "app";
        String where = field + " = ?";
        String[] whereArgs = new String[]{String.valueOf(app)};
        // The user and media position tables get a null where clause, so all of their rows are
        // removed whatever app is passed.
        if (tbl.equals(UserModel.tableName) || tbl.equals(MediaPositionModel.tableName)) {
            where = null;
            whereArgs = null;
        }

        int ret = db.delete(tbl, where, whereArgs);

        Log.d(tag,
                "deleteByApp(" + tbl + ": " + app + ") = " + ret);

        return ret;
    }

    /**
     * Deletes each id in the JSON array with its own statement and returns the summed row count.
     * An empty array returns 0.
     */
    private int deleteIds(
            final SQLiteDatabase db,
            final String tbl, final JSONArray ids) {
        int ret = 0;
        final int num = ids.length();
        for (int i = 0; i < num; i++) {
            // A bad array entry or a failing delete is logged and skipped, so the remaining ids
            // are still processed.
            try {
                String where = "_id = ?";
                // getString also accepts numbers and returns them as text, so 12 becomes "12",
                // which the _id comparison accepts.
                String[] whereArgs = new String[]{ids.getString(i)};
                ret += db.delete(tbl, where, whereArgs);
            } catch (JSONException e) {
                Log.e(tag, "delete() - JSONException: " + e.getMessage());
            } catch (SQLException e) {
                Log.e(tag, "delete() - SQLException: " + e.getMessage());
            }
        }

        return ret;
    }

    /**
     * Writes one row and returns its row id, or 0 when an exception was caught and logged.
     */
    private long insertOrReplace(final SQLiteDatabase db,
                                 final String tbl, final ContentValues cv) {
        long ret = 0;
        try {
            // A positive _id selects replaceOrThrow, which overwrites any row with the same key.
            // An _id of 0 or below, or no _id at all, leads to an insert where SQLite assigns the
            // key. For example, _id 5 replaces row 5, while _id 0 is removed before the insert.
            boolean replace = cv.containsKey("_id") && (cv.getAsLong("_id") > 0);
            if (replace) {
                ret = db.replaceOrThrow(tbl, null, cv);
            } else {
                if (cv.containsKey("_id")) {
                    cv.remove("_id");
                }
                ret = db.insertOrThrow(tbl, null, cv);
            }
        } catch (SQLiteConstraintException e) {
            Log.e(tag,
                    "SQLiteConstraintException:" + e.getMessage());
        } catch (SQLiteException e) {
            Log.e(tag,
                    "SQLiteException:" + e.getMessage());
        } catch (Exception e) {
            Log.e(tag,
                    "Exception:" + e.getMessage());
        }

        return ret;
    }

    /**
     * Each table is created with CREATE TABLE IF NOT EXISTS, so on a database that already has
     * some tables only the missing ones are added and existing rows and columns stay as they are.
     */
    private void createTables(final SQLiteDatabase db, boolean v2) {
        createTable(db,
                AppItem.tableName, AppItem.columns, AppItem.columnTypes);
        createTable(db,
                CategoryItem.tableName, CategoryItem.columns, CategoryItem.columnTypes);
        createTable(db,
                ContentAssignItem.tableName, ContentAssignItem.columns, ContentAssignItem.columnTypes);
        createTable(db,
                ContentItem.tableName, ContentItem.columns, ContentItem.columnTypes);
        createTable(db,
                ElementItem.tableName, ElementItem.columns, ElementItem.columnTypes);
        createTable(db,
                FileModel.tableName, FileModel.columns, FileModel.columnTypes);
        createTable(db,
                GalleryElementModel.tableName, GalleryElementModel.columns, GalleryElementModel.columnTypes);
        createTable(db,
                GalleryModel.tableName, GalleryModel.columns, GalleryModel.columnTypes);
        createTable(db,
                HistoryModel.tableName, HistoryModel.columns, HistoryModel.columnTypes);
        createTable(db,
                LinksModel.tableName, LinksModel.columns, LinksModel.columnTypes);
        createTable(db,
                MediaPositionModel.tableName, MediaPositionModel.columns, MediaPositionModel.columnTypes);
        createTable(db,
                MultiAppModel.tableName, MultiAppModel.columns, MultiAppModel.columnTypes);
        createTable(db,
                NavbarModel.tableName, NavbarModel.columns, NavbarModel.columnTypes);
        createTable(db,
                SlideModel.tableName, SlideModel.columns, SlideModel.columnTypes);
        createTable(db,
                ThemeItem.tableName, ThemeItem.columns, ThemeItem.columnTypes);
        createTable(db,
                UserModel.tableName, UserModel.columns, UserModel.columnTypes);

        // onCreate and the move to version 2 pass true.
        if (v2) {
            createTable(db,
                    ActionModel.tableName, ActionModel.columns, ActionModel.columnTypes);
        }
    }

    /**
     * Drops the FTS table; the upgrade uses this before createSearchTags rebuilds the table empty.
     */
    private boolean dropSearchTags(final SQLiteDatabase db) {
        return execSafely(db,
                "DROP TABLE IF EXISTS " + tblSearchTags);
    }

    /**
     * Runs one statement and turns a SQLException into a logged false, so callers can carry on
     * with their next statement; no other exception types are caught here.
     */
    private boolean execSafely(final SQLiteDatabase db,
                               final String sql) {
        boolean success = true;
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e(tag, "SQLException: " + e.getMessage());
            success = false;
        }

        return success;
    }

    /**
     * Pairs cols[c] with types[c], so types needs at least as many entries as cols. For columns
     * _id and tags with types INTEGER PRIMARY KEY and TEXT, the result is CREATE TABLE IF NOT
     * EXISTS name (_id INTEGER PRIMARY KEY, tags TEXT). Returns false if the statement fails.
     */
    private boolean createTable(final SQLiteDatabase db,
                                final String tbl,
                                final String[] cols,
                                final String[] types) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tbl + " (");
        // sep starts empty so the first column gets no leading comma.
        String sep = "";
        for (int c = 0; c < cols.length; c++) {
            sb.append(sep);
            sb.append(cols[c]);
            sb.append(" ");
            sb.append(types[c]);
            sep = ", ";
        }
        sb.append(")");

        return execSafely(db, sb.toString());
    }

    /**
     * Creates the FTS4 virtual table whose tags column is searched with MATCH in searchContents.
     */
    private boolean createSearchTags(final SQLiteDatabase db) {
        final String fields = "_id, tags";
        return execSafely(db,
                "CREATE VIRTUAL TABLE IF NOT EXISTS " + tblSearchTags + " USING fts4(" + fields + ")");
    }

    /**
     * IF EXISTS makes a missing table a no-op rather than an error.
     */
    private boolean dropTable(final SQLiteDatabase db, final String table) {
        return execSafely(db,
                "DROP TABLE IF EXISTS " + table);
    }

    /**
     * Inserting the word rebuild into the hidden column named after the FTS table is the FTS4
     * command that discards the full-text index and rebuilds it from the stored rows.
     */
    private boolean rebuildSearchTags(final SQLiteDatabase db) {
        return execSafely(db,
                "INSERT INTO " + tblSearchTags + "(" + tblSearchTags + ") VALUES('rebuild')");
    }

    /**
     * Removes all rows but keeps the table and its schema.
     */
    private boolean clearTable(final SQLiteDatabase db, final String tbl) {
        String sql = "DELETE FROM " + tbl;
        return execSafely(db, sql);
    }

    /**
     * Epoch seconds as text. The start and stop columns are compared against it, so they have to
     * hold the same unit.
     */
    private String currentTime() {
        return String.valueOf(AppUtils.getTimestamp());
    }


    //
    // public methods
    //
    public long insert(
            final String table,
            final ContentValues cv) {
        // Each call opens the writable database for this single write and closes it afterwards.
        final SQLiteDatabase db = getWritableDatabase();

        // The result is the new row id, or 0 when insertOrReplace caught and logged a failure.
        long ret = insertOrReplace(
                db, table, cv);

        db.close();

        return ret;
    }

    /**
     * Shortcut to getRow keyed on the _id column.
     */
    public ContentValues getRowById(
            final String table,
            final String[] columns,
            long id) {
        return getRow(table, columns, "_id", id);
    }

    /**
     * Returns only the first row whose idColumn equals id, limited to the given columns. When no
     * row matches, the result is an empty ContentValues, not null. A column holding SQL NULL is
     * copied in as a key with a null value.
     */
    public ContentValues getRow(
            final String table,
            final String[] columns,
            final String idColumn, long id) {
        ContentValues cv = new ContentValues();
        final SQLiteDatabase db = getReadableDatabase();

        // idColumn goes straight into the SQL text, while id is bound as an argument.
        final String selection = idColumn + " = ?";
        final String[] selectionArgs = new String[]{String.valueOf(id)};

        Cursor cursor = db.query(table, columns,
                selection, selectionArgs, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
            }
            cursor.close();
        }

        db.close();

        return cv;
    }

    /**
     * Lists the current app's active categories for the current visible level, ordered by the sort
     * column. selection and selectionArgs grow side by side, so every clause must add its
     * arguments in the same order as its question marks.
     */
    public List<CategoryItem> getCategories() {
        List<String> selectionArgs = new ArrayList<>();
        List<CategoryItem> list = new ArrayList<>();
        ContentValues cv = new ContentValues();
        AppItem ap = AppConfig.appData;

        final SQLiteDatabase db = getReadableDatabase();

        final String currDate = currentTime();

        // Rows count as visible once their visible value is not above the app's visible level.
        // Unless showEmptyCat is set, categories without any content_assign row are left out.
        String selection = "active = ? AND visible <= ? AND app =  ?" +
                (ap.showEmptyCat ? "" : " AND _id IN (SELECT category FROM content_assign)");
        selectionArgs.add("1");
        selectionArgs.add(String.valueOf(AppConfig.getVisibleLevel()));
        selectionArgs.add(String.valueOf(ap.id));
        // Option T adds a time window in which 0 in start or stop means no bound. For example,
        // with start 0 and stop 1000, a time of 900 shows the row, while a time of 1000 hides it
        // because stop must be strictly later.
        if (AppConfig.appData.hasOptionT()) {
            final String constraint =
                    currDate;

            selection = selection.concat(" AND (start = 0 OR start <= ?) AND (stop = 0 OR stop > ?)");

            selectionArgs.add(constraint);
            selectionArgs.add(constraint);
        }

        StringBuilder where = new StringBuilder(selection);

        // With a multi app selected only its categories are listed, and with none selected no row
        // matches at all.
        if (AppConfig.appState.isValid) {
            // Each selected id gets its own placeholder, so ids 3 and 8 add " AND _id IN (?, ?)"
            // together with two arguments.
            final boolean categoryFiltered = AppConfig.appState.category.size() > 0;
            if (categoryFiltered) {
                where.append(" AND _id IN (");
                String sep = "";
                for (String id : AppConfig.appState.category) {
                    where.append(sep);
                    where.append("?");
                    selectionArgs.add(id);
                    sep = ", ";
                }
                where.append(")");
            } else {
                // no category is selected -> hide list entirely
                where.append(" AND FALSE");
            }
        } else {
            // The auto category is added only when no multi-app selection is valid, auto
            // categories are enabled, and their visible value is within the current level.
            if (ap.useAutoCat &&
                    ap.autoCatVisible <= AppConfig.getVisibleLevel()) {
                // The auto category comes first, built from null, ahead of all database rows.
                list.add(new CategoryItem(null));
            }
        }

        // The argument list becomes an array only here, after every conditional clause has added
        // its values.
        Cursor cursor = db.query(CategoryItem.tableName, CategoryItem.columns,
                where.toString(), selectionArgs.toArray(new String[0]), null, null, "sort", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // One ContentValues object is reused for all rows; clearing it first stops
                        // a column of one row from showing up in the next.
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new CategoryItem(cv));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Returns the active elements of one content item, ordered by sort; no visible level or time
     * window applies.
     */
    public List<ElementItem> getElementsByContent(long contentId) {
        List<ElementItem> list = new ArrayList<>();

        final String selection = "active = ? AND content = ?";
        String[] selectionArgs = new String[]{"1", String.valueOf(contentId)};

        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                ElementItem.tableName, ElementItem.columns,
                selection, selectionArgs, null, null, "sort", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues();
                    do {
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new ElementItem(cv));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Returns content items from the app's history, newest stamp first. A positive limit such as 5
     * adds " LIMIT 5"; 0 or below leaves the clause out and returns every entry. Each item is
     * built from the context and the content id, not from the row's columns.
     */
    public List<ContentItem> getHistory(
            final Context context,
            long app, int limit) {
        List<ContentItem> list = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT content FROM history WHERE app = ? ORDER BY stamp DESC" +
                (limit > 0 ? " LIMIT " + String.valueOf(limit) : "");

        String selectionArgs[] = new String[]{String.valueOf(app)};

        Cursor cursor = db.rawQuery(query, selectionArgs);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(new ContentItem(context, cursor.getLong(0)));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: ", e);
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Lists the contents of one category with the same active, visible level and optional time
     * rules as the category list.
     */
    public List<ContentItem> getContentsByCategory(final CategoryItem cat) {
        List<ContentItem> list = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();

        final String currDate = currentTime();

        String widget = "active = ? AND visible <= ?";
        selectionArgs.add("1");
        selectionArgs.add(String.valueOf(AppConfig.getVisibleLevel()));
        String limit = null;

        // Id 0 marks the auto category: contents of the current app flagged autoCat. A non-zero
        // start value on it becomes the row limit, so start 20 returns at most 20 rows.
        if (cat.id == 0) {
            widget += " AND app = ? AND autoCat = ?";
            selectionArgs.add(String.valueOf(AppConfig.appData.id));
            selectionArgs.add("1");

            if (cat.start != 0) {
                limit = String.valueOf(cat.start);
            }
        } else {
            // Regular categories reach their contents through content_assign rows that link a
            // category id to a content id.
            widget += " AND _id IN (SELECT a.content FROM content_assign a WHERE a.category = ?)";
            selectionArgs.add(String.valueOf(cat.id));
        }

        if (AppConfig.appData.hasOptionT()) {
            final String constraint =
                    currDate;

            widget += " AND (start = 0 OR start <= ?) AND (stop = 0 OR stop > ?)";
            selectionArgs.add(constraint);
            selectionArgs.add(constraint);
        }

        // sorting chooses column and direction: 1 gives teaserTitle ASC, 2 teaserTitle DESC, 3
        // ownCreated ASC and 4 ownCreated DESC. A value of 0 gives teaserTitle DESC, since only
        // odd values sort ascending.
        String order = cat.sorting > 2 ? "ownCreated" : "teaserTitle";
        order += (cat.sorting % 2 == 1) ? " ASC" : " DESC";

        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                ContentItem.tableName, ContentItem.columns,
                widget, selectionArgs.toArray(new String[0]), null, null, order, limit);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues();
                    do {
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new ContentItem(cv));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Turns the search terms into one FTS MATCH expression over the tags column and returns the
     * matching contents, newest ownCreated first. Single and double quotes are stripped from each
     * term. For example, the terms rain, OR and sun give "tags:rain OR  tags:sun"; the doubled
     * space does no harm.
     */
    public List<ContentItem> searchContents(String[] terms) {
        List<ContentItem> list = new ArrayList<>();
        String selectionArgs = "";
        for (String term : terms) {
            term = term.trim()
                    .replace("'", "")
                    .replace("\"", "");

            // Only the exact upper-case words OR, AND and NOT count as operators; a lower-case
            // "or" is searched as an ordinary term.
            final boolean op = term.equals("OR") || term.equals("AND") || term.equals("NOT");
            if (op) {
                selectionArgs += " " + term + " ";
            } else {
                // Any other term gets the tags: prefix and is separated from the previous text by
                // a space.
                selectionArgs = (selectionArgs + (selectionArgs.isEmpty() ? "" : " ")) +
                        "tags:" + term;
            }
        }

        final SQLiteDatabase db = getReadableDatabase();

        // The whole expression is bound as a single MATCH argument, so search text never becomes
        // part of the SQL string.
        final String query =
                "SELECT * FROM content WHERE _id IN " +
                        "(SELECT _id FROM " + tblSearchTags +
                        " WHERE " + tblSearchTags + " MATCH ?)";

        // The outer catch handles failures raised by rawQuery, and its finally closes the database
        // on every path.
        try {
            final Cursor cursor = db.rawQuery(
                    query + " ORDER BY ownCreated DESC", new String[]{selectionArgs});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final ContentValues cv = new ContentValues();
                        do {
                            cv.clear();
                            DatabaseUtils.cursorRowToContentValues(cursor, cv);
                            list.add(new ContentItem(cv));
                        } while (cursor.moveToNext());
                    }
                } catch (SQLException e) {
                    Log.e(tag, "SQLException: " + e.getMessage());
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLException e) {
            Log.e(tag, "SQLException: ", e);
        } finally {
            db.close();
        }

        return list;
    }

    /**
     * Stores a sync state on the app row through updateById, which opens its own connection; app
     * ids of 0 or below are ignored.
     */
    public void setSync(long app, int state) {
        if (app > 0) {
            ContentValues cv = new ContentValues();
            cv.put("_id", app);
            cv.put("sync", state);

            updateById("app", cv);
        }
    }

    /**
     * Deletes stored data for one app, or every row of each listed table when app is 0 or below.
     * The search table and the action table are not in the list and keep their rows.
     */
    public void deleteAll(long app, boolean splitMode) {
        final SQLiteDatabase db = getWritableDatabase();

        final String[] tbls = {
                AppItem.tableName, CategoryItem.tableName,
                ContentItem.tableName, ContentAssignItem.tableName, ElementItem.tableName,
                FileModel.tableName,
                GalleryElementModel.tableName, GalleryModel.tableName,
                HistoryModel.tableName,
                LinksModel.tableName,
                MediaPositionModel.tableName, MultiAppModel.tableName,
                NavbarModel.tableName,
                SlideModel.tableName, ThemeItem.tableName,
                UserModel.tableName
        };
        for (final String table : tbls) {
            // In split mode the app, theme, file and multi-app tables are skipped, so only per-app
            // content is removed.
            if (splitMode && (
                    table.equals(AppItem.tableName) ||
                            table.equals(ThemeItem.tableName) ||
                            table.equals(FileModel.tableName) ||
                            table.equals(MultiAppModel.tableName)
            )) {
                continue;
            }

            if (app > 0) {
                deleteByApp(
                        db, table, app);
            } else {
                clearTable(db, table);
            }
        }

        db.close();
    }

    /**
     * Processes a delete object whose keys are table names and whose values are arrays of _id
     * values; for example, {"content": [4, 9]} removes content rows 4 and 9. A JSONException stops
     * the remaining tables.
     */
    public void applyDeletes(JSONObject data) {
        if (data.has("delete")) {
            final SQLiteDatabase db = getWritableDatabase();

            try {
                JSONObject obj = data.getJSONObject("delete");

                Iterator<String> i = obj.keys();
                while (i.hasNext()) {
                    final String table = i.next();

                    deleteIds(
                            db, table, obj.getJSONArray(table));

                    // Only deletes from the content table are mirrored into the search table,
                    // followed by an index rebuild.
                    if (table.equals(ContentItem.tableName)) {
                        deleteIds(
                                db, tblSearchTags, obj.getJSONArray(table));

                        rebuildSearchTags(db);
                    }
                }
            } catch (JSONException e) {
                Log.e(tag, "delete() - JSONException: " + e.getMessage());
            }
        }
    }

    /**
     * Empties one table on its own connection; false means the DELETE statement failed.
     */
    public boolean clear(String tbl) {
        final SQLiteDatabase db = getWritableDatabase();

        boolean ret = clearTable(db, tbl);

        db.close();

        return ret;
    }

    /**
     * Writes the array under json[tbl] into table tbl, one object per row, inside a single
     * transaction. If json has no key tbl, the method returns false without opening the database.
     */
    public boolean replaceFromJson(String tbl, JSONObject json) {
        int rows = 0;

        if (json.has(tbl)) {
            final boolean searchable = tbl.equals(ContentItem.tableName);
            final SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            try {
                final JSONArray items = json.getJSONArray(tbl);
                final int size = items.length();
                // rows takes the array length before anything is written, so the result reports
                // entries received rather than rows stored.
                rows = size;

                ContentValues cv = new ContentValues();

                for (int i = 0; i < size; i++) {
                    cv.clear();

                    final JSONObject item = items.getJSONObject(i);
                    final Iterator<String> iter = item.keys();
                    while (iter.hasNext()) {
                        final String key = iter.next();
                        final Object obj = item.get(key);
                        // The JSON key id is stored as _id, the key column that insertOrReplace
                        // and the queries use.
                        final String field = key.equals("id") ? "_id" : key;
                        // Android's JSON parser yields Integer for whole numbers within int range,
                        // Long for larger ones and Double for decimals, so one column can arrive
                        // with different types across items. Nested objects, arrays and JSON null
                        // fall to the default branch and are left out of the row.
                        switch (obj.getClass().getSimpleName()) {
                            case "Boolean":
                                cv.put(field, item.getBoolean(key));
                                break;
                            case "Double":
                                cv.put(field, item.getDouble(key));
                                break;
                            case "Integer":
                                cv.put(field, item.getInt(key));
                                break;
                            case "Long":
                                cv.put(field, item.getLong(key));
                                break;
                            case "String":
                                cv.put(field, item.getString(key));
                                break;
                            default:
                                Log.e(tag,
                                        "replace(" + tbl + ", json) - invalid class in key '" +
                                                key + "'detected: " + obj.getClass().getSimpleName());
                                break;
                        }
                    }

                    // insert or replace value into table
                    insertOrReplace(
                            db, tbl, cv);

                    if (searchable) {
                        // also insert or replace item into search table
                        ContentValues searchValues = new ContentValues();
                        // The search row reuses the content's _id, so searchContents can map a
                        // match back to its content row.
                        searchValues.put("_id", cv.getAsLong("_id"));
                        searchValues.put("tags", cv.getAsString("tags"));
                        insertOrReplace(
                                db, tblSearchTags, searchValues);
                    }
                }

                // The index is rebuilt once after all rows rather than once per row.
                if ((rows > 0) && searchable) {
                    rebuildSearchTags(db);
                }

                // This line is reached only when no JSONException was thrown. Without it,
                // endTransaction rolls back every row written in this call, search rows included.
                db.setTransactionSuccessful();
            } catch (JSONException e) {
                Log.e(tag, "JSONException: ", e);
            }

            db.endTransaction();
            db.close();
        }

        return rows > 0;
    }

    /**
     * Lists the current app's active slides for the current visible level, ordered by sort. It
     * uses the same time window and multi-app rules as the category list, but adds no auto entry.
     */
    public List<SlideModel> getSlides() {
        String selection = "active = ? AND visible <= ? AND app =  ?";
        List<String> selectionArgs = new ArrayList<>();
        List<SlideModel> list = new ArrayList<>();

        final String currDate =
                currentTime();

        selectionArgs.add("1");
        selectionArgs.add(String.valueOf(AppConfig.getVisibleLevel()));
        selectionArgs.add(String.valueOf(AppConfig.appData.id));

        if (AppConfig.appData.hasOptionT()) {
            String constraint =
                    currDate;

            selection += " AND (start = 0 OR start <= ?) AND (stop = 0 OR stop > ?)";

            selectionArgs.add(constraint);
            selectionArgs.add(constraint);
        }

        StringBuilder where = new StringBuilder(selection);

        // With a multi app selected only its slides are kept, and an empty set matches no rows.
        if (AppConfig.appState.isValid) {
            final boolean slideFiltered = AppConfig.appState.slides.size() > 0;
            if (slideFiltered) {
                where.append(" AND _id IN (");
                String sep = "";
                // Each selected slide id adds one placeholder and one argument, which keeps both
                // lists aligned.
                for (String id : AppConfig.appState.slides) {
                    where.append(sep);
                    where.append("?");
                    selectionArgs.add(id);
                    sep = ", ";
                }
                where.append(")");
            } else {
                // no entry is selected -> hide list entirely
                where.append(" AND FALSE");
            }
        }

        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                SlideModel.tableName, SlideModel.columns,
                where.toString(), selectionArgs.toArray(new String[0]), null, null, "sort", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues();
                    do {
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new SlideModel(cv));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Returns the active elements of one gallery, ordered by sort, with no visible level or time
     * filter.
     */
    public List<GalleryElementModel> getGalleryElements(long galleryId) {
        List<GalleryElementModel> list = new ArrayList<>();

        final String selection = "active = ? AND gallery = ?";
        String[] selectionArgs = new String[]{"1", String.valueOf(galleryId)};

        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                GalleryElementModel.tableName, GalleryElementModel.columns,
                selection, selectionArgs, null, null, "sort", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues();
                    do {
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new GalleryElementModel(cv));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Updates the row whose _id matches cv's _id with the remaining values and returns whether any
     * row changed. For example, {_id 3, sync 1} sets sync to 1 on row 3.
     */
    public boolean updateById(
            final String tbl, ContentValues cv) {
        final String id = cv.getAsString("_id");

        // The _id key is removed from the caller's ContentValues, so the update does not rewrite
        // the key and the caller no longer sees it.
        cv.remove("_id");

        final String[] whereArgs = new String[]{id};

        final SQLiteDatabase db = getWritableDatabase();

        int rows = db.update(
                tbl, cv,
                "_id = ?",
                whereArgs);

        db.close();

        return rows > 0;
    }

    /**
     * Lists the current app's active navbar entries for the current visible level and optional
     * time window, ordered by sort; the multi-app selection does not filter these.
     */
    public List<NavbarModel> getVisibleLinks() {
        List<NavbarModel> list = new ArrayList<>();

        final String currDate =
                currentTime();

        String where = "active = ? AND visible <= ? AND app =  ?";
        List<String> selectionArgs = new ArrayList<>();

        selectionArgs.add("1");
        selectionArgs.add(String.valueOf(AppConfig.getVisibleLevel()));
        selectionArgs.add(String.valueOf(AppConfig.appData.id));

        if (AppConfig.appData.hasOptionT()) {
            String constraint =
                    currDate;

            where += " AND (start = 0 OR start <= ?) AND (stop = 0 OR stop > ?)";

            selectionArgs.add(constraint);
            selectionArgs.add(constraint);
        }

        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                NavbarModel.tableName, NavbarModel.columns,
                where, selectionArgs.toArray(new String[0]), null, null, "sort", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues();
                    do {
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new NavbarModel(cv));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * UNION drops duplicate ids. With a positive app id the five placeholders need exactly five
     * arguments.
     */
    public List<String> getImageFileIds(long app) {
        String query;
        List<String> selectionArgs = new ArrayList<>();
        List<String> list = new ArrayList<>();

        if (app > 0) {
            query =
                    "SELECT icon FROM app WHERE _id = ?" +
                            " UNION SELECT logo FROM theme WHERE app = ?" +
                            " UNION SELECT background FROM theme WHERE app = ?" +
                            " UNION SELECT backgroundLand FROM theme WHERE app = ?" +
                            " UNION SELECT icon FROM multiApp WHERE app = ? ";
            selectionArgs.add(String.valueOf(app));
            selectionArgs.add(String.valueOf(app));
            selectionArgs.add(String.valueOf(app));
            selectionArgs.add(String.valueOf(app));
            selectionArgs.add(String.valueOf(app));
        } else {
            // no placeholders here, so no arguments are bound
            query =
                    "SELECT icon FROM app" +
                            " UNION SELECT logo FROM theme" +
                            " UNION SELECT background FROM theme" +
                            " UNION SELECT backgroundLand FROM theme" +
                            " UNION SELECT icon FROM multiApp ";
        }

        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(query, selectionArgs.toArray(new String[0]));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // A NULL in any of the unioned columns comes back as one null entry in the
                        // list.
                        list.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: ", e);
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Returns the sync value stored on the app row, or 0 when app is 0 or below or no app row
     * exists.
     */
    public int getSyncState(long app) {
        int ret = 0;

        if (app > 0) {
            final ContentValues cv = getRowById("app", new String[]{
                    "sync",
            }, app);
            if (cv.containsKey("sync")) {
                ret = cv.getAsInteger("sync");
            }
        }

        return ret;
    }

    /**
     * Returns every row of the user table, with no filter or ORDER BY.
     */
    public List<UserModel> getUsers() {
        List<UserModel> list = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                UserModel.tableName, UserModel.columns,
                null, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues();
                    do {
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new UserModel(cv));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Returns every action row ordered by stamp, oldest first. The table exists because onCreate
     * and the version 2 upgrade both pass true to createTables.
     */
    public List<ActionModel> getLogEntries() {
        List<ActionModel> list = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(ActionModel.tableName, ActionModel.columns,
                null, null, null, null, "stamp", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues();
                    do {
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new ActionModel(cv));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Returns the app's file rows flagged replaced = 1, then sets replaced to 0 on every file row,
     * so a later call returns only files flagged again in the meantime.
     */
    public List<FileModel> getReplacedFiles(long app) {
        List<FileModel> list = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();

        String rawQuery = "SELECT * FROM file WHERE app = ? AND replaced = 1";
        String[] selectionArgs = {String.valueOf(app)};
        Cursor cursor = db.rawQuery(rawQuery, selectionArgs);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues();
                    do {
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new FileModel(cv));
                    } while (cursor.moveToNext());
                }

                // The reset runs only after the flagged rows have been read, inside the same try,
                // so a failing read skips it.
                rawQuery = "UPDATE file SET replaced = 0";
                db.execSQL(rawQuery);
            } catch (SQLException e) {
                Log.e(tag, "SQLException: ", e);
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * Lists the current app's active multi-app tiles for the current visible level, ordered by
     * sort; no time window is applied.
     */
    public List<MultiAppModel> getTiles() {
        List<MultiAppModel> list = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();

        final String where = "active = ? AND app =  ? AND visible <= ?";
        final String[] selectionArgs = {
                "1",
                String.valueOf(AppConfig.appData.id),
                String.valueOf(AppConfig.getVisibleLevel())
        };
        final Cursor cursor = db.query(
                MultiAppModel.tableName, MultiAppModel.columns, where, selectionArgs, null, null, "sort", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final ContentValues cv = new ContentValues();
                    do {
                        cv.clear();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        list.add(new MultiAppModel(cv));
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(tag, "SQLException: ", e);
            } finally {
                cursor.close();
            }
        }

        db.close();

        return list;
    }

    /**
     * The name passed to the helper is an absolute path, so the database file StreamApp is placed
     * in the app's files directory rather than the default databases directory. The null cursor
     * factory selects the default cursors.
     */
    public StreamDatabase(Context context) {
        super(
                context,
                context.getApplicationContext().getFilesDir() +
                        File.separator +
                        "StreamApp",
                null,
                version
        );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database gets every model table, including the action table, plus the search
        // table.
        createTables(db, true);
        createSearchTags(db);
    }

    /**
     * Handles only the move to version 2. The listed tables and the search table are dropped and
     * rebuilt empty. Tables outside the list, such as those of FileModel, HistoryModel, UserModel,
     * MultiAppModel, ElementItem and the gallery models, keep their rows because createTables only
     * adds missing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("onUpgrade", "old version = "+oldVersion+", new version = "+newVersion);

        if (newVersion == 2) {
            final String[] tbls =
                    {
                            AppItem.tableName,
                            ThemeItem.tableName,
                            CategoryItem.tableName,
                            ContentItem.tableName,
                            ContentAssignItem.tableName,
                            LinksModel.tableName,
                            "links_assign",
                            SlideModel.tableName,
                            NavbarModel.tableName,
                            "sync",
                            MediaPositionModel.tableName
                    };

            // dropTable ignores tables that do not exist, so names missing from the old schema do
            // no harm.
            for (String tbl : tbls) {
                dropTable(db, tbl);
            }

            dropSearchTags(db);

            createTables(db, true);
            createSearchTags(db);

            // The static sync state is set to 0 and AppFiles.clearStaleFiles is called once the
            // schema is rebuilt.
            AppConfig.syncState = 0;
            AppFiles.clearStaleFiles();
        }
    }
}
