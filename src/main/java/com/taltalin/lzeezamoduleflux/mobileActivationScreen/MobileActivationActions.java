/*
 * Action type keys dispatched by the actions creator and handled by the store.
 */
package com.taltalin.lzeezamoduleflux.mobileActivationScreen;

public interface MobileActivationActions {
    String ACTIVATE_MOBILE = "activate_mobile";
    String RESEND_CODE = "resend_code";
    String ERROR = "error";
}
