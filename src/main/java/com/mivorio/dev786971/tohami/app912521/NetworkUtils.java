/*
 * Reads the active network from ConnectivityManager on every call, so answers follow the current
 * state; both public checks go through getActiveNetworkInfo, which gives null when init has not
 * run or the service is missing.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's connectivity whether the network can be used. It needs the
 * application context, given once through init; before that both answers are false.
 */
public final class NetworkUtils {
    /**
     * volatile so a context stored by init on one thread is seen by checks on others.
     */
    private static volatile Context context;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        // Keeping the application context rather than the caller keeps the static field from
        // holding an activity; calling init again just replaces it.
        NetworkUtils.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = NetworkUtils.context;
        if (context == null) {
            return null;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
