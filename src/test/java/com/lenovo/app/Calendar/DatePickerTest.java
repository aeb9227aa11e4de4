/*
 * Tests the app's two date pickers under Robolectric. In the first, a date chosen in the month
 * screen's DatePickerDialog becomes the month title. In the second, lunarToSolar drives the
 * solar-to-lunar tool through its own UI: it switches to lunar-to-solar mode, opens the date
 * dialog, finds the LunarDatePicker inside it with findPicker, turns each column with spin,
 * confirms, runs the main looper, presses calculate and reads the result text.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lenovo.app.Calendar.Tool.SolarToLunarActivity;
import com.lenovo.app.Calendar.UIComponent.LunarDatePicker;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {
    @Before
    public void setUp() {
        // Runs before every test, so each activity built below starts with TestProviders
        // installed.
        TestProviders.install();
    }

    @Test
    public void goToOnMonthScreenShowsChosenMonth() {
        MonthActivityNew activity = Robolectric.buildActivity(MonthActivityNew.class).setup().get();
        TextView title = activity.findViewById(R.id.TVYearMonth);
        title.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May, which the title shows as "05".
        dialog.getDatePicker().updateDate(2030, 4, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click left queued on the main looper, so the title has changed
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2030 - 05", title.getText().toString());
    }

    @Test
    public void lunarYearWithEarlyNewYearAndLeapMonth() {
        // Lunar 2023 begins on 2023-01-22, so its 2nd month begins before 20 February, and it has a
        // leap 2nd month, which begins on 2023-03-22.
        assertEquals("2023-01-22", lunarToSolar(2023, 1, false, 1));
        // The leap 2nd month begins 2023-03-22, and its 11th day is 10 days later, which is
        // 2023-04-01.
        assertEquals("2023-04-01", lunarToSolar(2023, 2, true, 11));
    }

    /** Picks the lunar date in Solar-to-lunar's lunar-to-solar mode and returns the calculated result. */
    private static String lunarToSolar(int year, int month, boolean leap, int day) {
        // A fresh activity per call, so each conversion starts from the screen's initial state.
        SolarToLunarActivity activity = Robolectric.buildActivity(SolarToLunarActivity.class).setup().get();
        // The mode is switched before the date field is tapped, so the dialog that opens holds the
        // lunar picker.
        activity.findViewById(R.id.RBLunarToSolar).performClick();
        activity.findViewById(R.id.TVDate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LunarDatePicker picker = findPicker(dialog.getWindow().getDecorView());
        // Months are 1-based and the array is zero-based, so month 2 takes element 1; a leap
        // month's label is that name with the leap prefix in front.
        String monthName = activity.getResources().getStringArray(R.array.lunar_month_text)[month - 1];
        if (leap) {
            monthName = activity.getString(R.string.lunar_leap) + monthName;
        }
        // spin reads a column's labels at the moment it is called, so the year is set first and
        // the month lookup sees that year's list, leap month included.
        spin(picker, 0, String.valueOf(year));
        spin(picker, 1, monthName);
        spin(picker, 2, LunarDate.getChinaDate(activity, day));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's confirmation take effect before the calculate button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.BtnCalc).performClick();
        return ((TextView) activity.findViewById(R.id.TVResult)).getText().toString();
    }

    /** Turns the picker's spinner to the entry shown as the label, telling the picker as a user's turn does. */
    static void spin(LunarDatePicker picker, int index, String label) {
        NumberPicker spinner = (NumberPicker) picker.getChildAt(index);
        String[] shown = spinner.getDisplayedValues();
        // The year column shows plain numbers, so its label is parsed. Other columns map the
        // label's list position onto the range: with minimum 1 and the label at position 10, the
        // value is 11. A label not in the list gives position -1, one below the minimum.
        int value = shown == null ? Integer.parseInt(label)
                : spinner.getMinValue() + Arrays.asList(shown).indexOf(label);
        int old = spinner.getValue();
        spinner.setValue(value);
        // NumberPicker.setValue does not notify the value-change listener, so the picker is told
        // by hand with the old and new values.
        picker.onValueChange(spinner, old, value);
    }

    /**
     * Searches the view tree depth-first and returns the first LunarDatePicker, or null if there
     * is none.
     */
    private static LunarDatePicker findPicker(View view) {
        if (view instanceof LunarDatePicker) {
            return (LunarDatePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LunarDatePicker picker = findPicker(((ViewGroup) view).getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }
}
