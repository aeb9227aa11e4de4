/*
 * Routes broadcasts for the calendar: event alarms, boot, time and time zone changes, power-off
 * alarms, shutdown and theme changes. An event alarm that arrives during a call is pushed back two
 * minutes. Otherwise, for an existing event, it becomes a status bar notification or the
 * EventAlert screen, depending on the notify type. On boot the "Angola" project checks whether the
 * device woke for a stored power-off alarm and, if so, broadcasts ACTION_POWER_OFF_ALARM, which
 * this same receiver handles by launching EventAlert in power-off mode. Boot and time changes
 * restart alert setup through InitAlertsService. Theme changes are saved as an index and passed on
 * to widgets.
 */
package com.lenovo.app.Calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.lenovo.appfeature.LenovoAppFeature;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Calendar;

public class EventBroadcastReceiver extends BroadcastReceiver {
    /**
     * 2 * 60 * 1000 = 120000 ms, the delay used by delayAlert while a call is in progress.
     */
    private static final long ALERT_DELAY_TIME = 2 * 60 * 1000; // 2 minutes
    private static final String ACTION_BOOT_COMPLETE = "android.intent.action.BOOT_COMPLETED";
    private static final String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
	private static final String ACTION_POWER_OFF_ALARM = "android.intent.action.POWER_OFF_ALARM_ALERT";
    /**
     * Received from a launcher theme; the "packagename" extra selects theme 1 or 2.
     */
    private static final String ACTION_THEME_CHANGED = "com.jiubang.intent.action.THEME_CHANGED";
    private static final String ACTION_THEME_CHANGED_EXTRA_PACKAGENAME = "packagename";

    private static final String THEME_1_PACKAGENAME = "com.gau.go.launcherex.theme.avatar60_2";
    private static final String THEME_2_PACKAGENAME = "com.gau.go.launcherex.theme.avatar60_1";

    /**
     * Sent with EXTRA_SELECT_THEME after each theme change so widgets can redraw.
     */
    public static final String ACTION_UPDATE_WIDGET_THEME = "com.lenovo.app.Calendar.ACTION_UPDATE_WIDGET";
    public static final String EXTRA_SELECT_THEME = "com.lenovo.app.Calendar.EXTRA_SELECT_THEME";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.i("EventReceiver-onReceive , action == " + action);

