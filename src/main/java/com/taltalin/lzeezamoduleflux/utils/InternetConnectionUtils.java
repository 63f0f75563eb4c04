package com.taltalin.lzeezamoduleflux.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the device whether a network connection is up.
 */
public class InternetConnectionUtils {

    private InternetConnectionUtils() {
    }

    /**
     * Calls back exactly once, on a new background thread.
     */
    public static void isInternetAvailable(final Context context, final InternetAvailableCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                callback.onInternetAvailable(networkInfo != null && networkInfo.isConnected());
            }
        }).start();
    }
}
