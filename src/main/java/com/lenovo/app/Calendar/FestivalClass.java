/*
 * Maps a Gregorian date, with a 0-based month, to festival and solar-term names. getFestivalText
 * checks the fixed and computed solar festivals, then converts the date with LunarDate and checks
 * the lunar festivals, then the solar terms. Term days come from getSolarTermDay's base day plus a
 * per-year offset. All tables are static and read-only, and no state is kept between calls.
 */
package com.lenovo.app.Calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

import android.content.Context;

/**
 * Festivals and solar terms of a day. Festival results are the name string ids listed in
 * FestivalDetail; a solar term id is month * 2 + k + 1, k = 0 for the first term of the month and
 * 1 for the second, an index + 1 into solar_term_array.
 */
public class FestivalClass {
	/** Solar festivals on a fixed date: {0-based month, day, name id}. */
	private static final int[][] SOLAR_FESTIVALS = {
		{0, 1, R.string.festival_solar_1_1},
		{1, 14, R.string.festival_solar_2_14},
		{2, 8, R.string.festival_solar_3_8},
		{2, 12, R.string.festival_solar_3_12},
		{4, 1, R.string.festival_solar_5_1},
		{4, 4, R.string.festival_solar_5_4},
		{5, 1, R.string.festival_solar_6_1},
		{6, 1, R.string.festival_solar_7_1},
		{7, 1, R.string.festival_solar_8_1},
		{8, 10, R.string.festival_solar_9_10},
		{9, 1, R.string.festival_solar_10_1},
		{11, 25, R.string.festival_solar_12_25},
	};

	/** Lunar festivals: {lunar month, lunar day, name id}; New Year's Eve is handled apart. */
	private static final int[][] LUNAR_FESTIVALS = {
		{1, 1, R.string.festival_lunar_1_1},
		{1, 15, R.string.festival_lunar_1_15},
		{5, 5, R.string.festival_lunar_5_5},
		{7, 7, R.string.festival_lunar_7_7},
		{8, 15, R.string.festival_lunar_8_15},
		{9, 9, R.string.festival_lunar_9_9},
		{12, 8, R.string.festival_lunar_12_8},
	};

	/** The smallest day of month of each of the 24 solar terms from 1900 to 2100, in year order. */
	private static final int[] TERM_BASE_DAY = {
		4, 19, 3, 18, 4, 19, 4, 19, 4, 20, 4, 20, 6, 22, 6, 22, 6, 22, 7, 22, 6, 21, 6, 21
	};

