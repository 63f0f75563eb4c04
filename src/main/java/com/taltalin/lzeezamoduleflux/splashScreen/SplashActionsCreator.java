/*
 * Turns device checks into dispatched actions. GPS state is read synchronously, while internet
 * state arrives through a callback. Each result is dispatched under its SplashActions key with a
 * boolean payload, which SplashStore reads back by the same key name.
 */
package com.taltalin.lzeezamoduleflux.splashScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.utils.InternetAvailableCallback;
import com.taltalin.lzeezamoduleflux.utils.InternetConnectionUtils;
import com.taltalin.lzeezamoduleflux.utils.Utils;

public class SplashActionsCreator extends ActionsCreator {

    protected SplashActionsCreator(Context context) {
        super(context);
    }

    public void checkGPS() {
        // The payload key isGPSEnabled must match the key SplashStore reads for CHECK_GPS.
        mDispatcher.dispatch(SplashActions.CHECK_GPS, "isGPSEnabled", Utils.isGPSEnabled(context));
    }

    public void checkInternet() {
        // The dispatch happens only when the callback fires, so CHECK_INTERNET can arrive after
        // this method has returned, carrying the isInternetEnabled key SplashStore expects.
        InternetConnectionUtils.isInternetAvailable(context, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean isInternetAvailable) {
                mDispatcher.dispatch(SplashActions.CHECK_INTERNET, "isInternetEnabled", isInternetAvailable);
            }
        });
    }

}
