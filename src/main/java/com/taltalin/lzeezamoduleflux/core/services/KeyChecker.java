package com.taltalin.lzeezamoduleflux.core.services;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;

/**
 * Decides whether the key time from AppConfig.apiKey is still valid for the current server day.
 */
public class KeyChecker {
    private String mDate = AppConfig.apiKey;

    public boolean isIsKeyValid(){
        boolean keyIsValid = false;

        mDate = AppConfig.apiKey;

        if(mDate==null) /// check if the value is loaded
        {
            return false;
        }

        try {

            // The key must have this exact format and is parsed in the device time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date dToday = sdf.parse(mDate);
            DateTime today = new DateTime((dToday.getTime()));

            // For example 21:40:10 gives endHour 2, endMinute 19 and endSecond 49.
            int endHour = 23 - today.getHourOfDay();///hours left until the end of the server day
            int endMinute = 59 - today.getMinuteOfHour();///minutes left until the end of the hour
            int endSecond = 59 - today.getSecondOfMinute();///seconds left until the end of the minute

            final DateTime now = new DateTime(Calendar.getInstance().getTimeInMillis());
            // Throws when deviceFirstOpenDate is after now; the catch then treats the key as
            // invalid.
            final Interval day = new Interval(AppConfig.deviceFirstOpenDate, now);
            Period p = day.toPeriod();
            // Normalising keeps hours, minutes and seconds within the usual ranges, while days are
            // dropped from the comparison.
            p = p.normalizedStandard();
            int startHour = p.getHours();
            int startMinute = p.getMinutes();
            int startSecond = p.getSeconds();

            // With endHour 2, the key stays valid while fewer than 2 hours have passed since first
            // open.
            if(endHour!=0 && startHour<endHour) ///check if passed hours are still within the remaining hours
            {
                keyIsValid = true;
            }
            else if(endHour==0) /// server time is in the last hour of the day
            {
                // In the last hour only the minute parts are compared, with no check on the hours
                // that have passed.
                if(endMinute!=0 && startMinute<=endMinute) /// check if there still unexpired time (still minute valid)
                {
                    keyIsValid = true;
                }
                else if(endMinute==0 && endSecond!=0 && startSecond<=endSecond) /// check if there still unexpired seconds (still second valid)
                {
                    keyIsValid = true;
                }
                else /// minutes and seconds are expired
                {
                    keyIsValid = false;
                }
            }
            else/// every thing expired
            {
                keyIsValid = false;
            }

        } catch (Exception e) {
            Log.d("AppLog", "KeyChecker start error = " + e.getMessage());
            keyIsValid = false;
        }

        return keyIsValid;
    }
}
