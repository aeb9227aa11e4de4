/*
 * Draws a home-screen calendar widget as a 6×7 month grid, where each cell shows the day number, a
 * lunar or festival label, and an event marker. All state is static and shared by every widget
 * instance: the month shown, the current RemoteViews, the preferences, the MonthDisplayHelper and
 * the events cursor. Button taps send broadcasts, which onReceive forwards to
 * CalendarWidgetUpdateService as UPDATE_* actions. Date, time, timezone and tick broadcasts reset
 * the view to the current month and redraw it. Every redraw builds a new RemoteViews and then
 * fills it in order: click intents, title, then grid. The grid step builds the MonthDisplayHelper
 * that the per-cell drawing methods read.
 */
package com.lenovo.app.Calendar.WidgetProvider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.app.Calendar.EditEventNew;
import com.lenovo.app.Calendar.EventManager;
import com.lenovo.app.Calendar.FestivalClass;
import com.lenovo.app.Calendar.Log;
import com.lenovo.app.Calendar.LunarDate;
import com.lenovo.app.Calendar.MonthActivityNew;
import com.lenovo.app.Calendar.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarWidget extends AppWidgetProvider {
    /**
     * Actions carried by the broadcast PendingIntents on the previous, next and today buttons;
     * onReceive matches on these strings.
     */
    public static final String ACTION_PREV_MONTH = "com.lenovo.app.Calendar.ACTION_WIDGET_PREV_MONTH";
    public static final String ACTION_NEXT_MONTH = "com.lenovo.app.Calendar.ACTION_WIDGET_NEXT_MONTH";
    public static final String ACTION_TODAY = "com.lenovo.app.Calendar.ACTION_WIDGET_TODAY";
    public static final String ACTION_PREF_CHANGED = "CalendarWidget_PrefChanged";
    public static final String ACTION_EVENT_CHANGED = "CalendarWidget_EventChanged";

    /**
     * Actions set on the intent sent to CalendarWidgetUpdateService, so it can tell which button
     * was pressed.
     */
    public static final String UPDATE_PREV_MONTH = "Update_PrevMonth";
    public static final String UPDATE_NEXT_MONTH = "Update_NextMonth";
    public static final String UPDATE_TODAY = "Update_Today";
    public static final String UPDATE_PREF_CHANGED = "Update_Widget_PrefChanged";
    public static final String UPDATE_EVENT_CHANGED = "Update_Widget_EventChanged";

    /**
     * Holds the view being filled by the draw helpers. Each redraw replaces it with a new instance
     * instead of reusing the old one.
     */
    private static RemoteViews mWidgetView = null;
    private static SharedPreferences mSharedPref = null;
    /**
     * Reread from preferences on every grid draw. It selects the header labels and which columns
     * get the weekend colour.
     */
    private static int mFirstDayOfWeek = Calendar.SUNDAY;
    /**
     * Rebuilt in updateMonthGridUI for mYear/mMonth. drawSolar, drawLunar and updateEventIcon all
     * read it, so it must exist before any cell is drawn.
     */
    private static MonthDisplayHelper mMonthHelper = null;

    /**
     * This is the month shown, shared by all instances. mMonth is zero-based like Calendar.MONTH.
     * A new process starts on the current month.
     */
    private static int mYear = Calendar.getInstance().get(Calendar.YEAR);
    private static int mMonth = Calendar.getInstance().get(Calendar.MONTH);
    /**
     * Grid size; each ID table below has 6 rows of 7 entries to match these bounds.
     */
    private static final int ROW_NUM = 6;
    private static final int COL_NUM = 7;   
    private static final long MSEC_IN_1_DAY = 24 * 3600 * 1000;
    /**
     * Limits for the shown year, applied only by setNextMonth and gotoToday.
     */
    private static final int MIN_YEAR = 1910;
    private static final int MAX_YEAR = 2050;
    /**
     * Opened by the first cell that needs it and closed after the last cell, so one grid redraw
     * queries the events table once.
     */
    private static Cursor mEventsCursor = null;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled; the checks below only handle the extra actions.
        super.onReceive(ctx, intent);
        
		String action = intent.getAction();
		boolean bIntNextMonth = ACTION_NEXT_MONTH.equals(action);
		boolean bIntPrevMonth = ACTION_PREV_MONTH.equals(action);
		boolean bIntToday = ACTION_TODAY.equals(action);
		// Button actions are not drawn here. They are only translated into an UPDATE_* action and
		// passed to the service.
		if (bIntPrevMonth || bIntNextMonth || bIntToday) {
		    Intent updateIntent = new Intent(ctx, CalendarWidgetUpdateService.class);

            if (ACTION_PREV_MONTH.equals(action)) {
                updateIntent.setAction(UPDATE_PREV_MONTH);
            } else if (ACTION_NEXT_MONTH.equals(action)) {
                updateIntent.setAction(UPDATE_NEXT_MONTH);
            } else if (ACTION_TODAY.equals(action)) {
                updateIntent.setAction(UPDATE_TODAY);
            }
            ctx.startService(updateIntent);
		}
		else if (Intent.ACTION_DATE_CHANGED.equals(action) ||
                Intent.ACTION_TIME_CHANGED.equals(action) ||
                Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            
	        // A clock change sends the display back to the current month and pushes one view to
	        // every placed instance. Nothing is drawn when no instance exists.
	        AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
	        ComponentName calendarWidget = new ComponentName(ctx, CalendarWidget.class);
	        int[] widgetIDs = widgetManager.getAppWidgetIds(calendarWidget);
	        if (widgetIDs.length > 0) {
                Calendar calendar = Calendar.getInstance();
	            mYear = calendar.get(Calendar.YEAR);
	            mMonth = calendar.get(Calendar.MONTH);
	            
	            // update reads mYear/mMonth, so they must be set before this call.
	            RemoteViews widgetView = update(ctx);
	            Log.i("updateAppWidget");
	            widgetManager.updateAppWidget(widgetIDs, widgetView);
	        }
		}
	    else if ("lenovo3.intent.action.TIME_TICK".equals(action)) {
	            // Handles the custom tick broadcast. It redraws at most once per change of day of
	            // month, using mDay as the last day seen.
	            Calendar calendar = Calendar.getInstance();
	            int curDay = calendar.get(Calendar.DATE);
	            // mDay starts at 0 and Calendar.DATE is 1–31, so the first tick the process sees
	            // always redraws. Later ticks redraw only when the day of month changes.
	            if (curDay != mDay) {
	                // mDay is updated even when no instance is placed, so the next tick on the
	                // same day does nothing.
	                mDay = curDay;	                
	                AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
	                ComponentName calendarWidget = new ComponentName(ctx, CalendarWidget.class);
	                int[] widgetIDs = widgetManager.getAppWidgetIds(calendarWidget);
	                if (widgetIDs.length > 0) {
	                    mYear = calendar.get(Calendar.YEAR);
	                    mMonth = calendar.get(Calendar.MONTH);
	                    
	                    RemoteViews widgetView = update(ctx);
	                    Log.i("updateAppWidget");
	                    widgetManager.updateAppWidget(widgetIDs, widgetView);
	                }
	            }
	    }
    }

    @Override
    public void onEnabled(Context ctx) {
        // Runs when the first instance is placed. It resets the shown month to today and starts
        // CalendarWidgetService, which onDisabled stops once the last instance is removed.
        super.onEnabled(ctx);
        
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        
        Intent serviceIntent = new Intent(ctx, CalendarWidgetService.class);
        ctx.startService(serviceIntent);
    }

    @Override
    public void onDisabled(Context ctx) {
        super.onDisabled(ctx);
        Intent serviceIntent = new Intent(ctx, CalendarWidgetService.class);
        ctx.stopService(serviceIntent);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Draws whatever month is currently stored, without resetting to today, and applies it
        // only to the IDs passed in.
        super.onUpdate(ctx, appWidgetManager, appWidgetIds);
        
        Log.i("CalendarEventWidget -- onUpdate");
		final RemoteViews view = updateWidgetUI(ctx);
        if (view != null) {
            Log.i("updateAppWidget");
            appWidgetManager.updateAppWidget(appWidgetIds, view);
        }
    }
   
    /**
     * Public entry point for other classes; it draws exactly as updateWidgetUI does.
     */
    public static RemoteViews update(Context ctx) {
    	return updateWidgetUI(ctx);
    	
    }
    
    // Private amd static interface.
    private static RemoteViews updateWidgetUI(Context ctx) {
        // A new view is built on every call, so earlier text, colours and visibility never carry
        // over into the next draw.
        if (mWidgetView != null) mWidgetView = null;
        mWidgetView = initWidgetUIView(ctx);

        if (mWidgetView != null) {
            setBtnClickListener(ctx);
            updateTitleYearMonth(ctx);
            updateMonthGridUI(ctx);
        }
        return mWidgetView;
    }
    
    /**
     * All five PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. They stay distinct
     * because the two activity intents name different classes and the three broadcasts carry
     * different actions.
     */
    private static void setBtnClickListener(Context ctx) {
        Intent i;

        //// Month
        i = new Intent(ctx, MonthActivityNew.class);
        PendingIntent monthPendingIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mWidgetView.setOnClickPendingIntent(R.id.IVHome, monthPendingIntent);

        //// Event
        i = new Intent();
        i.setClass(ctx, EditEventNew.class);
        PendingIntent editingEventPendingIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mWidgetView.setOnClickPendingIntent(R.id.IVAdd, editingEventPendingIntent);

        //// Prev Month
        i = new Intent();
        i.setAction(ACTION_PREV_MONTH);
        // The broadcast names no component, so it reaches receivers through the action alone;
        // onReceive recognises it by ACTION_PREV_MONTH.
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mWidgetView.setOnClickPendingIntent(R.id.IVPrev, prevPendingIntent);

        //// Next Month
        i = new Intent();
        i.setAction(ACTION_NEXT_MONTH);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mWidgetView.setOnClickPendingIntent(R.id.IVNext, nextPendingIntent);

        //// Today
        i = new Intent();
        i.setAction(ACTION_TODAY);
        PendingIntent todayPendingIntent = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mWidgetView.setOnClickPendingIntent(R.id.IVToday, todayPendingIntent);
    }

    private static void updateTitleYearMonth(Context ctx) {
        Log.i("updateTitleYearMonth -- mYear = " + mYear + "mMonth = " + mMonth);
        if (mWidgetView == null) updateWidgetUI(ctx);
        if (mWidgetView != null) {
            // Title is the year, " - ", then the month as two digits. mMonth is zero-based, so
            // mMonth 2 gives "03" and mMonth 10 gives "11".
            String yearmonth = String.valueOf(mYear) + " - ";
            yearmonth += (mMonth + 1 < 10) ? "0" : "";
            yearmonth += String.valueOf(mMonth + 1);
            mWidgetView.setTextViewText(R.id.TVYearMonth, yearmonth);
        }
    }
    
    private static final int[] DAY_OF_WEEK_TEXT_IDS = {
        R.id.TVDay1, R.id.TVDay2, R.id.TVDay3, R.id.TVDay4, R.id.TVDay5, R.id.TVDay6, R.id.TVDay7, };
    private static void updateMonthGridUI(Context ctx) {
        if (mWidgetView == null) updateWidgetUI(ctx);
        // MODE_MULTI_PROCESS lets the file be reread when another process changes it. The
        // first-day value is fetched on every draw and defaults to Sunday.
        if (mSharedPref == null)
            mSharedPref = ctx.getSharedPreferences("LenovoCalendarPreferences", Context.MODE_MULTI_PROCESS);
        if (mSharedPref != null) mFirstDayOfWeek = mSharedPref.getInt("PreferenceFirstDayInWeek",
                                                                                        Calendar.SUNDAY);
        // Set day of week title
        String[] nStrArray = null;
        // Only Monday selects the Monday-first labels; every other stored value gets the
        // Sunday-first labels.
        if (mFirstDayOfWeek == Calendar.MONDAY)
            nStrArray = ctx.getResources().getStringArray(R.array.str_array_weekday_begin_mon_short);
        else
            // Calendar.SUNDAY
            nStrArray = ctx.getResources().getStringArray(R.array.str_array_weekday_begin_sun_short);

        // Assumes each weekday string array holds at least 7 entries, one for each header view.
        for (int i = 0; i < DAY_OF_WEEK_TEXT_IDS.length; i++)
            mWidgetView.setTextViewText(DAY_OF_WEEK_TEXT_IDS[i], nStrArray[i]);
        
        // Must come after mFirstDayOfWeek is read, because the helper's column layout depends on
        // the first day of the week.
        mMonthHelper = new MonthDisplayHelper(mYear, mMonth, mFirstDayOfWeek);

        // Each cell draws its number, then its lunar text, then its event icon. The icon of the
        // final cell (row 5, col 6) closes the shared cursor, so this loop order matters.
        for (int row = 0; row < ROW_NUM; row++) {
            for (int col = 0; col < COL_NUM; col++) {
                drawSolar(ctx, row, col);
                drawLunar(ctx, row, col);
                updateEventIcon(ctx, row, col);
            }
        }
    }

    /**
     * Outer index is row 0–5 (R1–R6), inner index is column 0–6 (C1–C7), matching the helper's row
     * and column.
     */
    private static final int[][] SOLAR_ID = {
        {R.id.TVSolarR1C1, R.id.TVSolarR1C2, R.id.TVSolarR1C3, R.id.TVSolarR1C4, 
        R.id.TVSolarR1C5, R.id.TVSolarR1C6, R.id.TVSolarR1C7},
        {R.id.TVSolarR2C1, R.id.TVSolarR2C2, R.id.TVSolarR2C3, R.id.TVSolarR2C4,
        R.id.TVSolarR2C5, R.id.TVSolarR2C6, R.id.TVSolarR2C7},
        {R.id.TVSolarR3C1, R.id.TVSolarR3C2, R.id.TVSolarR3C3, R.id.TVSolarR3C4,
        R.id.TVSolarR3C5, R.id.TVSolarR3C6, R.id.TVSolarR3C7},
        {R.id.TVSolarR4C1, R.id.TVSolarR4C2, R.id.TVSolarR4C3, R.id.TVSolarR4C4, 
        R.id.TVSolarR4C5, R.id.TVSolarR4C6, R.id.TVSolarR4C7},
        {R.id.TVSolarR5C1, R.id.TVSolarR5C2, R.id.TVSolarR5C3, R.id.TVSolarR5C4, 
        R.id.TVSolarR5C5, R.id.TVSolarR5C6, R.id.TVSolarR5C7},
        {R.id.TVSolarR6C1, R.id.TVSolarR6C2, R.id.TVSolarR6C3, R.id.TVSolarR6C4, 
        R.id.TVSolarR6C5, R.id.TVSolarR6C6, R.id.TVSolarR6C7}, };
    private static void drawSolar(Context ctx, int row, int col){
        if (mWidgetView == null) updateWidgetUI(ctx);
        // Set day of month
        int day = mMonthHelper.getDayAt(row, col);
        int id = SOLAR_ID[row][col];
        int color = 0;
        boolean bIsCurMonth = mMonthHelper.isWithinCurrentMonth(row, col);
        boolean isWeekEnd = false;
        // With Sunday first, columns 0 and 6 are Sunday and Saturday; with Monday first, columns 5
        // and 6 are Saturday and Sunday. Any other first day gets no weekend colour.
        if (mFirstDayOfWeek == Calendar.SUNDAY) {
            if ((col == 0) || (col == 6)) isWeekEnd = true;
        }
        else if (mFirstDayOfWeek == Calendar.MONDAY) {
            if ((col == 5) || (col == 6)) isWeekEnd = true;
        }
        
        // Out-of-month cells always use the other-month colour, even on weekends.
        if (bIsCurMonth) {
            if (isWeekEnd) 
                color = ctx.getResources().getColor(R.color.color_widget_calendar_weekend);
            else 
                color = ctx.getResources().getColor(R.color.color_widget_calendar_this_month);
        }
        else
            color = ctx.getResources().getColor(R.color.color_widget_calendar_other_month);
        
        mWidgetView.setTextColor(id, color);
        
        mWidgetView.setTextViewText(id, String.valueOf(day));
    }
    
    private static final int[][] LUNAR_ID = {
        {R.id.TVLunarR1C1, R.id.TVLunarR1C2, R.id.TVLunarR1C3, R.id.TVLunarR1C4, 
        R.id.TVLunarR1C5, R.id.TVLunarR1C6, R.id.TVLunarR1C7},
        {R.id.TVLunarR2C1, R.id.TVLunarR2C2, R.id.TVLunarR2C3, R.id.TVLunarR2C4,
        R.id.TVLunarR2C5, R.id.TVLunarR2C6, R.id.TVLunarR2C7},
        {R.id.TVLunarR3C1, R.id.TVLunarR3C2, R.id.TVLunarR3C3, R.id.TVLunarR3C4,
        R.id.TVLunarR3C5, R.id.TVLunarR3C6, R.id.TVLunarR3C7},
        {R.id.TVLunarR4C1, R.id.TVLunarR4C2, R.id.TVLunarR4C3, R.id.TVLunarR4C4, 
        R.id.TVLunarR4C5, R.id.TVLunarR4C6, R.id.TVLunarR4C7},
        {R.id.TVLunarR5C1, R.id.TVLunarR5C2, R.id.TVLunarR5C3, R.id.TVLunarR5C4, 
        R.id.TVLunarR5C5, R.id.TVLunarR5C6, R.id.TVLunarR5C7},
        {R.id.TVLunarR6C1, R.id.TVLunarR6C2, R.id.TVLunarR6C3, R.id.TVLunarR6C4, 
        R.id.TVLunarR6C5, R.id.TVLunarR6C6, R.id.TVLunarR6C7}, };
    @SuppressWarnings("null")
    private static void drawLunar(Context ctx, int row, int col) {
    	// Lunar text is drawn when the resource flag is false or the default language is Chinese.
    	// Otherwise these views keep the layout's content, since the view is new on each draw.
    	if (!ctx.getResources().getBoolean(R.bool.for_oversea_version) || Locale.getDefault().getLanguage().equals("zh")) {	    	
	        int curYear = mMonthHelper.getYear();
	        int curMonth = mMonthHelper.getMonth();
	        
	        int day = mMonthHelper.getDayAt(row, col);
	        boolean isCurMonth = mMonthHelper.isWithinCurrentMonth(row, col);
	        // An out-of-month cell in row 0 belongs to the previous month, and in any later row to
	        // the next month. For example, a row-0 spill-over cell while January of year Y is
	        // shown maps to December of Y-1.
	        if (!isCurMonth) {
	            if (row == 0) {
	                if (curMonth == Calendar.JANUARY) {
	                    curMonth = Calendar.DECEMBER;
	                    curYear -= 1;
	                }
	                else {
	                    curMonth = curMonth - 1;
	                }
	            }
	            else {
	                if (curMonth == Calendar.DECEMBER) {
	                    curMonth = Calendar.JANUARY;
	                    curYear = curYear + 1;
	                }
	                else {
	                    curMonth = curMonth + 1;
	                }
	            }
	        }
	        
	        int color = ctx.getResources().getColor(R.color.color_widget_calendar_this_month);
	        // Returning here leaves the cell's lunar view with its layout text and colour, because
	        // nothing below runs.
	        if ((curYear < 1900) || (curYear > 2049)) return;
	        if ((curYear == 1900) && (curMonth == Calendar.JANUARY)) return; // January of the first supported year is skipped
	
	        long[] lunarDate = null;
	        String strShow = null;
	        boolean isFestival = false;
	        // Gets solar festival
	        int solarFestivalId = FestivalClass.GetFestivalFromSolarDate(curYear, curMonth, day);
	        if (solarFestivalId != 0) {
	            strShow = ctx.getResources().getString(solarFestivalId);
	            isFestival = true;
	        }
	        // The returned array is read as: element 1 is the lunar month (used as a 1-based
	        // index) and element 2 is the lunar day. All three elements are passed to the lunar
	        // festival lookup.
	        lunarDate = LunarDate.calculateLunarDate(curYear, curMonth, day);
	        
	        // Gets lunar festival
	        int lunarFestivalId  = FestivalClass.GetFestivalFromLunarDate((int)lunarDate[0], (int)lunarDate[1], (int)lunarDate[2],
	                                                                                                        curYear, curMonth, day);
	        if (lunarFestivalId != 0) {
	            if (strShow == null)
	                strShow = ctx.getResources().getString(lunarFestivalId);
	            else
	                ctx.getResources().getString(lunarFestivalId);
	            
	            isFestival = true;
	        }
	        
	        // Gets solar term
	        int solarTermID  = FestivalClass.GetSolarTermID(curYear, curMonth, day);
	        if (solarTermID != 0) {
	            // solarTermID is 1-based, so ID 1 reads solar_term_array[0].
	            String[] solarTermArray = ctx.getResources().getStringArray(R.array.solar_term_array);
	            
	            if (strShow == null)
	                strShow = solarTermArray[solarTermID - 1];
	            else {
	                String termName = solarTermArray[solarTermID - 1];
	            }
	            
	            isFestival = true;
	        }
	        
	        // Lunar date
	        if (strShow == null) {
	            // On the first day of a lunar month, the month name from lunar_month_text is shown
	            // instead of the day, e.g. month value 3 reads index 2.
	            if (lunarDate[2] == 1) {
	                String[] month = ctx.getResources().getStringArray(R.array.lunar_month_text);
	                strShow = month[(int)lunarDate[1] - 1];
	            }
	            else {
	                strShow = LunarDate.getChinaDate(ctx, (int)lunarDate[2]);
	            }
	        }
	        
	        // In-month cells use the festival colour when any label matched and keep the
	        // this-month colour otherwise. Out-of-month cells use the other-month colour whether
	        // or not they have a festival.
	        if (isCurMonth) {
	            if (isFestival) {
	            		color = ctx.getResources().getColor(R.color.color_widget_calendar_festival);
	            }
	        }
	        else
	            color = ctx.getResources().getColor(R.color.color_widget_calendar_other_month);
	        
	        mWidgetView.setTextColor(LUNAR_ID[row][col], color);
	        mWidgetView.setTextViewText(LUNAR_ID[row][col], strShow);
    	}
    }
    
    /**
     * Event marker views, indexed by row and column in the same way as SOLAR_ID and LUNAR_ID.
     */
    private static final int[][] ICON_ID = {
        {R.id.IVEventR1C1, R.id.IVEventR1C2, R.id.IVEventR1C3, R.id.IVEventR1C4,
        R.id.IVEventR1C5, R.id.IVEventR1C6, R.id.IVEventR1C7},
        {R.id.IVEventR2C1, R.id.IVEventR2C2, R.id.IVEventR2C3, R.id.IVEventR2C4,
        R.id.IVEventR2C5, R.id.IVEventR2C6, R.id.IVEventR2C7},
        {R.id.IVEventR3C1, R.id.IVEventR3C2, R.id.IVEventR3C3, R.id.IVEventR3C4,
        R.id.IVEventR3C5, R.id.IVEventR3C6, R.id.IVEventR3C7},
        {R.id.IVEventR4C1, R.id.IVEventR4C2, R.id.IVEventR4C3, R.id.IVEventR4C4, 
        R.id.IVEventR4C5, R.id.IVEventR4C6, R.id.IVEventR4C7},
        {R.id.IVEventR5C1, R.id.IVEventR5C2, R.id.IVEventR5C3, R.id.IVEventR5C4, 
        R.id.IVEventR5C5, R.id.IVEventR5C6, R.id.IVEventR5C7},
        {R.id.IVEventR6C1, R.id.IVEventR6C2, R.id.IVEventR6C3, R.id.IVEventR6C4, 
        R.id.IVEventR6C5, R.id.IVEventR6C6, R.id.IVEventR6C7}, };
    private static void updateEventIcon(Context ctx, int row, int col) {
        boolean isVisible = false;
        // Starts from mYear/mMonth rather than the helper. The two agree because the helper is
        // built from them just before the cells are drawn.
        int curYear = mYear;
        int curMonth = mMonth;
        
        int day = mMonthHelper.getDayAt(row, col);
        boolean isCurMonth = mMonthHelper.isWithinCurrentMonth(row, col);
        // Same neighbouring-month mapping as in drawLunar: row 0 steps back a month and later rows
        // step forward, wrapping the year at January and December.
        if (!isCurMonth) {
            if (row == 0) {
                if (curMonth == Calendar.JANUARY) {
                    curMonth = Calendar.DECEMBER;
                    curYear -= 1;
                }
                else {
                    curMonth = curMonth - 1;
                }
            }
            else {
                if (curMonth == Calendar.DECEMBER) {
                    curMonth = Calendar.JANUARY;
                    curYear = curYear + 1;
                }
                else {
                    curMonth = curMonth + 1;
                }
            }
        }
        
        // The window runs from local midnight to 23:59:59 of the cell's date: one second before
        // the next midnight.
        Calendar calendar = Calendar.getInstance();
        // The six-argument set leaves milliseconds untouched, so they are cleared on the next line
        // to start exactly at midnight.
        calendar.set(curYear, curMonth, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long fromTime = calendar.getTimeInMillis();
        // add rolls over month and year. Day 31 of December plus one gives the first day of
        // January in the next year, so the window never spills past the cell's date.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long toTime = calendar.getTimeInMillis() - 1000;
        
        if (mEventsCursor == null) mEventsCursor = EventManager.getEventsTableCursor(ctx);
        if (mEventsCursor != null) {
            ArrayList<Integer> eventIDs = EventManager.getEventsInTimeDurationFromCursor(mEventsCursor, fromTime, toTime);
            // The marker is shown when the query returns at least one event ID inside the day's
            // window.
            if (eventIDs.size() != 0) isVisible = true;
        }
        // The cursor is shared by all cells and closed after the last one
        if ((row == ROW_NUM - 1) && (col == COL_NUM - 1)) {
            if (mEventsCursor != null) {
                mEventsCursor.close();
                mEventsCursor = null;
            }
        }

        Log.i("row = " + row + " col = " + col + " isVisible = " + isVisible);
        // INVISIBLE rather than GONE keeps the marker's space, so cells stay aligned whether or
        // not they have events.
        if (isVisible)
            mWidgetView.setViewVisibility(ICON_ID[row][col], View.VISIBLE);
        else
            mWidgetView.setViewVisibility(ICON_ID[row][col], View.INVISIBLE);            
    }
    
    /**
     * Steps the shared month forward or back, wrapping the year, then clamps to MIN_YEAR–MAX_YEAR.
     * Stepping back from January of MIN_YEAR gives MIN_YEAR-1, which clamps to January of
     * MIN_YEAR. Stepping forward from December of MAX_YEAR clamps to December of MAX_YEAR. The
     * caller receives the redrawn view to push.
     */
    public static RemoteViews setNextMonth(Context ctx, boolean bNext) {
        if (mWidgetView != null) mWidgetView = null;

        if (bNext) {
            if (mMonth == Calendar.DECEMBER) {
                mYear++;
                mMonth = Calendar.JANUARY;
            }
            else
                mMonth++;
        }
        else { //Prev Month
            if (mMonth == Calendar.JANUARY) {
                mYear--;
                mMonth = Calendar.DECEMBER;
            }
            else
                mMonth--;
        }
        
        if (mYear < MIN_YEAR) {
            mYear = MIN_YEAR;
            mMonth = Calendar.JANUARY;
        }
        else if (mYear > MAX_YEAR) {
            mYear = MAX_YEAR;
            mMonth = Calendar.DECEMBER;
        }
        
        Log.i("setNextMonth -- mYear = " + mYear + "mMonth = " + mMonth);
        mWidgetView = initWidgetUIView(ctx);
        if (mWidgetView != null) {
            Log.i("setNextMonth -- mWidgetView != null");
            // updateWidgetUI builds its own new view and stores it in mWidgetView, and that stored
            // view is what this method returns.
            updateWidgetUI(ctx);
        }
        return mWidgetView;
    }
    
    public static RemoteViews gotoToday(Context ctx) {
        // Resets to the device's current month, with the same year clamp as setNextMonth.
        if (mWidgetView != null) mWidgetView = null;
        
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);

        if (mYear < MIN_YEAR) {        	
            mYear = MIN_YEAR;
            mMonth = Calendar.JANUARY;
        }
        else if (mYear > MAX_YEAR) {
            mYear = MAX_YEAR;
            mMonth = Calendar.DECEMBER;
        }

        mWidgetView = initWidgetUIView(ctx);
        if (mWidgetView != null) {
            Log.i("setNextMonth -- mWidgetView != null");
            updateWidgetUI(ctx);
        }
        return mWidgetView;
    }

    /**
     * Day of month last seen by the tick handler. It starts at 0, so the first tick in a process
     * always redraws.
     */
    static int mDay = 0;

    /**
     * Each call returns a new RemoteViews inflated from the widget layout, with none of the
     * changes from an earlier draw.
     */
    private static RemoteViews initWidgetUIView(Context ctx) {
        return new RemoteViews(
                ctx.getPackageName(), R.layout.calendar_widget_layout);
    }
}
