/*
 * Home-screen widget that shows today's weekday, the year and month, and the day of month drawn as
 * two digit images. Tapping it opens the month view. updateWidgetUI builds the views for onUpdate
 * and for handleIntent. handleIntent redraws every instance on a date, time or time-zone change
 * and on the "lenovo2" tick when the day has moved. The static mDay holds the last day drawn.
 * onEnabled and onDisabled start and stop DayWidgetUpdateService with the first and last instance.
 */
package com.lenovo.app.Calendar.WidgetProvider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.lenovo.app.Calendar.Log;
import com.lenovo.app.Calendar.MonthActivityNew;
import com.lenovo.app.Calendar.R;

import java.util.Calendar;

public class DayCalendarWidget extends AppWidgetProvider {
	/**
	 * Images for the units digit, indexed by digit value 0 to 9.
	 */
	private static final int[] NUM_PIC_ID = {
		R.drawable.day_calendar_widget_num0,
		R.drawable.day_calendar_widget_num1,
		R.drawable.day_calendar_widget_num2, 
		R.drawable.day_calendar_widget_num3,
		R.drawable.day_calendar_widget_num4,
		R.drawable.day_calendar_widget_num5,
		R.drawable.day_calendar_widget_num6,
		R.drawable.day_calendar_widget_num7,
		R.drawable.day_calendar_widget_num8,
		R.drawable.day_calendar_widget_num9,
	};
	
	/**
	 * Images for the tens digit. There are only four because a day of month runs from 1 to 31, so
	 * its tens digit is 0 to 3.
	 */
	private static final int[] NUM_PIC_ID_X = {
		R.drawable.day_calendar_widget_num0_x,
		R.drawable.day_calendar_widget_num1_x,
		R.drawable.day_calendar_widget_num2_x, 
		R.drawable.day_calendar_widget_num3_x,
	};
	
	/**
	 * Holds the views from the last build, and each build replaces them.
	 */
	private static RemoteViews mWidgetView = null;	
	/**
	 * Day of month last drawn. It starts at 0, which never matches a real day, so the first tick
	 * in a new process always redraws.
	 */
	private static int mDay = 0;

	/**
	 * Called when the widget first be added to home screen.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Intent managerIntent = new Intent(context, DayWidgetUpdateService.class);
		context.startService(managerIntent);
	}
	
	/**
	 * When the last widget is removed from home screen, stop DayWidgetUpdateService.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Intent managerIntent = new Intent(context, DayWidgetUpdateService.class);
		context.stopService(managerIntent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.i("Calendar Update begin");
		RemoteViews remoteViews = updateWidgetUI(context);
		if (remoteViews != null) {
			appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		}
		Log.i("Calendar Update end");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		// A system date, time or time-zone change redraws at once, with no day check.
		if(Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			handleIntent(context, intent);
		} else if ("lenovo2.intent.action.TIME_TICK".equals(action)){
			Calendar calendar = Calendar.getInstance();
			int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
			// Example: if mDay is 14 and a tick arrives after midnight on the 15th, the widget
			// redraws. A tick that still reads 14 does nothing. Only the day of month is compared,
			// so a jump from the 15th of one month to the 15th of another does not redraw on a
			// tick.
			if (currentDay!=mDay) {
				mDay = currentDay;
				handleIntent(context, intent);
			}
		}
	}

	private static void handleIntent(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.i("DayWidget onReceive action = " + action);
		// handleIntent checks the action again, so any other action passed in does nothing.
		if (Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || "lenovo2.intent.action.TIME_TICK".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			     
			ComponentName dayWidget = new ComponentName(context, DayCalendarWidget.class);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(dayWidget);
			// When no instance is placed, no views are built.
			if (appWidgetIds.length > 0) {
			    RemoteViews remoteViews = updateWidgetView(context);
			    appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
			}
		}
	}

	/**
	 * Public wrapper around updateWidgetUI. Calling it also resets mDay to today as a side effect.
	 */
	public static RemoteViews updateWidgetView(Context context) {
		return updateWidgetUI(context);
	}

	private static RemoteViews updateWidgetUI(Context context) {
		// The previous views are dropped, so every call returns a new RemoteViews object.
		if (mWidgetView != null) {
			mWidgetView = null;
		}
		mWidgetView = new RemoteViews(context.getPackageName(), R.layout.day_calendar_widget_layout);
		if (mWidgetView != null) {
			Calendar calendar = Calendar.getInstance();
			String dayOfWeek = DateFormat.format("EEEE", calendar).toString();
			mWidgetView.setTextViewText(R.id.TVDayOfWeek, dayOfWeek);
			
			String yearMonth = DateFormat.format("yyyy-MM", calendar).toString();
			mWidgetView.setTextViewText(R.id.TVYearMonth, yearMonth);
			
			// Setting mDay here keeps the tick check matched to what was last drawn, even when the
			// draw came from onUpdate.
			mDay = calendar.get(Calendar.DAY_OF_MONTH);
			// Example: on day 27, num1 is 2 and shows NUM_PIC_ID_X[2], and num2 is 7 and shows
			// NUM_PIC_ID[7]. On day 5 the tens image is NUM_PIC_ID_X[0].
			int num1 = mDay / 10;
			int num2 = mDay % 10;
			mWidgetView.setImageViewResource(R.id.IVDayNum1, NUM_PIC_ID_X[num1]);
			mWidgetView.setImageViewResource(R.id.IVDayNum2, NUM_PIC_ID[num2]);
			
			Intent intent = new Intent(context, MonthActivityNew.class);
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from outside an
			// activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                        |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent on each
			// redraw instead of creating new ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mWidgetView.setOnClickPendingIntent(R.id.IDLayoutDayWidget, pendingIntent);
		}
		return mWidgetView;
	}
}
