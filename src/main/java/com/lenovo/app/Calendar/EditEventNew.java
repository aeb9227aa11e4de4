/*
 * Loads an existing event or seeds a new one into mEvent, shows it in the form, and on save writes
 * the provider row, its reminder and its alarm. onCreate chooses the mode from the intent,
 * initViews wires the spinners, checkbox and pickers, and updateUI renders mEvent. Every picker
 * writes back into mEvent and then calls updateUI or updateLastDate, so mEvent is the state that
 * the views and saveEvent share. saveEvent reads the title, location, detail, all-day flag and
 * spinner positions from the views, and the times and last date from mEvent.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Adds or edits one event of the calendar provider. Opened with no extra or "EventStartTime" (a
 * new event), "EventID" (the whole event) or "EventID" plus "ExtraEditType" (only the part of a
 * repeating event before or after today).
 */
public class EditEventNew extends Activity {
	/**
	 * 24*60*60*1000 = 86,400,000 is computed in int and fits before it is widened to long. It is a
	 * fixed day length, not a calendar day.
	 */
	private static final long MSEC_IN_1_DAY = 24 * 60 * 60 * 1000;
	private static final long MSEC_IN_1_HOUR = 60 * 60 * 1000;

	/**
	 * Base rules by position of R.array.todo_repeat_array; Event.getRepeatRuleToDB completes them
	 * with the start's weekday or day of month.
	 */
	private static final String[] REPEAT_RULES = new String[] {
		null,
		EventDefine.REPEAT_EVERY_DAY,
		EventDefine.REPEAT_EVERY_WORKDAY,
		EventDefine.REPEAT_EVERY_WEEK,
		EventDefine.REPEAT_EVERY_MONTHDAY,
		EventDefine.REPEAT_EVERY_MONTHWEEK,
		EventDefine.REPEAT_EVERY_YEAR,
	};

	private EditText mETTitle;
	private EditText mETLocation;
	private EditText mETDetail;
	private TextView mTVStartDate;
	private TextView mTVStartTime;
	private TextView mTVEndDate;
	private TextView mTVEndTime;
	private CheckBox mCBAllday;
	private Spinner mSpinnerRepeat;
	private View mLayoutLastDate;
	private TextView mTVLastDate;
	private Spinner mSpinnerAlert;

