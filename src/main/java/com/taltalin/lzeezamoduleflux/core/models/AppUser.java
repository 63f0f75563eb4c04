/*
 * Caches the signed-in User in static state backed by the database. Init must run first, because
 * getCurrentUser throws without a context. getCurrentUser then loads the first stored User lazily.
 * saveUser calls logOut before saving, so the new user replaces all stored users and the login
 * flag is reset.
 */
package com.taltalin.lzeezamoduleflux.core.models;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.facebook.FacebookSdk;

import java.util.Iterator;

public class AppUser {

    private static Context mContext;
    private static User mUser;

    private AppUser(){}

    public static void Init(Context context) {
        mContext = context;
    }

    public static User getCurrentUser() {
        // In the shown code the context is only checked here, never otherwise used.
        if (mContext == null)
            throw new IllegalStateException("Context must not be null");

        // If user is cached, use it
        if (mUser != null)
            return mUser;

        // If user is not cached, find it from db
        Iterator<User> users = User.findAll(User.class);
        // On an empty table the cache stays null, so the next call queries the database again.
        if (users.hasNext())
            mUser = users.next();

        return mUser;
    }


    public static void logOut(){
        // Writes the IsLoginUser flag through the Facebook SDK's application context rather than
        // the stored context.
        AppPreferences.saveOrEditBoolean(FacebookSdk.getApplicationContext(),"IsLoginUser",false);
        User.deleteAll(User.class);
        mUser = null;
    }

    public static void saveUser(User user){
        logOut();
        mUser = user;
        mUser.save();
    }
}
