/*
 * Constants for the theme setting: the preferences file and key that hold the chosen name, three
 * built-in theme names with the first as default, and three package names.
 */
package com.lenovo.app.Calendar.Theme;

public class ThemeConstants {
	
	//theme preference item name
	public static final String THEME_PREFERENCES = "ThemePreference";
	public static final String THEME_NAME = "ThemeName";

	//theme name
	public static final String THEME_LOCAL_1 = "THEME_LOCAL_1";
	public static final String THEME_LOCAL_2 = "THEME_LOCAL_2";
	public static final String THEME_LOCAL_3 = "THEME_LOCAL_3";
	public static final String DEFAULT_THEME = THEME_LOCAL_1;//default theme name
	
	//theme package name
	public static final String THEME_PACKAGE_1 = "com.lenovo.calendar.Res1";
	public static final String THEME_PACKAGE_2 = "com.lenovo.calendar.Res2";
	public static final String THEME_PACKAGE_3 = "com.lenovo.calendar.Res3";

}
