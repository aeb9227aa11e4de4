/*
 * Converts between calendar events and vCalendar 1.0 text. To export, createVcsFile recreates the
 * target file, getVCalendarStringById builds one VCALENDAR holding one VEVENT from an Event,
 * writeStringToFile writes it, and a media-scanner broadcast announces the file. To import,
 * importEventFromVCalendarFile reads the whole file into memory, lets CalendarItem parse the
 * bytes, assigns a calendar id and stores the item through CalendarManager. Both public methods
 * report failure by returning false.
 */
package com.lenovo.app.Calendar.VCalendar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;

import com.lenovo.app.Calendar.Event;
import com.lenovo.app.Calendar.EventManager;
import com.lenovo.app.Calendar.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public class VCalendarOperations {
	private static final String VCALENDAR_START = "BEGIN:VCALENDAR\r\n"
		                                        + "VERSION:1.0\r\n"
		                                        + "PRODID:-//LENOVO Calendar V1.0//EN\r\n";
	private static final String VCALENDAR_END = "END:VCALENDAR";
	private static final String VCALENDAR_BEGIN_VEVENT = "BEGIN:VEVENT\r\n";
	private static final String VCALENDAR_END_VEVENT = "END:VEVENT\r\n";
	private static final String VCALENDAR_TITLE_HEAD = "SUMMARY;CHARSET=UTF-8:";
	private static final String VCALENDAR_DETAIL_HEAD = "DESCRIPTION;CHARSET=UTF-8:";
	private static final String VCALENDAR_DETAIL_QP_HEAD = "DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
	private static final String VCALENDAR_LOCATION_HEAD = "LOCATION;CHARSET=UTF-8:";
	private static final String VCALENDAR_DTSTART_HEAD = "DTSTART:";
	private static final String VCALENDAR_DTEND_HEAD = "DTEND:";
	private static final String VCALENDAR_UID_HEAD = "UID:";
	private static final String VCALENDAR_ENCODE_CHARSET = "CHARSET=UTF-8";
	private static final int READ_BUFFER_SIZE = 1024;
	private static final String LRLN = "\r\n";
	/**
	 * Converts the alarm lead time from minutes into milliseconds.
	 */
	private static final long MSEC_IN_1_MINUTE = 60000;

	/**
	 * Deletes any existing file at filePath so that createNewFile can succeed; if it returns
	 * false, nothing is written. The media-scanner broadcast is sent only after a successful
	 * write, and a failing close returns false even when the write worked.
	 */
	public static boolean createVcsFile(Context context, String filePath, int eventId) {
		boolean bResult = false;
		File file = new File(filePath);
	  try {
		  if (file.exists()) {
		    file.delete();
		  }
			bResult = file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("send fail create file fail + e" + e.toString());
			return false;
		}

		if (file.exists()) {
			if (bResult) {
				FileOutputStream outStream = null;
				try {
					outStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.i("send fail file not found");
					return false;
				}

				bResult = writeVCalendarFile(context, outStream, eventId);
				Log.i("writeVCalendarFile result = " + bResult);

				if (bResult) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							                       Uri.fromFile(new File(filePath)));
					context.sendBroadcast(intent);
				}

				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("send fail file close fail");
					return false;
				}
			}
		} else {
			bResult = false;
		}
		
	  return bResult;
	}

	private static boolean writeVCalendarFile(Context context, 
		                                           FileOutputStream outStream, 
		                                           int _id) {
		String strVCalendar = getVCalendarStringById(context, _id);
		return writeStringToFile(outStream, strVCalendar);
	}

	/**
	 * Builds the VEVENT in a fixed order: SUMMARY, LOCATION, DESCRIPTION, DTSTART, DTEND, x-ALLDAY, UID,
	 * alarm, then RRULE. Text fields are skipped when null. UID is the event id. The final
	 * END:VCALENDAR has no trailing CRLF.
	 */
	private static String getVCalendarStringById(Context context, int _id) {
		StringBuffer strBuf = new StringBuffer();
		
		Event event = new Event(context, _id);
		
		strBuf.append(VCALENDAR_START);
		strBuf.append(VCALENDAR_BEGIN_VEVENT);
		
		/* SUMMARY */
		String title = event.getTitle();
		if (title != null) {
		  strBuf.append(VCALENDAR_TITLE_HEAD);
		  strBuf.append(title);
		  strBuf.append(LRLN);
		}
		
		/* LOCATION */
		String location = event.getLocation();
		if (location != null) {
		  strBuf.append(VCALENDAR_LOCATION_HEAD);
		  strBuf.append(location);
		  strBuf.append(LRLN);
		}
		
		/* Description */
		String detail = event.getDetail();
		if (detail != null && (detail.contains("\n") || detail.contains("\r"))) {
		  // A line break would end the property line, so such a value is written quoted-printable.
		  strBuf.append(VCALENDAR_DETAIL_QP_HEAD);
		  // Escapes "=" first so the =0D and =0A codes added afterwards are not escaped again. For
		  // example, "a=b" then a newline then "c" becomes "a=3Db=0Ac".
		  strBuf.append(detail.replace("=", "=3D").replace("\r", "=0D").replace("\n", "=0A"));
		  strBuf.append(LRLN);
		} else if (detail != null) {
		  strBuf.append(VCALENDAR_DETAIL_HEAD);
		  strBuf.append(detail);
		  strBuf.append(LRLN);
		}

		/* DTSTART */
		String dtStart = getEventStartTimeString(event);
		if (dtStart != null) {
		  strBuf.append(VCALENDAR_DTSTART_HEAD);
		  strBuf.append(dtStart);
		  strBuf.append(LRLN);
	    }

		/* DTEND */
		String dtEnd = getEventDTEndString(event);
		if (dtEnd != null) {
		  strBuf.append(VCALENDAR_DTEND_HEAD);
		  strBuf.append(dtEnd);
		  strBuf.append(LRLN);
		}

		/* all day, read back by CalendarItem as x-ALLDAY */
		if (event.getIsAllDay()) {
		  strBuf.append("x-ALLDAY:1").append(LRLN);
		}

		/* UID */
	  String uid = String.valueOf(_id);
	  if (uid != null) {
	    strBuf.append(VCALENDAR_UID_HEAD);
		  strBuf.append(uid);
		  strBuf.append(LRLN);
	  }

	  /* Alert */
	  String strAlert = getEventAlertString(event);
	  if (strAlert != null) {
	  	strBuf.append(strAlert);
	  }
	  
	  /* repeat rule */
	  String strRepeat = getRepeatRuleString(event);
	  if (strRepeat != null) {
	  	strBuf.append(strRepeat);
	  }
	  
	  /* VEVENT end */
		strBuf.append(VCALENDAR_END_VEVENT);

	  /* VCALENDAR end */
		strBuf.append(VCALENDAR_END);
	  
		return strBuf.toString();
	}

	private static boolean writeStringToFile(FileOutputStream outStream,
			                                     String string) {
		// getBytes() uses the platform default charset, which on Android is UTF-8, matching the
		// CHARSET=UTF-8 in the headers.
		byte[] b = string.getBytes();
		boolean result = false;
		try {
			outStream.write(b);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private static String getEventStartTimeString(Event event) {
		long startTime = event.getBeginTime();
		// Start and end times are written in UTC, so format2445 produces the basic date-time form
		// ending in Z.
		Time time = new Time(Time.TIMEZONE_UTC);
		time.set(startTime);
		String timeString = time.format2445();
		Log.i("getEventStartTimeString StartTime is " + timeString);
		return timeString;
	}

	private static String getEventDTEndString(Event event) {
		long endTime = event.getEndTime();
		Time time = new Time(Time.TIMEZONE_UTC);
		time.set(endTime);
		String timeString = time.format2445();
		Log.i("getEventDTEndString EndTime is " + timeString);
		return timeString;
	}
	
	/**
	 * Returns an empty string when the event has no rule, so the caller appends nothing.
	 */
	private static String getRepeatRuleString(Event event) {
		StringBuffer strBuf = new StringBuffer();
		
		String rule = event.getRepeatRule();
		if (rule != null && rule.length() != 0) {
			strBuf.append("RRULE:");
			strBuf.append(rule).append(LRLN);
		}

		return strBuf.toString();
	}
	
	/**
	 * Returns an empty string rather than null when there is no alarm, so the caller appends
	 * nothing. Otherwise it writes a VALARM whose TRIGGER is the raw lead time in minutes,
	 * followed by an AALARM set to the start time minus that lead.
	 */
	private static String getEventAlertString(Event event) {
		StringBuffer strBuf = new StringBuffer();
    String strAlarm = "";
    
	  if (event.getHasAlarm() != 0) {
	    strBuf.append("BEGIN:VALARM").append(LRLN);
	    
	    int minute = event.getAheadTime();
	    strBuf.append("TRIGGER:").append(minute).append(LRLN);
	    strBuf.append("END:VALARM").append(LRLN);
	    
	    strBuf.append("AALARM:");
	    long beginTime = event.getBeginTime();
	    // MSEC_IN_1_MINUTE is a long, so the product uses long arithmetic; a 15-minute lead gives
	    // 900000 ms before the start.
	    long aheadTime = event.getAheadTime() * MSEC_IN_1_MINUTE;
      long alarmTime = beginTime - aheadTime;
	    Time time = new Time(Time.TIMEZONE_UTC);
	    time.set(alarmTime);
	    strAlarm = time.format2445();
	    strAlarm = strBuf.toString() + strAlarm + LRLN;
	  }
	  
	  Log.i("getEventAlertString alarmTime is " + strAlarm);
	  
	  return strAlarm;
	}

	/**
	 * Reads the file in 1024-byte chunks until read returns zero or less, then parses the whole
	 * content. A missing file or read error leaves bReturn false. Only a parsed item gets the
	 * calendar id found for a null account name and is inserted, and the result of that insert is
	 * returned.
	 */
	public static boolean importEventFromVCalendarFile(Context context, File file) {	
		Uri uriFile = Uri.fromFile(file);
		CalendarItem item = new CalendarItem();
		ByteArrayBuffer arrayBuffer;
		boolean bReturn = false;
		InputStream inputStream = null;
		
		try {
			inputStream = context.getContentResolver().openInputStream(uriFile);
			
			arrayBuffer = new ByteArrayBuffer(READ_BUFFER_SIZE);
			byte[] byteBuffer = new byte[READ_BUFFER_SIZE];

			for(;;) {
				int rawLen = inputStream.read(byteBuffer);
				if (rawLen <= 0) {
					break;
				}
				arrayBuffer.append(byteBuffer, 0, rawLen);
			}

			bReturn = item.setContent(arrayBuffer.toByteArray());
		} catch (FileNotFoundException e) {
		} catch (IOException ioe){}
		
		if (inputStream != null) {
	    try {
        inputStream.close();
      } catch (IOException e) {
      	Log.i("close inputStream fail");
      	return false;
      }
		}

	  if (bReturn){
		  int calendar_id = EventManager.getCalendarIDByAccountName(context, null);
		  item.setCalendarId(String.valueOf(calendar_id));
      CalendarManager manager = new CalendarManager();
      bReturn = manager.addItem(item, context.getContentResolver());
	  }
	  
	  return bReturn;
	}
}
