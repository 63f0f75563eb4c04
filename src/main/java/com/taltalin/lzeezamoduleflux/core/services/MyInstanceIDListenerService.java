package com.taltalin.lzeezamoduleflux.core.services;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * On a GCM instance ID token refresh, starts RegistrationIntentService with a plain intent; the
 * service does no other work.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Log.d("AppLog", "onTokenRefresh");
        Intent i = new Intent(this, RegistrationIntentService.class);
        startService(i);
    }
}
