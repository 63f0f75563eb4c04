/*
 * Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.TwitterException, which no registry
 * serves.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
