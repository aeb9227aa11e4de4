/*
 * Drives the week, day and agenda activities under Robolectric the way a user would. Events are
 * inserted first, and each activity is built with its date extras. The tests then read rows
 * through the list adapters, press buttons, and check texts and the intents that were started.
 * Months passed to time, to the MONTH extra and to the date picker are zero-based, as in
 * java.util.Calendar. The helpers child and clickChild build and click one row of an expandable
 * list by group and child index. The last test switches the JVM's default time zone and restores
 * it, so dates around a 25-hour day are checked too.
 */
package com.lenovo.app.Calendar;

import static com.lenovo.app.Calendar.ScreensTest.assertFestivalDetail;
import static com.lenovo.app.Calendar.ScreensTest.fling;
import static com.lenovo.app.Calendar.ScreensTest.insertEvent;
import static com.lenovo.app.Calendar.ScreensTest.tap;
import static com.lenovo.app.Calendar.ScreensTest.text;
import static com.lenovo.app.Calendar.ScreensTest.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The week, day and agenda-list screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class WeekDayListScreensTest {
    /**
     * The application context from Robolectric, used for inserting events and for building each
     * activity's intent.
     */
    private Context mContext;

    @Before
    public void setUp() {
        // Runs before each test and ahead of any insert, so every event goes to the providers it
        // sets up.
        TestProviders.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    // ---- week screen ----

    @Test
    public void weekScreenListsDaysFestivalsTermsAndEvents() {
        // Months are zero-based, so this is Wednesday 2024-10-09 at 12:30. With Sunday as group 0,
        // Wednesday is group 3, which is where the event is looked for below.
        int id = insertEvent(mContext, "Team lunch", time(2024, 9, 9, 12, 30));
        // The start time given is a mid-week afternoon, not a Sunday midnight: the screen is
        // expected to show the whole week containing it.
        Intent intent = new Intent(mContext, WeekActivity.class).putExtra("WeekStartTime", time(2024, 9, 9, 15, 0));
        WeekActivity week = Robolectric.buildActivity(WeekActivity.class, intent).setup().get();
        TextView title = week.findViewById(R.id.WeekTitleText);
        ExpandableListView list = week.findViewById(R.id.WeekEventList);
        // Sunday-first weeks: 2024-10-09 lies in the week Sunday 10-06 .. Saturday 10-12, week 41.
        assertEquals("2024 No. 41 week", title.getText().toString());
        // One group per day of the week, with Sunday at index 0.
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        // With a null convertView, getGroupView inflates a fresh row from the adapter, so the test
        // reads what the adapter binds rather than a row on screen.
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertEquals("Sunday", text(group, R.id.TVDayOfWeek));
        assertEquals("2024-10-06", text(group, R.id.TVDate));
        // The expected lunar text comes from the same LunarDate call with the same zero-based
        // month, so this checks which date is passed, not the lunar arithmetic.
        assertEquals(LunarDate.getLunarDateBySolarDate(week, 2024, 9, 6), text(group, R.id.TVLunarDate));

        // Tuesday 10-08 is Cold Dew (solar term 19), Friday 10-11 the Double Ninth festival.
        String[] terms = week.getResources().getStringArray(R.array.solar_term_array);
        // The string array is zero-based while solar terms are numbered from 1, so term 19 sits at
        // index 18. Group 2 is Tuesday, and its first child is the festival row.
        assertEquals(terms[18], text(child(list, 2, 0), R.id.TVFestivalText));
        clickChild(list, 2, 0);
        // The solar-term detail is checked with false and the term number 19; the lunar festival
        // below is checked with true and its string resource instead.
        assertFestivalDetail(shadowOf(week).getNextStartedActivity(), false, 19);
        assertEquals(week.getString(R.string.festival_lunar_9_9), text(child(list, 5, 0), R.id.TVFestivalText));
        clickChild(list, 5, 0);
        assertFestivalDetail(shadowOf(week).getNextStartedActivity(), true, R.string.festival_lunar_9_9);

        // Wednesday holds only the event row and no festival row, so the event is child 0.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(3));
        assertEquals("Team lunch", text(child(list, 3, 0), R.id.ItemTitle));
        clickChild(list, 3, 0);
        // An intent without an EventID extra reads as 0 here and fails the comparison.
        assertEquals(id, shadowOf(week).getNextStartedActivity().getIntExtra("EventID", 0));

        week.findViewById(R.id.BtnAddNewEvent).performClick();
        Intent add = shadowOf(week).getNextStartedActivity();
        assertEquals(EditEventNew.class.getName(), add.getComponent().getClassName());
        // The new event defaults to midnight at the start of the shown week, Sunday 10-06, not to
        // the 10-09 time the screen was opened with.
        assertEquals(time(2024, 9, 6, 0, 0), add.getLongExtra("EventStartTime", 0));

        // Paging moves by whole weeks: week 41 becomes 42, starting Sunday 10-13, and then two
        // steps back land on week 40.
        week.findViewById(R.id.NextWeekBtn).performClick();
        assertEquals("2024 No. 42 week", title.getText().toString());
        assertEquals("2024-10-13", text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.TVDate));
        week.findViewById(R.id.PrevWeekBtn).performClick();
        week.findViewById(R.id.PrevWeekBtn).performClick();
        assertEquals("2024 No. 40 week", title.getText().toString());
    }

    // ---- day screen ----

    @Test
    public void dayScreenShowsTermFestivalEventsAndWeekBar() {
        // Tuesday 2024-10-08 at 09:05, with the month again zero-based.
        int id = insertEvent(mContext, "Dentist", time(2024, 9, 8, 9, 5));
        // The day screen takes the date as three separate extras, and MONTH is zero-based like
        // everywhere else in this test.
        Intent intent = new Intent(mContext, DayDetail.class)
                .putExtra("YEAR", 2024).putExtra("MONTH", 9).putExtra("DAY", 8);
        DayDetail day = Robolectric.buildActivity(DayDetail.class, intent).setup().get();
        TextView date = day.findViewById(R.id.DateText);
        assertEquals("2024-10-08", date.getText().toString());
        // The heading joins the year name, the lunar date for the same zero-based month, and the
        // weekday, separated by single spaces.
        assertEquals("Jiachen year " + LunarDate.getLunarDateBySolarDate(day, 2024, 9, 8) + " Tuesday",
                text(day.getWindow().getDecorView(), R.id.LunarWeekdayText));

        // Week bar: Sunday 6 .. Saturday 12, the selected day marked.
        assertEquals("6", text(day.getWindow().getDecorView(), R.id.TVLine1DayText));
        // Bar cells are numbered 1 to 7 from Sunday. So Line3 is Tuesday the 8th, the selected
        // day, and it alone of these two has a background; Wednesday's Line4 has none.
        assertEquals("Sunday", text(day.getWindow().getDecorView(), R.id.TVLine1WeekText));
        assertTrue(day.findViewById(R.id.TVLine3DayText).getBackground() != null);
        assertTrue(day.findViewById(R.id.TVLine4DayText).getBackground() == null);

        // Solar term line opens its detail.
        assertEquals(View.VISIBLE, day.findViewById(R.id.SolarTermLayout).getVisibility());
        // 2024-10-08 has a solar term and no lunar festival, so only the term line is shown.
        assertEquals(View.GONE, day.findViewById(R.id.LunarFestivalLayout).getVisibility());
        day.findViewById(R.id.TextSolarTerm).performClick();
        assertFestivalDetail(shadowOf(day).getNextStartedActivity(), false, 19);

        ListView events = day.findViewById(R.id.DayEventList);
        // One row: the event inserted above for this day.
        assertEquals(1, events.getAdapter().getCount());
        View row = events.getAdapter().getView(0, null, events);
        assertEquals("Dentist", text(row, R.id.ItemTitle));
        // Clicking row 0 must open that event with its id, as on the week screen.
        events.performItemClick(row, 0, 0);
        assertEquals(id, shadowOf(day).getNextStartedActivity().getIntExtra("EventID", 0));

        // Three days on is the Double Ninth.
        for (int i = 0; i < 3; i++) {
            // Each press moves one day: 8, 9, 10, then 11.
            day.findViewById(R.id.NextDayBtn).performClick();
        }
        assertEquals("2024-10-11", date.getText().toString());
        // On 10-11 the two lines swap, so the term line hides and the lunar festival line shows.
        assertEquals(View.GONE, day.findViewById(R.id.SolarTermLayout).getVisibility());
        assertEquals(View.VISIBLE, day.findViewById(R.id.LunarFestivalLayout).getVisibility());
        // The same ListView is read again, so the day change must refresh its adapter in place;
        // 10-11 has no events.
        assertEquals(0, events.getAdapter().getCount());
        day.findViewById(R.id.TVLunarFestival).performClick();
        assertFestivalDetail(shadowOf(day).getNextStartedActivity(), true, R.string.festival_lunar_9_9);

        // One day back from 10-11 gives Thursday 10-10, whose cell is Line5 in the Sunday-first
        // bar.
        day.findViewById(R.id.PrevDayBtn).performClick();
        assertEquals("2024-10-10", date.getText().toString());
        assertTrue(day.findViewById(R.id.TVLine5DayText).getBackground() != null);

        // Tapping the week bar's second cell picks Monday; a leftward swipe pages it a week on.
        View bar = day.findViewById(R.id.LayoutWeekBarInDay);
        View monday = day.findViewById(R.id.LayoutDayLine2);
        // The tap lands at the centre of the Monday cell: its left edge plus half its width, at
        // half its height, in the coordinates given to tap on the bar.
        tap(bar, monday.getLeft() + monday.getWidth() / 2, monday.getHeight() / 2);
        assertEquals("2024-10-07", date.getText().toString());
        // A negative direction is the leftward swipe. It pages the bar to the week of 10-13 but
        // leaves the selected date on 10-07.
        fling(bar, -1);
        assertEquals("13", text(bar, R.id.TVLine1DayText));
        assertEquals("2024-10-07", date.getText().toString());
    }

    // ---- agenda list ----

    @Test
    public void agendaListsDaysWithEventsAndShowsMore() {
        // Dates here follow the real clock in the default zone, so the agenda's first page covers
        // whatever today is when the test runs.
        Calendar today = Calendar.getInstance();
        int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH), d = today.get(Calendar.DATE);
        // Today at noon is the only event on the first page. The event 40 days ahead and the one
        // 10 days back lie outside it and come in only when more is asked for.
        int todayId = insertEvent(mContext, "Today's call", time(y, m, d, 12, 0));
        insertEvent(mContext, "Later", time(y, m, d + 40, 9, 0));
        insertEvent(mContext, "Earlier", time(y, m, d - 10, 9, 0));
        EventsList activity = Robolectric.buildActivity(EventsList.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.EventsList);

        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        String group = text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.GroupTitle);
        // Today's heading puts the word Today before the date in the yyyy-MM-dd EEEE pattern of
        // the default locale; startsWith leaves room for anything that follows.
        assertTrue(group, group.startsWith("Today " + new SimpleDateFormat("yyyy-MM-dd EEEE").format(today.getTime())));
        assertEquals("Today's call", text(child(list, 0, 0), R.id.ItemTitle));
        clickChild(list, 0, 0);
        assertEquals(todayId, shadowOf(activity).getNextStartedActivity().getIntExtra("EventID", 0));

        // getAdapter on an ExpandableListView gives the flat adapter over head, group, child and
        // tail rows. So position 0 and the last position are the rows holding the HeadTailText
        // buttons.
        ListAdapter rows = list.getAdapter();
        View footer = rows.getView(rows.getCount() - 1, null, list);
        // The tail row loads later days and adds the group of the event 40 days on after today's,
        // hence index 1.
        footer.findViewById(R.id.HeadTailText).performClick();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Later", text(child(list, 1, 0), R.id.ItemTitle));
        // The head row loads earlier days, and the new group goes before the others, so Earlier
        // becomes group 0.
        rows.getView(0, null, list).findViewById(R.id.HeadTailText).performClick();
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Earlier", text(child(list, 0, 0), R.id.ItemTitle));

        activity.findViewById(R.id.BtnAddEvent).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditEventNew.class.getName(), add.getComponent().getClassName());
        // Unlike the week screen, the agenda's add button passes no start time.
        assertFalse(add.hasExtra("EventStartTime"));
    }

    // ---- week, day and agenda across the fall-back change (New York, Sunday 2024-11-03 has 25 hours) ----

    @Test
    public void screensKeepTheirDatesAcrossADaylightSavingChange() {
        // The default zone is saved here and restored in finally, so the switch cannot leak into
        // other tests running in the same JVM.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Monday 2024-11-04, late in the evening. Sunday 11-03 lasts 25 hours, so 24 hours
            // after its midnight is 23:00 on the 3rd. A screen stepping days by 24 hours would run
            // Monday from 23:00 on the 3rd to 23:00 on the 4th, pushing the 23:30 call into
            // Tuesday.
            insertEvent(mContext, "Dinner", time(2024, 10, 4, 22, 30));
            insertEvent(mContext, "Late call", time(2024, 10, 4, 23, 30));

            // Week screen: the week of Sunday 11-03 has Monday's events under Monday, and the next one starts on the 10th.
            Intent intent = new Intent(mContext, WeekActivity.class).putExtra("WeekStartTime", time(2024, 10, 5, 12, 0));
            WeekActivity week = Robolectric.buildActivity(WeekActivity.class, intent).setup().get();
            ExpandableListView list = week.findViewById(R.id.WeekEventList);
            // With 24-hour steps, group 1 would be labelled 2024-11-03 and group 6 2024-11-08, so
            // both ends of the week are checked.
            assertEquals("2024-11-04", text(list.getExpandableListAdapter().getGroupView(1, true, null, list), R.id.TVDate));
            assertEquals("2024-11-09", text(list.getExpandableListAdapter().getGroupView(6, true, null, list), R.id.TVDate));
            // Both events, at 22:30 and 23:30, must sit under Monday.
            assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
            week.findViewById(R.id.NextWeekBtn).performClick();
            // Seven 24-hour steps from Sunday's midnight would end at 23:00 on the 9th, so this
            // checks that the next week starts on the 10th.
            assertEquals("2024-11-10", text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.TVDate));

            // Day screen: the week bar counts 3 .. 9, a tap on its second cell picks Monday, and a swipe pages to the 10th.
            intent = new Intent(mContext, DayDetail.class).putExtra("YEAR", 2024).putExtra("MONTH", 10).putExtra("DAY", 5);
            // Tuesday 11-05, whose bar shows the week of Sunday 11-03.
            DayDetail day = Robolectric.buildActivity(DayDetail.class, intent).setup().get();
            View bar = day.findViewById(R.id.LayoutWeekBarInDay);
            assertEquals("3", text(bar, R.id.TVLine1DayText));
            assertEquals("4", text(bar, R.id.TVLine2DayText));
            assertEquals("9", text(bar, R.id.TVLine7DayText));
            View monday = day.findViewById(R.id.LayoutDayLine2);
            // The same tap on the Monday cell as in the day test, here expected to select the 4th.
            tap(bar, monday.getLeft() + monday.getWidth() / 2, monday.getHeight() / 2);
            assertEquals("2024-11-04", text(day.getWindow().getDecorView(), R.id.DateText));
            fling(bar, -1);
            assertEquals("10", text(bar, R.id.TVLine1DayText));

            // Agenda from 2024-10-20: both events are under their own day's heading.
            EventsList agenda = Robolectric.buildActivity(EventsList.class).setup().get();
            // The go-to menu item opens a date picker, which the next line takes as the newest
            // dialog Robolectric recorded.
            agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menu_goto));
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months are zero-based too, so 9 is October: the agenda is asked to start
            // from 2024-10-20.
            picker.getDatePicker().updateDate(2024, 9, 20);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs whatever the positive button posted, so the list is
            // filled before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            ExpandableListView groups = agenda.findViewById(R.id.EventsList);
            // From 10-20 the first page holds a single day with events, Monday 11-04; mistaken day
            // boundaries would split the two events over two headings.
            assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
            String group = text(groups.getExpandableListAdapter().getGroupView(0, true, null, groups), R.id.GroupTitle);
            assertTrue(group, group.startsWith("2024-11-04 Monday"));
            assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---- helpers ----

    private static View child(ExpandableListView list, int group, int child) {
        // Builds a fresh child view with no convertView and isLastChild false, so texts come from
        // the adapter's binding, not from rows on screen.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        // The packed position becomes a flat list position, which counts every group header and
        // expanded child before it; for a child that is not visible, getFlatListPosition gives -1.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // ExpandableListView.performItemClick maps the flat position back to the child and calls
        // the child-click listener, passing the child's id from the adapter.
        list.performItemClick(child(list, group, child), flat, list.getExpandableListAdapter().getChildId(group, child));
    }
}
