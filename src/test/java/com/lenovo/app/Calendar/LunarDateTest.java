/*
 * Checks the lunar conversion and the festival lookups against known dates, with months passed
 * 0-based. LunarDate.calculateLunarDate returns an array whose first three entries are lunar year,
 * month and day. Those values are fed back into FestivalClass.GetFestivalFromLunarDate together
 * with the solar date, and the expected festival string id, or 0 when there is none, is checked.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LunarDateTest {
    private Context context;

    @Before
    public void setUp() {
        TestProviders.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void newYearAndItsEve() {
        // Month 1 is February, so this is 2024-02-10, lunar New Year's Day of 2024; only the first
        // three entries are compared.
        assertArrayEquals(new long[] {2024, 1, 1}, first3(LunarDate.calculateLunarDate(2024, 1, 10)));
        assertEquals(R.string.festival_lunar_1_1, FestivalClass.GetFestivalFromLunarDate(2024, 1, 1, 2024, 1, 10));
        // 2024-02-09 is the 30th, last day of the 12th month of 2023: the eve.
        assertArrayEquals(new long[] {2023, 12, 30}, first3(LunarDate.calculateLunarDate(2024, 1, 9)));
        assertEquals(R.string.festival_lunar_chuxi, FestivalClass.GetFestivalFromLunarDate(2023, 12, 30, 2024, 1, 9));
    }

    @Test
    public void leapMonthKeepsItsNumberAndIsNamedLeap() {
        // 2023 has a leap month after its 2nd month; both start a month numbered 2.
        assertArrayEquals(new long[] {2023, 2, 1}, first3(LunarDate.calculateLunarDate(2023, 1, 20)));
        // A leap month is reported under the same number as the month it follows; only the
        // formatted name below tells the two apart.
        assertArrayEquals(new long[] {2023, 2, 1}, first3(LunarDate.calculateLunarDate(2023, 2, 22)));
        assertEquals("2nd Month 1st", LunarDate.getLunarDateBySolarDate(context, 2023, 1, 20));
        assertEquals("Leap 2nd Month 1st", LunarDate.getLunarDateBySolarDate(context, 2023, 2, 22));
        // The 5th day of a leap 5th month is no Dragon Boat Festival (2028 has one, from 2028-06-23).
        assertEquals(5, LunarDate.calculateLunarDate(2028, 5, 27)[1]);
        assertEquals(0, FestivalClass.GetFestivalFromLunarDate(2028, 5, 5, 2028, 5, 27));
    }

    @Test
    public void solarTerms() {
        // The third argument picks the month's first (0) or second (1) solar term; April 2024's
        // first term falls on the 4th.
        assertEquals(4, FestivalClass.getSolarTermDay(2024, 3, 0));
        assertEquals(7, FestivalClass.GetSolarTermID(2024, 3, 4));
        assertEquals(R.string.festival_solar_4_5, FestivalClass.GetFestivalFromSolarDate(2024, 3, 4));
        assertEquals(21, FestivalClass.getSolarTermDay(2024, 11, 1));
        assertEquals(24, FestivalClass.GetSolarTermID(2024, 11, 21));
        // A day one past the term's day yields 0, meaning no term.
        assertEquals(0, FestivalClass.GetSolarTermID(2024, 11, 22));
    }

    @Test
    public void outOfRangeGivesYearZero() {
        // 2101 lies past the table, so the year comes back as 0 and the formatted name as null,
        // while 1900-01-31 still converts.
        assertEquals(0, LunarDate.calculateLunarDate(2101, 0, 1)[0]);
        assertNull(LunarDate.getLunarDateBySolarDate(context, 2101, 0, 1));
        assertEquals(1900, LunarDate.calculateLunarDate(1900, 0, 31)[0]);
    }

    /**
     * Copies out the lunar year, month and day so that whole-array equality ignores any further
     * entries in the result.
     */
    private static long[] first3(long[] lunar) {
        return new long[] {lunar[0], lunar[1], lunar[2]};
    }
}
