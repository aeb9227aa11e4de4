/*
 * Reads the current weather for the default city from a content provider and opens the weather
 * app. getWeatherInfoCursor chooses the provider URI from the project flag and the default-city
 * index in system settings, then returns an open cursor. The city, temperature and icon getters
 * each take that cursor, rewind it to its first row and read one column, so they can be called
 * repeatedly and in any order. getAll5DaysWeatherIconID runs its own query and closes its own
 * cursor, while the caller of getWeatherInfoCursor owns the cursor it receives.
 */
package com.lenovo.app.Calendar;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.lenovo.appfeature.LenovoAppFeature;

public class Weather {
     
     private static final String AUTHORITY = "com.lenovo.ContentProvider.sinaWeather";
     private static final Uri WEATHER_URI = Uri.parse("content://com.lenovo.ContentProvider.sinaWeather/weatherConditions");
     /**
      * Per-city form of the conditions URI; the city index is appended as the last path segment.
      */
     private static final Uri WEATHER_URI_NEW = Uri.parse("content://com.lenovo.ContentProvider.sinaWeather/weatherConditions/cityIndex");
     /**
      * Name of the system setting that holds the default city index; it is read with a fallback of
      * 0.
      */
     private static final String WEATHER_SETTING_DEF_CITY_PEF_INDEX = "WEATHER_SETTING_DEF_CITY_PEF_INDEX";
     private static final String TEMPERATURE1 = "temperature1";
     private static final String TEMPERATURE2 = "temperature2";
     private static final String CITY = "city";
     private static final String ICON1 = "icon1";
     private static final String ICON2 = "icon2";
     
     /**
      * Columns fetched by getWeatherInfoCursor. Each getter looks up one of them by name, so if a
      * column were dropped here, getColumnIndex would return -1 for that getter.
      */
     private static final String[] WEATHER_PROJ = {
         "_id", 
         CITY, 
         TEMPERATURE1,
         TEMPERATURE2,
         ICON1,
         ICON2
     };
     
     private static final String[] PROJECTION = {
         "_id", 
         ICON1,
         ICON2
     };
     
     private static final int STATUS_ICON_DUOYUN=3;
     private static final int STATUS_ICON_QING=2;
     private static final int STATUS_ICON_YIN=4;
     private static final int STATUS_ICON_LEIZHENYU=6;
     private static final int STATUS_ICON_ZHENYU=5;
     private static final int STATUS_ICON_MAI=37;
     private static final int STATUS_ICON_YAN=38;
     private static final int STATUS_ICON_LZYBB_1=7;
     private static final int STATUS_ICON_LZYBB_2=8;
     private static final int STATUS_ICON_YUJIAXUE=9;
     private static final int STATUS_ICON_XIAOYU=10;
     private static final int STATUS_ICON_ZHONGYU=11;
     private static final int STATUS_ICON_DAYU=12;
     private static final int STATUS_ICON_BAOYU=13;           
     private static final int STATUS_ICON_DABAOYU=14;            
     private static final int STATUS_ICON_TEDABAOYU=15;            
     private static final int STATUS_ICON_XIAODAOZHONGYU=16;            
     private static final int STATUS_ICON_ZHONGDAODAYU=17;            
     private static final int STATUS_ICON_DADAOBAOYU=18;            
     private static final int STATUS_ICON_ZHENXUE=19;            
     private static final int STATUS_ICON_XIAOXUE=20;
     private static final int STATUS_ICON_ZHONGXUE=21;
     private static final int STATUS_ICON_DAXUE=22;
     private static final int STATUS_ICON_XIAODAOZHONGXUE=23;
     private static final int STATUS_ICON_ZHONGDAODAXUE=24;
     private static final int STATUS_ICON_DADAOBAOXUE=25;
     private static final int STATUS_ICON_BAOXUE=26;
     private static final int STATUS_ICON_WU=27;
     private static final int STATUS_ICON_BAOWU=28;
     private static final int STATUS_ICON_NONGWU=29;
     private static final int STATUS_ICON_DONGYU=30;
     private static final int STATUS_ICON_BINGYU=31;
     private static final int STATUS_ICON_BINGBAO=32;
     private static final int STATUS_ICON_SHACHENBAO=33;
     private static final int STATUS_ICON_FUCHEN=34;
     private static final int STATUS_ICON_YANGSHA=35;
     private static final int STATUS_ICON_QIANGSHACHENBAO=36;
     
     /**
      * Returns an open cursor that the caller must close, or null if the query yields none.
      */
     public static Cursor getWeatherInfoCursor(Context context) {
         Uri uri;
         
         // The "a500" project reads the flat conditions URI. Every other project reads the rows
         // for the default city, so a stored index of 2 queries .../weatherConditions/cityIndex/2,
         // and a missing setting gives index 0.
         if(LenovoAppFeature.mProject.equals("a500")){
             uri = WEATHER_URI;
         } else {
	     int defaultCityIndex = Settings.System.getInt(context.getContentResolver(), WEATHER_SETTING_DEF_CITY_PEF_INDEX, 0);
             uri = ContentUris.withAppendedId(WEATHER_URI_NEW, defaultCityIndex);
         }
         
         Cursor cursor = context.getContentResolver().query(uri, WEATHER_PROJ, null, null, null);
         
         Log.i("weather getCursor = " + cursor);
         
         return cursor;
     }
     
