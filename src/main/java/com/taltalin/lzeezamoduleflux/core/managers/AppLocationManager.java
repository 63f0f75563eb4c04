/*
 * Delivers a single location fix to a LocationResult. getLocation registers GPS and network
 * listeners, and whichever reports first cancels the fallback timer, removes both listeners and
 * hands its fix to the callback on the main thread. If nothing arrives within three seconds, a
 * timer task removes the listeners and reports the newer of the two providers' last known
 * locations. The singleton keeps the activity, callback, provider flags and last fix between
 * calls, so a new getLocation call replaces the callback of any request still pending.
 */
package com.taltalin.lzeezamoduleflux.core.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Gets the user's current location from the GPS and network providers, falling back
 * to the latest last known location when no update arrives in time.
 */
public class AppLocationManager {

    private static AppLocationManager instance;
    /**
     * Held weakly so a pending request does not keep the activity alive; every later permission
     * check reads through it.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Callback runnables read this field when they run, not when they were posted, so they deliver
     * whatever it holds at that moment.
     */
    private Location currentLocation;
    private LocationResult locationResult;
    private LocationManager locationManager;
    /**
     * Recreated by each getLocation call and cancelled by the first listener fix, so the fallback
     * never also fires for that request.
     */
    private Timer timer;
    /**
     * Main-looper handler used for every callback.
     */
    private Handler handler;
    private boolean isGpsEnabled = false;
    private boolean isNetworkEnabled = false;

    public static AppLocationManager getInstance() {
        if (instance == null) {
            instance = new AppLocationManager();
        }
        return instance;
    }

    private AppLocationManager() {
    }

    private static final int INITIAL_REQUEST = 1337;
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Get location with ONE SHOT
     */
    public boolean getLocation(Activity activity, LocationResult result) {

        if (mActivity != null && mActivity.get() != null) {
            mActivity.clear();
        }

        mActivity = new WeakReference<>(activity);
        // On API level M and later a missing fine-location permission triggers a request, but that
        // request is asynchronous: this call goes on without waiting, and the listeners below are
        // registered only if permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Utils.checkPermission(mActivity.get(), Manifest.permission.ACCESS_FINE_LOCATION))
                activity.requestPermissions(
                        INITIAL_PERMS,
                        INITIAL_REQUEST
                );
        }
        handler = new Handler(Looper.getMainLooper());
        // I use LocationResult callback class to pass location value from LocationManager to user code.
        locationResult = result;
        // Fetched once from the first activity given and reused by later calls.
        if (locationManager == null)
            locationManager = (LocationManager) mActivity.get().getSystemService(Context.LOCATION_SERVICE);

        // exceptions will be thrown if provider is not permitted.
        try {
            // If the check throws, the flag keeps its previous value, which is false on the first
            // call.
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // don't start listeners if no provider is enabled
        if (!isGpsEnabled && !isNetworkEnabled) {
            // With both providers off, the error is posted to the main thread and false is
            // returned before any listener or timer starts.
            if (locationResult != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationResult.onError();
                    }
                });
            return false;
        } else {

            // Zero time and distance thresholds ask for the next fix as soon as a provider has
            // one; both registrations are gated on the fine-location permission.
            if (Utils.checkPermission(mActivity.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (isGpsEnabled)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }

            if (Utils.checkPermission(mActivity.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (isNetworkEnabled)
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);


            }

            // A request still pending loses its fallback, so only this request's timer reports.
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            // Runs GetLastLocation on the timer's own thread after three seconds unless a listener
            // fix cancels it first.
            timer.schedule(new GetLastLocation(), 3000);
            // True only means listening started; the fix, or null, arrives later through the
            // callback.
            return true;
        }
    }

    private LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Cancelling first keeps the fallback task from delivering a second result for this
            // request.
            timer.cancel();
            currentLocation = location;
            if (locationResult != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationResult.gotLocation(currentLocation);
                    }
                });
            // Removes both listeners so a later fix from the other provider is not delivered as
            // another result.
            if (Utils.checkPermission(mActivity.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(locationListenerNetwork);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Mirrors the GPS listener: the first fix from either provider ends the request for
            // both.
            timer.cancel();
            currentLocation = location;
            if (locationResult != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationResult.gotLocation(currentLocation);
                    }
                });
            if (Utils.checkPermission(mActivity.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(locationListenerGps);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Stops both listeners before reading cached fixes, so no live update can arrive alongside its
     * result; without fine-location permission it delivers nothing.
     */
    private class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            if (Utils.checkPermission(mActivity.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationManager.removeUpdates(locationListenerGps);
                locationManager.removeUpdates(locationListenerNetwork);

                Location net_loc = null, gps_loc = null;
                // Only providers found enabled in getLocation are queried; a disabled one leaves
                // its fix null.
                if (isGpsEnabled)
                    gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (isNetworkEnabled)
                    net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                //if there are both values use the latest one
                if (gps_loc != null && net_loc != null) {
                    // Picks the newer fix by timestamp, and a tie goes to network: GPS at 2000 ms
                    // against network at 1500 ms gives GPS, while 1000 against 1000 gives network.
                    if (gps_loc.getTime() > net_loc.getTime()) {
                        currentLocation = gps_loc;
                        if (locationResult != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    locationResult.gotLocation(currentLocation);
                                }
                            });
                    }else {
                        currentLocation = net_loc;
                        if (locationResult != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    locationResult.gotLocation(currentLocation);
                                }
                            });
                    }
                    return;
                }
                if (gps_loc != null) {
                    currentLocation = gps_loc;
                    if (locationResult != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                locationResult.gotLocation(currentLocation);
                            }
                        });
                    return;
                }
                if (net_loc != null) {
                    currentLocation = net_loc;
                    if (locationResult != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                locationResult.gotLocation(currentLocation);
                            }
                        });
                    return;
                }
                // With no cached fix at all, null is reported, also through the main-thread
                // handler.
                if (locationResult != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            locationResult.gotLocation(null);
                        }
                    });
            }
        }
    }

    /**
     * gotLocation receives a fix or null; onError is called only when neither provider is enabled.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);

        public abstract void onError();
    }
}
