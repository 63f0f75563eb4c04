/*
 * Maps forget-account actions to the matching view events on the dispatcher, copying the error
 * text across.
 */
package com.taltalin.lzeezamoduleflux.forgetAccountScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

public class ForgetAccountStore extends Store {


    protected ForgetAccountStore(Context context) {
        // Uses dispatcher instance 0 through the one-argument Store constructor.
        super(context);
    }


    @Override
    @Subscribe
    public void onAction(Action action) {
        // Action types other than the two below are ignored.
        switch (action.getType()) {
            case ForgetAccountActions.SEND_INSTRUCTIONS_SUCCESS:
                this.mDispatcher.dispatch(ForgetAccountEvents.INSTRUCTIONS_SENT);
                break;
            case ForgetAccountActions.ERROR:
                // The message is re-sent under ForgetAccountEvents.ERROR, the key the activity
                // reads.
                this.mDispatcher.dispatch(ForgetAccountEvents.ERROR, ForgetAccountEvents.ERROR, action.getData().get(ForgetAccountActions.ERROR));
                break;
        }
    }
}
