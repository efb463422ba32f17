/*
 * Catches uncaught exceptions, builds a text report of the exception, its stack trace and its
 * direct cause, and posts it with the app values to the URL from
 * AppConfig.getConnectionContainer(). After the post, and a toast on success, it hands the crash
 * to the handler that was the default when it was constructed.
 */
package de.mivalin.bewussttv.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.Toast;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.download.HttpRequest;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Context context = null;

    private Throwable crashCause;
    private Thread crashThread;

    public CrashHandler(Activity activity) {
        // The previous default handler is kept so uncaughtException can pass each crash on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = activity.getApplicationContext();
    }

    private int transmitLog(String report) {

        int ret = 0;

        StrictMode.ThreadPolicy tp;

        // permitAll lets the HTTP request run on the crashing thread even when it is the main
        // thread, where StrictMode could otherwise refuse network access.
        tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(tp);

        //Transmit error to server
        String url = AppConfig.getConnectionContainer();

        ContentValues values = AppConfig.buildAppValues();
        values.put("log", report);

        HttpRequest request = new HttpRequest(context, url, values);

        // Returns the string id of the success message, or 0 when the request fails, which
        // suppresses the toast.
        if (request.execute()) {
            ret = R.string.message_log_transmitted;
        }

        return ret;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        StackTraceElement[] trace = ex.getStackTrace();
        Throwable cause;

        StringBuilder report = new StringBuilder(ex.toString());
        report.append("\n\n");

        report.append("--------- Stack trace ---------\n\n");
        for (int i = 0; i < trace.length; i++)
            report.append("    ").append(trace[i].toString()).append("\n");
        report.append("-------------------------------\n\n");

        report.append("--------- Cause ---------\n\n");
        // Only the direct cause is written; deeper causes are not followed.
        cause = ex.getCause();
        if (cause != null) {
            report.append(cause.toString()).append("\n\n");
            trace = cause.getStackTrace();
            for (StackTraceElement aTrace : trace)
                report.append("    ").append(aTrace.toString()).append("\n");
        }
        report.append("-------------------------------\n\n");

        crashThread = thread;
        crashCause = ex;

        int messageRes = transmitLog(report.toString());
        // A toast needs a Looper on the crashing thread; without one it is left out.
        if (messageRes > 0 && Looper.myLooper() != null)
            Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show();

        // Passing the crash on lets the default handling run after the report is sent.
        defaultHandler.uncaughtException(crashThread, crashCause);
    }
}
