package com.taltalin.lzeezamoduleflux.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets the GCM registration token and saves it as the "tokenid" preference, which every request
 * sends.
 */
public class RegistrationIntentService extends IntentService {

    /**
     * Placeholder: the GCM sender id (project number) of the server's project.
     */
    private static final String SENDER_ID = "REPLACE_WITH_GCM_SENDER_ID";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            AppPreferences.saveString(getApplicationContext(), "tokenid", token);
        } catch (IOException e) {
            // The token stays unset ("0") until the next refresh.
            Log.e("RegistrationService", "getToken Error = " + e.getMessage());
        }
    }
}
