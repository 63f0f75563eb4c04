/*
 * Event types the store dispatches to the activity; ERROR events carry their text under "error".
 */
package com.taltalin.lzeezamoduleflux.mobileActivationScreen;

public interface MobileActivationEvents {
    String ERROR = "error";
    String ACTIVATION_SUCCESS = "activation_success";
    String RESEND_SUCCESS = "resend_success";
}
