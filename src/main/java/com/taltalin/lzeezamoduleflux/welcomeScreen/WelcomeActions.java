/*
 * Action type keys dispatched by WelcomeActionsCreator.
 */
package com.taltalin.lzeezamoduleflux.welcomeScreen;

public interface WelcomeActions {

    String SETUP_PERMISSIONS = "setup_permissions";
    String SET_WELCOME_DONE = "set_welcome_done";

}
