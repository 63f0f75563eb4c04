/*
 * Action type strings sent by the forget-account creator to its store.
 */
package com.taltalin.lzeezamoduleflux.forgetAccountScreen;

public interface ForgetAccountActions {
    String SEND_INSTRUCTIONS_SUCCESS = "send_instructions_success";
    String ERROR = "error";
}
