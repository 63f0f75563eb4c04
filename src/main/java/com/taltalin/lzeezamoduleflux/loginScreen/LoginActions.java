/*
 * Names the action type the login creator dispatches and its store handles.
 */
package com.taltalin.lzeezamoduleflux.loginScreen;

public interface LoginActions {
    String LOGIN = "login";
}
