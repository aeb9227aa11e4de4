/*
 * Static helpers that build explicit intents for the calendar's screens and start them from any
 * Context. Each helper passes its arguments as extras under string keys that the target activity
 * reads. Several helpers leave an extra out when its argument is zero, so zero means "no value"
 * and the target falls back on its own default. No helper keeps state, so the calls can be made in
 * any order.
 */
package com.lenovo.app.Calendar;

import android.content.Context;
import android.content.Intent;

import com.lenovo.app.Calendar.Tool.AddBirthday;
import com.lenovo.app.Calendar.Tool.BirthdayActivity;
import com.lenovo.app.Calendar.Tool.BirthdayDetail;
import com.lenovo.app.Calendar.Tool.DateToolTab;
import com.lenovo.app.Calendar.Tool.FestivalInfo;
import com.lenovo.app.Calendar.Tool.ToolGridActivity;

public class ActivityUtils
{

    
    /**
     * A beginTime of 0 leaves out "EventStartTime", so the editor opens with no preset start. Any
     * other value is passed as a long.
     */
    public static final void startAddNewEventActivity(Context context,long beginTime) {
        Intent intent = new Intent();
        if(beginTime!=0){
            intent.putExtra("EventStartTime", beginTime);
        }
        intent.setClass(context, EditEventNew.class);
        context.startActivity(intent);
    }
    
    /**
     * Opens the same editor as startAddNewEventActivity. It differs only in always sending
     * "EventID", even when the id is 0.
     */
    public static final void startEditEventActivity(Context context,int eventId){
        Intent intent = new Intent();
        intent.putExtra("EventID", eventId);
        intent.setClass(context, EditEventNew.class);
        context.startActivity(intent);
    }
    
    /**
     * Same as the two-argument form, plus "ExtraEditType". What editType means is decided by
     * EditEventNew.
     */
    public static final void startEditEventActivity(Context context,int eventId,int editType){
        Intent intent = new Intent();
        intent.putExtra("EventID", eventId);
        intent.putExtra("ExtraEditType", editType);
        intent.setClass(context, EditEventNew.class);
        context.startActivity(intent);
    }
    
    public static final void startEventDetailActiviy(Context context,int eventId) {
        Intent intent = new Intent();
        intent.setClass(context, EventDetail.class);
        intent.putExtra("EventID", eventId);
        context.startActivity(intent);
    }
    
    /**
     * The three date extras are sent together or not at all. They are left out only when year,
     * month and day are all zero, so (y, 0, 0) with a nonzero y still sends all three.
     */
    public static final void startDayDetailActiviy(Context context,int year, int month, int day) {
        Intent intent = new Intent();
        if (year != 0 || month != 0 || day != 0) {
            intent.putExtra("YEAR", year);
            intent.putExtra("MONTH", month);
            intent.putExtra("DAY", day);
        }
        intent.setClass(context, DayDetail.class);
        context.startActivity(intent);
    }
    
    /**
     * Unlike startAddNewEventActivity, this always sends "WeekStartTime", even when beginTime is
     * 0.
     */
    public static final void startWeekActivity(Context context,long beginTime) {
        Intent intent = new Intent();
        intent.setClass(context, WeekActivity.class);
        intent.putExtra("WeekStartTime", beginTime);
        context.startActivity(intent);
    }
    
    /**
     * YEAR and MONTH go together and are left out only when both are zero.
     */
    public static final void startMonthActivity(Context context,int year, int month) {
        Intent intent = new Intent(context, MonthActivityNew.class);
        if (year != 0 || month != 0) {
            intent.putExtra("YEAR", year);
            intent.putExtra("MONTH", month);
        }
        context.startActivity(intent);
    }
    
    /**
     * A year of 0 sends no YEAR extra.
     */
    public static final void startYearActivity(Context context,int year) {
        Intent intent = new Intent(context, YearActivity.class);
        if (year != 0) {
            intent.putExtra("YEAR", year);
        }
        context.startActivity(intent);
    }
    
    public static final void startToolGrid(Context context) {
        Intent intent = new Intent(context, ToolGridActivity.class);
        context.startActivity(intent);
    }
    //DateToolTab
    public static final void startToolTab(Context context) {
        Intent intent = new Intent(context, DateToolTab.class);
        context.startActivity(intent);
    }
    
    public static final void startFestivalInfo(Context context) {
        Intent intent = new Intent(context, FestivalInfo.class);
        context.startActivity(intent);
    }
    
    public static final void startBirthdays(Context context){
    	Intent intent=new Intent(context,BirthdayActivity.class);
    	context.startActivity(intent);
    }
    /**
     * An id of 0 opens AddBirthday with no "id" extra. Any other id is passed under "id".
     */
    public static final void startEditBirthday(Context context,int id){
    	 Intent i = new Intent();
    	 i.setClass(context, AddBirthday.class);
    	 if(id!=0){
    		 i.putExtra("id", id);
    	 }
    	 context.startActivity(i);
    }
    /**
     * Follows the same zero-id rule as startEditBirthday.
     */
    public static final void startBirthdayDetail(Context context,int id){
    	 Intent i = new Intent();
    	 i.setClass(context, BirthdayDetail.class);
    	 if(id!=0){
    		 i.putExtra("id", id);
    	 }
    	 context.startActivity(i);
    }
}
