/*
 * Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.SessionManager, which no registry
 * serves. The stand-in never stores a session, so there is nothing to clear.
 */
package com.twitter.sdk.android.core;

public class SessionManager {

    public void clearActiveSession() {
    }
}
