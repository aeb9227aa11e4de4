/*
 * Relays the system minute tick for as long as the service instance lives. onCreate registers
 * mReceiver and onDestroy unregisters it, so each tick reaches listeners only while the service
 * runs. Binding is refused because onBind returns null, so the service can only be started.
 */
package com.lenovo.app.Calendar.WidgetProvider;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lenovo.app.Calendar.Log;

/**
 * Started while a DayCalendarWidget is placed. Relays the system minute tick, which only reaches
 * receivers registered at runtime, as ACTION_LENOVO_TIME_TICK for DayCalendarWidget.onReceive.
 */
public class DayWidgetUpdateService extends Service {

	public static final String ACTION_LENOVO_TIME_TICK = "lenovo2.intent.action.TIME_TICK";

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
				// The relayed intent has no component, package or extras, so every receiver
				// registered for the action gets the same bare tick.
				Intent i = new Intent(ACTION_LENOVO_TIME_TICK);
				context.sendBroadcast(i);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("DayWidgetUpdateService -- onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
