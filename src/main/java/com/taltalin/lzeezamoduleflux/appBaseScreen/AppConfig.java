package com.taltalin.lzeezamoduleflux.appBaseScreen;

import org.joda.time.DateTime;

public class AppConfig
{
    public final static int ADMOB_TYPE = 1;
    public final static int APP_TYPE = 2;

    public static String adUrl;

    public static int currentDisplayingAdType = ADMOB_TYPE;

    //0 if No ads,  1 if Admob Ads, 2 if App Ads
    public static int adsType = 0;

    public static String apiKey = null;

    public static DateTime deviceFirstOpenDate = null;
}
