package de.mivalin.bewussttv.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

/**
 * Set of useful functions.
 *
 */
public class AppUtils {


    public static int getTimestamp() { return (int) (System.currentTimeMillis() / 1000); }
    public static int getTimestampPlus(int seconds) { return getTimestamp() + seconds; }

    private static int crashCount;

    /** Counts the crash reports built in this process: each report takes the next number. */
    public static int getCrashCount() { return ++crashCount; }

    @SuppressWarnings("unused")
    public static int getResourceId(Context context, String name, String type) {
        int id;

        try {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
            Log.e("Utils", "getResource(" + name + ", " + type + ")", e);
            id = -1;
        }

        return id;
    }

    public static int parseColor(String color) {
        if (color == null || color.isEmpty()) {
            color = "#88000000";

        } else if (!color.startsWith("#")) {
            color = "#" + color;
        }

        int parsed = 0;

        try {
            parsed = Color.parseColor(color);
        } catch (Exception e) {
            Log.e("Utils", "Invalid color '" + color + "', use HTML-like color code.", e);
        }

        return parsed;
    }

    /**
     * Builds a compact representation of a duration.
     *
     * @param duration duration in milliseconds
     * @param useColons if true, uses colon-separated parts,
     *                  else h/m/s suffixes
     * @return compacted string with duration
     */
    public static String formatTime(int duration, boolean useColons) {
        String result = "";

        if (duration >= 0) {
            String seconds = "0" + duration / 1000 % 60;
            int totalMinutes = duration / 1000 / 60;
            String minutes = "0" + totalMinutes % 60;
            String hours = "0" + totalMinutes / 60;
            if (!hours.equals("00")) {
                result = result
                        + hours.substring(hours.length() - 2, hours.length())
                        + (useColons ? ":" : "h ");
            }

            result = result + minutes.substring(minutes.length() - 2, minutes.length())
                    + (useColons ? ":" : "m ");

            result = result + seconds.substring(seconds.length() - 2, seconds.length())
                    + (useColons ? "" : "s ");
        }

        return result;
    }

    public static void setVisible(View view, boolean visible) {
        boolean wasVisible = view.getVisibility() == View.VISIBLE;
        if (visible && !wasVisible) {
            view.setVisibility(View.VISIBLE);

        } else if (!visible && wasVisible) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Helps to set view visibility that uses GONE or INVISIBLE visibility mode.
     *
     * @param view affected view
     * @param visible visible or not
     * @param keepLayoutSpace if true, then set INVISIBLE visibility mode,
     *                        else GONE.
     */
    public static void updateVisibility(View view, boolean visible, boolean keepLayoutSpace) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(keepLayoutSpace ? View.INVISIBLE : View.GONE);
        }
    }

}
