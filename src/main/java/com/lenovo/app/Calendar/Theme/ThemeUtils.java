/*
 * Resolves drawables and colors for the calendar theme whose name is kept in shared preferences.
 * initTheme reads that name and caches it, a Context and that context's Resources in static fields
 * shared by every caller. Both getters first call initTheme whenever any of the three is null.
 * setCalendarTheme stores a new name and rebuilds the cache at once. For the three local themes,
 * resources are looked up in the app's own package and told apart by a name suffix; any other name
 * is treated as a package searched with the caller's names unchanged.
 */
package com.lenovo.app.Calendar.Theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.lenovo.app.Calendar.Log;

public class ThemeUtils {

	/**
	 * These three are filled together by initTheme and kept until it runs again, so a preference
	 * changed without setCalendarTheme is not seen while the cache is complete.
	 */
	private static String mCurThemeName = null;
	private static Context mThemeCtx = null;
	private static Resources mThemeRes = null;
		
	/**
	 * A local theme reads resources from the application context of the given one. Any other name
	 * is taken as a package name. If that package is not found, the application context supplies
	 * the resources instead.
	 */
	public static void initTheme(Context cxt) {
		mCurThemeName = getCurrentTheme(cxt);
		Log.i("initTheme mCurThemeName = " + mCurThemeName);
		if (isLocalTheme(mCurThemeName)) {
			mThemeCtx = cxt.getApplicationContext();			
		}
		else {
	        try {
	        	mThemeCtx = cxt.createPackageContext(mCurThemeName, 
	        			Context.CONTEXT_IGNORE_SECURITY);
	        }
	        catch (PackageManager.NameNotFoundException e) {
	        	Log.i("CreateOtherThemePackAge -- not found");
	        	e.printStackTrace();
	        	// After this fallback mCurThemeName still holds the package name, so later lookups
	        	// take the non-local branch against the application's package with unsuffixed
	        	// names.
	        	mThemeCtx = cxt.getApplicationContext();
	        }
		}
		
		if (mThemeCtx != null) {
			Log.i("context packageName = " + mThemeCtx.getPackageName());
			mThemeRes = mThemeCtx.getResources();
		}
	}


	
	/**
	 * Reads the stored name and leaves the cached name, context and resources as they are.
	 * MODE_MULTI_PROCESS lets other processes reread the value written by setCalendarTheme.
	 */
	public static String getCurrentTheme(Context context){
		return context.getSharedPreferences(ThemeConstants.THEME_PREFERENCES, Context.MODE_MULTI_PROCESS).getString(ThemeConstants.THEME_NAME,ThemeConstants.DEFAULT_THEME);
	}


	public static void setCalendarTheme(Context context,String newTheme){
		SharedPreferences.Editor editor = context.getSharedPreferences(ThemeConstants.THEME_PREFERENCES, Context.MODE_MULTI_PROCESS).edit();		
		editor.putString(ThemeConstants.THEME_NAME,newTheme);
		// commit writes synchronously, so the new value is stored before initTheme rereads it
		// through getCurrentTheme.
		editor.commit();
		initTheme(context);
	}
	
	private static boolean isLocalTheme(String name) {
		return ThemeConstants.THEME_LOCAL_1.equals(name) || 
				 ThemeConstants.THEME_LOCAL_2.equals(name) || 
				 ThemeConstants.THEME_LOCAL_3.equals(name);
	}

	public static Drawable getCurrentThemeDrawableByName(Context context, String name){
		// Lazy setup: the first lookup, or any lookup after a field was left null, builds the
		// cache from the caller's context.
		if (mCurThemeName == null || mThemeCtx == null || mThemeRes == null) {
			initTheme(context);
		}
		
        if (isLocalTheme(mCurThemeName)) {
        	// Local themes share one package and differ only by suffix: under THEME_LOCAL_3 a
        	// request for "bg" looks up "bg_3", while THEME_LOCAL_1 keeps "bg".
        	name = adjustResourceName(mCurThemeName, name);
        	int resid = mThemeRes.getIdentifier(name, 
        			"drawable", mThemeCtx.getPackageName());

        	if (resid != 0) {
        		return mThemeRes.getDrawable(resid);
        	}
        }
        else {
	        String pkgName = mThemeCtx.getPackageName();
	        Log.i("Theme packageName = " + pkgName);
	        int resid = mThemeRes.getIdentifier(name, "drawable", pkgName);
	        if (resid != 0) {
	        	Log.i("getOtherPackage drawable id = " + resid);
	            return mThemeRes.getDrawable(resid);
	        }
        }
		// Reached when getIdentifier returned 0 in either branch, meaning no drawable of that name
		// exists in the package searched.
		return null;
	}
	
	public static int getCurrentThemeColorByName(Context context, String name) {
		if (mCurThemeName == null || mThemeCtx == null || mThemeRes == null) {
			initTheme(context);
		}
		
        if (isLocalTheme(mCurThemeName)) {
        	name = adjustResourceName(mCurThemeName, name);
        	int resid = mThemeRes.getIdentifier(name, 
        			"color", context.getPackageName());

        	if (resid != 0) {
        		return mThemeRes.getColor(resid);
        	}
        }
        else {
	        // A theme package is searched with the name exactly as given; only the package differs
	        // from the local case.
	        int resid = mThemeRes.getIdentifier(name, "color", mThemeCtx.getPackageName());
	        if (resid != 0) {
	            return mThemeRes.getColor(resid);
	        }
        }
		return -1;
	}
	
	/**
	 * Appends "_2" or "_3" for the second and third local themes; any other theme name, the first
	 * local theme included, leaves the name unchanged.
	 */
	private static String adjustResourceName(String themeName, String name) {
		if (ThemeConstants.THEME_LOCAL_2.equals(themeName)) {
			name += "_" + 2;
		}
		else if (ThemeConstants.THEME_LOCAL_3.equals(themeName)) {
			name += "_" + 3;
		}
		
		return name;
	}
	
}
