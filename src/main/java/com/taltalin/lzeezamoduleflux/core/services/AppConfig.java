/*
 * Static settings shared across the app: ad type constants, the current ad state, and the key
 * string and first-open date that KeyChecker reads.
 */
package com.taltalin.lzeezamoduleflux.core.services;

import org.joda.time.DateTime;

public class AppConfig {
    public static DateTime deviceFirstOpenDate = null;
    public static final int ADMOB_TYPE = 1;
    public static final int APP_TYPE = 2;
    public static int currentDisplayingAdType = 1;
    public static String adUrl;
    public static int adsType = 0;
    public static String apiKey = null;


}
