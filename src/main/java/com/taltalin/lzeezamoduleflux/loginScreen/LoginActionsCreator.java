/*
 * Turns login requests into LOGIN actions: a username/password user, a Facebook profile or a
 * Twitter session is mapped to a core User and handed to a LoginManager, whose outcome comes back
 * through onLoginDone or onError. The Facebook and Twitter callbacks build the User themselves and
 * call the same LoginManager login, so all three routes converge. Each outcome is posted to the
 * main thread 50 ms later and dispatched as LOGIN with the keys isDone, user and error, which
 * LoginStore reads.
 */
package com.taltalin.lzeezamoduleflux.loginScreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.callbacks.LoginCallback;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManager;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManagerProvider;
import com.taltalin.lzeezamoduleflux.core.managers.facebook.FacebookLoginCallback;
import com.taltalin.lzeezamoduleflux.core.managers.facebook.FacebookManager;
import com.taltalin.lzeezamoduleflux.core.managers.facebook.FacebookUser;
import com.taltalin.lzeezamoduleflux.core.models.Gender;
import com.taltalin.lzeezamoduleflux.core.models.UserType;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.User;

import java.util.Locale;

public class LoginActionsCreator extends ActionsCreator
    implements LoginCallback, FacebookLoginCallback {

  /**
   * One manager per creator, made in the constructor; every route logs in through it with this
   * object as the callback.
   */
  private LoginManager connectionManager;
  /**
   * Bound to the main looper, so each dispatch runs on the UI thread whatever thread the login
   * callback arrives on.
   */
  private Handler handler;

  /**
   * Given to the Twitter button in twitterLogin. On a session it asks the account service for the
   * user's profile, used only for the HTTPS profile picture URL; both outcomes of that check go on
   * to log in with the same derived fields.
   */
  private Callback<TwitterSession> twitterSessionCallback = new Callback<TwitterSession>() {
    @Override
    public void success(final Result<TwitterSession> result) {
      Twitter.getApiClient(result.data).getAccountService()
          .verifyCredentials(true, false, new Callback<User>() {
            public void success(Result<User> userResult) {
              com.taltalin.lzeezamoduleflux.core.models.User user = new com.taltalin.lzeezamoduleflux.core.models.User();
              // Spaces are removed and the name lowercased with Locale.US, so a screen name "Blue
              // Sky" becomes "bluesky".
              user.setUsername(result.data.getUserName().replace(" ", "").toLowerCase(Locale.US));
              // The password and the @twitter.com email both derive from the numeric Twitter user
              // id, so the same account yields the same credentials on every login.
              user.setPassword(Utils.getMD5(String.valueOf(result.data.getUserId())));
              user.setEmail(result.data.getUserId() + "@twitter.com");
              user.setProfilePictureUrl(userResult.data.profileImageUrlHttps);
              user.setGender(Gender.UNKNOWN.getType());
              user.setUserType(UserType.TWITTER.getType());
              user.setSocialMediaId(String.valueOf(result.data.getUserId()));
              connectionManager.login(user, LoginActionsCreator.this);
            }

            // A failed profile check does not stop login; the user is built the same way but
            // without a profile picture.
            public void failure(TwitterException exception) {
              com.taltalin.lzeezamoduleflux.core.models.User user = new com.taltalin.lzeezamoduleflux.core.models.User();
              user.setUsername(result.data.getUserName().replace(" ", "").toLowerCase(Locale.US));
              user.setPassword(Utils.getMD5(String.valueOf(result.data.getUserId())));
              user.setEmail(result.data.getUserId() + "@twitter.com");
              user.setGender(Gender.UNKNOWN.getType());
              user.setUserType(UserType.TWITTER.getType());
              user.setSocialMediaId(String.valueOf(result.data.getUserId()));
              connectionManager.login(user, LoginActionsCreator.this);
            }
          });
    }

    // Without a session the Twitter flow ended without login; it is reported with the
    // operation_canceled string, delayed like the other results.
    public void failure(TwitterException exception) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mDispatcher.dispatch(LoginActions.LOGIN, "isDone", false, "user", null, "error",
              LoginActionsCreator.this.context.getString(R.string.operation_canceled));
        }
      }, 50);
    }
  };

  protected LoginActionsCreator(Context context) {
    super(context);
    connectionManager = LoginManagerProvider.getNewLoginManager(context);
    handler = new Handler(Looper.getMainLooper());
  }

  public void login(com.taltalin.lzeezamoduleflux.core.models.User user) {
    if (user == null) {
      throw new IllegalArgumentException("User must not be null");
    }
    connectionManager.login(user, this);
  }

  public void facebookLogin(FacebookManager facebookManager) {
    // This object receives the Facebook result as its FacebookLoginCallback.
    facebookManager.login(this);
  }

  public void twitterLogin(TwitterLoginButton loginButton) {
    // The button is never shown; performClick starts the SDK login flow, whose result reaches
    // twitterSessionCallback once the activity forwards onActivityResult to this button.
    loginButton.setCallback(twitterSessionCallback);
    loginButton.performClick();
  }

  @Override
  public void onLoginDone(final com.taltalin.lzeezamoduleflux.core.models.User user) {
    // A null user from the manager counts as failure and is reported with the server_error string,
    // so a LOGIN action with isDone true always carries a user.
    if (user != null) {
      Log.d("LoginFlow", "login onLoginDone user != null");
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mDispatcher.dispatch(LoginActions.LOGIN, "isDone", true, "user", user, "error", null);
        }
      }, 50);
    } else {
      Log.d("LoginFlow", "login onLoginDone user == null");
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mDispatcher.dispatch(LoginActions.LOGIN, "isDone", false, "user", null, "error",
              LoginActionsCreator.this.context.getString(R.string.server_error));
        }
      }, 50);
    }
  }

  @Override
  public void onLoginSucceed(final FacebookUser facebookUser) {

    Log.d("facebookUserId", facebookUser.getId() + "k");

    Log.d("LoginFlow", "facebookLogin onLoginSucceed");
    com.taltalin.lzeezamoduleflux.core.models.User user = new com.taltalin.lzeezamoduleflux.core.models.User();
    // Same username rule as Twitter: spaces removed, lowercased with Locale.US.
    user.setUsername(facebookUser.getName().replace(" ", "").toLowerCase(Locale.US));
    user.setPassword(Utils.getMD5(facebookUser.getId()));
    user.setEmail(
        facebookUser.getEmail() != null ? facebookUser.getEmail() : facebookUser.getId() + "@facebook.com");
    user.setProfilePictureUrl(facebookUser.getProfilePicturePath());
    // Gender text is matched ignoring case: "female" maps to Female, "male" to Male, and null or
    // anything else to UNKNOWN.
    user.setGender(facebookUser.getGender() != null && facebookUser.getGender()
        .equalsIgnoreCase("female") ? Gender.Female.getType() : facebookUser.getGender()
        != null && facebookUser.getGender().equalsIgnoreCase("male") ? Gender.Male.getType()
        : Gender.UNKNOWN.getType());
    user.setUserType(UserType.FACEBOOK.getType());
    user.setSocialMediaId(facebookUser.getId());
    // From here the Facebook route continues like a password login, ending in onLoginDone or
    // onError.
    connectionManager.login(user, this);
  }

  @Override
  public void onError(final String error) {
    Log.d("LoginFlow", "login onError = " + error);

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The error text is passed through unchanged as the action's error.
        mDispatcher.dispatch(LoginActions.LOGIN, "isDone", false, "user", null, "error", error);
      }
    }, 50);
  }
}
