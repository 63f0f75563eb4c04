/*
 * Action type keys dispatched by SplashActionsCreator and matched in SplashStore.onAction.
 */
package com.taltalin.lzeezamoduleflux.splashScreen;

public interface SplashActions {
     String CHECK_GPS = "check_gps";
     String CHECK_INTERNET = "check_internet";
}
