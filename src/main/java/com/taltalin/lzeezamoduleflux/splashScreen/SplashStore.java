/*
 * Receives the splash actions, records the GPS and internet flags, and answers with view events. A
 * failed check sets a localized error message and dispatches ERROR_MESSAGE carrying it under
 * "message", and a passed check dispatches GPS_OK or INTERNET_OK. After each action the flags stay
 * readable through the two getters.
 */
package com.taltalin.lzeezamoduleflux.splashScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

public class SplashStore extends Store {

    private boolean isInternetExist;
    private boolean isGpsON;


    /**
     * Holds the text of the most recent failed check; a later success does not clear it.
     */
    private String errorMessage;

    protected SplashStore(Context context) {
        super(context);
    }

    @Subscribe
    @Override
    public void onAction(Action action) {
        switch (action.getType()) {
            case SplashActions.CHECK_GPS: {
                // The cast unboxes the payload, so the isGPSEnabled entry must be present; a null
                // value throws NullPointerException.
                isGpsON = (boolean) action.getData().get("isGPSEnabled");
                if(!isGpsON){
                    errorMessage = mContext.getString(R.string.please_enable_gps);
                    showErrorMessage();
                }else {
                    sendGpsIsOK();
                }

                break;
            }

            case SplashActions.CHECK_INTERNET: {
                // Same unboxing rule as CHECK_GPS, applied to the isInternetEnabled entry from
                // SplashActionsCreator.
                isInternetExist = (boolean) action.getData().get("isInternetEnabled");
                if(!isInternetExist){
                    errorMessage = mContext.getString(R.string.no_internet_connection);
                    showErrorMessage();
                }else {
                    sendInternetIsOK();
                }

                break;
            }
        }
    }

    private void showErrorMessage() {
        // Skips dispatch when no failed check has set a message yet.
        if (errorMessage != null)
            mDispatcher.dispatch(SplashEvents.ERROR_MESSAGE, "message", errorMessage);
    }

    private void sendGpsIsOK() {
        mDispatcher.dispatch(SplashEvents.GPS_OK);
    }

    private void sendInternetIsOK() {
        mDispatcher.dispatch(SplashEvents.INTERNET_OK);
    }

    public boolean isInternetExist() {
        return isInternetExist;
    }

    public boolean isGpsON() {
        return isGpsON;
    }
}
