/*
 * Keeps the app's language code in AppPreferences, falling back to English when none is stored,
 * and records that a choice was made each time one is saved.
 */
package com.taltalin.lzeezamoduleflux.utils;

import android.content.Context;

public class AppLanguage {

    public static final String ENGLISH = "en";
    public static final String ARABIC = "ar";

    public static String getLanguage(Context context){
        return AppPreferences.getString(context, "language", ENGLISH);
    }

    public static void saveLanguage(Context context, String language){
        AppPreferences.saveString(context, "language", language);
        AppPreferences.saveOrEditBoolean(context, "isLanguageSelected",true);
    }
}
