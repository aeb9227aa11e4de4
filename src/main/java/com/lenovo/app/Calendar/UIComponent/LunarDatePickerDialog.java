/*
 * Builds an AlertDialog around a LunarDatePicker created in the constructor and seeded with the
 * given solar date. The picker gets no listener, so the date is read only when OK is pressed, and
 * Cancel, having a null listener, just dismisses.
 */
package com.lenovo.app.Calendar.UIComponent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.app.Calendar.R;

/**
 * Dialog holding a LunarDatePicker; OK reports the picked date as solar year, 0-based month and day.
 */
public class LunarDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(LunarDatePicker view, int year, int month, int day);
	}

	private final LunarDatePicker mDatePicker;
	private final OnDateSetListener mCallBack;

	public LunarDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context);
		mCallBack = callBack;
		setButton(BUTTON_POSITIVE, context.getText(R.string.str_ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(R.string.str_cancel),
				(DialogInterface.OnClickListener) null);
		setTitle(R.string.str_select_date);
		mDatePicker = new LunarDatePicker(context);
		// A null listener: spinner moves inside the dialog are not reported.
		mDatePicker.init(year, monthOfYear, dayOfMonth, null);
		setView(mDatePicker);
	}

	/**
	 * Only the positive button registers this listener, so which is not checked; with a null
	 * callBack the click does nothing.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (mCallBack != null) {
			mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
					mDatePicker.getDayOfMonth());
		}
	}

	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
	}
}
