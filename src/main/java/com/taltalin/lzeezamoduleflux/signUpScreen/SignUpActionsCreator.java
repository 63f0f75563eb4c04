/*
 * Turns sign-up and profile-edit requests into network calls through a LoginManager and posts each
 * outcome to the dispatcher as one REGISTER action. Both calls reject a null user before doing
 * anything. Both callbacks put the same three keys, isDone, user and error, into the action, so
 * the store handles an edit result exactly like a registration result.
 */
package com.taltalin.lzeezamoduleflux.signUpScreen;

import android.content.Context;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.callbacks.LoginCallback;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManager;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManagerProvider;
import com.taltalin.lzeezamoduleflux.core.models.User;

public class SignUpActionsCreator extends ActionsCreator
{

    /**
     * Created once per creator in the constructor and used by both request methods.
     */
    private LoginManager connectionManager;

    protected SignUpActionsCreator(Context context)
    {
        super(context);
        connectionManager = LoginManagerProvider.getNewLoginManager(context);
    }

    public void register(User user)
    {
        Log.d("register_action","call");
        if (user == null)
            throw new IllegalArgumentException("User must not be null");
        connectionManager.signUp(user, new LoginCallback()
        {
            @Override
            public void onLoginDone(User user)
            {
                // Success carries the returned user and a null error; the failure branch below
                // carries the reverse.
                mDispatcher.dispatch(SignUpActions.REGISTER, "isDone", true, "user", user, "error", null);
            }

            @Override
            public void onError(String error)
            {
                mDispatcher.dispatch(SignUpActions.REGISTER, "isDone", false, "user", null, "error", error);
            }
        });
    }

    public void editProfile(User user)
    {
        if (user == null)
            throw new IllegalArgumentException("User must not be null");
        connectionManager.editProfile(user, new LoginCallback()
        {
            @Override
            public void onLoginDone(User user)
            {
                mDispatcher.dispatch(SignUpActions.REGISTER, "isDone", true, "user", user, "error", null);
            }

            @Override
            public void onError(String error)
            {
                mDispatcher.dispatch(SignUpActions.REGISTER, "isDone", false, "user", null, "error", error);
            }
        });
    }
}
