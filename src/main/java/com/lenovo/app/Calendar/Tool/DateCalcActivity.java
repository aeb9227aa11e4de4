/*
 * Screen that moves a picked date forward or backward by a typed count of days, either calendar
 * days or Monday-to-Friday working days, and shows the resulting date with its lunar date. mDate
 * holds the picked date, mIsForward follows the radio group and mCBAllDays chooses the kind of
 * day; updateResult reads all of them when the button is tapped. The date text opens one reused
 * date picker whose choice replaces mDate.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lenovo.app.Calendar.LunarDate;
import com.lenovo.app.Calendar.R;
import com.lenovo.app.Calendar.UIComponent.DatePickerDialogEx;

import java.util.Calendar;

public class DateCalcActivity extends Activity {
	private static final long MSEC_IN_1_DAY = 24*3600*1000;
	private long mDate = 0;
	private Calendar mCalendar = null;
	private TextView mTVDate = null;
	private Button mBtnCalc = null;
	private TextView mTVResult = null;
	private EditText mETDays = null;
	private DatePickerDialogEx mMyDatePicker = null;
	/**
	 * Kept across resumes, since updateType sets the radio buttons from it.
	 */
	private boolean mIsForward = true;
	private RadioGroup mRGType = null;
	private RadioButton mRBForward = null;
	private RadioButton mRBBackward = null;
	private CheckBox mCBAllDays = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.date_calc_layout);
		mCalendar = Calendar.getInstance();
		mDate = mCalendar.getTimeInMillis();
		mTVDate = (TextView)findViewById(R.id.TVDate);
		mBtnCalc = (Button)findViewById(R.id.BtnCalc);
		mTVResult = (TextView)findViewById(R.id.TVResult);
		mETDays = (EditText)findViewById(R.id.ETDays);
		mRGType = (RadioGroup)findViewById(R.id.RGSelectType);
		mRBForward = (RadioButton)findViewById(R.id.RBForward);
		mRBBackward = (RadioButton)findViewById(R.id.RBBackward);
		mCBAllDays = (CheckBox)findViewById(R.id.CBAllDays);
	}

	@Override
	public void onResume(){
		super.onResume();
		updateUI();
		setOnClickListener();
	}
	
	private void updateUI(){
		updateDate(mTVDate, mDate);
		updateType();
	}
	
	private void updateDate(TextView tv, long time){
		if (tv == null){
			return;
		}
		tv.setText(DateFormat.format("yyyy-MM-dd", time).toString());
	}
	
	/**
	 * Each resume ticks the all-days box again, so a working-days choice returns to calendar days
	 * when the screen comes back.
	 */
	private void updateType(){
		if (mCBAllDays != null){
			mCBAllDays.setChecked(true);
		}
		if (mIsForward){
			mRBForward.setChecked(true);
		}
		else{
			mRBBackward.setChecked(true);
		}
		if (mRGType != null){
			mRGType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup rg, int id) {
					// Any change reads the forward button again, so picking backward sets false.
					mIsForward = mRBForward.isChecked();
				}
			});
		}
	}
	
	private void setOnClickListener(){
		if (mTVDate != null){
			mTVDate.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showDatePicker(mDate);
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
	
	/**
	 * set(year, month, day) keeps mCalendar's time of day, which after a calculation is the
	 * earlier picked date's.
	 */
	private void onDateSelected(int year, int month, int day){
		mCalendar.set(year, month, day);
		mDate = mCalendar.getTimeInMillis();
		updateDate(mTVDate, mDate);
	}
	
	/**
	 * An empty field leaves days at 0, so the picked date itself is shown.
	 */
	private void updateResult(){
		int days = 0;
		long date = mDate;
		boolean isAllDays = true;
		if (mETDays != null){
			String strDays = mETDays.getText().toString();
			if ((strDays != null) && (strDays.length() > 0)){
				// The field takes digits only. A count too big for an int gives no result.
				try{
					days = Integer.parseInt(strDays);
				}
				catch(NumberFormatException e){
					if (mTVResult != null){
						mTVResult.setText("");
					}
					return;
				}
			}
		}
		if (mCBAllDays != null){
			isAllDays = mCBAllDays.isChecked();
		}
		if (!isAllDays){
			// convert work days to calendar days. A multiple of 5 leaves 5 to walk, so a start on a
			// weekend still ends on a working day.
			int calendarDays = (days - 1) / 5 * 7 + (days - 1) % 5 + 1;
			mCalendar.setTimeInMillis(date);
			// Full weeks of 7 days keep the weekday, so the leftover walk can start from the
			// picked date's weekday.
			int firstDay = mCalendar.get(Calendar.DAY_OF_WEEK);
			int extraHolidays = 0;
			// Steps from the picked date in the chosen direction until the leftover working days are
			// walked, adding one day for each Saturday or Sunday met on the way.
			for (int i = (days - 1) % 5 + 1; i > 0; ){
				if (mIsForward){
					firstDay = (firstDay + 1 - Calendar.SUNDAY) % 7 + Calendar.SUNDAY;
				}
				else{
					// Adds 6 with wrap, which steps back one day: Sunday (1) becomes (1 + 5) % 7 +
					// 1 = 7, Saturday.
					firstDay = (firstDay + Calendar.FRIDAY - Calendar.SUNDAY) % 7 + Calendar.SUNDAY;
				}
				if ((firstDay == Calendar.SATURDAY) || (firstDay == Calendar.SUNDAY)){
					++extraHolidays;
				}
				else{
					--i;
				}
			}
			days = calendarDays + extraHolidays;
		}
		// Starts again from the picked date, since the calendar-days mode never set the calendar
		// here.
		mCalendar.setTimeInMillis(date);
		if (mIsForward){
			// The date moves by calendar days, so a daylight-saving change on the way keeps the time
			// of day.
			mCalendar.add(Calendar.DATE, days);
		}
		else{
			mCalendar.add(Calendar.DATE, -days);
		}
		date = mCalendar.getTimeInMillis();
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH);
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);
		StringBuffer sb = new StringBuffer();
		sb.append(DateFormat.format("yyyy-MM-dd", date));
		sb.append("\n");
		// The month stays 0-based as Calendar returns it. A zero first element leaves out the
		// lunar line; otherwise that element is passed to getYearGanzhi as the year.
		long[] lunarDate = LunarDate.calculateLunarDate(year, month, day);
		if (lunarDate[0] != 0){
			String lunar = LunarDate.getYearGanzhi(this, (int)lunarDate[0]);
			lunar += getResources().getString(R.string.str_year);
			lunar += " ";
			lunar += LunarDate.getLunarDateBySolarDate(this, year, month, day);
			sb.append(lunar);
		}
		if (mTVResult != null){
			mTVResult.setText(sb);
		}
	}
}
