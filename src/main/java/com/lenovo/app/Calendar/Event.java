/*
 * Loads one calendar event, with its reminder and calendar-account data, from content providers,
 * and derives repeat dates from its recurrence rule. The two-argument constructor fills the fields
 * in one pass through InitEvent, which also queries reminders and calendars. The getters then read
 * those cached fields, while the SMS helpers query the reminder rows again on each call.
 * getFirstStartTimeTodayAndAfter computes the next occurrence counted from today's midnight. The
 * two delete methods write either that start or today's midnight back to the event row and then
 * refresh its alarms.
 */
package com.lenovo.app.Calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * application use this class to access all information of a event
 *
 */
public class Event {
	/**
	 * EditEventUtil passes these with the editor start for its "before today" and "after today"
	 * dialog choices.
	 */
	public final static int EDIT_TYPE_BEFORE_TODAY = 1;
	public final static int EDIT_TYPE_AFTER_TODAY = 2;
		
	private int mID;
	private String mTitle;
	private String mLocation;
	private String mDetail;
	private long mStartTime;
	
	private Context mContext;
	private long mEndTime;
	/**
	 * InitEvent stores the rrule column as read, which can be null. IsEventRepeat and
	 * getFirstStartTimeTodayAndAfter test for that.
	 */
	private String mRrule = "";
	/**
	 * Stays 0 for events without a rule, because InitEvent reads lastDate only for repeating rows.
	 */
	private long mLastDate = 0;
	private String mTimezone = null;
	private String mAccountName;
	private boolean mIsAllDay = false;
	private int mHasAlarm = 0;
	private int mAheadTime;

	/**
	 * 86,400,000 ms. A fixed length used both for day steps and for day-unit durations.
	 */
	private final static long MSEC_IN_1_DAY = 24 * 60 * 60 * 1000;
	public static final String EXTRA_EDIT_TYPE = "ExtraEditType";
	
	/**
	 * Columns are read by name through getColumnIndex, so the numbered order here does not drive
	 * the reads.
	 */
	private String[] PROJECTION = new String[] {
			"_id", // 0
			"title", // 1
			"eventLocation", // 2
			"description", // 3
			"dtstart", // 4
			"dtend", // 5
			"duration", // 6
			"rrule", // 7
			"lastDate", //8
			"hasAlarm", //9
			"calendar_id", //10
			"eventTimezone", //11
			"allDay", //12
	};
	
	private final static String[] REMINDER_PROJ = new String[] {
		 "event_id",	//0
		 "minutes",		//1
		 "method",		//2
		 "send_num"		//3
	};
	
	private final static String[] CALENDARS_PROJ = new String[] {
		"_id",				//0
		"ownerAccount"		//1
	};	
	
	/**
	 * Only the default time zone is set. mContext stays null, so methods that use the resolver or
	 * preferences need the two-argument constructor.
	 */
	public Event() {
		mTimezone = DEFAULT_TIMEZONE;
		Log.i("Init mTimezone = " + mTimezone);
	}
	
    /**
     * InitEvent overwrites this with the row's eventTimezone, which may be null.
     */
    public static final String DEFAULT_TIMEZONE = "Asia/Shanghai";
    
	public Event(Context context, int id) {
		mContext = context;
		mID = id;
		InitEvent(context, id);
	}
	
