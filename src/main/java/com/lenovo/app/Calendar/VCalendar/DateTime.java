package com.lenovo.app.Calendar.VCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 
 * ClassName: DateTime <br> 
 * Description: help transformation time. <br> 
 */
public class DateTime {
	/**"yyyy-MM-dd-HH-mm-ss"*/
	public static final String FMT_0 = "yyyy-MM-dd-HH-mm-ss";
	/**"yyyyMMdd'T'HHmmss'Z'"*/
	public static final String FMT_1="yyyyMMdd'T'HHmmss'Z'";
	/**""yyyyMMdd""*/
	public static final String FMT_2="yyyyMMdd";
	/**""yyyy-MM-dd""*/
	public static final String FMT_3="yyyy-MM-dd";
	/**"yyyy-MM-dd HH:mm:ss"*/
	public static final String FMT_4="yyyy-MM-dd HH:mm:ss";
	/**Minimum time stamp: 2000-01-01 00:00:00 GMT+8*/
	public static final long DT_MIN = 946656000000L;
	/**
	 * 
	 * dtToString:(trans date object to string format). <br> 
	 * 
	 * @param dt date you want transformation
	 * @param fmt "yyyy-MM-dd-HH-mm-ss";
	 * @return string format.
	 */
    public static String dtToString(Date dt, String fmt) {
		// Each call creates a new formatter that uses the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.format(dt);
	}

	/**
	 * 
	 * dtToString:(trans long to string format). <br> 
	 * 
	 * @param dt date(ms)
	 * @param fmt "yyyyMMdd'T'HHmmss'Z'"
	 * @return string format
	 */
	public static String dtToString(long dt, String fmt) {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.format(new Date(dt));
	}

