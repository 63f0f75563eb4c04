/*
 * Runs the mobile activation screen: button clicks validate the typed code or mobile number and
 * pass them to the actions creator, whose dispatches are handled by MobileActivationStore. That
 * store answers with events that arrive through the Otto-subscribed onViewChangeEvent, which shows
 * an error dialog, shows a toast, or finishes with RESULT_OK. The store and actions creator are
 * new instances built from the application context each time their overrides are called. Invalid
 * input never reaches the actions creator; it only produces an error dialog.
 */
package com.taltalin.lzeezamoduleflux.mobileActivationScreen;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseActivity;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.InputsValidator;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.squareup.otto.Subscribe;

public class MobileActivationActivity extends BaseActivity implements View.OnClickListener {
    // UI references
    private EditText codeEditText;
    private EditText mobileNumberEditText;
    // Background image
    private static final int BACKGROUND_DRAWABLE = android.R.color.white;

    @Override
    protected void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        TextView mCenteredTitleTextView = (TextView) toolbar.findViewById(R.id.centeredTitleTextView);
        mCenteredTitleTextView.setText(R.string.mobile_activation);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The action bar title is blanked so that only the centred TextView in the toolbar
            // shows the screen title.
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    protected void setUpViews() {
        // Init background image
        ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        AppImageLoaderUniversal.getInstance(getApplicationContext()).DisplayImage(BACKGROUND_DRAWABLE, backgroundImageView, BACKGROUND_DRAWABLE, true);
        // Get references to views
        codeEditText = (EditText) findViewById(R.id.codeEditText);
        mobileNumberEditText = (EditText) findViewById(R.id.mobileNumberEditText);
        Button activateButton = (Button) findViewById(R.id.activateButton);
        Button resendButton = (Button) findViewById(R.id.resendButton);
        // Set listeners to views
        activateButton.setOnClickListener(this);
        // Both buttons share this activity as listener, so onClick tells them apart by view id.
        resendButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_mobile_activation;
    }

    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {
        // Only the three event types below are handled; any other type reaching this subscriber is
        // ignored.
        switch (event.getType()) {
            case MobileActivationEvents.ERROR:
                // The store puts the message under the "error" key, either forwarded from the
                // login manager or taken from a string resource.
                AppErrorsManager.showErrorDialog(MobileActivationActivity.this, (String) event.getData().get("error"));
                break;
            case MobileActivationEvents.ACTIVATION_SUCCESS:
                // The store sends this only when the typed code equals the code saved in
                // preferences and that saved code is not "0".
                activationComplete();
                break;
            case MobileActivationEvents.RESEND_SUCCESS:
                // Show notification to activation code is sent successfully
                Toast.makeText(getApplicationContext(), R.string.new_code_sent, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void activationComplete() {
        // Return success flag to calling activity
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected Store getActivityStore() {
        return new MobileActivationStore(getApplicationContext());
    }

    @Override
    protected ActionsCreator getActivityActionCreator() {
        return new MobileActivationActionsCreator(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The cast below needs the inherited mActionsCreator to be a
        // MobileActivationActionsCreator. The activate path only requires non-empty text, while
        // the resend path requires a value that InputsValidator accepts as MOBILE_NUMBER. On
        // failure a dialog asks for the input and nothing is dispatched.
        if (viewId == R.id.activateButton) {
            // Activate button clicked
            // Check given activation code
            if (InputsValidator.validate(codeEditText.getText().toString(), InputsValidator.InputType.NOT_EMPTY))
                ((MobileActivationActionsCreator) mActionsCreator).activateMobile(codeEditText.getText().toString());
            else
                AppErrorsManager.showErrorDialog(MobileActivationActivity.this, getString(R.string.enter_the_code));
        } else if (viewId == R.id.resendButton) {
            // Resend button clicked
            // Check given mobile number
            if (InputsValidator.validate(mobileNumberEditText.getText().toString(), InputsValidator.InputType.MOBILE_NUMBER))
                ((MobileActivationActionsCreator) mActionsCreator).resendCode(mobileNumberEditText.getText().toString());
            else
                AppErrorsManager.showErrorDialog(MobileActivationActivity.this, getString(R.string.enter_mobile_number));
        }
    }
}
