/*
 * Runs one form that either creates an account or, when the launching intent sets the editMode
 * extra, edits the current user's profile. setUpViews wires the fields and buttons; register or
 * editProfile validates the tagged inputs, shows a wait dialog and hands a fresh User to
 * SignUpActionsCreator. The store answers with an event that onViewChangeEvent receives, which
 * closes the dialog and either finishes with RESULT_OK or shows the error. setUpViews reads
 * mCenteredTitleTextView, so setUpToolbar has to run before it. Picked photos and the mobile
 * activation screen come back through onActivityResult.
 */
package com.taltalin.lzeezamoduleflux.signUpScreen;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseActivity;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.Gender;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.core.models.UserType;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.dateTimePicker.DatePickerCallback;
import com.taltalin.lzeezamoduleflux.dateTimePicker.DateTimePickerManager;
import com.taltalin.lzeezamoduleflux.mobileActivationScreen.MobileActivationActivity;
import com.taltalin.lzeezamoduleflux.picturePicker.PickPictureManager;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.InputsValidator;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SignUpActivity extends BaseActivity implements DatePickerCallback
{
    /**
     * Request code that onActivityResult matches to finish sign-up after the activation screen
     * returns.
     */
    private static final int MOBILE_ACTIVATION_REQUEST = 55;
    /**
     * While false, a completed registration never opens the activation screen and goes straight to
     * signUpComplete.
     */
    private static final boolean IS_MOBILE_ACTIVATION_REQUIRED = false;
    private static final int BACKGROUND_DRAWABLE = android.R.color.white;

    private TextView mCenteredTitleTextView;
    private ProgressDialog progressDialog;

    /**
     * Fields checked by validateInputs, in the order they are added; only those tagged with an
     * InputType under R.string.required are validated.
     */
    private List<EditText> inputs;

    private EditText usernameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView dateBirthTextView;
    private Spinner genderSpinner;
    private EditText mobileNumberEditText;
    private ImageView userPhotoImageView;

    /**
     * Birth date in milliseconds; stays 0 until a date is picked or loaded from the current user,
     * and is sent as is.
     */
    private long dateOfBirth = 0;

    private PickPictureManager pictureManager;

    private boolean isEditMode;
    /**
     * URL of the chosen or existing profile picture, set by fillUserData or by a picked image in
     * onActivityResult and copied into the User on submit.
     */
    private String profileImageUrl;

    @Override
    protected void setUpToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        mCenteredTitleTextView = (TextView) toolbar.findViewById(R.id.centeredTitleTextView);
        mCenteredTitleTextView.setText(R.string.sign_up);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    protected void setUpViews()
    {
        // The mode is read first because the edit branch below changes the title, the button text
        // and the field contents.
        isEditMode = getIntent().getBooleanExtra("editMode", false);

        if (inputs == null)
            inputs = new ArrayList<EditText>();

        ImageView signupBackgroundImageView = (ImageView) findViewById(R.id.signupBackgroundImageView);
        AppImageLoaderUniversal.getInstance(getApplicationContext()).DisplayImage(BACKGROUND_DRAWABLE, signupBackgroundImageView, BACKGROUND_DRAWABLE, true);

        userPhotoImageView = (ImageView) findViewById(R.id.userPhotoImageView);
        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        // The tag, keyed by the R.string.required id, marks the field as required and tells
        // validateInputs which rule to apply.
        usernameEditText.setTag(R.string.required, InputsValidator.InputType.USERNAME);
        inputs.add(usernameEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        emailEditText.setTag(R.string.required, InputsValidator.InputType.EMAIL);
        inputs.add(emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordEditText.setTag(R.string.required, InputsValidator.InputType.PASSWORD);
        inputs.add(passwordEditText);
        dateBirthTextView = (TextView) findViewById(R.id.dateBirthTextView);
        genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
        mobileNumberEditText = (EditText) findViewById(R.id.mobileNumberEditText);
        // The mobile number is added without a tag, so validateInputs skips it and it may be left
        // empty.
        inputs.add(mobileNumberEditText);
        Button registerButton = (Button) findViewById(R.id.registerButton);

        if (isEditMode)
        {
            // The username cannot be changed in edit mode; fillUserData fills the other fields
            // from AppUser.
            usernameEditText.setEnabled(false);
            mCenteredTitleTextView.setText(R.string.edit_profile);
            registerButton.setText(R.string.edit);
            fillUserData();
        }

        // Tapping the photo opens the picture picker; its result arrives in onActivityResult.
        pictureManager = new PickPictureManager(this);
        userPhotoImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pictureManager.showPickDialog();
            }
        });
        dateBirthTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DateTimePickerManager.showDatePicker(v, SignUpActivity.this, SignUpActivity.this);
            }
        });
        // One button serves both modes; the mode read at setup decides which request is sent.
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isEditMode)
                {
                    editProfile();
                } else
                {
                    register();
                }
            }
        });

        // Recolors the view showing the selected item, which is the spinner's first child, each
        // time a selection is made.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.signup_text_fields_color));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The IME action on the password field moves on to the date picker instead of
                // submitting; a hardware Enter acts on its key down only.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    dateBirthTextView.performClick();
                return true;
            }
        });

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The IME action on the email field submits the form immediately; a hardware Enter
                // submits on its key down only.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                {
                    return true;
                }
                if (isEditMode)
                {
                    editProfile();
                }
                else
                {
                    register();
                }
                return true;
            }
        });
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.activity_signup;
    }

    /**
     * Any event first closes the wait dialog, so a registration result or an error ends the
     * loading state.
     */
    @Override
    @Subscribe
    public void onViewChangeEvent(Event event)
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        switch (event.getType())
        {
            case SignUpEvents.REGISTER_COMPLETED:

                // With the activation flag off this condition is false; when on, only a mobile
                // number that passes MOBILE_NUMBER validation opens the activation screen.
                if (IS_MOBILE_ACTIVATION_REQUIRED && InputsValidator.validate(mobileNumberEditText.getText().toString(), InputsValidator.InputType.MOBILE_NUMBER))
                {
                    openMobileActivationScreen();
                }
                else
                {
                    signUpComplete();
                }
                break;
            case SignUpEvents.ERROR:
                // The error text comes from the error key that SignUpStore put in the event.
                AppErrorsManager.showErrorDialog(this, (String) event.getData().get("error"));
                break;
        }
    }

    private void openMobileActivationScreen()
    {
        startActivityForResult(new Intent(this, MobileActivationActivity.class), MOBILE_ACTIVATION_REQUEST);
    }

    /**
     * Reports success to the caller and records a logged-in flag in preferences before closing.
     */
    private void signUpComplete()
    {
        setResult(RESULT_OK);
        AppPreferences.saveOrEditBoolean(getApplicationContext(), "IsLoginUser", true);
        finish();
    }


    @Override
    protected Store getActivityStore()
    {
        return new SignUpStore(getApplicationContext());
    }

    /**
     * register and editProfile cast mActionsCreator back to SignUpActionsCreator, so the creator
     * returned here must stay that type.
     */
    @Override
    protected ActionsCreator getActivityActionCreator()
    {
        return new SignUpActionsCreator(getApplicationContext());
    }

    /**
     * Called by the date picker opened from dateBirthTextView; shows the formatted date, keeps the
     * millisecond value for the User and moves focus on to the mobile number.
     */
    @Override
    public void onDatePicked(View view, String date, int year, int month, int day, long dateInMillis)
    {
        ((TextView) view).setText(date);
        dateOfBirth = dateInMillis;
        mobileNumberEditText.requestFocus();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the picture manager, and only a non-null URL replaces the current
        // profile image.
        String pickedImageUrl = pictureManager != null ? pictureManager.onActivityResult(requestCode, resultCode, data) : null;

        if (pickedImageUrl != null)
        {
            profileImageUrl = pickedImageUrl;
            AppImageLoaderUniversal.getInstance(getApplicationContext()).DisplayImage(profileImageUrl, userPhotoImageView, R.drawable.empty_profile);
        }

        // Any result for the activation request, whatever its resultCode, completes sign-up.
        if (requestCode == MOBILE_ACTIVATION_REQUEST)
        {
            signUpComplete();
        }
    }

    /**
     * Does nothing when no current user exists, leaving the form empty.
     */
    private void fillUserData()
    {
        User user = AppUser.getCurrentUser();
        if (user != null)
        {
            usernameEditText.setText(user.getUsername());
            emailEditText.setText(user.getEmail());
            mobileNumberEditText.setText(user.getMobileNumber());
            dateOfBirth = user.getDateOfBirth();
            dateBirthTextView.setText(DateTimePickerManager.getDisplayDate(dateOfBirth));
            // The stored gender value is used directly as the spinner position, matching how
            // register maps the position back through Gender.fromInt.
            genderSpinner.setSelection(user.getGender());
            profileImageUrl = user.getProfilePictureUrl();
            // A URL shorter than two characters counts as no picture and leaves the default image
            // in place.
            if (profileImageUrl != null && profileImageUrl.length() > 1)
                AppImageLoaderUniversal.getInstance(getApplicationContext()).DisplayImage(profileImageUrl, userPhotoImageView, R.drawable.empty_profile);
        }
    }

    /**
     * Builds a new account from the form; nothing is sent and no dialog is shown if validation
     * fails.
     */
    private void register()
    {
        if (validateInputs())
        {
            Log.d("validateInputs", "yesk");
            progressDialog = Utils.showWaitDialog(this);
            User user = new User();
            user.setUsername(usernameEditText.getText().toString());
            user.setEmail(emailEditText.getText().toString());
            user.setPassword(passwordEditText.getText().toString());
            user.setMobileNumber(mobileNumberEditText.getText().toString());
            user.setDateOfBirth(dateOfBirth);
            user.setGender(Gender.fromInt(genderSpinner.getSelectedItemPosition()).getType());
            user.setProfilePictureUrl(profileImageUrl);
            user.setUserType(UserType.APP.getType());
            ((SignUpActionsCreator) mActionsCreator).register(user);
        }
    }

    private void editProfile()
    {
        if (validateInputs())
        {
            progressDialog = Utils.showWaitDialog(this);
            User user = new User();
            // The id comes from the current user, so edit mode expects AppUser to hold one; the
            // disabled username field sends the loaded value.
            user.setUserId(AppUser.getCurrentUser().getUserId());
            user.setUsername(usernameEditText.getText().toString());
            user.setEmail(emailEditText.getText().toString());
            // The password is sent even when left blank, since validateInputs skips the password
            // rule in edit mode.
            user.setPassword(passwordEditText.getText().toString());
            user.setMobileNumber(mobileNumberEditText.getText().toString());
            user.setDateOfBirth(dateOfBirth);
            user.setGender(Gender.fromInt(genderSpinner.getSelectedItemPosition()).getType());
            // Unlike register, a URL under two characters is sent as null rather than as is.
            user.setProfilePictureUrl(profileImageUrl != null && profileImageUrl.length() > 1 ? profileImageUrl : null);
            user.setUserType(UserType.APP.getType());
            ((SignUpActionsCreator) mActionsCreator).editProfile(user);
        }
    }

    /**
     * Walks the inputs in the order username, email, password, mobile and stops at the first one
     * that fails its rule, showing a dialog built from that field's hint. Example: a valid
     * username with a bad email shows the email hint and returns false without checking the
     * password.
     */
    private boolean validateInputs()
    {
        for (EditText editText : inputs)
        {
            InputsValidator.InputType inputType = (InputsValidator.InputType) editText.getTag(R.string.required);
            Log.d("inputType", inputType+"k");
            if (inputType == null)
                continue;
            Log.d("inputType", editText.getHint()+"k");
            if (!InputsValidator.validate(editText.getText().toString(), inputType))
            {
                // In edit mode a failing password is skipped so the profile can be saved without
                // entering it again.
                if (inputType.getType() == InputsValidator.InputType.PASSWORD.getType() && isEditMode) // to bypass edit password case
                    continue;
                   
               AppErrorsManager.showErrorDialog(this, getString(R.string.you_must_enter_the) + editText.getHint().toString());

                Log.d("NotValid", "yes");
               return false;

            }
        }

        return true;
    }

    /**
     * After the default back handling, launches a fixed main activity of another package as a
     * launcher intent with FLAG_ACTIVITY_CLEAR_TOP, then finishes this screen.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cp = new ComponentName("com.taltalin.esm3ly", "com.taltalin.esm3ly.app.mainScreen.MainActivity");
        launchIntent.setComponent(cp);
        startActivity(launchIntent);
        finish();
    }

}
