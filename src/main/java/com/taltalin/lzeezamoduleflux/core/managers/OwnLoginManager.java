/*
 * Handles account requests to a remote web service: creating, signing in, editing, recovering and
 * activating by mobile. Each public operation first asks InternetConnectionUtils whether a
 * connection exists, then runs its request as a task on a shared thread pool. Each task builds one
 * post_data string of quoted fields plus the app's required parameters and sends it through
 * NetworkClientManager. The reply is read as a JSON array whose first object carries an integer
 * status, and the outcome goes to the caller's callback; a null reply is reported as no connection
 * and a parse failure as a server error. The current user held by AppUser decides whether login
 * reaches the network at all, and signUp and editProfile log it out.
 */
package com.taltalin.lzeezamoduleflux.core.managers;

import android.content.Context;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.core.callbacks.ForgetAccountCallback;
import com.taltalin.lzeezamoduleflux.core.callbacks.LoginCallback;
import com.taltalin.lzeezamoduleflux.core.callbacks.SendMobileActivationCodeCallback;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.utils.InputsValidator;
import com.taltalin.lzeezamoduleflux.utils.InternetAvailableCallback;
import com.taltalin.lzeezamoduleflux.utils.InternetConnectionUtils;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Own implementation of {@link LoginManager}
 */
public class OwnLoginManager implements LoginManager {

    /**
     * Used for the connectivity checks and to look up the localized error strings; it is the
     * context given to the constructor and is kept for the manager's lifetime.
     */
    private Context mContext;
    /**
     * One pool shared by every operation, so at most five requests run at a time and further ones
     * wait in its queue. Success and server-side errors are reported from these pool threads, so a
     * callback that touches views must move to the main thread itself.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(5);
    /**
     * Performs the HTTP calls; every caller here reports a null result from its request method as
     * no internet connection.
     */
    private NetworkClientManager mClientManager = new NetworkClientManager();

    /**
     * Protected, so instances are made from this package or a subclass rather than by any caller.
     */
    protected OwnLoginManager(Context context) {
        mContext = context;
    }

