/*
 * Clicks a DateSelector's children: child 1 opens the date picker and child 2 steps forward. Each
 * change is recorded as a month through setOnDateChange, and after the switch to the day interval
 * the picker's third column must be visible.
 */
package com.bratara.MTSafe.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The date stepper under the event list: arrows, and the picker that its date label opens. */
@RunWith(RobolectricTestRunner.class)
public class DateSelectorTest {

    @Test
    public void pickerChoiceAfterArrowsAndDayColumnAfterMonthMode() {
        DateSelector selector = new DateSelector(Robolectric.setupActivity(Activity.class)); // month mode
        List<Integer> months = new ArrayList<>();
        // Date.getMonth counts from 0, so January is 0.
        selector.setOnDateChange(date -> months.add(date.getMonth()));
        pick(selector, 2024, 0, 15); // January
        selector.getChildAt(2).performClick(); // next month: February
        ShadowLooper.idleMainLooper();
        pick(selector, 2024, 0, 15); // January again
        // Pick, arrow, pick gives 0, 1, 0; the last entry shows that a picker choice made after an
        // arrow step still reaches the listener.
        assertEquals(List.of(0, 1, 0), months);

        selector.setInterval(DateSelector.INTERVAL_DAY);
        selector.getChildAt(1).performClick();
        DatePicker picker = ((CustomDatePickerDialog) ShadowDialog.getLatestDialog()).findDatePicker();
        // The picker's first child holds a container whose children are the columns; index 2 is
        // the third.
        ViewGroup columns = (ViewGroup) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, columns.getChildAt(2).getVisibility());
    }

    private static void pick(DateSelector selector, int year, int month, int day) {
        selector.getChildAt(1).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper, so the listener has fired before
        // the next step.
        ShadowLooper.idleMainLooper();
    }
}
