/*
 * Receives LOGIN actions and turns them into screen events: a finished login saves the user
 * through AppUser and dispatches LOGIN_COMPLETED, while a failed one dispatches ERROR carrying the
 * error text. It reads the creator's action keys isDone, user and error.
 */
package com.taltalin.lzeezamoduleflux.loginScreen;

import android.content.Context;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

public class LoginStore extends Store {
  protected LoginStore(Context context) {
    super(context);
  }

  @SuppressWarnings("unused")
  @Subscribe @Override public void onAction(Action action) {
    Log.d("LoginFlow", "onAction = got here");
    switch (action.getType()) {
      case LoginActions.LOGIN:
        // Every LOGIN action must carry a Boolean isDone.
        boolean isDone = (boolean) action.getData().get("isDone");
        if (isDone) {
          User user = (User) action.getData().get("user");
          loginCompleted(user);
        } else {
          Log.d("LoginFlow", "onAction isDone = false");
          String error = (String) action.getData().get("error");
          showErrorMessage(error);
        }
        break;
      default:
        break;
    }
  }

  private void saveUser(User user) {
    if (user == null) {
      throw new IllegalArgumentException("User must not be null");
    }
    AppUser.saveUser(user);
  }

  private void showErrorMessage(String error) {
    // The first argument is the event type, the second the data key the activity reads the message
    // from.
    mDispatcher.dispatch(LoginEvents.ERROR, LoginEvents.ERROR, error);
  }

  private void loginCompleted(User user) {
    // The user is saved before LOGIN_COMPLETED is dispatched, so the screen finishes only after
    // saving; a null user throws here instead.
    saveUser(user);
    mDispatcher.dispatch(LoginEvents.LOGIN_COMPLETED);
  }
}
