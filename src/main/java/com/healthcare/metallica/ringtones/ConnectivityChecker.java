package com.healthcare.metallica.ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state, read from the ConnectivityManager of the running application. */
public final class ConnectivityChecker {
    /**
     * The running application, for callers that get no context (ActivityThread.currentApplication).
     */
    static Context getApplicationContext() {
        try {
            // A hidden platform method reached by reflection; every reflection failure becomes an
            // IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application", e);
        }
    }

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when a network is connected. */
    public static boolean isConnected() {
        final NetworkInfo info = getManager().getActiveNetworkInfo();
        // Having no active network counts as not connected.
        return (info != null) && info.isConnected();
    }

    /** True when a network is connected and not metered (Wi-Fi or the like), so files may be downloaded. */
    public static boolean allowDownloads() {
        // A metered network blocks downloads even when it is connected.
        return isConnected() && !getManager().isActiveNetworkMetered();
    }
}
