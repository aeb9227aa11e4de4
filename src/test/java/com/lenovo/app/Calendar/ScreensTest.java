/*
 * Drives the month, year and festival-detail screens through Robolectric, with clicks, grid taps
 * and flings as a user would make them. Each test starts its activity with YEAR and MONTH extras
 * (months 0-based), then reads the title views or the started intents recorded by the shadow
 * activity. Grid taps compute cell centres from the same margins MonthView uses, so the view has
 * to be drawn once before it is tapped. The static helpers (time, insertEvent, tap, fling, text,
 * assertFestivalDetail) are package-visible so other tests can share them.
 */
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;

/** The month, year and festival-detail screens as a user runs them (week, day and agenda list: WeekDayListScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Context mContext;

    @Before
    public void setUp() {
        TestProviders.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    // ---- month navigation ----

    @Test
    public void monthArrowsWrapTheYearAndTodayComesBack() {
        // Month 11 is December, so one step forward must roll the title over into January of the
        // next year.
        MonthActivityNew month = startMonth(2024, 11);
        TextView title = month.findViewById(R.id.TVYearMonth);
        assertEquals("2024 - 12", title.getText().toString());

        month.findViewById(R.id.IVNextMonth).performClick();
        assertEquals("2025 - 01", title.getText().toString());
        month.findViewById(R.id.IVPrevMonth).performClick();
        month.findViewById(R.id.IVPrevMonth).performClick();
        assertEquals("2024 - 11", title.getText().toString());

        month.findViewById(R.id.IVGoToday).performClick();
        // The expected title comes from the host clock, so this line checks the jump back to the
        // current month rather than any fixed date.
        assertEquals(new SimpleDateFormat("yyyy - MM").format(new Date()), title.getText().toString());
    }

    @Test
    public void viewSpinnerStartsTheChosenScreen() {
        MonthActivityNew month = startMonth(2024, 9);
        Spinner spinner = month.findViewById(R.id.IDSelectView);
        assertEquals("Month", spinner.getSelectedItem().toString());

        // Spinner entry 2 is Week; the selection listener runs only after the main looper is
        // idled.
        spinner.setSelection(2); // Week
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(month).getNextStartedActivity();
        assertEquals(WeekActivity.class.getName(), next.getComponent().getClassName());
        // WeekStartTime is passed as 0, and the month screen finishes itself once the week screen
        // is started.
        assertEquals(0L, next.getLongExtra("WeekStartTime", -1));
        assertTrue(month.isFinishing());
    }

    // ---- month: pick a day ----

    @Test
    public void tappedDayListsItsEventsWhichOpen() {
        // Month 9 is October, so the event starts at 10:00 on 2024-10-15.
        int id = insertEvent(mContext, "Dentist", time(2024, 9, 15, 10, 0));
        MonthActivityNew month = startMonth(2024, 9);
        ListView list = month.findViewById(R.id.DayEventListInMonth);

        tapMonthCell(month, 2, 2); // Tuesday 2024-10-15 (October 2024 starts on a Tuesday)
        // The day's list holds a header row first, then one row per event: here two rows.
        assertEquals(2, list.getAdapter().getCount());
        View header = row(list, 0);
        assertTrue(text(header, R.id.TVEventTime).startsWith("10-15"));
        // The header shows the date and then the lunar year name, whose leading text is checked.
        assertTrue(text(header, R.id.TVEventTitle).startsWith("Jiachen year "));
        View event = row(list, 1);
        assertEquals("10:00 ", text(event, R.id.TVEventTime));
        assertEquals("Dentist", text(event, R.id.TVEventTitle));

        list.performItemClick(event, 1, 0);
        Intent detail = shadowOf(month).getNextStartedActivity();
        assertEquals(EventDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getIntExtra("EventID", 0));

        // Clicking the header of a day that has events opens DayDetail for that date and finishes
        // the month screen.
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
        // With no event, festival or solar term, only the header row is left.
        assertEquals(1, list.getAdapter().getCount());

        // The header of an empty day starts EditEventNew instead, and the month screen stays open
        // underneath it.
        list.performItemClick(row(list, 0), 0, 0);
        Intent add = shadowOf(month).getNextStartedActivity();
        assertEquals(EditEventNew.class.getName(), add.getComponent().getClassName());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(add.getLongExtra("EventStartTime", 0));
        assertEquals("2024-10-16", new SimpleDateFormat("yyyy-MM-dd").format(start.getTime()));
        assertFalse(month.isFinishing());
    }

    // ---- year screen ----

    @Test
    public void yearScreenStepsYearsAndOpensTheTappedMonth() {
        // Opens the year screen on 2024; the second title shows the year's sexagenary name and its
        // animal.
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
        // IDMonth8 is August, which arrives as 0-based month 7.
        assertEquals(7, next.getIntExtra("MONTH", -1));
        assertTrue(year.isFinishing());
    }

    @Test
    public void landscapeYearGridMapsTapsToItsMonth() {
        // The landscape qualifier switches to the 2-by-6 grid, so the tap has to map to a
        // different row and column for the same month.
        RuntimeEnvironment.setQualifiers("+land");
        Intent intent = new Intent(mContext, YearActivity.class).putExtra("YEAR", 2024);
        YearActivity year = Robolectric.buildActivity(YearActivity.class, intent).setup().get();
        // 2 rows of 6: August is the second row, second column.
        assertEquals(7, tapMiniMonth(year, R.id.IDMonth8).getIntExtra("MONTH", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void miniMonthFillsItsNewSizeAfterAResize() {
        MonthInYear mini = new MonthInYear(mContext);
        mini.setYearMonth(2024, 9);
        // Drawing first at 70x60 and then again at 140x120 checks that the second draw is sized to
        // the new bounds rather than reusing the first size.
        mini.layout(0, 0, 70, 60);
        mini.draw(new Canvas(Bitmap.createBitmap(70, 60, Bitmap.Config.ARGB_8888)));
        mini.layout(0, 0, 140, 120);
        Bitmap shown = Bitmap.createBitmap(140, 120, Bitmap.Config.ARGB_8888);
        mini.draw(new Canvas(shown));
        // A pixel near the bottom-right corner of the larger size must be painted, with nonzero
        // alpha.
        assertTrue(Color.alpha(shown.getPixel(130, 110)) != 0); // the background reaches the new corner
    }

    // ---- festival detail ----

    @Test
    public void festivalDetailFlingsWithinItsTable() {
        Intent intent = new Intent(mContext, FestivalDetail.class)
                .putExtra("IsFestivalOrNot", true).putExtra("FestivalID", R.string.festival_solar_12_25);
        FestivalDetail festival = Robolectric.buildActivity(FestivalDetail.class, intent).setup().get();
        assertEquals(festival.getString(R.string.festival_solar_12_25), text(festival.getWindow().getDecorView(), R.id.FesitivalName));
        assertEquals(festival.getString(R.string.festival_solar_12_25_detail), text(festival.getWindow().getDecorView(), R.id.FesitivalDetail));
        // The festival table wraps in both directions: leftward from Christmas reaches New Year's
        // Day, and two rightward flings from there reach the 10-1 entry.
        fling(festival.getWindow().getDecorView(), -1); // leftward: next entry, wrapping to the table's first
        assertEquals(festival.getString(R.string.festival_solar_1_1), text(festival.getWindow().getDecorView(), R.id.FesitivalName));
        fling(festival.getWindow().getDecorView(), 1);
        fling(festival.getWindow().getDecorView(), 1);
        assertEquals(festival.getString(R.string.festival_solar_10_1), text(festival.getWindow().getDecorView(), R.id.FesitivalName));

        // With IsFestivalOrNot false, FestivalID 1 selects the first solar term, shown as index 0
        // of the string array.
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

    /**
     * Because clear() zeroes the seconds and milliseconds, the result is an exact local-time
     * instant; month is 0-based.
     */
    static long time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** A one-hour event in the local calendar, as the provider holds it. */
    static int insertEvent(Context context, String title, long dtstart) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", 1);
        v.put("title", title);
        v.put("dtstart", dtstart);
        v.put("dtend", dtstart + 3600000L);
        v.put("allDay", 0);
        v.put("eventTimezone", TimeZone.getDefault().getID());
        v.put("hasAlarm", 0);
        v.put("deleted", 0);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), v);
        return (int) ContentUris.parseId(uri);
    }

    /** Taps the centre of a grid cell of the shown MonthView, laid out as MonthView draws it (drawing sets its metrics). */
    private static void tapMonthCell(MonthActivityNew month, int row, int col) {
        // Only the ViewSwitcher's current child receives the tap; the other page stays off screen.
        View grid = ((ViewSwitcher) month.findViewById(R.id.VSMonth)).getCurrentView();
        int w = grid.getWidth();
        int h = grid.getHeight();
        // Horizontal layout: a side margin of w/35, six 1-pixel gaps and seven columns. For w=480
        // the margin is 13 and cellW=(480-6-26)/7=64, so column 2 is tapped at x=13+65*2+32=175.
        int cellW = (w - 6 - 2 * (w / 35)) / 7;
        // Vertical layout: six rows separated by five 1-pixel gaps, with h/40 kept back. For h=700
        // that gives cellH=(700-5-17)/6=113.
        int cellH = (h - 5 - h / 40) / 6;
        // The grid takes its cell metrics from drawing, so without this draw the tap would be
        // mapped using unset sizes.
        grid.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))); // as the screen shows it first
        tap(grid, w / 35 + (cellW + 1) * col + cellW / 2, (cellH + 1) * row + 1 + cellH / 2);
    }

    /** Taps the centre of a mini month on the year grid; returns the month screen's intent. */
    private static Intent tapMiniMonth(YearActivity year, int monthId) {
        View mini = year.findViewById(monthId);
        View layoutYear = year.findViewById(R.id.LayoutYear);
        // The mini month is offset by its row's position, on the assumption that the row is a
        // direct child of LayoutYear, which handles the touch.
        View rowView = (View) mini.getParent();
        tap(layoutYear, rowView.getLeft() + mini.getLeft() + mini.getWidth() / 2,
                rowView.getTop() + mini.getTop() + mini.getHeight() / 2);
        Intent next = shadowOf(year).getNextStartedActivity();
        assertEquals(MonthActivityNew.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * A tap is a down and an up at the same point 50 ms apart, each event recycled once it has
     * been dispatched.
     */
    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        e = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A quick horizontal swipe across the view; direction -1 is leftward. */
    static void fling(View view, int direction) {
        long t = SystemClock.uptimeMillis();
        float x0 = direction < 0 ? 300 : 20;
        float step = direction * 70;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x0 + step, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x0 + 2 * step, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x0 + 3 * step, 200, 0));
    }

    /**
     * The default for the boolean extra is the opposite of the expected value, so an intent
     * without the extra fails the check.
     */
    static void assertFestivalDetail(Intent intent, boolean isFestival, int id) {
        assertEquals(FestivalDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(isFestival, intent.getBooleanExtra("IsFestivalOrNot", !isFestival));
        assertEquals(id, intent.getIntExtra("FestivalID", 0));
    }

    /**
     * Builds a fresh row from the adapter instead of reading an on-screen child, so it works even
     * before the list has been laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
