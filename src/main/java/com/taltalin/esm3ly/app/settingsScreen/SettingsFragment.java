/*
 * Builds the settings screen from a preference XML resource and handles three entries: clearing
 * the image cache after a confirmation dialog, opening the sign-up screen in edit mode, and
 * pushing the notification switch to the server. The fragment listens to all three itself and
 * tells them apart by preference key. When no current user exists, the profile and notification
 * entries are hidden, so only cache clearing stays reachable.
 */
package com.taltalin.esm3ly.app.settingsScreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ViewTreeObserver;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.signUpScreen.SignUpActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public SettingsFragment() {
    }

    /**
     * Ensures the white background is set once; the global layout listener fires on every layout
     * pass and is never removed, so this flag stops it from setting the color again each time.
     */
    protected boolean isInit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time the host activity is created, so Crashlytics is started before any of the
        // preference handlers below can run.
        Fabric.with(getActivity(), new Crashlytics());


        if (getView() != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!isInit) {
                        getView().setBackgroundColor(Color.WHITE);
                        isInit = true;
                    }
                }
            });
        }
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Must come before the findPreference calls, which return null for keys not yet loaded,
        // and the listener calls below would then throw.
        addPreferencesFromResource(R.xml.preferences);

        Preference clearCache = findPreference("clearCache");
        Preference editProfile = findPreference("editProfile");
        // The cast requires the preferences XML to declare "allow_notifications" as a
        // SwitchPreference.
        SwitchPreference allow_notifications = (SwitchPreference) findPreference("allow_notifications");

        clearCache.setOnPreferenceClickListener(this);
        editProfile.setOnPreferenceClickListener(this);
        allow_notifications.setOnPreferenceChangeListener(this);

        // The summary shows the username, and the user-only entries are hidden when nobody is
        // signed in.
        User user = AppUser.getCurrentUser();
        if (user != null) {
            editProfile.setSummary(user.getUsername());
        } else {
            editProfile.setVisible(false);
            allow_notifications.setVisible(false);
        }

    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Both branches need the activity, so without it the click is consumed and nothing else
        // happens.
        if (getActivity() == null)
            return true;

        if (preference.getKey().equals("clearCache")) {

            AppErrorsManager.showSuccessDialog(getActivity(), getString(R.string.are_you_want_clear_cache), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Uses the application context to get the image loader, not the fragment's
                    // activity.
                    AppImageLoaderUniversal.getInstance(getActivity().getApplicationContext()).clearCache();
                }
            }, new DialogInterface.OnClickListener() {
                // The second dialog callback is empty, so that choice only closes the dialog.
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });


        } else if (preference.getKey().equals("editProfile")) {

            Intent editProfile = new Intent(getActivity(), SignUpActivity.class);
            // Passes "editMode" as true so SignUpActivity can tell an edit launch from a new
            // sign-up.
            editProfile.putExtra("editMode", true);
            getActivity().startActivity(editProfile);

        }

        return true;
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {

        // Changes to any other key are accepted without side effects.
        if (!preference.getKey().equals("allow_notifications"))
            return true;

        if (AppUser.getCurrentUser() == null || getActivity() == null)
            return true;

        // Sends the negation of the stored "allow_notifications" value rather than the new value
        // o. The change listener runs before the switch saves its new state, so if AppPreferences
        // reads the same store, the stored value is still the old one. For example, a stored true
        // sends false.
        ConnectionManagerProvider.getNewConnectionManager(getActivity().getApplicationContext())
                .changeNotificationSettings(AppUser.getCurrentUser().getUserId(), !AppPreferences.getBoolean(getActivity().getApplicationContext(), "allow_notifications"));

        // Returns true whatever the server call does, so the switch always keeps the user's new
        // position.
        return true;
    }
}
