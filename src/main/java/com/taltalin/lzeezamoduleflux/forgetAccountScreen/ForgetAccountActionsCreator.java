/*
 * Starts a forget-account request on a LoginManager. As that request's callback, it turns success
 * or failure into actions on the dispatcher, which ForgetAccountStore converts into events.
 */
package com.taltalin.lzeezamoduleflux.forgetAccountScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.callbacks.ForgetAccountCallback;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManager;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManagerProvider;
import com.taltalin.lzeezamoduleflux.utils.InputsValidator;

public class ForgetAccountActionsCreator extends ActionsCreator implements ForgetAccountCallback {


    private LoginManager connectionManager;


    protected ForgetAccountActionsCreator(Context context) {
        super(context);
        // Each creator gets its own manager from the provider.
        this.connectionManager = LoginManagerProvider.getNewLoginManager(context);
    }


    public void sendInstructions(InputsValidator.InputType type, String input) {
        this.connectionManager.forgetAccount(type, input, this);
    }


    @Override
    public void onForgetAccountDone() {
        this.mDispatcher.dispatch(ForgetAccountActions.SEND_INSTRUCTIONS_SUCCESS);
    }

    @Override
    public void onError(String error) {
        // The error text travels in the action data under the ERROR key, where the store reads it.
        this.mDispatcher.dispatch(ForgetAccountActions.ERROR, ForgetAccountActions.ERROR, error);
    }
}
