package com.lenovo.app.Calendar.UIComponent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lenovo.app.Calendar.R;

import java.util.Calendar;

/**
 * Dialog holding a solar DatePicker and a LunarDatePicker, showing one at a time; OK reports the
 * date of whichever picker is visible.
 */
public class SolarLunarDatePickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DatePicker.OnDateChangedListener,
		LunarDatePicker.OnDateChangedListener {

	/**
	 * Solar picker range runs from 1901-01-01 00:00:00 to 2049-12-31 23:59:59.
	 */
	private static final int MIN_YEAR = 1901;
	private static final int MAX_YEAR = 2049;
	private static final String YEAR = "year";
	private static final String MONTH = "month";
	private static final String DAY = "day";

	public interface OnDateSetListener {
		void onDateSet(int year, int month, int dayOfMonth);
	}

	private DatePicker mSolarPicker = null;
	private LunarDatePicker mLunarPicker = null;

	private RadioGroup mRGType = null;
	private RadioButton mRBSolar = null;
	private RadioButton mRBLunar = null;

	private boolean mIsSolar = true;

	private final OnDateSetListener mCallBack;

	/**
	 * @param context
	 *            The context the dialog is to run in.
	 * @param theme
	 *            the theme to apply to this dialog
	 * @param callBack
	 *            How the parent is notified that the date is set.
	 * @param year
	 *            The initial year of the dialog.
	 * @param monthOfYear
	 *            The initial month of the dialog.
	 * @param dayOfMonth
	 *            The initial day of the dialog.
	 */
	public SolarLunarDatePickerDialog(Context context, int theme,
			OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, theme);
		mCallBack = callBack;
		setButton(BUTTON_POSITIVE, context.getText(R.string.str_ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(R.string.str_cancel),
				(DialogInterface.OnClickListener) null);
		setIcon(0);
		setTitle(R.string.str_select_date);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.solar_lunar_picker_layout, null);
		// Both pickers must be in the layout, since they are used below without null checks; the
		// radio controls are optional.
		if (null != view) {
			mSolarPicker = (DatePicker) view.findViewById(R.id.solar_picker);
			mLunarPicker = (LunarDatePicker) view.findViewById(R.id.lunar_picker);
			mRGType = (RadioGroup) view.findViewById(R.id.RGType);
			mRBSolar = (RadioButton) view.findViewById(R.id.RBSolar);
			mRBLunar = (RadioButton) view.findViewById(R.id.RBLunar);
		}
		mSolarPicker.init(year, monthOfYear, dayOfMonth, this);
		Calendar cal = Calendar.getInstance();
		cal.set(MIN_YEAR, Calendar.JANUARY, 1, 0, 0, 0);
		mSolarPicker.setMinDate(cal.getTimeInMillis());
		// A fresh instance is used so the max date does not build on the min date's fields.
		cal = Calendar.getInstance();
		cal.set(MAX_YEAR, Calendar.DECEMBER, 31, 23, 59, 59);
		mSolarPicker.setMaxDate(cal.getTimeInMillis());

		// Started with the same year, month and day as the solar picker, so both begin in step.
		mLunarPicker.init(year, monthOfYear, dayOfMonth, this);
		updateView();
		setView(view);
	}

	/**
	 * @param context
	 *            The context the dialog is to run in.
	 * @param callBack
	 *            How the parent is notified that the date is set.
	 * @param year
	 *            The initial year of the dialog.
	 * @param monthOfYear
	 *            The initial month of the dialog.
	 * @param dayOfMonth
	 *            The initial day of the dialog.
	 */
	public SolarLunarDatePickerDialog(Context context,
			OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		this(context, 0, callBack, year, monthOfYear, dayOfMonth);
	}

	/**
	 * Syncs the radio buttons and picker visibility with the current mode and
	 * switches the mode when the selection changes.
	 */
	private void updateView() {
		if (null != mRBSolar) {
			mRBSolar.setChecked(mIsSolar);
		}
		if (null != mRBLunar) {
			mRBLunar.setChecked(!mIsSolar);
		}

		if (mIsSolar) { // is solar
			mSolarPicker.setVisibility(View.VISIBLE);
			mLunarPicker.setVisibility(View.GONE);
		} else { // lunar
			mSolarPicker.setVisibility(View.GONE);
			mLunarPicker.setVisibility(View.VISIBLE);
		}
		if (null != mRGType) {
			// The listener is set on every call; it reads the buttons' checked state rather than
			// checkedId.
			mRGType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup rg, int checkedId) {
					if (mRBSolar.isChecked()) {
						mIsSolar = true;
						mSolarPicker.setVisibility(View.VISIBLE);
						mLunarPicker.setVisibility(View.GONE);
					} else if (mRBLunar.isChecked()) {
						mIsSolar = false;
						mSolarPicker.setVisibility(View.GONE);
						mLunarPicker.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Only the positive button is wired here, because the negative button has a null listener, so
	 * `which` is not checked.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// With no callback, OK just closes the dialog and reports nothing.
		if (mCallBack != null) {
			int year = 0;
			int monthOfYear = 0;
			int dayOfMonth = 0;

			if (mIsSolar) {
				year = mSolarPicker.getYear();
				monthOfYear = mSolarPicker.getMonth();
				dayOfMonth = mSolarPicker.getDayOfMonth();
			} else {
				year = mLunarPicker.getYear();
				monthOfYear = mLunarPicker.getMonth();
				dayOfMonth = mLunarPicker.getDayOfMonth();
			}
			// Month follows the reporting picker's convention; DatePicker months are 0-based.
			mCallBack.onDateSet(year, monthOfYear, dayOfMonth);
		}
	}

	public void onDateChanged(LunarDatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Reinitializes the lunar picker with the new values, then pushes the same values to the
		// solar picker so both stay in step.
		mLunarPicker.init(year, monthOfYear, dayOfMonth, this);
		mSolarPicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// A solar change passes its values straight to the lunar picker.
		mLunarPicker.init(year, monthOfYear, dayOfMonth, this);
	}

	/**
	 * Sets the current date.
	 * 
	 * @param year
	 *            The date year.
	 * @param monthOfYear
	 *            The date month.
	 * @param dayOfMonth
	 *            The date day.
	 */
	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		mSolarPicker.updateDate(year, monthOfYear, dayOfMonth);
		mLunarPicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	@Override
	public Bundle onSaveInstanceState() {
		// Only the date is stored, read from the visible picker; the solar/lunar mode is not.
		Bundle state = super.onSaveInstanceState();
		int year = 0;
		int monthOfYear = 0;
		int dayOfMonth = 0;
		if (mIsSolar) {
			year = mSolarPicker.getYear();
			monthOfYear = mSolarPicker.getMonth();
			dayOfMonth = mSolarPicker.getDayOfMonth();
		} else {
			year = mLunarPicker.getYear();
			monthOfYear = mLunarPicker.getMonth();
			dayOfMonth = mLunarPicker.getDayOfMonth();
		}
		state.putInt(YEAR, year);
		state.putInt(MONTH, monthOfYear);
		state.putInt(DAY, dayOfMonth);
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing key yields 0.
		int year = savedInstanceState.getInt(YEAR);
		int month = savedInstanceState.getInt(MONTH);
		int day = savedInstanceState.getInt(DAY);
		mSolarPicker.init(year, month, day, this);
		mLunarPicker.init(year, month, day, this);
	}
}
