/*
 * Receives the result of a Facebook login: the fetched user, or an error message.
 */
package com.taltalin.lzeezamoduleflux.core.managers.facebook;

public interface FacebookLoginCallback {

    void onLoginSucceed(FacebookUser facebookUser);

    void onError(String errorMessage);

}
