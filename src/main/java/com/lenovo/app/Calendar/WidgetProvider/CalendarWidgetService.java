/*
 * Keeps the calendar widget in step with three sources: the system minute tick, the shared
 * calendar preferences and the events content provider. Changes to a preference or to the provider
 * are sent out as the app's own "CalendarWidget_PrefChanged" or "CalendarWidget_EventChanged"
 * broadcasts. This service's receiver catches those broadcasts and starts
 * CalendarWidgetUpdateService with a matching "Update_Widget_" action. Minute ticks are passed on
 * as ACTION_LENOVO_TIME_TICK. Everything registered in onCreate is unregistered in onDestroy.
 */
package com.lenovo.app.Calendar.WidgetProvider;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;

import com.lenovo.app.Calendar.EventDefine;
import com.lenovo.app.Calendar.Log;

public class CalendarWidgetService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Action of the broadcast this service sends once for each system minute tick it receives.
	 */
	public static final String ACTION_LENOVO_TIME_TICK = "lenovo3.intent.action.TIME_TICK";

	private SharedPreferences mSharedPref = null;
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so this service can only be started, never bound.
		Log.i("CalendarEventUpdateService -- onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CalendarWidget_PrefChanged");
		intentFilter.addAction("CalendarWidget_EventChanged");
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		// ACTION_TIME_TICK reaches only receivers registered at runtime, so the minute tick has to
		// be caught here and not by a manifest receiver.
		registerReceiver(mReceiver, intentFilter);
		
		mSharedPref = this.getSharedPreferences("LenovoCalendarPreferences", Context.MODE_MULTI_PROCESS);
		if (mSharedPref!=null) {
			// The listener exists only while mSharedPref is non-null, and onDestroy checks the
			// same field before unregistering it.
			mSharedPref.registerOnSharedPreferenceChangeListener(this);
		}
		// Passing true also reports changes under URIs that descend from the events URI.
		this.getContentResolver().registerContentObserver(EventDefine.AndroidEvents.CONTENT_URI, true, mContentObserver);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each registration made in onCreate is undone here, so no callback outlives the service.
		this.unregisterReceiver(mReceiver);
		if (mSharedPref!=null) {
			mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
		}
		this.getContentResolver().unregisterContentObserver(mContentObserver);
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				// Relay the system minute tick as the app's own tick broadcast.
				Intent intentTimeTick = new Intent(ACTION_LENOVO_TIME_TICK);
				context.sendBroadcast(intentTimeTick);			
			} else {
				// Any other action is mapped to an update-service action. An action with no
				// mapping leaves actionString null, and no service is started.
				Intent managerIntent = new Intent(context, CalendarWidgetUpdateService.class);
				String actionString = null;
				if ("CalendarWidget_EventChanged".equals(action)) {
					actionString = "Update_Widget_EventChanged";
				} else if ("CalendarWidget_PrefChanged".equals(action)) {
					actionString = "Update_Widget_PrefChanged";
				}
				if (actionString != null) {
					managerIntent.setAction(actionString);
					context.startService(managerIntent);
				}
			}
		}
	};
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the first-day-of-week key causes a redraw. Other keys and a null key are ignored.
		if ((key != null) && (key.equals("PreferenceFirstDayInWeek"))) {
			Intent intent = new Intent();
			intent.setAction("CalendarWidget_PrefChanged");
			sendBroadcast(intent);		
		}
	}
	
	/**
	 * The Handler binds to the looper of the thread that builds the service, which is the main
	 * thread, so onChange runs there.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			// Every change, whatever selfChange is, sends the event-changed broadcast, and
			// mReceiver turns it into a widget rebuild.
			Log.i("ContentObserver onChange");
			Intent intent = new Intent();
			intent.setAction("CalendarWidget_EventChanged");
			sendBroadcast(intent);
		}
	};
}
