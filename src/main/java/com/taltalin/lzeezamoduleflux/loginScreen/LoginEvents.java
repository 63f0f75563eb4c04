/*
 * Event types LoginStore sends the login screen; ERROR doubles as message key.
 */
package com.taltalin.lzeezamoduleflux.loginScreen;

public interface LoginEvents {
  String LOGIN_COMPLETED = "login_completed";
  String ERROR = "error";
}
