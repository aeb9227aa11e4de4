/*
 * Writes info messages to the Android log under one fixed tag while isDebug holds.
 */
package com.lenovo.app.Calendar;

public class Log 
{
	private static final boolean isDebug = true;
	private static final String LOG_TAG = "CalendarLogTag";
	
	public static void i(String logStr)
	{
		if (isDebug)
		{
			android.util.Log.i(LOG_TAG, logStr);	
		}
	}
}
