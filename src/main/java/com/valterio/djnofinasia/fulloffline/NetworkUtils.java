package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks for the cache. AudioCacheService hands in the application context in onCreate;
 * before that no network counts as available.
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The cached files live on external storage, so they can be used only while it is mounted.
     */
    public static boolean canUseCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canDownload() {
        return isAvailable() && canUseCache();
    }
}