	/**
	 * One entry per solar year from 1900 to 2100: bits 2t..2t+1 add 0..3 to TERM_BASE_DAY[t] to give
	 * the day of the t-th solar term (t = 0 is Minor Cold in January), in the time of Beijing.
	 */
	private static final long[] TERM_DAYS = {
		0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0xaaaaaabaaa6aL, 0xaaabbabbafaaL, 0x5aa665a65aabL, 0x6aaaa6aa9a5aL,
		0xaaaaaaaaaa6aL, 0xaaabbabbafaaL, 0x5aa665a65aabL, 0x6aaaa6aa9a56L, 0xaaaaaaaaaa6aL, 0xaaabbabaafaaL,
		0x569665a65aaaL, 0x6aa6a6aa9a56L, 0xaaaaaaaa9a5aL, 0xaaabaabaaeaaL, 0x569665a65aaaL, 0x5aa6a6a69a56L,
		0x6aaaaaaa9a5aL, 0xaaabaabaaeaaL, 0x569665a65aaaL, 0x5aa6a6a65a56L, 0x6aaaaaaa9a5aL, 0xaaabaabaaa6aL,
		0x569665a65aaaL, 0x5aa6a6a65a56L, 0x6aaaa6aa9a5aL, 0xaaaaaabaaa6aL, 0x555665665aaaL, 0x5aa665a65a56L,
		0x6aaaa6aa9a5aL, 0xaaaaaabaaa6aL, 0x555665665aaaL, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0xaaaaaaaaaa6aL,
		0x555665665aaaL, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0xaaaaaaaaaa6aL, 0x555665665aaaL, 0x5aa665a65a56L,
		0x6aaaa6aa9a5aL, 0xaaaaaaaaaa6aL, 0x555665655aaaL, 0x569665a65a56L, 0x6aa6a6aa9a56L, 0xaaaaaaaa9a5aL,
		0x5556556559aaL, 0x569665a65a55L, 0x6aa6a6a65a56L, 0x6aaaaaaa9a5aL, 0x5556556559aaL, 0x569665a65a55L,
		0x5aa6a6a65a56L, 0x6aaaa6aa9a5aL, 0x5556556555aaL, 0x569665a65a55L, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL,
		0x55555565556aL, 0x555665665a55L, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0x55555565556aL, 0x555665665a55L,
		0x5aa665a65a56L, 0x6aaaa6aa9a5aL, 0x55555555556aL, 0x555665665a55L, 0x5aa665a65a56L, 0x6aaaa6aa9a5aL,
		0x55555555556aL, 0x555665655a55L, 0x5aa665a65a56L, 0x6aa6a6aa9a5aL, 0x55555555456aL, 0x555655655a55L,
		0x5a9665a65a56L, 0x6aa6a6a69a56L, 0x55555555456aL, 0x555655655a55L, 0x569665a65a56L, 0x6aa6a6a65a56L,
		0x55555155455aL, 0x555655655955L, 0x569665a65a55L, 0x5aa6a5a65a56L, 0x15555155455aL, 0x555555655555L,
		0x569665665a55L, 0x5aa665a65a56L, 0x15555155455aL, 0x555555655515L, 0x555665665a55L, 0x5aa665a65a56L,
		0x15555155455aL, 0x555555555515L, 0x555665665a55L, 0x5aa665a65a56L, 0x15555155455aL, 0x555555555515L,
		0x555665665a55L, 0x5aa665a65a56L, 0x15555155455aL, 0x555555555515L, 0x555655655a55L, 0x5aa665a65a56L,
		0x15515155455aL, 0x555555554515L, 0x555655655a55L, 0x5a9665a65a56L, 0x15515151455aL, 0x555551554515L,
		0x555655655a55L, 0x569665a65a56L, 0x155151510556L, 0x555551554505L, 0x555655655955L, 0x569665665a55L,
		0x155110510556L, 0x155551554505L, 0x555555655555L, 0x569665665a55L, 0x055110510556L, 0x155551554505L,
		0x555555555515L, 0x555665665a55L, 0x055110510556L, 0x155551554505L, 0x555555555515L, 0x555665665a55L,
		0x055110510556L, 0x155551554505L, 0x555555555515L, 0x555655655a55L, 0x055110510556L, 0x155551554505L,
		0x555555555515L, 0x555655655a55L, 0x055110510556L, 0x155151514505L, 0x555555554515L, 0x555655655a55L,
		0x054110510556L, 0x155151510505L, 0x555551554515L, 0x555655655a55L, 0x014110110556L, 0x155110510501L,
		0x555551554505L, 0x555555655555L, 0x014110110555L, 0x155110510501L, 0x555551554505L, 0x555555555555L,
		0x014110110555L, 0x055110510501L, 0x155551554505L, 0x555555555555L, 0x000110110555L, 0x055110510501L,
		0x155551554505L, 0x555555555515L, 0x000110110555L, 0x055110510501L, 0x155551554505L, 0x555555555515L,
		0x000100100555L, 0x055110510501L, 0x155151514505L, 0x555555555515L, 0x000100100555L, 0x054110510501L,
		0x155151514505L, 0x555551554515L, 0x000100100555L, 0x054110510501L, 0x155150510505L, 0x555551554515L,
		0x000100100555L, 0x014110110501L, 0x155110510505L, 0x555551554505L, 0x000000100055L, 0x014110110500L,
		0x155110510501L, 0x555551554505L, 0x000000000055L, 0x014110110500L, 0x055110510501L, 0x155551554505L,
		0x000000000055L, 0x000110110500L, 0x055110510501L, 0x155551554505L, 0x000000000015L, 0x000100110500L,
		0x055110510501L, 0x155551554505L, 0x555555555515L,
	};

