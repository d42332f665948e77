/*
 * Answers three network questions from ConnectivityManager's active network, through static
 * methods that share one static context. Each check asks the system again rather than caching, so
 * its answer follows the network as it changes.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from ConnectivityManager for the cache. AudioCacheService sets the context in
 * onCreate; without one every check answers false.
 */
final class NetworkChecker {
    /**
     * Static, so a context set once is seen by every caller; until it is set, manager() returns
     * null.
     */
    static Context context;

    private NetworkChecker() {
    }

    private static ConnectivityManager manager() {
        return context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = manager();
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** Connected or connecting. */
    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Connected to a network that is not metered, where queued downloads may run. */
    static boolean canDownload() {
        // isConnected() is checked first and is true only when a manager exists, so manager() is
        // never null at this point.
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
