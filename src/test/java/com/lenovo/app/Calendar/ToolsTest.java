/*
 * Robolectric tests that open the tool screens, drive their widgets as a user would and compare
 * the shown text with string resources and with the app's own LunarDate results. Date fields are
 * always set through pick, which clicks the field, sets its DatePickerDialog and confirms. calc
 * presses the compute button and reads the result view straight away, so each calculation must
 * finish inside the click. Providers are installed before every test because the screens read
 * calendar, contact and media data.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lenovo.app.Calendar.Tool.BirthdayActivity;
import com.lenovo.app.Calendar.Tool.DateBetweenActivity;
import com.lenovo.app.Calendar.Tool.DateCalcActivity;
import com.lenovo.app.Calendar.Tool.DateToolTab;
import com.lenovo.app.Calendar.Tool.FestivalInfo;
import com.lenovo.app.Calendar.Tool.SolarToLunarActivity;
import com.lenovo.app.Calendar.Tool.ToolGridActivity;
import com.lenovo.app.Calendar.Tool.WeekCalcActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The tools grid, the festival calendar and the four date tools. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * Application context, used only to resolve strings and arrays for the expected text.
     */
    private Context mContext;

    @Before
    public void setUp() {
        // Installed before any screen opens, since opening a screen may already query the
        // providers.
        TestProviders.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are inflated and their listeners wired.
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Reads a TextView's current text; an id that is not a TextView throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a date field, sets the date in its picker dialog and presses OK (month 1-based). */
    private static void pick(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from 0, hence month - 1; the positive button then hands the
        // date to the screen's listener.
        dialog.getDatePicker().updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the listener posted, so the field text is updated before the caller reads
        // it.
        ShadowLooper.idleMainLooper();
    }

    private static String calc(Activity activity) {
        // The result is read right after the click, so a calculation that deferred its work would
        // show stale text here.
        activity.findViewById(R.id.BtnCalc).performClick();
        return text(activity, R.id.TVResult);
    }

    private String s(int id) {
        return mContext.getString(id);
    }

    @Test
    public void toolsGridOpensItsThreeTools() {
        MonthActivityNew month = open(MonthActivityNew.class);
        // Simulates choosing the tools entry in the month screen's options menu; the grid is then
        // expected as a started intent.
        month.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tools));
        Intent intent = shadowOf(month).getNextStartedActivity();
        // Builds the grid from that very intent, so any extras the month screen adds reach it.
        ToolGridActivity grid = Robolectric.buildActivity(ToolGridActivity.class, intent).setup().get();
        GridView cells = grid.findViewById(R.id.GVIconGrid);
        // A GridView has no children until it is laid out; populateItems makes it create the cell
        // views so getChildAt returns them.
        shadowOf(cells).populateItems();
        assertEquals(3, cells.getCount());

        Class<?>[] expected = {FestivalInfo.class, BirthdayActivity.class, DateToolTab.class};
        int[] labels = {R.string.str_festivals, R.string.str_birthdays, R.string.str_date_calc};
        // Cell order, label and target must line up: cell 0 festivals, 1 birthdays, 2 the date
        // tool tabs.
        for (int i = 0; i < 3; i++) {
            View cell = cells.getChildAt(i);
            assertEquals(s(labels[i]), ((TextView) cell.findViewById(R.id.TVGridText)).getText().toString());
            cells.performItemClick(cell, i, 0);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own click.
            assertEquals(expected[i].getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static String child(ExpandableListView list, int group, int child, int id) {
        // Builds the child row straight from the adapter instead of expanding groups, so it works
        // while the list is collapsed.
        View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void festivalInfoTurnsYearsAndFiltersByType() {
        FestivalInfo info = open(FestivalInfo.class);
        // The screen opens on the current year; one next and two previous clicks leave it on year
        // - 1, which the rest of the test uses.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(String.valueOf(year), text(info, R.id.TVYear));
        info.findViewById(R.id.IVNext).performClick();
        assertEquals(String.valueOf(year + 1), text(info, R.id.TVYear));
        info.findViewById(R.id.IVPrev).performClick();
        info.findViewById(R.id.IVPrev).performClick();
        year--;
        assertEquals(String.valueOf(year), text(info, R.id.TVYear));
        ExpandableListView list = info.findViewById(R.id.ELVFestival);
        Spinner type = info.findViewById(R.id.SPType);

        // Solar festivals come as twelve month groups, and January's first child is the festival
        // on the first day of that year.
        type.setSelection(1); // solar festivals
        ShadowLooper.idleMainLooper();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(12, adapter.getGroupCount());
        assertEquals(s(R.string.festival_solar_1_1), child(list, 0, 0, R.id.TVFestivalName));
        assertEquals(year + "-01-01", child(list, 0, 0, R.id.TVFestivalDate));

        type.setSelection(2); // lunar festivals: Spring Festival in January or February
        ShadowLooper.idleMainLooper();
        adapter = list.getExpandableListAdapter();
        String date = null;
        int group = 0;
        // The lunar new year falls in group 0 or 1, so only those months are searched, and group
        // keeps the 0-based month it was found in; if neither holds it, date stays null and the
        // substring below throws.
        for (int g = 0; g < 2 && date == null; g++) {
            for (int i = 0; i < adapter.getChildrenCount(g); i++) {
                if (child(list, g, i, R.id.TVFestivalName).equals(s(R.string.festival_lunar_1_1))) {
                    date = child(list, g, i, R.id.TVFestivalDate);
                    group = g;
                }
            }
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        // Characters 8 to 10 of the yyyy-MM-dd prefix give the day; with group as the 0-based
        // month this rebuilds the same solar day.
        c.set(year, group, Integer.parseInt(date.substring(8, 10)));
        // The date text must be that solar date followed by LunarDate's text for it in
        // parentheses.
        assertEquals(date.substring(0, 10) + "(" + LunarDate.getLunarDateBySolarDate(mContext, year, group,
                c.get(Calendar.DATE)) + ")", date);
        long[] lunar = LunarDate.calculateLunarDate(year, group, c.get(Calendar.DATE));
        // Indexes 1 and 2 of the calculateLunarDate result must both be 1, the first day of the
        // first lunar month.
        assertEquals(1, lunar[1]);
        assertEquals(1, lunar[2]);

        type.setSelection(3); // solar terms, two a month
        ShadowLooper.idleMainLooper();
        adapter = list.getExpandableListAdapter();
        String[] terms = mContext.getResources().getStringArray(R.array.solar_term_array);
        for (int m = 0; m < 12; m++) {
            // Every month group must list exactly two solar terms.
            assertEquals(2, adapter.getChildrenCount(m));
        }
        // Group 2, child 1 maps to array index 2 * 2 + 1 = 5, so the term array must run two per
        // month from the first group; that term's date must be the 20th or 21st of March.
        assertEquals(terms[5], child(list, 2, 1, R.id.TVFestivalName));
        assertTrue(child(list, 2, 1, R.id.TVFestivalDate).matches(year + "-03-2[01]"));
    }

    @Test
    public void dateToolTabHoldsTheFourTools() {
        DateToolTab tab = open(DateToolTab.class);
        // Robolectric's TabHost records the tabs rather than starting their activities
        ShadowTabHost host = shadowOf(tab.getTabHost());
        Class<?>[] tools = {DateBetweenActivity.class, DateCalcActivity.class, WeekCalcActivity.class,
                SolarToLunarActivity.class};
        int[] labels = {R.string.str_date_between, R.string.str_date_calc, R.string.str_week_calc,
                R.string.str_solar_to_lunar};
        for (int i = 0; i < 4; i++) {
            // Tags run tab1 to tab4 in tool order; the shadow spec exposes the label and content
            // intent the screen gave its TabHost.
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag("tab" + (i + 1)));
            assertEquals(s(labels[i]), spec.getIndicatorLabel());
            Intent content = spec.getContentAsIntent();
            assertEquals(tools[i].getName(), content.getComponent().getClassName());
            // Since the tabs are never started here, resolving the intent is what catches a tool
            // activity missing from the manifest.
            assertNotNull(mContext.getPackageManager().resolveActivity(content, 0));
        }
        // The first tab is the one showing when the screen opens.
        assertEquals("tab1", tab.getTabHost().getCurrentTabTag());
    }

    @Test
    public void dateBetweenCountsDaysAndWorkdays() {
        DateBetweenActivity tool = open(DateBetweenActivity.class);
        // Friday to the Monday ten days on: 10 days apart, and 6 workdays whichever end is
        // counted, one Friday plus a full Monday to Friday week.
        pick(tool, R.id.TVBeginDate, 2024, 5, 3); // a Friday
        pick(tool, R.id.TVEndDate, 2024, 5, 13);
        assertEquals("2024-05-03", text(tool, R.id.TVBeginDate));
        assertEquals(s(R.string.str_between) + 10 + s(R.string.str_day) + "," + s(R.string.str_between_workday) + 6
                + s(R.string.str_day), calc(tool));

        // A begin date after the end date is refused with a toast, and the field keeps its earlier
        // value.
        pick(tool, R.id.TVBeginDate, 2024, 5, 14);
        assertEquals(s(R.string.str_date_between_error), ShadowToast.getTextOfLatestToast());
        assertEquals("2024-05-03", text(tool, R.id.TVBeginDate));
    }

    @Test
    public void dateCalcAddsDaysOrWorkingDays() {
        DateCalcActivity tool = open(DateCalcActivity.class);
        pick(tool, R.id.TVDate, 2024, 5, 3); // a Friday
        ((EditText) tool.findViewById(R.id.ETDays)).setText("10");
        // With all days counted, 10 days after Friday the 3rd is the 13th; the second line holds
        // the year's ganzhi, the year word and the lunar date, with LunarDate taking a 0-based
        // month, 4 for May.
        String lunar = LunarDate.getYearGanzhi(mContext, 2024) + s(R.string.str_year) + " "
                + LunarDate.getLunarDateBySolarDate(mContext, 2024, 4, 13);
        assertEquals("2024-05-13\n" + lunar, calc(tool));

        ((CheckBox) tool.findViewById(R.id.CBAllDays)).setChecked(false);
        // Working days only: Monday to Friday of each of the next two weeks makes 10, ending on
        // Friday the 17th.
        assertEquals("2024-05-17", calc(tool).substring(0, 10));
        tool.findViewById(R.id.RBBackward).performClick();
        // Backward: Thursday to Monday is 4, the week before adds 5, and Friday the 19th of April
        // is the 10th.
        assertEquals("2024-04-19", calc(tool).substring(0, 10));
        // leftover working days step over the weekend they meet
        pick(tool, R.id.TVDate, 2024, 5, 8); // a Wednesday
        ((EditText) tool.findViewById(R.id.ETDays)).setText("3");
        // From Wednesday back 3: Tuesday, Monday, then the weekend is skipped to reach Friday the
        // 3rd.
        assertEquals("2024-05-03", calc(tool).substring(0, 10));
        // The direction stays selected, so it must be set back before the forward case.
        tool.findViewById(R.id.RBForward).performClick();
        pick(tool, R.id.TVDate, 2024, 5, 2); // a Thursday
        ((EditText) tool.findViewById(R.id.ETDays)).setText("2");
        // Thursday plus 2: Friday, then the weekend is skipped to Monday the 6th.
        assertEquals("2024-05-06", calc(tool).substring(0, 10));
    }

    @Test
    public void weekCalcGivesWeekAndDayOfYear() {
        WeekCalcActivity tool = open(WeekCalcActivity.class);
        pick(tool, R.id.TVDate, 2024, 5, 3);
        String week = s(R.string.str_week_th);
        // The result gives the weekday, then the year the week belongs to with its week number,
        // then the day of the year: 31 + 29 + 31 + 30 + 3 = 124 in leap year 2024.
        assertEquals("Friday(2024" + s(R.string.str_year) + "  " + week + 18 + s(R.string.str_week) + ")  "
                + week + 124 + s(R.string.str_day), calc(tool));

        pick(tool, R.id.TVDate, 2024, 12, 30); // already in week 1 of the next year
        // The year shown is the week's year, not the date's calendar year, so it reads 2025 for
        // that late-December Monday.
        assertTrue(calc(tool).startsWith("Monday(2025" + s(R.string.str_year) + "  " + week + 1 + s(R.string.str_week)));
    }

    @Test
    public void solarToLunarGivesLunarDate() {
        SolarToLunarActivity tool = open(SolarToLunarActivity.class);
        pick(tool, R.id.TVDate, 2024, 2, 10); // the Spring Festival
        assertEquals("2024-02-10", text(tool, R.id.TVDate));
        // LunarDate again takes a 0-based month, so 1 stands for February; the result is the year,
        // the year word and the lunar date text.
        assertEquals("2024" + s(R.string.str_year) + LunarDate.getLunarDateBySolarDate(mContext, 2024, 1, 10),
                calc(tool));
        String[] months = mContext.getResources().getStringArray(R.array.lunar_month_text);
        // The first lunar month name must appear, since the date falls in lunar month 1.
        assertTrue(text(tool, R.id.TVResult).contains(months[0]));
    }

    @Test
    public void dateBetweenCountsWholeDaysAcrossSpringForward() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one with a spring-forward gap and restored in finally,
        // so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            DateBetweenActivity tool = open(DateBetweenActivity.class);
            pick(tool, R.id.TVBeginDate, 2024, 3, 1);
            pick(tool, R.id.TVEndDate, 2024, 3, 15); // clocks went forward on 10 March
            // The span is one hour short, so its milliseconds divided by a 24-hour day would floor
            // to 13; the tool must give 14 days and 10 workdays.
            assertEquals(s(R.string.str_between) + 14 + s(R.string.str_day) + "," + s(R.string.str_between_workday)
                    + 10 + s(R.string.str_day), calc(tool));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dateCalcWorkingDaysFromAWeekendAndAnOverlongCount() {
        DateCalcActivity tool = open(DateCalcActivity.class);
        ((CheckBox) tool.findViewById(R.id.CBAllDays)).setChecked(false);
        pick(tool, R.id.TVDate, 2024, 5, 4); // a Saturday
        ((EditText) tool.findViewById(R.id.ETDays)).setText("5");
        // From a Saturday, 5 working days forward are Monday to Friday of the next week, ending on
        // the 10th; backward they run Friday the 3rd down to Monday the 29th of April.
        assertEquals("2024-05-10", calc(tool).substring(0, 10));
        tool.findViewById(R.id.RBBackward).performClick();
        assertEquals("2024-04-29", calc(tool).substring(0, 10));

        ((EditText) tool.findViewById(R.id.ETDays)).setText("12345678901");
        // A count beyond the int range must leave the result empty instead of showing a date.
        assertEquals("", calc(tool));
    }
}