	/**
	 * Queries every event row with no selection and walks the cursor until _id equals id, then
	 * stops. If no row matches, or any step throws, the remaining fields keep their defaults and
	 * the constructor still returns. The cursor is closed in every case.
	 */
	private void InitEvent(Context context, int id) {
		
		final ContentResolver rs = context.getContentResolver();
		Cursor cursor = null;

		try {
			cursor = rs.query(EventDefine.AndroidEvents.CONTENT_URI, PROJECTION, null,
					null, null);

			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}

			do {
				int curID = cursor.getInt(cursor.getColumnIndex("_id"));
				if (curID == id) {
					mTitle = cursor.getString(cursor.getColumnIndex("title"));
					mLocation = cursor.getString(cursor
							.getColumnIndex("eventLocation"));
					mDetail = cursor
							.getString(cursor.getColumnIndex("description"));
					mStartTime = cursor.getLong(cursor.getColumnIndex("dtstart"));
					mRrule = cursor.getString(cursor.getColumnIndex("rrule"));
					// A single event reads its end from dtend. A repeating one derives its end
					// from start plus duration and also reads lastDate.
					if(mRrule == null || mRrule.length() == 0) {
						mEndTime = cursor.getLong(cursor.getColumnIndex("dtend"));
					}
					else
					{
						String duration = cursor.getString(cursor.getColumnIndex("duration"));
						Log.i("duration = " + duration);
						mEndTime = getEndTimeFromDuration(mStartTime, duration);
						mLastDate = cursor.getLong(cursor.getColumnIndex("lastDate"));
					}
					mTimezone = cursor.getString(cursor.getColumnIndex("eventTimezone"));
					mIsAllDay = cursor.getInt(cursor.getColumnIndex("allDay")) == 1;
					mHasAlarm = cursor.getInt(cursor.getColumnIndex("hasAlarm"));
					// Reminder minutes are looked up only when hasAlarm is nonzero; otherwise the
					// lead time is 0.
					if(mHasAlarm == 0) {
						mAheadTime = 0;
					}
					else
					{
						mAheadTime = getReminderMinuteByEventId(id);
					}
					int calid = cursor.getInt(cursor.getColumnIndex("calendar_id"));
					// Resolves the owning account with a second, separate scan of the calendars
					// table.
					mAccountName = getAccountNameByCalendarId(calid);
					break;
				}
			} while (cursor.moveToNext());

		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		mLocation = location;
	}
	
	public String getDetail() {
		return mDetail;
	}

	public void setDetail(String detail) {
		mDetail = detail;
	}
	
	public long getBeginTime() { 
		return mStartTime;
	}
	public void setBeginTime(long beginTime) {
		mStartTime = beginTime;
	}
	
