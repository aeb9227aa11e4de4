/*
 * Keeps birthday rows in a birthday content provider and their AlarmManager alarms in step. Each
 * row's Birthday date, AlertTime clock time and AlertDays offset feed calcNextBirthdayAlertTime,
 * whose result either arms or cancels an RTC_WAKEUP broadcast of ACTION_BIRTHDAY_ALERT carrying
 * the row id. Every schedule and cancel builds the PendingIntent from the same action and the
 * request code id * BIRTHDAY_ALERT_CHANGE_NUM, so updating one row, rescheduling all rows and
 * deleting a row all reach the same alarm. getBirthdayFromContacts imports birthday events from
 * the contacts provider and matches rows by RawContactId, so a repeated import updates rows rather
 * than adding copies.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.app.Calendar.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayUtils {
	/**
	 * A fixed 24-hour span in milliseconds, not a calendar day, so subtracting it ignores any
	 * daylight-saving shift in between.
	 */
	private static final long MSEC_IN_1_DAY = 24*60*60*1000;
	
	/**
	 * Scales a row id into the PendingIntent request code, e.g. id 3 gives 13158; scheduling and
	 * cancelling must use the same product to hit the same alarm.
	 */
	private static final int BIRTHDAY_ALERT_CHANGE_NUM = 4386;	//the final number for make id

	public static final String ACTION_ADD_BIRTHDAY_ITEM = "lenovo.action.ADD_BIRTHDAY_ITEM";

	public static final String EXTRA_ID = "id";
	public static final String EXTRA_NAME = "ExtraName";
	public static final String EXTRA_NUMBER = "ExtraNumber";
	public static final String EXTRA_BIRTHDAY = "ExtraBirthday";

	public static final String ACTION_BIRTHDAY_ALERT = "com.lenovo.app.Calendar.ACTION_BIRTHDAY_ALERT";

	/**
	 * Columns are looked up by name when read, so their order here does not matter.
	 */
	private static final String[] PROJ = new String[]{ "_id", "Name",
		"Birthday", "AlertDays", "AlertTime",
		"PhoneNum", "RawContactId"};

	/**
	 * Reschedules one row's alarm. A missing row, a failed read or AlertDays of -1 all leave time
	 * at 0, and the alarm is then cancelled instead of set.
	 */
	public static void updateBirthdayAlertById(Context context, int id){
		Cursor cursor = null;
		long time = 0;
		try{
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(Birthday.BirthdayCols.URI, PROJ, "_id=" + id, null, "_id ASC");
			if (cursor != null){
				if (cursor.moveToFirst()){
					long birthDate = cursor.getLong(cursor.getColumnIndex("Birthday"));
					long alertTime = cursor.getLong(cursor.getColumnIndex("AlertTime"));
					int alertDays = cursor.getInt(cursor.getColumnIndex("AlertDays"));
					time = calcNextBirthdayAlertTime(birthDate, alertDays, alertTime);
				}
				cursor.close();
			}
		}
		catch (Exception e){
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		// Runs even when the query above threw, so a row that cannot be read ends with its alarm
		// cancelled.
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION_BIRTHDAY_ALERT);
		intent.putExtra(EXTRA_ID, id);
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, so each row
		// keeps one alarm that later calls overwrite.
		PendingIntent pi = PendingIntent.getBroadcast(context, id * BIRTHDAY_ALERT_CHANGE_NUM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (time != 0){
			am.set(AlarmManager.RTC_WAKEUP, time, pi);
		}
		else{
			am.cancel(pi);
		}
	}
	
	/**
	 * Returns the next alert instant in milliseconds, or 0 when days is -1. It moves the
	 * birthday's month and day into the current year, takes hour and minute from time, zeroes
	 * seconds, subtracts whole days, and adds a year if that instant is not after now. Example:
	 * now 10 March, birthday 12 March, time 08:00, days 3 gives 9 March 08:00, already past, so 9
	 * March next year.
	 */
	private static long calcNextBirthdayAlertTime(long birthDate, int days, long time){
		long alertTime = 0;
		if (days == -1){
			return alertTime;
		}
		Calendar calendar = Calendar.getInstance();
		long curTime = calendar.getTimeInMillis();
		int curYear = calendar.get(Calendar.YEAR);
		calendar.setTimeInMillis(birthDate);
		// The default Calendar is lenient, so a 29 February birthday in a non-leap year rolls to 1
		// March.
		calendar.set(Calendar.YEAR, curYear);
		Calendar calendarTime = Calendar.getInstance();
		calendarTime.setTimeInMillis(time);
		int hour = calendarTime.get(Calendar.HOUR_OF_DAY);
		int minute = calendarTime.get(Calendar.MINUTE);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long birthTime = calendar.getTimeInMillis();
		// days is widened to long before multiplying, so large offsets do not overflow int.
		alertTime = birthTime - days * MSEC_IN_1_DAY;
		Log.i("next birthday alertTime = " + alertTime + " curTime = " + curTime);
		// An alert due exactly now also moves to the next year.
		if (alertTime <= curTime){
			calendar.setTimeInMillis(alertTime);
			calendar.add(Calendar.YEAR, 1);
			alertTime = calendar.getTimeInMillis();
		}
		return alertTime;
	}
	
	/**
	 * Returns an open cursor already on the row, or null when the row is absent or the query
	 * fails; the caller must close it.
	 */
	public static Cursor getBirthdayCursorById(Context context, int id){
		try{
			Cursor cursor = null;
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(Birthday.BirthdayCols.URI, PROJ, "_id=" + id, null, "_id ASC");
			if (cursor != null){
				if (cursor.moveToFirst()){
					return cursor;
				}
				cursor.close();
			}
		}
		catch (Exception e){
		}
		return null;
	}
	
	/**
	 * The row URI is the provider URI with the id appended; the alarm is cancelled after the
	 * delete.
	 */
	public static void deleteBirthdayById(Context context, int id){
		String strUri = Birthday.BirthdayCols.URI + "/" + id;
		Uri uri = Uri.parse(strUri);
		context.getContentResolver().delete(uri, null, null);
		cancelBirthdayAlertById(context, id);
	}
	
	private static void cancelBirthdayAlertById(Context context, int id){
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION_BIRTHDAY_ALERT);
		intent.putExtra(EXTRA_ID, id);
		PendingIntent pi = PendingIntent.getBroadcast(context, id * BIRTHDAY_ALERT_CHANGE_NUM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
	}
	
	/**
	 * Same set-or-cancel rule as updateBirthdayAlertById, for every row in one pass. An exception
	 * ends the loop, so rows after the failing one keep their previous alarms.
	 */
	public static void updateAllBirthDayAlert(Context context){
		Cursor cursor = null;
		ContentResolver resolver = null;
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		try{
			resolver = context.getContentResolver();
			cursor = resolver.query(Birthday.BirthdayCols.URI, PROJ, null, null, "_id ASC");
			if (cursor != null){
				if (cursor.moveToFirst()){
					do{
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						long birthDate = cursor.getLong(cursor.getColumnIndex("Birthday"));
						long alertTime = cursor.getLong(cursor.getColumnIndex("AlertTime"));
						int alertDays = cursor.getInt(cursor.getColumnIndex("AlertDays"));
						long time = 0;
						time = calcNextBirthdayAlertTime(birthDate, alertDays, alertTime);
						Intent intent = new Intent(ACTION_BIRTHDAY_ALERT);
						intent.putExtra(EXTRA_ID, id);
						PendingIntent pi = PendingIntent.getBroadcast(context, id * BIRTHDAY_ALERT_CHANGE_NUM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						if (time != 0){
							am.set(AlarmManager.RTC_WAKEUP, time, pi);
						}
						else{
							am.cancel(pi);
						}
					}while (cursor.moveToNext());
				}
			}
		}
		catch (Exception e){
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Gathers the raw contact ids of all birthday events first, then for each reads its entity
	 * rows for name, primary phone and birthday, writes the birthday row and schedules its alarm.
	 * Always returns true; exceptions from the providers or from date parsing reach the caller.
	 */
	public static boolean getBirthdayFromContacts(Context context){
		boolean result = true;
		ArrayList<Long> rawContactsId = new ArrayList<Long>();
		{
			// A raw contact with two birthday events is listed twice; the second pass finds the
			// row the first one wrote and updates it.
			Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID},
					"mimetype = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = '" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + "'",
					null, null);
			if (c != null){
				while (c.moveToNext()){
					rawContactsId.add(c.getLong(0));
				}
				c.close();
			}
		}
		for (int i = 0; i < rawContactsId.size(); i++){
			long rawContactId = rawContactsId.get(i);
			Log.i("Import Birthday rawContactId = " + rawContactId);
			String name = null;
			String number = null;
			long birthday = 0;
			// The entity directory returns one row per data item of this raw contact, with the
			// requested data columns.
			Uri entityUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY); 
			Cursor cEntity = context.getContentResolver().query(entityUri, new String[]{ContactsContract.RawContacts.Entity.MIMETYPE, ContactsContract.RawContacts.Entity.DATA_ID, ContactsContract.RawContacts.Entity.IS_PRIMARY, ContactsContract.RawContacts.Entity.DATA1, 
							ContactsContract.RawContacts.Entity.DATA2, ContactsContract.RawContacts.Entity.DATA10},
					null, null, null);
			while (cEntity.moveToNext()){
				String mimeType = cEntity.getString(cEntity.getColumnIndex(ContactsContract.RawContacts.Entity.MIMETYPE)); 
				// Later name rows overwrite earlier ones; a phone number is taken only from a
				// primary phone row, otherwise number stays null.
				if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)){
					name = cEntity.getString(cEntity.getColumnIndex(ContactsContract.RawContacts.Entity.DATA1));
					Log.i("Import Birthday name = " + name);
				}
				else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
					int primary = cEntity.getInt(cEntity.getColumnIndex(ContactsContract.RawContacts.Entity.IS_PRIMARY));
					if (primary > 0){
						number = cEntity.getString(cEntity.getColumnIndex(ContactsContract.RawContacts.Entity.DATA1));
						Log.i("Import Birthday number = " + number);
					}
				}
				else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)){
					int type = cEntity.getInt(cEntity.getColumnIndex(ContactsContract.RawContacts.Entity.DATA2));
					if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY){
						String strBirth = cEntity.getString(cEntity.getColumnIndex(ContactsContract.RawContacts.Entity.DATA1));
						// Expects DATA1 to begin with "yyyy-MM-dd", or to be "--MM-dd" without a year,
						// which takes the current year. Another shorter or non-numeric value throws
						// out of this method.
						if (strBirth.startsWith("--")){
							strBirth = Calendar.getInstance().get(Calendar.YEAR) + strBirth.substring(1);
						}
						// Keeps only the date part, e.g. "--05-17" in 2024 became "2024-05-17"
						// above and stays so.
						strBirth = strBirth.substring(0, 10);
						// Only the date fields are set, so the time of day is the import time;
						// calcNextBirthdayAlertTime later replaces hour and minute.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, Integer.parseInt(strBirth.substring(0, 4)));
						// Converts the 1-based month text to Calendar's 0-based MONTH.
						calendar.set(Calendar.MONTH, Integer.parseInt(strBirth.substring(5, 7)) - 1);
						calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(strBirth.substring(8, 10)));
						birthday = calendar.getTimeInMillis();
						Log.i("Import Birthday strBirth = " + strBirth + " " + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.MONTH) + " " + calendar.get(Calendar.DAY_OF_MONTH));
					}
				}
				else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)){
				}
			}
			cEntity.close();
			// 0 is the not-found value of getBirthdayIdByRawId.
			int id = getBirthdayIdByRawId(context, rawContactId);
			if (id != 0){
				// An update rewrites name, number and birthday but leaves the row's AlertDays and
				// AlertTime as they are.
				ContentValues cv = new ContentValues();
				cv.put("Name", name);
				cv.put("PhoneNum", number);
				cv.put("Birthday", birthday);
				String strUri = Birthday.BirthdayCols.URI + "/" + id;
				Uri uri = Uri.parse(strUri);
				context.getContentResolver().update(uri, cv, null, null);
				updateBirthdayAlertById(context, id);
			}
			else{
				ContentValues cv = new ContentValues();
				cv.put("Name", name);
				cv.put("PhoneNum", number);
				cv.put("Birthday", birthday);
				// An offset of 0 alerts on the birthday itself.
				cv.put("AlertDays", 0);
				cv.put("RawContactId", rawContactId);
				// new entries alert at 08:00
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 8);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				// Only the hour and minute of AlertTime are used later, so today's date with 08:00
				// is enough.
				cv.put("AlertTime", calendar.getTimeInMillis());
				Uri uri = context.getContentResolver().insert(Birthday.BirthdayCols.URI, cv);
				// Expects the new row id as the second path segment of the returned URI.
				int nId = Integer.parseInt(uri.getPathSegments().get(1));
				updateBirthdayAlertById(context, nId);
			}
		}
		return result;
	}
	
	/**
	 * Returns the _id of the lowest-numbered row with this RawContactId, or 0 when none exists or
	 * the query fails.
	 */
	public static int getBirthdayIdByRawId(Context context, long rawId){
		int id = 0;
		Cursor cursor = null;
		try{
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(Birthday.BirthdayCols.URI, PROJ, "RawContactId=" + rawId, null, "_id ASC");
			if (cursor != null){
				if (cursor.moveToFirst()){
					id = cursor.getInt(cursor.getColumnIndex("_id"));
				}
				cursor.close();
			}
		}
		catch (Exception e){
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
		return id;
	}
}
