/*
 * Draws a home-screen month calendar into RemoteViews and refreshes it on date, time and
 * month-navigation events. Each build makes fresh views, then fills in the year-month title, click
 * intents, today's digits, weekday, lunar date and festival, the 6x7 day grid and up to three of
 * today's events. The shown month lives in static mYear/mMonth and is shared by every build.
 * Prev/next clicks are broadcast back here and forwarded to WidgetUpdateHandlerService, while
 * setNextMonth moves the month and clamps it to MIN_YEAR..MAX_YEAR. Date, time and time-zone
 * changes, and a relayed tick that shows a new day, reset the grid to the current month and push
 * it to every instance.
 */
package com.lenovo.app.Calendar.WidgetProvider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.app.Calendar.DayDetail;
import com.lenovo.app.Calendar.EditEventNew;
import com.lenovo.app.Calendar.Event;
import com.lenovo.app.Calendar.EventManager;
import com.lenovo.app.Calendar.EventsList;
import com.lenovo.app.Calendar.FestivalClass;
import com.lenovo.app.Calendar.Log;
import com.lenovo.app.Calendar.LunarDate;
import com.lenovo.app.Calendar.MonthActivityNew;
import com.lenovo.app.Calendar.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarEventWidget extends AppWidgetProvider {

	/** day of week ui id */
	private static final int[] DAY_OF_WEEK_TEXT_IDS = { R.id.Day1Text,
			R.id.Day2Text, R.id.Day3Text, R.id.Day4Text, R.id.Day5Text,
			R.id.Day6Text, R.id.Day7Text };
	/** solar day ui id matrix */
	private static final int[][] SOLAR_ID = {
			{ R.id.Row1Col1Solar, R.id.Row1Col2Solar, R.id.Row1Col3Solar,
					R.id.Row1Col4Solar, R.id.Row1Col5Solar, R.id.Row1Col6Solar,
					R.id.Row1Col7Solar },
			{ R.id.Row2Col1Solar, R.id.Row2Col2Solar, R.id.Row2Col3Solar,
					R.id.Row2Col4Solar, R.id.Row2Col5Solar, R.id.Row2Col6Solar,
					R.id.Row2Col7Solar },
			{ R.id.Row3Col1Solar, R.id.Row3Col2Solar, R.id.Row3Col3Solar,
					R.id.Row3Col4Solar, R.id.Row3Col5Solar, R.id.Row3Col6Solar,
					R.id.Row3Col7Solar },
			{ R.id.Row4Col1Solar, R.id.Row4Col2Solar, R.id.Row4Col3Solar,
					R.id.Row4Col4Solar, R.id.Row4Col5Solar, R.id.Row4Col6Solar,
					R.id.Row4Col7Solar },
			{ R.id.Row5Col1Solar, R.id.Row5Col2Solar, R.id.Row5Col3Solar,
					R.id.Row5Col4Solar, R.id.Row5Col5Solar, R.id.Row5Col6Solar,
					R.id.Row5Col7Solar },
			{ R.id.Row6Col1Solar, R.id.Row6Col2Solar, R.id.Row6Col3Solar,
					R.id.Row6Col4Solar, R.id.Row6Col5Solar, R.id.Row6Col6Solar,
					R.id.Row6Col7Solar } };
	/** digit images for the day number (units digit) */
	private static final int[] NumPicId = { R.drawable.widget_num_0,
			R.drawable.widget_num_1, R.drawable.widget_num_2,
			R.drawable.widget_num_3, R.drawable.widget_num_4,
			R.drawable.widget_num_5, R.drawable.widget_num_6,
			R.drawable.widget_num_7, R.drawable.widget_num_8,
			R.drawable.widget_num_9 };
	/** digit images for the day number (tens digit) */
	private static final int[] NumPicId_x = { R.drawable.widget_num_0_x,
			R.drawable.widget_num_1_x, R.drawable.widget_num_2_x,
			R.drawable.widget_num_3_x };

	private static final int ROW_NUM = 6; // a month grid row number is 6
	private static final int COL_NUM = 7; // a month grid colum number is 7

	public static final String ACTION_PREV_MONTH = "com.lenovo.app.Calendar.ACTION_UPDATE_PREV_MONTH";
	public static final String ACTION_NEXT_MONTH = "com.lenovo.app.Calendar.ACTION_UPDATE_NEXT_MONTH";
	public static final String ACTION_EVENT_CHANGED = "CalendarEventWidget_EventChanged";
	public static final String ACTION_PREF_CHANGED = "CalendarEventWidget_PrefChanged";

	public static final String UPDATE_PREV_MONTH = "Update_PrevMonth";
	public static final String UPDATE_NEXT_MONTH = "Update_NextMonth";
	public static final String UPDATE_EVENT_CHANGED = "Update_EventChanged";
	public static final String UPDATE_DATE_CHANGED = "Update_DateChanged";
	public static final String UPDATE_PREF_CHANGED = "Update_PrefChanged";
	public static final String UPDATE_TIME_CHANGED = "Update_TimeChanged";

	/**
	 * mYear and mMonth hold the month shown in the grid, with the month 0-based as in Calendar.
	 * mDay is the last day of month seen and is compared on each relayed tick. All three are
	 * static, so they last only as long as the process, and a new process starts on the current
	 * month.
	 */
	private static int mYear = Calendar.getInstance().get(Calendar.YEAR);
	private static int mMonth = Calendar.getInstance().get(Calendar.MONTH);
	private static int mDay = 1;
	/**
	 * Holds the first-day-of-week preference, as read in updateMonthGridUI, for use by drawSolar.
	 */
	private static int mFirstDayOfWeek;// 1: Sunday,2 Monday
	/**
	 * Always replaced by a fresh instance before a build; the helper methods write into whichever
	 * instance this holds.
	 */
	private static RemoteViews mWidgetView = null;
	private static SharedPreferences mSharedPref = null;
	/**
	 * Rebuilt in updateMonthGridUI for mYear/mMonth and read by drawSolar, so drawSolar must run
	 * after it.
	 */
	private static MonthDisplayHelper mMonthHelper = null;

	private static final long MSEC_IN_1_DAY = 86400000;
	/**
	 * setNextMonth clamps to these bounds: going back from January 1910 gives December 1909, which
	 * is reset to January 1910; going forward from December 2050 is reset to December 2050.
	 */
	private static final int MIN_YEAR = 1910;
	private static final int MAX_YEAR = 2050;

	@Override
	public void onReceive(Context context, Intent intent) {

		// The base class turns the standard widget broadcasts into onUpdate, onEnabled, onDisabled
		// and the like; the custom actions below are handled in addition.
		super.onReceive(context, intent);

		String action = intent.getAction();
		Log.i("CalendarEventWidget onReceive action = " + action);

		// A tap on an arrow does not move the month here; it starts the handler service with the
		// matching UPDATE_ action.
		if (ACTION_PREV_MONTH.equals(action)
				|| ACTION_NEXT_MONTH.equals(action)) {
			Intent it_Update = new Intent(context,
					WidgetUpdateHandlerService.class);
			if (ACTION_PREV_MONTH.equals(action)) {
				it_Update.setAction(UPDATE_PREV_MONTH);
			} else if (ACTION_NEXT_MONTH.equals(action)) {
				it_Update.setAction(UPDATE_NEXT_MONTH);
			}
			context.startService(it_Update);
		} else if (Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName thisWidget = new ComponentName(context,
					CalendarEventWidget.class);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			if (appWidgetIds.length > 0) {
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				setWidgetDate(year, month, day);
				RemoteViews widgetView = update(context);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
			}

		} else if (CalendarEventUpdateService.ACTION_LENOVO_TIME_TICK
				.equals(action)) {
			// Runs once a minute but rebuilds only when the day of the month differs from mDay.
			// For example, mDay 14 at 23:59 causes no work, and 15 at 00:00 causes a rebuild. mDay
			// is updated even when no instance exists.
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// refresh only when the day has changed
			if (day != mDay) {
				mDay = day;
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				ComponentName thisWidget = new ComponentName(context,
						CalendarEventWidget.class);
				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(thisWidget);
				if (appWidgetIds.length > 0) {
					int year = cal.get(Calendar.YEAR);
					int month = cal.get(Calendar.MONTH);
					// This also takes the grid back to the current month, leaving any month the
					// user had browsed to.
					setWidgetDate(year, month, day);
					RemoteViews widgetView = update(context);
					Log.i("updateAppWidget");
					appWidgetManager.updateAppWidget(appWidgetIds,
							widgetView);
				}
			}
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.i("CalendarEventWidget -- onEnabled");

		Calendar c = Calendar.getInstance();
		// Each time a first instance is added, the grid starts on the current month, and the
		// service that relays ticks and data changes is started.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);

		// Start Update Service
		Intent intent = new Intent(context, CalendarEventUpdateService.class);
		context.startService(intent);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.i("CalendarEventWidget -- onDisabled");

		// Stop Update Service
		Intent intent = new Intent(context, CalendarEventUpdateService.class);
		// Called once the last instance is removed, so the relay service stops only when nothing
		// is left to update.
		context.stopService(intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.i("CalendarEventWidget -- onUpdate");
		// Builds from the stored mYear/mMonth rather than today, so a month the user browsed to
		// survives a periodic update.
		RemoteViews widgetView = updateWidgetUI(context);
		if (widgetView != null) {
			Log.i("updateAppWidget");
			appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
		}
	}

	public static RemoteViews update(Context context) {
		return updateWidgetUI(context);
	}

	private static RemoteViews updateWidgetUI(Context context) {
		// A new RemoteViews is made on every call, so no click or text actions from an earlier
		// build carry over. The order matters, because updateMonthGridUI sets mMonthHelper before
		// drawSolar reads it.
		if (mWidgetView != null)
			mWidgetView = null;

		mWidgetView = initWidgetUIView(context);

		if (mWidgetView != null) {
			// update year and month
			updateTitleYearMonth(context);
			// add button click listener event
			setButtonListener(context);
			// update day and lunar date
			updateDayAndWeek(context);
			// update month grid view
			updateMonthGridUI(context);
			// update todo event text
			updateEventText(context);
		}
		return mWidgetView;
	}

	private static void updateTitleYearMonth(Context context) {
		Log.i("updateTitleYearMonth -- mYear = " + mYear + "mMonth = " + mMonth);
		if (mWidgetView == null)
			updateWidgetUI(context);

		if (mWidgetView != null) {
			// mMonth is 0-based, so mMonth 2 shows as 3. Chinese locales use the year and month
			// suffix strings, and all other languages get the form "year - month".
			String yearmonth = String.valueOf(mYear)
					+ context.getResources().getString(R.string.year_text)
					+ String.valueOf(mMonth + 1)
					+ context.getResources().getString(R.string.month_text);
			if (!Locale.getDefault().getLanguage().equals("zh")) {
				yearmonth = String.valueOf(mYear) + " - "
						+ String.valueOf(mMonth + 1);
			}
			mWidgetView.setTextViewText(R.id.TVYearMonth, yearmonth);
		}
	}

	private static void updateDayAndWeek(Context context) {
		if (mWidgetView == null)
			updateWidgetUI(context);

		if (mWidgetView != null) {
			// Uses the real current date, not mYear/mMonth, so the large date area shows today
			// even while the grid shows another month. It also refreshes mDay.
			Calendar c = Calendar.getInstance();
			int day = c.get(Calendar.DAY_OF_MONTH);
			if (day != mDay)
				mDay = day;
			
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			// update lunar date
			String lunardate = LunarDate.getLunarDateBySolarDate(context, year, month, day);
			mWidgetView.setTextViewText(R.id.TVLunarDate, lunardate);

			// A solar festival takes precedence. Otherwise the date is converted to lunar, and its
			// first three values go to the lunar festival lookup. When both return 0, the label is
			// hidden with INVISIBLE, which keeps its space in the layout.
			int resolveResId = FestivalClass.GetFestivalFromSolarDate(year, month, day);
			if (resolveResId != 0) {
				String strFestivalDate = context.getString(resolveResId);
				mWidgetView.setViewVisibility(R.id.TVFestival, View.VISIBLE);
				mWidgetView.setTextViewText(R.id.TVFestival, strFestivalDate);
			} else {
				long[] iLunardate = LunarDate.calculateLunarDate(year, month, day);
				resolveResId = FestivalClass.GetFestivalFromLunarDate((int) iLunardate[0], (int) iLunardate[1], (int) iLunardate[2], year, month, day);
				if (resolveResId != 0) {
					String strFestivalDate = context.getString(resolveResId);
					mWidgetView.setViewVisibility(R.id.TVFestival, View.VISIBLE);
					mWidgetView.setTextViewText(R.id.TVFestival, strFestivalDate);
				} else {
					mWidgetView.setViewVisibility(R.id.TVFestival, View.INVISIBLE);
				}
			}

			// update day
			mWidgetView.setImageViewResource(R.id.IVDayNum1, NumPicId_x[day / 10]);
			mWidgetView.setImageViewResource(R.id.IVDayNum2, NumPicId[day % 10]);

			// update week
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			String[] dataItems = context.getResources().getStringArray(
					R.array.day_inweek_text);
			mWidgetView.setTextViewText(R.id.TVDayOfWeek,
					dataItems[dayOfWeek - 1]);
		}
	}

	/**
	 * to update today event
	 * 
	 * @param context
	 */
	private static void updateEventText(Context context) {
		if (mWidgetView == null)
			updateWidgetUI(context);
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Today's events are those from midnight today up to midnight tomorrow.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long from = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, 1);
		long to = c.getTimeInMillis();
		ArrayList<Integer> events = EventManager.getEventsInTimeDuration(
				context, from, to);

		if (events.size() == 0) {
			mWidgetView.setTextViewText(R.id.TVEventText,
					context.getResources().getString(R.string.no_todo));
		}
		mWidgetView.setTextViewText(R.id.TVEventTextLine2, " ");
		mWidgetView.setTextViewText(R.id.TVEventTextLine3, " ");
		for (int i = 0; i < events.size(); i++) {
			Event event = new Event(context, events.get(i).intValue());

			String strText = getEventShowText(context, event);
			if (i == 0) {
				mWidgetView.setTextViewText(R.id.TVEventText, strText);
			}
			if (i == 1 && events.size() >= 2) {
				mWidgetView.setTextViewText(R.id.TVEventTextLine2, strText);
			}
			if (i == 2) {
				if (events.size() >= 3) {
					mWidgetView.setTextViewText(R.id.TVEventTextLine3, strText);
				}
				break;
			}
		}
		// Opens the day view for today, with the month 0-based in "MONTH". The LayoutIDWidgetDay
		// intent in setButtonListener also targets DayDetail with request code 0. PendingIntent
		// matching ignores extras, so both taps share one PendingIntent, and FLAG_UPDATE_CURRENT
		// here puts today's extras on it.
		Intent intent = new Intent(context, DayDetail.class);  
		intent.putExtra("YEAR", year);
		intent.putExtra("MONTH", month);
		intent.putExtra("DAY", day);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingIntent = PendingIntent.getActivity(context,  
		0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
		mWidgetView.setOnClickPendingIntent(R.id.LayoutIDWidgetEvent, pendingIntent);
	}

	/**
	 * Each line is either the all-day string or the start time as 24-hour "kk:mm", followed by two
	 * spaces and the title. A timed event at 9:05 gives "09:05  title".
	 */
	private static String getEventShowText(Context context, Event event) {
		StringBuffer strBuf = new StringBuffer();
		if (event.getIsAllDay()) {
			strBuf.append(context.getResources()
					.getString(R.string.str_all_day));
		} else {
			strBuf.append(DateFormat.format("kk:mm", event.getBeginTime())
					.toString());
		}
		strBuf.append("  ");
		strBuf.append(event.getTitle());
		return strBuf.toString();
	}

	private static void updateMonthGridUI(Context context) {
		if (mWidgetView == null)
			updateWidgetUI(context);
		// The same file and mode CalendarEventUpdateService uses, so a value written in another
		// process is read here. The default gives a Sunday-first grid.
		if (mSharedPref == null) {
			// Uses the same preference file and multi-process mode as CalendarEventUpdateService,
			// so a value written in another process is read here. The default, Calendar.SUNDAY,
			// gives a Sunday-first grid.
			mSharedPref = context.getSharedPreferences("LenovoCalendarPreferences",
					Context.MODE_MULTI_PROCESS);
		}
		if (mSharedPref != null) {
			mFirstDayOfWeek = mSharedPref.getInt(
					"PreferenceFirstDayInWeek", Calendar.SUNDAY);
		}

		// update weekday text
		String[] dataItems;
		// Only MONDAY selects Monday-first headers; any other stored value gets the Sunday-first
		// headers.
		if (mFirstDayOfWeek == Calendar.MONDAY) {
			dataItems = context.getResources().getStringArray(
					R.array.str_array_weekday_begin_mon_short);
		} else {
			dataItems = context.getResources().getStringArray(
					R.array.str_array_weekday_begin_sun_short);
		}
		for (int i = 0; i < DAY_OF_WEEK_TEXT_IDS.length; i++) {
			mWidgetView.setTextViewText(DAY_OF_WEEK_TEXT_IDS[i], dataItems[i]);
		}

		// show month helper
		mMonthHelper = new MonthDisplayHelper(mYear, mMonth, mFirstDayOfWeek);
		for (int row = 0; row < ROW_NUM; row++) {
			for (int col = 0; col < COL_NUM; col++) {
				// draw solar date
				drawSolar(context, row, col);
			}
		}
	}

	private static void drawSolar(Context context, int row, int col) {
		if (mWidgetView == null)
			updateWidgetUI(context);
		// day is the number shown in the cell, which may belong to the previous or next month;
		// bIsCurMonth tells the two apart.
		int day = mMonthHelper.getDayAt(row, col);
		int id = SOLAR_ID[row][col];
		boolean bIsCurMonth = mMonthHelper.isWithinCurrentMonth(row, col);
		int color;
		boolean isWeekEnd = false;
		Calendar cal = Calendar.getInstance();
		int curYear = cal.get(Calendar.YEAR);
		int curMonth = cal.get(Calendar.MONTH);
		int curDay = cal.get(Calendar.DAY_OF_MONTH);

		// judge if weekend
		if (mFirstDayOfWeek == Calendar.SUNDAY) {
			if (col == 0 || col == 6)
				isWeekEnd = true;
			else
				isWeekEnd = false;
		} else if (mFirstDayOfWeek == Calendar.MONDAY) {
			if (col == 5 || col == 6)
				isWeekEnd = true;
			else
				isWeekEnd = false;
		}
		if (bIsCurMonth) {
			mWidgetView.setViewVisibility(id, View.VISIBLE);
			if (isWeekEnd) {
				color = context.getResources().getColor(
						R.color.color_widget_44_weekend);
			} else {
				color = context.getResources().getColor(
						R.color.color_widget_44_this_month);
			}
		} else {
			// Cells from neighbouring months get the other-month colour, but they are hidden with
			// INVISIBLE, which keeps the grid's shape.
			color = context.getResources().getColor(
					R.color.color_widget_44_other_month);
			mWidgetView.setViewVisibility(id, View.INVISIBLE);			
		}
		// The today background appears only when the shown month is the real current month and the
		// cell belongs to it. This stops the same day number from a neighbouring month, or from a
		// browsed month, being marked. Otherwise the background resource is cleared to 0.
		if (bIsCurMonth && day == curDay && mMonth == curMonth && mYear == curYear)
			mWidgetView.setInt(id, "setBackgroundResource",
					R.drawable.widget_today_grid_bg);
		else {
			mWidgetView.setInt(id, "setBackgroundResource", 0);
		}
		mWidgetView.setTextColor(id, color);

		mWidgetView.setTextViewText(id, String.valueOf(day));
	}

	/**
	 * add all button click listener event, when click button update UI and
	 * start activity.
	 * 
	 * @param context
	 */
	private static void setButtonListener(Context context) {
		if (mWidgetView == null)
			updateWidgetUI(context);

		if (mWidgetView != null) {
			// previous month icon
			Intent prevI = new Intent();
			prevI.setAction(ACTION_PREV_MONTH);
			PendingIntent prevPI = PendingIntent.getBroadcast(context, 0, prevI,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mWidgetView.setOnClickPendingIntent(R.id.IVPrevMonth, prevPI);

			// next month icon
			Intent nextI = new Intent();
			nextI.setAction(ACTION_NEXT_MONTH);
			PendingIntent nextPI = PendingIntent.getBroadcast(context, 0, nextI,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mWidgetView.setOnClickPendingIntent(R.id.IVNextMonth, nextPI);

			// todo list icon
			Intent listI = new Intent();
			listI.setClass(context, EventsList.class);
			PendingIntent listPI = PendingIntent.getActivity(context, 0, listI,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mWidgetView.setOnClickPendingIntent(R.id.IVEventsList, listPI);

			// new event icon
			Intent editI = new Intent();
			editI.setClass(context, EditEventNew.class);
			PendingIntent editPI = PendingIntent.getActivity(context, 0, editI,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mWidgetView.setOnClickPendingIntent(R.id.IVNewEvent, editPI);

			// date area start day activity
			Intent dayI = new Intent(context, DayDetail.class);
			PendingIntent dayPI = PendingIntent.getActivity(context, 0, dayI,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mWidgetView.setOnClickPendingIntent(R.id.LayoutIDWidgetDay, dayPI);

			// grid area start month activity
			Intent monthI = new Intent(context, MonthActivityNew.class);
			PendingIntent monthPI = PendingIntent.getActivity(context, 0,
					monthI, PendingIntent.FLAG_UPDATE_CURRENT);
			mWidgetView.setOnClickPendingIntent(R.id.LayoutIDWidgetMonth,
					monthPI);
		}
	}

	/**
	 * update widget current date
	 * 
	 * @param context
	 * @param bNext
	 * @return
	 */
	public static RemoteViews setNextMonth(Context context, boolean bNext) {
		if (mWidgetView != null)
			mWidgetView = null;

		// Steps one month with year wrap: December forward becomes January of the next year, and
		// January back becomes December of the previous year. The clamp to MIN_YEAR..MAX_YEAR
		// comes after the step.
		if (bNext) {
			if (mMonth == Calendar.DECEMBER) {
				mYear++;
				mMonth = Calendar.JANUARY;
			} else
				mMonth++;
		} else {
			if (mMonth == Calendar.JANUARY) {
				mYear--;
				mMonth = Calendar.DECEMBER;
			} else
				mMonth--;
		}

		if (mYear < MIN_YEAR) {
			mYear = MIN_YEAR;
			mMonth = Calendar.JANUARY;
		} else if (mYear > MAX_YEAR) {
			mYear = MAX_YEAR;
			mMonth = Calendar.DECEMBER;
		}

		Log.i("setNextMonth -- mYear = " + mYear + "mMonth = " + mMonth);
		// updateWidgetUI replaces this instance with another new one. The returned views are the
		// fully built ones from that call.
		mWidgetView = initWidgetUIView(context);
		if (mWidgetView != null) {
			Log.i("setNextMonth -- mWidgetView != null");
			updateWidgetUI(context);
		}
		return mWidgetView;
	}

	private static RemoteViews initWidgetUIView(Context context) {
		// A plain constructor call, so the result is never null, and the null checks after it
		// always pass.
		return new RemoteViews(context.getPackageName(),
				R.layout.calendar_event_widget_layout);
	}

	/**
	 * Besides setting the shown month, it sets mDay, so the next relayed tick counts the day as
	 * already seen.
	 */
	private static void setWidgetDate(int iYear, int iMonth, int iDay) {
		mYear = iYear;
		mMonth = iMonth;
		mDay = iDay;
	}
}
