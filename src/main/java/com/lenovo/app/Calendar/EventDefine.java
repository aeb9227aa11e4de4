/*
 * Gathers the content URIs, column names and reminder codes the calendar code uses to read
 * Android's calendar provider, plus a few column names of its own and recurrence-rule prefixes.
 * The nested classes group the names by provider table (calendars, events, reminders), and most
 * values are copied straight from CalendarContract. EventDetail compares an event's account name
 * with LOCAL_CALENDAR_ACCOUNT_NAME, and its repeat label lookup tests for substrings that these
 * rule strings contain.
 */
package com.lenovo.app.Calendar;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

public final class EventDefine {

    public static final String AUTHORITY = "com.lenovo.app.Calendar.Provider";

    public static final class AndroidCalendars implements BaseColumns {

        public static final Uri CONTENT_URI = CalendarContract.Calendars.CONTENT_URI;
        public static final String SYNC_ACCOUNT_NAME = CalendarContract.Calendars.ACCOUNT_NAME;
        public static final String SYNC_ACCOUNT_TYPE = CalendarContract.Calendars.ACCOUNT_TYPE; 
        public static final String OWNER_ACCOUNT = CalendarContract.Calendars.OWNER_ACCOUNT; 
        public static final String ACCESS_LEVEL = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL; 
        public static final String SYNC_EVENTS = CalendarContract.Calendars.SYNC_EVENTS; 
        public static final String DISPLAY_NAME = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME; 
        public static final String COLOR = CalendarContract.Calendars.CALENDAR_COLOR; 
        /**
         * Account name that EventDetail treats as the local calendar, showing a localized label
         * instead of this text.
         */
        public static final String LOCAL_CALENDAR_ACCOUNT_NAME = "PC Sync";
    }

    public static final class AndroidEvents implements BaseColumns {

        public static final Uri CONTENT_URI = CalendarContract.Events.CONTENT_URI;
        public static final String CALENDAR_ID = CalendarContract.Events.CALENDAR_ID;
        public static final String TITLE = CalendarContract.Events.TITLE; 
        public static final String DESCRIPTION = CalendarContract.Events.DESCRIPTION;
        public static final String LOCATION = CalendarContract.Events.EVENT_LOCATION;
        /**
         * Written as a literal rather than taken from CalendarContract, unlike the columns around
         * it; SYNC_DIRTY and SEND_NUM below are literals too.
         */
        public static final String TIMEZONE = "eventTimezone"; 
        public static final String LASTDATE =  CalendarContract.Events.LAST_DATE;
        public static final String DELETED = CalendarContract.Events.DELETED; 
        public static final String DTSTART = CalendarContract.Events.DTSTART; 
        public static final String DTEND = CalendarContract.Events.DTEND; 
        public static final String DURATION = CalendarContract.Events.DURATION;
        public static final String ALLDAY = CalendarContract.Events.ALL_DAY; 
        public static final String RRULE = CalendarContract.Events.RRULE; 
        public static final String HASALARM = CalendarContract.Events.HAS_ALARM; 
        public static final String SYNC_DIRTY = "_sync_dirty";
        /**
         * SQL ORDER BY clause on the start time column, so the earliest start comes first.
         */
        public static final String DEFAULT_SORT_ORDER = "dtstart ASC";
    }

    public static final class AndroidReminders implements BaseColumns {
    	
        public static final Uri CONTENT_URI = CalendarContract.Reminders.CONTENT_URI;
        public static final String EVENT_ID = CalendarContract.Reminders.EVENT_ID;
        public static final String MINUTES = CalendarContract.Reminders.MINUTES;
        public static final String METHOD = CalendarContract.Reminders.METHOD; 
        public static final String SEND_NUM = "send_num"; 

        /**
         * Reminder delivery codes mirrored from CalendarContract.Reminders, for the METHOD column.
         */
        public static final int METHOD_DEFAULT 	= CalendarContract.Reminders.METHOD_DEFAULT;
        public static final int METHOD_ALERT 	= CalendarContract.Reminders.METHOD_ALERT;
        public static final int METHOD_EMAIL 	= CalendarContract.Reminders.METHOD_EMAIL;
        public static final int METHOD_SMS 		= CalendarContract.Reminders.METHOD_SMS;
    }
    
    /**
     * Recurrence rules in iCalendar RRULE syntax with weeks starting on Sunday; EventDetail maps a
     * stored rule back to a label by checking which FREQ value it contains.
     */
    public static final String REPEAT_EVERY_DAY = "FREQ=DAILY;WKST=SU;";
    public static final String REPEAT_EVERY_WORKDAY = "FREQ=WEEKLY;WKST=SU;BYDAY=MO,TU,WE,TH,FR";
    public static final String REPEAT_EVERY_WEEK = "FREQ=WEEKLY;WKST=SU;";
    /**
     * These two end in an open BYDAY= or BYMONTHDAY= and need a value appended, for example
     * REPEAT_EVERY_MONTHDAY + "15" gives FREQ=MONTHLY;WKST=SU;BYMONTHDAY=15, which EventDetail
     * labels as a by-month-day repeat.
     */
    public static final String REPEAT_EVERY_MONTHWEEK = "FREQ=MONTHLY;WKST=SU;BYDAY=";
    public static final String REPEAT_EVERY_MONTHDAY = "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=";
    public static final String REPEAT_EVERY_YEAR = "FREQ=YEARLY;WKST=SU";
}
