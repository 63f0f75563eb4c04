/*
 * Turns welcome-screen requests into dispatcher actions keyed by the WelcomeActions strings.
 */
package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;

public class WelcomeActionsCreator extends ActionsCreator {

    private Handler handler = new Handler(Looper.getMainLooper());

    protected WelcomeActionsCreator(Context context) {
        super(context);
    }


    public void setupPermissions() {
        mDispatcher.dispatch(WelcomeActions.SETUP_PERMISSIONS);
    }

    public void setWelcomeDone() {
        // The dispatch is posted to the main looper 50 ms later, so it runs on the main thread
        // after the current work there, whatever thread called this.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDispatcher.dispatch(WelcomeActions.SET_WELCOME_DONE);
            }
        }, 50);

    }
}
