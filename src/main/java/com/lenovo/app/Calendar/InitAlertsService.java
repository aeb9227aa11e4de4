package com.lenovo.app.Calendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * onStart only sets a flag. A thread started in onCreate checks it every 5 seconds and refreshes
 * all event alarms.
 */
public class InitAlertsService extends Service {
    private UpdateThread mUpdateThread = new UpdateThread();
    private volatile boolean mNeedUpdate = false;
    /**
     * An update can start up to this long after the request. Several requests within one sleep
     * collapse into one update.
     */
    private static final long SLEEP_TIME = 5000;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("InitAlertsService -- onBind");
        return null;
    }
	
	@Override
	public void onCreate() {
        super.onCreate();
        Log.i("InitAlertsService -- onCreate");
        if (null != mUpdateThread) {
            mUpdateThread.start();	  
        }
	}

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i("InitAlertsService -- onStart");
        mNeedUpdate = true;
    }

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    mUpdateThread.interrupt();
	}
	
	
    private class UpdateThread extends Thread {
        public UpdateThread() {
            super("InitAlertService");
        }
		
        @Override
        public void run() {
			// Polls for update requests posted by onStart
			while (true) {
				if (mNeedUpdate) {
					// Cleared before the refresh, so a request made during it is kept for the next one
					mNeedUpdate = false;
					EventManager.updateAllEventsAlarmAlert(InitAlertsService.this);
				} else {
					try {
						sleep(SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// onDestroy interrupts the thread to end it
						return;
					}
				}
			}				
		}
	}
}
