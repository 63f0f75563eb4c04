/*
 * Delivers the logged-in User on success, or an error message through onError.
 */
package com.taltalin.lzeezamoduleflux.core.callbacks;

import com.taltalin.lzeezamoduleflux.core.models.User;

public interface LoginCallback extends ErrorHandlerCallback
{
    public void onLoginDone(User user);
}
