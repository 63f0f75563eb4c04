/*
 * Event type strings the forget-account store sends to its activity.
 */
package com.taltalin.lzeezamoduleflux.forgetAccountScreen;

public interface ForgetAccountEvents {
    String INSTRUCTIONS_SENT = "instructions_sent";
    String ERROR = "error";
}
