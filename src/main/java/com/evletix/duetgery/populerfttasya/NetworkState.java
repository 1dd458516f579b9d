/*
 * Provides static checks of storage and connectivity. The connectivity check needs the context
 * that init stores.
 */
package com.evletix.duetgery.populerfttasya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the cache's storage is ready and the device is online.
 */
public final class NetworkState {
    /**
     * init must have run before isConnected, which reads this field.
     */
    private static Context context;

    private NetworkState() {
    }

    static void init(Context appContext) {
        // The application context is kept so that no activity is held by this static field.
        context = appContext.getApplicationContext();
    }

    /** The shared storage that holds the cache is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the absence of an active network both count as offline.
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
