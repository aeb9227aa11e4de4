/*
 * Screen that creates a birthday, or edits one when the starting Intent carries an "id" extra.
 * onCreate sets default values and, when editing, loads the row's name, phone number, date, alert
 * time and alert days. onResume redraws the date, alert spinner and alert time from those fields
 * and attaches the click handlers. The date picker, time picker and spinner write back into
 * mBirthDate, mAlertTime and mAlertDays. Save writes everything to the birthday provider,
 * inserting or updating by id, refreshes that id's alert and closes the screen. It refuses an
 * empty name.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lenovo.app.Calendar.LunarDate;
import com.lenovo.app.Calendar.R;
import com.lenovo.app.Calendar.UIComponent.SolarLunarDatePickerDialog;

import java.util.Calendar;

public class AddBirthday extends Activity {
    private static final int TYPE_ADD_NEW = 0;//new a birthday
    private static final int TYPE_EDIT_EXIST = 1;//edit exist birthday
    private static final int INDEX_NO_ALERT = 0;//no alert
    private static final int INDEX_ALERT_0DAY = 1;//alert at day
    private static final int INDEX_ALERT_1DAY = 2;//alert 1 day before
    private static final int INDEX_ALERT_2DAY = 3;//alert 2 days before
    private static final int INDEX_ALERT_3DAY = 4;//alert 3 days before
    private static final int INDEX_ALERT_1WEEK = 5;//alert 1 week before
    private static final int INDEX_ALERT_1MONTH = 6;//alert 1 month before
    /**
     * The same columns the list screen queries; onCreate reads back every one except _ID, which it
     * already holds as mBirthdayId.
     */
    private static final String PROJ[] = new String[] {Birthday.BirthdayCols._ID,
        Birthday.BirthdayCols.NAME,
        Birthday.BirthdayCols.BIRTHDAY,
        Birthday.BirthdayCols.ALERT_DAYS,
        Birthday.BirthdayCols.ALERT_TIME,
        Birthday.BirthdayCols.PHONE_NUM};

    private EditText mETName = null;
    private TextView mTVBirthDate = null;
    private Spinner mSPAlert = null;
    private TextView mTVAlertTime = null;
    private EditText mETPhoneNum = null;
    private Button mBtnSave = null;
    private Button mBtnBack = null;
    private long mBirthDate = 0;//the birthday solar date
    private long mAlertTime = 0;//alert time----hour:minute:0:0
    private SolarLunarDatePickerDialog mDatePicker = null;
    private TimePickerDialog  mTimePicker = null;
    private int mEditType = TYPE_ADD_NEW;//default add new
    private int mBirthdayId = 0;//edit exist birthday's id
    private int mAlertDays = 0;//X days to advance alert

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.edit_birthday_layout);

	mETName = (EditText)findViewById(R.id.ETName);
	mBtnSave = (Button)findViewById(R.id.BtnSave);
	mBtnBack = (Button)findViewById(R.id.BtnBack);
	mTVBirthDate = (TextView)findViewById(R.id.TVBirthDate);
	mSPAlert = (Spinner)findViewById(R.id.SPAlertDay);
	mTVAlertTime = (TextView)findViewById(R.id.TVAlertTime);
	mETPhoneNum = (EditText)findViewById(R.id.ETNumber);
	
	//init birthday date and alert time
	Calendar calendar = Calendar.getInstance();
	// The default birthday is 1 January of the current year at the current time of day: opened
	// mid-June at 10:20, it gives 1 January of that year at 10:20.
	calendar.set(Calendar.MONTH, Calendar.JANUARY);
	calendar.set(Calendar.DAY_OF_MONTH, 1);
	mBirthDate = calendar.getTimeInMillis();

	// The same calendar, now 1 January at 08:00:00.000, becomes the default alert time; only its
	// hour and minute are ever shown.
	calendar.set(Calendar.HOUR_OF_DAY, 8);
	calendar.set(Calendar.MINUTE, 0);
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MILLISECOND, 0);
	mAlertTime = calendar.getTimeInMillis();

	//check add new or edit exist birthday
	Intent intent = getIntent();
	if (intent != null) {
	    // Only the presence of the "id" extra selects edit mode; if its value cannot be read as an
	    // int, getIntExtra returns 0.
	    if (intent.hasExtra("id")) {
		mEditType = TYPE_EDIT_EXIST;
		mBirthdayId = intent.getIntExtra("id", 0);
	    }
	}

	//if user click the birthday item in the birthday list and prepare to edit it
	if (mEditType == TYPE_EDIT_EXIST) {
	    Cursor cursor = null;
	    try {
		// Selects the single row whose _ID equals mBirthdayId; if none matches, the defaults set
		// above remain in place.
		cursor = getContentResolver().query(Birthday.BirthdayCols.URI, PROJ, Birthday.BirthdayCols._ID + "=" + mBirthdayId, null, Birthday.BirthdayCols.DEFAULT_ORDER);
		if (cursor != null) {
		    if (cursor.moveToFirst()) {
			//get birthday name
			String name = cursor.getString(cursor.getColumnIndex(Birthday.BirthdayCols.NAME));
			if (mETName != null) {
			    mETName.setText(name);
			}
			String number = cursor.getString(cursor.getColumnIndex(Birthday.BirthdayCols.PHONE_NUM));
			if (mETPhoneNum != null) {
			    mETPhoneNum.setText(number);
			}
			// The stored values replace the defaults, so updateUI in onResume shows the saved
			// date, alert time and alert choice.
			mBirthDate = cursor.getLong(cursor.getColumnIndex(Birthday.BirthdayCols.BIRTHDAY));
			mAlertTime = cursor.getLong(cursor.getColumnIndex(Birthday.BirthdayCols.ALERT_TIME));
			mAlertDays = cursor.getInt(cursor.getColumnIndex(Birthday.BirthdayCols.ALERT_DAYS));
		    }
		    cursor.close();
		}
	    } catch(Exception e) {
		return;
	    } finally {
		if (cursor != null) {
		    cursor.close();
		}
	    }
	}
    }

    @Override
    public void onResume() {
	super.onResume();

	// Runs on every resume, so the views are always refilled from the fields. Choices made before
	// a pause survive because the pickers and spinner already wrote them into the fields.
	updateUI();
	setOnClickListener();
    }

    private void updateUI() {
	updateBirthDate();
	updateAlertSpinner();
	updateAlertTime();
    }

    //update the birthday show in the TextView
    private void updateBirthDate() {
	if (mTVBirthDate != null) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(mBirthDate);
	    StringBuffer sb = new StringBuffer();
	    //solar date
	    String solarDate = DateFormat.format("yyyy-MM-dd", calendar).toString();
	    sb.append(solarDate);
	    sb.append(" ");
	    //corresponding lunar date
	    int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH);
	    int day = calendar.get(Calendar.DAY_OF_MONTH);
	    // month is Calendar's 0-based value, so March is passed as 2. A null lunar result leaves
	    // only the solar date followed by a space.
	    String lunarDate = LunarDate.getLunarDateBySolarDate(this, year, month, day);
	    if (lunarDate != null) {
		sb.append(lunarDate);
	    }
	    mTVBirthDate.setText(sb);
	}
    }

    //choose the alert time with speciality day
    private void updateAlertSpinner() {
	if (mSPAlert != null) {
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_birthday_alert, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mSPAlert.setAdapter(adapter);
	    // The selection is set from mAlertDays before the listener is attached. A stored value
	    // outside the mapped set shows as index 0, no alert.
	    mSPAlert.setSelection(getSelectIndexByAlertDays(mAlertDays));
	    mSPAlert.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> view, View v, int index, long id) {
		    // Keeps mAlertDays in step with the spinner; -1 is the value stored for "no alert".
		    mAlertDays = getAlertDaysBySpinnerIndex(index);
		}
		public void onNothingSelected(AdapterView<?> view) {
		}
	    });
	}
    }

    //return alert time with days by the spinner selected index
    private int getAlertDaysBySpinnerIndex(int index) {
	// Inverse of getSelectIndexByAlertDays: index 5 gives 7 days and index 6 gives 30. An index
	// outside 0 to 6 gives -1, the same as no alert.
	int result = -1;

	switch(index) {
	case INDEX_NO_ALERT:
	    result = -1;
	    break;
	case INDEX_ALERT_0DAY:
	    result = 0;//0 days
	    break;
	case INDEX_ALERT_1DAY:
	    result = 1;//1 day
	    break;
	case INDEX_ALERT_2DAY:
	    result = 2;
	    break;
	case INDEX_ALERT_3DAY:
	    result = 3;
	    break;
	case INDEX_ALERT_1WEEK:
	    result = 7;
	    break;
	case INDEX_ALERT_1MONTH:
	    result = 30;
	    break;
	default:
	    break;
	}

	return result;
    }

    //return the alert time corresponding index of the spinner
    private int getSelectIndexByAlertDays(int days) {
	// Unlisted day counts, for example 5, fall to index 0, so the spinner then shows no alert.
	int result = 0;
	switch(days) {
	case -1:
	    result = INDEX_NO_ALERT;
	    break;
	case 0:
	    result = INDEX_ALERT_0DAY;
	    break;
	case 1:
	    result = INDEX_ALERT_1DAY;
	    break;
	case 2:
	    result = INDEX_ALERT_2DAY;
	    break;
	case 3:
	    result = INDEX_ALERT_3DAY;
	    break;
	case 7:
	    result = INDEX_ALERT_1WEEK;
	    break;
	case 30:
	    result = INDEX_ALERT_1MONTH;
	    break;
	default:
	    break;
	}

	return result;
    }

    //update the alert time specific hour and minute
    private void updateAlertTime() {
	if (mTVAlertTime != null) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(mAlertTime);
	    String time = DateFormat.format("kk:mm", calendar).toString();
	    mTVAlertTime.setText(time);
	}
    }

    private void setOnClickListener() {
	if (mTVBirthDate != null) {
	    mTVBirthDate.setOnClickListener(new View.OnClickListener() {
		@Override
		    public void onClick(View view) {
		    showDatePickerDialog();
		}
	    });
	}

	if (mTVAlertTime != null) {
	    mTVAlertTime.setOnClickListener(new View.OnClickListener() {
		@Override
		    public void onClick(View view) {
		    showTimePicker();
		}
	    });
	}

	if (mBtnSave != null) {
	    mBtnSave.setOnClickListener(new View.OnClickListener(){
		@Override
		    public void onClick(View view) {
		    // finish runs only when the save succeeded; after an empty-name toast the screen stays
		    // open for correction.
		    if (saveBirthdayToDB()) {
			finish();
		    }
		}
	    });
	}

	if (mBtnBack != null) {
	    mBtnBack.setOnClickListener(new View.OnClickListener(){
		@Override
		    public void onClick(View view) {
		    finish();
		}
	    });
	}
    }

    private void showDatePickerDialog() {
	Calendar calendar = Calendar.getInstance();
	calendar.setTimeInMillis(mBirthDate);
	// The dialog is built once and reused; later opens only move it to the current mBirthDate.
	if (mDatePicker == null) {
	    mDatePicker = new SolarLunarDatePickerDialog(this, new SolarLunarDatePickerDialog.OnDateSetListener() {
		@Override
		    public void onDateSet(int year, int month, int day) {
		    onDateSelected(year, month, day);
		}
	    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}else {
	    mDatePicker.updateDate(calendar.get(Calendar.YEAR),
		calendar.get(Calendar.MONTH),
		calendar.get(Calendar.DAY_OF_MONTH));
	}

	if (mDatePicker != null) {
	    mDatePicker.show();
	}
    }

    private void onDateSelected(int year, int month, int day) {
	Calendar calendar = Calendar.getInstance();
	// set changes only year, month and day, so mBirthDate keeps the current clock time. The month
	// uses the same 0-based numbering that was passed to the dialog.
	calendar.set(year, month, day);
	mBirthDate = calendar.getTimeInMillis();
	updateBirthDate();
    }

    private void showTimePicker() {
	Calendar calendar = Calendar.getInstance();
	calendar.setTimeInMillis(mAlertTime);
	int hour = calendar.get(Calendar.HOUR_OF_DAY);
	int minute = calendar.get(Calendar.MINUTE);
	if (mTimePicker == null) {
	    mTimePicker =new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()  {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		    onTimeSelected(hourOfDay, minute);
		}
	    }, hour, minute, true);//24 hour
	}else {
	    mTimePicker.updateTime(calendar.get(Calendar.HOUR_OF_DAY),
		calendar.get(Calendar.MINUTE));
	}
	mTimePicker.show();
    }

    private void onTimeSelected(int hour, int minute) {
	Calendar calendar = Calendar.getInstance();
	// Starts from the stored alert time so its date, seconds and milliseconds are kept; only the
	// hour and minute change, for example 08:00 becomes 21:15.
	calendar.setTimeInMillis(mAlertTime);
	calendar.set(Calendar.HOUR_OF_DAY, hour);
	calendar.set(Calendar.MINUTE, minute);
	mAlertTime = calendar.getTimeInMillis();
	updateAlertTime();
    }

    private boolean saveBirthdayToDB() {
	boolean result = false;
	ContentValues values = new ContentValues();
	String name = mETName.getText().toString();
	// An empty name writes nothing and shows a toast instead, and the method returns false.
	if ((name != null) && (name.length() > 0)) {
	    values.put(Birthday.BirthdayCols.NAME, name);
	    values.put(Birthday.BirthdayCols.BIRTHDAY, mBirthDate);
	    values.put(Birthday.BirthdayCols.ALERT_DAYS, mAlertDays);
	    values.put(Birthday.BirthdayCols.ALERT_TIME, mAlertTime);
	    String number = mETPhoneNum.getText().toString();
	    if ((number != null) && (number.length() > 0)) {
		values.put(Birthday.BirthdayCols.PHONE_NUM, number);
	    }else {
		// The null is written explicitly, so an emptied phone field also clears a number stored
		// earlier when editing.
		values.put(Birthday.BirthdayCols.PHONE_NUM, (String)null);
	    }
	    if (mEditType == TYPE_ADD_NEW) {
		Uri newUri = getContentResolver().insert(Birthday.BirthdayCols.URI, values);
		// The returned URI ends in the new row id: for ".../birthday/12" the path segments are
		// "birthday" and "12", giving 12 for the alert update below.
		mBirthdayId = Integer.parseInt(newUri.getPathSegments().get(1));
	    }else {
		Uri uri = Uri.parse(Birthday.BirthdayCols.URI + "/" + mBirthdayId);
		getContentResolver().update(uri, values, null, null);
	    }

	    // Runs after the row is written, in both add and edit mode, using the row's id.
	    BirthdayUtils.updateBirthdayAlertById(this, mBirthdayId);
	    result = true;
	}else {
	    Toast.makeText(getApplication(), getResources().getString(R.string.str_please_input_name), Toast.LENGTH_SHORT).show();
	}

	return result;
    }

}
