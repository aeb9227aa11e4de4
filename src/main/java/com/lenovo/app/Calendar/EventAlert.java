/*
 * Shows the alert screen for one calendar event, with a looping alarm sound and optional vibration
 * while the activity is in front, and ends it as either a plain exit or a five-minute snooze.
 * onCreate reads the event id and the power-off flag, takes a wake lock, sets the window flags and
 * shows the managed dialog. onResume starts a 45-second auto-close timer and the sound, and
 * onPause silences them. The Snooze button, the Exit button, back and the timer all end in
 * stopEventAlert. The flags mIsClosedByUser and mHasSetSnooze, set just before that call, decide
 * whether the alarm is cleared or snoozed and whether a status bar notification is left.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.view.IWindowManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.appfeature.LenovoAppFeature;

import java.util.Timer;
import java.util.TimerTask;

public class EventAlert extends Activity{
    /**
     * Id passed to showDialog; onCreateDialog and onPrepareDialog match on it to build the alert
     * dialog and then fill it in.
     */
    private static final int ALARM_ALERT_DIALOG_ID = 1234;
	/**
	 * Delay for the auto-close timer started in onResume. When it runs out with no answer, the
	 * alert is treated as a snooze.
	 */
	private static final long ALERT_LENGTH_IN_MSEC = 45000; // 45 seconds 
    /**
     * 5 * 60 * 1000 = 300000 ms, the snooze delay handed to EventManager.setEventSnoozeById.
     */
    private static final long MSEC_IN_5_MIN = 5 * 60 * 1000; // 5 minutes
    /**
     * Used with repeat index 0: wait 500 ms, vibrate 500 ms, then loop from the start until
     * cancel() is called.
     */
    private static final long[] VIB_PATTERN = new long[] {500, 500};

    private int mEventID;
    /**
     * Set only after playVibration has started the vibrator, so stopVibration cancels only what
     * this activity started.
     */
    private boolean mIsPlayVib = false;
    /**
     * Set by the Snooze button and by the timer. In stopEventAlert it picks the snooze branch over
     * the plain-exit branch.
     */
    private boolean mHasSetSnooze = false;
    /**
     * Set by Snooze, Exit and back. It is false at stopEventAlert only when the timer ended the
     * alert, and that is the case that leaves a notification.
     */
    private boolean mIsClosedByUser = false;
    /**
     * Taken from the "IsPowerOffAlarm" extra. It selects the power-off wake lock and the boot
     * broadcasts instead of the normal wake lock.
     */
    private boolean mIsPowerOffAlarm = false;

    private TextView mTitle;
    private TextView mDetail;
    private TextView mLocation;

    private Vibrator mVibrator;
    private MediaPlayer mPlayer;
    private AudioManager mAudioManager = null;
    /**
     * A new Timer is made on every onResume, because a Timer that onPause has cancelled cannot
     * schedule tasks again.
     */
    private Timer mAutoCloseTimer;

	// for power off alarm
	private static final String NORMAL_BOOT_ACTION = "android.intent.action.normal.boot";
	/**
	 * stopEventAlert broadcasts this action and NORMAL_BOOT_ACTION when a power-off alarm ends.
	 */
	private static final String ACTION_ALARM_BOOT_DONE = "android.intent.action.normal.boot.done";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives event id 0. With no intent at all, the id also stays 0 and the
            // flag stays false.
            mEventID = intent.getIntExtra("EventID", 0);
			mIsPowerOffAlarm = intent.getBooleanExtra("IsPowerOffAlarm", false);
        }

        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Closes the notification shade and other system dialogs so they do not cover the alert.
        sendBroadcast(closeDialogs);
        
		// Power-off path: sets the boot reason property, takes the power-off wake lock and, unless
		// the project setting is "Angola", turns on event dispatching in the window manager. A
		// RemoteException is ignored and the alert still shows.
		if (mIsPowerOffAlarm) {
			SystemProperties.set("sys.boot.reason", "0");
			AlertWakeLock.acquirePowerOffWakeLock(this);
			if (!LenovoAppFeature.mProject.equals("Angola")) {
				try {
					IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
					wm.setEventDispatching(true);
				} catch (RemoteException e) {}
			}
		} else {
			// Matched by AlertWakeLock.releaseWakeLock in stopEventAlert for non-power-off alerts.
			AlertWakeLock.acquireWakeLock(this);
		}
		
        // requestWindowFeature must run before any content is added, so it comes ahead of
        // showDialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        // Lets the alert appear above the lock screen in both modes.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if (mIsPowerOffAlarm) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| 0x80000000);
		} else {
			// Normal alarms also switch the screen on and keep it on while the alert is showing.
			window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
        // The first showDialog call runs onCreateDialog and then onPrepareDialog, which loads the
        // event text.
        showDialog(ALARM_ALERT_DIALOG_ID);
    }

    public void onResume() {
        super.onResume();
        mAutoCloseTimer = new Timer();
        if (mAutoCloseTimer != null) {
            // Example: with no button press, after 45000 ms the task sets mHasSetSnooze while
            // mIsClosedByUser stays false. stopEventAlert then snoozes the event for 5 minutes and
            // posts the notification.
            mAutoCloseTimer.schedule(new TimerTask() {
                public void run() {
                    mHasSetSnooze = true;
                    // The task runs on the Timer thread. stopEventAlert shows a Toast and works
                    // the player and the dialog, so it runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stopEventAlert();
                        }
                    });
                }
            }, ALERT_LENGTH_IN_MSEC);
        }

        // Both start again on every resume, so coming back to the activity replays the sound and
        // the vibration.
        playVibration();
        playRingtone();
    }

    public void onPause() {
        super.onPause();
		Log.i("EventAlert -- onPause");
        // Cancelling drops a pending auto-close; onResume schedules a fresh one.
        if (mAutoCloseTimer != null) {
            mAutoCloseTimer.cancel();
        }

        // Only the output stops here. stopEventAlert is not called, so going to the background
        // neither snoozes nor clears the event.
        stopVibration();
        stopRingtone();
    }

	// for button snooze and exit.
    private void stopEventAlert() {
        // Cancels a pending auto-close so it cannot also fire after a button press has ended the
        // alert.
        if (mAutoCloseTimer != null) {
            mAutoCloseTimer.cancel();
        }

        stopVibration();
        stopRingtone();

		// Power-off alarms send the two boot broadcasts. Only normal alarms release the normal
		// wake lock taken in onCreate.
		if (mIsPowerOffAlarm) {
			Intent normalIntent = new Intent(NORMAL_BOOT_ACTION);
			sendBroadcast(normalIntent);
			Intent alarmIntent = new Intent(ACTION_ALARM_BOOT_DONE);
			sendBroadcast(alarmIntent);
		} else {
			AlertWakeLock.releaseWakeLock();
		}
        
		// e.g. user exit from button 
		if (mHasSetSnooze == false && mIsClosedByUser) {
			// reset the snooze preference if it is done
			if (EventManager.getSnoozeId(this) == mEventID) {
				EventManager.saveSnoozeId(this, -1);
			}

            // Exit path: the Exit button, or back before the timer fired, sets only
            // mIsClosedByUser, so the event is handed to updateEventAlarmById and no snooze is
            // set.
            EventManager.updateEventAlarmById(this, mEventID);
        // auto close or snooze by user, will set 5 min snooze
        } else {
			// Stores this id as the snoozed one, so a later Exit on the same event resets it
			// through the getSnoozeId check above.
			EventManager.saveSnoozeId(this, mEventID);
			EventManager.setEventSnoozeById(this, mEventID, MSEC_IN_5_MIN);
            Toast.makeText(this, getResources().getString(R.string.str_snooze_in_5_min), Toast.LENGTH_SHORT).show();
        }

		// auto close leaves a notification in the status bar
		if (!mIsClosedByUser) {
			 // Only the timer path gets here, because every button and back set mIsClosedByUser
			 // first.
			 showNotificationInStatusBar();
		}

		if (mIsPowerOffAlarm) {
			// Released last, after the broadcasts and the event update are done.
			AlertWakeLock.releasePowerOffWakeLock();
		}
		// finish leads to onDestroy, which releases the player.
		finish();
    }

    public void onDestroy() {
        super.onDestroy();
        // release frees the player's native resources. Setting the field to null keeps the focus
        // listener and stopRingtone from using it afterwards.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    // for Backpress
    public void onBackPressed() {
        Log.i("EventAlert--onBackPressed");
        // Back counts as Exit. It snoozes only if the timer had already set mHasSetSnooze.
        mIsClosedByUser = true;
        stopEventAlert();
    }

    protected Dialog onCreateDialog(int id) {
        // Any id other than ALARM_ALERT_DIALOG_ID gives null.
        Dialog dialog = null;
        switch (id) {
            case ALARM_ALERT_DIALOG_ID: {
                dialog = createAlarmAlertDialog(this);
                break;
            }
        }

        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the event text is reloaded each time the dialog is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ALARM_ALERT_DIALOG_ID: {
                updateAlarmAlertDialog(dialog);
                break;
            }
        }

    }

    private Dialog createAlarmAlertDialog(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent; setView attaches it to the dialog.
        View dialogView = layoutInflater.inflate(R.layout.event_alert_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.event_alert_title);
        builder.setView(dialogView);
        builder.setCancelable(false); // Can't cancel dialog by the key "back"

        // Snooze sets both flags: the event is snoozed for 5 minutes and no notification is
        // posted.
        builder.setPositiveButton(R.string.str_alert_snooze, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(ALARM_ALERT_DIALOG_ID);
                mIsClosedByUser = true;
                mHasSetSnooze = true;
                stopEventAlert();
            }
        });

        // Exit sets only mIsClosedByUser: the stored snooze id is cleared if it matches and no
        // notification is posted.
        builder.setNegativeButton(R.string.str_alert_exit, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(ALARM_ALERT_DIALOG_ID);
                mIsClosedByUser = true;
                stopEventAlert();
            }
        });

        return builder.create();
    }

    private void updateAlarmAlertDialog(Dialog dialog) {
        // Loads the event afresh for mEventID. Each field is filled only if the layout has that
        // view.
        Event event = new Event(this, mEventID);
        mTitle = (TextView)dialog.findViewById(R.id.AlertTheme);
        if (mTitle != null) {
            mTitle.setText(event.getTitle());
        }
        mDetail = (TextView)dialog.findViewById(R.id.AlertDetail);
        if (mDetail != null) {
            mDetail.setText(event.getDetail());
        }
        mLocation = (TextView)dialog.findViewById(R.id.AlertLocation);
        if (mLocation != null) {
            mLocation.setText(event.getLocation());
        }
    }

    private void playVibration() {
        // MODE_MULTI_PROCESS makes the preferences reread values written by other processes. A
        // missing "VibrateState" falls back to PREF_VIBRATE_DEF.
        SharedPreferences sharedPref = getSharedPreferences("LenovoCalendarPreferences", Context.MODE_MULTI_PROCESS);
        int vibState = sharedPref.getInt("VibrateState", PreferenceDef.PREF_VIBRATE_DEF);
        if (vibState == PreferenceDef.PREF_VIBRATE_ON) {
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (mVibrator != null) {
                // Repeat index 0 keeps the pattern looping until stopVibration cancels it.
                mVibrator.vibrate(VIB_PATTERN, 0);
                mIsPlayVib = true;
            }
        }
    }

    private void stopVibration() {
        if (mIsPlayVib) {
            if (mVibrator != null) {
                mVibrator.cancel();
            }
        }
    }

    /**
     * Any loss of focus, even a duckable one, pauses the player. Any gain calls playRingtone,
     * which resets the player, asks for focus again and starts the sound from the beginning.
     */
    private AudioManager.OnAudioFocusChangeListener mListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (mPlayer != null) {
                        mPlayer.pause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    playRingtone();
                    break;
            }
        }
    };

    /**
     * Source order: the saved "Ringtone" value, else the system default alarm. A saved value of
     * length 0 or 1 is Silent and plays nothing. If the chosen source fails to load, the default
     * alarm is tried once. If that also fails, the alert stays silent.
     */
    private void playRingtone() {
        SharedPreferences sharedPref = getSharedPreferences("LenovoCalendarPreferences", Context.MODE_MULTI_PROCESS);
        String ring = null;
        Uri ringUri = null;
        // The default alarm URI only serves as the fallback when no "Ringtone" value is saved.
        Uri defUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (defUri != null) {
            ring = defUri.toString();
        }
        ring = sharedPref.getString("Ringtone", ring);
        if (ring != null && ring.length() > 1) {
            ringUri = Uri.parse(ring);
        }
        if (ringUri != null) {
            // The player is made once and reused on later calls, including restarts from the focus
            // listener.
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            }
            if (mPlayer != null) {
                if (mAudioManager == null) {
                    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }
                if (mAudioManager != null) {
                    // Requests transient alarm-stream focus before playing; mListener then handles
                    // later losses and gains.
                    mAudioManager.requestAudioFocus(mListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
                if (mAudioManager != null) {
                    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    // At alarm volume 0 the player is not set up or started, even though focus was
                    // already requested.
                    if (volume != 0) {
                        // reset returns the player to idle, which setDataSource needs after an
                        // earlier start or stop.
                        mPlayer.reset();
                        try {
                            mPlayer.setDataSource(this, ringUri);
                        } catch (Exception e) {
							Log.i("PlayRingtone -- Exception e");
                            try {
                                Uri defAlarmRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                                mPlayer.reset();
                                mPlayer.setDataSource(this, defAlarmRing);
                            } catch (Exception e1) {
								Log.i("PlayRingtone -- Exception e1");
                                return;
                            }
                        }

                        // Stream type and looping are set before prepare, and the sound loops
                        // until stopRingtone.
                        mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mPlayer.setLooping(true);
                        try {
                            // Synchronous prepare on the UI thread. If it fails, the method
                            // returns and the alert stays silent.
                            mPlayer.prepare();
                        } catch (Exception e) {
							Log.i("PlayRingtone prepare-- Exception");
                            return;
                        }
                        mPlayer.start();
                    }
                }
            }
        }
    }

    private void stopRingtone() {
        if (mPlayer != null) {
            // Leaves the player stopped, and the next playRingtone resets it before reuse. Giving
            // up focus lets other audio resume.
            mPlayer.pause();
			mPlayer.stop();
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mListener);
        }
    }

    private void showNotificationInStatusBar() {
        // Posts a notification that opens EventDetail for this event and is cleared when tapped.
        // Cancelling first and then notifying on CALENDAR_NOTIFICATION_ID replaces any earlier
        // calendar notification.
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Intent intent = new Intent(this, EventDetail.class);
            intent.putExtra("EventID", mEventID);
            String title = getResources().getString(R.string.event_alert_title);
            String text = getResources().getString(R.string.event_alert_content);
            Notification notification = new Notification(this, R.drawable.calendar_app_icon, text, System.currentTimeMillis(), title, text, intent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.cancel(EventManager.CALENDAR_NOTIFICATION_ID);
            notificationManager.notify(EventManager.CALENDAR_NOTIFICATION_ID, notification);
        }
    }
}
