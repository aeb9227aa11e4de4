/*
 * Robolectric tests of vCalendar export and import, of sending one event from its detail screen,
 * and of CalendarItem and CalendarManager, all run against the stub providers installed before
 * each test. addEvent inserts rows straight through the content resolver, and Event and
 * EventManager read them back. The export and import screens work on a worker thread, so
 * selectAllAndConfirm and TestLooper.idleUntil pump the main looper until the screen finishes or
 * its toasts appear. The import screen lists files from the app's files directory, where exported
 * files also appear and where tests drop hand-written .vcs text.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ListView;

import com.lenovo.app.Calendar.VCalendar.CalendarItem;
import com.lenovo.app.Calendar.VCalendar.CalendarManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VCalendarTest {
    /**
     * Milliseconds in a day, used to give an all-day repeating event its length in whole days.
     */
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
        // Uses the calendar the app resolves for a null account name, so rows land where
        // EventManager later looks.
        v.put("calendar_id", EventManager.getCalendarIDByAccountName(mContext, null));
        v.put("title", title);
        v.put("eventLocation", location);
        v.put("description", detail);
        v.put("dtstart", start);
        v.put("allDay", allDay ? 1 : 0);
        // Stores the JVM default zone, the same one time() builds its values in.
        v.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        if (rrule != null) {
            v.put("rrule", rrule);
            // The 9:30 to 10:45 meeting gives P4500S (75 minutes) and the one-day holiday P1D;
            // integer division drops any remainder.
            v.put("duration", allDay ? "P" + (end - start) / DAY + "D" : "P" + (end - start) / 1000 + "S");
        } else {
            v.put("dtend", end);
        }
        // hasAlarm is 1 only for a positive lead, and EventManager then writes the reminder row
        // with the same minutes.
        v.put("hasAlarm", alarmMinutes > 0 ? 1 : 0);
        Uri uri = mContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
        // The new row's id is the last segment of the returned URI; a segment that is not a number
        // throws here.
        int id = Integer.parseInt(uri.getLastPathSegment());
        EventManager.updateAndroidReminderTable(mContext, id, alarmMinutes > 0, alarmMinutes);
        return id;
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so values compare exactly with times read back
        // from rows or files.
        c.clear();
        // The month argument is 1-based, unlike Calendar's.
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** Ticks every row with the select-all box, presses OK and waits for the worker thread's result. */
    private static void selectAllAndConfirm(Activity activity) {
        activity.findViewById(R.id.CBSelectAll).performClick();
        activity.findViewById(R.id.BtnOK).performClick();
        // Up to 800 passes of 25 ms, about 20 seconds; the screen finishing is the sign of
        // completion used throughout.
        TestLooper.idleUntil(activity::isFinishing, 800);
        // Fails here instead of letting a timeout pass unnoticed.
        assertTrue(activity.isFinishing());
    }

    private ArrayList<Integer> importAll(int expectedFiles) {
        // IDs before the import; the difference afterwards is exactly what the import added,
        // whatever rows already existed.
        ArrayList<Integer> before = EventManager.getAllEventsID(mContext);
        SelectImportActivity importer = Robolectric.buildActivity(SelectImportActivity.class).setup().get();
        // The number of files listed is checked before they are all ticked.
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
        // The description mixes a line feed, a semicolon and a CRLF, which must survive being
        // written to a property line and read back.
        int meeting = addEvent("Team meeting", "Room 3", "Agenda:\nbudget;\r\nplans", time(2026, 3, 20, 9, 30),
                time(2026, 3, 20, 10, 45), false, EventDefine.REPEAT_EVERY_WORKDAY, 15);
        int holiday = addEvent("Labour day", null, null, time(2026, 5, 1, 0, 0), time(2026, 5, 2, 0, 0), true,
                EventDefine.REPEAT_EVERY_YEAR, 0);
        int trip = addEvent("Trip", "Hangzhou", null, time(2026, 6, 10, 0, 0), time(2026, 6, 13, 0, 0), true,
                null, 60);

        // All three rows are exported, and the import screen must then list three files, one per
        // event.
        SelectExportActivity exporter = Robolectric.buildActivity(SelectExportActivity.class).setup().get();
        selectAllAndConfirm(exporter);
        assertEquals(mContext.getString(R.string.str_export_success), ShadowToast.getTextOfLatestToast());

        ArrayList<Integer> added = importAll(3);
        assertEquals(mContext.getString(R.string.str_import_success), ShadowToast.getTextOfLatestToast());
        assertEquals(3, added.size());
        int[] originals = {meeting, holiday, trip};
        // Copies are matched by title, which is unique among the three; an unmatched one leaves
        // copy null and the comparison throws.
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
        // Quoted-printable values: the title's bytes are UTF-8, and the description uses a
        // trailing = as a soft line break and =3D for an equals sign, so it must come back as one
        // line.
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
        // Both files go to the app's files directory, where the import screen finds them.
        try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), "team.vcs"));
                FileOutputStream out2 = new FileOutputStream(new File(mContext.getFilesDir(), "lee.vcs"))) {
            out.write(vcs.getBytes("UTF-8"));
            out2.write(lee.getBytes("UTF-8"));
        }

        ArrayList<Integer> added = importAll(2);
        assertEquals(2, added.size());
        // The two new IDs come in no set order, so they are swapped when the second turns out to
        // be the quoted-printable meeting.
        int id = added.get(0);
        Event cafe = new Event(mContext, added.get(1));
        if (cafe.getTitle().startsWith("\u5468")) {
            cafe = new Event(mContext, id);
            id = added.get(1);
        }
        assertEquals("Caf\u00e9 with Lee", cafe.getTitle());
        // W1 SA with #0 becomes a weekly rule on Saturday with no COUNT.
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=SA", cafe.getRepeatRule());
        Event event = new Event(mContext, id);
        assertEquals("\u5468\u4f1a", event.getTitle());
        assertEquals("Plan for the week = notes", event.getDetail());
        // VALUE=DATE on start and end makes it all-day, from local midnight to the next midnight.
        assertTrue(event.getIsAllDay());
        assertEquals(time(2026, 4, 6, 0, 0), event.getBeginTime());
        assertEquals(time(2026, 4, 7, 0, 0), event.getEndTime());
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=MO", event.getRepeatRule());
        // The 60-minute lead is expected from the DALARM instant, which comes before the start.
        assertEquals(60, event.getAheadTime());
        // the weekly rule puts it on the following Monday, not on the Tuesday
        assertTrue(EventManager.getEventsInTimeDuration(mContext, time(2026, 4, 13, 0, 0), time(2026, 4, 14, 0, 0))
                .contains(id));
        // A one-day window on the Tuesday after must hold no event at all.
        assertTrue(EventManager.getEventsInTimeDuration(mContext, time(2026, 4, 14, 0, 0), time(2026, 4, 15, 0, 0))
                .isEmpty());

        Cursor c = mContext.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null,
                "event_id=?", new String[] {String.valueOf(id)}, null);
        assertTrue(c.moveToFirst());
        // CN becomes the attendee name, the mailto: prefix is dropped from the email, and
        // ROLE=ORGANIZER maps to the organizer relationship.
        assertEquals("Li Lei", c.getString(c.getColumnIndexOrThrow("attendeeName")));
        assertEquals("lilei@example.com", c.getString(c.getColumnIndexOrThrow("attendeeEmail")));
        assertEquals(CalendarContract.Attendees.RELATIONSHIP_ORGANIZER,
                c.getInt(c.getColumnIndexOrThrow("attendeeRelationship")));
        c.close();
    }

    @Test
    public void malformedFileImportsNothing() throws IOException {
        // The text stops before END:VEVENT and END:VCALENDAR; import still finishes, adds nothing
        // and reports failure.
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
        // Pressing OK with nothing ticked must toast and leave the screen open.
        exporter.findViewById(R.id.BtnOK).performClick();
        assertEquals(mContext.getString(R.string.str_pls_select_event_export), ShadowToast.getTextOfLatestToast());
        assertTrue(!exporter.isFinishing());

        // An empty .vcs file gives the import list a row to leave unticked.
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
        // The EventID extra picks the event the detail screen shows.
        Intent intent = new Intent(mContext, EventDetail.class).putExtra("EventID", id);
        EventDetail detail = Robolectric.buildActivity(EventDetail.class, intent).setup().get();

        // Sending writes the event to temp.vcs under /sdcard and starts a chooser around an
        // ACTION_SEND intent carrying that file as its stream.
        detail.findViewById(R.id.BtnSend).performClick();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/temp.vcs")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // A non-empty file shows the event was actually written.
        assertTrue(new File("/sdcard/temp.vcs").length() > 0);
    }

    private void writeFile(String name, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Returns the first event among ids with that title, or null when none matches.
     */
    private Event eventTitled(ArrayList<Integer> ids, String title) {
        for (int id : ids) {
            Event e = new Event(mContext, id);
            if (title.equals(e.getTitle())) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void rulesAndAlarmsImportAsWritten() throws IOException {
        String head = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n";
        String tail = "END:VEVENT\r\nEND:VCALENDAR\r\n";
        // MP1 1+ MO, monthly on the first Monday, becomes BYDAY=1MO; the DALARM sits 15 minutes
        // before the start.
        writeFile("first.vcs", head + "SUMMARY:First Monday\r\nDTSTART:20260406T010000Z\r\n"
                + "DTEND:20260406T020000Z\r\nRRULE:MP1 1+ MO #0\r\nDALARM:20260406T004500Z\r\n" + tail);
        // W2 #10, every two weeks for ten times, becomes INTERVAL=2;COUNT=10.
        writeFile("fortnight.vcs", head + "SUMMARY:Fortnightly\r\nDTSTART:20260407T010000Z\r\n"
                + "DTEND:20260407T020000Z\r\nRRULE:W2 #10\r\n" + tail);
        // A 2.0 file with FREQ=YEARLY and a VALARM 15 minutes before; the two-day all-day event
        // must keep its end on the 12th.
        writeFile("trip.vcs", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Yearly trip\r\n"
                + "DTSTART;VALUE=DATE:20260410\r\nDTEND;VALUE=DATE:20260412\r\nRRULE:FREQ=YEARLY\r\n"
                + "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nACTION:DISPLAY\r\nEND:VALARM\r\n" + tail);
        // MD1 15, monthly on day 15, becomes BYMONTHDAY=15.
        writeFile("rent.vcs", head + "SUMMARY:Rent\r\nDTSTART:20260415T010000Z\r\n"
                + "DTEND:20260415T020000Z\r\nRRULE:MD1 15\r\n" + tail);

        ArrayList<Integer> added = importAll(4);
        assertEquals("FREQ=MONTHLY;WKST=SU;BYDAY=1MO", eventTitled(added, "First Monday").getRepeatRule());
        assertEquals("FREQ=WEEKLY;WKST=SU;INTERVAL=2;COUNT=10", eventTitled(added, "Fortnightly").getRepeatRule());
        assertEquals("FREQ=MONTHLY;WKST=SU;BYMONTHDAY=15", eventTitled(added, "Rent").getRepeatRule());
        Event trip = eventTitled(added, "Yearly trip");
        assertEquals(15, trip.getAheadTime());
        assertEquals(time(2026, 4, 12, 0, 0), trip.getEndTime());
        // a repeating event carries its length as a duration alone; the platform refuses one with dtend too
        Cursor c = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "title=?", new String[] {"Yearly trip"}, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.isNull(c.getColumnIndexOrThrow("dtend")));
        // The 10th to the 12th is two whole days, hence P2D.
        assertEquals("P2D", c.getString(c.getColumnIndexOrThrow("duration")));
        c.close();
    }

    @Test
    public void restoredScreensWithChangedListsStartUnticked() throws IOException {
        addEvent("Dentist", null, null, time(2026, 4, 6, 10, 0), time(2026, 4, 6, 11, 0), false, null, 0);
        // State is saved from a screen listing one event, then a second event is added, so the
        // restored list no longer matches the saved one.
        Bundle state = new Bundle();
        Robolectric.buildActivity(SelectExportActivity.class).setup().saveInstanceState(state);
        addEvent("Gym", null, null, time(2026, 4, 7, 18, 0), time(2026, 4, 7, 19, 0), false, null, 0);
        SelectExportActivity exporter = Robolectric.buildActivity(SelectExportActivity.class).setup(state).get();
        // The mismatched state must tick nothing: OK reports that nothing is chosen.
        exporter.findViewById(R.id.BtnOK).performClick();
        assertEquals(mContext.getString(R.string.str_pls_select_event_export), ShadowToast.getTextOfLatestToast());

        // The same for import: one empty file listed before saving, a second added afterwards.
        writeFile("one.vcs", "");
        state = new Bundle();
        Robolectric.buildActivity(SelectImportActivity.class).setup().saveInstanceState(state);
        writeFile("two.vcs", "");
        SelectImportActivity importer = Robolectric.buildActivity(SelectImportActivity.class).setup(state).get();
        importer.findViewById(R.id.BtnOK).performClick();
        assertEquals(mContext.getString(R.string.str_pls_select_file_to_import), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingWhileWorkingClosesTheDialogAndKeepsTheResult() throws IOException {
        // One event to export and one file to import, so both screens have work for their threads.
        addEvent("Lunch", null, null, time(2026, 4, 6, 12, 0), time(2026, 4, 6, 13, 0), false, null, 0);
        writeFile("lunch.vcs", "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Lunch\r\n"
                + "DTSTART:20260406T040000Z\r\nDTEND:20260406T050000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        ActivityController<?>[] screens = {Robolectric.buildActivity(SelectImportActivity.class).setup(),
                Robolectric.buildActivity(SelectExportActivity.class).setup()};
        for (ActivityController<?> screen : screens) {
            Activity activity = screen.get();
            activity.findViewById(R.id.CBSelectAll).performClick();
            activity.findViewById(R.id.BtnOK).performClick();
            // The latest dialog is taken to be the progress dialog shown after OK.
            android.app.Dialog progress = ShadowDialog.getLatestDialog();
            // a rotation destroys the screen while its thread still works
            screen.pause().stop().destroy();
            // Destroying the screen must close its progress dialog.
            assertFalse(progress.isShowing());
        }
        // Up to 200 passes, about 5 seconds, for both toasts, which must still come though both
        // screens are gone.
        TestLooper.idleUntil(() -> ShadowToast.shownToastCount() >= 2, 200);
        assertTrue(ShadowToast.showedToast(mContext.getString(R.string.str_import_success)));
        assertTrue(ShadowToast.showedToast(mContext.getString(R.string.str_export_success)));
    }

    @Test
    public void calendarItemAndManagerKeepWhatTheyRead() {
        String vcs = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Review\r\n"
                + "DTSTART:20260406T020000Z\r\nDTEND:20260406T030000Z\r\n"
                + "ATTENDEE;CN=Li Lei:mailto:lilei@example.com\r\n"
                + "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        CalendarItem item = new CalendarItem();
        // The first call's result is ignored; reading the same bytes a second time is what gets
        // checked.
        item.setContent(vcs.getBytes());
        // The second read must succeed and replace what was read, so the attendee list stays at
        // one.
        assertTrue(item.setContent(vcs.getBytes()));
        assertEquals(1, item.getAttendees().size());
        // Serialising turns the VALARM trigger of -15 minutes into an absolute DALARM: 02:00Z
        // minus 15 minutes is 01:45Z.
        assertTrue(new String(item.getContent()).contains("DALARM:20260406T014500Z"));
        // The clone keeps the parsed fields.
        CalendarItem copy = (CalendarItem) item.clone();
        assertEquals("Review", copy.getTitle());

        CalendarManager manager = new CalendarManager();
        item.setKey("999");
        // Key 999 names no stored row, so modifyItem reports failure.
        assertFalse(manager.modifyItem(item, mContext.getContentResolver()));

        // a row without the older columns htmlUri and transparency, its length in the standard one-hour form
        long start = time(2026, 4, 6, 9, 0);
        // A daily repeating row, written with a duration instead of dtend.
        int id = addEvent("Stand-up", null, null, start, start + 3600000L, false, EventDefine.REPEAT_EVERY_DAY, 0);
        ContentValues v = new ContentValues();
        // Replaces the seconds form addEvent wrote with PT1H, which getFirstItem must parse as
        // well.
        v.put("duration", "PT1H");
        mContext.getContentResolver().update(CalendarContract.Events.CONTENT_URI, v, "_id=?",
                new String[] {String.valueOf(id)});
        Cursor c = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {"_id",
                "title", "eventLocation", "description", "eventStatus", "allDay", "eventTimezone", "dtstart", "dtend",
                "duration", "rrule", "rdate", "calendar_id", "visible"}, "_id=?", new String[] {String.valueOf(id)},
                null);
        assertTrue(c.moveToFirst());
        CalendarItem read = manager.getFirstItem(c, mContext.getContentResolver());
        c.close();
        // With dtend absent, the end comes from dtstart plus the one-hour duration: start +
        // 3,600,000 ms.
        assertEquals(start + 3600000L, read.getDtEnd());
        assertEquals("FREQ=DAILY;WKST=SU", read.getRRule());
        // calendar_id comes back as a string equal to the calendar the app resolves.
        assertEquals(String.valueOf(EventManager.getCalendarIDByAccountName(mContext, null)), read.getCalendarId());
    }
}
