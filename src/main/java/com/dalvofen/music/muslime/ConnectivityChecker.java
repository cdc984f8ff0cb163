package com.dalvofen.music.muslime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is available, from ConnectivityManager's active network. The
 * application context is handed in once by AudioCacheService.
 */
final class ConnectivityChecker {
    private static Context appContext;

    static void init(final Context context) {
        appContext = context;
    }

    static boolean isAvailable() {
        if(appContext == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
