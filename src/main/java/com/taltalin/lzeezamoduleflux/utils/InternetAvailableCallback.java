/*
 * Callback that is told whether an internet connection is available.
 */
package com.taltalin.lzeezamoduleflux.utils;

public interface InternetAvailableCallback {

    void onInternetAvailable(boolean available);
}
