/*
 * Screen where the user asks for forgotten-account instructions by username, email or mobile
 * number. A click validates the fields, hands the first valid one to ForgetAccountActionsCreator
 * and shows a wait dialog. The reply comes back as an event to onViewChangeEvent, which closes
 * that dialog and then either opens FinishInstructionsActivity or shows the error.
 */
package com.taltalin.lzeezamoduleflux.forgetAccountScreen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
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
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.InputsValidator;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.welcomeScreen.FinishInstructionsActivity;
import com.squareup.otto.Subscribe;

public class ForgetAccountActivity extends BaseActivity implements View.OnClickListener {

    private static final int BACKGROUND_DRAWABLE = android.R.color.white;
    private EditText usernameEditText, emailEditText, mobileNumberEditText;
    /**
     * Set only after a request is sent and null until then, so the event handler checks it before
     * dismissing.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void setUpToolbar() {
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        // The title goes in the toolbar's centered TextView; the action bar title is blanked so it
        // does not show twice.
        TextView mCenteredTitleTextView = (TextView) toolBar.findViewById(R.id.centeredTitleTextView);
        mCenteredTitleTextView.setText(R.string.forget_password_or_user_name);
        // getSupportActionBar can return null, so the up-arrow setup is guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    protected void setUpViews() {

        ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);

        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        mobileNumberEditText = (EditText) findViewById(R.id.mobileNumberEditText);

        Button instructionsButton = (Button) findViewById(R.id.instructionsButton);
        instructionsButton.setOnClickListener(this);
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_forget_account;
    }


    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {
        // Every event, whether success, error or another type, closes the wait dialog first.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        switch (event.getType()) {
            case ForgetAccountEvents.INSTRUCTIONS_SENT:
                instructionsComplete();
                break;
            case ForgetAccountEvents.ERROR:
                // ForgetAccountStore placed the message under the ERROR key.
                AppErrorsManager.showErrorDialog(this, (String) event.getData().get(ForgetAccountEvents.ERROR));
                break;
        }
    }


    /**
     * Finishes this screen before opening the finish screen, so going back from it does not return
     * here.
     */
    private void instructionsComplete() {
        finish();
        Intent finishIntent = new Intent(ForgetAccountActivity.this, FinishInstructionsActivity.class);
        startActivity(finishIntent);
    }


    @Override
    protected Store getActivityStore() {
        return new ForgetAccountStore(getApplicationContext());
    }

    @Override
    protected ActionsCreator getActivityActionCreator() {
        return new ForgetAccountActionsCreator(getApplicationContext());
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.instructionsButton) {
            sendInstructions();
        }
    }

    private void sendInstructions() {
        // Fields are tried in the order username, email, mobile number; the first that validates
        // is sent and the rest are ignored even if filled. The cast assumes mActionsCreator is the
        // ForgetAccountActionsCreator.
        if (InputsValidator.validate(usernameEditText.getText().toString(), InputsValidator.InputType.USERNAME))
            ((ForgetAccountActionsCreator) mActionsCreator).sendInstructions(InputsValidator.InputType.USERNAME, usernameEditText.getText().toString());
        else if (InputsValidator.validate(emailEditText.getText().toString(), InputsValidator.InputType.EMAIL))
            ((ForgetAccountActionsCreator) mActionsCreator).sendInstructions(InputsValidator.InputType.EMAIL, emailEditText.getText().toString());
        else if (InputsValidator.validate(mobileNumberEditText.getText().toString(), InputsValidator.InputType.MOBILE_NUMBER))
            ((ForgetAccountActionsCreator) mActionsCreator).sendInstructions(InputsValidator.InputType.MOBILE_NUMBER, mobileNumberEditText.getText().toString());
        else {
            String errorMessage;
            // If all three fields are empty, the fill-one-field message is shown; otherwise at
            // least one field has text that failed validation.
            if (usernameEditText.getText().length() <= 0 && emailEditText.getText().length() <= 0 && mobileNumberEditText.getText().length() <= 0)
                errorMessage = getString(R.string.fill_one_input_at_least);
            else
                errorMessage = getString(R.string.make_sure_of_input);

            AppErrorsManager.showErrorDialog(this, errorMessage);
            // Returning here keeps the wait dialog from showing when no request was sent.
            return;
        }
        // Kept in progressDialog so onViewChangeEvent can dismiss it when the reply event arrives.
        progressDialog = Utils.showWaitDialog(this);
    }


}
