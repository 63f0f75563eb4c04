/*
 * Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.TwitterApiClient, which no registry
 * serves. It makes no requests; see AccountService.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;

public class TwitterApiClient {

    public AccountService getAccountService() {
        return new AccountService();
    }
}