	/**
	 * 
	 * dtToLong:(transform string to long). <br> 
	 * 
	 * @param date string date
	 * @param fmt string format, "yyyyMMdd'T'HHmmss'Z'"
	 * @return long 
	 */
	public static long dtToLong(String date, String fmt) {
		// A quoted 'Z' in FMT_1 is a literal, so the text is read in the device's default zone,
		// not UTC. A parse failure returns 0.
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		try {
			return sdf.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 
	 * stringToDt:(transform string to date). <br> 
	 * 
	 * @param date string date value
	 * @param fmt "yyyy-MM-dd-HH-mm-ss"
	 * @return date
	 * @throws ParseException parse exception
	 */
	public static Date stringToDt(String date, String fmt)
			 throws ParseException  {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.parse(date);
	}

	/**
	 * 
	 * getYear:(get the year in a long times format). <br> 
	 * 
	 * @param dt long date
	 * @return string of year
	 */
	public static String getYear(long dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		return sdf.format(new Date(dt));
	}

	/**
	 * 
	 * getYear:(getYear from date). <br> 
	 * 
	 * @param dt date time
	 * @return string of year.
	 */
	public static String getYear(Date dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		return sdf.format(dt);
	}
	
	/**
	 * 
	 * getMonth:(get month of long date with format January == 1, February == 2 ...). <br> 
	 * 
	 * @param dt date(ms)
	 * @return string month
	 */
	public static String getMonth(long dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("M");
		return sdf.format(new Date(dt));
	}

	/**
	 * 
	 * getMonth:(get month of date with format January == 1, February == 2...). <br> 
	 * 
	 * @param dt data value
	 * @return string month
	 */
	public static String getMonth(Date dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("M");
		return sdf.format(dt);
	}

	/**
	 * 
	 * getDay:(get day of month of a long date). <br> 
	 * 
	 * @param dt long value
	 * @return string day
	 */
	public static String getDay(long dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("d");
		return sdf.format(new Date(dt));
	}

	/**
	 * 
	 * getDay:(get day of month for date). <br> 
	 * 
	 * @param dt date
	 * @return string day
	 */
	public static String getDay(Date dt) {
		SimpleDateFormat sdf = new SimpleDateFormat("d");
		return sdf.format(dt);
	}

	/**
	 * 
	 * getTime:(returns the source time unchanged). <br> 
	 * 
	 * @param srcTime source time(ms)
	 * @param srcTimezoneName source timezone 
	 * @param dstTimezoneName destination time zone
	 * @return the source time(ms)
	 */
	public static long getTime(long srcTime, String srcTimezoneName, String dstTimezoneName) {
		// Both zone arguments are ignored; the input is returned as is.
		return srcTime;
	}
    /**
     * 
     * getAlldayTime:(trans time from one timezone to another. <br> 
     * 
     * @param srcTimezoneName source time zone name, such as GMT+8  +8 zone, this means
     * start time and end time in his time zone is opposte to GMT(0 zone)
     * for example, the event you want to input is 27 April from 8:00 to 9:00.
     * and time zone is +8.
     * you should input 27 April 00:00:00 to 08:00:00, that is, subtract 8 hours(+8)
     * 27 April 8:00 GMT==27 April 00:00:00 +8
     */
    public static long  getAlldayTime(long srcTime, String srcTimezoneName){
    	// Formats the time's clock fields in the source zone, then reads those fields back in the
    	// device's zone. For example, 00:00 with source "GMT" and device zone GMT+8 becomes 16:00
    	// GMT of the previous day, eight hours earlier.
    	return getGMT(getGMT(srcTime, srcTimezoneName), TimeZone.getDefault().getID());
    }
    
	/**
	 * 
	 * getGMT:(from ics GMT time).
	 * <br> 
	 * @param date ics GMT time format yyyyMMddTHHmmssZ
	 * @param timezone such as GMT+8 Asia/Hong_Kong GMT
	 * @return time(ms)
	 */
	public static long getGMT(String date, String timezone){
		 // Fixed positions in "yyyyMMddTHHmmss". Index 8 and anything past 15 are not read.
		 // Shorter text throws StringIndexOutOfBoundsException. An unknown zone ID falls back to
		 // GMT in TimeZone.getTimeZone.
		 int year = Integer.valueOf(date.substring(0, 4));
		 int month = Integer.valueOf(date.substring(4, 6));
		 int day = Integer.valueOf(date.substring(6, 8));
		 int hour = Integer.valueOf(date.substring(9, 11));
		 int minute = Integer.valueOf(date.substring(11, 13));
		 int second = Integer.valueOf(date.substring(13, 15));
		 
		 TimeZone tz = TimeZone.getTimeZone(timezone);
		 Calendar gc = GregorianCalendar.getInstance(tz);
		 gc.set(year, month - 1, day, hour, minute, second);
		 // set() keeps the milliseconds of the current time from getInstance, so they are
		 // truncated to a whole second here.
		 return ((gc.getTimeInMillis()/1000)*1000);
	}
	
	/**
	 * 
	 * getGMT:(to ics GMT time).
	 * <br> 
	 * @param timezone such as GMT+8 Asia/Hong_Kong GMT
	 * @return yyyyMMddTHHmmssZ
	 */
	public static String getGMT(long date, String timezone){
		 TimeZone tz;
		 // Null or empty zone means the device default. The trailing Z is literal; the fields are
		 // local clock time in that zone.
		 if(StringUtil.isNullOrEmpty(timezone)){
			 tz = TimeZone.getDefault();
		 }else{
			 tz = TimeZone.getTimeZone(timezone);
		 }
		 Calendar gc = GregorianCalendar.getInstance(tz);
		 gc.setTimeInMillis(date);
		 return String.format("%04d", gc.get(Calendar.YEAR))+
				 String.format("%02d", gc.get(Calendar.MONTH)+1)+
				 String.format("%02dT", gc.get(Calendar.DATE))+
				 String.format("%02d", gc.get(Calendar.HOUR_OF_DAY))+
				 String.format("%02d", gc.get(Calendar.MINUTE))+
				 String.format("%02dZ", gc.get(Calendar.SECOND));
	}
	
	/**
	 * 
	 * getUTC:(from ICS GMT UTC format <h1>utc is diff with gmt.</h1>.
	 * <br>  
	 * @param date yyyyMMdd
	 * @return utc_time
	 */
	public static long getUTC(String date){
		// Only the date is read. 08:00 in Asia/Hong_Kong (UTC+8) is 00:00 UTC of that date.
		// Milliseconds are truncated for the same reason as getGMT.
		int year = Integer.valueOf(date.substring(0, 4));
		int month = Integer.valueOf(date.substring(4, 6));
		int day = Integer.valueOf(date.substring(6, 8));
		 
		TimeZone tz = TimeZone.getTimeZone("Asia/Hong_Kong");
		Calendar gc = GregorianCalendar.getInstance(tz);
		gc.set(year, month - 1, day,8,0,0);
		return ((gc.getTimeInMillis()/1000)*1000);
	}
	
	public static String getUTC(long date){
		 // Takes the date of the instant as seen in Asia/Hong_Kong and forces the time to 000000.
		 // For example, 23:00 UTC on day D becomes day D+1.
		 TimeZone tz = TimeZone.getTimeZone("Asia/Hong_Kong");
		 Calendar gc = GregorianCalendar.getInstance(tz);
		 gc.setTimeInMillis(date);
		 return String.format("%04d", gc.get(Calendar.YEAR))+
				 String.format("%02d", gc.get(Calendar.MONTH)+1)+
				 String.format("%02dT", gc.get(Calendar.DATE))+
				 String.format("%02d", 0)+
				 String.format("%02d", 0)+
				 String.format("%02dZ", 0);
	}
}
