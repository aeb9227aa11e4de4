/*
 * Checks the two background services through Robolectric's shadows. ContentObserverService watches
 * the calendar provider: once it has started, any insert or update to an event or reminder re-arms
 * an AlarmManager alarm at start minus reminder minutes, carrying EventManager's alert action and
 * the event id. DayWidgetUpdateService, started by the day widget's onEnabled, rebroadcasts the
 * system time tick under the app's own action.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.lenovo.app.Calendar.WidgetProvider.DayCalendarWidget;
import com.lenovo.app.Calendar.WidgetProvider.DayWidgetUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application app;

    @Before
    public void setUp() {
        TestProviders.install();
        app = RuntimeEnvironment.getApplication();
    }

    /** Inserts a timed event with an alarm and a reminder, as another calendar app would. */
    private long insertEventWithReminder(long dtstart, int minutes) {
        ContentValues ev = new ContentValues();
        ev.put("calendar_id", 1);
        ev.put("title", "Dentist");
        ev.put("dtstart", dtstart);
        ev.put("dtend", dtstart + 3600000L);
        ev.put("eventTimezone", TimeZone.getDefault().getID());
        ev.put("hasAlarm", 1);
        Uri uri = app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, ev);
        long id = ContentUris.parseId(uri);
        ContentValues rem = new ContentValues();
        rem.put("event_id", id);
        rem.put("minutes", minutes);
        app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, rem);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private void setReminderMinutes(long eventId, int minutes) {
        ContentValues rem = new ContentValues();
        rem.put("minutes", minutes);
        // Updates every reminder of the event; the idle afterwards lets the observer react.
        app.getContentResolver().update(CalendarContract.Reminders.CONTENT_URI, rem,
                "event_id=?", new String[] { String.valueOf(eventId) });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contentObserverServiceReArmsAlarmWhenAnEventChanges() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The service registers its observers only once it is created and started; without the
        // start command nothing would be armed.
        ServiceController<ContentObserverService> service =
                Robolectric.buildService(ContentObserverService.class).create().startCommand(0, 1);
        // The start is two hours ahead, so reminders of 10, 30 or 60 minutes all fall in the
        // future.
        long dtstart = System.currentTimeMillis() + 2 * 3600000L;

        long id = insertEventWithReminder(dtstart, 10);

        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        // The trigger time is the start minus the reminder minutes; for 10 minutes that is 600000
        // ms earlier.
        assertEquals(dtstart - 10 * 60000L, armed.get(0).triggerAtTime);
        Intent fired = shadowOf(armed.get(0).operation).getSavedIntent();
        assertEquals(EventManager.ACTION_ALARM_ALERT, fired.getAction());
        assertEquals((int) id, fired.getIntExtra(EventManager.EXTRA_EVENT_ID, 0));

        // A change of the reminder alone re-arms too.
        setReminderMinutes(id, 30);
        assertEquals(dtstart - 30 * 60000L, alarms.getScheduledAlarms().get(0).triggerAtTime);

        // Once the service is gone, changes no longer re-arm.
        service.destroy();
        setReminderMinutes(id, 60);
        // After destroy the stored alarm still holds the 30-minute time, which shows the observer
        // was unregistered.
        assertEquals(dtstart - 30 * 60000L, alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    @Test
    public void dayWidgetUpdateServiceRelaysTimeTick() {
        // Enabling the widget must start the update service; the started intent is then used to
        // build that service.
        new DayCalendarWidget().onEnabled(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DayWidgetUpdateService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DayWidgetUpdateService.class, start).create().startCommand(0, 1);

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();

        boolean relayed = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast sent so far is scanned, because the relayed tick is only one of
            // several recorded intents.
            relayed |= "lenovo2.intent.action.TIME_TICK".equals(i.getAction());
        }
        assertTrue(relayed);
    }
}
