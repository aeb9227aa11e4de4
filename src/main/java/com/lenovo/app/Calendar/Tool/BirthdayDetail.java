/*
 * Shows one birthday row with its name, solar date, lunar date, alert setting, next occurrence and
 * the number of days until it, and offers edit and delete buttons. onCreate reads the "id" and
 * EXTRA_IS_ALERT extras and binds the views. onResume queries the row again each time, so changes
 * made on the edit screen show on return, and finishes when the row is missing. When opened as an
 * alert, the activity shows over the lock screen, opens a message dialog and holds the wake lock
 * until onDestroy.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.app.Calendar.ActivityUtils;
import com.lenovo.app.Calendar.AlertWakeLock;
import com.lenovo.app.Calendar.LunarDate;
import com.lenovo.app.Calendar.R;

import java.util.Calendar;
import java.util.TimeZone;

public class BirthdayDetail extends Activity {
	
	/**
	 * When this extra is true, the wake lock is taken in onCreate and released in onDestroy.
	 */
	public static final String EXTRA_IS_ALERT = "ExtraIsAlert";
	
	private int mBirthdayId = 0;
	/**
	 * Replaced on every onResume and closed in onDestroy.
	 */
	private Cursor mCursor = null;
	private TextView mTVName = null;
	private TextView mTVSolarBirth = null;
	private TextView mTVLunarBirth = null;
	private TextView mTVAlert = null;
	
	private Button mBtnEdit = null;
	private Button mBtnDelete = null;
	
	private TextView mTVToDate = null;
	private TextView mTVDayNum = null;

	private boolean mIsAlert = false;
	
	@Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        Intent i = getIntent();
        if (i != null) {
        	mBirthdayId = i.getIntExtra("id", 0);
        	mIsAlert = i.getBooleanExtra(EXTRA_IS_ALERT, false);
        }
        
        setContentView(R.layout.birthday_detail_layout);
        
        if (mIsAlert) {
        	AlertWakeLock.acquireWakeLock(this);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        			|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        	new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    			.setTitle(R.string.str_birthday_alert)
    			.setMessage(R.string.str_alert_msg)
    			.setNeutralButton(android.R.string.ok, null)
    			.create().show();
        }
        
        mTVName = (TextView) findViewById(R.id.TVName);
        mTVSolarBirth = (TextView) findViewById(R.id.TVSolarBirth);
        mTVLunarBirth = (TextView) findViewById(R.id.TVLunarBirth);
        mTVAlert = (TextView) findViewById(R.id.TVAlertTime);
        
        mBtnEdit = (Button) findViewById(R.id.BtnEdit);
        mBtnDelete = (Button) findViewById(R.id.BtnDelete);
        
        mTVToDate = (TextView) findViewById(R.id.TVToDate);
        mTVDayNum = (TextView) findViewById(R.id.TVDayNum);
        
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The previous cursor is closed before it is replaced, so each resume holds only one open
		// cursor.
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = BirthdayUtils.getBirthdayCursorById(this, mBirthdayId);
		// finish() does not end this method. updateUI still runs, and every update step tolerates
		// a null cursor.
		if (mCursor == null) {
			finish();
		}
		updateUI();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null) {
			mCursor.close();
		}
		if (mIsAlert) {
			AlertWakeLock.releaseWakeLock();
		}
	}
	
	/**
	 * Runs on every resume, so the button listeners are set again and replace the ones from the
	 * previous pass.
	 */
	private void updateUI() {
		updateToBirthdayDays();
		updateName();
		updateBirthday();
		updateAlertTime();
		setOnClickListener();
	}
	
	private void updateName() {
		if (mTVName != null) {
			if (mCursor != null) {
				String name = mCursor.getString(
						mCursor.getColumnIndex("Name"));
				mTVName.setText(name);
			}
		}
	}
	
	/**
	 * A birthday on day 10 of a month, seen on day 12 of that month, moves to next year. A
	 * birthday falling today is not earlier than midnight, so it stays and shows 0 days. The
	 * division truncates, so a stored time of day such as 08:00 does not add a day.
	 */
	private void updateToBirthdayDays() {
		
		long birthDate = 0;
		if (mCursor != null) {
			birthDate = mCursor.getLong(
					mCursor.getColumnIndex("Birthday"));
		}
		
		// "now" is today at 00:00:00.000. The birth date keeps its time of day when moved into
		// the current year, and a date already past moves to next year.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long now = calendar.getTimeInMillis();
		
		int year = calendar.get(Calendar.YEAR);
		calendar.setTimeInMillis(birthDate);
		// The Calendar is lenient, so February 29 set into a non-leap year rolls over to March 1.
		calendar.set(Calendar.YEAR, year);
		long nextBirth = calendar.getTimeInMillis();
		if (nextBirth < now) {
			calendar.add(Calendar.YEAR, 1);
			nextBirth = calendar.getTimeInMillis();
		}
		if (mTVToDate != null) {
			String strToDate = this.getResources().getString(R.string.str_to_date); 
			strToDate += " ";
			strToDate += DateFormat.format("yyyy-MM-dd", nextBirth).toString();
			mTVToDate.setText(strToDate);
		}
		
		if (mTVDayNum != null) {
			// 86400000 ms per day. The zone offsets even out a daylight-saving change on the way.
			TimeZone zone = calendar.getTimeZone();
			// Adding each instant's zone offset turns both values into local wall-clock time
			// before the division by DAY_IN_MILLIS.
			int days = (int) ((nextBirth + zone.getOffset(nextBirth) - now - zone.getOffset(now))/DateUtils.DAY_IN_MILLIS);
			mTVDayNum.setText(String.valueOf(days));
		}
	}
	
	private void updateBirthday() {
		
		long birthDate = 0;
		if (mCursor != null) {
			birthDate = mCursor.getLong(
					mCursor.getColumnIndex("Birthday"));
		}
		if (mTVSolarBirth != null) {
			// The stored millisecond value is formatted in the device's time zone.
			String solar = DateFormat.format("yyyy-MM-dd", birthDate).toString();
			mTVSolarBirth.setText(solar);
		}
		
		if (mTVLunarBirth != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(birthDate);
			
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based (January is 0), and it is passed to LunarDate
			// unchanged.
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			String lunar = LunarDate.getLunarDateBySolarDate(this, year, month, day);
			if (lunar != null) {
				mTVLunarBirth.setText(lunar);
			}
		}
	}
	
	private void updateAlertTime() {
		if (mTVAlert != null && mCursor != null) {
			
			int day = mCursor.getInt(mCursor.getColumnIndex("AlertDays"));
			long time = mCursor.getLong(mCursor.getColumnIndex("AlertTime"));
			
			StringBuffer sb = new StringBuffer();
			// A negative AlertDays value means no alert. Otherwise the text is the "ahead" string,
			// the day count, the day string and the AlertTime clock time. For example, 3 gives the
			// ahead text, then "3", then the day text and the time.
			if (day < 0) {
				sb.append(getResources().getText(R.string.str_no_alert));
			} else {
				sb.append(getResources().getText(R.string.str_ahead));
				sb.append(day);	
				sb.append(getResources().getText(R.string.str_day));
				sb.append(" ");
				String strTime = DateFormat.format("kk:mm", time).toString();
				sb.append(strTime);
			}
			mTVAlert.setText(sb);
		}
	}
	
	private void setOnClickListener() {
		if (mBtnEdit != null) {
			mBtnEdit.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					ActivityUtils.startEditBirthday(BirthdayDetail.this, mBirthdayId);

				}
			});
		}
		
		if (mBtnDelete != null) {
			mBtnDelete.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(BirthdayDetail.this)
						.setIcon(android.R.drawable.ic_delete)
						.setTitle(R.string.menu_delete)
						.setMessage(R.string.str_ask_del)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					        
							public void onClick(DialogInterface dialog, int whichButton) {
					        	// Deleting and then finishing keeps onResume from querying the
					        	// removed row again.
					        	BirthdayUtils.deleteBirthdayById(BirthdayDetail.this, mBirthdayId);
					        	BirthdayDetail.this.finish();
					        }
					    })
					    .setNegativeButton(android.R.string.no, null)
						.create().show();
				}
			});
		}
	}

}
