/*
 * Static helpers over the platform calendar provider's events, calendars and reminders tables,
 * plus AlarmManager scheduling of each event's reminder alarm and SMS alarm. Queries walk a
 * cursor, skip rows flagged deleted, collect ids, and close the cursor in finally. Exceptions are
 * swallowed, so callers get an empty or partial result instead. calcNextAlarmTime turns an event's
 * start, lead time, time zone and repeat rule into the next wake-up instant, or 0, and the alarm
 * methods use that value to set or cancel a broadcast PendingIntent keyed by the event id. A
 * snooze reuses that PendingIntent, so its id is kept in shared preferences and skipped on bulk
 * reschedules; the earliest upcoming alarm is saved there too for use at shutdown.
 */
package com.lenovo.app.Calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.lenovo.app.Calendar.VCalendar.VCalendarOperations;
import com.lenovo.appfeature.LenovoAppFeature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * All members are static and no instance state exists, so the constructor does nothing.
 */
public class EventManager {
    /**
     * Fixed 86,400,000 ms, so adding it moves an instant by 24 hours rather than by one calendar
     * day; addDays at the end of the class moves by calendar days instead.
     */
    private static final long MSEC_IN_1_DAY = 24 * 60 * 60 * 1000;

    /**
     * Keys for intent extras shared with other components; the alarm intents built here carry the
     * event id under EXTRA_EVENT_ID.
     */
    public static final String EXTRA_EVENT_ID = "EventID";
    public static final String EXTRA_EVENT_STARTTIME = "EventStartTime";
    public static final String EXTRA_WEEK_STARTTIME = "WeekStartTime";
    public static final String EXTRA_EVENT_ALERT_TIME = "EventAlertTime";
    public static final String EXTRA_SEARCH_STR = "SearchString";
	public static final String EXTRA_IS_POWER_OFF_ALARM = "IsPowerOffAlarm";	
    public static final int CALENDAR_NOTIFICATION_ID = 1193046;
	
    /**
     * Actions of the broadcasts wrapped in the alarm PendingIntents; set and cancel must build the
     * same action so the system resolves them to one PendingIntent.
     */
    public static final String ACTION_ALARM_ALERT = "com.lenovo.app.Calendar.ACTION_ALARM_ALERT";
    public static final String ACTION_ALARM_SEND_BY_SMS = "com.lenovo.app.Calendar.ACTION_ALARM_SEND_BY_SMS";
    /**
     * Columns that getEventsInTimeDurationFromCursor reads by name, so a cursor passed to it must
     * contain all of them.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "dtstart", 
        "dtend", 
        "rrule",
        "lastDate",
        "deleted"
    };
    /**
     * Only the id and deleted flag, enough for scans that compare ids or hand each id to
     * calcNextAlarmTime.
     */
    private static final String[] PROJ_EVENT = new String[] {
        "_id",
        "deleted",
    };
    /**
     * Calendar row id and owner account, used both to list accounts and to map an account to its
     * calendar id.
     */
    private static final String[] ANDROID_CALENDAR_PROJ = new String[] {
        "_id",
        "ownerAccount",
    };
    /**
     * Text columns searched by getEventsContainsStr.
     */
    private static final String[] PROJECTION_SEARCH = new String[] {
        "_id",
        "title", 
        "description", 
        "eventLocation",
        "deleted"
    };
    /**
     * Multipliers applied to the event id to form PendingIntent request codes, so that one event's
     * reminder alarm and SMS alarm are kept apart; event 2 uses 2 * 0x1234 for its reminder and 2
     * * 0x1122 for SMS.
     */
    private static final int ALARM_ALERT_CHANGED_NUM = 0x1234;
    private static final int ALARM_SEND_BY_SMS_CHANGED_NUM = 0x1122;

    public EventManager () {
    }

    /**
     * Returns a caller-owned cursor over every event row, deleted ones included, sorted by start
     * time so that ids later come out in start order.
     */
    public static final Cursor getEventsTableCursor(Context context) {     
        return context.getContentResolver().query(EventDefine.AndroidEvents.CONTENT_URI, PROJECTION, null, null,
                "dtstart ASC");
    }

