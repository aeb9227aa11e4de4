/*
 * Keeps one selected solar day, mDate, as a count of UTC days, and every change goes through
 * setDate: construction, init, updateDate and each spinner move. setDate clamps the day, rebuilds
 * the lunar months of its lunar year through monthsOf, and refills the three spinners.
 * onValueChange turns a spinner move back into a day count using mMonth and mMonths, so those two
 * must always describe mDate. All conversions use UTC calendars at midnight so that day counts
 * stay whole, and the getters read mDate back the same way.
 */
package com.lenovo.app.Calendar.UIComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.lenovo.app.Calendar.LunarDate;
import com.lenovo.app.Calendar.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows and edits a date as lunar year, lunar month (leap months included) and lunar day in three
 * spinners, while its API takes and gives the solar year, 0-based month and day.
 * The lunar months of a year come from LunarDate.calculateLunarDate: a month begins on the solar day
 * whose lunar day is 1, and the fourth element it gives marks a leap month.
 */
public class LunarDatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

	public interface OnDateChangedListener {
		void onDateChanged(LunarDatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
	/**
	 * Declared before MIN_DAY and MAX_DAY because their static initializers call toDay, which
	 * needs this zone already set.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * Solar range of the picker, the same as the callers' solar pickers: 1901-01-01 to 2049-12-31.
	 */
	private static final long MIN_DAY = toDay(1901, Calendar.JANUARY, 1);
	private static final long MAX_DAY = toDay(2049, Calendar.DECEMBER, 31);

	/** A lunar month: its first solar day (days since 1970-01-01), length, number 1..12, leap. */
	private static class Month {
		long start;
		int length;
		int number;
		boolean leap;
	}

	private final NumberPicker mYearSpinner;
	private final NumberPicker mMonthSpinner;
	private final NumberPicker mDaySpinner;
	private final String[] mMonthNames;
	private final String mLeapName;

	private OnDateChangedListener mOnDateChangedListener;

	/** The selected solar date in days since 1970-01-01. */
	private long mDate;
	/** The months of the shown lunar year that lie in the range, and the one holding mDate. */
	private List<Month> mMonths;
	/**
	 * The month that setDate found holding mDate; onValueChange measures the current lunar day
	 * from its start.
	 */
	private Month mMonth;

	public LunarDatePicker(Context context) {
		this(context, null);
	}

	public LunarDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Indexed by lunar month number minus one, so the array needs twelve entries.
		mMonthNames = context.getResources().getStringArray(R.array.lunar_month_text);
		mLeapName = context.getString(R.string.lunar_leap);

		mYearSpinner = addSpinner(context);
		mMonthSpinner = addSpinner(context);
		mDaySpinner = addSpinner(context);
		// The lunar new year comes after 1 January, so the smallest year is the lunar year before
		// 1901; its early months fall outside the range and are filtered out in setDate.
		mYearSpinner.setMinValue((int) lunar(MIN_DAY)[0]);
		mYearSpinner.setMaxValue((int) lunar(MAX_DAY)[0]);
		// Must run after the spinners exist, since setDate fills them; the local calendar's year,
		// month and day become a UTC day count.
		setDate(toDay(Calendar.getInstance()));
	}

	private NumberPicker addSpinner(Context context) {
		NumberPicker spinner = new NumberPicker(context);
		spinner.setOnValueChangedListener(this);
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return spinner;
	}

	public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener onDateChangedListener) {
		// setDate never calls the listener; only a spinner move does, so init and updateDate
		// report nothing.
		mOnDateChangedListener = onDateChangedListener;
		setDate(toDay(year, monthOfYear, dayOfMonth));
	}

	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		setDate(toDay(year, monthOfYear, dayOfMonth));
	}

	public int getYear() {
		// toCalendar reads the day count in UTC, so it gives back the same year, month and day
		// that toDay took.
		return toCalendar(mDate).get(Calendar.YEAR);
	}

	public int getMonth() {
		return toCalendar(mDate).get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return toCalendar(mDate).get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * A spinner moved: the lunar date it names becomes the date, and the listener hears the solar
	 * date. A month or year without the shown day takes its last day; a year without the shown leap
	 * month takes the common month of that number.
	 */
	public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
		// Lunar day of the current date, counted from its month's start; for example, mDate =
		// mMonth.start + 14 gives day 15.
		int lunarDay = (int) (mDate - mMonth.start) + 1;
		Month month = mMonth;
		if (spinner == mYearSpinner) {
			// The loop keeps the last match, so when a leap month is shown and the new year has
			// both the common and the leap month of that number, the later leap one wins.
			for (Month m : monthsOf(newVal)) {
				// The common month of that number, or the leap one after it when a leap month is shown.
				if (m.number == mMonth.number && (!m.leap || mMonth.leap)) {
					month = m;
				}
			}
		} else if (spinner == mMonthSpinner) {
			// Spinner values are 0 to n-1, the same as the indexes of mMonths.
			month = mMonths.get(newVal);
		} else {
			// The day spinner's values are lunar day numbers themselves, because setValues starts
			// them at firstDay.
			lunarDay = newVal;
		}
		// Moving to a shorter month clamps the day: day 30 in a 29-day month gives start + 28,
		// which is day 29; setDate then clamps into the solar range.
		setDate(month.start + Math.min(lunarDay, month.length) - 1);
		if (mOnDateChangedListener != null) {
			// Called after setDate, so the getters already give the new solar date.
			mOnDateChangedListener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
		}
	}

	/** Selects the solar day (kept in the range) and shows it in the spinners. */
	private void setDate(long day) {
		mDate = Math.max(MIN_DAY, Math.min(MAX_DAY, day));
		int lunarYear = (int) lunar(mDate)[0];
		mMonths = new ArrayList<Month>();
		for (Month m : monthsOf(lunarYear)) {
			// Keeps a month if any of its days lies in the range: it ends after MIN_DAY and starts
			// no later than MAX_DAY.
			if (m.start + m.length > MIN_DAY && m.start <= MAX_DAY) {
				mMonths.add(m);
			}
		}
		String[] monthNames = new String[mMonths.size()];
		for (int i = 0; i < monthNames.length; i++) {
			Month m = mMonths.get(i);
			monthNames[i] = (m.leap ? mLeapName : "") + mMonthNames[m.number - 1];
			// mDate is always found here because each month's interval [start, start + length) is
			// checked against it.
			if (m.start <= mDate && mDate < m.start + m.length) {
				mMonth = m;
			}
		}
		// Lunar day of MIN_DAY when the month begins before the range, else 1; for example, a
		// month starting ten days before MIN_DAY gives firstDay 11. lastDay is trimmed the same
		// way at MAX_DAY.
		int firstDay = (int) (Math.max(mMonth.start, MIN_DAY) - mMonth.start) + 1;
		int lastDay = (int) (Math.min(mMonth.start + mMonth.length - 1, MAX_DAY) - mMonth.start) + 1;
		String[] dayNames = new String[lastDay - firstDay + 1];
		for (int i = 0; i < dayNames.length; i++) {
			// Each name is the text of the lunar day number firstDay + i, so that names match
			// spinner values.
			dayNames[i] = LunarDate.getChinaDate(getContext(), firstDay + i);
		}

		mYearSpinner.setValue(lunarYear);
		setValues(mMonthSpinner, 0, monthNames, mMonths.indexOf(mMonth));
		setValues(mDaySpinner, firstDay, dayNames, (int) (mDate - mMonth.start) + 1);
	}

	/**
	 * The value is set last, once the new range and names are in place.
	 */
	private static void setValues(NumberPicker spinner, int min, String[] names, int value) {
		// The old names go first, since a spinner refuses a range longer than its names.
		spinner.setDisplayedValues(null);
		spinner.setMinValue(min);
		spinner.setMaxValue(min + names.length - 1);
		spinner.setDisplayedValues(names);
		spinner.setValue(value);
	}

	/** The months of a lunar year, walked from its first month through calculateLunarDate. */
	private static List<Month> monthsOf(int lunarYear) {
		List<Month> months = new ArrayList<Month>();
		// The lunar new year falls on 21 January to 20 February, so 20 February is in the first
		// month, or in the second after an early new year.
		long start = toDay(lunarYear, Calendar.FEBRUARY, 20);
		// Steps back to the month's day 1; for example, if 20 February is lunar day 11, start
		// moves back 10 days.
		start -= lunar(start)[2] - 1;
		if (lunar(start)[1] != 1) {
			// The day before a month's day 1 is the last day of the previous month, so its lunar
			// day is that month's length, and subtracting it reaches the first month's day 1.
			start -= lunar(start - 1)[2];
		}
		long[] date = lunar(start);
		// Walks month by month until a day 1 belongs to the next lunar year.
		while (date[0] == lunarYear) {
			Month m = new Month();
			m.start = start;
			// If the day 29 days after the start is already day 1, the month has 29 days;
			// otherwise it has 30.
			m.length = lunar(start + 29)[2] == 1 ? 29 : 30;
			m.number = (int) date[1];
			m.leap = date[3] != 0;
			months.add(m);
			start += m.length;
			date = lunar(start);
		}
		return months;
	}

	private static long[] lunar(long day) {
		Calendar c = toCalendar(day);
		return LunarDate.calculateLunarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}

	private static Calendar toCalendar(long day) {
		Calendar c = Calendar.getInstance(UTC);
		c.setTimeInMillis(day * MILLIS_PER_DAY);
		return c;
	}

	private static long toDay(int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance(UTC);
		// clear zeroes the time fields, so the millis are exactly midnight UTC and the division
		// gives a whole day count.
		c.clear();
		c.set(year, month, dayOfMonth);
		return c.getTimeInMillis() / MILLIS_PER_DAY;
	}

	private static long toDay(Calendar local) {
		// Reads the fields in the calendar's own zone, so the local date is kept no matter what
		// that zone's offset is.
		return toDay(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
	}
}
