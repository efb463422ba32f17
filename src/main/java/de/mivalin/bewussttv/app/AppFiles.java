/*
 * Maps app files to paths on disk, and deletes or downloads them. init stores the internal files
 * and cache folders and the public downloads folder, and all the other methods rely on it. Except
 * for downloads, a path is root/appId[/addon]/id-variant, with folders created on demand, so
 * lookups and the prefix-based deletes both depend on the "id-" naming. preloadFiles gets replaced
 * files from the database and fetches them through HttpRequest. The clear and delete methods
 * remove files by app, by id prefix or by a keep list taken from the database.
 */
package de.mivalin.bewussttv.app;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.download.HttpRequest;
import de.mivalin.bewussttv.sync.SyncProgressListener;
import de.mivalin.bewussttv.theme.FileModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFiles {

    private static File filesDir;
    private static File cacheDir;
    /**
     * Public downloads folder on external storage; type 3 files go into a subfolder named after
     * the app title.
     */
    private static File downloadDir;

    private static File getTypeDirectory(int type, long appId) {
        return getDirectory(type, appId, "");
    }

    /**
     * Type 2 picks the app's folder under files, type 3 the downloads folder without an app id,
     * and any other type the app's folder under cache. For example, type 1, app 5 and addon
     * "preview" give cache/5/preview. A missing folder is created along with its parents.
     */
    private static File getDirectory(int type, long appId, String addon) {
        File directory;
        switch (type) {
            case 2:
                directory = new File(filesDir, String.valueOf(appId));
                break;
            case 3:
                directory = downloadDir;
                break;
            default: //cache
                directory = new File(cacheDir, String.valueOf(appId));
                break;
        }

        if (!addon.isEmpty()) {
            directory = new File(directory, addon);
        }

        if (!directory.exists()) {
            directory.mkdirs();
        }

        return directory;
    }

    public static File getFile(long appId, long fileId, int type) {
        return getNamedFile(appId, fileId, type, "");
    }

    public static File getNamedFile(long appId, long fileId, int type, String variant) {
        FileModel file = new FileModel(appId, fileId);
        return getItemNamedFile(file, type, variant);
    }

    public static File getItemFile(FileModel file, int type) {
        return getItemNamedFile(file, type, "");
    }

    private static File getItemNamedFile(FileModel file, int type, String variant) {
        File parent = null;

        // The name is the id, a dash and the variant: id 12 gives "12-", and with variant "thumb"
        // it gives "12-thumb".
        String fileName = String.valueOf(file.id) +"-"+ variant;
        if (file.isValid) {
            switch (type) {
                case 3:
                    // Downloads use the file's own name, with a dot and the extension only when
                    // there is one.
                    fileName = file.name + (file.ext.isEmpty() ? "" : "."+ file.ext);
                    parent = getDirectory(type, file.appId, AppConfig.appData.title);
                    break;
                case 4:
                    parent = getDirectory(
                            variant.isEmpty() ? 2 : 1, file.appId, "preview");
                    break;
                case 5:
                    parent = getTypeDirectory(1, file.appId);
                    break;
            }
        }

        // An invalid model, or a type other than 3, 4 or 5, gives null.
        return parent != null ? new File(parent, fileName) : null;
    }

    /**
     * Deletes all app folders in the files directory and the content of the cache directory.
     */
    public static void clearStaleFiles() {
        // Only directories in the files root are removed, each together with its content; loose
        // files there stay.
        File[] directories = filesDir.listFiles();
        if (directories != null) {
            for (File directory : directories) {
                if (directory.isDirectory()) {
                    deleteRecursive(directory, true);
                }
            }
        }

        // The cache root is emptied but not removed.
        deleteRecursive(cacheDir, false);
    }

    /**
     * Removes every variant of one id in both roots, previews included, because all of them share
     * the "id-" prefix.
     */
    private static void clearAppFiles(long appId, long fileId) {
        deleteFilesWithPrefix(filesDir, appId, fileId);
        deleteFilesWithPrefix(cacheDir, appId, fileId);
    }

    /**
     * Matches names that start with the id and a dash, so id 1 matches "1-" and "1-thumb" but not
     * "12-".
     */
    private static class PrefixFilter implements FilenameFilter {
        private String prefix;

        PrefixFilter(long value) {
            prefix = String.valueOf(value) +"-";
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(prefix);
        }
    }

    public static void init(Context c) {
        // Uses the application context's folders, so any context gives the same paths.
        filesDir = c.getApplicationContext().getFilesDir();
        cacheDir = c.getApplicationContext().getCacheDir();
        downloadDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    }

    public static void preloadFiles(Context c, SyncProgressListener listener, boolean withOriginals) {
        StreamDatabase db = new StreamDatabase(c);
        // Only files that the database reports as replaced for the current app are fetched.
        List<FileModel> files = db.getReplacedFiles(AppConfig.appId);

        if (listener != null) {
            listener.onStart(files.size(), R.string.message_files_preload);
        }
        int i = 0;
        for (FileModel item : files) {
            ContentValues values = item.toValues();
            // Items with empty request values are skipped, but they still advance the progress.
            if (values.size() > 0) {
                File file = getItemFile(item, 4);
                // An existing preview is an old copy, so all files of that id in files and cache
                // are deleted before the new download.
                if (file.exists()) {
                    clearAppFiles(AppConfig.appId, item.id);
                }

                Log.d("AppFiles", "preload file "+ i +" from "+ files.size() +" to cache");
                new HttpRequest(c, AppConfig.getConnectionFile(), values, file).execute();

                // Originals go to the cache app folder and use the same request values.
                if (withOriginals) {
                    file = getItemFile(item, 5);
                    Log.d("AppFiles", "preload original file "+ i +" from "+ files.size() +" to cache");
                    new HttpRequest(c, AppConfig.getConnectionFile(), values, file).execute();
                }
            }

            if (listener != null) {
                // Progress counts processed items from 1 up to files.size().
                listener.onProgress(++i);
            }
        }
    }

    private static void deleteFilesWithPrefix(File folder, long appId, long fileId) {
        if (folder != null) {
            File appFolder = new File(folder, String.valueOf(appId));
            PrefixFilter filter = new PrefixFilter(fileId);
            // A missing app folder makes listFiles return null, and it is skipped.
            File[] list = appFolder.listFiles(filter);
            if (appFolder.exists() && list != null) {
                for (File f : list) {
                    f.delete();
                }
            }
            // Previews lie one level down, in the preview folder.
            list = new File(appFolder, "preview").listFiles(filter);
            if (list != null) {
                for (File f : list) {
                    f.delete();
                }
            }
        }
    }

    public static void deleteFromJson(JSONObject data) {
        // Reads file ids from delete.file and clears each one for the current app. A malformed
        // entry ends the loop at that point and is logged; ids already handled stay deleted.
        if (data.has("delete")) {
            try {
                JSONObject deletion = data.getJSONObject("delete");
                if (deletion.has("file")) {
                    JSONArray fileIds = deletion.getJSONArray("file");
                    for (int i = 0; i < fileIds.length(); i++) {
                        clearAppFiles(AppConfig.appId, fileIds.getLong(i));
                    }
                }
            } catch (JSONException e) {
                Log.e("AppFiles", "parse(delete)", e);
            }
        }
    }

    /**
     * Deletes files in the cache and files folders of an app. With the filter, files whose
     * names start with a name from the database are kept.
     *
     * @param context The context.
     * @param appId The app id.
     * @param files Whether the files folder is cleared.
     * @param cache Whether the cache folder is cleared.
     * @param useFilter Whether names from the database are kept.
     * @return Whether the deletion succeeded; false without app.
     */
    public static boolean clearFiles(Context context, long appId, boolean files, boolean cache, boolean useFilter) {
        boolean cleared = false;
        List<String> names = new ArrayList<String>();
        if (appId == 0) {
            Log.e("AppFiles", "cannot clear files without app");
        } else {
            // Database names are loaded only when filtering and when at least one folder is to be
            // cleared. Otherwise names stays empty, and deleteMatching then deletes the whole
            // folder.
            if (useFilter && (cache || files)) {
                StreamDatabase db = new StreamDatabase(context);
                names = db.getImageFileIds(appId);
            }

            boolean cacheCleared = true;

            if (cache) {
                cacheCleared = deleteMatching(getTypeDirectory(1, appId), names);
            }

            boolean filesCleared = true;

            if (files) {
                filesCleared = deleteMatching(getTypeDirectory(2, appId), names);
            }
            // Both flags start true, so a folder that was not asked for does not lower the result.
            cleared = cacheCleared && filesCleared;
        }

        return cleared;
    }

    /**
     * With a non-empty keep list, walks the folder and its subfolders and deletes each file whose
     * name does not start with a listed prefix and a dash. For example, prefix "12" keeps "12-"
     * and "12-thumb" but deletes "13-". Folders themselves stay. A null or empty list instead
     * deletes the folder and everything in it.
     */
    private static boolean deleteMatching(File folder, List<String> prefixes) {
        boolean deleted = true;
        if (prefixes != null && folder != null && prefixes.size() > 0) {
            File[] list = folder.listFiles();
            if (list != null) {
                for (File file : list) {
                    boolean stale = true;
                    if (!file.isDirectory()) {
                        String name = file.getName();
                        for (String prefix : prefixes) {
                            if (name.startsWith(prefix +"-")) {
                                stale = false;
                                break;
                            }
                        }
                        if (stale) {
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } else {
                        deleteMatching(file, prefixes);
                    }
                }
            }
            deleted = true;
        } else {
            deleted = deleteRecursive(folder, true);
        }

        return deleted;
    }

    /**
     * Children are deleted first, since a folder deletes only when empty. Each delete is evaluated
     * before "&& deleted", so one failure does not stop the remaining deletes.
     */
    private static boolean deleteRecursive(File source, boolean remove) {
        // A null source returns false; otherwise the result is true only if every delete
        // succeeded.
        boolean deleted = false;

        if (source != null) {
            deleted = true;
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        // Subfolders are emptied but not removed here; the child.delete call below
                        // then removes them.
                        deleted = deleteRecursive(child, false) && deleted;
                    }
                    deleted = child.delete() && deleted;
                }
            }

            // When remove is false, source is emptied but kept, as for the cache root.
            if (remove) {
                deleted = source.delete() && deleted;
            }
        }

        return deleted;
    }
}