    /**
     * Tests each non-deleted row against the window [startMsFrom, endMsTo). A one-off event counts
     * when its start lies in the window. For a repeating event, the first FREQ found in the order
     * DAILY, WEEKLY, MONTHLY, YEARLY decides the test. Each test requires the series to have begun
     * before endMsTo and to last at least until endMsTo, then compares a calendar field of the
     * window start with the same field of the event start. The cursor is read from its first row
     * and is not closed here.
     */
    public static final ArrayList<Integer> getEventsInTimeDurationFromCursor(Cursor cursor, long startMsFrom, long endMsTo) {     
        ArrayList<Integer> idArray = new ArrayList<Integer>();
        boolean hasData = false;
        // A null or empty cursor leaves hasData false, so the empty list is returned.
        if (cursor != null && cursor.moveToFirst()) {
            hasData = true;
        }
        while (hasData) {
            int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            // A deleted row must still call moveToNext before continue, or the loop would read the
            // same row again forever.
            if (deleted == 1) {
                Log.i("There is a deleted event");
                if (!cursor.moveToNext()) {
                    hasData = false;
                }
                continue;
            }
            long beginTime = cursor.getLong(cursor.getColumnIndex("dtstart"));
            String strRepeat = cursor.getString(cursor.getColumnIndex("rrule"));
            long lastdate = cursor.getLong(cursor.getColumnIndex("lastDate"));
            // 0 means the series has no end, and endMsTo + 1 makes the endMsTo <= lastdate checks
            // pass; with a window ending at 2000, lastdate becomes 2001 and 2000 <= 2001 holds.
            if (lastdate == 0) {
                lastdate = endMsTo + 1;
            }
            if (strRepeat == null || strRepeat.length() == 0) {
                if (beginTime >= startMsFrom && beginTime < endMsTo) {
                    idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));
                }
            } else {
                boolean filterDone = false;
                if (strRepeat.contains("FREQ=DAILY")) {
                    filterDone = true;
                    // Every day of a running daily series qualifies, so only the series bounds
                    // matter: an event starting at 500 with window [1000, 2000) and no end is
                    // included.
                    if (beginTime < endMsTo && endMsTo <= lastdate) {
                        idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    }
                }

                if (!filterDone && strRepeat.contains("FREQ=WEEKLY")) {
                    filterDone = true;
                    //if "Weekday" is selected
                    if (strRepeat.contains("DAY=MO,TU,WE,TH,FR")) {
                        //get the weekday of startMsFrom
                        if (beginTime < endMsTo && endMsTo <= lastdate) {
                            Calendar caldAlarm = Calendar.getInstance();
                            caldAlarm.setTimeInMillis(startMsFrom);
                            // Weekday rule: included only when the window start falls Monday to
                            // Friday in the default time zone.
                            int weekdayCompare = caldAlarm.get(Calendar.DAY_OF_WEEK);
                            if (weekdayCompare != Calendar.SATURDAY && weekdayCompare != Calendar.SUNDAY) {
                                idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));
                            }
                        }
                    } else if (beginTime < endMsTo && endMsTo <= lastdate) {
                        //get the weekday of current day
                        Calendar caldAlarm = Calendar.getInstance();
                        // Any other weekly rule compares only the weekday of the event start with
                        // that of the window start; day lists in the rule are not read.
                        caldAlarm.setTimeInMillis(startMsFrom);
                        int weekdayToday = caldAlarm.get(Calendar.DAY_OF_WEEK);
                        //get the weekday of alarm day
                        caldAlarm.setTimeInMillis(beginTime);
                        int alarmWeekday = caldAlarm.get(Calendar.DAY_OF_WEEK);

                        if (weekdayToday == alarmWeekday) {
                            idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));
                        }
                    }
                }

                if (!filterDone && strRepeat.contains("FREQ=MONTHLY")) {
                    filterDone = true;
                    // BYMONTHDAY present: the day of month of the window start must equal that of
                    // the event start, so an event begun on the 15th matches any window starting
                    // on a 15th.
                    if (strRepeat.contains("BYMONTHDAY")) {
                        if (beginTime < endMsTo && endMsTo <= lastdate) {
                            Calendar caldAlarm = Calendar.getInstance();
                            caldAlarm.setTimeInMillis(startMsFrom);
                            int monthdayToday = caldAlarm.get(Calendar.DAY_OF_MONTH);

                            caldAlarm.setTimeInMillis(beginTime);
                            int alarmMonthday = caldAlarm.get(Calendar.DAY_OF_MONTH);

                            if (monthdayToday == alarmMonthday) {
                                idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));
                            }
                        }
                    } else {
                        //Same weekday of same week in month
                        if (beginTime < endMsTo && endMsTo <= lastdate) {
                            Calendar caldAlarm = Calendar.getInstance();
                            caldAlarm.setTimeInMillis(startMsFrom);
                            int weekdayToday = caldAlarm.get(Calendar.DAY_OF_WEEK);
                            // DAY_OF_WEEK_IN_MONTH is the ordinal of that weekday within its
                            // month, so a start on a second Tuesday matches only windows starting
                            // on a second Tuesday.
                            int weekOfMonth = caldAlarm.get(Calendar.DAY_OF_WEEK_IN_MONTH);

                            caldAlarm.setTimeInMillis(beginTime);
                            int alarmWeekday = caldAlarm.get(Calendar.DAY_OF_WEEK);
                            int alarmWeekOfMonth = caldAlarm.get(Calendar.DAY_OF_WEEK_IN_MONTH);

                            if (weekdayToday == alarmWeekday && weekOfMonth == alarmWeekOfMonth) {
                                idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));
                            }
                        }
                    }
                }

                if (!filterDone && strRepeat.contains("FREQ=YEARLY")) {
                    filterDone = true;                  
                    if (beginTime < endMsTo && endMsTo <= lastdate) {
                        Calendar caldAlarm = Calendar.getInstance();
                        caldAlarm.setTimeInMillis(startMsFrom);
                        int monthDayToday = caldAlarm.get(Calendar.DAY_OF_MONTH);
                        // Month and day of month must both match; Calendar.MONTH is zero-based on
                        // both sides, so they compare directly.
                        int MonthToday = caldAlarm.get(Calendar.MONTH);

                        caldAlarm.setTimeInMillis(beginTime);
                        int alarmMonthDay = caldAlarm.get(Calendar.DAY_OF_MONTH);
                        int alarmMonth = caldAlarm.get(Calendar.MONTH);

                        if (monthDayToday == alarmMonthDay && MonthToday == alarmMonth) {
                            idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));
                        }
                    }
                }

                // A rule with none of the four FREQ values is treated as a one-off event.
                if (!filterDone) {                  
                    if (beginTime >= startMsFrom && beginTime < endMsTo) {
                        idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    }
                }
            }
            // Every evaluated row ends here, and the loop stops after the last row.
            if (!cursor.moveToNext()) {
                hasData = false;
            }
        }
        return idArray;
    }
    
    /**
     * Queries and filters in one call, closing the cursor on every path. idArray is only replaced
     * after the filter returns, so any exception leaves the empty list created here.
     */
    public static final ArrayList<Integer> getEventsInTimeDuration(Context context, long startMsFrom, long endMsTo) {
        ArrayList<Integer> idArray = new ArrayList<Integer>();
        Cursor cursor = null;
        try {
            cursor = getEventsTableCursor(context);
            if (cursor != null) {
                idArray = getEventsInTimeDurationFromCursor(cursor, startMsFrom, endMsTo);
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return idArray;
    }

    /**
     * month is zero-based, as Calendar.set expects (0 is January). The window runs from local
     * midnight for MSEC_IN_1_DAY ms and the result is the size of getEventsInTimeDuration's list.
     */
    public static final int getEventsCountInDay(Context context, int year, int month, int monthday) {     
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, monthday, 0, 0, 0);
        // The six-argument set leaves the milliseconds of the current time in place, so they are
        // cleared to start exactly at midnight.
        calendar.set(Calendar.MILLISECOND, 0);
        long startMsFrom = calendar.getTimeInMillis();
        long endMsTo = startMsFrom + MSEC_IN_1_DAY;
        return getEventsInTimeDuration(context, startMsFrom, endMsTo).size();
    }

    /**
     * Case-sensitive substring match on title, location and description of non-deleted rows. A
     * null queryStr makes contains throw, and the catch then returns the ids gathered so far.
     */
    public static final ArrayList<Integer> getEventsContainsStr(Context context, String queryStr) {     
        ArrayList<Integer> idArray = new ArrayList<Integer>();
        Cursor cursor = null;
        try {
            // No sort order is given, so ids come back in provider order.
            cursor = context.getContentResolver().query(EventDefine.AndroidEvents.CONTENT_URI, PROJECTION_SEARCH, null, null, null);
            boolean hasData = false;
            if (cursor != null && cursor.moveToFirst()) {
                hasData = true;
            }
            while (hasData) {        
                //Check if this event is removed
                int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                if (deleted == 1) {
                    if (!cursor.moveToNext()) {
                        hasData = false;
                    }
                    continue;
                }
                //check if queryStr is in Title/Description/EventLocation; events without a title are skipped
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String location = cursor.getString(cursor.getColumnIndex("eventLocation"));
                String content = cursor.getString(cursor.getColumnIndex("description"));
                if (title != null && (title.contains(queryStr) || (location != null && location.contains(queryStr))
                        || (content != null && content.contains(queryStr)))) {
                    idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));
                }
                
                if (!cursor.moveToNext()) {
                    hasData = false;
                }
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return idArray;     
    }

    /**
     * Ids of all rows not flagged deleted, in provider order; empty when the table is empty, the
     * cursor is null or the query fails.
     */
    public static final ArrayList<Integer> getAllEventsID(Context context) {     
        ArrayList<Integer> idArray = new ArrayList<Integer>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EventDefine.AndroidEvents.CONTENT_URI, PROJECTION_SEARCH, null, null, null);
            boolean hasData = false;
            if (cursor != null && cursor.moveToFirst()) {
                hasData = true;
            }
            while (hasData) {        
                //Check if this event is removed
                int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                if (deleted == 1) {
                    if (!cursor.moveToNext()) {
                        hasData = false;
                    }
                    continue;
                }

                idArray.add(cursor.getInt(cursor.getColumnIndex("_id")));               
                if (!cursor.moveToNext()) {
                    hasData = false;
                }
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return idArray;     
    }


    /**
     * Deletes the event row through its item URI, then clears its reminder rows and cancels both
     * its reminder and SMS alarms, so nothing fires later for the removed id.
     */
    public static final void deleteEventById(Context context, int id) {
        Uri uri = getUriByEventId(id);
        context.getContentResolver().delete(uri, null, null);
        cancelEventAlarmById(context, id);
		cancelEventSendBySms(context, id);
    }
    

    /**
     * Recomputes the next alarm time and either re-arms or cancels; calcNextAlarmTime returns 0
     * when nothing lies ahead.
     */
    public static final void updateEventAlarmById(Context context, int id) {
        Log.i("updateEventAlarmById: id =" + id);
        long nextAlarmTime = calcNextAlarmTime(context, id);
        //Adjust alarm setting according to calculated nextAlarmTime value
        Intent nIntent = new Intent(ACTION_ALARM_ALERT);
        nIntent.putExtra(EXTRA_EVENT_ID, id);

        // The same action and request code id * ALARM_ALERT_CHANGED_NUM are used by
        // cancelEventAlarmById and setEventSnoozeById, so all three address one alarm per event;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
        PendingIntent pendIntent = PendingIntent.getBroadcast(context, id * ALARM_ALERT_CHANGED_NUM, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (nextAlarmTime != 0) {
            // Clears any earlier time for this PendingIntent before arming the new one.
            am.cancel(pendIntent);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when due.
            am.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendIntent);
        } else {
            am.cancel(pendIntent);
        }
    }

    /**
     * Deletes every reminder row of the event, whatever its method, then cancels the reminder
     * alarm; the SMS alarm is handled by cancelEventSendBySms.
     */
    public static final void cancelEventAlarmById(Context context, int id) {
        String selection = "event_id=" + id;
        context.getContentResolver().delete(EventDefine.AndroidReminders.CONTENT_URI, selection, null);

        Intent nIntent = new Intent(ACTION_ALARM_ALERT);
        nIntent.putExtra(EXTRA_EVENT_ID, id);

        PendingIntent pendIntent = PendingIntent.getBroadcast(context, id * ALARM_ALERT_CHANGED_NUM, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendIntent);
    }

    /**
     * Arms the event's reminder alarm milisecond after now through the same PendingIntent as
     * updateEventAlarmById, replacing any scheduled reminder. updateAllEventsAlarmAlert skips the
     * id from getSnoozeId, so a snooze survives a bulk update only if its id was stored with
     * saveSnoozeId.
     */
    public static final void setEventSnoozeById(Context context, int id, long milisecond) {
        Calendar calendar = Calendar.getInstance();
        // Five minutes passed as 300000 gives the current time plus 300000 ms.
        long nextAlarmTime = calendar.getTimeInMillis() + milisecond;
		Log.i("updateEventAlarmById: id =" + id);
		//Adjust alarm setting according to calculated nextAlarmTime value
		Intent nIntent = new Intent(ACTION_ALARM_ALERT);
		nIntent.putExtra(EXTRA_EVENT_ID, id);
		
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, id * ALARM_ALERT_CHANGED_NUM, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (nextAlarmTime != 0) {
			am.cancel(pendIntent);
			am.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendIntent);
		} else {
			am.cancel(pendIntent);
		}
    }

    /**
     * Walks events in start order, computes each non-deleted event's next alarm, and keeps the
     * earliest nonzero time with its id; ties keep the earlier row because the comparison is
     * strict. Nothing is written when no alarm lies ahead, so previously saved values stay.
     */
    public static final void setPowerOffAlertWhenShutDown(Context context) {
        int firstAlarmId = 0;
        long firstAlarmTime = 0;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EventDefine.AndroidEvents.CONTENT_URI, PROJ_EVENT, null, null,
                    "dtstart ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                    if (deleted == 1) {
                        // In a do-while, continue jumps to the moveToNext condition, so deleted
                        // rows are skipped without stalling.
                        continue;
                    } else {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        long nextAlarmTime = calcNextAlarmTime(context, id);
                        // firstAlarmTime 0 means none found yet; alarm times 5000, 3000 and 0
                        // leave 3000 and the id of the second event.
                        if (nextAlarmTime != 0 && (firstAlarmTime == 0 || nextAlarmTime < firstAlarmTime)) {
                            firstAlarmTime = nextAlarmTime;
                            firstAlarmId = id;
                        }
                    }
                } while (cursor.moveToNext());

            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // If the scan threw partway, the best alarm found before the failure is still saved.
        if (firstAlarmTime != 0) {
            // Same preference file and mode as the snooze helpers below.
            SharedPreferences sharedPref = context.getSharedPreferences("LenovoCalendarPreferences", 
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sharedPref.edit();
            
            editor.putInt("PowerOffAlarmId", firstAlarmId);
            editor.putLong("PowerOffAlarmTime", firstAlarmTime);
            // apply writes to disk asynchronously; the in-memory values update at once.
            editor.apply();
            Log.i("setPowerOffAlertWhenShutDown firstAlarmId = " + firstAlarmId);
        }
    }

    /**
     * Re-arms or cancels the reminder alarm of every row in the events table, in start order,
     * except the snoozed id; the deleted flag is not read here. An exception ends the walk,
     * leaving later events as they were.
     */
    public static void updateAllEventsAlarmAlert(Context context) {     
        // Read once before the loop; -1 when nothing has been saved.
        int snoozeId = EventManager.getSnoozeId(context);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EventDefine.AndroidEvents.CONTENT_URI, PROJ_EVENT, null, null, "dtstart ASC");
            boolean hasData = false;
            if (cursor != null && cursor.moveToFirst()) {
                hasData = true;
            }
            while (hasData) {        
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                if (id != snoozeId) {
                    EventManager.updateEventAlarmById(context, id);
                }
                
                if (!cursor.moveToNext()) {
                    hasData = false;
                }
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Only one snooze id is kept; each call overwrites the last.
     */
    public static void saveSnoozeId(Context context, int id) {
        SharedPreferences sp = context.getSharedPreferences("LenovoCalendarPreferences", 
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("SnoozeId", id);
        editor.apply();
    }

    public static int getSnoozeId(Context context) {     
        SharedPreferences sharedPref = context.getSharedPreferences("LenovoCalendarPreferences", 
                Context.MODE_MULTI_PROCESS);
        // -1 is returned when no snooze id was ever stored.
        return sharedPref.getInt("SnoozeId", -1);
    }

    /**
     * Returns the next wall-clock instant for the event's reminder, or 0 when it has no alarm or
     * no occurrence lies after now (and before lastDate, when set). It first derives alarmTime for
     * the first occurrence, then for a repeating rule steps forward, trying DAILY, WEEKLY, MONTHLY
     * and YEARLY in that order.
     */
    private static long calcNextAlarmTime(Context context, int id) {
        Event event = new Event(context, id);
        long nextAlarmTime = 0;
        
        // An event with hasAlarm 0 skips all of this and returns 0.
        if (event.getHasAlarm() != 0) {
            boolean isAllDay = event.getIsAllDay();
            Calendar caldNow = Calendar.getInstance();
            long curTime = caldNow.getTimeInMillis();
            // The cast comes before the multiplications, so the product is computed in long: 15
            // minutes gives 900000 ms.
            long aheadTimeMSec = (long)event.getAheadTime() * 60 * 1000;
            long alarmTime = 0;
            long beginTime = event.getBeginTime();
            long lastdate = event.getLastDate();
            // All-day events alarm relative to 08:00 local time on the start day; a 15-minute lead
            // gives 07:45.
            if (isAllDay) {
                Calendar caldAlarm = Calendar.getInstance();
                caldAlarm.setTimeInMillis(beginTime);
                caldAlarm.set(Calendar.HOUR_OF_DAY, 8);
                caldAlarm.set(Calendar.MINUTE, 0);
                caldAlarm.set(Calendar.SECOND, 0);
                caldAlarm.set(Calendar.MILLISECOND, 0);
                alarmTime = caldAlarm.getTimeInMillis() - aheadTimeMSec;
            } else {
                alarmTime = beginTime - aheadTimeMSec;
                String rawTimeZone = event.getTimeZone();
                if (rawTimeZone != null) {
                    TimeZone tz = TimeZone.getTimeZone(rawTimeZone);
                    int offset = tz.getOffset(System.currentTimeMillis());
                    int offsetSystem = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                    Log.i("offset = " + offset + "offsetSystem = " + offsetSystem);
                    // Shifts by the system offset minus the event zone's offset, both taken at the
                    // current instant; an event zone at 3,600,000 and a system zone at 28,800,000
                    // add 25,200,000 ms (seven hours).
                    alarmTime = alarmTime - offset + offsetSystem;
                }
            }
            
            String strRepeat = event.getRepeatRule();
            Log.i("curTime =" + curTime + "beginTime=" + beginTime);

            if (strRepeat == null || strRepeat.length() == 0) {
                // One-off events keep the alarm only while it is still in the future.
                if (alarmTime > curTime) {                  
                    nextAlarmTime = alarmTime;
                } else {
                    nextAlarmTime = 0;
                }
            } else {
                boolean filterDone = false;
                if (strRepeat.contains("FREQ=DAILY")) {
                    filterDone = true;
                    //move the alarm time onto today
                    Calendar caldAlarm = Calendar.getInstance();
                    // Keeps the alarm's time of day but moves it onto today's date.
                    caldAlarm.setTimeInMillis(alarmTime);
                    caldAlarm.set(caldNow.get(Calendar.YEAR), caldNow.get(Calendar.MONTH), caldNow.get(Calendar.DAY_OF_MONTH));
                    nextAlarmTime = caldAlarm.getTimeInMillis();

                    // Before the series has started, its first alarm is used as is.
                    if (nextAlarmTime < alarmTime) {
                        nextAlarmTime = alarmTime;
                    }
                    // Today's slot has passed, so tomorrow's is used: alarm 09:00 with now at
                    // 10:00 gives tomorrow 09:00, while now at 08:00 gives today 09:00.
                    if (nextAlarmTime < curTime) {
                        nextAlarmTime += MSEC_IN_1_DAY;
                    }
                    // A candidate at or after lastdate ends the series, giving 0.
                    if (lastdate != 0 && nextAlarmTime >= lastdate) {
                        nextAlarmTime = 0;
                        Log.i("return 0 , lastdate = " + lastdate);
                    }
                }

                if (!filterDone && strRepeat.contains("FREQ=WEEKLY")) {
                    filterDone = true;
                    //if "Weekday" is selected
                    if (strRepeat.contains("DAY=MO,TU,WE,TH,FR")) {
                        Calendar caldAlarm = Calendar.getInstance();
                        caldAlarm.setTimeInMillis(alarmTime);
                        caldAlarm.set(caldNow.get(Calendar.YEAR), caldNow.get(Calendar.MONTH), caldNow.get(Calendar.DAY_OF_MONTH));
                        nextAlarmTime = caldAlarm.getTimeInMillis();
                        
                        if (nextAlarmTime < alarmTime) {
                            nextAlarmTime = alarmTime;
                        }
                        // <= makes an alarm due exactly now move on to the next day.
                        if (nextAlarmTime <= curTime) {
                            nextAlarmTime += MSEC_IN_1_DAY;
                        }

                        //To verify if nextAlarmTime is weekdays(Monday - Friday)
                        caldAlarm.setTimeInMillis(nextAlarmTime);
                        // Saturday adds two days and Sunday one, both landing on Monday; a passed
                        // Friday 09:00 becomes Saturday, then Monday 09:00.
                        if (caldAlarm.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            nextAlarmTime += MSEC_IN_1_DAY * 2;
                        } else if (caldAlarm.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            nextAlarmTime += MSEC_IN_1_DAY;
                        }

                        // Cleared only when strictly after lastdate.
                        if (lastdate != 0 && nextAlarmTime > lastdate) {
                            nextAlarmTime = 0;
                        }
                    } else {
                        Calendar caldAlarm = Calendar.getInstance();
                        caldAlarm.setTimeInMillis(alarmTime);   
                        caldAlarm.set(caldNow.get(Calendar.YEAR), caldNow.get(Calendar.MONTH), caldNow.get(Calendar.DAY_OF_MONTH));
                        nextAlarmTime = caldAlarm.getTimeInMillis();
                        
                        if (nextAlarmTime < alarmTime) {
                            nextAlarmTime = alarmTime;
                        }
                        if (nextAlarmTime <= curTime) { //advance by one day; the loop below finds the matching weekday
                            nextAlarmTime += MSEC_IN_1_DAY;
                        }

                        // The target weekday is that of the first alarm.
                        caldAlarm.setTimeInMillis(alarmTime);
                        int alarmWeekday = caldAlarm.get(Calendar.DAY_OF_WEEK);

                        // Steps 24 hours at a time until the weekday matches, or gives 0 once
                        // lastdate is reached; a first alarm on Wednesday with a Friday candidate
                        // takes five steps (Sat, Sun, Mon, Tue, Wed).
                        while (true) {
                            if (nextAlarmTime < lastdate || 0 == lastdate) {
                                caldAlarm.setTimeInMillis(nextAlarmTime);
                                if (alarmWeekday == caldAlarm.get(Calendar.DAY_OF_WEEK)) {
                                    break;
                                } else {
                                    nextAlarmTime += MSEC_IN_1_DAY;
                                }                               
                            } else {
                                nextAlarmTime = 0;
                                break;
                            }
                        }
                    }
                }

                if (!filterDone && strRepeat.contains("FREQ=MONTHLY")) {
                    filterDone = true;
                    //Same monthday of every month
                    if (strRepeat.contains("BYMONTHDAY")) {
                        // Walks month by month from the first alarm to the first time after now on
                        // the original day of month, or 0 at lastdate.
                        Calendar caldAlarm = Calendar.getInstance();
                        caldAlarm.setTimeInMillis(alarmTime);   
                        int monthday = caldAlarm.get(Calendar.DAY_OF_MONTH);
                        
                        while (true) {
                            if (caldAlarm.getTimeInMillis() < lastdate || 0 == lastdate) {
                                if (caldAlarm.getTimeInMillis() > curTime
                                        && caldAlarm.get(Calendar.DAY_OF_MONTH) == monthday) {
                                    nextAlarmTime = caldAlarm.getTimeInMillis();
                                      break;
                                } else {
                                    caldAlarm.add(Calendar.MONTH, 1);
                                    // Calendar.add clamps to the end of a shorter month, so the
                                    // 31st becomes the 30th, and a clamped date fails the day
                                    // check above and is not chosen.
                                    if (caldAlarm.get(Calendar.DAY_OF_MONTH) != monthday) {
                                        //restore the day when the month is long enough
                                      if (caldAlarm.getActualMaximum(Calendar.DATE) >= monthday) {
                                        // From the 31st of a 31-day month: the next 30-day month
                                        // gives the 30th, which stays and is rejected; the
                                        // following month gives the 30th again, set back to the
                                        // 31st when that month has 31 days.
                                        caldAlarm.set(Calendar.DAY_OF_MONTH, monthday);
                                      }
                                    } 
                                }
                            } else {
                                nextAlarmTime = 0;
                                break;
                            }
                        }
                    } else {
                        //Same weekday of same week in month
                        Calendar caldAlarm = Calendar.getInstance();
                        caldAlarm.setTimeInMillis(alarmTime);
                        int weekday = caldAlarm.get(Calendar.DAY_OF_WEEK);
                        // Keeps both the weekday and its ordinal in the month, such as third
                        // Friday.
                        int weekOfMonth = caldAlarm.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                        
                        while (true) {
                            if (caldAlarm.getTimeInMillis() < lastdate || 0 == lastdate) {            
                                // No day check is needed here, because every month step sets the
                                // weekday and ordinal again.
                                if (caldAlarm.getTimeInMillis() > curTime) {
                                    nextAlarmTime = caldAlarm.getTimeInMillis();
                                      break;
                                } else {                        
                                    caldAlarm.add(Calendar.MONTH, 1);
                                    // Setting both fields makes Calendar resolve the date as the
                                    // weekOfMonth-th such weekday of the new month.
                                    caldAlarm.set(Calendar.DAY_OF_WEEK, weekday);
                                    caldAlarm.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
                                }
                            } else {
                                nextAlarmTime = 0;
                                break;
                            }
                        }
                    }
                }

                if (!filterDone && strRepeat.contains("FREQ=YEARLY")) {
                    filterDone = true;
                    Calendar caldAlarm = Calendar.getInstance();
                    caldAlarm.setTimeInMillis(alarmTime);
                    // A February 29 start needs separate stepping, because adding one year would
                    // clamp it to the 28th.
                    boolean February29 = false;
                    if (caldAlarm.get(Calendar.MONTH) == Calendar.FEBRUARY&& caldAlarm.get(Calendar.DAY_OF_MONTH) == 29){
                            February29 = true;
                    }
                    while (true) {
                        //February 29 only repeats in leap years
                        if (caldAlarm.getTimeInMillis() < lastdate || 0 == lastdate) {          
                            // The first instant after now wins.
                            if (caldAlarm.getTimeInMillis() > curTime) {
                                nextAlarmTime = caldAlarm.getTimeInMillis();
                                  break;
                            } else {    
                                if (!February29) {
                                    // An alarm on the 10th of a month steps to the same day one
                                    // year later.
                                    caldAlarm.add(Calendar.YEAR, 1);
                                } else {
                                    // Four years usually lands on another February 29; if that
                                    // year is not leap, add clamps to the 28th, so four more years
                                    // are added and the 29th is set again.
                                    caldAlarm.add(Calendar.YEAR, 4);
                                    if (caldAlarm.get(Calendar.MONTH) == Calendar.FEBRUARY
                                            && caldAlarm.get(Calendar.DAY_OF_MONTH)== 29) {
                                     } else {
                                        caldAlarm.add(Calendar.YEAR, 4);
                                        caldAlarm.set(Calendar.MONTH, Calendar.FEBRUARY);
                                        caldAlarm.set(Calendar.DAY_OF_MONTH, 29);
                                     }
                                }
                            }
                        } else {  
                            nextAlarmTime = 0;
                            break;
                        }
                    }
                }

                // A rule with none of the four FREQ values is handled like a one-off event.
                if (!filterDone) {
                    if (alarmTime > curTime) {                  
                        nextAlarmTime = alarmTime;
                    } else {
                        nextAlarmTime = 0;
                    }
                }
            }
        } 

        return nextAlarmTime;
    }

    /**
     * Appends the id as a path segment, so id 42 gives the events content URI followed by /42.
     */
    public static Uri getUriByEventId(int id) {
        return Uri.parse(EventDefine.AndroidEvents.CONTENT_URI + "/" + id);
    }

    /**
     * Linear scan for the id over all rows; deleted rows still count, since the deleted flag is
     * not read. Returns false on an empty table, a null cursor or an error.
     */
    public static boolean isEventExistedById(Context context, int id) {
        boolean bExisted = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EventDefine.AndroidEvents.CONTENT_URI, PROJ_EVENT, null, null,
                    "dtstart ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int curID = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (curID == id) {
                        bExisted = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return bExisted;
    }

    /**
     * Owner accounts of all calendars except null ones and the "PC Sync" account, in provider
     * order, with duplicates kept.
     */
    public static ArrayList<String> getCalendarAccounts(Context context) {
        ArrayList<String> accounts = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EventDefine.AndroidCalendars.CONTENT_URI, ANDROID_CALENDAR_PROJ, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String ownerAccount = cursor.getString(cursor.getColumnIndex("ownerAccount"));
                    if (ownerAccount != null && !ownerAccount.equals("PC Sync")) {
                        accounts.add(ownerAccount);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return accounts;
    }

    /**
     * A null or empty account means the "PC Sync" account. Returns the id of the first calendar
     * whose owner matches, or 0 when none does or the query fails.
     */
    public static int getCalendarIDByAccountName(Context context, String account) {
        int calendarID = 0;
        if (account == null || account.length() == 0) {
            account = "PC Sync";
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EventDefine.AndroidCalendars.CONTENT_URI, ANDROID_CALENDAR_PROJ, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("ownerAccount"));
                    if (account.equals(name)) {
                        calendarID = cursor.getInt(cursor.getColumnIndex("_id"));
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return calendarID;
    }

    /**
     * Replaces the event's reminders: deletes every row for eventId, ignoring failure so the
     * insert is still tried, then inserts one row with the given minutes and the default method
     * when hasAlarm is true. With hasAlarm false no reminder remains. Insert exceptions are not
     * caught.
     */
    public static void updateAndroidReminderTable(Context context, int eventId, boolean hasAlarm, int minute) {
        try {
            String selection = "event_id=" + eventId;
            context.getContentResolver().delete(EventDefine.AndroidReminders.CONTENT_URI, selection, null);
        } catch (Exception e) {
        }

        if (hasAlarm) {
            ContentValues reminder = new ContentValues();
            reminder.put("event_id", eventId);
            reminder.put("minutes", minute);
            reminder.put("method", EventDefine.AndroidReminders.METHOD_DEFAULT);
            // A null URI means the insert failed, and only success is logged.
            Uri uri = context.getContentResolver().insert(EventDefine.AndroidReminders.CONTENT_URI, reminder);
            if (uri != null) {
                Log.i("Insert to Android reminders table -- success");
            }
        }
    }

    /**
     * Deletes this event's reminder rows whose method is 3 and cancels its SMS alarm; the action
     * and request code match setSendBySmsAlarm, so the same PendingIntent is found.
     */
    public static void cancelEventSendBySms(Context context, int id) {
        String selection = "event_id=" + id + " and method=3";
        context.getContentResolver().delete(EventDefine.AndroidReminders.CONTENT_URI, selection, null);

        Intent nIntent = new Intent(ACTION_ALARM_SEND_BY_SMS);
        nIntent.putExtra(EXTRA_EVENT_ID, id);
        nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent pendIntent = PendingIntent.getBroadcast(context, id * ALARM_SEND_BY_SMS_CHANGED_NUM, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendIntent);
    }

    /**
     * Arms the SMS alarm at the given wall-clock time, replacing any earlier SMS alarm of the same
     * event.
     */
    public static void setSendBySmsAlarm(Context context, int eventId, long time) {
        Log.i("setSendBySmsAlarm alarmTime = " + time + " curTime = " + System.currentTimeMillis());
        Intent nIntent = new Intent(ACTION_ALARM_SEND_BY_SMS);
        nIntent.putExtra(EXTRA_EVENT_ID, eventId);
        nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent pendIntent = PendingIntent.getBroadcast(context, eventId * ALARM_SEND_BY_SMS_CHANGED_NUM, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendIntent);
        am.set(AlarmManager.RTC_WAKEUP, time, pendIntent);
    }

    /**
     * Exports the event with VCalendarOperations.createVcsFile to a fixed path chosen by the
     * project flag, then opens a share chooser for that file. Each call overwrites the same file.
     * The return value reports only whether the file was created, not whether anything was shared.
     */
    public static boolean sendEventById(Context context, int id) {
        String filePath;
        if (LenovoAppFeature.mProject.equals("a2_pad")) {
            filePath = "/data/system/temp.vcs";
        } else {
            filePath = "/sdcard/temp.vcs";
        }
        Log.i("filePath = " + filePath);
        boolean result = VCalendarOperations.createVcsFile(context, filePath, id);
 
        if (result) {
            if (LenovoAppFeature.mProject.equals("a2_pad")) {
                // Only on the flagged path are the file's permissions widened with chmod; the
                // command is not awaited and a failure is only printed.
                String cmd = "chmod 777 " + filePath;
                Runtime rt = Runtime.getRuntime();
                try {
                    rt.exec(cmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.i("LenovoCalendar -- start to send file");
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            String ext = "vcs";
            MimeTypeMap mtm = MimeTypeMap.getSingleton();
            // MimeTypeMap returns null for an extension it does not know, leaving the intent
            // without a type.
            String type = mtm.getMimeTypeFromExtension(ext);
            i.setType(type);
            File sendFile = new File(filePath);
            Uri u = Uri.fromFile(sendFile);
            i.putExtra(Intent.EXTRA_STREAM, u);
            // The chooser title comes from a string resource; startActivity runs from the given
            // context.
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.str_share)));
        }

        return result;
    }

    /**
     * Moves the time by whole calendar days, keeping its local time of day across a daylight-saving
     * change.
     */
    public static long addDays(long time, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar.add carries into month and year, so the last day of a month plus 1 gives the
        // first of the next, and negative days move back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }
}
