/*
 * Stand-in for com.google.android.gms.iid.InstanceID (play-services InstanceID), which no
 * registry serves. The token is a random UUID made once per install and kept in the context's
 * shared preferences, so the same install always gets the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES_NAME = "instance_id";
    private static final String TOKEN_KEY = "token";

    private static final Object LOCK = new Object();

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The token lives in the preferences, so a new holder for the given context is enough.
     */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Returns this install's token, whatever the sender and scope; IOException is declared as by
     * the real call.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        // One lock for all holders, so two first calls cannot store two different tokens.
        synchronized (LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String token = preferences.getString(TOKEN_KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(TOKEN_KEY, token).commit();
            }
            return token;
        }
    }
}
