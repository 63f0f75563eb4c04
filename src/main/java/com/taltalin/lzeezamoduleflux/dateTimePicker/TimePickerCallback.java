/*
 * Receives a picked time: 12-hour text, 24-hour hour, minute, AM/PM, millis.
 */
package com.taltalin.lzeezamoduleflux.dateTimePicker;

import android.view.View;

public interface TimePickerCallback {
    void onTimePicked(View view, String displayTime, int selectedHour, int selectedMinute, String amOrPm, long timeInMillis);
}
