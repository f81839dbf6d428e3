package com.peldano.twice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the system, for the cache and its downloads. The app's screens prepare it
 * with the application context when they are created.
 */
public final class ConnectivityUtil {

    private static Context appContext;

    private ConnectivityUtil() {
    }

    static void prepare(final Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Tells whether a network is connected now.
     */
    public static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        final ConnectivityManager manager =
            (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return (info != null) && info.isConnected();
    }

    /**
     * Cached copies may be used once the app has prepared its storage.
     */
    public static boolean isCacheAllowed() {
        return appContext != null;
    }

    /**
     * Queued downloads may run while a network is connected.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
