/*
 * Fetches one file in the background and passes it to a listener. The constructor builds a
 * FileModel from the id and calls execute() itself when the model is valid; otherwise it only logs
 * and the task never runs. On the worker thread, the local target file is downloaded through
 * HttpRequest unless it already exists. The result is then handed to the listener on the main
 * thread.
 */
package de.mivalin.bewussttv.download2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.app.AppFiles;
import de.mivalin.bewussttv.download.HttpRequest;
import de.mivalin.bewussttv.theme.FileModel;

import java.io.File;

public class FileLoaderTask extends AsyncTask<Void, Void, File> {

    private ConnectivityManager connectivityManager;
    private FileModel fileModel;
    private FileLoadListener listener;

    public FileLoaderTask(final Context context, final FileLoadListener listener, final long fileId) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;

        fileModel = new FileModel(context, fileId);
        if (fileModel.isValid) {
            execute();
        } else {
            Log.e("FileLoaderTask", "file not loadable (id=" + fileId + ")");
        }
    }

    /**
     * The target file is returned whether the download succeeded or not, so the listener may
     * receive a path that does not exist.
     */
    protected File loadFile(Void... params) {
        File targetFile = AppFiles.getItemFile(fileModel, 3);

        if (!targetFile.exists()) {
            String requestUrl = AppConfig.getConnectionFile();
            HttpRequest httpRequest = new HttpRequest(connectivityManager, requestUrl, fileModel.toValues(), targetFile);
            if (!httpRequest.execute()) {
                Log.w("FileLoaderTask", "file download failed: '" + requestUrl + "' - " + httpRequest.getStatusCode());
            }
        }
        return targetFile;
    }

    protected void deliverFile(File file) {
        // Called from onPostExecute, so the listener runs on the main thread; with a null listener
        // the result is simply dropped.
        if (null != listener) listener.onFileLoaded(fileModel, file);
    }

    @Override
    protected File doInBackground(Void... voids) {
        return loadFile(voids);
    }

    @Override
    protected void onPostExecute(File downloadedFile) {
        deliverFile(downloadedFile);
    }
}
