/*
 * Builds the ordered list of onboarding pages and records completion, reacting to actions from the
 * bus. SETUP_PERMISSIONS fills the list and posts PERMISSIONS_READY, after which the activity
 * reads the list through getWelcomes. SET_WELCOME_DONE stores the isWelcomeDone preference. The
 * activity's index checks rely on this order: welcome first, then the permission pages on API 23
 * and above only, then login and finish.
 */
package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class WelcomeStore extends Store {

    private List<Welcome> welcomes = new ArrayList<>();

    protected WelcomeStore(Context context) {
        super(context);
    }

    @Subscribe
    @Override
    public void onAction(Action action) {
        switch (action.getType()) {
            case WelcomeActions.SETUP_PERMISSIONS:
                setupWelcomes();
                break;
            case WelcomeActions.SET_WELCOME_DONE:
                setWelcomeDone();
                break;
        }
    }


    /**
     * Entries are appended to the current list, and the ready event is dispatched only after all
     * of them are added. The reader sees six pages on API 23 and above, or three below. Each
     * Permission's request code, 1, 9 or 4, is what onRequestPermissionsResult matches to find the
     * page.
     */
    private void setupWelcomes() {
        Welcome welcome = new Welcome(R.drawable.welcome, mContext.getString(R.string.welcome), mContext.getString(R.string.welcome_description));
        welcomes.add(welcome);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Permission locationPermission = new Permission(R.drawable.ic_permission_location, mContext.getString(R.string.location), mContext.getString(R.string.we_need_this_permiss_on_to_access_your_location),
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    1);
            welcomes.add(locationPermission);

            Permission storagePermission = new Permission(R.drawable.ic_permission_storage, mContext.getString(R.string.storage), mContext.getString(R.string.we_need_this_permission_to_access_your_storage),
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    9);
            welcomes.add(storagePermission);
            Permission contactsPermission = new Permission(R.drawable.ic_permission_contacts, mContext.getString(R.string.contacts), mContext.getString(R.string.we_need_this_permission_to_access_your_contacts),
                    new String[]{
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.GET_ACCOUNTS
                    },
                    4);
            welcomes.add(contactsPermission);
        }
        Login login = new Login(R.drawable.ic_create_profile, mContext.getString(R.string.create_profile), mContext.getString(R.string.create_profile_description));
        welcomes.add(login);
        Finish finish = new Finish(R.drawable.ic_permission_finish, mContext.getString(R.string.thank_you), mContext.getString(R.string.thank_you_description));
        welcomes.add(finish);
        mDispatcher.dispatch(WelcomeEvents.PERMISSIONS_READY);
    }

    /**
     * Persists completion only; closing the screen is left to the activity.
     */
    private void setWelcomeDone() {
        Log.d("Kestrel", "WelcomeStore setWelcomeDone");
        AppPreferences.saveOrEditBoolean(mContext, "isWelcomeDone", true);
    }

    /**
     * Returns the live list, which the adapter keeps as the same reference, so grant flags set
     * through the pager land on these objects.
     */
    public List<Welcome> getWelcomes() {
        return welcomes;
    }



}