	public long getEndTime() {
		return mEndTime;
	}
	
	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}
	
	public String getRepeatRule() {
		return mRrule;
	}
	
	/**
	 * Rebuilds a rule string from the stored rule's frequency and the start date instead of
	 * copying the rule. A weekly rule starting on a Wednesday gives
	 * "FREQ=WEEKLY;WKST=SU;BYDAY=WE". A monthly BYDAY rule starting on the second Tuesday gives
	 * "...BYDAY=2TU", and a monthly BYMONTHDAY rule starting on the 15th gives "...BYMONTHDAY=15".
	 * Null is returned when none of the four frequencies matches, or for a monthly rule with
	 * neither BY part.
	 */
	public String getRepeatRuleToDB() {
		String strRrule = null;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mStartTime);
		
		if(mRrule.contains("FREQ=DAILY")) {
			strRrule = "FREQ=DAILY;WKST=SU;";
		}
		else if(mRrule.contains("FREQ=WEEKLY")) {
			// The weekday rule is kept as written; any other weekly rule is reduced to the start's
			// single weekday.
			if(mRrule.contains("BYDAY=MO,TU,WE,TH,FR")) {
				strRrule = "FREQ=WEEKLY;WKST=SU;BYDAY=MO,TU,WE,TH,FR";
			}
			else {
				strRrule = "FREQ=WEEKLY;WKST=SU;";
				strRrule += "BYDAY=";
				int dayOfWeekValue = calendar.get(Calendar.DAY_OF_WEEK);
				strRrule += dayOfWeekToStr(dayOfWeekValue);
			}
		}
		else if(mRrule.contains("FREQ=MONTHLY")) {
			if(mRrule.contains("BYMONTHDAY")) {
				strRrule = "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=";
				int dayOfMonth = calendar.get(Calendar.DATE);
				strRrule += dayOfMonth;
			}
			else if(mRrule.contains("BYDAY")) {
				strRrule = "FREQ=MONTHLY;WKST=SU;BYDAY=";
				int dayOfWeekValue = calendar.get(Calendar.DAY_OF_WEEK);
				int weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
				strRrule += weekOfMonth;
				strRrule += dayOfWeekToStr(dayOfWeekValue);
			}
		}
		else if(mRrule.contains("FREQ=YEARLY")) {
			strRrule = "FREQ=YEARLY;WKST=SU";
		}
		
		return strRrule;
	}
	
	/**
	 * Maps Calendar.DAY_OF_WEEK values 1 to 7 to two-letter codes; any other value returns null.
	 */
	private String dayOfWeekToStr(int dayOfWeekValue) {
		String strWeek = null;
		switch(dayOfWeekValue) {
			case Calendar.SUNDAY:
				strWeek = "SU";
				break;
			case Calendar.MONDAY:
				strWeek = "MO";
				break;
			case Calendar.TUESDAY:
				strWeek = "TU";
				break;
			case Calendar.WEDNESDAY:
				strWeek = "WE";
				break;				
			case Calendar.THURSDAY:
				strWeek = "TH";
				break;
			case Calendar.FRIDAY:
				strWeek = "FR";
				break;
			case Calendar.SATURDAY:
				strWeek = "SA";
				break;
			default:
				break;
			
		}
		return strWeek;
	}
	
	public void setRepeatRule(String rrule) {
		mRrule = rrule;
	}

	public long getLastDate() {
		return mLastDate;
	}
	
	public void setLastDate(long lastDate) {
		mLastDate = lastDate;
	}
	
	public int getHasAlarm() {
		return mHasAlarm;
	}
	
	public void setHasAlarm(int hasAlarm) {
		mHasAlarm = hasAlarm;
	}
	
	public int getAheadTime() {
		return mAheadTime;
	}
	
	public void setAheadTime(int minute) {
		mAheadTime = minute;
	}
	
	public String getAccountName() {
		return mAccountName;
	}
	
	public void setAccountName(String account) {
		mAccountName = account;
	}
	
	public boolean getIsAllDay() {
		return mIsAllDay;
	}
	
	public void setAllDay(boolean bIsAllDY) {
		mIsAllDay = bIsAllDY;
	}
	
	public String getTimeZone() {
		return mTimezone;
	}
	
	public void setTimeZone(String timeZone) {
		mTimezone = timeZone;
	}
	
	/**
	 * Keeps the start's hour and minute and takes year, month and day from timeStamp. Seconds
	 * become 0, while milliseconds stay those of timeStamp, since this set call does not touch
	 * that field. For example, a 09:30 start with a timeStamp anywhere on a later day gives 09:30
	 * on that day, in local time.
	 */
	public long getBeginTimeAtDate(long timeStamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mStartTime);
		int minute = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		
		calendar.setTimeInMillis(timeStamp);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);		
		
		calendar.set(year, month, day, hour, minute, 0);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Returns the start of the first occurrence on or after today's midnight, keeping the start's
	 * time of day. It returns 0 when the rule is null or contains none of the four frequencies.
	 */
	public long getFirstStartTimeTodayAndAfter() {
		long tmpBeginTimeAtToday = 0;
		Calendar tmpCalendarToday = Calendar.getInstance();
		
		// Today's date is read before the clock fields are cleared; the resulting midnight is the
		// lower bound the weekly, monthly and yearly branches compare against.
		int tmpYear = tmpCalendarToday.get(Calendar.YEAR);
		int tmpMonth = tmpCalendarToday.get(Calendar.MONTH);
		int tmpDay = tmpCalendarToday.get(Calendar.DATE);
			
		tmpCalendarToday.set(Calendar.HOUR_OF_DAY, 0);
		tmpCalendarToday.set(Calendar.MINUTE, 0);
		tmpCalendarToday.set(Calendar.SECOND, 0);
		tmpCalendarToday.set(Calendar.MILLISECOND, 0);
		long tmpTodayTime = tmpCalendarToday.getTimeInMillis();
		
		long tmpBeginMillis = getBeginTime();
		Calendar tmpCalendarBegin = Calendar.getInstance();
		tmpCalendarBegin.setTimeInMillis(tmpBeginMillis);
		
		if(mRrule != null) {
			if(mRrule.contains("FREQ=DAILY")) {
				Calendar tmpCalendar = Calendar.getInstance();
				tmpCalendar.setTimeInMillis(tmpBeginMillis);
				// Daily rules give today at the start's clock time, even when that time has
				// already passed. set(year, month, day) changes only the date, so hour, minute,
				// second and millisecond stay those of the start.
				tmpCalendar.set(tmpYear, tmpMonth, tmpDay);								
				tmpBeginTimeAtToday =  tmpCalendar.getTimeInMillis();				
				
			}
			else if(mRrule.contains("FREQ=WEEKLY")) {
				if(mRrule.contains("DAY=MO,TU,WE,TH,FR")) {
					Calendar tmpCalendar = Calendar.getInstance();
					tmpCalendar.setTimeInMillis(tmpBeginMillis);
					tmpCalendar.set(tmpYear, tmpMonth, tmpDay);								
					tmpBeginTimeAtToday =  tmpCalendar.getTimeInMillis();
					int dayOfWeek = tmpCalendar.get(Calendar.DAY_OF_WEEK);
					// Adding two fixed days moves a Saturday to the following Monday, and one day a
					// Sunday.
					if(dayOfWeek == Calendar.SATURDAY) {
						tmpBeginTimeAtToday += 2*MSEC_IN_1_DAY;
					}
					else if(dayOfWeek == Calendar.SUNDAY) {
						tmpBeginTimeAtToday += MSEC_IN_1_DAY;
					}
				}
				else {
					Calendar tmpCalendar = Calendar.getInstance();
					tmpCalendar.setTimeInMillis(tmpBeginMillis);
					tmpCalendar.set(tmpYear, tmpMonth, tmpDay);				
					// recompute the fields before the week day is changed
					tmpCalendar.getTimeInMillis();
					
					// Week boundaries follow the first day of week saved in the app's shared
					// preferences, defaulting to Sunday. Setting DAY_OF_WEEK then moves to that
					// weekday within the current week. Example: a Monday start, weeks starting
					// Sunday, and today a Wednesday gives this week's Monday; that is before
					// midnight, so 7 days are added to reach next Monday.
					SharedPreferences settingsPreference = mContext.getSharedPreferences("LenovoCalendarPreferences",
							Context.MODE_MULTI_PROCESS);
					int tmpFristDayOfWeek = settingsPreference.getInt("PreferenceFirstDayInWeek", Calendar.SUNDAY);
					tmpCalendar.setFirstDayOfWeek(tmpFristDayOfWeek);
					tmpCalendar.set(Calendar.DAY_OF_WEEK, tmpCalendarBegin.get(Calendar.DAY_OF_WEEK));
					tmpBeginTimeAtToday = tmpCalendar.getTimeInMillis();
					
					if(tmpBeginTimeAtToday < tmpTodayTime) {
						tmpBeginTimeAtToday = tmpBeginTimeAtToday + MSEC_IN_1_DAY*7;
					}
				}
			}
			else if(mRrule.contains("FREQ=MONTHLY")) {
				// Uses the start's day of month in the current month. For example, a start on the
				// 15th with today the 20th gives the 15th of next month. A month without that day,
				// such as April for the 31st, is skipped.
				if(mRrule.contains("BYMONTHDAY")) {
					Calendar tmpCalendar = Calendar.getInstance();
					tmpCalendar.setTimeInMillis(tmpBeginMillis);
					tmpCalendar.set(tmpYear, tmpMonth, tmpCalendarBegin.get(Calendar.DATE));					
					tmpBeginTimeAtToday = tmpCalendar.getTimeInMillis();
					while(tmpBeginTimeAtToday < tmpTodayTime || tmpCalendar.get(Calendar.DATE) != tmpCalendarBegin.get(Calendar.DATE)) {
						// A month index past 11 is carried into the following year by the lenient
						// calendar, so the search can cross a year end.
						tmpCalendar.set(tmpYear, ++tmpMonth, tmpCalendarBegin.get(Calendar.DATE));
						tmpBeginTimeAtToday = tmpCalendar.getTimeInMillis();
					}
				}
				else {
					// Uses the start's weekday and its number within the month (the Nth such weekday)
					// in the current month. If that is already past, or the month has no such Nth
					// weekday, the same pair is applied to the following months.
					Calendar tmpCalendar = Calendar.getInstance();
					tmpCalendar.setTimeInMillis(tmpBeginMillis);
					tmpCalendar.set(tmpYear, tmpMonth, tmpDay);
					tmpCalendar.set(Calendar.DAY_OF_WEEK, tmpCalendarBegin.get(Calendar.DAY_OF_WEEK));
					tmpCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, tmpCalendarBegin.get(Calendar.DAY_OF_WEEK_IN_MONTH));
				
					tmpBeginTimeAtToday = tmpCalendar.getTimeInMillis();
					while(tmpBeginTimeAtToday < tmpTodayTime || tmpCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) != tmpCalendarBegin.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
						// Each following month is restarted from its 1st before the weekday and
						// its ordinal are applied again. A start on a fifth weekday therefore
						// keeps looping until a month that has a fifth such weekday.
						tmpCalendar.set(tmpYear, ++tmpMonth, 1);
						tmpCalendar.set(Calendar.DAY_OF_WEEK, tmpCalendarBegin.get(Calendar.DAY_OF_WEEK));
						tmpCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, tmpCalendarBegin.get(Calendar.DAY_OF_WEEK_IN_MONTH));						
						tmpBeginTimeAtToday = tmpCalendar.getTimeInMillis();						
					}
				}
			}
			else if(mRrule.contains("FREQ=YEARLY")) {
				// Uses the start's month and day in the current year, or in the next year once
				// that date is before today's midnight. A February 29 start skips the years
				// without that day.
				Calendar tmpCalendar = Calendar.getInstance();
				tmpCalendar.setTimeInMillis(tmpBeginMillis);
				tmpCalendar.set(tmpYear, tmpCalendarBegin.get(Calendar.MONTH), tmpCalendarBegin.get(Calendar.DATE));				
				tmpBeginTimeAtToday = tmpCalendar.getTimeInMillis();
				while(tmpBeginTimeAtToday < tmpTodayTime || tmpCalendar.get(Calendar.DATE) != tmpCalendarBegin.get(Calendar.DATE)) {
					tmpCalendar.set(++tmpYear, tmpCalendarBegin.get(Calendar.MONTH), tmpCalendarBegin.get(Calendar.DATE));
					tmpBeginTimeAtToday = tmpCalendar.getTimeInMillis();
				}
			}
		}
		return tmpBeginTimeAtToday;
	}
	
	public long getEndTimeAtDate(long timeStamp) {
		// Adds the stored length to that day's start. For example, a 90-minute event starting at
		// 09:30 ends at 11:00 on the given day.
		return (getBeginTimeAtDate(timeStamp) + (mEndTime - mStartTime));
	}
	
	/**
	 * True only when the rule contains one of the four FREQ values; a rule with any other
	 * frequency counts as not repeating.
	 */
	public boolean IsEventRepeat() {
		boolean bRepeat = false;
		if(mRrule == null || mRrule.length() == 0) {
			bRepeat = false;
		}
		else {
			if(mRrule.contains("FREQ=DAILY")) {
				bRepeat = true;
			}
			else if(mRrule.contains("FREQ=WEEKLY")) {
				bRepeat = true;
			}
			else if(mRrule.contains("FREQ=MONTHLY")) {
				bRepeat = true;
			}
			else if(mRrule.contains("FREQ=YEARLY")) {
				bRepeat = true;
			}
		}
		return bRepeat;
	}
	
	public long getSendBySmsTime() {
		return getSendBySmsTimeById(mID);
	}
	
	public String getSendBySmsNumber() {
		return getSendBySmsNumberById(mID);
	}

	//get the reminder minutes of the event
	private int getReminderMinuteByEventId(int id) {
		int minute = 0;
		Cursor cursor = null;
		String selection = null;
		try {
			// Takes the first reminder row of any method. With no row, or when the query throws,
			// the result is 0.
			selection = "event_id=" + id;
			cursor = mContext.getContentResolver().query(
					EventDefine.AndroidReminders.CONTENT_URI, REMINDER_PROJ,
					selection, null, null);
			if(cursor != null) {
				if (cursor.moveToFirst()) {
					minute = cursor.getInt(cursor.getColumnIndex("minutes"));
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return minute;
	}
	
	/**
	 * True when at least one reminder row for the event has method 3. A null cursor or a thrown
	 * exception gives false.
	 */
	public static boolean checkSetSendBySmsOrNot(Context context , int id) {
		boolean bResult = false;
		Cursor cursor = null;
		String selection = null;
		try {
			selection = "event_id=" + id + " and method=3";
			cursor = context.getContentResolver().query(
					EventDefine.AndroidReminders.CONTENT_URI, REMINDER_PROJ,
					selection, null, null);
			if(cursor != null) {
				if (cursor.getCount() > 0) {
					bResult = true;
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bResult;
	}
	
	/**
	 * Takes the first method-3 reminder row and subtracts its minutes from the stored start. For
	 * example, 30 minutes gives start minus 1,800,000 ms. With no such row, or on an exception, it
	 * returns 0.
	 */
	private long getSendBySmsTimeById(int id) {
		long sendTime = 0;
		Cursor cursor = null;
		String selection = null;
		try {
			selection = "event_id=" + id + " and method=3";
			cursor = mContext.getContentResolver().query(
					EventDefine.AndroidReminders.CONTENT_URI, REMINDER_PROJ,
					selection, null, null);
			if(cursor != null) {
				if (cursor.moveToFirst()) {
					long minute = cursor.getLong(cursor
							.getColumnIndex("minutes"));
					long beginTime = getBeginTime();
					sendTime = beginTime - minute * 60 * 1000;
				}
			}
			
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sendTime;
	}

	/**
	 * Reads send_num from the first method-3 reminder row. The result is null when there is no
	 * such row or the query fails.
	 */
	private String getSendBySmsNumberById(int id) {
		Log.i("getSendBySmsNumberById");
		String smsNumber = null;
		Cursor cursor = null;
		String selection = null;
		try {
			selection = "event_id=" + id + " and method=3";
			cursor = mContext.getContentResolver().query(
					EventDefine.AndroidReminders.CONTENT_URI, REMINDER_PROJ,
					selection, null, null);
			if(cursor != null) {
				Log.i("cursor != null count =" + cursor.getCount());
				if (cursor.moveToFirst()) {
					Log.i("cursor.getString = " + cursor.getString(cursor.getColumnIndex("send_num")));
					smsNumber = cursor.getString(cursor.getColumnIndex("send_num"));
				}
			}
		} catch (Exception e) {
			Log.i("catch Exception" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return smsNumber;
	}
	
	/**
	 * Concatenates resource labels, the start formatted as date and time, the title, and the
	 * location label with the location, the last two only when the location is non-empty.
	 */
	public String getSendSMSText(Context context) {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(context.getResources().getString(R.string.str_have_sms_notification));
		strBuf.append(context.getResources().getString(R.string.starttime_text));
		String strStartTime = DateFormat.format("yyyy-MM-dd kk:mm", mStartTime).toString();
		strBuf.append(strStartTime);
		strBuf.append("  ");
		strBuf.append(context.getResources().getString(R.string.todo_theme));
		strBuf.append(mTitle);
		strBuf.append("  ");
		if(mLocation != null && mLocation.length() != 0) {
			strBuf.append(context.getResources().getString(R.string.str_location));
			strBuf.append(mLocation);
		}
		return strBuf.toString();
	}
	
	/**
	 * Scans all calendar rows for a matching _id and returns its ownerAccount, or null when none
	 * matches.
	 */
	private String getAccountNameByCalendarId(int id) {
		String accountName = null;
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					EventDefine.AndroidCalendars.CONTENT_URI, CALENDARS_PROJ, null, null, null);
			if(cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						int calid = cursor.getInt(cursor
								.getColumnIndex("_id"));
						if (calid == id) {
							accountName = cursor.getString(cursor
									.getColumnIndex("ownerAccount"));
							break;
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return accountName;
	}
	
	/**
	 * Expects one leading character, a number and a unit letter at the end, with an optional time
	 * marker 'T' before the number. For example, "P3600S" adds 3,600,000 ms and "PT2H" adds
	 * 7,200,000 ms. A missing duration or an unknown unit returns 0 rather than startTime. Any
	 * other unparsable number, as in "P1DT2H", throws, and InitEvent's catch leaves the remaining
	 * fields at their defaults.
	 */
	private long getEndTimeFromDuration(long startTime, String duration) {
		long endTime = 0;
		if (duration == null) {
			return endTime;
		}
		String strNum = duration.substring(1, duration.length() - 1).replace("T", "");
		if (duration.charAt(duration.length() - 1) == 'S'
				|| duration.charAt(duration.length() - 1) == 's') {
			endTime = startTime + Long.parseLong(strNum) * 1000;
		} else if (duration.charAt(duration.length() - 1) == 'M'
				|| duration.charAt(duration.length() - 1) == 'm') {
			endTime = startTime + Long.parseLong(strNum) * 1000 * 60;
		} else if (duration.charAt(duration.length() - 1) == 'H'
				|| duration.charAt(duration.length() - 1) == 'h') {
			endTime = startTime + Long.parseLong(strNum) * 1000 * 60 * 60;
		} else if (duration.charAt(duration.length() - 1) == 'D'
				|| duration.charAt(duration.length() - 1) == 'd') {
			endTime = startTime + Long.parseLong(strNum) * MSEC_IN_1_DAY;
		}
		return endTime;
	}
	
	//returns empty ContentValues for this event; callers add the columns to update
	public ContentValues getEventContentValues() {
		ContentValues values = new ContentValues();
		mContext.getContentResolver();
		Cursor cursor = null;
		String selection = "event_id=" + mID;
		if (cursor != null) {
			cursor.close();
		}
		return values;
	}
	
    /**
     * Moves the series start to the first occurrence on or after today, so earlier occurrences are
     * no longer produced, and writes the loaded lastDate back unchanged. When the rule matches
     * none of the four frequencies, dtstart is written as 0. The event's alarms are refreshed
     * after the update.
     */
    public void deleteRepeatEventBeforeToday() {
        Uri uri = EventManager.getUriByEventId(mID);
        ContentValues values = getEventContentValues();
        values.put("dtstart", getFirstStartTimeTodayAndAfter());
        values.put("lastDate", getLastDate());
        
        mContext.getContentResolver().update(uri, values, null, null);
        EventManager.updateEventAlarmById(mContext, mID);
    }
    
    /**
     * Ends the series by writing today's midnight to lastDate, leaving dtstart as stored, then
     * refreshes the event's alarms.
     */
    public void deleteRepeatEventAfterToday() {
        Uri uri = EventManager.getUriByEventId(mID);
        ContentValues values = getEventContentValues();
        Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
        values.put("lastDate", calendar.getTimeInMillis());
        mContext.getContentResolver().update(uri, values, null, null);
        EventManager.updateEventAlarmById(mContext, mID);
    }
}
