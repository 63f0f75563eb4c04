/*
 * Reports a finished forget-account request; failures arrive through the inherited onError.
 */
package com.taltalin.lzeezamoduleflux.core.callbacks;

public interface ForgetAccountCallback extends ErrorHandlerCallback
{
    public void onForgetAccountDone();
}
