package com.lenovo.app.Calendar;

/**
 * 
 * Config for calendar.
 *
 */
public class CalendarConfig 
{
    /**
     * One log tag constant, so all log lines share it.
     */
    public static final String LOG_TAG = "CalendarLogTag";
}
