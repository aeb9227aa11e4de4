/*
 * Drives event reminders end to end under Robolectric. Events are written through the installed
 * test providers, EventManager arms an AlarmManager alarm, and the test fires that alarm through
 * ShadowAlarmManager. It then checks the posted notification, the started EventAlert activity or
 * the re-armed alarm. The app and alarms fields from setUp are shared by every helper. Most tests
 * run insertEvent, then updateEventAlarmById, then fire. fire only finds an alarm that was armed
 * first, and the NotifyType preference switches the result from a status bar notification to the
 * alert window.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Event alarms: notify types, the alert window's snooze and exit, calls, boot and time changes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTest.PlatformManagedDialogs.class)
public class AlarmTest {
    /**
     * Robolectric's showDialog prepares a managed dialog before the dialog has created its content,
     * so EventAlert's onPrepareDialog finds no text views. The platform creates it first: run its code.
     */
    @Implements(Activity.class)
    public static class PlatformManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the Activity this shadow belongs to, so the reflector calls below
         * act on that real instance.
         */
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct method on DirectDialogs skips this shadow and runs Activity's own code;
            // calling activity.showDialog here would come straight back into this method.
            return reflector(DirectDialogs.class, activity).showDialog(id, args);
        }

        /**
         * Dismissal is routed the same way, so showing and dismissing both use the framework's
         * managed-dialog records.
         */
        @Implementation
        protected void dismissDialog(int id) {
            reflector(DirectDialogs.class, activity).dismissDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DirectDialogs {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);
    }

    /**
     * One minute in milliseconds. The L suffix keeps products such as 2 * 60 * MINUTE in long
     * arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Every insert, query and delete in these tests goes through the providers installed here,
        // so this has to come before any resolver call.
        TestProviders.install();
        app = RuntimeEnvironment.getApplication();
        // The shadow records every alarm the app schedules, so tests can look alarms up by intent
        // and fire them by hand.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** An event with a reminder in the local calendar, as the editor saves it. */
    static int insertEvent(Context context, String title, long dtstart, int minutes) {
        ContentValues ev = new ContentValues();
        ev.put("calendar_id", 1);
        ev.put("title", title);
        ev.put("description", "Bring the card");
        ev.put("eventLocation", "Main St");
        ev.put("dtstart", dtstart);
        ev.put("dtend", dtstart + 60 * MINUTE);
        ev.put("eventTimezone", TimeZone.getDefault().getID());
        ev.put("hasAlarm", 1);
        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev);
        // The id is narrowed to int because the alarm intents carry EventID as an int extra, and
        // alarmOf compares against that.
        int id = (int) ContentUris.parseId(uri);
        // The reminder is set this many minutes before dtstart. With 10 and dtstart two hours
        // ahead, the alarm is due 110 minutes from now.
        EventManager.updateAndroidReminderTable(context, id, true, minutes);
        return id;
    }

    /** Lets the event's armed alarm go off. */
    private void fire(int id) {
        // alarmOf returns null when the event's alarm was never armed or was cancelled, so a test
        // must arm the alarm before calling this.
        alarms.fireAlarm(alarmOf(id));
        // Idling the main looper runs the alarm's broadcast receiver and anything it posts before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Arms the event's alarm as the app does after saving it, then lets it go off. */
    private void armAndFire(int id) {
        EventManager.updateEventAlarmById(app, id);
        fire(id);
    }

    /**
     * Matches only alarms whose PendingIntent carries ACTION_ALARM_ALERT and this EventID.
     * Returning null is how tests prove that an alarm was cancelled or never re-armed.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(int id) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // getSavedIntent reads the Intent wrapped inside the alarm's PendingIntent.
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (EventManager.ACTION_ALARM_ALERT.equals(i.getAction()) && i.getIntExtra("EventID", 0) == id) {
                return a;
            }
        }
        return null;
    }

    /**
     * Looks only at the notification posted under CALENDAR_NOTIFICATION_ID; null means nothing was
     * posted there.
     */
    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(EventManager.CALENDAR_NOTIFICATION_ID);
    }

    /** Fires the alarm with the alert window chosen and opens the activity the receiver started. */
    private EventAlert openAlert(int id) {
        // NotifyType 2 makes the alarm open the EventAlert window instead of posting a
        // notification. commit writes the value before the alarm fires.
        app.getSharedPreferences(PreferenceDef.PREFERENCE_NAME, 0).edit().putInt("NotifyType", 2).commit();
        fire(id);
        // getNextStartedActivity consumes the queued intent, so a second call would return the
        // next start or null.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EventAlert.class.getName(), started.getComponent().getClassName());
        // Building from the started intent hands EventAlert its extras; setup runs create, start
        // and resume, which shows the dialog.
        return Robolectric.buildActivity(EventAlert.class, started).setup().get();
    }

    private void click(int button) {
        // Always acts on the most recently shown AlertDialog, then idles so the click's posted
        // work completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsStatusBarNotificationByDefault() {
        // dtstart is two hours ahead with a 10 minute reminder, so the reminder time is still in
        // the future when the alarm is armed.
        int id = insertEvent(app, "Dentist", System.currentTimeMillis() + 2 * 60 * MINUTE, 10);
        armAndFire(id);

        Notification n = posted();
        assertNotNull(n);
        assertEquals(app.getString(R.string.event_alert_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EventDetail.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("EventID", 0));
        // With the default notify type, the receiver posts the notification and starts no
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alertWindowShowsEventAndSnoozeRingsAgainIn5Minutes() {
        int id = insertEvent(app, "Dentist", System.currentTimeMillis() + 2 * 60 * MINUTE, 10);
        // The alarm must be armed before openAlert, because fire looks it up among the scheduled
        // alarms.
        EventManager.updateEventAlarmById(app, id);
        EventAlert alert = openAlert(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dentist", ((TextView) dialog.findViewById(R.id.AlertTheme)).getText().toString());
        assertEquals("Main St", ((TextView) dialog.findViewById(R.id.AlertLocation)).getText().toString());

        // The time is read just before the click, so the snooze check can allow one minute of
        // slack.
        long now = java.util.Calendar.getInstance().getTimeInMillis();
        // The positive button snoozes the alert.
        click(AlertDialog.BUTTON_POSITIVE);

        assertTrue(alert.isFinishing());
        // The snoozed event's id stays saved until the snooze ends.
        assertEquals(id, EventManager.getSnoozeId(app));
        long trigger = alarmOf(id).triggerAtTime;
        // Snooze re-arms the same event five minutes after the click. The one minute tolerance
        // covers the time between reading now and the click.
        assertTrue(Math.abs(trigger - (now + 5 * MINUTE)) < MINUTE);
    }

    @Test
    public void alertWindowExitEndsSnoozeAndLeavesNoAlarmForAPastEvent() {
        // The reminder time has passed (the alert came back after a snooze).
        int id = insertEvent(app, "Dentist", System.currentTimeMillis() + 4 * MINUTE, 5);
        // The reminder time is now + 4 - 5 = one minute ago. setEventSnoozeById must leave an
        // alarm armed, or the fire inside openAlert has nothing to fire.
        EventManager.saveSnoozeId(app, id);
        EventManager.setEventSnoozeById(app, id, 0);
        EventAlert alert = openAlert(id);

        // The negative button exits the alert.
        click(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(alert.isFinishing());
        // -1 is the saved snooze id once no snooze is active.
        assertEquals(-1, EventManager.getSnoozeId(app));
        // The reminder time has passed, so exiting arms nothing new and cancels nothing the test
        // can still see.
        assertNull(alarmOf(id));
        assertNull(posted());
    }

    @Test
    public void alarmDuringACallIsPutOffTwoMinutes() {
        int id = insertEvent(app, "Dentist", System.currentTimeMillis() + 2 * 60 * MINUTE, 10);
        // An off-hook call is in progress before the alarm goes off.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        long now = java.util.Calendar.getInstance().getTimeInMillis();
        armAndFire(id);

        assertNull(posted());
        // Instead of posting anything, the receiver re-arms the same alarm about two minutes from
        // now.
        assertTrue(Math.abs(alarmOf(id).triggerAtTime - (now + 2 * MINUTE)) < MINUTE);
    }

    @Test
    public void alarmOfADeletedEventShowsNothing() {
        int id = insertEvent(app, "Dentist", System.currentTimeMillis() + 2 * 60 * MINUTE, 10);
        EventManager.updateEventAlarmById(app, id);
        // The alarm was armed before the delete, so fire still finds it. Only the event row is
        // gone.
        app.getContentResolver().delete(EventManager.getUriByEventId(id), null, null);

        fire(id);

        assertNull(posted());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Drains the started-service queue. Each call therefore reports only services started since
     * the previous call.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void bootAndTimeChangeReArmTheAlarms() throws Exception {
        long dtstart = System.currentTimeMillis() + 2 * 60 * MINUTE;
        int id = insertEvent(app, "Dentist", dtstart, 10);

        // A broadcast sent this way reaches the receivers that the manifest declares.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Draining here keeps the boot starts out of the later time-change check.
        List<String> started = startedServices();
        assertTrue(started.contains(InitAlertsService.class.getName()));
        assertTrue(started.contains(ContentObserverService.class.getName()));

        // The service's worker thread checks for requests every 5 s.
        Robolectric.buildService(InitAlertsService.class).create().startCommand(0, 1);
        // Polls up to 100 times at 100 ms, about 10 s in all, which covers two of the worker's 5 s
        // checks.
        for (int i = 0; i < 100 && alarmOf(id) == null; i++) {
            Thread.sleep(100);
        }
        // The alarm is re-armed exactly at the reminder time, dtstart minus 10 minutes.
        assertEquals(dtstart - 10 * MINUTE, alarmOf(id).triggerAtTime);

        // A time change restarts InitAlertsService, so alarms are re-armed against the new clock.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedServices().contains(InitAlertsService.class.getName()));
    }

    /** Sends a broadcast as the platform does: it reaches the receivers the manifest declares. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every broadcast sent through the application context during the test, including the
     * test's own broadcasts.
     */
    private boolean wasBroadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shutdownKeepsTheFirstAlarmWhichRingsAtPowerOnAndBootsOnExit() {
        // now is read once so every expected time below uses the same base.
        long now = System.currentTimeMillis();
        // The later event is inserted first, so choosing Dentist has to go by reminder time rather
        // than by insertion order.
        insertEvent(app, "Later", now + 5 * 60 * MINUTE, 10);
        int first = insertEvent(app, "Dentist", now + 2 * 60 * MINUTE, 10);
        // A snooze is in progress; the shutdown handling clears it.
        EventManager.saveSnoozeId(app, first);

        broadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));

        SharedPreferences prefs = app.getSharedPreferences(PreferenceDef.PREFERENCE_NAME, 0);
        assertEquals(-1, EventManager.getSnoozeId(app));
        assertEquals(first, prefs.getInt("PowerOffAlarmId", 0));
        // The kept time is Dentist's reminder: now + 120 minutes - 10 minutes = now + 110 minutes.
        assertEquals(now + 2 * 60 * MINUTE - 10 * MINUTE, prefs.getLong("PowerOffAlarmTime", 0));

        // The same intent is reused. The second putExtra replaces packageName, so the two
        // broadcasts differ only in that extra.
        Intent powerOn = new Intent("android.intent.action.POWER_OFF_ALARM_ALERT");
        // A power-on alarm that names another package starts nothing.
        broadcast(powerOn.putExtra("packageName", "other.app"));
        assertNull(shadowOf(app).getNextStartedActivity());
        broadcast(powerOn.putExtra("packageName", app.getPackageName()));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EventAlert.class.getName(), started.getComponent().getClassName());
        assertEquals(first, started.getIntExtra("EventID", 0));
        // IsPowerOffAlarm tells EventAlert that it is showing the kept power-off alarm.
        assertTrue(started.getBooleanExtra("IsPowerOffAlarm", false));

        EventAlert alert = Robolectric.buildActivity(EventAlert.class, started).setup().get();
        // Once the power-off alert is up, sys.boot.reason reads "0".
        assertEquals("0", SystemProperties.get("sys.boot.reason"));
        // Exiting a power-off alert releases the wake lock and sends both normal boot broadcasts.
        click(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(alert.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(wasBroadcast("android.intent.action.normal.boot"));
        assertTrue(wasBroadcast("android.intent.action.normal.boot.done"));
    }

    @Test
    public void launcherThemeChangeIsSavedAndToldToTheWidgets() {
        // The launcher's theme broadcast names the theme's package in the packagename extra.
        broadcast(new Intent("com.jiubang.intent.action.THEME_CHANGED")
                .putExtra("packagename", "com.gau.go.launcherex.theme.avatar60_1"));

        // The index stored for this package is 2.
        assertEquals(2, app.getSharedPreferences(PreferenceDef.PREFERENCE_NAME, 0).getInt("CurThemeIndex", 0));
        // The loop keeps the last matching broadcast. If none matched, told stays null and the
        // final assert throws, which fails the test.
        Intent told = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (EventBroadcastReceiver.ACTION_UPDATE_WIDGET_THEME.equals(i.getAction())) {
                told = i;
            }
        }
        assertEquals(2, told.getIntExtra(EventBroadcastReceiver.EXTRA_SELECT_THEME, 0));
    }

    @Test
    public void deletingAnEventCancelsItsSendBySmsAlarm() {
        int id = insertEvent(app, "Dentist", System.currentTimeMillis() + 2 * 60 * MINUTE, 10);
        // The SMS alarm is set one hour from now, ahead of the event's start.
        EventManager.setSendBySmsAlarm(app, id, System.currentTimeMillis() + 60 * MINUTE);
        assertEquals(EventManager.ACTION_ALARM_SEND_BY_SMS,
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        EventManager.deleteEventById(app, id);

        // After the delete, no alarm of any kind remains scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
