/*
 * Answers connectivity questions by looking up the ConnectivityManager system service and
 * inspecting the NetworkInfo of the active network. Each check returns false when the service or
 * the active network is absent, so callers get a plain boolean and need no null handling.
 */
package de.mivalin.bewussttv.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * Indicates whether there is an active, connected network.
     *
     * @param context The application's environment.
     * @return True if the active network is connected, false otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable((ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Accepts a null manager, which the Context overload passes through when the service lookup
     * returns null.
     */
    public static boolean isNetworkAvailable(ConnectivityManager manager) {
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns true only if the active network is connected and is of type Wi-Fi or Ethernet. A
     * connected mobile network returns false.
     */
    public static boolean isWifiOrEthernetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            return ni != null
                    && ni.isConnected()
                    && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET);
        }

        return false;
    }

}
