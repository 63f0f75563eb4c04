/*
 * Login screen: collects username and password or starts a Facebook or Twitter login, shows a wait
 * dialog, and hands the request to LoginActionsCreator. LoginStore turns the resulting LOGIN
 * action into a LoginEvents event that reaches onViewChangeEvent, which closes the dialog and
 * either finishes with RESULT_OK or shows the error. SDK login results come back through
 * onActivityResult, which forwards them to the lazily created Facebook manager and Twitter button.
 * Leaving by back or skip opens a fixed main activity in another package.
 */
package com.taltalin.lzeezamoduleflux.loginScreen;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseActivity;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.managers.facebook.FacebookManager;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.forgetAccountScreen.ForgetAccountActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.InputsValidator;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
  private static final int BACKGROUND_DRAWABLE = android.R.color.white;
  /**
   * Set by login and the social buttons; onViewChangeEvent dismisses it when any event arrives.
   */
  private ProgressDialog progressDialog;
  private EditText usernameEditText;
  private EditText passwordEditText;
  /**
   * Created on first Facebook click and reused; onActivityResult forwards to it only once it
   * exists.
   */
  private FacebookManager facebookManager;
  /**
   * Created on first Twitter click and reused; never added to the layout, it only drives the
   * Twitter SDK flow.
   */
  private TwitterLoginButton twitterLoginButton;

  @Override protected void setUpToolbar() {
    // connect ToolBar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
    setSupportActionBar(toolbar);
    // setTitle of toolbar
    TextView mCenteredTitleTextView = (TextView) toolbar.findViewById(R.id.centeredTitleTextView);
    mCenteredTitleTextView.setText(R.string.login);
    // use back button of android
    if (getSupportActionBar() != null) {
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // Empty because the title text is shown in the centered TextView instead.
      getSupportActionBar().setTitle("");
    }
  }

  @Override protected void setUpViews() {
    ImageView loginBackgroundImageView = (ImageView) findViewById(R.id.loginBackgroundImageView);
    AppImageLoaderUniversal.getInstance(getApplicationContext())
        .DisplayImage(BACKGROUND_DRAWABLE, loginBackgroundImageView, BACKGROUND_DRAWABLE, true);
    usernameEditText = (EditText) findViewById(R.id.usernameEditText);
    passwordEditText = (EditText) findViewById(R.id.passwordEditText);
    final Button loginButton = (Button) findViewById(R.id.loginButton);
    final Button forgetButton = (Button) findViewById(R.id.forgetButton);
    final Button facebookButton = (Button) findViewById(R.id.facebookButton);
    final Button twitterButton = (Button) findViewById(R.id.twitterButton);
    final Button skippButton = (Button) findViewById(R.id.skippButton);
    loginButton.setOnClickListener(this);
    facebookButton.setOnClickListener(this);
    twitterButton.setOnClickListener(this);
    forgetButton.setOnClickListener(this);
    skippButton.setOnClickListener(this);
    // The keyboard action on the password field submits like the login button; event is null when
    // the soft keyboard's IME action fires rather than a key.
    passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A hardware Enter calls this for its key down and its key up; only the down logs in.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) login();
        // Returning true consumes the action for every key event, including the ignored key up.
        return true;
      }
    });
  }

  @Override protected int getLayoutResourceId() {
    return R.layout.activity_login;
  }

  @SuppressWarnings("unused")
  @Subscribe @Override
  public void onViewChangeEvent(Event event) {
    // Closed for every event type, including ones this screen ignores.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    switch (event.getType()) {
      case LoginEvents.LOGIN_COMPLETED:
        loginCompleted();
        break;
      case LoginEvents.ERROR:
        // The message is stored under the key ERROR, the same string as the event type.
        AppErrorsManager.showErrorDialog(this, (String) event.getData().get(LoginEvents.ERROR));
        break;
      default:
        break;
    }
  }

  private void loginCompleted() {
    // RESULT_OK tells the starting activity that login succeeded; the IsLoginUser flag records it
    // in preferences.
    setResult(RESULT_OK);
    AppPreferences.saveOrEditBoolean(getApplicationContext(), "IsLoginUser", true);
    finish();
  }

  @Override protected Store getActivityStore() {
    // Pairs with the creator below: this store turns that creator's LOGIN actions into the events
    // handled here.
    return new LoginStore(getApplicationContext());
  }

  @Override protected ActionsCreator getActivityActionCreator() {
    return new LoginActionsCreator(getApplicationContext());
  }

  private void login() {
    // On invalid input validateInputs has already shown a dialog, so no wait dialog opens.
    if (validateInputs()) {
      progressDialog = Utils.showWaitDialog(this);
      // Fields are sent exactly as typed, without trimming.
      User user =
          new User(usernameEditText.getText().toString(), passwordEditText.getText().toString());
      ((LoginActionsCreator) mActionsCreator).login(user);
    }
  }

  private boolean validateInputs() {
    // Username is checked first; if it fails only its error shows and the password is not checked.
    // A null field counts as invalid.
    if (usernameEditText != null && InputsValidator.validate(usernameEditText.getText().toString(),
        InputsValidator.InputType.NOT_EMPTY)) {
      if (passwordEditText != null && InputsValidator.validate(passwordEditText.getText().toString(),
          InputsValidator.InputType.PASSWORD)) {
        return true;
      } else {
        AppErrorsManager.showErrorDialog(this, getString(R.string.you_must_enter_the_password));
      }
    } else {
      AppErrorsManager.showErrorDialog(this, getString(R.string.you_must_enter_the_username));
    }
    return false;
  }

  /**
   * Social logins open the wait dialog before starting; it closes only when a LoginEvents event
   * arrives.
   */
  @Override public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.loginButton) {
      login();
    } else if (id == R.id.facebookButton) {
      progressDialog = Utils.showWaitDialog(this);
      if (facebookManager == null) {
        facebookManager = FacebookManager.getInstance(this);
      }
      ((LoginActionsCreator) mActionsCreator).facebookLogin(facebookManager);
    } else if (id == R.id.twitterButton) {
      progressDialog = Utils.showWaitDialog(this);
      if (twitterLoginButton == null) {
        twitterLoginButton = new TwitterLoginButton(this);
      }
      ((LoginActionsCreator) mActionsCreator).twitterLogin(twitterLoginButton);
    } else if (id == R.id.forgetButton) {
      startActivity(new Intent(this, ForgetAccountActivity.class));
    } else if (id == R.id.skippButton) {
      // Skip goes through onBackPressed, so it also opens the main activity.
      onBackPressed();
    }
  }

  /**
   * Both SDKs deliver their login results here; a manager or button not yet created is skipped.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (twitterLoginButton != null) {
      twitterLoginButton.onActivityResult(requestCode, resultCode, data);
    }
    if (facebookManager != null) {
      facebookManager.onActivityResult(requestCode, resultCode, data);
    }
  }


  @Override public void onBackPressed() {
    // The launch and finish below still run after super handles back.
    super.onBackPressed();
   Intent launchIntent = new Intent(Intent.ACTION_MAIN);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    // Targets an activity by fixed package and class name, so startActivity needs that app
    // installed.
    ComponentName cp = new ComponentName("com.taltalin.esm3ly", "com.taltalin.esm3ly.app.mainScreen.MainActivity");
    launchIntent.setComponent( cp );
    startActivity(launchIntent);
    finish();
  }
}
