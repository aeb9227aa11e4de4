/*
 * Lets the user pick a date, starting from today, and on demand shows that date's weekday,
 * week-based year, week number and day of the year. mDate holds the chosen instant in milliseconds
 * and is the one value both click handlers read. mCalendar is shared scratch state: the picker
 * callback writes the new date into it, and the calculation reloads it from mDate before reading
 * fields. The date picker dialog is built on first use and then only has its date updated.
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

import com.lenovo.app.Calendar.R;
import com.lenovo.app.Calendar.UIComponent.DatePickerDialogEx;

import java.util.Calendar;

public class WeekCalcActivity extends Activity {
	
	/**
	 * Chosen date as epoch milliseconds. It starts at the creation time and keeps that time of day
	 * after later picks.
	 */
	private long mDate = 0;
	private Calendar mCalendar = null;
		
	private TextView mTVDate = null;
	private Button mBtnCalc = null;
	private TextView mTVResult = null;
	
	private DatePickerDialogEx mMyDatePicker = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.week_calc_layout);
        
        // Get today
        mCalendar = Calendar.getInstance();
        mDate = mCalendar.getTimeInMillis();

        mTVDate = (TextView)findViewById(R.id.TVDate);
        mBtnCalc = (Button)findViewById(R.id.BtnCalc);
        mTVResult = (TextView)findViewById(R.id.TVResult);        
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Update UI
    	updateUI();
    	
    	// Runs on every resume and replaces the listeners each time, so each view keeps only one.
    	setOnClickListener();
    }
        
    private void updateUI() {
    	updateDate(mTVDate, mDate);
    }    
    
    private void updateDate(TextView tv, long date) {
        if (tv != null) {
            tv.setText(DateFormat.format("yyyy-MM-dd", date).toString());
        }        
    }
    
    private void setOnClickListener() {
    	if (mTVDate != null) {
    		mTVDate.setOnClickListener(
    				new View.OnClickListener() {
    					public void onClick(View v) {
    						   showDatePicker(mDate);
    					}
    				}
    		);
    	}
    	
    	if (mBtnCalc != null) {
    		mBtnCalc.setOnClickListener(
    				new View.OnClickListener() {
    					public void onClick(View v) {
    						updateResult();
    					}
    				}
    		);
    	}
    }
    
    /* Date picker control */
    private void showDatePicker(long nDateValue) {
		Calendar OpeCalendar = Calendar.getInstance();
		OpeCalendar.setTimeInMillis(nDateValue);
        try {
        	// The first call builds the dialog with the current date. Later calls move the same
        	// dialog to mDate, and its listener still routes to onDateSelected.
        	if (mMyDatePicker == null) {
        		mMyDatePicker = new DatePickerDialogEx(
                       this, 
                       new DatePickerDialog.OnDateSetListener() {
                           public void onDateSet(DatePicker view, 
                                   int year, int monthOfYear, int dayOfMonth) {
                               onDateSelected(year, monthOfYear, dayOfMonth);
                           }
                       },
                       OpeCalendar.get(Calendar.YEAR),
                       OpeCalendar.get(Calendar.MONTH),
                       OpeCalendar.get(Calendar.DAY_OF_MONTH) 
                    );
        	}
        	else {
				mMyDatePicker.updateDate(
						OpeCalendar.get(Calendar.YEAR),
		                OpeCalendar.get(Calendar.MONTH),
		                OpeCalendar.get(Calendar.DAY_OF_MONTH)
		             );
        	}
        	mMyDatePicker.show();
        	
        } catch (Exception e) {
            // do nothing
        }
	}
	
	private void onDateSelected(int year, int month, int day) {            
        // Only year, month and day change. Hour, minute and seconds stay as they were in
        // mCalendar.
        mCalendar.set(year, month, day);
        mDate = mCalendar.getTimeInMillis();
        updateDate(mTVDate, mDate);
	}
	            
	/**
	 * Week and day numbers come from Calendar's locale rules for the first day of the week and the
	 * minimum days in week 1.
	 */
	private void updateResult() {
		// Get Data from Calendar
		mCalendar.setTimeInMillis(mDate);
		
		int nYear = mCalendar.get(Calendar.YEAR);
		int nMonth = mCalendar.get(Calendar.MONTH);
		int nWeekOfYear = mCalendar.get(Calendar.WEEK_OF_YEAR);
		int nDayOfYear = mCalendar.get(Calendar.DAY_OF_YEAR);;
		 
		// Build result string
		StringBuffer strResult = new StringBuffer();
		// The weekday is spelled out in full, in the device locale.
		strResult.append(DateFormat.format("EEEE", mDate));
		strResult.append("(");
		// A late-December date in week 1 belongs to the next year's week
		if (nWeekOfYear == 1 && nMonth != Calendar.JANUARY) {
			nYear++;
		}
		else if (nWeekOfYear > 51 && nMonth == Calendar.JANUARY) {
			// An early-January date in week 52 or 53 belongs to the previous year's week.
			nYear--;
		}
		strResult.append(nYear);
		// Year
		strResult.append(getResources().getString(R.string.str_year));
		strResult.append("  ");
		// Week
		strResult.append(getResources().getString(R.string.str_week_th));
		strResult.append(nWeekOfYear);
		strResult.append(getResources().getString(R.string.str_week));
		strResult.append(")  ");
		// Day
		strResult.append(getResources().getString(R.string.str_week_th));
		strResult.append(nDayOfYear);
		strResult.append(getResources().getString(R.string.str_day));
		
		if (mTVResult != null) {
			mTVResult.setText(strResult);
		}		
	}		
	    
}
