/*
 * Reports whether a user exists, together with a User, or an error through onError.
 */
package com.taltalin.lzeezamoduleflux.core.callbacks;

import com.taltalin.lzeezamoduleflux.core.models.User;

public interface IsUserExistCallback extends ErrorHandlerCallback
{
    public void onIsUserExistDone(boolean isUserExist, User user);
}
