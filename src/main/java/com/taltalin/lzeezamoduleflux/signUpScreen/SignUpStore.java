/*
 * Receives REGISTER actions from the dispatcher, saves the user on success and posts the outcome
 * again as a REGISTER_COMPLETED or ERROR event for the screen. Other action types fall through the
 * switch untouched.
 */
package com.taltalin.lzeezamoduleflux.signUpScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

public class SignUpStore extends Store
{
    protected SignUpStore(Context context)
    {
        super(context);
    }

    @Override
    @Subscribe
    public void onAction(Action action)
    {
        switch (action.getType())
        {
            case SignUpActions.REGISTER:
                // The flag selects which other key is read: user on success, error on failure.
                boolean isDone = (boolean) action.getData().get("isDone");
                if (isDone)
                {
                    User user = (User) action.getData().get("user");
                    registerCompleted(user);
                } else
                {
                    String error = (String) action.getData().get("error");
                    showErrorMessage(error);
                }
                break;
        }
    }

    private void saveUser(User user)
    {
        if (user == null)
            throw new IllegalArgumentException("User must not be null");

        AppUser.saveUser(user);
    }

    private void showErrorMessage(String error)
    {
        mDispatcher.dispatch(SignUpEvents.ERROR, "error", error);
    }

    private void registerCompleted(User user)
    {
        // Saving happens before the completion event is posted, and a null user throws here, so no
        // completion event goes out for it.
        saveUser(user);
        mDispatcher.dispatch(SignUpEvents.REGISTER_COMPLETED);
    }

}
