/*
 * Tests the event editor EditEventNew: saving a new event, editing one opened from its detail
 * screen, refusing a blank title or an end before the start, and splitting a daily series at
 * today. Times are built from today's local midnight, so the assertions hold whatever day the
 * tests run. An editor is opened from an intent that carries either "EventStartTime" for a new
 * event or "EventID" plus an edit type for an existing one. save fills in the title and presses
 * Save, and the results are read back through EventManager and Event. The split tests write their
 * series straight through the content resolver rather than through the editor.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditEventNewTest {
    /**
     * 3,600,000 ms; the L suffix makes the constant a long.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Context mContext;

    @Before
    public void setUp() {
        TestProviders.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Midnight of today plus the given days. */
    static long midnight(int days) {
        // Uses the default time zone. Calendar.add rolls over months and years, so on the 31st,
        // days = 1 gives the 1st of the next month.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    static long at9(int days) {
        // Nine elapsed hours after midnight, which is 09:00 on the clock except on a day when
        // daylight saving time changes.
        return midnight(days) + 9 * HOUR;
    }

    private ArrayList<Integer> eventsOfDay(int days) {
        // The query window covers one local day, from that day's midnight to the next.
        return EventManager.getEventsInTimeDuration(mContext, midnight(days), midnight(days + 1));
    }

    private EditEventNew open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // use.
        return Robolectric.buildActivity(EditEventNew.class, intent).setup().get();
    }

    private void save(EditEventNew editor, String title) {
        ((EditText) editor.findViewById(R.id.ETTitle)).setText(title);
        // Only the title is filled in; every other field keeps what the intent or the test set.
        editor.findViewById(R.id.BtnSave).performClick();
    }

    /** A daily event from 5 days ago to 5 days ahead, 09:00-10:00, as the editor writes one. */
    private int insertDailyEvent() {
        ContentValues values = new ContentValues();
        values.put("calendar_id", EventManager.getCalendarIDByAccountName(mContext, null));
        values.put("title", "Standup");
        values.put("dtstart", at9(-5));
        // A repeating row carries a duration instead of dtend; P3600S is one hour, so each
        // occurrence runs 09:00 to 10:00.
        values.put("duration", "P3600S");
        values.put("rrule", EventDefine.REPEAT_EVERY_DAY);
        values.put("lastDate", midnight(5));
        values.put("eventTimezone", TimeZone.getDefault().getID());
        Uri uri = mContext.getContentResolver().insert(EventDefine.AndroidEvents.CONTENT_URI, values);
        // The new row's id is the last path segment of the URI that the insert returns.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private Intent editIntent(int id, int editType) {
        // The edit type decides which occurrences of a series a save affects.
        return new Intent(mContext, EditEventNew.class).putExtra("EventID", id)
                .putExtra(Event.EXTRA_EDIT_TYPE, editType);
    }

    private int otherId(int id) {
        ArrayList<Integer> ids = EventManager.getAllEventsID(mContext);
        // A split must leave exactly two rows, the original and the new one; the method returns
        // whichever one is not id.
        assertEquals(2, ids.size());
        return ids.get(0) == id ? ids.get(1) : ids.get(0);
    }

    @Test
    public void newEventIsSavedAndListedForItsDay() {
        EditEventNew editor = open(new Intent(mContext, EditEventNew.class).putExtra("EventStartTime", at9(1)));
        ((Spinner) editor.findViewById(R.id.SpinnerAlert)).setSelection(1);
        save(editor, "Dentist");

        // A successful save closes the editor.
        assertTrue(editor.isFinishing());
        ArrayList<Integer> ids = eventsOfDay(1);
        assertEquals(1, ids.size());
        Event event = new Event(mContext, ids.get(0));
        assertEquals("Dentist", event.getTitle());
        // The start comes from the EventStartTime extra, and the end defaults to one hour later.
        assertEquals(at9(1), event.getBeginTime());
        assertEquals(at9(1) + HOUR, event.getEndTime());
        assertEquals(EventDefine.AndroidCalendars.LOCAL_CALENDAR_ACCOUNT_NAME, event.getAccountName());
        String[] minutes = mContext.getResources().getStringArray(R.array.todo_alert_time_values);
        assertEquals(1, event.getHasAlarm());
        assertEquals(Integer.parseInt(minutes[1]), event.getAheadTime());
    }

    @Test
    public void editFromEventDetailChangesTheTitle() {
        save(open(new Intent(mContext, EditEventNew.class).putExtra("EventStartTime", at9(1))), "Dentist");
        int id = eventsOfDay(1).get(0);
        ActivityController<EventDetail> detail = Robolectric.buildActivity(EventDetail.class,
                new Intent(mContext, EventDetail.class).putExtra("EventID", id)).setup();
        detail.get().findViewById(R.id.BtnEdit).performClick();

        // Opens the editor with the intent that the detail screen actually started, so the extras
        // that detail sends are covered too.
        EditEventNew editor = open(shadowOf(detail.get()).getNextStartedActivity());
        assertEquals("Dentist", ((EditText) editor.findViewById(R.id.ETTitle)).getText().toString());
        save(editor, "Doctor");
        // Pausing and resuming the detail screen makes it show the saved change before the title
        // is read.
        detail.pause().resume();

        // The edit updated the existing row; no second event was created.
        assertEquals(Arrays.asList(id), EventManager.getAllEventsID(mContext));
        assertEquals("Doctor", ((TextView) detail.get().findViewById(R.id.EventTitle)).getText().toString());
        assertEquals(at9(1), new Event(mContext, id).getBeginTime());
    }

    @Test
    public void emptyTitleIsRefused() {
        EditEventNew editor = open(new Intent(mContext, EditEventNew.class));
        // A title of spaces only counts as empty: a toast is shown, the editor stays open and
        // nothing is stored.
        save(editor, "  ");

        assertEquals(mContext.getString(R.string.todo_theme_error), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(EventManager.getAllEventsID(mContext).isEmpty());
    }

    @Test
    public void endBeforeStartIsRefused() {
        EditEventNew editor = open(new Intent(mContext, EditEventNew.class).putExtra("EventStartTime", at9(1)));
        // The start is tomorrow at 09:00, so moving the end date to today puts the end before the
        // start.
        editor.findViewById(R.id.TVEndDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, as DatePicker expects, so it is passed unchanged.
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date-set callback run before saving.
        ShadowLooper.idleMainLooper();
        save(editor, "Dentist");

        assertEquals(mContext.getString(R.string.input_time_error), ShadowToast.getTextOfLatestToast());
        assertTrue(EventManager.getAllEventsID(mContext).isEmpty());
    }

    @Test
    public void editBeforeTodaySplitsOffThePastOccurrences() {
        int id = insertDailyEvent();
        // Editing only the past occurrences: the original row keeps its title and moves its start
        // to today at 09:00, while a new row takes the new title, starts where the series began
        // and ends at today's midnight.
        save(open(editIntent(id, Event.EDIT_TYPE_BEFORE_TODAY)), "Old standup");

        int newId = otherId(id);
        Event original = new Event(mContext, id);
        assertEquals("Standup", original.getTitle());
        assertEquals(at9(0), original.getBeginTime());
        assertEquals(midnight(5), original.getLastDate());
        Event past = new Event(mContext, newId);
        assertEquals("Old standup", past.getTitle());
        assertEquals(at9(-5), past.getBeginTime());
        assertEquals(at9(-5) + HOUR, past.getEndTime());
        assertEquals(midnight(0), past.getLastDate());
        // Yesterday's occurrence now belongs only to the new row, and today's only to the original
        // one.
        assertEquals(Arrays.asList(newId), eventsOfDay(-1));
        assertEquals(Arrays.asList(id), eventsOfDay(0));
    }

    @Test
    public void editAfterTodaySplitsOffTheComingOccurrences() {
        int id = insertDailyEvent();
        // The mirror case: the original row keeps the past and ends at today's midnight, while the
        // new row takes today onward with the new title and keeps the old lastDate.
        save(open(editIntent(id, Event.EDIT_TYPE_AFTER_TODAY)), "New standup");

        int newId = otherId(id);
        Event original = new Event(mContext, id);
        assertEquals("Standup", original.getTitle());
        assertEquals(at9(-5), original.getBeginTime());
        assertEquals(midnight(0), original.getLastDate());
        Event coming = new Event(mContext, newId);
        assertEquals("New standup", coming.getTitle());
        assertEquals(at9(0), coming.getBeginTime());
        assertEquals(at9(0) + HOUR, coming.getEndTime());
        assertEquals(midnight(5), coming.getLastDate());
        assertEquals(Arrays.asList(id), eventsOfDay(-1));
        assertEquals(Arrays.asList(newId), eventsOfDay(0));
    }
}