        // A broadcast with no action is ignored.
        if (action != null) {

            if (action.equals("com.lenovo.app.Calendar.ACTION_ALARM_ALERT")) {
				Log.i("action.equals(EventManager.ACTION_ALARM_ALERT)");
                // Any call state other than idle (ringing or off-hook) delays the alert by 2
                // minutes instead of showing it now.
                if (getPhoneCallState(context)) {
                    delayAlert(context, intent);
                } else {
                    int eventID = intent.getIntExtra("EventID", 0);
                    Log.i("Receive AlarmID = " + eventID);

                    // Alarms for ids not found in the event store are dropped with no notification
                    // or activity.
                    if (EventManager.isEventExistedById(context, eventID)) {
                        // The default notify type applies unless the for_td_project resource is
                        // true. In that case the saved "NotifyType" is used, falling back to
                        // DEFAULT_NOTIFY_TYPE_TD.
                        int notifyType = PreferenceDef.DEFAULT_NOTIFY_TYPE;
                        if (context.getResources().getBoolean(R.bool.for_td_project)) {
                            SharedPreferences sharedPref = context.getSharedPreferences(
                                    "LenovoCalendarPreferences", Context.MODE_MULTI_PROCESS);
                            notifyType = sharedPref.getInt("NotifyType", PreferenceDef.DEFAULT_NOTIFY_TYPE_TD);
                        }
                        // 1: status bar notification, 2: alert window
                        if (notifyType == PreferenceDef.NOTIFY_STATUS_BAR) {
							// The wake lock is held just while the notification is posted.
							AlertWakeLock.acquireWakeLock(context);
                            showNotificationInStatusBar(context, eventID);
							AlertWakeLock.releaseWakeLock();
                        } else if (notifyType == PreferenceDef.NOTIFY_ACTIVITY) {
                            Intent nIntent = new Intent();
                            nIntent.putExtra("EventID", eventID);
                            nIntent.setClass(context, EventAlert.class);
                            // NEW_TASK is required to start an activity from a receiver context.
                            // NO_USER_ACTION keeps the launch from counting as a user action for
                            // the current activity.
                            nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            context.startActivity(nIntent);
                        }
                    }
                }
            } else if (action.equals(ACTION_BOOT_COMPLETE)) {
				// only for power alarm
				if (LenovoAppFeature.mProject.equals("Angola")) {
					try {
						// Reads only the first line. An IOException, such as a missing file, skips
						// the power-off check, but the services below are still started.
						LineNumberReader lineNumberReader = new LineNumberReader(new FileReader("sys/android_alarm/alarmcmd"));
						String strLine = lineNumberReader.readLine();
						lineNumberReader.close();
						if (strLine != null) {
							Log.i("read strLine = " + strLine);
							if(strLine.contains("androidboot.bootreason=rtcalarm")){
								long curTime = Calendar.getInstance().getTimeInMillis();
								SharedPreferences prefs = context.getSharedPreferences("LenovoCalendarPreferences", Context.MODE_PRIVATE);
								long alarmTime = prefs.getLong("PowerOffAlarmTime",0);
								Log.i("power-off alarm curTime = " + curTime + " alarmTime = " + alarmTime);
								// Matches within 30000 ms on either side: a gap of 20000 ms sends
								// the broadcast, 31000 ms does not. A missing "PowerOffAlarmTime"
								// reads as 0 and never matches a current clock.
								if (Math.abs(curTime - alarmTime) < 30000L) {                            // half minute
									Log.i("power-off alarm sendbroadcast");
									Intent i = new Intent();
									i.setAction(ACTION_POWER_OFF_ALARM);
									// The package name is checked by the ACTION_POWER_OFF_ALARM
									// branch so that only this app's power-off alarm launches
									// EventAlert.
									i.putExtra("packageName", context.getPackageName());
									context.sendBroadcast(i);
								}
							}
						}
					} catch (IOException e) {
					}
				}
				
                // init Local Data for the next alert
                Intent i = new Intent(context, InitAlertsService.class);
                // Starts on every boot, whether or not a power-off alarm was found.
                context.startService(i);

                // start the content observer service
                Intent alertObserver = new Intent(context, ContentObserverService.class);
                context.startService(alertObserver);

			} else if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				// init Local Data for the next alert
				Intent i = new Intent(context, InitAlertsService.class);
				context.startService(i);
			} else if (action.equals(ACTION_POWER_OFF_ALARM)) {
				// only for power alarm
				String packageName = intent.getStringExtra("packageName");
				// Power-off alarm broadcasts that name another package, or no package, are
				// ignored.
				if (packageName == null || !packageName.equals(context.getPackageName())) {
					Log.i("OnReceive -- this is not a poweroff alarm for CalendarApp");
					return;
				}

				//get event id of power off alarm
				SharedPreferences sharedPref = context.getSharedPreferences("LenovoCalendarPreferences", Context.MODE_MULTI_PROCESS);
				// 0 means no power-off alarm id is stored, so nothing is launched.
				int eventId = sharedPref.getInt("PowerOffAlarmId", 0);
				if (eventId != 0) {
					// wake up
					AlertWakeLock.acquireWakeLock(context);
					Intent nIntent = new Intent();   
					nIntent.putExtra("EventID", eventId);
					nIntent.putExtra("IsPowerOffAlarm", true);
					nIntent.setClass(context, EventAlert.class);              
					nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					// EventAlert sees "IsPowerOffAlarm" and uses its power-off wake lock and boot
					// broadcasts.
					context.startActivity(nIntent);
				}
            } else if (action.equals(ACTION_SHUTDOWN)) {
                Log.i("OnReceive -- ACTION_SHUTDOWN");
                // -1 clears the stored snooze id, the same value EventAlert writes when an exited
                // event matches it.
                EventManager.saveSnoozeId(context, -1);
				EventManager.setPowerOffAlertWhenShutDown(context);
			} else if (action.equals(ACTION_THEME_CHANGED)) {
                Bundle bundle = intent.getExtras();
                // Missing extras give a null package, which maps to theme 1.
                String pkgName = bundle != null ? bundle.getString(ACTION_THEME_CHANGED_EXTRA_PACKAGENAME) : null;
                Log.i("pkgName = " + pkgName);

                // Only THEME_2_PACKAGENAME gives 2; a null, THEME_1 or any other package gives 1.
                int themeIndex = 1;
                if (pkgName == null) {
                    themeIndex = 1;
                } else if (pkgName.equals(THEME_1_PACKAGENAME)) {
                    themeIndex = 1;
                } else if (pkgName.equals(THEME_2_PACKAGENAME)) {
                    themeIndex = 2;
                } else {
                    themeIndex = 1;
                }

                Log.i("THEME_CHANGE themeIndex = " + themeIndex);
                // Stored as "CurThemeIndex" before the broadcast, so a widget reading the
                // preference sees the new value.
                saveCurThemeIndex(context, themeIndex);

                Intent i = new Intent();
                i.setAction(ACTION_UPDATE_WIDGET_THEME);
                i.putExtra(EXTRA_SELECT_THEME, themeIndex);
                context.sendBroadcast(i);
            }
        }
    }

    private boolean getPhoneCallState(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service counts as idle, so the alert is shown at once.
        return (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    private void delayAlert(Context context, Intent intent) {
        // A missing "EventID" snoozes id 0.
        int eventID = intent.getIntExtra("EventID", 0);
        EventManager.setEventSnoozeById(context, eventID, ALERT_DELAY_TIME);
    }

    private void saveCurThemeIndex(Context context, int curThemeIndex) {
        SharedPreferences sharedPref = context.getSharedPreferences("LenovoCalendarPreferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("CurThemeIndex", curThemeIndex);
        // apply writes to disk in the background; the in-memory value changes at once.
        editor.apply();
    }

    /**
     * Notification-only alert: lights are always on, and vibration follows "VibrateState". Any
     * non-null saved "Ringtone", even one of length 0 or 1, is parsed and set as the sound. With
     * no saved value, the default alarm URI is used.
     */
    private void showNotificationInStatusBar(Context context, int eventID) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Intent intent = new Intent(context, EventDetail.class);
            intent.putExtra("EventID", eventID);

            String title = context.getResources().getString(R.string.event_alert_title);
            String text = context.getResources().getString(R.string.event_alert_content);
            Notification notification = new Notification(context, R.drawable.calendar_app_icon,
                    text, System.currentTimeMillis(), title, text, intent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            // Vibrate
            SharedPreferences sharedPref = context.getSharedPreferences("LenovoCalendarPreferences",
                    Context.MODE_MULTI_PROCESS);
            int vibState = sharedPref.getInt("VibrateState", PreferenceDef.PREF_VIBRATE_DEF);
            if (vibState == PreferenceDef.PREF_VIBRATE_ON) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            // Sound
            String ringtone = null;
            Uri ringtoneUri = null;
            Uri defUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (defUri != null) {
                ringtone = defUri.toString();
            }
            ringtone = sharedPref.getString("Ringtone", ringtone);

            if (ringtone != null) {
                ringtoneUri = Uri.parse(ringtone);
            }
            if (ringtoneUri != null) {
                notification.sound = ringtoneUri;
            }

            // Cancel and then notify on the same id that EventAlert uses, so only one calendar
            // notification shows at a time.
            notificationManager.cancel(EventManager.CALENDAR_NOTIFICATION_ID);
            notificationManager.notify(EventManager.CALENDAR_NOTIFICATION_ID, notification);
        }
    }
}
