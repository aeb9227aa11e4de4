/*
 * Starts update checks through the SUS library: one for the system calendar provider package and
 * one for this app. Each starts only when no SUS update is already running.
 */
package com.lenovo.app.Calendar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.lps.sus.SUS;

public class VersionUpdate {
	private static final String providerAppKey = "YOUR_APP_KEY";
	private static final String providerPackageName = "com.android.providers.calendar";
	private static final int minProviderVerCode = 10010001;
	
	/**
	 * Check for calendar provider update
	 * @param context
	 */
	public static void checkCalendarProviderUpdate(Context context) {
		PackageInfo pi = null;
		// Stays 0 when the provider package is not installed. That is below the minimum, so the
		// provider update is still started.
		int curProviderVerCode = 0;
		
		PackageManager pm = context.getPackageManager();
		if(pm != null) {
			try {
				pi = pm.getPackageInfo(providerPackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if(pi != null) {
			curProviderVerCode = pi.versionCode;
		}
		
		// The provider update starts only when its installed version code is below
		// minProviderVerCode.
		if(!SUS.isVersionUpdateStarted() && (curProviderVerCode < minProviderVerCode)) {
			SUS.AsyncStartVersionUpdateByAppKey(context, providerAppKey, curProviderVerCode, null);
		}
	}
	
	/**
	 * Check for lenovo calendar update
	 * @param context
	 */
	public static void updateLenovoCalendar(Context context) {
		if(!SUS.isVersionUpdateStarted()) {
			SUS.AsyncStartVersionUpdate_IgnoreUserSettings(context);
		}
	}
}