     public static String getWeatherCity(Cursor cursor) {
         String city = null;
         // moveToFirst both rewinds the cursor and reports whether any row exists, so a null or
         // empty cursor gives null; only the first row is read.
         if(cursor != null && cursor.moveToFirst()) {
             city = cursor.getString(cursor.getColumnIndex(CITY));
         }
         
         Log.i("weather getCity = " + city);
         
         return city;
     }
     
     public static String getTodayLowTemperature(Cursor cursor) {
         String temp = null;
         if(cursor != null && cursor.moveToFirst()) {
             // The low temperature comes from the temperature2 column and the high from
             // temperature1; both are returned as the provider's text, unparsed.
             temp = cursor.getString(cursor.getColumnIndex(TEMPERATURE2));
         }
         
         Log.i("weather getLow = " + temp);
         
         return temp;
     }
     
     public static String getTodayHighTemperature(Cursor cursor) {
        String temp = null; 
        if(cursor != null && cursor.moveToFirst()) {
            temp = cursor.getString(cursor.getColumnIndex(TEMPERATURE1));
        }
        
        Log.i("weather getHigh = " + temp);
        
        return temp;
     }
     
     /**
      * Reads the raw ICON1 value of the first row and passes it through
      * getTitleWeatherIconIdFromOldId; a null or empty cursor gives 0.
      */
     public static int getTodayWeatherIcon1Id(Cursor cursor) {
         int resID = 0; 
         if(cursor != null && cursor.moveToFirst()) {
             int originID = cursor.getInt(cursor.getColumnIndex(ICON1));
             resID = getTitleWeatherIconIdFromOldId(originID);
         }
         
         return resID;
     }
     
     public static int getTodayWeatherIcon2Id(Cursor cursor) {
         int resID = 0; 
         if(cursor != null && cursor.moveToFirst()) {
             int originID = cursor.getInt(cursor.getColumnIndex(ICON2));
             resID = getTitleWeatherIconIdFromOldId(originID);
         }
         
         return resID;
     }
     
     /**
      * Returns 0 for every input, so both today-icon getters return 0 whatever the provider
      * reports.
      */
     private static int getTitleWeatherIconIdFromOldId(int oldID) {
         return 0;
     }
     
     /**
      * Runs its own query and returns ICON1 of the first five rows as raw provider values,
      * unmapped. The array always has five entries: with three rows the last two stay 0, and rows
      * after the fifth are iterated but ignored.
      */
     public static int[] getAll5DaysWeatherIconID(Context context) {
         int[] Weatherids = {0,0,0,0,0};
         int curIndex = 0;
         Uri uri;
         
         if(LenovoAppFeature.mProject.equals("a500")){
             uri = WEATHER_URI;
         } else {
	     int defaultCityIndex = Settings.System.getInt(context.getContentResolver(), WEATHER_SETTING_DEF_CITY_PEF_INDEX, 0);
             uri = ContentUris.withAppendedId(WEATHER_URI_NEW, defaultCityIndex);
         }
         Cursor cursor = null;
         try {
             cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);        
             if(cursor != null && cursor.moveToFirst()) {
                 do {
                     if (curIndex < 5)
                     {
                         int ID = cursor.getInt(cursor.getColumnIndex(ICON1));
                         Weatherids[curIndex] = ID;
                         curIndex++;
                     }
                 } while(cursor.moveToNext());
             }
         } catch(Exception e) {
         } finally{
             // An exception in the query or the reads is swallowed, so the entries filled before
             // it are returned; the finally block closes the cursor on both outcomes.
             if(cursor != null) {
                 cursor.close();
             }
         }   
         return Weatherids;
     }
     
     /**
      * Returns 0 for every combination of arguments; none of them is read.
      */
     public static int getGridWeatherIconIdFromOldId (int oldID, boolean isFocus, boolean isToday) {
         return 0;
     }
     
     /**
      * Opens the weather app's welcome activity by explicit component. FLAG_ACTIVITY_NEW_TASK lets
      * this run from a non-activity context, and the MAIN/LAUNCHER action with
      * RESET_TASK_IF_NEEDED matches a launcher start. If the app is not installed, startActivity
      * throws and a toast is shown instead.
      */
     public static void startWeatherMainActivity(Context context) {
         try {
               ComponentName shortcutComponentName = new ComponentName(
                      "com.lenovo.android.LenovoSinaWeather","com.lenovo.android.LenovoSinaWeather.WelcomeActivity" );
                 
               Intent shortcutStartIntent = new Intent();   
               shortcutStartIntent.setPackage("com.lenovo.android.LenovoSinaWeather");
               shortcutStartIntent.setComponent(shortcutComponentName);
               shortcutStartIntent.setAction("android.intent.action.MAIN");
               shortcutStartIntent.addCategory("android.intent.category.LAUNCHER");
               shortcutStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
               context.startActivity(shortcutStartIntent);
         } catch (Exception e) {
             Toast.makeText(context, context.getResources().getString(R.string.str_enter_weather_fail), Toast.LENGTH_LONG).show();
         }
     }
}
