/*
 * Wraps Facebook login for one activity and turns it into a FacebookUser or an error message.
 * getInstance keeps a single instance tied to an activity. With no token, login starts the SDK
 * login flow, whose result returns through the FacebookCallback methods once the activity forwards
 * onActivityResult; with an existing token, login fetches the user at once. Both paths end in
 * getSelfUser, which runs a Graph "me" request and posts the parsed user or the error onto the UI
 * thread of the stored activity. The activity is held in one weak static reference that every
 * instance shares.
 */
package com.taltalin.lzeezamoduleflux.core.managers.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager implements FacebookCallback<LoginResult> {

    private static FacebookManager instance = null;
    /**
     * Static, so building a manager for a new activity repoints every existing instance at it; the
     * weak reference keeps the manager from holding a finished activity alive.
     */
    private static WeakReference<Activity> mActivity;
    /**
     * Each instance owns its own callback manager, and onActivityResult feeds results into it.
     */
    private final CallbackManager callbackManager;
    /**
     * Set by login and read by every result path; while it is null, results are only logged or
     * dropped.
     */
    private FacebookLoginCallback loginCallback;

    private FacebookManager(Activity context) {
        mActivity = new WeakReference<>(context);

        callbackManager = CallbackManager.Factory.create();
        // Makes this object the receiver of login results delivered through its callback manager.
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    public static FacebookManager getInstance(Activity context) {
        // A new manager is built when none exists or when a different activity is passed; it has a
        // new callback manager and no login callback. The same activity gets the cached instance.
        if (instance == null || mActivity.get() != context)
            instance = new FacebookManager(context);

        return instance;
    }

    /**
     * Must be called from the activity's onActivityResult, otherwise the SDK never reaches
     * onSuccess, onCancel or onError.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login(FacebookLoginCallback callback) {
        Log.d("FacebookLoginCallback", "yescall");
        // Stored before either branch because both branches report to it asynchronously.
        loginCallback = callback;
        if (!this.isLoggedIn()) {
            // Asks only for public_profile; the outcome arrives later in onSuccess, onCancel or
            // onError.
            LoginManager.getInstance().logInWithReadPermissions(mActivity.get(), Collections.singletonList("public_profile"));
        } else {
            // Refreshes the SDK's cached Profile; the user passed back is built from the Graph
            // response instead.
            Profile.fetchProfileForCurrentAccessToken();

            getSelfUser(AccessToken.getCurrentAccessToken(), new GeneralCallback<FacebookUser>() {
                @Override
                public void onDone(FacebookUser user) {
                    Log.e("AppLog", "FacebookManager getSelfUser Done");

                    if (loginCallback != null) {
                        loginCallback.onLoginSucceed(user);
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e("AppLog", "FacebookManager getSelfUser Error");

                    if (loginCallback != null) {
                        loginCallback.onError(error);
                    }
                }
            });
        }
    }

    private boolean isLoggedIn() {
        // Any non-null current access token counts as logged in.
        return (AccessToken.getCurrentAccessToken() != null);
    }

    public void logout() {
        try {
            LoginManager.getInstance().logOut();
            // Dropping the singleton makes the next getInstance build a fresh manager and callback
            // manager.
            instance = null;

        } catch (Exception e) {
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.e("AppLog", "FacebookManager onSuccess");
        Profile.fetchProfileForCurrentAccessToken();

        // The user is fetched only when the SDK holds a current token after the login; with no
        // token, no callback fires.
        if (AccessToken.getCurrentAccessToken() != null) {
            getSelfUser(AccessToken.getCurrentAccessToken(), new GeneralCallback<FacebookUser>() {
                @Override
                public void onDone(FacebookUser user) {
                    Log.e("AppLog", "FacebookManager getSelfUser Done");

                    if (loginCallback != null) {
                        loginCallback.onLoginSucceed(user);
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e("AppLog", "FacebookManager getSelfUser Error");

                    if (loginCallback != null) {
                        loginCallback.onError(error);
                    }
                }
            });
        }
    }

    /**
     * Requests the "me" node and builds a FacebookUser from its JSON; the user or the error is
     * passed to callback on the UI thread through the stored activity.
     */
    private void getSelfUser(AccessToken accessToken, final GeneralCallback<FacebookUser> callback) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // A Graph error and a JSON failure both reach the caller as the
                    // no_internet_connection message; the Graph error text is only logged.
                    if (response.getError() == null) {
                        String id = object.getString("id");
                        String name = object.getString("name");
                        // Email is optional: it stays null and unset on the user when the response
                        // has no email key.
                        String email = null;
                        if (object.has("email")) {
                            email = object.getString("email");
                        }
                        // Gender and the nested picture.data.url are required here; a missing key
                        // throws JSONException and takes the catch path below.
                        String gender = object.getString("gender");
                        String imageUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");

                        final FacebookUser user = new FacebookUser();
                        if (id != null) {
                            user.setId(id);
                        }
                        if (name != null) {
                            user.setName(name);
                        }
                        if (email != null) {
                            user.setEmail(email);
                        }
                        if (imageUrl != null) {
                            user.setProfilePicturePath(imageUrl);
                        }
                        if (gender != null) {
                            user.setGender(gender);
                        }

                        Log.e("AppLog", "FacebookManager GraphRequest onCompleted Done");
                        if (callback != null) {
                            // Posting through runOnUiThread makes the caller's code run on the UI
                            // thread, whatever thread this callback runs on.
                            mActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDone(user);
                                }
                            });
                        }
                    } else {
                        Log.e("AppLog", "FacebookManager onError = " + response.getError().getErrorMessage());
                        if (callback != null) {
                            mActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(mActivity.get().getString(R.string.no_internet_connection));
                                }
                            });
                        }
                    }

                } catch (JSONException exception) {
                    Log.d("AppLog", "FacebookException = " + exception.getMessage());
                    if (callback != null) {
                        mActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(mActivity.get().getString(R.string.no_internet_connection));
                            }
                        });
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        // This field list decides which keys the parsing above can read; picture.type(large) asks
        // for the large picture variant.
        parameters.putString("fields", "id,name,gender,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        Activity tempContext = mActivity.get();

        instance = null;
        // Rebuilds the manager for the same activity after a cancel, with a fresh callback manager
        // registered with LoginManager. The new instance has no login callback, so the cancel
        // message goes through this instance's callback.
        instance = new FacebookManager(tempContext);

        if (loginCallback != null) {
            loginCallback.onError(tempContext.getString(R.string.operation_canceled));
        }
    }

    @Override
    public void onError(FacebookException exception) {
        Log.e("AppLog", "FacebookManager onError = " + exception.getMessage());
        if (loginCallback != null) {
            loginCallback.onError(mActivity.get().getString(R.string.no_internet_connection));
        }
    }
}
