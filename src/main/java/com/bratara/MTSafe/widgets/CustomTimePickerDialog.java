/*
 * Passes the caller's time and 24-hour flag to TimePickerDialog unchanged and blanks the title
 * once.
 */
package com.bratara.MTSafe.widgets;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * A 24-hour time picker dialog with a blank title.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
        setTitle("");
    }
}
