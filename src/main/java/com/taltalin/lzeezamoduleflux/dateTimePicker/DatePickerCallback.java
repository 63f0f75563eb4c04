/*
 * Receives a picked date as dd/MM/yyyy text, zero-based month and millis.
 */
package com.taltalin.lzeezamoduleflux.dateTimePicker;

import android.view.View;

public interface DatePickerCallback {
     void onDatePicked(View view, String displayDate, int year, int month, int day, long dateInMillis);
}
