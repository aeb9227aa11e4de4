/*
 * Places the month, event and day widget providers on Robolectric's widget host. The tests read
 * texts from the views the host inflates, tap buttons, and run the update services those taps
 * start. In each test, setUp installs the providers and takes the host shadow, and place enables a
 * provider and creates its widget. Each tap is then followed by runStartedService for the service
 * it started, or by opened for the activity it opened. Expected texts are built from the real
 * clock, so the checks follow whatever date the test runs on.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lenovo.app.Calendar.WidgetProvider.CalendarEventUpdateService;
import com.lenovo.app.Calendar.WidgetProvider.CalendarEventWidget;
import com.lenovo.app.Calendar.WidgetProvider.CalendarWidget;
import com.lenovo.app.Calendar.WidgetProvider.CalendarWidgetService;
import com.lenovo.app.Calendar.WidgetProvider.CalendarWidgetUpdateService;
import com.lenovo.app.Calendar.WidgetProvider.DayCalendarWidget;
import com.lenovo.app.Calendar.WidgetProvider.WidgetUpdateHandlerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The three home-screen widgets on Robolectric's widget host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HostUpdatesByProvider.class)
public class WidgetTest {
    /**
     * Robolectric's host lacks the update by provider that the widgets' update services use; on the
     * platform it updates every placed widget of that provider.
     */
    @Implements(AppWidgetManager.class)
    public static class HostUpdatesByProvider extends ShadowAppWidgetManager {
        /**
         * Looks up the ids of the placed widgets of that provider and hands them to the update
         * that takes an id array, so a provider with no placed widget updates nothing.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    /**
     * Robolectric's shadow of the widget manager, which creates widgets and inflates their views.
     */
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() {
        TestProviders.install();
        app = RuntimeEnvironment.getApplication();
        // The shadow of the application's widget manager, used by every place call in a test.
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Puts a widget on the home screen as the launcher does: the provider is enabled, then updated. */
    private View place(AppWidgetProvider provider, int layout) {
        // The enable goes first. createWidget then gives the provider its first update and returns
        // the new id, and getViewFor returns the view inflated for that id.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        View view = host.getViewFor(host.createWidget(provider.getClass(), layout));
        // Drains the queue of started services, so a later runStartedService sees the service a
        // tap started rather than one started while placing.
        while (shadowOf(app).getNextStartedService() != null) {
            // the tick relay services the providers start are not under test here
        }
        return view;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private void tap(View widget, int id) {
        widget.findViewById(id).performClick();
        // Idling the main looper lets work posted by the click finish before the test looks at the
        // widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the update service a tapped button started, as the system would. */
    private void runStartedService(Class<? extends Service> service) {
        Intent started = shadowOf(app).getNextStartedService();
        // Checks that the next started service is the expected one; if nothing was started,
        // started is null and this line throws.
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Creates the service with the very intent it was started with and delivers one start with
        // flags 0 and start id 1.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    private String opened() {
        // Throws if no activity was started since the last read, because getNextStartedActivity
        // then gives null.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static String today(String pattern, int monthsAhead) {
        Calendar c = Calendar.getInstance();
        // Adding months keeps the day where it can and clamps it otherwise, so January 31 plus one
        // month is the end of February, still the month the widget should show.
        c.add(Calendar.MONTH, monthsAhead);
        // Formats in the default zone and locale.
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    private static long todayAt(int hour) {
        Calendar c = Calendar.getInstance();
        // Today at the given hour on the dot, in the default zone.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void monthWidgetDrawsThisMonthWithTodaysEventAndItsButtonsWork() {
        AlarmTest.insertEvent(app, "Lunch", todayAt(12), 10);
        View widget = place(new CalendarWidget(), R.layout.calendar_widget_layout);

        assertEquals(today("yyyy - MM", 0), text(widget, R.id.TVYearMonth));
        // The first weekday header is Sunday in the short English form.
        assertEquals("Sun", text(widget, R.id.TVDay1));
        // The only event mark is on today's cell.
        String marked = "";
        // The grid is 6 rows of 7 cells, with ids looked up by name such as IVEventR1C1 and
        // TVSolarR1C1. Each visible event icon adds its cell's day number and a semicolon.
        for (int r = 1; r <= 6; r++) {
            for (int c = 1; c <= 7; c++) {
                int icon = app.getResources().getIdentifier("IVEventR" + r + "C" + c, "id", app.getPackageName());
                int solar = app.getResources().getIdentifier("TVSolarR" + r + "C" + c, "id", app.getPackageName());
                if (widget.findViewById(icon).getVisibility() == View.VISIBLE) {
                    marked += text(widget, solar) + ";";
                }
            }
        }
        // On the 5th of a month the string must be exactly "5;": one mark, on today's cell.
        assertEquals(today("d", 0) + ";", marked);

        tap(widget, R.id.IVNext);
        // The month text is checked only after the service that the tap started has run.
        runStartedService(CalendarWidgetUpdateService.class);
        assertEquals(today("yyyy - MM", 1), text(widget, R.id.TVYearMonth));

        tap(widget, R.id.IVHome);
        assertEquals(MonthActivityNew.class.getName(), opened());
        tap(widget, R.id.IVAdd);
        assertEquals(EditEventNew.class.getName(), opened());
    }

    @Test
    public void eventWidgetDrawsTodayAndItsEventsAndItsButtonsWork() {
        AlarmTest.insertEvent(app, "Lunch", todayAt(12), 10);
        View widget = place(new CalendarEventWidget(), R.layout.calendar_event_widget_layout);

        assertEquals(today("yyyy - M", 0), text(widget, R.id.TVYearMonth));
        assertEquals(today("EEEE", 0), text(widget, R.id.TVDayOfWeek));
        // The event line is the start time, two spaces, then the title.
        assertEquals("12:00  Lunch", text(widget, R.id.TVEventText));

        tap(widget, R.id.IVPrevMonth);
        // The event widget's month buttons start WidgetUpdateHandlerService, not the month
        // widget's update service.
        runStartedService(WidgetUpdateHandlerService.class);
        assertEquals(today("yyyy - M", -1), text(widget, R.id.TVYearMonth));

        tap(widget, R.id.IVNewEvent);
        assertEquals(EditEventNew.class.getName(), opened());
        tap(widget, R.id.IVEventsList);
        assertEquals(EventsList.class.getName(), opened());
        tap(widget, R.id.LayoutIDWidgetDay);
        assertEquals(DayDetail.class.getName(), opened());
    }

    @Test
    public void dayWidgetDrawsTodayAndOpensTheMonth() {
        View widget = place(new DayCalendarWidget(), R.layout.day_calendar_widget_layout);

        // The day widget writes its month with no spaces around the dash, unlike the two month
        // widgets.
        assertEquals(today("yyyy-MM", 0), text(widget, R.id.TVYearMonth));
        assertEquals(today("EEEE", 0), text(widget, R.id.TVDayOfWeek));

        tap(widget, R.id.IDLayoutDayWidget);
        assertEquals(MonthActivityNew.class.getName(), opened());
    }

    @Test
    @Config(instrumentedPackages = "com.lenovo.app.Calendar.WidgetProvider")
    public void widgetsUpdatedInANewProcessShowThisMonth() {
        // A config of its own gives this test its own sandbox, so the widget classes load anew, as
        // in a process the system restarted. The host enables only the first provider it places,
        // so the two month widgets then get their update with no enable.
        host.createWidget(DayCalendarWidget.class, R.layout.day_calendar_widget_layout);
        // The month and event widgets are read straight after their first update.
        View month = host.getViewFor(host.createWidget(CalendarWidget.class, R.layout.calendar_widget_layout));
        View events = host.getViewFor(host.createWidget(CalendarEventWidget.class,
                R.layout.calendar_event_widget_layout));

        assertEquals(today("yyyy - MM", 0), text(month, R.id.TVYearMonth));
        assertEquals(today("yyyy - M", 0), text(events, R.id.TVYearMonth));
    }

    @Test
    public void monthWidgetKeepsTheBrowsedMonthOnTheMinuteTick() {
        View widget = place(new CalendarWidget(), R.layout.calendar_widget_layout);
        // The system hands each relayed tick to a new provider object.
        Intent tick = new Intent(CalendarWidgetService.ACTION_LENOVO_TIME_TICK);
        // One tick goes before browsing and one after, each to a new provider object, so the
        // browsed month must be kept somewhere that outlives a provider object.
        new CalendarWidget().onReceive(app, tick);
        tap(widget, R.id.IVNext);
        runStartedService(CalendarWidgetUpdateService.class);

        new CalendarWidget().onReceive(app, tick);
        // After the second tick the widget still shows next month rather than falling back to this
        // one.
        assertEquals(today("yyyy - MM", 1), text(widget, R.id.TVYearMonth));
    }

    @Test
    public void widgetServicesStartedTwiceRelayAnEventChangeOnce() {
        // Each service gets onCreate once and then two starts, with ids 1 and 2, as when the
        // system starts it again.
        Robolectric.buildService(CalendarEventUpdateService.class).create().startCommand(0, 1).startCommand(0, 2);
        Robolectric.buildService(CalendarWidgetService.class).create().startCommand(0, 1).startCommand(0, 2);

        AlarmTest.insertEvent(app, "Lunch", todayAt(12), 10);
        // Idling delivers the insert's change notifications to whatever the services registered.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        // Collects every service started since, in order.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        // Each update service must be started exactly once for the one insert, even though its
        // relay service was started twice.
        assertEquals(1, Collections.frequency(started, WidgetUpdateHandlerService.class.getName()));
        assertEquals(1, Collections.frequency(started, CalendarWidgetUpdateService.class.getName()));
    }
}
