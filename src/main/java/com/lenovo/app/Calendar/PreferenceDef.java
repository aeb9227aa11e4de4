/*
 * Holds the shared-preferences file name, the keys stored in it, and their int values and
 * defaults, which SettingActivity reads and writes. The vibrate values reuse the weather on/off
 * values, so on is 1 and off is 0 for both, and vibration defaults to on.
 */
package com.lenovo.app.Calendar;

public class PreferenceDef {
	public final static String PREFERENCE_NAME = "LenovoCalendarPreferences";
	
	public final static String PREF_SNOOZE_ID = "SnoozeId";
	public final static String PREF_NEXT_ALARM_ID = "NextAlarmId";
	public final static String PREF_RINGTONE = "Ringtone";
	public final static String PREF_VIBRATE_STATE = "VibrateState";
	public final static String PREF_FIRST_DAY_IN_WEEK = "PreferenceFirstDayInWeek";
	public final static String PREF_NOTIFY_TYPE = "NotifyType";
	public final static String PREF_SHOW_WEATHER = "ShowWeather";
	public final static String PREF_CUR_THEME_INDEX = "CurThemeIndex";
	public final static String PREF_POWEROFF_ALARM_ID = "PowerOffAlarmId";
	public final static String PREF_POWEROFF_ALARM_TIME = "PowerOffAlarmTime";
	
	/**
	 * Stored as an int and shown in the list preference as its string form, so the default 1
	 * selects the entry whose value is "1".
	 */
	public final static int DEF_FIRST_DAY_IN_WEEK = 1;
	public final static int PREF_WEATHER_ON = 1;
	public final static int PREF_WEATHER_OFF = 0;
	public final static int PREF_VIBRATE_DEF = PREF_WEATHER_ON;
	public final static int PREF_VIBRATE_ON = PREF_WEATHER_ON;
	public final static int PREF_VIBRATE_OFF = PREF_WEATHER_OFF;
	
	/**
	 * SettingActivity stores the chosen value as an int under PREF_NOTIFY_TYPE, and defaults to
	 * DEFAULT_NOTIFY_TYPE_TD (status bar) when the for_td_project resource is true.
	 */
	public final static int NOTIFY_STATUS_BAR = 1;
	public final static int NOTIFY_ACTIVITY = 2;
	public final static int DEFAULT_NOTIFY_TYPE = NOTIFY_ACTIVITY;
	public final static int DEFAULT_NOTIFY_TYPE_TD = NOTIFY_STATUS_BAR;
}
