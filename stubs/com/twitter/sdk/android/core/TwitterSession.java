/*
 * Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.TwitterSession, which no registry
 * serves: a signed-in account's id and screen name.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final long userId;
    private final String userName;

    public TwitterSession(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
