/*
 * Shows a birthday reminder as a non-cancelable dialog that appears over the lock screen and turns
 * the screen on, and vibrates and loops an alarm-stream ringtone while the activity is in the
 * foreground. The birthday row id arrives as the "id" extra, and onPrepareDialog reads that row's
 * date and name into the dialog text. onResume starts the vibration, the ringtone and a 30-second
 * timer, and onPause undoes all three. The OK button, the back key and the timer all end in
 * stopBirthdayAlert, which undoes them and finishes. Audio focus changes pause or restart the
 * ringtone through mListener.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lenovo.app.Calendar.AlertWakeLock;
import com.lenovo.app.Calendar.Log;
import com.lenovo.app.Calendar.PreferenceDef;
import com.lenovo.app.Calendar.R;

import java.util.Timer;
import java.util.TimerTask;

public class BirthdayAlert extends Activity{
	
	/**
	 * 30000 ms is 30 seconds, counted again from each onResume, after which the timer task calls
	 * stopBirthdayAlert.
	 */
	private static final long ACTIVITY_TIME_LENGTH_MSEC = 30000L;
	private static final int DIALOG_ID = 100;
	/**
	 * Passed to vibrate() with repeat index 0, so the pattern waits 500 ms, vibrates 500 ms, and
	 * loops until cancel() is called.
	 */
	private static final long[] VIB_PATTERN = new long[] { 
        500, 500};
	
	/**
	 * Stays 0 when the intent lacks the extra, and is passed unchanged to
	 * BirthdayUtils.getBirthdayCursorById.
	 */
	private int mBirthdayId = 0;
	
	private Timer mAutoCloseTimer = null;
	
	private Vibrator mVibrator = null;
	/**
	 * Set only once vibrate() has actually been called, so stopVibration cancels nothing when the
	 * preference kept vibration off.
	 */
	private boolean mIsPlayVib = false;
	
	private MediaPlayer mPlayer = null;
	private AudioManager mAudioManager = null;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		Intent intent = getIntent();
		
		if (intent != null) {
			mBirthdayId = intent.getIntExtra("id", 0);
		}
		
		// Closing system dialogs, such as the notification shade, keeps them from covering the
		// alert.
		Intent t = new Intent(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.sendBroadcast(t);
		
		// Released in onPause and stopBirthdayAlert; onResume takes it again.
		AlertWakeLock.acquireWakeLock(this);
		
        // A window feature must be requested before any content is added, so this comes before
        // showDialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Window window = getWindow();
        // These flags let the window show above the keyguard, switch the screen on and keep it on
        // while the alert is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The dialog is built once through onCreateDialog, and onPrepareDialog refreshes its text
        // each time it is shown.
        showDialog(DIALOG_ID);
		
	}
	
	public void onResume() {
        super.onResume();
        
        AlertWakeLock.acquireWakeLock(this);
        // A fresh Timer is created on every resume because a Timer cancelled in onPause cannot
        // schedule new tasks.
        mAutoCloseTimer = new Timer();
        
        if (mAutoCloseTimer != null) {
        	// Close the alert automatically after a fixed time
        	mAutoCloseTimer.schedule(new TimerTask() {
            
				@Override
				public void run() {
					// run() executes on the Timer's own thread, so stopBirthdayAlert is handed to
					// the UI thread, which owns the player and the audio state.
					runOnUiThread(new Runnable() {
						public void run() {
							stopBirthdayAlert();
						}
					});
				}
			}, ACTIVITY_TIME_LENGTH_MSEC);
		}
        
        playVibration();
        playRingtone();
    }
	
	public void onPause() {
		super.onPause();
		// Cancelling first keeps the pending auto-close task from running after the activity has
		// left the foreground.
		if (mAutoCloseTimer != null) {
			mAutoCloseTimer.cancel();
		}
		stopVibration();
		stopRingtone();
		AlertWakeLock.releaseWakeLock();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopRingtone only stops the player so that playRingtone can reset and reuse it across
		// resumes; it is released only here.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * The back key runs the same teardown as the OK button instead of the default finish, so
	 * vibration, sound and the wake lock end with it.
	 */
	public void onBackPressed() {
		Log.i("EventAlert--onBackPressed");
		stopBirthdayAlert();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_ID:
			dialog = createDialog(this);
			break;
		default:
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_ID:
			updateDialog(dialog);
			break;
		default:
			break;
		}
	}
	
	private Dialog createDialog(Context context) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View birthContentView = inflater.inflate(
				R.layout.birthday_alert_layout, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.str_birthday);
		builder.setView(birthContentView);
		// Non-cancelable, so the dialog can only be closed through the OK button, which stops the
		// whole alert.
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.str_ok, 
				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        stopBirthdayAlert();
                    }
		});
		return builder.create();
	}
	
	/**
	 * If TVContent is missing or the row cannot be loaded, the dialog keeps the text from its
	 * layout. For a birthday on March 5 for the name Ann, the format argument is "03-05 Ann".
	 */
	private void updateDialog(Dialog dialog) {
		
		TextView content = (TextView) dialog.findViewById(R.id.TVContent);
		if (content != null) {
			
			String strShow = null;
			
			Cursor c = BirthdayUtils.getBirthdayCursorById(this, mBirthdayId);
			
			if (c != null) {
				
				// Reads the cursor's current row without moving it.
				long birthday = c.getLong(c.getColumnIndex("Birthday"));
				// The "MM-dd" pattern drops the year and formats in the device's time zone.
				String birth = DateFormat.format("MM-dd", birthday).toString();
				
				String name = c.getString(c.getColumnIndex("Name"));
				
				strShow = getString(R.string.str_birthday_alert_content, birth+" "+name);
				c.close();
			}
	
			if (strShow != null) {
				content.setText(strShow);
			}
		}
		
		
	}
	private void playVibration() {
    	SharedPreferences sharedPref = getSharedPreferences("LenovoCalendarPreferences",
				MODE_MULTI_PROCESS);
		// Vibration runs only when the stored state equals PREF_VIBRATE_ON; PREF_VIBRATE_DEF
		// applies when nothing is stored.
		int vibState = sharedPref.getInt("VibrateState",
				PreferenceDef.PREF_VIBRATE_DEF);
    	if (vibState == PreferenceDef.PREF_VIBRATE_ON) {
    		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);  
            if (mVibrator != null) {
            	mVibrator.vibrate(VIB_PATTERN, 0);
            	mIsPlayVib = true;
            }
    	}
    }
   
    private void stopVibration() {
    	if (mIsPlayVib && mVibrator != null) {
    		mVibrator.cancel();
    	}
    }
    
    private void playRingtone() {
    	SharedPreferences sharedPref = getSharedPreferences("LenovoCalendarPreferences",
    				MODE_MULTI_PROCESS);
    	String defRingtone = null;
    	// When no "Ringtone" preference is stored, the system default alarm sound is used.
    	Uri defUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    	if (defUri != null) {
    		defRingtone = defUri.toString();
    	}
    	String ring = sharedPref.getString(
        		"Ringtone", defRingtone);
    	Uri ringUri = null;
    	// A stored value of length 0 or 1 is Silent: nothing plays.
    	if (ring != null && ring.length() > 1) {
    		ringUri = Uri.parse(ring);
    	}
		if (ringUri != null) {
			if (mPlayer == null) {
    			mPlayer = new MediaPlayer();
    		}
			if (mPlayer != null) {
				if (mAudioManager == null) {
					mAudioManager = (AudioManager) getSystemService(
    						Context.AUDIO_SERVICE);
					
				}
				
				if (mAudioManager != null) {
					// Focus is requested on every call and is given up in stopRingtone through the
					// same listener.
					mAudioManager.requestAudioFocus(mListener,
                    		AudioManager.STREAM_ALARM,
                    		AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					
					int alarmVolumn = mAudioManager
	                        .getStreamVolume(AudioManager.STREAM_ALARM);
					// With the alarm volume at 0 nothing plays, while vibration still runs on its
					// own.
					if (alarmVolumn != 0) {
						// reset() returns the player to the idle state, so setDataSource is
						// allowed even if it has already played.
						mPlayer.reset();
				    	try {
				            mPlayer.setDataSource(this, ringUri);
				        } catch (Exception e) {
				        	Log.i("PlayRingtone -- Exception e");
				        	// Fall back to the default alarm ringtone
				            try {
				        	Uri defAlarmRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
						 	mPlayer.reset();
						 	mPlayer.setDataSource(this, defAlarmRing);
				            } catch (Exception e1) {
					            Log.i("PlayRingtone -- Exception e1");
					            // Neither source could be set, so the method returns without
					            // playing.
					            return;
				            }
				        }
				        // The stream type and looping are set before prepare, while the player is
				        // still in the initialized state.
				        mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				        mPlayer.setLooping(true);
				        try {
				        	// Prepares synchronously on the UI thread. If this fails, nothing
				        	// starts.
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
  
    /**
     * The player is stopped but kept. The next playRingtone call resets it before setting a new
     * source.
     */
    private void stopRingtone() {
    	if (mPlayer != null) {
    		mPlayer.pause();
        	mPlayer.stop();
    	}
    	if (mAudioManager != null) {
    		mAudioManager.abandonAudioFocus(mListener);
    	}
    }
    
    private AudioManager.OnAudioFocusChangeListener mListener = new AudioManager.OnAudioFocusChangeListener() {
		
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				// Regaining focus runs playRingtone again, which requests focus once more and
				// restarts the ringtone from the start.
				playRingtone();
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mPlayer != null) {
					mPlayer.pause();
				}
			}
		}
	};
	
	/**
	 * This is the single teardown path for the OK button, the back key and the timeout. It cancels
	 * the timer, stops vibration and sound, and releases the wake lock before finishing.
	 */
	private void stopBirthdayAlert() {
		
		if (mAutoCloseTimer != null) {
			mAutoCloseTimer.cancel();
		}
		
		stopVibration();
        stopRingtone();
        AlertWakeLock.releaseWakeLock();
        finish();
	}

}
