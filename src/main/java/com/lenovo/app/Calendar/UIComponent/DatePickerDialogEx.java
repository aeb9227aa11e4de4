/*
 * Wraps the platform DatePickerDialog without adding any behaviour; the constructor passes the
 * context, the listener and the starting year, 0-based month and day straight to it.
 */
package com.lenovo.app.Calendar.UIComponent;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The app's date dialog ("Go to" and the date tools' date fields): the platform DatePickerDialog;
 * updateDate, show and getDatePicker come from it.
 */
public class DatePickerDialogEx extends DatePickerDialog {

	public DatePickerDialogEx(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
