/*
 * Handles three broadcasts. The birthday alert action opens BirthdayAlert for the row id. Boot
 * completion reschedules every birthday alert. The receiver's own GET_BIRTHDAY action imports
 * contact birthdays and then reschedules. Both of the latter paths arm the next GET_BIRTHDAY
 * alarm, so each refresh schedules the following one.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.app.Calendar.Log;

import java.util.Calendar;

public class BirthdayReceiver extends BroadcastReceiver{
	
	private static final String ACTION_BOOT_COMPLETE = "android.intent.action.BOOT_COMPLETED";
	private static final String ACTION_GET_BIRTHDAY = "lenovo.intent.action.GET_BIRTHDAY";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lenovo.app.Calendar.ACTION_BIRTHDAY_ALERT".equals(action)) {
			Log.i("BirthdayReceiver -- onReceive --ACTION_BIRTHDAY_ALERT");
			Intent i = new Intent();
			i.setClass(context, BirthdayAlert.class);
			// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a receiver's
			// context rather than from an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			int id = intent.getIntExtra("id", 0);
			// An id of 0 is not forwarded. BirthdayAlert then falls back to its default of 0.
			if (id != 0) {
				i.putExtra("id", id);
			}
			context.startActivity(i);
		} else if(ACTION_BOOT_COMPLETE.equals(action)){
		     
			BirthdayUtils.updateAllBirthDayAlert(context);
			scheduleToGetContactBirthday(context);
			
		} else if (ACTION_GET_BIRTHDAY.equals(action)) {
			
			// New or changed contact birthdays are imported before every row is rescheduled.
			BirthdayUtils.getBirthdayFromContacts(context);
			BirthdayUtils.updateAllBirthDayAlert(context);
			scheduleToGetContactBirthday(context);
		}
	}
	
	// Schedules the next birthday refresh for 07:58, today or tomorrow
	private void scheduleToGetContactBirthday(Context context) {
		
		AlarmManager am = (AlarmManager) context
		.getSystemService(Context.ALARM_SERVICE);
		
		Intent i = new Intent(ACTION_GET_BIRTHDAY);
		
		Calendar calendar = Calendar.getInstance();
		long now = calendar.getTimeInMillis();
		
		calendar.set(Calendar.HOUR_OF_DAY, 7);
		calendar.set(Calendar.MINUTE, 58);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		long alarmTime = calendar.getTimeInMillis();
		
		// At 09:00 the 07:58 slot has already passed, so the alarm goes to 07:58 tomorrow; at
		// exactly 07:58:00.000 it also moves to tomorrow.
		if (alarmTime <= now) {
			calendar.add(Calendar.DATE, 1);
			alarmTime = calendar.getTimeInMillis();
		}
		
		// The same action and request code 0 match the earlier PendingIntent, so am.set replaces
		// the pending refresh alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
				i, PendingIntent.FLAG_UPDATE_CURRENT);

		am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
	}
	
}
