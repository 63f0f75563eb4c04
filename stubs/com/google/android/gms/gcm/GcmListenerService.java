/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService (play-services GCM), which no
 * registry serves. A plain service; whatever delivers push messages calls onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /**
     * Called with the sender and the message's data keys.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
