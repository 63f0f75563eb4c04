package com.taltalin.lzeezamoduleflux.mobileActivationScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.callbacks.SendMobileActivationCodeCallback;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManager;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManagerProvider;

public class MobileActivationActionsCreator extends ActionsCreator {
    private LoginManager connectionManager;

    protected MobileActivationActionsCreator(Context mContext) {
        super(mContext);
        connectionManager = LoginManagerProvider.getNewLoginManager(mContext);
    }

    public void activateMobile(String code) {
        // Send code to store to check it with saved code on shared preference
        mDispatcher.dispatch(MobileActivationActions.ACTIVATE_MOBILE, "code", code);
    }

    public void resendCode(String mobileNumber) {
        // Send mobile number to server to send activation code to this number
        connectionManager.sendMobileActivationCode(mobileNumber, new SendMobileActivationCodeCallback(){
            @Override
            public void onMobileCodeSent(String code) {
                // Update store with code to check activation code after process is complete
                mDispatcher.dispatch(MobileActivationActions.RESEND_CODE, "code", code);
            }

            @Override
            public void onError(String error) {
                // Dispatch error to store
                mDispatcher.dispatch(MobileActivationActions.ERROR, "error", error);
            }
        });
    }
}
