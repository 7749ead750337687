/*
 * Sets up DatePickerDialog with spinners and no title. It uses the Holo light dialog theme and
 * hides the calendar view. findDatePicker exposes the picker so callers can change its columns.
 */
package com.bratara.MTSafe.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * A date picker dialog in spinner style (Holo theme) with a blank title. DateSelector hides the
 * day column of the spinners in month mode.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

    public CustomDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
            int dayOfMonth) {
        super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, monthOfYear, dayOfMonth);
        getDatePicker().setCalendarViewShown(false);
        setTitle("");
    }

    public DatePicker findDatePicker() {
        return getDatePicker();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        super.onDateChanged(view, year, month, dayOfMonth);
        // The title is blanked again after every date change, so it stays empty.
        setTitle("");
    }
}
