/*
 * Gathers static helpers shared across screens: duration and hex formatting, random codes, path
 * and directory handling, permission and location checks, and view setup. getRequiredParameters
 * builds a string of quoted key/value pairs from AppLocationManager, AppPreferences, AppLanguage
 * and the device helpers in this class. Font choice follows the saved language: getAppTextTypeFace
 * gives Arabic an asset typeface cached in fontCache and every other language the system default.
 * changeTextTypeFace relies on getAppTextTypeFace, while applyFont and applyFontToMenuItem load
 * the asset font directly every time, whatever the language.
 */
package com.taltalin.lzeezamoduleflux.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.core.managers.AppLocationManager;
import com.jaredrummler.android.device.DeviceName;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Holds typefaces keyed by asset path, so getAppTextTypeFace reads each font from assets once;
     * Hashtable synchronizes each get and put.
     */
    private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    public static String getTime(long time) {

        long duration = time;

        // Under one hour the format is mm:ss, otherwise hh:mm:ss: 75,000 ms gives "01:15" and
        // 3,723,000 ms gives "01:02:03".
        if (duration < 1000 * 60 * 60) {
            return String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
            );
        } else {
            return String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration)
                            % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(duration)
                            % TimeUnit.MINUTES.toSeconds(1)
            );
        }

    }

    /**
     * Picks 10 characters from a 35-symbol alphabet (digits 1 to 9 and A to Z, with no 0), using a
     * freshly seeded Random on each call.
     */
    public static String getRandomString(){
        final int MAX_LENGTH = 10;
        String AB = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(MAX_LENGTH);
        for (int i = 0; i < MAX_LENGTH; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));

        return sb.toString();
    }

    public static String getDeviceUserName(Context context){
        String deviceUserName = "";

        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // Uses only the first Google account and keeps the part of its name before "@"; with no
        // accounts the result is "".
        if(accounts.length > 0 && accounts[0].name != null) {
            deviceUserName = accounts[0].name;
            deviceUserName = deviceUserName.substring(0, deviceUserName.indexOf("@"));
        }

        return deviceUserName;
    }

    public static ProgressDialog showWaitDialog(Activity activity){
        // Shows an indeterminate dialog with an empty title that the user cannot cancel; the
        // caller keeps the returned dialog and has to dismiss it.
        return ProgressDialog.show(activity, "",
                activity.getString(R.string.please_wait), true, false);
    }

    public static String getRequiredParameters(Context context){
        String requiredParams = "";

        // The result begins with a comma and has no braces, so it continues an existing list of
        // pairs; keys are single-quoted and values double-quoted. Latitude and longitude fall back
        // to 0.0 when there is no current location, and the location is fetched anew for each
        // check and read.
        requiredParams  =  requiredParams + ",'appversion':"+ "\"2.14\"" +
                ",'g_lat':"+ "\"" + (AppLocationManager.getInstance().getCurrentLocation() != null ?
                AppLocationManager.getInstance().getCurrentLocation().getLatitude() : 0.0) + "\"" +
                ",'g_long':"+ "\"" + (AppLocationManager.getInstance().getCurrentLocation() != null ?
                AppLocationManager.getInstance().getCurrentLocation().getLongitude() : 0.0) +  "\"" +
                ",'token_id':"+ "\"" + AppPreferences.getString(context, "tokenid") +  "\"" +
                ",'device':"+ "\"Android\"" +
                ",'deviceid':"+ "\"" + getDeviceMacAddress(context) +
                "\"" + ",'devicetype':"+ "\"" + DeviceName.getDeviceName() +
                "\"" + ",'deviceversion':"+ "\"" + Build.VERSION.SDK_INT +
                "\"" + ",'deviceusername':"+ "\"" + getDeviceUserName(context) +
                "\"" + ",'country':"+ "\"" + AppPreferences.getString(context, "country","") +
                "\"" + ",'lang':"+ "\"" + AppLanguage.getLanguage(context) +
                "\""+ ",'city':"+ "\"" + AppPreferences.getString(context, "city","") + "\"";

        return requiredParams;
    }

    public static String getDeviceMacAddress(Context context){
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Both branches take the address from the current connection info; the enabled state only
        // decides which branch runs.
        if(wifiMan.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            return wifiInfo.getMacAddress();
        } else {
            // Read with Wi-Fi off too; the user's radio is left as it is.
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            String mac = wifiInfo.getMacAddress();

            return mac;
        }
    }

    public static String removeUnwantedChars(String text){
        // Every character other than an ASCII letter, digit, dot or hyphen becomes an underscore:
        // "my file(1).mp3" becomes "my_file_1_.mp3".
        return text.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, so 30 dp on a 480 dpi screen gives 90 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static Typeface getAppTextTypeFace(Context context){
        Typeface mTextTypeface;
        String typfaceName = "fonts/jf_flat_regular.ttf";
        // A failed asset load returns null without caching anything, so the next call tries again.
        if(AppLanguage.getLanguage(context).equals(AppLanguage.ARABIC)) {
            mTextTypeface = fontCache.get(typfaceName);
            if (mTextTypeface == null) {
                try {
                    mTextTypeface = Typeface.createFromAsset(context.getAssets(), typfaceName);
                } catch (Exception e) {
                    return mTextTypeface;
                }
                fontCache.put(typfaceName, mTextTypeface);
            }
        } else {
            mTextTypeface = Typeface.DEFAULT;
        }

        return mTextTypeface;
    }

    public static String getMD5(String input){
        String md5Result = "";
        try{
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Uses the platform default charset for the input bytes; each digest byte is padded to
            // two lowercase hex digits, giving 32 characters, or "" if MD5 is unavailable.
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : messageDigest) {
                String hexByte = Integer.toHexString(0xFF & digestByte);
                while (hexByte.length() < 2) {
                    hexByte = "0" + hexByte;
                }

                hexString.append(hexByte);
            }
            md5Result = hexString.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }
        return md5Result;
    }

    public static String getAppBaseDirectory(){
        // The result of mkdirs is ignored, so the path is returned whether or not the directory
        // exists afterwards; missing parent directories are created as well.
        new File(Environment.getExternalStorageDirectory() + "/Esm3ly").mkdirs();
        return Environment.getExternalStorageDirectory() + "/Esm3ly";
    }

    public static String getAppAdsDirectory(){
        new File(Environment.getExternalStorageDirectory() + "/Esm3ly/adsCache").mkdirs();
        return Environment.getExternalStorageDirectory() + "/Esm3ly/adsCache";
    }

    public static boolean checkPermission(Context context, String permission)
    {
        // Counts as granted when either the calling process or this app holds the permission.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Recurses into nested groups and sets the font only on TextViews whose tag is null, so giving
     * a view any tag keeps its own font. Each such TextView asks getAppTextTypeFace again, which
     * rereads the saved language.
     */
    public static void changeTextTypeFace(View parentView){
        if(parentView!= null && parentView instanceof ViewGroup){
            for(int i = 0; i< ((ViewGroup) parentView).getChildCount(); i++){
                if(((ViewGroup) parentView).getChildAt(i) instanceof TextView){
                    if(((ViewGroup) parentView).getChildAt(i).getTag()== null) {
                        ((TextView) (((ViewGroup) parentView).getChildAt(i))).setTypeface(getAppTextTypeFace(parentView.getContext()));
                    }
                }else if(((ViewGroup) parentView).getChildAt(i) instanceof ViewGroup){
                    changeTextTypeFace(((ViewGroup) parentView).getChildAt(i));
                }
            }
        }else if(parentView!= null && parentView instanceof TextView){
            if(parentView.getTag()== null)
                ((TextView) parentView).setTypeface(getAppTextTypeFace(parentView.getContext()));
        }
    }

    public static void applyFontToMenuItem(Context context, MenuItem mi) {
        String typfaceName = "fonts/jf_flat_regular.ttf";
        // The font is read from assets on every call and spans the whole title, with an empty
        // family name passed to CustomTypefaceSpan.
        Typeface font = Typeface.createFromAsset(context.getAssets(),  typfaceName);
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("" , font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    public static boolean isGPSEnabled(Context context){
        boolean enabled = false;

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // True when either the GPS or the network provider is on; any exception is logged and
            // the result stays false.
            if (isGPSEnabled || isNetworkEnabled) {
                enabled = true;
            }

        }catch (Exception ex){
            Log.e("Utils","isGPSEnabled Exception = " + ex.getMessage());
        }

        return enabled;
    }

    public static LinearLayout getListLoadMoreView(Context context){
        LinearLayout loadMoreContainer =  new LinearLayout(context);
        AbsListView.LayoutParams containerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadMoreContainer.setLayoutParams(containerParams);

        int widthInDP = (int) convertDpToPixel(30,context);

        // The spinner row is full width and 30 dp tall, centred, and the container uses
        // AbsListView params so it can sit in a list.
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, widthInDP);

        progressBarParams.gravity= Gravity.CENTER_HORIZONTAL;

        loadMoreContainer.setGravity(Gravity.CENTER);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        loadMoreContainer.addView(progressBar,progressBarParams);
        return loadMoreContainer;
    }

    public static void applyFont(final Context context, final View v) {
        String typfaceName = "fonts/jf_flat_regular.ttf";
        // The font is loaded again on every recursive call and applied to every TextView
        // regardless of tag or language; a load failure here happens outside the try block, so it
        // is not caught.
        Typeface font = Typeface.createFromAsset(context.getAssets(), typfaceName);
        try {
            if (v instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyFont(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(font);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(font);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(font);
            } else if (v instanceof RadioButton) {
                ((RadioButton) v).setTypeface(font);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
