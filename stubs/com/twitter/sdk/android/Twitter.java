/*
 * Stand-in for Twitter Kit 1.x com.twitter.sdk.android.Twitter, which no registry serves. Only the
 * static calls the app makes. There is no Twitter sign-in here: the API client answers every
 * request with a failure, and the session manager and logOut have nothing to clear.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {

    private static final SessionManager sessionManager = new SessionManager();

    private Twitter() {
    }

    public static TwitterApiClient getApiClient(TwitterSession session) {
        return new TwitterApiClient();
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * No session is ever stored, so there is nothing to log out of.
     */
    public static void logOut() {
    }
}
