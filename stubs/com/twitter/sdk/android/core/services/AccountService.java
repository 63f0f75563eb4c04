/*
 * Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.services.AccountService, which no
 * registry serves. The stand-in reaches no Twitter API, so the account lookup always fails.
 */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.User;

public class AccountService {

    public void verifyCredentials(Boolean includeEntities, Boolean skipStatus, Callback<User> cb) {
        cb.failure(new TwitterException("Twitter account lookup is not available"));
    }
}
