/*
 * Stand-in for com.google.android.gms.iid.InstanceIDListenerService (play-services InstanceID),
 * which no registry serves. A plain service; whatever refreshes the token calls onTokenRefresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    /**
     * Called when the registration token should be fetched again.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
