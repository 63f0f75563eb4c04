/*
 * Event type posted by WelcomeStore once the pages are built.
 */
package com.taltalin.lzeezamoduleflux.welcomeScreen;

public interface WelcomeEvents {

    String PERMISSIONS_READY = "permissions_ready";
}
