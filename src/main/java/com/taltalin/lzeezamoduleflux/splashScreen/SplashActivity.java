/*
 * Shows a full-screen splash, then routes the user to the welcome screen, the tutorials screen, or
 * back to the caller. setUpViews may start a location lookup that reverse-geocodes the position
 * off the main thread and saves country and city in preferences. It then either routes at once,
 * when the isJustRouteAction extra is set, or styles the views and routes after SPLASH_DELAY.
 * Routing checks the isWelcomeDone and isTutorialsDone preferences in that order, and when a
 * launched screen returns, onActivityResult passes its result code on and finishes. GPS_OK and a
 * dismissed ERROR_MESSAGE event from SplashStore also trigger the delayed routing.
 */
package com.taltalin.lzeezamoduleflux.splashScreen;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.core.CoreBaseActivity;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.managers.AppLocationManager;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.tutorialsScreen.TutorialsActivity;
import com.taltalin.lzeezamoduleflux.utils.AppLanguage;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.welcomeScreen.WelcomeActivity;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends CoreBaseActivity {

    /**
     * Delay in milliseconds before splashDoneDelayed routes; 1000 gives a one-second splash.
     */
    private static final long SPLASH_DELAY = 1000;

    /**
     * Request codes for the screens launched by routing; onActivityResult does not tell them
     * apart, so any returning screen ends this activity.
     */
    private static final int TUTORIAL_REQUEST = 14;
    private static final int WELCOME_REQUEST = 10;

    private static final int BACKGROUND_DRAWABLE = R.drawable.splash_background;
    private static final int LOGO_DRAWABLE = R.drawable.splash_logo;
    private static final int APP_VERSION_COLOR = android.R.color.white;
    private static final int APP_NAME_COLOR = android.R.color.white;

    private static final boolean GPS_REQUIRED = false;
    private static final boolean INTERNET_REQUIRED = false;


    /**
     * Guards the global layout listener so the typeface change runs only on the first layout pass,
     * not on every later one.
     */
    private boolean isInit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are set before super.onCreate and
        // setContentView, because requestWindowFeature must be called before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        try {
            // The listener stays attached for the activity's life, but isInit makes only its first
            // callback walk the view tree and apply the typeface.
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!isInit) {
                        Utils.changeTextTypeFace(getWindow().getDecorView());
                        isInit = true;
                    }
                }
            });
        } catch (Exception ignored) {
        }

        // setUpViews looks views up by id, so the layout must be inflated first.
        setContentView(R.layout.activity_splash);
        setUpViews();

    }

    @Subscribe
    @Override
    public void onViewChangeEvent(Event event) {
        switch (event.getType()) {
            // A failed check shows a dialog, and dismissing it still continues to the delayed
            // routing, so an error does not block the splash.
            case SplashEvents.ERROR_MESSAGE: {
                AppErrorsManager.showErrorDialog(SplashActivity.this, (String) event.getData().get("message"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        splashDoneDelayed();

                    }
                });
                break;
            }
            // GPS_OK routes after the delay, while INTERNET_OK is received but changes nothing.
            case SplashEvents.GPS_OK: {
                splashDoneDelayed();
                break;
            }
            case SplashEvents.INTERNET_OK: {
                break;
            }

        }
    }

    protected void setUpViews() {
        // The lookup runs only while the stored country is still "0" and fine location permission
        // is granted, so once a country has been saved, later launches skip it.
        if (AppPreferences.getString(getApplicationContext(), "country").equals("0") && Utils.checkPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            AppLocationManager.getInstance().getLocation(this, new AppLocationManager.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    getCityName(location, new OnGeocoderFinishedListener() {
                        @Override
                        public void onFinished(List<Address> results) {
                            // Only the first geocoder result is used, and an empty list leaves the
                            // stored country and city as they were.
                            if (results != null && results.size() > 0) {
                                AppPreferences.saveString(getApplicationContext(), "country", results.get(0).getCountryName());
                                AppPreferences.saveString(getApplicationContext(), "city", results.get(0).getLocality());
                            }
                        }
                    });
                }

                // A location failure is ignored, because routing does not wait for the lookup.
                @Override
                public void onError() {

                }
            });
        }


        // With isJustRouteAction true, the splash skips view setup and the delay and routes
        // immediately.
        boolean isJustRouteAction = getIntent().getBooleanExtra("isJustRouteAction", false);
        if (isJustRouteAction) {
            splashDone();
        }
        else {
            // Raises the stored isNewVersion to 36 when it is lower: a stored 20 becomes 36, while
            // a stored 40 stays 40.
            if (36 > AppPreferences.getInt(getApplicationContext(), "isNewVersion"))
                AppPreferences.saveInt(getApplicationContext(), "isNewVersion", 36);

            ImageView backgroundImageView = (ImageView) findViewById(R.id.splashBackgroundImageView);
            ImageView logoImageView = (ImageView) findViewById(R.id.splashLogoImageView);
            TextView appVersionTextView = (TextView) findViewById(R.id.appVersionTextView);
            TextView appVersionNumberTextView = (TextView) findViewById(R.id.appVersionNumberTextView);
            TextView appNameTextView = (TextView) findViewById(R.id.appNameTextView);

            appVersionTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), APP_VERSION_COLOR));
            appVersionNumberTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), APP_VERSION_COLOR));
            appNameTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), APP_NAME_COLOR));

            // Routing is scheduled independently of the location lookup, which may still be
            // running when the next screen opens.
            splashDoneDelayed();
        }


    }

    @Override
    public Store getActivityStore() {
        // Each call builds a new SplashStore from the application context.
        return new SplashStore(getApplicationContext());
    }

    @Override
    public ActionsCreator getActivityActionCreator() {
        // Each call builds a new SplashActionsCreator from the application context.
        return new SplashActionsCreator(getApplicationContext());
    }

    /**
     * Routes immediately: welcome if isWelcomeDone is false, else tutorials if isTutorialsDone is
     * false, else RESULT_OK and finish. For example, welcome done but tutorials not done launches
     * TutorialsActivity with TUTORIAL_REQUEST.
     */
    private void splashDone() {
        Log.d("AppDebug", "splashDone");
        if (!AppPreferences.getBoolean(getApplicationContext(), "isWelcomeDone")) {
            Log.d("AppDebug", "isWelcomeDone = false");
            startActivityForResult(new Intent(getApplicationContext(), WelcomeActivity.class), WELCOME_REQUEST);
        } else if (!AppPreferences.getBoolean(getApplicationContext(), "isTutorialsDone")) {
            Log.d("AppDebug", "isTutorialsDone = false");
            startActivityForResult(new Intent(getApplicationContext(), TutorialsActivity.class), TUTORIAL_REQUEST);
        } else {
            Log.d("AppDebug", "finish");
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Runs the same routing as splashDone, but posted on the decor view after SPLASH_DELAY; each
     * call posts its own runnable, so two calls route twice.
     */
    private void splashDoneDelayed() {
        Log.d("AppDebug", "splashDone");
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AppPreferences.getBoolean(getApplicationContext(), "isWelcomeDone")) {
                    Log.d("AppDebug", "isWelcomeDone = false");
                    startActivityForResult(new Intent(getApplicationContext(), WelcomeActivity.class), WELCOME_REQUEST);
                } else if (!AppPreferences.getBoolean(getApplicationContext(), "isTutorialsDone")) {
                    Log.d("AppDebug", "isTutorialsDone = false");
                    startActivityForResult(new Intent(getApplicationContext(), TutorialsActivity.class), TUTORIAL_REQUEST);
                } else {
                    Log.d("AppDebug", "finish");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, SPLASH_DELAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the launched screen returns is forwarded unchanged to this activity's caller
        // before the splash finishes.
        setResult(resultCode);
        finish();
    }

    /**
     * Reverse-geocodes on an AsyncTask with an English-locale Geocoder, asking for at most one
     * address, and delivers it to the listener on the main thread; a null location starts nothing.
     */
    public void getCityName(final Location location, final OnGeocoderFinishedListener listener) {
        if (location != null) {
            new AsyncTask<Void, Integer, List<Address>>() {
                @Override
                protected List<Address> doInBackground(Void... params) {
                    Geocoder coder = new Geocoder(getApplicationContext(), Locale.ENGLISH);
                    List<Address> results = null;
                    try {
                        results = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException e) {
                        Log.e("AppDebug", "getCityName Error = " + e.getMessage());
                    }
                    return results;
                }

                @Override
                protected void onPostExecute(List<Address> results) {
                    if (results != null) {
                        if (listener != null)
                            listener.onFinished(results);
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onResume() {
        // Applies the saved app language to the default locale and the base context's resources
        // before super.onResume, so strings loaded afterwards use it.
        Locale locale = new Locale(AppLanguage.getLanguage(this));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        super.onResume();
    }

    /**
     * Callback type for getCityName; as a non-static inner class, its instances need an enclosing
     * SplashActivity.
     */
    public abstract class OnGeocoderFinishedListener {
        public abstract void onFinished(List<Address> results);
    }

}
