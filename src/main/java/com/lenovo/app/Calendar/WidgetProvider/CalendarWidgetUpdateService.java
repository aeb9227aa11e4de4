/*
 * Redraws every instance of CalendarWidget according to the action string in each start intent.
 * onStart passes the action to updateWidgetByAction. That method asks CalendarWidget for new
 * RemoteViews and pushes them to all instances through the provider's ComponentName. Event and
 * preference changes rebuild the whole view, while the month and today actions move the displayed
 * month. A null or unknown action does nothing, and no code here stops the service.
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

public class CalendarWidgetUpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means the service is start-only.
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
		// The intent can be null when the system restarts the service, and such starts are
		// skipped.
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
	 * The action is compared with equals on the constant, so a null action falls through every
	 * branch without error. Each branch skips the push when CalendarWidget returns null views.
	 */
	private void updateWidgetByAction(Context context, String action) {
		if ("Update_Widget_EventChanged".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteViews = CalendarWidget.update(context);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarWidget.class);
				Log.i("updateAppWidget");
				// Updating by ComponentName replaces the views of every placed instance of
				// CalendarWidget at once.
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		} else if ("Update_PrevMonth".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// false steps the displayed month back. The NextMonth branch passes true to step it
			// forward.
			RemoteViews remoteViews = CalendarWidget.setNextMonth(context, false);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarWidget.class);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		} else if ("Update_NextMonth".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteViews = CalendarWidget.setNextMonth(context, true);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarWidget.class);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		} else if ("Update_Today".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteViews = CalendarWidget.gotoToday(context);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarWidget.class);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		}else if ("Update_Widget_PrefChanged".equals(action)) {
			// A preference change takes the same full rebuild as an event change.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			RemoteViews remoteViews = CalendarWidget.update(context);
			if (remoteViews != null) {
				ComponentName widgetcomponent = new ComponentName(context, CalendarWidget.class);
				Log.i("updateAppWidget");
				appWidgetManager.updateAppWidget(widgetcomponent, remoteViews);
			}
		}
	}
}
