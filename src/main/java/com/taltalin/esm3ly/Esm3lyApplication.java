package com.taltalin.esm3ly;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.orm.SugarContext;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;

/**
 * Starts the parts every screen relies on: the Sugar database, the signed-in user holder and the
 * Facebook SDK (AppUser.logOut reads its application context).
 */
public class Esm3lyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        AppUser.Init(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
