/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi or mobile
 * data. All three checks share one lookup of the active connection, which treats a missing
 * service, no active network and a network not yet connected all as no network.
 */
package com.cyvonex.app_school.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is on, from its active connection.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Goes through the application context and returns null instead of an unconnected NetworkInfo,
     * so callers need only a null check.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return activeNetwork(context) != null;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Any other connection type gives false both here and in isMobileConnected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
