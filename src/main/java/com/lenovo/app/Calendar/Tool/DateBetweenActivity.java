/*
 * Screen that counts the days between two picked dates and how many of them are weekdays. Both
 * dates start at the current moment; tapping either date opens one shared date picker, mIsSetStart
 * records which date a pick is for, and onDateSelected refuses a start after the end or an end
 * before the start. The button runs updateResult, which writes both counts into mTVResult.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.app.Calendar.R;
import com.lenovo.app.Calendar.UIComponent.DatePickerDialogEx;

import java.util.Calendar;

public class DateBetweenActivity extends Activity {
	private static final long MSEC_IN_1_DAY = 24*3600*1000;
	private long mStartDate = 0;
	private long mEndDate = 0;
	/**
	 * Scratch calendar shared by onDateSelected, which sets picked dates on it, and updateResult,
	 * which moves it to the earlier date.
	 */
	private Calendar mCalendar = null;
	private TextView mTVDateStart = null;
	private TextView mTVDateEnd = null;
	private Button mBtnCalc = null;
	private TextView mTVResult = null;
	private DatePickerDialogEx mMyDatePicker = null;
	/**
	 * True while the picker is editing the start date, false for the end date.
	 */
	private boolean mIsSetStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.date_between_layout);
		mCalendar = Calendar.getInstance();
		mStartDate = mCalendar.getTimeInMillis();
		mEndDate = mCalendar.getTimeInMillis();
		mTVDateStart = (TextView)findViewById(R.id.TVBeginDate);
		mTVDateEnd = (TextView)findViewById(R.id.TVEndDate);
		mBtnCalc = (Button)findViewById(R.id.BtnCalc);
		mTVResult = (TextView)findViewById(R.id.TVResult);
	}

	@Override
	public void onResume(){
		super.onResume();
		updateUI();
		// Listeners are attached again on each resume; each call replaces the view's previous
		// listener.
		setOnClickListener();
	}
	
	private void updateUI(){
		updateDate(mTVDateStart, mStartDate);
		updateDate(mTVDateEnd, mEndDate);
	}
	
	private void updateDate(TextView tv, long time){
		if (tv == null){
			return;
		}
		tv.setText(DateFormat.format("yyyy-MM-dd", time).toString());
	}
	
	private void setOnClickListener(){
		if (mTVDateStart != null){
			mTVDateStart.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mIsSetStart = true;
					showDatePicker(mStartDate);
				}
			});
		}
		if (mTVDateEnd != null){
			mTVDateEnd.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mIsSetStart = false;
					showDatePicker(mEndDate);
				}
			});
		}
		if (mBtnCalc != null){
			mBtnCalc.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					updateResult();
				}
			});
		}
	}
	
	/**
	 * One dialog is built on first use and reused, moved to the given date on later calls. Any
	 * exception while building or showing it is swallowed and the tap does nothing.
	 */
	private void showDatePicker(long time){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		try{
			if (mMyDatePicker == null){
				// Launch Date Picker Dialog
				mMyDatePicker = new DatePickerDialogEx (this, new DatePickerDialog.OnDateSetListener(){
					public void onDateSet(DatePicker dp, int year, int month, int day) {
						onDateSelected(year, month, day);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			}
			else{
				mMyDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			}
			mMyDatePicker.show();
    	}
		catch(Exception e){
		}
	}
	
	private void onDateSelected(int year, int month, int day){
		// set(year, month, day) keeps mCalendar's time of day, so every stored date shares one
		// clock time. Their difference is then a whole number of days, give or take a
		// daylight-saving hour.
		mCalendar.set(year, month, day);
		if (mIsSetStart){
			long startDate = mCalendar.getTimeInMillis();
			// Equal dates are accepted, giving 0 days.
			if (startDate > mEndDate){
				Toast.makeText(this, getResources().getString(R.string.str_date_between_error), Toast.LENGTH_SHORT).show();
			}
			else{
				mStartDate = startDate;
				updateDate(mTVDateStart, mStartDate);
			}
		}
		else{
			long endDate = mCalendar.getTimeInMillis();
			if (endDate < mStartDate){
				Toast.makeText(this, getResources().getString(R.string.str_date_between_error), Toast.LENGTH_SHORT).show();
			}
			else{
				mEndDate = endDate;
				updateDate(mTVDateEnd, mEndDate);
			}
		}
	}
	
	private void updateResult(){
		// Whole days, rounded past a daylight-saving hour. For 10 days, workDays = 1 * 5 + 3 = 8 before
		// the weekend correction.
		long totalDays = (Math.abs(mStartDate - mEndDate) + MSEC_IN_1_DAY / 2) / MSEC_IN_1_DAY;
		// Each full week holds 5 weekdays; every leftover day is counted here and weekends among
		// them are taken off below. The span counted is from the earlier date up to, but not
		// including, the later one.
		long workDays = totalDays / 7 * 5 + totalDays % 7;
		long minDate = 0;
		if (mStartDate < mEndDate){
			minDate = mStartDate;
		}
		else{
			minDate = mEndDate;
		}
		mCalendar.setTimeInMillis(minDate);
		// Walks the totalDays % 7 leftover days from the earlier date, counting Saturdays and Sundays.
		// For 10 days from a Friday, the leftover Fri, Sat and Sun remove 2, giving 6.
		int firstDay = mCalendar.get(Calendar.DAY_OF_WEEK);
		int extraHolidays = 0;
		// subtract weekend days falling in the remaining partial week
		for (int i = (int)(totalDays % 7); i > 0; --i){
			if ((firstDay == Calendar.SATURDAY) || (firstDay == Calendar.SUNDAY)){
				++extraHolidays;
			}
			// Steps to the next weekday value, wrapping Saturday (7) to Sunday (1): (7 + 1 - 1) %
			// 7 + 1 = 1.
			firstDay = (firstDay + 1 - Calendar.SUNDAY) % 7 + Calendar.SUNDAY;
		}
		workDays -= extraHolidays;
		// Text is str_between, total, str_day, a comma, str_between_workday, workdays, str_day.
		StringBuffer strResult = new StringBuffer();
		strResult.append(getResources().getString(R.string.str_between));
		strResult.append(totalDays);
		strResult.append(getResources().getString(R.string.str_day));
		strResult.append(",");
		strResult.append(getResources().getString(R.string.str_between_workday));
		strResult.append(workDays);
		strResult.append(getResources().getString(R.string.str_day));
		if (mTVResult != null){
			mTVResult.setText(strResult);
		}
	}
}
