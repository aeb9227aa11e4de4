/*
 * Holds at most one partial and one full wake lock in static fields shared across the process, so
 * one caller can acquire a lock and another can release it. Each acquire does nothing while its
 * lock is held. Each release drops the reference so the next acquire creates a new lock. A release
 * with no held lock does nothing.
 */
package com.lenovo.app.Calendar;

import android.content.Context;
import android.os.PowerManager;

public class AlertWakeLock {
    private static final String WAKE_LOCK_TAG = "LenovoCalendarWakeLockTag";
    private static PowerManager.WakeLock sWakeLock = null;
    private static PowerManager.WakeLock sPowerOffWakeLock = null;
    
    public static void acquireWakeLock(Context context)
    {
        if( sWakeLock == null)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if( pm!= null)
            {
                // A partial lock keeps the CPU running while the screen is allowed to turn off.
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,WAKE_LOCK_TAG);
                
                sWakeLock.acquire();
            }
        }
    }
    
    public static void releaseWakeLock()
    {
        if( sWakeLock != null)
        {
            sWakeLock.release();
            // Clearing the field lets the next acquireWakeLock build and acquire a new lock.
            sWakeLock = null;
        }
    }
    
    public static void acquirePowerOffWakeLock(Context context)
    {
        if( sPowerOffWakeLock == null)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if( pm!= null)
            {
                // A full lock keeps the screen and keyboard backlight on as well as the CPU.
                sPowerOffWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                                                   WAKE_LOCK_TAG);
                
                sPowerOffWakeLock.acquire();
            }
        }
    }
    
    public static void releasePowerOffWakeLock()
    {
        if( sPowerOffWakeLock != null)
        {
            sPowerOffWakeLock.release();
            sPowerOffWakeLock = null;
        }
    }

}
