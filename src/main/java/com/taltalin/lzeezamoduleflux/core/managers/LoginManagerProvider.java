/*
 * Builds a new OwnLoginManager for the given context on every call; no instance is cached or
 * shared.
 */
package com.taltalin.lzeezamoduleflux.core.managers;

import android.content.Context;

public class LoginManagerProvider {
    public static LoginManager getNewLoginManager(Context context){return new OwnLoginManager(context);}
}