    @Override
    public void signUp(final User user, final LoginCallback callback) {
        Log.d("signUp", "callk");
        // The logout happens before connectivity is even checked, so it is not undone if the sign
        // up then fails.
        if (AppUser.getCurrentUser() != null) {
            //First logout current user, then sign up the new one
            AppUser.logOut();
        }

            //new signup
            InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
                @Override
                public void onInternetAvailable(boolean isAvailable) {
                    if (isAvailable) {
                        // The download and the HTTP request run on the pool, never on the thread
                        // that delivered the connectivity result.
                        mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Stays null when there is no picture or it cannot be read; the
                                // request then goes out without image data instead of failing.
                                byte[] profilePictureData = null;
                                // A path beginning with http, which also covers https, is treated
                                // as a remote image to download; any other non-null value is read
                                // as a local file path.
                                if (user.getProfilePictureUrl() != null && user.getProfilePictureUrl().startsWith("http")) {
                                    //External picture
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    try {
                                        URL url = new URL(user.getProfilePictureUrl());
                                        InputStream is;
                                        // Reads in 4 KiB chunks; a 10,000-byte image takes at
                                        // least three reads (4096 + 4096 + 1808), each appended to
                                        // bos.
                                        byte[] chunk = new byte[1024 * 4];
                                        int n;

                                        // Read image from the url
                                        is = url.openStream();
                                        try {
                                            // The loop ends when read returns -1 at end of stream;
                                            // the > 0 test also stops it on a zero-length read.
                                            while ((n = is.read(chunk)) > 0) {
                                                bos.write(chunk, 0, n);
                                            }
                                        } finally {
                                            // Closing in finally releases the stream even when a
                                            // read throws; that exception still reaches the outer
                                            // catch, which leaves the picture data null.
                                            is.close();
                                        }
                                        profilePictureData = bos.toByteArray();
                                    } catch (IOException e) {
                                    }
                                } else if (user.getProfilePictureUrl() != null && !user.getProfilePictureUrl().startsWith("http")) {
                                    //Local picture (local device)
                                    File file = new File(user.getProfilePictureUrl());
                                    // The buffer is sized from the file length; a missing file
                                    // reports length 0, and opening it then throws, which resets
                                    // the data to null below.
                                    profilePictureData = new byte[(int) file.length()];
                                    try {
                                        FileInputStream inputStream = new FileInputStream(file);
                                        inputStream.read(profilePictureData);
                                        inputStream.close();
                                    } catch (Exception e) {
                                        // Any failure here drops the picture rather than aborting
                                        // the sign up.
                                        profilePictureData = null;
                                    }
                                }
                                HashMap<String, String> params = new HashMap<String, String>();
                                // Fields are joined by hand with single-quoted keys, each value
                                // passing through quote so embedded quotes and backslashes are
                                // escaped. The required parameters are spliced in straight after
                                // the email value with no separator, so that text must carry its
                                // own leading comma or be empty. A missing social media id is sent
                                // as an empty string rather than as the text null.
                                String json = "{'username':" + quote(user.getUsername()) +
                                        ",'pwd':" + quote(user.getPassword()) +
                                        ",'email':" + quote(user.getEmail()) + Utils.getRequiredParameters(mContext) +
                                        ",'gender':" + quote(user.getGender()) +
                                        ",'mobile_no':" + quote(user.getMobileNumber()) +
                                        ",'birthDate':" + quote(user.getDateOfBirth()) +
                                        ",'user_type':" + quote(user.getUserType()) +
                                        ",'social_media_id':" + quote(user.getSocialMediaId() != null ? user.getSocialMediaId() : "") +
                                        "}";
                                // The whole object travels as the single form field post_data.
                                params.put("post_data", json);

                                String result = null;
                                // The byte-array overload carries the picture; null is passed when
                                // there is none.
                                result = mClientManager.request("https://api.example/web-services/register.php", params, profilePictureData);
                                if (result != null) {
                                    Log.d("register", result + "k");
                                    try {
                                        // The reply must be a JSON array whose first object holds
                                        // the status; a non-array reply, an empty array or a
                                        // missing status throws and is reported as a server error
                                        // by the catch below.
                                        JSONArray obj = new JSONArray(result);
                                        JSONObject jsonObject = obj.getJSONObject(0);
                                        int status = jsonObject.getInt("status");
                                        // Status 1 means created, 2 that the email is taken and 3
                                        // that the username is taken; any other value is a server
                                        // error.
                                        if (status == 1) {
                                            String userId = jsonObject.getString("user_id");
                                            // The passed-in User is updated in place with the
                                            // server's id and handed back, so the caller's own
                                            // object is the one returned.
                                            user.setUserId(userId);
                                            // Only a non-empty social media id counts; an empty
                                            // string is handled as a normal account and keeps its
                                            // email.
                                            if (user.getSocialMediaId() != null && user.getSocialMediaId().length() > 0) {
                                                //Social media users are returned without an email
                                                user.setEmail(null);
                                            }
                                            Log.d("DevLog", "SignUp done");

                                            if (callback != null) {
                                                callback.onLoginDone(user);
                                            }
                                        } else if (status == 2) {
                                            if (callback != null) {
                                                callback.onError(mContext.getString(R.string.email_exist));
                                            }
                                        } else if (status == 3) {
                                            if (callback != null) {
                                                callback.onError(mContext.getString(R.string.username_exist));
                                            }
                                        } else {
                                            if (callback != null) {
                                                callback.onError(mContext.getString(R.string.server_error));
                                            }
                                        }
                                    } catch (Exception e) {
                                        //Unreadable server response
                                        if (callback != null) {
                                            callback.onError(mContext.getString(R.string.server_error));
                                        }
                                    }
                                } else {
                                    //No response
                                    if (callback != null) {
                                        // A null result gets the same message as a failed
                                        // connectivity check up front.
                                        callback.onError(mContext.getString(R.string.no_internet_connection));
                                    }
                                }
                            }
                        });
                    } else {
                        //No connection
                        if (callback != null) {
                            // Reported from whatever thread delivered the connectivity result, not
                            // from the pool.
                            callback.onError(mContext.getString(R.string.no_internet_connection));
                        }
                    }
                }
            });
    }

    @Override
    public void login(User user, LoginCallback callback) {
        // A request goes out only when no user is cached; otherwise the cached user is returned at
        // once and the credentials in user are ignored, even if they belong to another account.
        if (AppUser.getCurrentUser() == null) {
            //User not logged in
            //new login
            loginInternal(user, callback);
        } else {
            //User already logged in
            if (callback != null) {
                // Called synchronously on the caller's thread, unlike the network path, which
                // answers later from a pool thread.
                callback.onLoginDone(AppUser.getCurrentUser());
            }
        }
    }

    /**
     * Unlike signUp, the current user stays in place while the request runs and is logged out only
     * once the server accepts the change.
     */
    @Override
    public void editProfile(final User user, final LoginCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean isAvailable) {
                if (isAvailable) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<String, String>();
                            // Same hand-built format as sign up, but with user_id added to name
                            // the account being changed and without user_type or social media id;
                            // the required parameters again follow a value directly.
                            String json =
                                    "{" +
                                            "'username':" + quote(user.getUsername()) +
                                            ",'pwd':" + quote(user.getPassword()) +
                                            ",'email':" + quote(user.getEmail()) +
                                            ",'user_id':" + quote(user.getUserId()) + Utils.getRequiredParameters(mContext) +
                                            ",'gender':" + quote(user.getGender()) +
                                            ",'mobile_no':" + quote(user.getMobileNumber()) +
                                            ",'birthDate':" + quote(user.getDateOfBirth()) +
                                            "}";
                            params.put("post_data", json);

                            String result = null;
                            File file = null;
                            // The picture path is passed as a File for the client to send, not
                            // downloaded here; with no picture URL the file stays null.
                            if(user.getProfilePictureUrl() != null){
                                file = new File(user.getProfilePictureUrl());
                            }

                            result = mClientManager.request("https://api.example/web-services/update-profile.php", params, file);

                            if (result != null) {
                                try {
                                    JSONArray obj = new JSONArray(result);
                                    JSONObject jsonObject = obj.getJSONObject(0);
                                    int status = jsonObject.getInt("status");
                                    // Status codes mean the same as in sign up.
                                    if (status == 1) {
                                        //Edit profile success
                                        if (AppUser.getCurrentUser() != null) {
                                            //First logout current user
                                            AppUser.logOut();
                                        }
                                        // With the cached user logged out, the next login() can
                                        // reach the server rather than hand back the profile held
                                        // before the edit.
                                        if (callback != null) {
                                            // The callback receives the edited User as it was
                                            // sent, not one parsed from the reply.
                                            callback.onLoginDone(user);
                                        }
                                    } else if (status == 2) {
                                        if (callback != null) {
                                            callback.onError(mContext.getString(R.string.email_exist));
                                        }

                                    } else if (status == 3) {
                                        if (callback != null) {
                                            callback.onError(mContext.getString(R.string.username_exist));
                                        }

                                    } else {
                                        if (callback != null) {
                                            callback.onError(mContext.getString(R.string.server_error));
                                        }

                                    }
                                } catch (Exception e) {
                                    //Unreadable server response
                                    if (callback != null) {
                                        callback.onError(mContext.getString(R.string.server_error));
                                    }
                                }
                            } else {
                                //No response
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    //No connection
                    if (callback != null) {
                        callback.onError(mContext.getString(R.string.no_internet_connection));
                    }
                }
            }
        });
    }

    /**
     * Runs the actual credential check. A social media account the server rejects is created on
     * the spot through signUp, so one call both signs in and registers it. Because signUp queues
     * its own task on the same pool, the current task ends and frees its thread instead of waiting
     * for the sign up.
     */
    private void loginInternal(final User user, final LoginCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean isAvailable) {
                if (isAvailable) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<String, String>();
                            // The username goes under the key user here, not username as in sign
                            // up and edit profile.
                            String json = "{" +
                                    "'user':" + quote(user.getUsername()) +
                                    Utils.getRequiredParameters(mContext) +
                                    ",'pwd':" + quote(user.getPassword()) +
                                    ",'user_type':" + quote(user.getUserType()) +
                                    ",'social_media_id':" + quote(user.getSocialMediaId() != null ? user.getSocialMediaId() : "") +
                                    "}";
                            params.put("post_data", json);
                            String result = null;
                            // The cast picks the File overload of request, since a bare null would
                            // be ambiguous between it and the byte-array overload.
                            result = mClientManager.request("https://api.example/web-services/login.php", params, (File) null);
                            if (result != null) {
                                try {
                                    JSONArray obj = new JSONArray(result);
                                    JSONObject jsonObject = obj.getJSONObject(0);
                                    int status = jsonObject.getInt("status");
                                    // Any status other than 1 counts as a failed login; this
                                    // endpoint has no separate code for an unknown user or a
                                    // server fault.
                                    if (status == 1) {
                                        //Login success
                                        Log.d("DevLog", "Login done");
                                        if (callback != null) {
                                            // User.fromJson gets the whole reply string, not the
                                            // parsed first object, and the input user is not
                                            // passed back.
                                            callback.onLoginDone(User.fromJson(result));
                                        }
                                    } else {
                                        //Login failed
                                        if (user.getSocialMediaId() != null && user.getSocialMediaId().length() > 0) {
                                            //Social media user
                                            //Try to signup this user
                                            signUp(user, callback);
                                        } else {
                                            //Usual user
                                            if (callback != null) {
                                                // Only accounts without a non-empty social media id
                                                // reach this message; social ones are retried as a
                                                // sign up, which runs its own connectivity check and
                                                // reports its own outcome to the same callback.
                                                callback.onError(mContext.getString(R.string.username_or_password_is_wrong));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    if (callback != null) {
                                        // Anything thrown while reading the reply, including from
                                        // User.fromJson, ends up here.
                                        callback.onError(mContext.getString(R.string.server_error));
                                    }
                                }
                            } else {
                                //No response
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    //No connection
                    if (callback != null) {
                        callback.onError(mContext.getString(R.string.no_internet_connection));
                    }
                }
            }
        });
    }

    /**
     * Asks the server to start recovery for the account matching input, with inputType telling it
     * how to read that value; its getType text is sent as type.
     */
    @Override
    public void forgetAccount(final InputsValidator.InputType inputType, final String input, final ForgetAccountCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean isAvailable) {
                if (isAvailable) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<String, String>();
                            // The value comes first, the required parameters follow it directly,
                            // then the type.
                            String json =
                                    "{" +
                                            "'value':" + quote(input) +
                                            Utils.getRequiredParameters(mContext) +
                                            ",'type':" + quote(inputType.getType()) +
                                            "}";
                            params.put("post_data", json);

                            String result = null;
                            result = mClientManager.request("https://api.example/web-services/forget.php", params, (File) null);
                            if (result != null) {
                                try {
                                    JSONArray obj = new JSONArray(result);
                                    JSONObject jsonObject = obj.getJSONObject(0);
                                    int status = jsonObject.getInt("status");
                                    Log.d("DevLog", "status = " + status);
                                    // Any status but 1 is reported as user not found; this
                                    // endpoint gets no separate server-error message for a failed
                                    // status.
                                    if (status == 1) {
                                        //Forget account success
                                        if (callback != null) {
                                            callback.onForgetAccountDone();
                                        }
                                    } else {
                                        //Forget account failed
                                        if (callback != null) {
                                            callback.onError(mContext.getString(R.string.user_not_found));
                                        }
                                    }
                                } catch (Exception e) {
                                    //Unreadable server response
                                    if (callback != null) {
                                        callback.onError(mContext.getString(R.string.server_error));
                                    }
                                }
                            } else {
                                //No response
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    //No connection
                    if (callback != null) {
                        callback.onError(mContext.getString(R.string.no_internet_connection));
                    }
                }
            }
        });
    }

    /**
     * Requests an activation code for mobileNumber; on success the code taken from the reply is
     * passed to the callback.
     */
    @Override
    public void sendMobileActivationCode(final String mobileNumber, final SendMobileActivationCodeCallback callback) {
        InternetConnectionUtils.isInternetAvailable(mContext, new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean isAvailable) {
                if (isAvailable) {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<String, String>();
                            // Only the mobile number and the required parameters are sent; no user
                            // id goes with it.
                            String json = "{" +
                                    "'mobile_no':" + quote(mobileNumber) +
                                    Utils.getRequiredParameters(mContext) +
                                    "}";
                            params.put("post_data", json);
                            String result = null;
                            result = mClientManager.request("https://api.example/web-services/mobile-activation.php", params, (File) null);
                            if (result != null) {
                                try {
                                    JSONArray obj = new JSONArray(result);
                                    JSONObject jsonObject = obj.getJSONObject(0);
                                    int status = jsonObject.getInt("status");
                                    if (status == 1) {
                                        //Code sent, handed on to be checked on activation
                                        if (callback != null) {
                                            // getString throws when the reply lacks a code, so a
                                            // status-1 reply without one becomes a server error
                                            // through the catch below.
                                            callback.onMobileCodeSent(jsonObject.getString("code"));
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onError(mContext.getString(R.string.server_error));
                                        }
                                    }
                                } catch (Exception e) {
                                    //Unreadable server response
                                    if (callback != null) {
                                        callback.onError(mContext.getString(R.string.server_error));
                                    }
                                }
                            } else {
                                //No response
                                if (callback != null) {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            }
                        }
                    });
                } else {
                    //No connection
                    if (callback != null) {
                        callback.onError(mContext.getString(R.string.no_internet_connection));
                    }
                }
            }
        });
    }

    /**
     * Wraps any value as a JSON string literal with org.json's quote, which escapes quotes,
     * backslashes and control characters. String.valueOf turns null into the text null, so
     * quote(null) yields "null" in double quotes, a string and not a JSON null; the social media
     * id callers pass an empty string instead to avoid that.
     */
    private static String quote(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }
}
