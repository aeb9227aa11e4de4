/*
 * A ringtone preference that keeps the chosen alarm sound URI in mAlert and shows that sound's
 * title as the summary. Saving from the picker goes through setAlert, which starts a background
 * task to resolve the title. That task replaces mAlert with the system default alarm URI when the
 * picked sound cannot be loaded or has the default's title. onRestoreRingtone gives the picker
 * mAlert, first swapping a default placeholder or an unresolvable URI for the actual default alarm
 * URI. SettingActivity seeds the value with setAlert and stores changes itself.
 */
package com.lenovo.app.Calendar;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class RingSelectPreference extends RingtonePreference {

	/**
	 * Current alarm URI. Null means silent, and the summary then shows the silent string.
	 */
	private Uri mAlert = null;
	/**
	 * The title lookup in progress, if any, kept so that a newer setAlert can cancel it. It is
	 * reset to null when a lookup finishes without being cancelled.
	 */
	private AsyncTask mRingtoneTask = null;

	public RingSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onSaveRingtone(Uri ringtoneUri) {
		Log.i("onSaveRingtone  ringtoneUri = " + ringtoneUri);
		setAlert(ringtoneUri);
	}
	
	@Override
    protected Uri onRestoreRingtone() {
		Log.i("onRestoreRingtone");
		// A default-ringtone placeholder URI is replaced by the concrete default alarm URI, so the
		// picker marks a real entry as selected.
		if (RingtoneManager.isDefault(mAlert)) {
			Log.i("isDefault");
			final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
						getContext(), RingtoneManager.TYPE_ALARM);
			setAlert(uri);
		}
		
		// A non-null URI that yields no Ringtone falls back to the default alarm URI. A null
		// mAlert passes through unchanged, so the picker shows silent.
		if(RingtoneManager.getRingtone(this.getContext(), mAlert) == null && mAlert != null) {
			final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
					getContext(), RingtoneManager.TYPE_ALARM);
			setAlert(uri);
		}
		return mAlert;
	}
	
	public void setAlert(Uri alert) {
		Log.i("setAlert alert = " + alert);
		mAlert = alert;
		Ringtone defaultRingtone = RingtoneManager.getRingtone(
                getContext(), null);
		// defaultTitle is the title checked against below. When getRingtone with a null URI
		// gives nothing, the default alarm ringtone's title is used instead, and null when there
		// is none either.
		if (defaultRingtone == null) {
			final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
						getContext(), RingtoneManager.TYPE_ALARM);
				defaultRingtone = RingtoneManager.getRingtone(
		                 getContext(), uri);
		}
    	final String defaultTitle = defaultRingtone != null ? defaultRingtone.getTitle(getContext()) : null;
    	Log.i("default_string = " + defaultTitle);

        if (alert != null) {
        	setSummary(R.string.str_load_ringtone);

	        // Cancelling the earlier lookup stops a slower, older result from overwriting the
	        // summary. onPostExecute checks isCancelled for this reason.
	        if (mRingtoneTask != null) {
	            mRingtoneTask.cancel(true);
	        }
	        
	        // Resolve the ringtone title off the UI thread, falling back to the default alarm sound
	        mRingtoneTask = new AsyncTask<Uri, Void, String>() {
	            @Override
	            protected String doInBackground(Uri... params) {
	            	Ringtone r = RingtoneManager.getRingtone(getContext(), params[0]);
	            	Log.i("doInBackground params[0] = " + params[0]);
	            	
	            	// Setting the data source probes whether the URI can be opened. On any
	            	// exception, mAlert and r switch to the default alarm. The player is released
	            	// right afterwards in both cases.
	            	MediaPlayer mp = new MediaPlayer();
					try {
						mp.setDataSource(getContext(), params[0]);
					} catch (Exception e) {
						final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
								getContext(), RingtoneManager.TYPE_ALARM);
						// mAlert is written from the background thread here and below, so getAlert
						// can return the fallback URI once the task has run.
						mAlert = uri;
						r = RingtoneManager.getRingtone(
				                 getContext(), uri);
					}
					mp.release();
					if (r == null) {
						final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
								getContext(), RingtoneManager.TYPE_ALARM);
						mAlert = uri;
						r = RingtoneManager.getRingtone(
				                 getContext(), uri);
					}
					if (r != null) {
						// A title equal to defaultTitle is shown as the actual default alarm
						// ringtone.
						if (r.getTitle(getContext()).equals(defaultTitle)) {
							final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
									getContext(), RingtoneManager.TYPE_ALARM);
							mAlert = uri;
							r = RingtoneManager.getRingtone(
					                 getContext(), uri);
						}
						Log.i("default_string = " + defaultTitle + "r.getTitle = " + (r != null ? r.getTitle(getContext()) : null));
						if (r != null) {
							return r.getTitle(getContext());
						}
					}
	            	return null;
	            }
	
	            @Override
	            protected void onPostExecute(String title) {
	            	Log.i("onPostExecute title = " + title);
	                // A cancelled task leaves both the summary and mRingtoneTask alone, because a
	                // newer task already owns them.
	                if (!isCancelled()) {
	                    setSummary(title);
	                    mRingtoneTask = null;
	                }
	            }
	        }.execute(alert);
        } else {
        	setSummary(R.string.str_silent);
        }
	}
	
	public Uri getAlert() {
		return mAlert;
	}
}
