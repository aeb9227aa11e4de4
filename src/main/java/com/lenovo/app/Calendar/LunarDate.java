/*
 * Converts Gregorian dates to lunar dates by counting days from the lunar New Year of 1899, then
 * subtracting whole lunar years and months using the lengths packed in LUNAR_YEARS. dayNumber
 * supplies the day counts, and the text helpers turn the results into resource strings. Everything
 * is static and stateless.
 */
package com.lenovo.app.Calendar;

import android.content.Context;

/**
 * The Chinese lunisolar calendar for the solar years 1900 to 2100.
 * A lunar month is given by its number 1..12; a leap month carries the number of the month it
 * follows, and calculateLunarDate marks it in a fourth element.
 */
public class LunarDate {
	/** Lunar year of the first entry of LUNAR_YEARS. */
	private static final int FIRST_LUNAR_YEAR = 1899;
	/** Day number of lunar 1899-1-1, which is 1899-02-10. */
	private static final int FIRST_NEW_YEAR = dayNumber(1899, 1, 10);

	/**
	 * One entry per lunar year from 1899 to 2100. Bit k (k = 0..12) is set when the k-th month of
	 * the year, leap month counted in its place, has 30 days rather than 29. Bits 13..16 hold the
	 * number of the month that a leap month follows, or 0 when the year has none.
	 * Computed from the moments of new moon and of the sun's longitude, in the time of Beijing
	 * (local mean time before 1929, UTC+8 from then on).
	 */
	private static final int[] LUNAR_YEARS = {
		0x00ad5, 0x116d2, 0x00752, 0x00ea5, 0x0b64a, 0x0064b, 0x00a9b, 0x0955a, 0x0056a, 0x00b59,
		0x05752, 0x00752, 0x0db25, 0x00b25, 0x00a4b, 0x0b4ab, 0x002ad, 0x0056b, 0x04b69, 0x00da9,
		0x0fd92, 0x00e92, 0x00d25, 0x0ba4d, 0x00a56, 0x002b6, 0x095b5, 0x006d4, 0x00ea9, 0x05e92,
		0x00e92, 0x0cd26, 0x0052b, 0x00a57, 0x0b2b6, 0x00b5a, 0x006d4, 0x06ec9, 0x00749, 0x0f693,
		0x00a93, 0x0052b, 0x0ca5b, 0x00aad, 0x0056a, 0x09b55, 0x00ba4, 0x00b49, 0x05a93, 0x00a95,
		0x0f52d, 0x00536, 0x00aad, 0x0b5aa, 0x005b2, 0x00da5, 0x07d4a, 0x00d4a, 0x10a95, 0x00a97,
		0x00556, 0x0cab5, 0x00ad5, 0x006d2, 0x08ea5, 0x00ea5, 0x0064a, 0x06c97, 0x00a9b, 0x0f55a,
		0x0056a, 0x00b69, 0x0b752, 0x00b52, 0x00b25, 0x0964b, 0x00a4b, 0x114ab, 0x002ad, 0x0056d,
		0x0cb69, 0x00da9, 0x00d92, 0x09d25, 0x00d25, 0x15a4d, 0x00a56, 0x002b6, 0x0c5b5, 0x006d5,
		0x00ea9, 0x0be92, 0x00e92, 0x00d26, 0x06a56, 0x00a57, 0x114d6, 0x0035a, 0x006d5, 0x0b6c9,
		0x00749, 0x00693, 0x0952b, 0x0052b, 0x00a5b, 0x0555a, 0x0056a, 0x0fb55, 0x00ba4, 0x00b49,
		0x0ba93, 0x00a95, 0x0052d, 0x08aad, 0x00ab5, 0x135aa, 0x005d2, 0x00da5, 0x0dd4a, 0x00d4a,
		0x00c95, 0x0952e, 0x00556, 0x00ab5, 0x055b2, 0x006d2, 0x0cea5, 0x00725, 0x0064b, 0x0ac97,
		0x00cab, 0x0055a, 0x06ad6, 0x00b69, 0x17752, 0x00b52, 0x00b25, 0x0da4b, 0x00a4b, 0x004ab,
		0x0a55b, 0x005ad, 0x00b6a, 0x05b52, 0x00d92, 0x0fd25, 0x00d25, 0x00a55, 0x0b4ad, 0x004b6,
		0x005b5, 0x06daa, 0x00ec9, 0x11e92, 0x00e92, 0x00d26, 0x0ca56, 0x00a57, 0x00556, 0x086d5,
		0x00755, 0x00749, 0x06e93, 0x00693, 0x0f52b, 0x0052b, 0x00a5b, 0x0b55a, 0x0056a, 0x00b65,
		0x0974a, 0x00b4a, 0x11a95, 0x00a95, 0x0052d, 0x0caad, 0x00ab5, 0x005aa, 0x08ba5, 0x00da5,
		0x00d4a, 0x07c95, 0x00c96, 0x0f94e, 0x00556, 0x00ab5, 0x0b5b2, 0x006d2, 0x00ea5, 0x08e4a,
		0x0068b, 0x10c97, 0x004ab, 0x0055b, 0x0cad6, 0x00b6a, 0x00752, 0x09725, 0x00b45, 0x00a8b,
		0x0549b, 0x004ab,
	};

