/*
 * Declares the account operations a login backend provides; each one reports its outcome through
 * the given callback rather than through a return value.
 */
package com.taltalin.lzeezamoduleflux.core.managers;

import com.taltalin.lzeezamoduleflux.core.callbacks.ForgetAccountCallback;
import com.taltalin.lzeezamoduleflux.core.callbacks.LoginCallback;
import com.taltalin.lzeezamoduleflux.core.callbacks.SendMobileActivationCodeCallback;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.utils.InputsValidator;

public interface LoginManager {
    void login(User user, LoginCallback callback);
    void signUp(User user, LoginCallback callback);
    void editProfile(User user, LoginCallback callback);
    void sendMobileActivationCode(String mobile, SendMobileActivationCodeCallback callback);
    /**
     * Takes the raw input together with its InputsValidator input type rather than a User.
     */
    void forgetAccount(InputsValidator.InputType inputType, String input, ForgetAccountCallback callback);
}
