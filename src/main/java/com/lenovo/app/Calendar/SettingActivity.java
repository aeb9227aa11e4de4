/*
 * Shows the settings screen from R.xml.setting and keeps it in step with the shared-preferences
 * file named in PreferenceDef. onCreate loads each stored value into its widget. It also removes
 * the theme, notify-type and weather entries when resource flags turn those features off, and
 * registers this activity as the change listener. List and ringtone changes are written in
 * onPreferenceChange. The vibrate and weather checkboxes are saved in onPreferenceTreeClick, after
 * a click has toggled them. Values are stored as ints or as a URI string under the PreferenceDef
 * keys, which is the form other readers of the file expect.
 */
package com.lenovo.app.Calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.lenovo.app.Calendar.Theme.ThemeUtils;

public class SettingActivity
    extends PreferenceActivity
    implements Preference.OnPreferenceChangeListener {
	/**
	 * Key of the UI display category, which holds the theme and weather entries that are removed
	 * when those features are unsupported.
	 */
	private final static String KEY_WEATHER_PARENT = "category_ui_display_set";
    
    private final static String KEY_RING_SELECT = "key_ring_select";
    private final static String KEY_VIBRATION = "key_vibration";
    private final static String KEY_FIRST_DAY_IN_WEEK = "week_first_day";
    private final static String KEY_NOTIFY_TYPE = "key_notify_type";
    private final static String KEY_SHOW_WEATHER = "key_show_weather";
    private final static String KEY_THEME_SETTING = "key_theme_setting";
    private final static String CATEGORY_ALERT = "category_event_alert";
    
    private RingSelectPreference mRingSelect;
    private CheckBoxPreference mCBVibrate;
    private CheckBoxPreference mCBWeather;
    private ListPreference mFirstDayInWeek;
    private ListPreference mNotifyType;
    private ListPreference mThemeSetting;
    
    private SharedPreferences mSharedPref;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.setting);
        // MODE_MULTI_PROCESS makes the file be reread whenever it is fetched again, which is why
        // the change handler fetches it afresh before each write.
        mSharedPref = getSharedPreferences(PreferenceDef.PREFERENCE_NAME,
                Context.MODE_MULTI_PROCESS);
        
        mFirstDayInWeek =
        	(ListPreference) findPreference(KEY_FIRST_DAY_IN_WEEK);        
        if (mFirstDayInWeek != null) {   
        	int firstDayInWeek = mSharedPref.getInt(PreferenceDef.PREF_FIRST_DAY_IN_WEEK, PreferenceDef.DEF_FIRST_DAY_IN_WEEK);
            // ListPreference values are strings, so the stored int is set through its string form.
            mFirstDayInWeek.setValue(String.valueOf(firstDayInWeek));
        	mFirstDayInWeek.setOnPreferenceChangeListener(this);
        }
                
        // The removal has to come before the theme lookup below, so that mThemeSetting is null and
        // its setup is skipped when themes are off.
        if (!getResources().getBoolean(R.bool.support_ui_theme)) {
            PreferenceGroup category = (PreferenceGroup) findPreference(KEY_WEATHER_PARENT);
            Preference themePref = category.findPreference(KEY_THEME_SETTING);
            category.removePreference(themePref);
        }        
        mThemeSetting = (ListPreference) findPreference(KEY_THEME_SETTING);
        if (mThemeSetting != null) {
        	String theme = ThemeUtils.getCurrentTheme(this);
        	mThemeSetting.setValue(theme);
        	mThemeSetting.setOnPreferenceChangeListener(this);
        }
        
        mNotifyType =
        	(ListPreference) findPreference(KEY_NOTIFY_TYPE);        
        if (mNotifyType != null) {
        	// Notify type is offered only when for_td_project is true. Otherwise its entry is
        	// removed from the alert category and gets no listener.
        	if (getResources().getBoolean(R.bool.for_td_project)) {
		        int notifyType = mSharedPref.getInt(PreferenceDef.PREF_NOTIFY_TYPE, PreferenceDef.DEFAULT_NOTIFY_TYPE_TD);
		        mNotifyType.setValue(String.valueOf(notifyType));
	        	mNotifyType.setOnPreferenceChangeListener(this);
	        } else {    	
	        	PreferenceGroup category = (PreferenceGroup) findPreference(CATEGORY_ALERT);
	        	if (category != null) {    
	        		Preference notifyPref = category.findPreference(KEY_NOTIFY_TYPE);
	        		if (notifyPref != null) {
	        			category.removePreference(notifyPref);
	        		}
	        	}
	        }
        }
        
        
        mCBVibrate = (CheckBoxPreference) findPreference(KEY_VIBRATION);
        if (mCBVibrate != null) {
        	int vibState = mSharedPref.getInt(PreferenceDef.PREF_VIBRATE_STATE, PreferenceDef.PREF_VIBRATE_DEF);
        	// Any stored value other than PREF_VIBRATE_ON (1) shows unchecked. With nothing
        	// stored, the default of 1 shows checked.
        	mCBVibrate.setChecked(vibState == PreferenceDef.PREF_VIBRATE_ON);
        }
                
        if (!getResources().getBoolean(R.bool.show_weather_info)) {
            PreferenceGroup category = (PreferenceGroup) findPreference(KEY_WEATHER_PARENT);
            Preference weatherPref = category.findPreference(KEY_SHOW_WEATHER);
            category.removePreference(weatherPref);
        }
        
        mCBWeather = (CheckBoxPreference) findPreference(KEY_SHOW_WEATHER);
        if (mCBWeather != null) {
        	int weatherState = mSharedPref.getInt(PreferenceDef.PREF_SHOW_WEATHER, PreferenceDef.PREF_WEATHER_ON);
        	mCBWeather.setChecked(weatherState == PreferenceDef.PREF_WEATHER_ON);
        }
        
        mRingSelect = (RingSelectPreference) findPreference(KEY_RING_SELECT);
        if (mRingSelect != null) {
            // The ringtone is resolved in steps. The stored string is used first, else the default
            // alarm URI as a string. A URI that yields no Ringtone is then replaced by the default
            // alarm URI.
            String defaultRing = null;
            final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
    				this, RingtoneManager.TYPE_ALARM);
    		if (uri != null) {
    			defaultRing = uri.toString();
    		}
            String ring  = mSharedPref.getString(PreferenceDef.PREF_RINGTONE,defaultRing);
			Log.i("Current ring = " + ring);
			
			Uri ringUri = null;
			// A null or one-character string leaves ringUri null, which setAlert shows as silent.
			if (ring != null && ring.length() > 1) {
				ringUri = Uri.parse(ring);
				Log.i("ringUri = " + ringUri);
				if(RingtoneManager.getRingtone(this, ringUri) == null) {
					ringUri = RingtoneManager.getActualDefaultRingtoneUri(
		    				this, RingtoneManager.TYPE_ALARM);
	            	Log.i("Ringtone is null then set alert to the default alert");
	            }
	        }
			mRingSelect.setAlert(ringUri);
            mRingSelect.setOnPreferenceChangeListener(this);
        }
        
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	boolean handled = false;
    	
    	final String key = preference.getKey();
    	if (KEY_FIRST_DAY_IN_WEEK.equals(key)) {    		
    		// List values arrive as strings and are parsed back to the int form that the
    		// PreferenceDef keys hold.
    		int value = Integer.parseInt((String) newValue);
    		mSharedPref = getSharedPreferences(PreferenceDef.PREFERENCE_NAME,
                Context.MODE_MULTI_PROCESS);
    		SharedPreferences.Editor editor = mSharedPref.edit();
	    	editor.putInt(PreferenceDef.PREF_FIRST_DAY_IN_WEEK, value);
	    	editor.apply();
	    	
	    	handled = true;
    	}
    	else if(KEY_RING_SELECT.equals(key)) {
    		Log.i("SetRing newRing = " + newValue.toString());
    		// newValue is the picked URI as a string. Choosing silent gives an empty string, which
    		// the length check in onCreate later maps to silent.
    		String newRing = newValue.toString();
    		mSharedPref = getSharedPreferences(PreferenceDef.PREFERENCE_NAME,
                Context.MODE_MULTI_PROCESS);
    		SharedPreferences.Editor editor = mSharedPref.edit();
    		editor.putString(PreferenceDef.PREF_RINGTONE, newRing);
    		editor.apply();
    		
    		handled = true;
    	} 
    	else if (KEY_NOTIFY_TYPE.equals(key)) {    		
    		int value = Integer.parseInt((String) newValue);
    		mSharedPref = getSharedPreferences(PreferenceDef.PREFERENCE_NAME,
                Context.MODE_MULTI_PROCESS);
    		SharedPreferences.Editor editor = mSharedPref.edit();
	    	editor.putInt(PreferenceDef.PREF_NOTIFY_TYPE, value);
	    	editor.apply();
	    	
	    	handled = true;
    	} 
    	else if(KEY_THEME_SETTING.equals(key)) {
    		String themeValue = (String) newValue;
    		// The theme is stored by ThemeUtils, not in this file's preferences.
    		ThemeUtils.setCalendarTheme(this, themeValue);
    		handled = true;
    	}
    	    	
    	return handled;
    }
    
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mCBVibrate) {
        	SharedPreferences.Editor editor = mSharedPref.edit();
        	editor.putInt(PreferenceDef.PREF_VIBRATE_STATE, 
        		mCBVibrate.isChecked() ? PreferenceDef.PREF_VIBRATE_ON : PreferenceDef.PREF_VIBRATE_OFF);
	    	editor.apply();
        } else if (preference == mCBWeather) {
        	SharedPreferences.Editor editor = mSharedPref.edit();
        	editor.putInt(PreferenceDef.PREF_SHOW_WEATHER, 
        		mCBWeather.isChecked() ? PreferenceDef.PREF_WEATHER_ON : PreferenceDef.PREF_WEATHER_OFF);
	    	editor.apply();
        } 
        
        return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