	/**
	 * Gives {lunar year, lunar month 1..12, lunar day 1..30, 1 for a leap month else 0}, or all
	 * zeros outside the solar years 1900 to 2100.
	 */
	public static long[] calculateLunarDate(int solarYear, int month, int day) {
		if (solarYear < 1900 || solarYear > 2100) {
			return new long[] {0, 0, 0, 0};
		}
		// Counted from lunar 1899-1-1, which is why the table starts one year before 1900:
		// 1900-01-01 still falls in lunar 1899.
		int days = dayNumber(solarYear, month, day) - FIRST_NEW_YEAR;
		int index = 0;
		while (days >= yearLength(LUNAR_YEARS[index])) {
			days -= yearLength(LUNAR_YEARS[index]);
			index++;
		}
		int info = LUNAR_YEARS[index];
		int leap = info >> 13;
		int k = 0;
		while (days >= monthLength(info, k)) {
			days -= monthLength(info, k);
			k++;
		}
		// The month index k counts a leap month in its place. With leap = 4, k = 3 gives month 4,
		// k = 4 gives leap month 4, and k = 5 gives month 5.
		int lunarMonth = (leap == 0 || k < leap) ? k + 1 : (k == leap ? leap : k);
		boolean isLeap = leap != 0 && k == leap;
		// days is the 0-based offset inside the month, so adding 1 gives the day number.
		return new long[] {FIRST_LUNAR_YEAR + index, lunarMonth, days + 1, isLeap ? 1 : 0};
	}

	/** Lunar month and day as text, e.g. "Leap 2nd Month 1st", or null outside the range. */
	public static String getLunarDateBySolarDate(Context context, int year, int month, int day) {
		long[] lunar = calculateLunarDate(year, month, day);
		if (lunar[0] == 0) {
			return null;
		}
		String[] months = context.getResources().getStringArray(R.array.lunar_month_text);
		String text = months[(int) lunar[1] - 1] + " " + getChinaDate(context, (int) lunar[2]);
		if (lunar[3] != 0) {
			text = context.getString(R.string.lunar_leap) + text;
		}
		return text;
	}

	/** Stem-branch name of a year, e.g. "Jiachen" for 2024. */
	public static String getYearGanzhi(Context context, int year) {
		String[] stems = context.getResources().getStringArray(R.array.tiangan_text);
		String[] branches = context.getResources().getStringArray(R.array.dizhi_text);
		// Both cycles restart at index 0 when year − 4 is a multiple of 10 and of 12. For 2024,
		// 2020 gives stems[0] and branches[4].
		return stems[(year - 4) % 10] + branches[(year - 4) % 12];
	}

	/** Zodiac animal of a year, e.g. "Dragon" for 2024. */
	public static String AnimalsYear(Context context, int year) {
		return context.getResources().getStringArray(R.array.shengxiao_text)[(year - 4) % 12];
	}

	/** Text of a lunar day 1..30; empty for the 0 that calculateLunarDate gives outside its range. */
	public static String getChinaDate(Context context, int lunarDay) {
		if (lunarDay < 1) {
			return "";
		}
		return context.getResources().getStringArray(R.array.lunar_daynum_text)[lunarDay - 1];
	}

	private static int yearLength(int info) {
		// For example, 12 months with 7 long ones give 12*29 + 7 = 355. For a 12-month year, bit
		// 12 must be 0 or it would be counted too.
		int months = (info >> 13) == 0 ? 12 : 13;
		return months * 29 + Integer.bitCount(info & 0x1fff);
	}

	private static int monthLength(int info, int k) {
		return ((info >> k) & 1) == 0 ? 29 : 30;
	}

	/** Days from a fixed epoch to a Gregorian date (month 0-based). */
	private static int dayNumber(int year, int month, int day) {
		// January and February count as months 13 and 14 of the previous year, so a leap day falls
		// at the end of the counted year. (153*(m−3)+2)/5 gives the days before the month from
		// March: 0 for March and 31 for April.
		int m = month + 1;
		if (m <= 2) {
			year--;
			m += 12;
		}
		return 365 * year + year / 4 - year / 100 + year / 400 + (153 * (m - 3) + 2) / 5 + day;
	}
}
