/*
 * Event type keys dispatched by SplashStore and matched in SplashActivity.onViewChangeEvent.
 */
package com.taltalin.lzeezamoduleflux.splashScreen;

public interface SplashEvents {
    String ERROR_MESSAGE = "error_message";
    String GPS_OK = "gps_ok";
    String INTERNET_OK = "internet_ok";
}
