/*
 * Launch entry point: it starts crash reporting and an ad-file check. It then either forwards a
 * podcast deep link straight to MainActivity, or runs the splash screen for a result. When the
 * splash returns, it applies the saved night-mode choice and opens MainActivity. The activity
 * finishes itself on both paths, and onResume applies the stored app language to the base
 * context's resources.
 */
package com.taltalin.esm3ly.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.taltalin.esm3ly.app.mainScreen.MainActivity;
import com.taltalin.esm3ly.core.managers.AdFilesManager;
import com.taltalin.lzeezamoduleflux.splashScreen.SplashActivity;
import com.taltalin.lzeezamoduleflux.utils.AppLanguage;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class StartPointActivity extends AppCompatActivity {

    /**
     * Request code that ties the splash result back to this activity; onActivityResult ignores any
     * other code.
     */
    private final static int SPLASH_REQUEST = 45;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before the branch below, so both launch paths are covered, and
        // the ad-file check runs on every launch whichever path follows.
        Fabric.with(this, new Crashlytics());
        AdFilesManager.startCheck();

        // A podcast deep link skips straight to MainActivity with the podcast id, without the
        // splash below.
        if (getIntent() != null && getIntent().getBooleanExtra("openPodcast", false)){
            finish();
            Intent open = new Intent(this,MainActivity.class);
            open.putExtra("openPodcast",true);
            open.putExtra("podcastId",getIntent().getStringExtra("podcastId"));
            startActivity(open);
            return;
        }

        Intent splash = new Intent(StartPointActivity.this, SplashActivity.class);
        startActivityForResult(splash, SPLASH_REQUEST);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the splash, a cancel included, leads on to MainActivity; only the
        // request code is checked.
        if(requestCode == SPLASH_REQUEST) {

            finish();
            Intent activity = new Intent(StartPointActivity.this, MainActivity.class);
            Log.d("night", String.valueOf(AppPreferences.getBoolean(getApplicationContext(), "isNightMode", false)));
            boolean nightMode = AppPreferences.getBoolean(getApplicationContext(),"isNightMode",false);
                // The default night mode is set before MainActivity starts so it is created with
                // the chosen theme; a missing preference means day mode.
                if (nightMode) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    startActivity(activity);
                    finish();
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    startActivity(activity);
                    finish();
                }

        }
    }

    @Override
    protected void onResume() {
        // This runs before super.onResume so the resources already use the stored language;
        // Locale.setDefault also changes the default locale for the whole process.
        Locale locale = new Locale(AppLanguage.getLanguage(StartPointActivity.this));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        super.onResume();
    }
}
