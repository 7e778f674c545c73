package com.valtavel.read.assalehine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the connectivity service about the active network. Until a screen hands it the
 * application context it cannot ask, and reports the network as up.
 */
final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(final Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        final ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        if (appContext == null) {
            return true;
        }
        final NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    static boolean isAvailable() {
        if (appContext == null) {
            return true;
        }
        final NetworkInfo info = getActiveNetwork();
        return info != null && info.isAvailable();
    }
}