	/** Name id of the solar festival on a date, or 0. */
	public static int GetFestivalFromSolarDate(int year, int month, int day) {
		// The first match wins. Each date appears at most once in the table.
		for (int[] festival : SOLAR_FESTIVALS) {
			if (festival[0] == month && festival[1] == day) {
				return festival[2];
			}
		}
		// Qingming (Tomb-sweeping Day) is the day of the solar term Clear and Bright.
		if (month == Calendar.APRIL && day == getSolarTermDay(year, month, 0)) {
			return R.string.festival_solar_4_5;
		}
		// Mother's Day is the second Sunday of May.
		if (month == Calendar.MAY && day > 7 && day <= 14
				&& new GregorianCalendar(year, month, day).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			return R.string.festival_solar_montherday;
		}
		return 0;
	}

	/**
	 * Name id of the lunar festival of a lunar date, or 0. The solar date of the same day tells a
	 * leap month (which has no festivals) and New Year's Eve, the last day of the lunar year.
	 */
	public static int GetFestivalFromLunarDate(int lunarYear, int lunarMonth, int lunarDay,
			int solarYear, int solarMonth, int solarDay) {
		// A lunar year of 0 is calculateLunarDate's marker for a date outside its range.
		if (lunarYear == 0) {
			return 0;
		}
		// GregorianCalendar is lenient, so day + 1 rolls over: Jan 31 becomes Feb 1 and Dec 31
		// becomes Jan 1 of the next year.
		Calendar next = new GregorianCalendar(solarYear, solarMonth, solarDay + 1);
		long[] nextLunar = LunarDate.calculateLunarDate(next.get(Calendar.YEAR),
				next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
		// The eve is found by checking whether tomorrow is lunar 1/1 of a non-leap month. This
		// works whether the twelfth month has 29 or 30 days, and it is tested before the leap
		// check.
		if (nextLunar[1] == 1 && nextLunar[2] == 1 && nextLunar[3] == 0) {
			return R.string.festival_lunar_chuxi;
		}
		// The lunar date is recomputed from the solar date because the lunar parameters carry no
		// leap flag.
		if (LunarDate.calculateLunarDate(solarYear, solarMonth, solarDay)[3] != 0) {
			return 0;
		}
		for (int[] festival : LUNAR_FESTIVALS) {
			if (festival[0] == lunarMonth && festival[1] == lunarDay) {
				return festival[2];
			}
		}
		return 0;
	}

	/** Solar term id of a date (1..24), or 0. */
	public static int GetSolarTermID(int year, int month, int day) {
		// For example, the first term of April is month 3, k = 0, so id 7, which getFestivalText
		// reads as solar_term_array[6]. Outside 1900..2100 getSolarTermDay gives 0, which never
		// equals a real day.
		for (int k = 0; k < 2; k++) {
			if (getSolarTermDay(year, month, k) == day) {
				return month * 2 + k + 1;
			}
		}
		return 0;
	}

	/** Day of month of the first (k = 0) or second (k = 1) solar term of a month; 0 outside 1900..2100. */
	public static int getSolarTermDay(int year, int month, int k) {
		if (year < 1900 || year > 2100) {
			return 0;
		}
		// term runs 0..23. For April with k = 0 it is 6: base day 4 plus bits 12–13 of the year's
		// entry, so a day from 4 to 7.
		int term = month * 2 + k;
		return TERM_BASE_DAY[term] + (int) ((TERM_DAYS[year - 1900] >> (2 * term)) & 3);
	}

	/**
	 * The names of a day's solar festival, lunar festival and solar term, space separated, or null
	 * when the day has none.
	 */
	public static String getFestivalText(Context context, int year, int month, int day) {
		StringBuilder text = new StringBuilder();
		int id = GetFestivalFromSolarDate(year, month, day);
		if (id != 0) {
			text.append(context.getString(id));
		}
		// Outside the range the result is all zeros, which GetFestivalFromLunarDate turns into 0.
		long[] lunar = LunarDate.calculateLunarDate(year, month, day);
		id = GetFestivalFromLunarDate((int) lunar[0], (int) lunar[1], (int) lunar[2], year, month, day);
		if (id != 0) {
			// A space is added only when something was already appended.
			text.append(text.length() == 0 ? "" : " ").append(context.getString(id));
		}
		id = GetSolarTermID(year, month, day);
		if (id != 0) {
			String[] terms = context.getResources().getStringArray(R.array.solar_term_array);
			text.append(text.length() == 0 ? "" : " ").append(terms[id - 1]);
		}
		return text.length() == 0 ? null : text.toString();
	}
}
