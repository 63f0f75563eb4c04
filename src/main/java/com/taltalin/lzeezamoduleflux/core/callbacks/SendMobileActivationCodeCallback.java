/*
 * Reports that a mobile activation code was sent for a username, or an error.
 */
package com.taltalin.lzeezamoduleflux.core.callbacks;

public interface SendMobileActivationCodeCallback extends ErrorHandlerCallback
{
    public void onMobileCodeSent(String username);
}
