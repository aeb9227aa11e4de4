/*
 * Every test writes its events straight into the events provider with the insert helpers, then
 * builds the screen under test with Robolectric and drives it the way a user would. Dialogs are
 * reached through ShadowAlertDialog and confirmed with chooseAndConfirm or confirm, each of which
 * then idles the main looper. A screen that another screen starts is checked through
 * getNextStartedActivity and, where needed, built from that same intent. Times come from at9 and
 * midnight in EditEventNewTest, so every date is relative to today.
 */
package com.lenovo.app.Calendar;

import static com.lenovo.app.Calendar.EditEventNewTest.at9;
import static com.lenovo.app.Calendar.EditEventNewTest.midnight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.app.Calendar.VCalendar.SelectExportActivity;
import com.lenovo.app.Calendar.VCalendar.SelectImportActivity;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Event detail, context menu, edit/delete choices, multi-delete, search and the import/export chooser. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
    /**
     * One hour in milliseconds, the length of every event the helpers insert.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Context mContext;

    @Before
    public void setUp() {
        TestProviders.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    private int insert(ContentValues values) {
        // Common columns for every row: the calendar found for a null account name, the default
        // time zone and a not-deleted flag. The caller adds the rest, and the new row's id is read
        // from the returned URI.
        values.put("calendar_id", EventManager.getCalendarIDByAccountName(mContext, null));
        values.put("eventTimezone", TimeZone.getDefault().getID());
        values.put("deleted", 0);
        Uri uri = mContext.getContentResolver().insert(EventDefine.AndroidEvents.CONTENT_URI, values);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    /** A one-hour event at 09:00, the given days from today. */
    private int insertSimple(String title, String location, String description, int days) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("eventLocation", location);
        values.put("description", description);
        values.put("dtstart", at9(days));
        // A single event gets dtend, whereas the repeating rows below get a duration and an rrule
        // instead.
        values.put("dtend", at9(days) + HOUR);
        return insert(values);
    }

    /** A daily 09:00-10:00 event from 5 days ago up to lastDate 5 days ahead. */
    private int insertDaily(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("dtstart", at9(-5));
        values.put("duration", "P3600S");
        values.put("rrule", EventDefine.REPEAT_EVERY_DAY);
        // The series stops at lastDate, midnight five days ahead, which keeps it running across
        // today.
        values.put("lastDate", midnight(5));
        return insert(values);
    }

    private ActivityController<EventDetail> detail(int id) {
        return Robolectric.buildActivity(EventDetail.class,
                new Intent(mContext, EventDetail.class).putExtra("EventID", id)).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps an item of the latest single-choice dialog, then its OK button. */
    private static void chooseAndConfirm(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item is selected before OK is pressed, because OK acts on the current selection;
        // idling afterwards runs the work the click queued.
        shadowOf(dialog).clickOnItem(position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // For yes/no dialogs that have no list to choose from.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void detailShowsTheEventFields() {
        ContentValues values = new ContentValues();
        values.put("title", "Standup");
        values.put("eventLocation", "Room 4");
        values.put("description", "Bring notes");
        values.put("dtstart", at9(-5));
        values.put("duration", "P3600S");
        // A weekday-only weekly rule, which the detail screen is expected to show as the third
        // repeat label.
        values.put("rrule", "FREQ=WEEKLY;WKST=SU;BYDAY=MO,TU,WE,TH,FR");
        values.put("hasAlarm", 1);
        int timed = insert(values);
        // Writes a 15-minute reminder row to go with the hasAlarm flag.
        EventManager.updateAndroidReminderTable(mContext, timed, true, 15);
        values = new ContentValues();
        values.put("title", "Holiday");
        values.put("dtstart", midnight(2));
        values.put("dtend", midnight(3));
        values.put("allDay", 1);
        int allDay = insert(values);

        EventDetail shown = detail(timed).get();
        assertEquals("Standup", text(shown, R.id.EventTitle));
        // A timed event shows its start and end, and the end is the start plus the one-hour
        // duration.
        assertEquals(android.text.format.DateFormat.format("MM-dd kk:mm", at9(-5)) + " - "
                + android.text.format.DateFormat.format("MM-dd kk:mm", at9(-5) + HOUR), text(shown, R.id.EventTime));
        assertEquals("Room 4", text(shown, R.id.EventLocation));
        assertEquals(mContext.getString(R.string.str_type_local), text(shown, R.id.EventType));
        String[] repeats = mContext.getResources().getStringArray(R.array.todo_repeat_array);
        assertEquals(repeats[2], text(shown, R.id.EventRepeat));
        assertEquals("15 minutes before", text(shown, R.id.EventAlarm));
        assertEquals("Bring notes", text(shown, R.id.EventDetail));

        shown = detail(allDay).get();
        // An all-day event shows only its date, followed by the all-day label, with no end.
        assertEquals(android.text.format.DateFormat.format("MM-dd", midnight(2))
                + mContext.getString(R.string.str_all_day), text(shown, R.id.EventTime));
        // No rrule shows the first repeat label, and no alarm shows the first alert label.
        assertEquals(repeats[0], text(shown, R.id.EventRepeat));
        assertEquals(mContext.getResources().getStringArray(R.array.todo_alert_time_array)[0],
                text(shown, R.id.EventAlarm));
    }

    @Test
    public void detailOfMissingEventSaysSoAndCloses() {
        // No event was inserted in this test, so id 42 has no row.
        EventDetail shown = detail(42).get();

        assertEquals(mContext.getString(R.string.event_no_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(shown.isFinishing());
    }

    @Test
    public void searchFromMonthListsMatchesWithContextMenu() {
        int lunch = insertSimple("Team lunch", null, null, 1);
        insertSimple("Review", "Lunch hall", null, 1); // the search is case-sensitive
        int walk = insertSimple("Walk", null, "after lunch", 2);
        ActivityController<MonthActivityNew> controller = Robolectric.buildActivity(MonthActivityNew.class).setup();
        MonthActivityNew month = controller.get();

        // Besides opening search, the menu item sets the window to pan for the keyboard; only the
        // adjust bits of the mode are compared.
        assertTrue(month.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search_event)));
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                month.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // the search dialog delivers its query to onNewIntent of the running (singleTop) month screen
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch"));
        Intent results = shadowOf(month).getNextStartedActivity();
        assertEquals(SearchResult.class.getName(), results.getComponent().getClassName());
        assertEquals("lunch", results.getStringExtra("SearchString"));

        SearchResult result = Robolectric.buildActivity(SearchResult.class, results).setup().get();
        ListView list = result.findViewById(R.id.SearchResultList);
        // "lunch" matches the title of one event and the description of another, but not "Lunch"
        // in a location, so two rows are listed.
        assertEquals(2, list.getAdapter().getCount());
        // Creates the list's row views so getChildAt can return them.
        shadowOf(list).populateItems();
        // Row 1 is the day-2 event, so the results are listed in start order.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent opened = shadowOf(result).getNextStartedActivity();
        assertEquals(EventDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals(walk, opened.getIntExtra("EventID", 0));

        // long-press: Edit, Delete, Send (the SMS entry is removed)
        list.getChildAt(0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, menu.getListView().getCount());
        // Item 0 is Edit, which opens the editor for that row's event.
        shadowOf(menu).clickOnItem(0);
        Intent edit = shadowOf(result).getNextStartedActivity();
        assertEquals(EditEventNew.class.getName(), edit.getComponent().getClassName());
        assertEquals(lunch, edit.getIntExtra("EventID", 0));

        list.getChildAt(0).performLongClick();
        // Item 1 is Delete; once confirmed, the event is gone and the list drops to one row
        // without being reopened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm();
        assertFalse(EventManager.isEventExistedById(mContext, lunch));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void searchWithoutMatchFromListSaysNothingFound() {
        insertSimple("Team lunch", null, null, 1);
        Robolectric.buildActivity(EventsList.class).setup().newIntent(
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dinner"));

        assertEquals(mContext.getString(R.string.str_search_result_nothing), ShadowToast.getTextOfLatestToast());
        // With no match, the toast is the only outcome and no result screen is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void editOfRunningSeriesAsksWhichPart() {
        int id = insertDaily("Standup");
        EventDetail shown = detail(id).get();

        shown.findViewById(R.id.BtnEdit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choice 1 of the edit dialog is expected to open the editor on the coming occurrences
        // only.
        assertEquals(mContext.getResources().getStringArray(R.array.select_edit_item_array)[1],
                dialog.getListView().getAdapter().getItem(1).toString());
        chooseAndConfirm(1);

        Intent edit = shadowOf(shown).getNextStartedActivity();
        assertEquals(EditEventNew.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("EventID", 0));
        assertEquals(Event.EDIT_TYPE_AFTER_TODAY, edit.getIntExtra(Event.EXTRA_EDIT_TYPE, 0));
    }

    @Test
    public void deleteOfSingleEventAsksAndDeletes() {
        int id = insertSimple("Dentist", null, null, 1);
        EventDetail shown = detail(id).get();

        // A non-repeating event gets a plain yes/no confirmation instead of a choice of parts.
        shown.findViewById(R.id.BtnDelete).performClick();
        confirm();

        assertTrue(EventManager.getAllEventsID(mContext).isEmpty());
        assertTrue(shown.isFinishing());
    }

    @Test
    public void deleteOfRunningSeriesCutsTheChosenPart() {
        int before = insertDaily("Before");
        int after = insertDaily("After");
        int whole = insertDaily("Whole");

        detail(before).get().findViewById(R.id.BtnDelete).performClick();
        // Choice 0 removes the past occurrences, choice 1 the coming ones, and choice 2 the whole
        // series.
        chooseAndConfirm(0);
        detail(after).get().findViewById(R.id.BtnDelete).performClick();
        chooseAndConfirm(1);
        detail(whole).get().findViewById(R.id.BtnDelete).performClick();
        chooseAndConfirm(2);

        Event event = new Event(mContext, before);
        // After the past was cut, the series begins today at 09:00 and keeps its old end.
        assertEquals(at9(0), event.getBeginTime());
        assertEquals(midnight(5), event.getLastDate());
        event = new Event(mContext, after);
        assertEquals(at9(-5), event.getBeginTime());
        assertEquals(midnight(0), event.getLastDate());
        // The whole series is gone; the two cut series remain, in insertion order.
        assertEquals(Arrays.asList(before, after), EventManager.getAllEventsID(mContext));
        // Yesterday now has only the series that kept its past, and today only the one that kept
        // its future.
        assertEquals(Arrays.asList(after), EventManager.getEventsInTimeDuration(mContext, midnight(-1), midnight(0)));
        assertEquals(Arrays.asList(before), EventManager.getEventsInTimeDuration(mContext, midnight(0), midnight(1)));
    }

    @Test
    public void deleteMultiDeletesTheCheckedEvents() {
        int a = insertSimple("A", null, null, 1);
        int b = insertSimple("B", null, null, 2);
        int c = insertSimple("C", null, null, 3);
        MonthActivityNew month = Robolectric.buildActivity(MonthActivityNew.class).setup().get();
        month.onOptionsItemSelected(new RoboMenuItem(R.id.menu_del_multi));
        Intent intent = shadowOf(month).getNextStartedActivity();
        // The multi-delete screen is built from the intent the menu item started.
        DeleteMultiEvent multi = Robolectric.buildActivity(DeleteMultiEvent.class, intent).setup().get();
        ListView list = multi.findViewById(R.id.EventsList);
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());

        multi.findViewById(R.id.BtnOK).performClick();
        // Pressing OK with nothing checked only shows a toast and deletes nothing.
        assertEquals(mContext.getString(R.string.str_pls_select_event), ShadowToast.getTextOfLatestToast());

        CheckBox all = multi.findViewById(R.id.CBSelectAll);
        all.performClick();
        for (int i = 0; i < 3; i++) {
            assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.CBEventCheck)).isChecked());
        }
        list.performItemClick(list.getChildAt(1), 1, 0); // untick B
        // Unticking any row clears the select-all box.
        assertFalse(all.isChecked());

        multi.findViewById(R.id.BtnOK).performClick();
        confirm();
        // The delete finishes asynchronously, so the looper is run until the screen closes before
        // the provider is checked.
        awaitFinishing(multi);
        assertEquals(Arrays.asList(b), EventManager.getAllEventsID(mContext));
        assertFalse(EventManager.isEventExistedById(mContext, a));
        assertFalse(EventManager.isEventExistedById(mContext, c));
    }

    @Test
    public void deleteMultiRecreatedByARotation() {
        insertSimple("A", null, null, 1);
        insertSimple("B", null, null, 2);
        ActivityController<DeleteMultiEvent> controller = Robolectric.buildActivity(DeleteMultiEvent.class).setup();
        // An event added meanwhile: the saved checks no longer match, so every row starts unchecked.
        insertSimple("C", null, null, 3);
        controller.recreate();
        ListView list = controller.get().findViewById(R.id.EventsList);
        shadowOf(list).populateItems();
        // The recreated screen lists all three events, including the one added after it was first
        // built.
        assertEquals(3, list.getCount());
        assertFalse(((CheckBox) list.getChildAt(2).findViewById(R.id.CBEventCheck)).isChecked());

        // Rotated while the delete runs: the new screen closes once it is done.
        controller.get().findViewById(R.id.CBSelectAll).performClick();
        controller.get().findViewById(R.id.BtnOK).performClick();
        confirm();
        controller.recreate();
        awaitFinishing(controller.get());
        assertTrue(EventManager.getAllEventsID(mContext).isEmpty());
    }

    /** Runs the main looper until the activity finishes, as the delete worker's report does; 5 s at most. */
    private static void awaitFinishing(Activity activity) {
        TestLooper.idleUntil(activity::isFinishing, 200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importExportChooserOpensTheChosenScreen() {
        MonthActivityNew month = Robolectric.buildActivity(MonthActivityNew.class).setup().get();
        Menu menu = shadowOf(month).getOptionsMenu();
        // Export is visible in the options menu, so the chooser can be reached from it.
        assertTrue(menu.findItem(R.id.menu_export).isVisible());

        month.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));
        // Chooser item 0 opens export and item 1 opens import; the chooser is opened again before
        // the second choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(SelectExportActivity.class.getName(),
                shadowOf(month).getNextStartedActivity().getComponent().getClassName());
        month.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(SelectImportActivity.class.getName(),
                shadowOf(month).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailOfSeriesWithTimeMarkedOrNoDurationShowsItsAlarm() {
        // One series with a duration and one with none; both should show the 15-minute alarm, but
        // the time range is only checked when a duration exists.
        for (String duration : new String[] {"PT1H", null}) {
            ContentValues values = new ContentValues();
            values.put("title", "Standup");
            values.put("dtstart", at9(-5));
            values.put("duration", duration);
            values.put("rrule", EventDefine.REPEAT_EVERY_DAY);
            values.put("hasAlarm", 1);
            int id = insert(values);
            EventManager.updateAndroidReminderTable(mContext, id, true, 15);

            EventDetail shown = detail(id).get();
            assertEquals("15 minutes before", text(shown, R.id.EventAlarm));
            if (duration != null) {
                assertEquals(android.text.format.DateFormat.format("MM-dd kk:mm", at9(-5)) + " - "
                        + android.text.format.DateFormat.format("MM-dd kk:mm", at9(-5) + HOUR), text(shown, R.id.EventTime));
            }
        }
    }

    /** 09:00 on the first Sunday of the month the given number of months from this one. */
    private static Calendar firstSunday(int months) {
        Calendar c = Calendar.getInstance();
        // Starts from today at 09:00, so the result keeps that time of day.
        c.setTimeInMillis(at9(0));
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Moving to the 1st before adding months lets Calendar.add cross year ends; for example,
        // -1 in January gives the previous December.
        c.add(Calendar.MONTH, months);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            // Steps forward at most six days to reach the first Sunday.
            c.add(Calendar.DATE, 1);
        }
        return c;
    }

    @Test
    public void deleteBeforeTodayOfMonthlySeriesKeepsItsNthWeekday() {
        Calendar next = firstSunday(0);
        // The series' next occurrence is this month's first Sunday if it is still today or later,
        // otherwise next month's.
        if (next.getTimeInMillis() < midnight(0)) {
            next = firstSunday(1);
        }
        // A series on the first Sunday from a past month that starts on a Sunday where the next
        // one's month does not, or the other way round: its Sunday lies in another week of month.
        int back = -1;
        // For example, if the next first Sunday is on the 1st, the loop stops at the nearest
        // earlier month whose first Sunday falls on the 2nd to 7th, such as a month that starts on
        // a Monday.
        while ((firstSunday(back).get(Calendar.DATE) == 1) == (next.get(Calendar.DATE) == 1)) {
            back--;
        }
        ContentValues values = new ContentValues();
        values.put("title", "Club");
        values.put("dtstart", firstSunday(back).getTimeInMillis());
        values.put("duration", "P3600S");
        // A monthly rule on the first Sunday; lastDate 400 days ahead keeps the next occurrence
        // inside the series.
        values.put("rrule", EventDefine.REPEAT_EVERY_MONTHWEEK + "1SU");
        values.put("lastDate", midnight(400));
        int id = insert(values);

        detail(id).get().findViewById(R.id.BtnDelete).performClick();
        chooseAndConfirm(0);

        // Cutting the past must move the start to the next first Sunday itself, not to a date one
        // or more weeks away from it.
        assertEquals(next.getTimeInMillis(), new Event(mContext, id).getBeginTime());
    }
}
