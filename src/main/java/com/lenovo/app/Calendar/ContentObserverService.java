/*
 * Keeps event alarms in step with the calendar provider for as long as the service lives. onCreate
 * registers one observer on both the events and reminders URIs, including their descendant URIs,
 * and onDestroy unregisters it from both. Every change on either URI calls
 * EventManager.updateAllEventsAlarmAlert. The service cannot be bound, because onBind returns
 * null.
 */
package com.lenovo.app.Calendar;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;

/**
 * Started at launch and at boot. While it runs it watches the calendar provider's events and
 * reminders, and re-arms every event alarm when either changes, also when the change comes from
 * outside the app.
 */
public class ContentObserverService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("ContentObserverService -- onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("ContentObserverService -- onCreate");
		// Registered once per service instance; each later start only reaches onStart.
		getContentResolver().registerContentObserver(EventDefine.AndroidEvents.CONTENT_URI, true, mContentObserver);
		getContentResolver().registerContentObserver(EventDefine.AndroidReminders.CONTENT_URI, true, mContentObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mContentObserver);
	}

	/**
	 * The Handler is created while the service is constructed, so onChange runs on that thread's
	 * looper. A burst of provider writes can cause several full re-arms in a row.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			Log.i("ContentObserverService onChange");
			EventManager.updateAllEventsAlarmAlert(ContentObserverService.this);
		}
	};
}
