/*
 * Static helpers that show material date and time picker dialogs on an activity and format dates
 * and times for display. Each picker opens at the current moment and is tinted with the saved
 * themeColor or colorPrimary. On selection it builds a zero-padded display string plus millis and
 * hands them, with the originating view, to the callback. getDisplayDate and getDisplayTime apply
 * the same formats to stored millis and return an empty string for 0.
 */
package com.taltalin.lzeezamoduleflux.dateTimePicker;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.taltalin.lzeezamoduleflux.R;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

public class DateTimePickerManager {

    public static void showDatePicker(final View view, final Activity activity, final DatePickerCallback callback) {
        Calendar now = Calendar.getInstance();
        DatePickerDialog mDatePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePickerDialog datepicker, int selectedYear, int selectedMonth, int selectedDay) {
                String checkSelectedMonth;
                // Calendar months are zero-based: indexes 0 to 8 become 01 to 09, so index 2 gives
                // 03, while index 10 gives 11.
                if (selectedMonth <= 8) {
                    checkSelectedMonth = "0" + (selectedMonth + 1);
                } else {
                    checkSelectedMonth = "" + (selectedMonth + 1);
                }

                String checkSelectedDay = "" + selectedDay;
                // Days below 10 get a leading zero, so day 5 of month index 2 becomes 05/03/
                // followed by the year.
                if (selectedDay < 10) {
                    checkSelectedDay = "0" + selectedDay;
                }
                Calendar cal = Calendar.getInstance();
                // set changes only year, month and day, so the millis keep the current time of day
                // taken from getInstance.
                cal.set(selectedYear, selectedMonth, selectedDay);
                long selectedInMillis = cal.getTimeInMillis();
                // The month argument is passed on still zero-based.
                callback.onDatePicked(view, checkSelectedDay + "/" + checkSelectedMonth + "/" + selectedYear, selectedYear, selectedMonth, selectedDay, selectedInMillis);
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));


        int color;
        // A stored themeColor of 0 counts as unset and falls back to colorPrimary.
        if (AppPreferences.getInt(activity,"themeColor") != 0){
            color = AppPreferences.getInt(activity,"themeColor");
        }else {
            color = ContextCompat.getColor(activity,R.color.colorPrimary);
        }


        mDatePicker.setAccentColor(color);


        // Shown through the activity's framework FragmentManager under a fixed tag.
        mDatePicker.show(activity.getFragmentManager(), "Datepickerdialog");
    }


    public static void showTimePicker(final View view, final Activity activity, final TimePickerCallback callback) {
        Calendar now = Calendar.getInstance();
        // Opened in 12-hour mode (last argument false) at the current hour and minute.
        TimePickerDialog myTimePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(RadialPickerLayout dialog, int hourOfDay, int minuteOfHour) {
                int displayHour = hourOfDay;
                // Hours 13 to 23 drop by 12, so 15 shows as 03; 12 stays 12, and 0 stays 0 and
                // shows as 00.
                if (hourOfDay > 12) {
                    displayHour = hourOfDay - 12;
                }
                String checkDisplayHour = "" + displayHour;
                if (displayHour < 10) {
                    checkDisplayHour = "0" + displayHour;
                }

                String checkSelectedMinute = "" + minuteOfHour;
                if (minuteOfHour < 10) {
                    checkSelectedMinute = "0" + minuteOfHour;
                }

                Calendar cal = Calendar.getInstance();
                // Uses today's date with the picked hour and minute; seconds and milliseconds keep
                // their current values.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), hourOfDay, minuteOfHour);
                long selectedInMillis = cal.getTimeInMillis();
                // The display text uses the localized am/pm strings, while the amOrPm argument is
                // always the literal AM or PM; both come from the dialog's current AM/PM state.
                callback.onTimePicked(view, checkDisplayHour + ":" + checkSelectedMinute + " " + (dialog.getIsCurrentlyAmOrPm() == TimePickerDialog.AM ? activity.getString(R.string.am) : activity.getString(R.string.pm)), hourOfDay, minuteOfHour, dialog.getIsCurrentlyAmOrPm() == TimePickerDialog.AM ? "AM" : "PM", selectedInMillis);
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);

        int color;
        if (AppPreferences.getInt(activity,"themeColor") != 0){
            color = AppPreferences.getInt(activity,"themeColor");
        }else {
            color = ContextCompat.getColor(activity,R.color.colorPrimary);
        }

        myTimePickerDialog.setAccentColor(color);

        myTimePickerDialog.show(activity.getFragmentManager(), "Datepickerdialog");

    }

    public static String getDisplayDate(long dateInMillis) {
        String displayDate = "";

        // 0 yields an empty string; any other value is read in the default time zone.
        if (dateInMillis != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateInMillis);
            String checkSelectedMonth;
            // Same zero-padding as the date picker, giving dd/MM/yyyy.
            if (cal.get(Calendar.MONTH) <= 8) {
                checkSelectedMonth = "0" + (cal.get(Calendar.MONTH) + 1);
            } else {
                checkSelectedMonth = "" + (cal.get(Calendar.MONTH) + 1);
            }

            String checkSelectedDay = "" + cal.get(Calendar.DAY_OF_MONTH);
            if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
                checkSelectedDay = "0" + cal.get(Calendar.DAY_OF_MONTH);
            }
            displayDate = checkSelectedDay + "/" + checkSelectedMonth + "/" + cal.get(Calendar.YEAR);
        }
        return displayDate;
    }

    public static String getDisplayTime(Context context, long timeInMillis) {
        String displayTime = "";
        // As with getDisplayDate, 0 yields an empty string.
        if (timeInMillis != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMillis);


            // The hour of the day is reduced as the picker callback does, so noon shows as 12.
            int displayHour = cal.get(Calendar.HOUR_OF_DAY);
            if (cal.get(Calendar.HOUR_OF_DAY) > 12) {
                displayHour = cal.get(Calendar.HOUR_OF_DAY) - 12;
            }
            String checkDisplayHour = "" + displayHour;
            if (displayHour < 10) {
                checkDisplayHour = "0" + displayHour;
            }

            String checkSelectedMinute = "" + cal.get(Calendar.MINUTE);
            if (cal.get(Calendar.MINUTE) < 10) {
                checkSelectedMinute = "0" + cal.get(Calendar.MINUTE);
            }

            // AM or PM comes from Calendar.AM_PM, not from the hour, and is shown with the
            // localized am/pm strings.
            displayTime = checkDisplayHour + ":" + checkSelectedMinute + " " + (cal.get(Calendar.AM_PM) == Calendar.AM ? context.getString(R.string.am) : context.getString(R.string.pm));

        }
        return displayTime;
    }


}
