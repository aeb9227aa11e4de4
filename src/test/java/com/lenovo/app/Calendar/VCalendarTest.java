package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.ListView;

import com.lenovo.app.Calendar.VCalendar.SelectExportActivity;
import com.lenovo.app.Calendar.VCalendar.SelectImportActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VCalendarTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Context mContext;

    @Before
    public void setUp() {
        TestProviders.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Writes an event the way the edit screen does: a repeating one gets a duration instead of dtend. */
    private int addEvent(String title, String location, String detail, long start, long end, boolean allDay,
            String rrule, int alarmMinutes) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", EventManager.getCalendarIDByAccountName(mContext, null));
        v.put("title", title);
        v.put("eventLocation", location);
        v.put("description", detail);
        v.put("dtstart", start);
        v.put("allDay", allDay ? 1 : 0);
        v.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        if (rrule != null) {
            v.put("rrule", rrule);
            v.put("duration", allDay ? "P" + (end - start) / DAY + "D" : "P" + (end - start) / 1000 + "S");
        } else {
            v.put("dtend", end);
        }
        v.put("hasAlarm", alarmMinutes > 0 ? 1 : 0);
        Uri uri = mContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
        int id = Integer.parseInt(uri.getLastPathSegment());
        EventManager.updateAndroidReminderTable(mContext, id, alarmMinutes > 0, alarmMinutes);
        return id;
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** Ticks every row with the select-all box, presses OK and waits for the worker thread's result. */
    private static void selectAllAndConfirm(Activity activity) {
        activity.findViewById(R.id.CBSelectAll).performClick();
        activity.findViewById(R.id.BtnOK).performClick();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(activity.isFinishing());
    }

    private ArrayList<Integer> importAll(int expectedFiles) {
        ArrayList<Integer> before = EventManager.getAllEventsID(mContext);
        SelectImportActivity importer = Robolectric.buildActivity(SelectImportActivity.class).setup().get();
        assertEquals(expectedFiles, ((ListView) importer.findViewById(R.id.LVFilesList)).getCount());
        selectAllAndConfirm(importer);
        ArrayList<Integer> added = EventManager.getAllEventsID(mContext);
        added.removeAll(before);
        return added;
    }

    private static void assertSameEvent(Event expected, Event actual) {
        assertEquals(expected.getTitle(), actual.getTitle());
        assertEquals(expected.getLocation(), actual.getLocation());
        assertEquals(expected.getDetail(), actual.getDetail());
        assertEquals(expected.getBeginTime(), actual.getBeginTime());
        assertEquals(expected.getEndTime(), actual.getEndTime());
        assertEquals(expected.getIsAllDay(), actual.getIsAllDay());
        assertEquals(expected.getRepeatRule(), actual.getRepeatRule());
        assertEquals(expected.getHasAlarm(), actual.getHasAlarm());
        assertEquals(expected.getAheadTime(), actual.getAheadTime());
    }

    @Test
    public void exportThenImportKeepsTheEvents() {
        int meeting = addEvent("Team meeting", "Room 3", "Agenda:\nbudget; plans", time(2026, 3, 20, 9, 30),
                time(2026, 3, 20, 10, 45), false, EventDefine.REPEAT_EVERY_WORKDAY, 15);
        int holiday = addEvent("Labour day", null, null, time(2026, 5, 1, 0, 0), time(2026, 5, 2, 0, 0), true,
                EventDefine.REPEAT_EVERY_YEAR, 0);
        int trip = addEvent("Trip", "Hangzhou", null, time(2026, 6, 10, 0, 0), time(2026, 6, 13, 0, 0), true,
                null, 60);

        SelectExportActivity exporter = Robolectric.buildActivity(SelectExportActivity.class).setup().get();
        selectAllAndConfirm(exporter);
        assertEquals(mContext.getString(R.string.str_export_success), ShadowToast.getTextOfLatestToast());

        ArrayList<Integer> added = importAll(3);
        assertEquals(mContext.getString(R.string.str_import_success), ShadowToast.getTextOfLatestToast());
        assertEquals(3, added.size());
        int[] originals = {meeting, holiday, trip};
        for (int original : originals) {
            Event expected = new Event(mContext, original);
            Event copy = null;
            for (int id : added) {
                Event e = new Event(mContext, id);
                if (e.getTitle().equals(expected.getTitle())) {
                    copy = e;
                }
            }
            assertSameEvent(expected, copy);
        }
    }

    @Test
    public void handWrittenFileImportsIntoListedEvent() throws IOException {
        String vcs = "BEGIN:VCALENDAR\r\n"
                + "VERSION:1.0\r\n"
                + "BEGIN:VEVENT\r\n"
                + "SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E5=91=A8=E4=BC=9A\r\n"
                + "DESCRIPTION;ENCODING=QUOTED-PRINTABLE:Plan for =\r\n"
                + "the week =3D notes\r\n"
                + "DTSTART;VALUE=DATE:20260406\r\n"
                + "DTEND;VALUE=DATE:20260407\r\n"
                + "RRULE:W1 MO #0\r\n"
                + "DALARM:20260405T230000Z\r\n"
                + "ATTENDEE;ROLE=ORGANIZER;STATUS=ACCEPTED;CN=Li Lei:mailto:lilei@example.com\r\n"
                + "END:VEVENT\r\n"
                + "END:VCALENDAR\r\n";
        // another device's 1.0 file: a bare encoding parameter, and a rule without DALARM
        String lee = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n"
                + "SUMMARY;CHARSET=UTF-8;QUOTED-PRINTABLE:Caf=C3=A9 with Lee\r\n"
                + "DTSTART:20260411T020000Z\r\nDTEND:20260411T030000Z\r\nRRULE:W1 SA #0\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n";
        try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), "team.vcs"));
                FileOutputStream out2 = new FileOutputStream(new File(mContext.getFilesDir(), "lee.vcs"))) {
            out.write(vcs.getBytes("UTF-8"));
            out2.write(lee.getBytes("UTF-8"));
        }

        ArrayList<Integer> added = importAll(2);
        assertEquals(2, added.size());
        int id = added.get(0);
        Event cafe = new Event(mContext, added.get(1));
        if (cafe.getTitle().startsWith("\u5468")) {
            cafe = new Event(mContext, id);
            id = added.get(1);
        }
        assertEquals("Caf\u00e9 with Lee", cafe.getTitle());
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=SA", cafe.getRepeatRule());
        Event event = new Event(mContext, id);
        assertEquals("\u5468\u4f1a", event.getTitle());
        assertEquals("Plan for the week = notes", event.getDetail());
        assertTrue(event.getIsAllDay());
        assertEquals(time(2026, 4, 6, 0, 0), event.getBeginTime());
        assertEquals(time(2026, 4, 7, 0, 0), event.getEndTime());
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=MO", event.getRepeatRule());
        assertEquals(60, event.getAheadTime());
        // the weekly rule puts it on the following Monday, not on the Tuesday
        assertTrue(EventManager.getEventsInTimeDuration(mContext, time(2026, 4, 13, 0, 0), time(2026, 4, 14, 0, 0))
                .contains(id));
        assertTrue(EventManager.getEventsInTimeDuration(mContext, time(2026, 4, 14, 0, 0), time(2026, 4, 15, 0, 0))
                .isEmpty());

        Cursor c = mContext.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null,
                "event_id=?", new String[] {String.valueOf(id)}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Li Lei", c.getString(c.getColumnIndexOrThrow("attendeeName")));
        assertEquals("lilei@example.com", c.getString(c.getColumnIndexOrThrow("attendeeEmail")));
        assertEquals(CalendarContract.Attendees.RELATIONSHIP_ORGANIZER,
                c.getInt(c.getColumnIndexOrThrow("attendeeRelationship")));
        c.close();
    }

    @Test
    public void malformedFileImportsNothing() throws IOException {
        String vcs = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Lost\r\nDTSTART:20260406T100000Z\r\n";
        try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), "broken.vcs"))) {
            out.write(vcs.getBytes("UTF-8"));
        }

        assertTrue(importAll(1).isEmpty());
        assertEquals(mContext.getString(R.string.str_import_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingNothingShowsTheToastAndStays() throws IOException {
        addEvent("Dentist", null, null, time(2026, 4, 6, 10, 0), time(2026, 4, 6, 11, 0), false, null, 0);
        SelectExportActivity exporter = Robolectric.buildActivity(SelectExportActivity.class).setup().get();
        exporter.findViewById(R.id.BtnOK).performClick();
        assertEquals(mContext.getString(R.string.str_pls_select_event_export), ShadowToast.getTextOfLatestToast());
        assertTrue(!exporter.isFinishing());

        new FileOutputStream(new File(mContext.getFilesDir(), "empty.vcs")).close();
        SelectImportActivity importer = Robolectric.buildActivity(SelectImportActivity.class).setup().get();
        importer.findViewById(R.id.BtnOK).performClick();
        assertEquals(mContext.getString(R.string.str_pls_select_file_to_import), ShadowToast.getTextOfLatestToast());
        assertTrue(!importer.isFinishing());
    }

    @Test
    public void sendFromDetailOpensShareChooser() {
        // the device's shared storage, where the event is written for sending
        new File("/sdcard").mkdirs();
        int id = addEvent("Lunch", "Cafe", null, time(2026, 3, 20, 12, 0), time(2026, 3, 20, 13, 0), false, null, 0);
        Intent intent = new Intent(mContext, EventDetail.class).putExtra("EventID", id);
        EventDetail detail = Robolectric.buildActivity(EventDetail.class, intent).setup().get();

        detail.findViewById(R.id.BtnSend).performClick();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/temp.vcs")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File("/sdcard/temp.vcs").length() > 0);
    }
}
