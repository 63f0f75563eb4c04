/*
 * Stand-in for Twitter Kit 1.x com.twitter.sdk.android.core.models.User, which no registry
 * serves: only the field the app reads.
 */
package com.twitter.sdk.android.core.models;

public class User {

    public final String profileImageUrlHttps;

    public User(String profileImageUrlHttps) {
        this.profileImageUrlHttps = profileImageUrlHttps;
    }
}
