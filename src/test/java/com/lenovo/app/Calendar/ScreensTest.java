package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calendar screens (month, year, week, day, agenda list, festival detail) as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Context mContext;

    @Before
    public void setUp() {
        TestProviders.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    // ---- J02 month navigation ----

    @Test
    public void monthArrowsWrapTheYearAndTodayComesBack() {
        MonthActivityNew month = startMonth(2024, 11);
        TextView title = month.findViewById(R.id.TVYearMonth);
        assertEquals("2024 - 12", title.getText().toString());

        month.findViewById(R.id.IVNextMonth).performClick();
        assertEquals("2025 - 01", title.getText().toString());
        month.findViewById(R.id.IVPrevMonth).performClick();
        month.findViewById(R.id.IVPrevMonth).performClick();
        assertEquals("2024 - 11", title.getText().toString());

        month.findViewById(R.id.IVGoToday).performClick();
        assertEquals(new SimpleDateFormat("yyyy - MM").format(new Date()), title.getText().toString());
    }

    @Test
    public void viewSpinnerStartsTheChosenScreen() {
        MonthActivityNew month = startMonth(2024, 9);
        Spinner spinner = month.findViewById(R.id.IDSelectView);
        assertEquals("Month", spinner.getSelectedItem().toString());

        spinner.setSelection(2); // Week
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(month).getNextStartedActivity();
        assertEquals(WeekActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0L, next.getLongExtra("WeekStartTime", -1));
        assertTrue(month.isFinishing());
    }

    // ---- J03 month: pick a day ----

    @Test
    public void tappedDayListsItsEventsWhichOpen() {
        int id = insertEvent("Dentist", time(2024, 9, 15, 10, 0));
        MonthActivityNew month = startMonth(2024, 9);
        ListView list = month.findViewById(R.id.DayEventListInMonth);

        tapMonthCell(month, 2, 2); // Tuesday 2024-10-15 (October 2024 starts on a Tuesday)
        assertEquals(2, list.getAdapter().getCount());
        View header = row(list, 0);
        assertTrue(text(header, R.id.TVEventTime).startsWith("10-15"));
        assertTrue(text(header, R.id.TVEventTitle).startsWith("Jiachen year "));
        View event = row(list, 1);
        assertEquals("10:00 ", text(event, R.id.TVEventTime));
        assertEquals("Dentist", text(event, R.id.TVEventTitle));

        list.performItemClick(event, 1, 0);
        Intent detail = shadowOf(month).getNextStartedActivity();
        assertEquals(EventDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getIntExtra("EventID", 0));

        list.performItemClick(header, 0, 0);
        Intent day = shadowOf(month).getNextStartedActivity();
        assertEquals(DayDetail.class.getName(), day.getComponent().getClassName());
        assertEquals(2024, day.getIntExtra("YEAR", 0));
        assertEquals(9, day.getIntExtra("MONTH", 0));
        assertEquals(15, day.getIntExtra("DAY", 0));
        assertTrue(month.isFinishing());
    }

    @Test
    public void headerOfAnEmptyDayStartsANewEventThatDay() {
        MonthActivityNew month = startMonth(2024, 9);
        ListView list = month.findViewById(R.id.DayEventListInMonth);
        tapMonthCell(month, 2, 3); // Wednesday 2024-10-16: no event, festival or solar term
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(row(list, 0), 0, 0);
        Intent add = shadowOf(month).getNextStartedActivity();
        assertEquals(EditEventNew.class.getName(), add.getComponent().getClassName());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(add.getLongExtra("EventStartTime", 0));
        assertEquals("2024-10-16", new SimpleDateFormat("yyyy-MM-dd").format(start.getTime()));
        assertFalse(month.isFinishing());
    }

    // ---- J07 year screen ----

    @Test
    public void yearScreenStepsYearsAndOpensTheTappedMonth() {
        Intent intent = new Intent(mContext, YearActivity.class).putExtra("YEAR", 2024);
        YearActivity year = Robolectric.buildActivity(YearActivity.class, intent).setup().get();
        TextView title1 = year.findViewById(R.id.TitleText1);
        TextView title2 = year.findViewById(R.id.TitleText2);
        assertEquals("2024 year", title1.getText().toString());
        assertEquals("Jiachen year [Dragon]", title2.getText().toString());

        year.findViewById(R.id.NextBtn).performClick();
        assertEquals("2025 year", title1.getText().toString());
        assertEquals("Yisi year [Snake]", title2.getText().toString());
        year.findViewById(R.id.PrevBtn).performClick();
        year.findViewById(R.id.PrevBtn).performClick();
        assertEquals("2023 year", title1.getText().toString());

        Intent next = tapMiniMonth(year, R.id.IDMonth8);
        assertEquals(2023, next.getIntExtra("YEAR", 0));
        assertEquals(7, next.getIntExtra("MONTH", -1));
        assertTrue(year.isFinishing());
    }

    @Test
    public void landscapeYearGridMapsTapsToItsMonth() {
        RuntimeEnvironment.setQualifiers("+land");
        Intent intent = new Intent(mContext, YearActivity.class).putExtra("YEAR", 2024);
        YearActivity year = Robolectric.buildActivity(YearActivity.class, intent).setup().get();
        // 2 rows of 6: August is the second row, second column.
        assertEquals(7, tapMiniMonth(year, R.id.IDMonth8).getIntExtra("MONTH", -1));
    }

    // ---- J08 week screen ----

    @Test
    public void weekScreenListsDaysFestivalsTermsAndEvents() {
        int id = insertEvent("Team lunch", time(2024, 9, 9, 12, 30));
        Intent intent = new Intent(mContext, WeekActivity.class).putExtra("WeekStartTime", time(2024, 9, 9, 15, 0));
        WeekActivity week = Robolectric.buildActivity(WeekActivity.class, intent).setup().get();
        TextView title = week.findViewById(R.id.WeekTitleText);
        ExpandableListView list = week.findViewById(R.id.WeekEventList);
        // Sunday-first weeks: 2024-10-09 lies in the week Sunday 10-06 .. Saturday 10-12, week 41.
        assertEquals("2024 No. 41 week", title.getText().toString());
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertEquals("Sunday", text(group, R.id.TVDayOfWeek));
        assertEquals("2024-10-06", text(group, R.id.TVDate));
        assertEquals(LunarDate.getLunarDateBySolarDate(week, 2024, 9, 6), text(group, R.id.TVLunarDate));

        // Tuesday 10-08 is Cold Dew (solar term 19), Friday 10-11 the Double Ninth festival.
        String[] terms = week.getResources().getStringArray(R.array.solar_term_array);
        assertEquals(terms[18], text(child(list, 2, 0), R.id.TVFestivalText));
        clickChild(list, 2, 0);
        assertFestivalDetail(shadowOf(week).getNextStartedActivity(), false, 19);
        assertEquals(week.getString(R.string.festival_lunar_9_9), text(child(list, 5, 0), R.id.TVFestivalText));
        clickChild(list, 5, 0);
        assertFestivalDetail(shadowOf(week).getNextStartedActivity(), true, R.string.festival_lunar_9_9);

        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(3));
        assertEquals("Team lunch", text(child(list, 3, 0), R.id.ItemTitle));
        clickChild(list, 3, 0);
        assertEquals(id, shadowOf(week).getNextStartedActivity().getIntExtra("EventID", 0));

        week.findViewById(R.id.BtnAddNewEvent).performClick();
        Intent add = shadowOf(week).getNextStartedActivity();
        assertEquals(EditEventNew.class.getName(), add.getComponent().getClassName());
        assertEquals(time(2024, 9, 6, 0, 0), add.getLongExtra("EventStartTime", 0));

        week.findViewById(R.id.NextWeekBtn).performClick();
        assertEquals("2024 No. 42 week", title.getText().toString());
        assertEquals("2024-10-13", text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.TVDate));
        week.findViewById(R.id.PrevWeekBtn).performClick();
        week.findViewById(R.id.PrevWeekBtn).performClick();
        assertEquals("2024 No. 40 week", title.getText().toString());
    }

    // ---- J09 day screen ----

    @Test
    public void dayScreenShowsTermFestivalEventsAndWeekBar() {
        int id = insertEvent("Dentist", time(2024, 9, 8, 9, 5));
        Intent intent = new Intent(mContext, DayDetail.class)
                .putExtra("YEAR", 2024).putExtra("MONTH", 9).putExtra("DAY", 8);
        DayDetail day = Robolectric.buildActivity(DayDetail.class, intent).setup().get();
        TextView date = day.findViewById(R.id.DateText);
        assertEquals("2024-10-08", date.getText().toString());
        assertEquals("Jiachen year " + LunarDate.getLunarDateBySolarDate(day, 2024, 9, 8) + " Tuesday",
                text(day.getWindow().getDecorView(), R.id.LunarWeekdayText));

        // Week bar: Sunday 6 .. Saturday 12, the selected day marked.
        assertEquals("6", text(day.getWindow().getDecorView(), R.id.TVLine1DayText));
        assertEquals("Sunday", text(day.getWindow().getDecorView(), R.id.TVLine1WeekText));
        assertTrue(day.findViewById(R.id.TVLine3DayText).getBackground() != null);
        assertTrue(day.findViewById(R.id.TVLine4DayText).getBackground() == null);

        // Solar term line opens its detail.
        assertEquals(View.VISIBLE, day.findViewById(R.id.SolarTermLayout).getVisibility());
        assertEquals(View.GONE, day.findViewById(R.id.LunarFestivalLayout).getVisibility());
        day.findViewById(R.id.TextSolarTerm).performClick();
        assertFestivalDetail(shadowOf(day).getNextStartedActivity(), false, 19);

        ListView events = day.findViewById(R.id.DayEventList);
        assertEquals(1, events.getAdapter().getCount());
        View row = events.getAdapter().getView(0, null, events);
        assertEquals("Dentist", text(row, R.id.ItemTitle));
        events.performItemClick(row, 0, 0);
        assertEquals(id, shadowOf(day).getNextStartedActivity().getIntExtra("EventID", 0));

        // Three days on is the Double Ninth.
        for (int i = 0; i < 3; i++) {
            day.findViewById(R.id.NextDayBtn).performClick();
        }
        assertEquals("2024-10-11", date.getText().toString());
        assertEquals(View.GONE, day.findViewById(R.id.SolarTermLayout).getVisibility());
        assertEquals(View.VISIBLE, day.findViewById(R.id.LunarFestivalLayout).getVisibility());
        assertEquals(0, events.getAdapter().getCount());
        day.findViewById(R.id.TVLunarFestival).performClick();
        assertFestivalDetail(shadowOf(day).getNextStartedActivity(), true, R.string.festival_lunar_9_9);

        day.findViewById(R.id.PrevDayBtn).performClick();
        assertEquals("2024-10-10", date.getText().toString());
        assertTrue(day.findViewById(R.id.TVLine5DayText).getBackground() != null);

        // Tapping the week bar's second cell picks Monday; a leftward swipe pages it a week on.
        View bar = day.findViewById(R.id.LayoutWeekBarInDay);
        View monday = day.findViewById(R.id.LayoutDayLine2);
        tap(bar, monday.getLeft() + monday.getWidth() / 2, monday.getHeight() / 2);
        assertEquals("2024-10-07", date.getText().toString());
        fling(bar, -1);
        assertEquals("13", text(bar, R.id.TVLine1DayText));
        assertEquals("2024-10-07", date.getText().toString());
    }

    // ---- J10 agenda list ----

    @Test
    public void agendaListsDaysWithEventsAndShowsMore() {
        Calendar today = Calendar.getInstance();
        int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH), d = today.get(Calendar.DATE);
        int todayId = insertEvent("Today's call", time(y, m, d, 12, 0));
        insertEvent("Later", time(y, m, d + 40, 9, 0));
        insertEvent("Earlier", time(y, m, d - 10, 9, 0));
        EventsList activity = Robolectric.buildActivity(EventsList.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.EventsList);

        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        String group = text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.GroupTitle);
        assertTrue(group, group.startsWith("Today " + new SimpleDateFormat("yyyy-MM-dd EEEE").format(today.getTime())));
        assertEquals("Today's call", text(child(list, 0, 0), R.id.ItemTitle));
        clickChild(list, 0, 0);
        assertEquals(todayId, shadowOf(activity).getNextStartedActivity().getIntExtra("EventID", 0));

        ListAdapter rows = list.getAdapter();
        View footer = rows.getView(rows.getCount() - 1, null, list);
        footer.findViewById(R.id.HeadTailText).performClick();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Later", text(child(list, 1, 0), R.id.ItemTitle));
        rows.getView(0, null, list).findViewById(R.id.HeadTailText).performClick();
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Earlier", text(child(list, 0, 0), R.id.ItemTitle));

        activity.findViewById(R.id.BtnAddEvent).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditEventNew.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("EventStartTime"));
    }

    // ---- J23 festival detail ----

    @Test
    public void festivalDetailFlingsWithinItsTable() {
        Intent intent = new Intent(mContext, FestivalDetail.class)
                .putExtra("IsFestivalOrNot", true).putExtra("FestivalID", R.string.festival_solar_12_25);
        FestivalDetail festival = Robolectric.buildActivity(FestivalDetail.class, intent).setup().get();
        assertEquals(festival.getString(R.string.festival_solar_12_25), text(festival.getWindow().getDecorView(), R.id.FesitivalName));
        assertEquals(festival.getString(R.string.festival_solar_12_25_detail), text(festival.getWindow().getDecorView(), R.id.FesitivalDetail));
        fling(festival.getWindow().getDecorView(), -1); // leftward: next entry, wrapping to the table's first
        assertEquals(festival.getString(R.string.festival_solar_1_1), text(festival.getWindow().getDecorView(), R.id.FesitivalName));
        fling(festival.getWindow().getDecorView(), 1);
        fling(festival.getWindow().getDecorView(), 1);
        assertEquals(festival.getString(R.string.festival_solar_10_1), text(festival.getWindow().getDecorView(), R.id.FesitivalName));

        intent = new Intent(mContext, FestivalDetail.class).putExtra("IsFestivalOrNot", false).putExtra("FestivalID", 1);
        FestivalDetail term = Robolectric.buildActivity(FestivalDetail.class, intent).setup().get();
        String[] terms = term.getResources().getStringArray(R.array.solar_term_array);
        String[] details = term.getResources().getStringArray(R.array.solar_term_detail_array);
        assertEquals(terms[0], text(term.getWindow().getDecorView(), R.id.FesitivalName));
        fling(term.getWindow().getDecorView(), 1); // rightward: previous term, wrapping to the 24th
        assertEquals(terms[23], text(term.getWindow().getDecorView(), R.id.FesitivalName));
        assertEquals(details[23], text(term.getWindow().getDecorView(), R.id.FesitivalDetail));
    }

    // ---- helpers ----

    private MonthActivityNew startMonth(int year, int month) {
        Intent intent = new Intent(mContext, MonthActivityNew.class).putExtra("YEAR", year).putExtra("MONTH", month);
        return Robolectric.buildActivity(MonthActivityNew.class, intent).setup().get();
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** A one-hour event in the local calendar, as the provider holds it. */
    private int insertEvent(String title, long dtstart) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", 1);
        v.put("title", title);
        v.put("dtstart", dtstart);
        v.put("dtend", dtstart + 3600000L);
        v.put("allDay", 0);
        v.put("eventTimezone", TimeZone.getDefault().getID());
        v.put("hasAlarm", 0);
        v.put("deleted", 0);
        Uri uri = mContext.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), v);
        return (int) ContentUris.parseId(uri);
    }

    /** Taps the centre of a grid cell of the shown MonthView, laid out as MonthView draws it (drawing sets its metrics). */
    private static void tapMonthCell(MonthActivityNew month, int row, int col) {
        View grid = ((ViewSwitcher) month.findViewById(R.id.VSMonth)).getCurrentView();
        int w = grid.getWidth();
        int h = grid.getHeight();
        int cellW = (w - 6 - 2 * (w / 35)) / 7;
        int cellH = (h - 5 - h / 40) / 6;
        grid.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))); // as the screen shows it first
        tap(grid, w / 35 + (cellW + 1) * col + cellW / 2, (cellH + 1) * row + 1 + cellH / 2);
    }

    /** Taps the centre of a mini month on the year grid; returns the month screen's intent. */
    private static Intent tapMiniMonth(YearActivity year, int monthId) {
        View mini = year.findViewById(monthId);
        View layoutYear = year.findViewById(R.id.LayoutYear);
        View rowView = (View) mini.getParent();
        tap(layoutYear, rowView.getLeft() + mini.getLeft() + mini.getWidth() / 2,
                rowView.getTop() + mini.getTop() + mini.getHeight() / 2);
        Intent next = shadowOf(year).getNextStartedActivity();
        assertEquals(MonthActivityNew.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        e = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A quick horizontal swipe across the view; direction -1 is leftward. */
    private static void fling(View view, int direction) {
        long t = SystemClock.uptimeMillis();
        float x0 = direction < 0 ? 300 : 20;
        float step = direction * 70;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x0 + step, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x0 + 2 * step, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x0 + 3 * step, 200, 0));
    }

    private static void assertFestivalDetail(Intent intent, boolean isFestival, int id) {
        assertEquals(FestivalDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(isFestival, intent.getBooleanExtra("IsFestivalOrNot", !isFestival));
        assertEquals(id, intent.getIntExtra("FestivalID", 0));
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static View child(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(child(list, group, child), flat, list.getExpandableListAdapter().getChildId(group, child));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
