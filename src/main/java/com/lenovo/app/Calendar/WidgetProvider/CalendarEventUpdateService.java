/*
 * Keeps the calendar widget current while it runs by turning system and data events into work for
 * WidgetUpdateHandlerService or into broadcasts. onCreate registers mReceiver, a preference
 * listener and an event-content observer, and onDestroy removes all three. A change in the events
 * data, or in the first-day-of-week preference, is first broadcast as ACTION_EVENT_CHANGED or
 * ACTION_PREF_CHANGED. mReceiver catches these and starts the handler service with the matching
 * UPDATE_ action. Each system minute tick is rebroadcast as ACTION_LENOVO_TIME_TICK, which
 * CalendarEventWidget checks for a change of day.
 */
package com.lenovo.app.Calendar.WidgetProvider;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;

import com.lenovo.app.Calendar.EventDefine;
import com.lenovo.app.Calendar.Log;

/**
 * for send time update broadcast.
 *
 */
public class CalendarEventUpdateService extends Service implements
		OnSharedPreferenceChangeListener {

	private SharedPreferences mSharedPref = null;

	/**
	 * Action of the relayed minute tick; CalendarEventWidget.onReceive compares incoming actions
	 * against this string.
	 */
	public static final String ACTION_LENOVO_TIME_TICK = "lenovo1.intent.action.TIME_TICK";

	// for widget update:
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Ticks are only relayed and never start the handler service, so the widget itself
			// decides whether the day has changed.
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				Intent i = new Intent(ACTION_LENOVO_TIME_TICK);
				context.sendBroadcast(i);
			} else {
				String sHandlerAction = null;
				Intent it_Update = new Intent(context,
						WidgetUpdateHandlerService.class);

				if (Intent.ACTION_DATE_CHANGED.equals(action)) {
					sHandlerAction = CalendarEventWidget.UPDATE_DATE_CHANGED;
				} else if (CalendarEventWidget.ACTION_EVENT_CHANGED
						.equals(action)) {
					sHandlerAction = CalendarEventWidget.UPDATE_EVENT_CHANGED;
				} else if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
					sHandlerAction = CalendarEventWidget.UPDATE_TIME_CHANGED;
				} else if (CalendarEventWidget.ACTION_PREV_MONTH
						.equals(action)) {
					sHandlerAction = CalendarEventWidget.UPDATE_PREV_MONTH;
				} else if (CalendarEventWidget.ACTION_NEXT_MONTH
						.equals(action)) {
					sHandlerAction = CalendarEventWidget.UPDATE_NEXT_MONTH;
				} else if (CalendarEventWidget.ACTION_PREF_CHANGED
						.equals(action)) {
					sHandlerAction = CalendarEventWidget.UPDATE_PREF_CHANGED;
				}
				// An action with no mapping leaves sHandlerAction null and starts nothing. The
				// filter in onCreate covers only the pref, event and tick actions, so the date,
				// time and month branches run only for intents that reach this receiver some other
				// way.
				if (sHandlerAction != null) {
					it_Update.setAction(sHandlerAction);
					context.startService(it_Update);
				}
			}
		}
	};

	/**
	 * The Handler binds to the thread that constructs the service, and onChange runs there; the
	 * broadcast it sends comes back to mReceiver as an event change.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.i("ContentObserver onChange");
			Intent intent = new Intent();
			intent.setAction(CalendarEventWidget.ACTION_EVENT_CHANGED);
			sendBroadcast(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("CalendarEventUpdateService -- onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction(CalendarEventWidget.ACTION_PREF_CHANGED);
		filter.addAction(CalendarEventWidget.ACTION_EVENT_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(mReceiver, filter);

		mSharedPref = getSharedPreferences("LenovoCalendarPreferences",
				MODE_MULTI_PROCESS);
		if (mSharedPref != null) {
			mSharedPref.registerOnSharedPreferenceChangeListener(this);
		}

		// Passing true also reports changes to URIs below the events URI, not just the exact one.
		getContentResolver().registerContentObserver(
				EventDefine.AndroidEvents.CONTENT_URI, true, mContentObserver);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mReceiver);

		if (mSharedPref != null) {
			mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
		}
		getContentResolver().unregisterContentObserver(mContentObserver);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the first-day-of-week key leads to a broadcast, since it is the only preference the
		// widget reads. A null key is ignored.
		if (key != null) {
			if (key.equals("PreferenceFirstDayInWeek")) {
				Intent intent = new Intent();
				intent.setAction(CalendarEventWidget.ACTION_PREF_CHANGED);
				sendBroadcast(intent);  
			}
		}
	}
}
