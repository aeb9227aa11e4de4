/*
 * Drives CalendarEventWidget the way CalendarWidgetUpdateService drives CalendarWidget, choosing
 * among six action strings taken from each start intent. Date, event, time and preference changes
 * all rebuild the view through CalendarEventWidget.update. The PrevMonth and NextMonth actions
 * move the displayed month through setNextMonth with false or true. The result is pushed to every
 * instance by ComponentName. Null views or an unmatched action leave the widget unchanged.
 */
package com.lenovo.app.Calendar.WidgetProvider;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lenovo.app.Calendar.Log;

public class WidgetUpdateHandlerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means the service can only be started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("WidgetUpdateHandlerService -- onStart");
		// A null intent, which can arrive when the system restarts the service, is ignored.
		if (intent != null) {
			String action = intent.getAction();
			Log.i("onStart -- action = " + action);
			updateWidgetByAction(getApplicationContext(), action);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("WidgetUpdateHandlerService -- onDestroy");
	}
	
	/**
	 * Matching uses equals on the constants, so the match is exact and case-sensitive, and a null
	 * action matches no branch.
	 */
	private void updateWidgetByAction(Context context, String action) {
		// The date, event, time and preference branches all run the same rebuild. Only the month
		// branches call a different CalendarEventWidget method.
		if ("Update_DateChanged".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteViews = CalendarEventWidget.update(context);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarEventWidget.class);
				Log.i("updateAppWidget");
				// Pushing by ComponentName refreshes all placed CalendarEventWidget instances
				// together.
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		} else if ("Update_EventChanged".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteViews = CalendarEventWidget.update(context);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarEventWidget.class);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		} else if ("Update_TimeChanged".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteViews = CalendarEventWidget.update(context);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarEventWidget.class);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		} else if ("Update_PrevMonth".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// false moves the displayed month back by one, and the NextMonth branch below passes
			// true to move it forward.
			RemoteViews remoteViews = CalendarEventWidget.setNextMonth(context, false);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarEventWidget.class);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		} else if ("Update_NextMonth".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteViews = CalendarEventWidget.setNextMonth(context, true);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarEventWidget.class);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		}else if ("Update_PrefChanged".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// A preference change rebuilds the full view, the same as an event change.
			RemoteViews remoteViews = CalendarEventWidget.update(context);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarEventWidget.class);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		}
	}
}
