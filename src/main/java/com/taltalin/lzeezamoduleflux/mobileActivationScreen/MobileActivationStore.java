package com.taltalin.lzeezamoduleflux.mobileActivationScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.squareup.otto.Subscribe;

public class MobileActivationStore extends Store {
    protected MobileActivationStore(Context mContext) {
        super(mContext);
    }

    @Override
    @Subscribe
    public void onAction(Action action) {
        switch (action.getType()) {
            case MobileActivationActions.ACTIVATE_MOBILE:
                // Get code from action data and check it
                checkCode((String) action.getData().get("code"));
                break;
            case MobileActivationActions.RESEND_CODE:
                // Save new code on shared preferences to check it later
                saveCode(action);
                break;
            case MobileActivationActions.ERROR:
                // Forward error to the view
                mDispatcher.dispatch(MobileActivationEvents.ERROR, "error", action.getData().get("error"));
                break;
        }
    }

    // Save new code on shared preferences to check it later
    private void saveCode(Action action) {
        AppPreferences.saveString(mContext, "activationCode", (String) action.getData().get("code"));
        // Dispatch success to show message to user that code is sent successfully
        mDispatcher.dispatch(MobileActivationEvents.RESEND_SUCCESS);
    }

    // Check given code with saved code on shared preferences
    private void checkCode(String code) {
        if (code == null)
            throw new IllegalArgumentException("Code must not be null");
        String savedCode = AppPreferences.getString(mContext, "activationCode");
        // A saved code of "0" is treated as invalid, so the user is asked to resend the code
        if ("0".equals(savedCode)) {
            mDispatcher.dispatch(MobileActivationEvents.ERROR, "error", mContext.getString(R.string.something_wrong_resend_the_activation_code));
        } else if (code.equals(savedCode)) {
            // If activation codes equal activate mobile else show error code wrong
            mDispatcher.dispatch(MobileActivationEvents.ACTIVATION_SUCCESS);
        } else {
            // If isn't equal send wrong code error to let user manage it
            mDispatcher.dispatch(MobileActivationEvents.ERROR, "error", mContext.getString(R.string.the_code_is_wrong));
        }
    }
}
