/*
 * Column names, MIME types and content URI of the birthday provider. BaseColumns supplies _ID, and
 * DEFAULT_ORDER sorts on it ascending.
 */
package com.lenovo.app.Calendar.Tool;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Birthday {
    public static final String AUTHORITY = "com.lenovo.app.Calendar.birthday";
    public static final class BirthdayCols implements BaseColumns {
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.birthday";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.birthday";
	/**
	 * A single row is addressed as this URI plus "/" and its id, which is how AddBirthday builds
	 * its update URI.
	 */
	public static final Uri URI = Uri.parse("content://" + Birthday.AUTHORITY + "/birthday");
	public static final String RAW_ID = "RawContactId";
	public static final String NAME = "Name";
	public static final String BIRTHDAY = "Birthday";
	public static final String ALERT_DAYS = "AlertDays";
	public static final String ALERT_TIME = "AlertTime";
	public static final String PHONE_NUM = "PhoneNum";

	public static final String DEFAULT_ORDER = Birthday.BirthdayCols._ID + " ASC";//Default order, ascending order for id
    }

}