	/**
	 * 0 means a new event. Provider ids are compared against 0 throughout.
	 */
	private int mEventID = 0;
	/**
	 * Only EDIT_TYPE_BEFORE_TODAY and EDIT_TYPE_AFTER_TODAY change behaviour; any other value
	 * edits the whole event.
	 */
	private int mEditType = 0;
	/**
	 * The edited values. For an all-day event the end is shown as its last day; lastDate is the
	 * exclusive end of the series (0 = none), shown as the day before.
	 */
	private Event mEvent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_event_layout);

		mETTitle = (EditText) findViewById(R.id.ETTitle);
		mETLocation = (EditText) findViewById(R.id.ETLocation);
		mETDetail = (EditText) findViewById(R.id.ETDetail);
		mTVStartDate = (TextView) findViewById(R.id.TVStartDate);
		mTVStartTime = (TextView) findViewById(R.id.TVStartTime);
		mTVEndDate = (TextView) findViewById(R.id.TVEndDate);
		mTVEndTime = (TextView) findViewById(R.id.TVEndTime);
		mCBAllday = (CheckBox) findViewById(R.id.CBAllday);
		mSpinnerRepeat = (Spinner) findViewById(R.id.SpinnerRepeat);
		mLayoutLastDate = findViewById(R.id.LayoutEditLastDate);
		mTVLastDate = (TextView) findViewById(R.id.TVLastDate);
		mSpinnerAlert = (Spinner) findViewById(R.id.SpinnerAlert);

		Intent intent = getIntent();
		mEventID = intent.getIntExtra(EventManager.EXTRA_EVENT_ID, 0);
		mEditType = intent.getIntExtra(Event.EXTRA_EDIT_TYPE, 0);

		if (mEventID != 0) {
			loadEvent();
		} else {
			// Without a start extra the event starts at the current hour on the hour, for example
			// 14:00–15:00 at 14:37. With a start extra it keeps that extra's minutes. Seconds and
			// milliseconds are cleared in both cases.
			mEvent = new Event();
			Calendar calendar = Calendar.getInstance();
			if (intent.hasExtra(EventManager.EXTRA_EVENT_STARTTIME)) {
				calendar.setTimeInMillis(intent.getLongExtra(EventManager.EXTRA_EVENT_STARTTIME, 0));
			} else {
				calendar.set(Calendar.MINUTE, 0);
			}
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			mEvent.setBeginTime(calendar.getTimeInMillis());
			mEvent.setEndTime(calendar.getTimeInMillis() + MSEC_IN_1_HOUR);
		}

		// initViews reads the repeat rule, alarm and all-day flag from mEvent, so it must run
		// after mEvent is set. updateUI then fills in the texts.
		initViews();
		updateUI();
	}

	private void loadEvent() {
		mEvent = new Event(this, mEventID);
		mETTitle.setText(mEvent.getTitle());
		mETLocation.setText(mEvent.getLocation());
		mETDetail.setText(mEvent.getDetail());
		// A stored all-day end is the exclusive midnight after the last day, which saveEvent adds
		// back. For example, 5th 00:00 to 6th 00:00 is shown ending on the 5th. The begin check
		// keeps a zero-length event from ending before it starts.
		if (mEvent.getIsAllDay() && mEvent.getEndTime() > mEvent.getBeginTime()) {
			mEvent.setEndTime(mEvent.getEndTime() - MSEC_IN_1_DAY);
		}
		if (mEditType == Event.EDIT_TYPE_BEFORE_TODAY) {
			// the edited part ends where the original's remaining part starts
			mEvent.setLastDate(getTodayMidnight());
			// The edited part must end exactly where the remaining original part begins, so its
			// last date cannot be changed.
			mTVLastDate.setEnabled(false);
		} else if (mEditType == Event.EDIT_TYPE_AFTER_TODAY) {
			// Moves the event to its first occurrence from today on. The new end is computed
			// before the begin is overwritten, because it needs the old begin to keep the length.
			long start = mEvent.getFirstStartTimeTodayAndAfter();
			mEvent.setEndTime(start + mEvent.getEndTime() - mEvent.getBeginTime());
			mEvent.setBeginTime(start);
		}
	}

	private void initViews() {
		ArrayAdapter<CharSequence> repeatAdapter = ArrayAdapter.createFromResource(this,
				R.array.todo_repeat_array, android.R.layout.simple_spinner_item);
		repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerRepeat.setAdapter(repeatAdapter);
		mSpinnerRepeat.setSelection(getRepeatIndex(mEvent.getRepeatRule()));
		mSpinnerRepeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				updateLastDate();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ArrayAdapter<CharSequence> alertAdapter = ArrayAdapter.createFromResource(this,
				R.array.todo_alert_time_array, android.R.layout.simple_spinner_item);
		alertAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerAlert.setAdapter(alertAdapter);
		mSpinnerAlert.setSelection(getAlertIndex());

		mCBAllday.setChecked(mEvent.getIsAllDay());
		// Only the flag changes here. The times stay in mEvent and are cut to midnight only when
		// saving.
		mCBAllday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				mEvent.setAllDay(isChecked);
				updateUI();
			}
		});

		mTVStartDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePicker(true);
			}
		});
		mTVEndDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePicker(false);
			}
		});
		mTVStartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimePicker(true);
			}
		});
		mTVEndTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimePicker(false);
			}
		});
		mTVLastDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLastDatePicker();
			}
		});

		((Button) findViewById(R.id.BtnSave)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (saveEvent()) {
					finish();
				}
			}
		});
		((Button) findViewById(R.id.BtnBack)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void updateUI() {
		mTVStartDate.setText(DateFormat.format("yyyy-MM-dd", mEvent.getBeginTime()));
		mTVStartTime.setText(DateFormat.format("kk:mm", mEvent.getBeginTime()));
		mTVEndDate.setText(DateFormat.format("yyyy-MM-dd", mEvent.getEndTime()));
		mTVEndTime.setText(DateFormat.format("kk:mm", mEvent.getEndTime()));
		int timeVisibility = mEvent.getIsAllDay() ? View.GONE : View.VISIBLE;
		mTVStartTime.setVisibility(timeVisibility);
		mTVEndTime.setVisibility(timeVisibility);
		updateLastDate();
	}

	/**
	 * The last-date row is shown only when a repeat is chosen. lastDate is exclusive, so 11th
	 * 00:00 displays as the 10th.
	 */
	private void updateLastDate() {
		mLayoutLastDate.setVisibility(mSpinnerRepeat.getSelectedItemPosition() > 0 ? View.VISIBLE : View.GONE);
		if (mEvent.getLastDate() == 0) {
			mTVLastDate.setText(R.string.edit_event_no_lastdate);
		} else {
			mTVLastDate.setText(DateFormat.format("yyyy-MM-dd", mEvent.getLastDate() - MSEC_IN_1_DAY));
		}
	}

	/**
	 * The order of checks matters. A weekly rule listing the five working days maps to 2, and any
	 * other weekly rule to 3. A monthly rule with BYMONTHDAY maps to 4, otherwise to 5. An
	 * unrecognised rule maps to 0, and saving it would drop the repeat.
	 */
	private int getRepeatIndex(String rrule) {
		if (rrule == null || rrule.length() == 0) {
			return 0;
		}
		if (rrule.contains("FREQ=DAILY")) {
			return 1;
		} else if (rrule.contains("FREQ=WEEKLY")) {
			return rrule.contains("DAY=MO,TU,WE,TH,FR") ? 2 : 3;
		} else if (rrule.contains("FREQ=MONTHLY")) {
			return rrule.contains("BYMONTHDAY") ? 4 : 5;
		} else if (rrule.contains("FREQ=YEARLY")) {
			return 6;
		}
		return 0;
	}

	/**
	 * Index 0 is no alarm; an alarm whose minutes are not in the values list shows as none.
	 */
	private int getAlertIndex() {
		if (mEvent.getHasAlarm() != 0) {
			String[] values = getResources().getStringArray(R.array.todo_alert_time_values);
			// Starts at 1 because index 0 stands for no alarm. Every entry of the values array
			// must parse as an integer.
			for (int i = 1; i < values.length; i++) {
				if (Integer.parseInt(values[i]) == mEvent.getAheadTime()) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * A new start keeps the event's length by moving the end with it.
	 */
	private void setStartOrEnd(boolean isStart, long time) {
		// For example, 10:00–11:30 moved to 14:00 becomes 14:00–15:30. A new end is taken as
		// given; an end before the start is rejected only by saveEvent.
		if (isStart) {
			mEvent.setEndTime(mEvent.getEndTime() + time - mEvent.getBeginTime());
			mEvent.setBeginTime(time);
		} else {
			mEvent.setEndTime(time);
		}
		updateUI();
	}

	private void showDatePicker(final boolean isStart) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(isStart ? mEvent.getBeginTime() : mEvent.getEndTime());
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// set(year, month, day) leaves the hour and minute untouched, so changing the date
				// keeps the time of day.
				calendar.set(year, month, day);
				setStartOrEnd(isStart, calendar.getTimeInMillis());
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showTimePicker(final boolean isStart) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(isStart ? mEvent.getBeginTime() : mEvent.getEndTime());
		// Keeps the date and replaces only the hour and minute. The final true opens the picker in
		// 24-hour mode.
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				setStartOrEnd(isStart, calendar.getTimeInMillis());
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
	}

	/**
	 * The chosen day is the last one with an occurrence; the neutral button clears the end.
	 */
	private void showLastDatePicker() {
		Calendar calendar = Calendar.getInstance();
		// Opens on the currently shown last day, or on the event start when there is no end.
		calendar.setTimeInMillis(mEvent.getLastDate() == 0 ? mEvent.getBeginTime() : mEvent.getLastDate() - MSEC_IN_1_DAY);
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar lastDay = Calendar.getInstance();
				lastDay.set(year, month, day, 0, 0, 0);
				lastDay.set(Calendar.MILLISECOND, 0);
				// Stores the midnight after the chosen day, matching the exclusive rule. Picking
				// the 10th stores 11th 00:00.
				lastDay.add(Calendar.DATE, 1);
				mEvent.setLastDate(lastDay.getTimeInMillis());
				updateLastDate();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.edit_event_no_lastdate),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				mEvent.setLastDate(0);
				updateLastDate();
			}
		});
		dialog.show();
	}

	private static long getTodayMidnight() {
		return getMidnight(System.currentTimeMillis());
	}

	/**
	 * Uses the default time zone, the same one saveEvent writes as eventTimezone.
	 */
	private static long getMidnight(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Checks the input, then writes the event the way Event reads it back. Returns false, having
	 * written nothing, when the title is empty or the end is before the start.
	 */
	private boolean saveEvent() {
		String title = mETTitle.getText().toString();
		if (title.trim().length() == 0) {
			Toast.makeText(this, R.string.todo_theme_error, Toast.LENGTH_SHORT).show();
			return false;
		}

		boolean isAllDay = mCBAllday.isChecked();
		long start = mEvent.getBeginTime();
		long end = mEvent.getEndTime();
		// Both ends are cut to midnight before the comparison, so an all-day event that starts and
		// ends on the same day passes.
		if (isAllDay) {
			start = getMidnight(start);
			end = getMidnight(end);
		}
		// An end equal to the start is accepted, so a zero-length timed event can be saved.
		if (end < start) {
			Toast.makeText(this, R.string.input_time_error, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (isAllDay) {
			// all day: up to the midnight after the last day
			end += MSEC_IN_1_DAY;
		}

		ContentValues values = new ContentValues();
		// Column names of the Android calendar provider's events table.
		values.put("calendar_id", EventManager.getCalendarIDByAccountName(this, mEvent.getAccountName()));
		values.put("title", title);
		values.put("eventLocation", mETLocation.getText().toString());
		values.put("description", mETDetail.getText().toString());
		values.put("dtstart", start);
		values.put("allDay", isAllDay ? 1 : 0);
		values.put("eventTimezone", TimeZone.getDefault().getID());

		int repeatIndex = mSpinnerRepeat.getSelectedItemPosition();
		if (repeatIndex > 0) {
			// A scratch Event holding only the saved start and the base rule, so getRepeatRuleToDB
			// completes the rule from the start actually written.
			Event rule = new Event();
			rule.setBeginTime(start);
			rule.setRepeatRule(REPEAT_RULES[repeatIndex]);
			values.put("rrule", rule.getRepeatRuleToDB());
			if (isAllDay) {
				// Repeating events store a duration instead of dtend, for example "P1D" for a
				// one-day all-day event or "P5400S" for 90 minutes.
				values.put("duration", "P" + (end - start) / MSEC_IN_1_DAY + "D");
			} else {
				values.put("duration", "P" + (end - start) / 1000 + "S");
			}
			// Nulling dtend here, and rrule and duration in the other branch, clears leftovers
			// when an update switches an event between repeating and single.
			values.putNull("dtend");
			values.put("lastDate", mEvent.getLastDate());
		} else {
			values.putNull("rrule");
			values.putNull("duration");
			values.put("dtend", end);
		}

		int alertIndex = mSpinnerAlert.getSelectedItemPosition();
		int minutes = 0;
		if (alertIndex > 0) {
			String[] alertValues = getResources().getStringArray(R.array.todo_alert_time_values);
			// The alert labels and values arrays must line up index for index.
			minutes = Integer.parseInt(alertValues[alertIndex]);
		}
		values.put("hasAlarm", alertIndex > 0 ? 1 : 0);

		int id = mEventID;
		// In both partial edits the original row is trimmed by its own delete method, and the
		// edited part is inserted as a new event, so id becomes the new row's id.
		if (mEventID != 0 && mEditType == Event.EDIT_TYPE_BEFORE_TODAY) {
			// the original keeps the occurrences from today on
			new Event(this, mEventID).deleteRepeatEventBeforeToday();
			id = insertEvent(values);
		} else if (mEventID != 0 && mEditType == Event.EDIT_TYPE_AFTER_TODAY) {
			// the original ends at today's midnight
			new Event(this, mEventID).deleteRepeatEventAfterToday();
			id = insertEvent(values);
		} else if (mEventID != 0) {
			getContentResolver().update(EventManager.getUriByEventId(mEventID), values, null, null);
		} else {
			id = insertEvent(values);
		}
		Log.i("EditEventNew saved event id = " + id);
		// 0 comes only from a failed insert. The update branch keeps the nonzero mEventID.
		if (id == 0) {
			return false;
		}

		// Runs after the row exists because both calls need its id.
		EventManager.updateAndroidReminderTable(this, id, alertIndex > 0, minutes);
		EventManager.updateEventAlarmById(this, id);
		return true;
	}

	private int insertEvent(ContentValues values) {
		Uri uri = getContentResolver().insert(EventDefine.AndroidEvents.CONTENT_URI, values);
		if (uri == null) {
			return 0;
		}
		// The new id is the last segment of the returned URI. A non-numeric segment would throw.
		return Integer.parseInt(uri.getLastPathSegment());
	}
}
