package com.lenovo.app.Calendar.VCalendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.LinkedList;

/**
 * 
 * ClassName: CalendarManager <br>
 * Description: Operator of calendar.<br>
 */
public class CalendarManager {
    /**
     * 
     * getFirstItem:(get one calendar item from cursor, and transform it to
     * CalendarItem). <br>
     * 
     * @param cur
     *            cur from calendar.
     * @param resolver
     *            ContentResolver for get event reminder attendee.
     * @return CalendarItem
     */
    public CalendarItem getFirstItem(Cursor cur, ContentResolver resolver) {
        // Builds the item from the cursor's current row, then runs three separate lookups.
        // setEvent must run first because the lookups filter on the calendar id and key it sets.
        // Each lookup catches its own failure, so the item is still returned with whatever was
        // filled.
        CalendarItem ci = new CalendarItem();
        setEvent(cur, ci);
        // get Calendar
        Cursor curcal = null;
        try {
            curcal = resolver.query(Calendars.CONTENT_URI, null,
                    Calendars._ID + "=" + ci.getCalendarId(), null, null);
            if (curcal != null && curcal.moveToFirst()) {
                setCalendar(curcal, ci);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curcal != null) {
                curcal.close();
            }
        }
        Cursor curremdner = null;
        try {
            // Every reminder row is added to the item. The method is set again from each row, and
            // the item holds a single method for all its reminders.
            curremdner = resolver.query(Reminders.CONTENT_URI, null,
                    Reminders.EVENT_ID + "=" + ci.getKey(), null, null);
            if (curremdner != null && curremdner.moveToFirst()) {
                do {
                    setReminder(curremdner, ci);
                } while (curremdner.moveToNext());
            }
        } catch (Exception e) {
            Log.e("CalendarLogTag", "Get the reminder failed:\t" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (curremdner != null) {
                curremdner.close();
            }
        }
        Cursor curattendees = null;
        try {
            curattendees = resolver.query(Attendees.CONTENT_URI, null,
                    Attendees.EVENT_ID + "=" + ci.getKey(), null, null);
            if (curattendees != null && curattendees.moveToFirst()) {
                do {
                    setAttendees(curattendees, ci);
                } while (curattendees.moveToNext());
            }
        } catch (Exception e) {
            Log.e("CalendarLogTag", "Get the reminder failed:\t" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (curattendees != null) {
                curattendees.close();
            }
        }
        return ci;
    }

    /**
     * 
     * addItem:(Add calendar item to calendar db). <br>
     * 
     * @param ci
     *            calendar item
     * @param resolver
     *            ContentResolver for reminder attendee insert.
     * @return if ture, adding is success; if false, adding is failed.
     */
    public boolean addItem(CalendarItem ci, ContentResolver resolver) {
        // Returns true as soon as the event row is inserted. The row counts from the reminder and
        // attendee bulk inserts are not checked. An exception thrown after the event insert
        // returns false, but the event row stays in the provider.
        boolean ret = false;
        try {
            if (ci == null) {
                Log.e("CalendarLogTag",
                        "Construct calendar item failed when adding.");
            } else {
                // An empty calendar id is replaced with "1" on the caller's item itself.
                if (StringUtil.isNullOrEmpty(ci.getCalendarId())) {
                    ci.setCalendarId("1");
                }
                // insert event
                ContentValues cv = getEvent(ci);
                if (cv == null) {
                    Log.e("CalendarLogTag",
                            "Get the event of calendar item failed when adding.");
                } else {
                    // getEvent copies the item's key into _ID. Nulling it lets the provider assign
                    // a new id, which matters when modifyItem re-adds an item whose old row was
                    // just deleted.
                    cv.put(Events._ID, (String) null);
                    Uri euri = resolver.insert(Events.CONTENT_URI, cv);
                    if (euri == null) {
                        Log.e("CalendarLogTag", "Add event failed.");
                    } else {
                        // set key for calendar item
                        String key = euri.getLastPathSegment();
                        ci.setKey(key);
                        // insert reminder
                        LinkedList<ContentValues> remcv = getReminders(ci);
                        if (remcv != null) {
                            Log.i("CalendarLogTag", "insert reminder");
                            resolver.bulkInsert(
                                    CalendarContract.Reminders.CONTENT_URI,
                                    remcv.toArray(new ContentValues[0]));
                        }
                        // insert attendee
                        LinkedList<ContentValues> attendeecv = getAttendee(ci);
                        if (attendeecv != null) {
                            Log.i("CalendarLogTag", "insert attendee");
                            resolver.bulkInsert(
                                    CalendarContract.Attendees.CONTENT_URI,
                                    attendeecv.toArray(new ContentValues[0]));
                            Log.i("CalendarLogTag", "insert attendee end");
                        } else {
                            Log.e("CalendarLogTag", "Add event failed attendeeCvs=null");
                        }
                        ret = true;
                    }
                }
            }
        } catch (SQLiteFullException e) {
            Log.e("CalendarLogTag", "Calendar database is full.");
        } catch (SQLiteDatabaseCorruptException e) {
            Log.e("CalendarLogTag", "Calendar database is corrupt.");
        } catch (SQLiteDiskIOException e) {
            Log.e("CalendarLogTag", "Access calendar database failed.");
        } catch (Exception e) {
            Log.e("CalendarLogTag", "Add calendar item failed.");
        }
        return ret;
    }

    /**
     * 
     * modifyItem:(modify a calendar item to db). <br>
     * 
     * @param ci
     *            CalendarItem to modify
     * @param resolver
     *            ContentResolver for delete/insert.
     * @return true: if item been modified successfully. false: if item been
     *         modified unsuccessful.
     */
    public boolean modifyItem(CalendarItem ci, ContentResolver resolver) {
        // Modification is delete followed by insert, so a successful modify leaves the item with a
        // new key. It returns true only when both the delete and the add succeed.
        boolean ret = false;
        if (ci == null) {
            Log.e("CalendarLogTag",
                    "Construct calendar item failed when modifying.");
        } else {
            String key = ci.getKey();
            // The key must be a numeric string. A null or non-numeric key throws
            // NumberFormatException out of this method.
            if (Integer.parseInt(key) <= 0) {
                Log.e("CalendarLogTag",
                        "The _id of event item is out of range when modifying.");
            } else {
                // if delete then insert the item
                if (deleteItem(key, resolver)) {
                    ret = addItem(ci, resolver);
                }
            }
        }
        return ret;
    }

    /**
     * 
     * deleteItem:(delete a calendar item from db). <br>
     * 
     * @param key
     *            item key you want to delete
     * @param resolver
     *            ContentResolver for delete.
     * @return true if delete successfully;false for other situation.
     */
    public boolean deleteItem(String key, ContentResolver resolver) {
        // Returns true only when the provider reports at least one deleted row. Exceptions are
        // logged and give false.
        boolean ret = false;
        try {
            int count = resolver.delete(
                    Uri.withAppendedPath(Events.CONTENT_URI, key), null, null);
            if (count > 0) {
                ret = true;
            }
        } catch (Exception e) {
            Log.e("CalendarLogTag", "Delete calendar item failed.");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 
     * setEvent:(set the event table value to the calendar item). <br>
     * 
     * @param cur
     *            cur from event table
     * @param ci
     *            calendar item you want set
     */
    protected void setEvent(Cursor cur, CalendarItem ci) {
        // Columns are read in order. A missing column throws IllegalArgumentException, which is
        // swallowed and leaves only the fields read before it; the older columns htmlUri and
        // transparency may be missing and are skipped.
        if (cur == null || ci == null) {
            return;
        }
        try {
            int cid = cur.getColumnIndexOrThrow(Events._ID);
            ci.setKey(String.valueOf(cur.getLong(cid)));

            cid = cur.getColumnIndexOrThrow(Events.TITLE);
            String s = cur.getString(cid);
            // A null or empty title is stored as "".
            if (!StringUtil.isNullOrEmpty(s)) {
                ci.setTitle(s);
            } else {
                ci.setTitle("");
            }

            cid = cur.getColumnIndexOrThrow(Events.EVENT_LOCATION);
            s = cur.getString(cid);
            ci.setLocation(s);

            cid = cur.getColumnIndexOrThrow(Events.DESCRIPTION);
            s = cur.getString(cid);
            ci.setDescription(s);

            cid = cur.getColumnIndexOrThrow(Events.STATUS);
            ci.setStatus(String.valueOf(cur.getLong(cid)));

            cid = cur.getColumnIndexOrThrow(Events.ALL_DAY);
            ci.setAllDay(String.valueOf(cur.getInt(cid)));

            cid = cur.getColumnIndex(Events.EVENT_TIMEZONE);
            s = cur.getString(cid);
            ci.setTimezone(s);

            cid = cur.getColumnIndexOrThrow(Events.DTSTART);
            long dtstart = cur.getLong(cid);
            cid = cur.getColumnIndexOrThrow(Events.DTEND);
            long dtend = cur.getLong(cid);
            Log.d("CalendarLogTag", "cur.getLong = " + dtend);
            // An end below DT_MIN, such as 0 when DTEND is unset, is derived from DURATION. Only a
            // single number with one unit letter parses, with or without the "T" before a time.
            // For example, "P3600S" gives 3,600,000 ms, "PT1H" 3,600,000 ms and "P2D"
            // 172,800,000 ms. Any other form leaves the end as read.
            if (dtend < DateTime.DT_MIN) {
                cid = cur.getColumnIndexOrThrow(Events.DURATION);
                s = cur.getString(cid);
                Log.d("CalendarLogTag", "DURATION = " + s);
                if (!StringUtil.isNullOrEmpty(s) && s.matches("PT?\\d+[SMHD]")) {
                    s = s.replace("T", "");
                    // 删除周期事件需要知道事件持续的时间
                    long temp = 0;
                    if (s.contains("S")) {

                        // This reassigns s to the bare digits, so the later unit checks no longer
                        // match.
                        s = s.replace("P", "").replace("S", "");
                        temp = Long.valueOf(s);
                        temp = temp * 1000;
                        dtend = dtstart + temp;
                    }
                    if (s.contains("M")) {
                        s = s.replace("P", "").replace("M", "");
                        temp = Long.valueOf(s);
                        temp = temp * 60 * 1000;
                        dtend = dtstart + temp;
                    }
                    if (s.contains("H")) {
                        s = s.replace("P", "").replace("H", "");
                        temp = Long.valueOf(s);
                        temp = temp * 3600 * 1000;
                        dtend = dtstart + temp;
                    }
                    if (s.contains("D")) {
                        temp = Long.valueOf(s.replace("P", "").replace("D", ""));
                        temp = temp * 24 * 3600 * 1000;
                        dtend = dtstart + temp;
                    }

                }
            }
            // All-day conversion, the inverse of getEvent. The exclusive end is moved back one day
            // (86,400,000 ms), so a one-day event gets dtEnd equal to dtStart. Both times then
            // keep only their calendar date as seen in Asia/Hong_Kong, re-read as midnight in the
            // item's timezone.
            if ("1".equals(ci.getAllDay())) {
                dtend = dtend - DateUtils.DAY_IN_MILLIS;
                dtstart = DateTime.getGMT(DateTime.getUTC(dtstart),
                        ci.getTimezone());
                dtend = DateTime.getGMT(DateTime.getUTC(dtend),
                        ci.getTimezone());
            }
            ci.setDtStart(dtstart);
            ci.setDtEnd(dtend);
            cid = cur.getColumnIndexOrThrow(Events.RRULE);
            ci.setRRule(cur.getString(cid));

            cid = cur.getColumnIndexOrThrow(Events.RDATE);
            ci.setRDate(cur.getString(cid));

            // "htmlUri" and "transparency" are literal column names, which newer providers lack.
            cid = cur.getColumnIndex("htmlUri");
            ci.setHtmlUri(cid == -1 ? null : cur.getString(cid));

            cid = cur.getColumnIndexOrThrow(Events.CALENDAR_ID);
            ci.setCalendarId(String.valueOf(cur.getLong(cid)));
            cid = cur.getColumnIndexOrThrow(Events.VISIBLE);
            ci.setVisibility(cur.getString(cid));

            cid = cur.getColumnIndex("transparency");
            ci.setTransparency(cid == -1 ? null : cur.getString(cid));
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * 
     * getEvent:(get the ContentValues of calendar item for events table).
     * <br>
     * 
     * @param ci
     *            CalendarItem you want to get the ContentValues
     * @return ContentValues of ci: when ci is not null.
     */
    protected ContentValues getEvent(CalendarItem ci) {
        // Returns null only for a null item. DTSTART and EVENT_TIMEZONE are always put.
        ContentValues cv = null;
        if (ci == null) {
            return cv;
        }
        cv = new ContentValues();
        if (!StringUtil.isNullOrEmpty(ci.getKey())) {
            cv.put(Events._ID, ci.getKey());
        }
        if (!StringUtil.isNullOrEmpty(ci.getCalendarId())) {
            cv.put(Events.CALENDAR_ID, ci.getCalendarId());
        }
        String s = ci.getTitle();
        if (!StringUtil.isNullOrEmpty(s)) {
            cv.put(Events.TITLE, s);
        }
        s = ci.getLocation();
        if (!StringUtil.isNullOrEmpty(s)) {
            cv.put(Events.EVENT_LOCATION, s);
        }
        s = ci.getDescription();
        if (!StringUtil.isNullOrEmpty(s)) {
            cv.put(Events.DESCRIPTION, s);
        }
        if (!StringUtil.isNullOrEmpty(ci.getStatus())) {
            cv.put(Events.STATUS, ci.getStatus());
        }
        long dtstart;
        long dtend;
        dtstart = ci.getDtStart();
        dtend = ci.getDtEnd();
        // Adds back the day setEvent removed, making the end exclusive again. The date is then
        // taken in the item's timezone and fixed at 00:00 UTC. For example, local midnight of day
        // D in GMT+8 becomes 00:00 UTC of day D.
        if ("1".equals(ci.getAllDay())) {
            dtend = dtend + DateUtils.DAY_IN_MILLIS;
            dtstart = DateTime.getUTC(DateTime.getGMT(dtstart,ci.getTimezone()));
            dtend = DateTime.getUTC(DateTime.getGMT(dtend, ci.getTimezone()));
        }
        if (!StringUtil.isNullOrEmpty(ci.getAllDay())) {
            cv.put(Events.ALL_DAY, ci.getAllDay());
        }
        cv.put(Events.DTSTART, dtstart);

        // With an RRULE, DURATION is written instead of DTEND, in whole seconds (truncated). A
        // one-hour event gives "P3600S".
        if (!StringUtil.isNullOrEmpty(ci.getRRule())) {
            cv.put(Events.RRULE, ci.getRRule());
            cv.put(Events.DURATION, "P" + (dtend - dtstart) / 1000 + "S");
            if (!StringUtil.isNullOrEmpty(ci.getAllDay())&&ci.getAllDay().equals("1")) {
                String durationDays;
                // All-day recurring events use whole days instead: a one-day span gives "P1D". A
                // recurring event takes no DTEND, so any other day count clears it too.
                durationDays=String.valueOf((dtend -dtstart)/24/3600/1000);  
                cv.put(Events.DURATION, "P"+durationDays+"D");
                if (!durationDays.equals("1")) {
                   
                    cv.putNull(Events.DTEND);
                }

            }
        } else {
            cv.put(Events.DTEND, dtend);
        }
        if (!StringUtil.isNullOrEmpty(ci.getRDate())) {
            cv.put(Events.RDATE, ci.getRDate());
        }
        // Times are stored as absolute instants, so the item's own timezone is not written.
        // All-day events are tagged UTC to match the midnight-UTC values built above.
        cv.put(Events.EVENT_TIMEZONE, "GMT");
        if (!StringUtil.isNullOrEmpty(ci.getAllDay())&&ci.getAllDay().equals("1")) {
            cv.put(Events.EVENT_TIMEZONE, "UTC");
        }
        if (!StringUtil.isNullOrEmpty(ci.getVisibility())) {
            cv.put(Events.VISIBLE, ci.getVisibility());
        }
        if (!StringUtil.isNullOrEmpty(ci.getTransparency())) {
            cv.put("transparency", ci.getTransparency());
        }
        // ci.getReminders() is dereferenced here without a null check.
        if (ci.getReminders().size() > 0) {
            cv.put(Events.HAS_ALARM, 1);
        }
        if (cv.size() <= 0) {
            cv = null;
        }

        return cv;
    }

    /**
     * 
     * setCalendar:(set calendar table value to calendar item). <br>
     * 
     * @param cur
     *            cur from calendar table
     * @param ci
     *            CalendarItem you want set
     */
    protected void setCalendar(Cursor cur, CalendarItem ci) {
        if (cur == null || ci == null) {
            return;
        }
        try {
            int cid = cur.getColumnIndexOrThrow(Calendars._ID);
            ci.setCalendarId(String.valueOf(cur.getLong(cid)));
            cid = cur.getColumnIndexOrThrow(Calendars.CALENDAR_DISPLAY_NAME);
            ci.setCalendarDisplayName(cur.getString(cid));
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * 
     * getCalendar:(get the ContentValues of the calendar item for the Calendar
     * table). <br>
     * 
     * @param ci
     *            calendar item you want get ContentValues
     * @return ContentValues of ci
     */
    protected ContentValues getCalendar(CalendarItem ci) {
        ContentValues cv = null;
        if (ci == null) {
            return cv;

        }
        cv = new ContentValues();
        if (!StringUtil.isNullOrEmpty(ci.getCalendarId())) {
            cv.put(Calendars._ID, ci.getCalendarId());
        }
        if (!StringUtil.isNullOrEmpty(ci.getCalendarDisplayName())) {
            cv.put(Calendars.CALENDAR_DISPLAY_NAME,
                    ci.getCalendarDisplayName());
        }
        // Null when neither the calendar id nor the display name is set.
        if (cv.size() <= 0) { // if no value is set then return null
            cv = null;
        }
        return cv;
    }

    /**
     * 
     * setReminder:(set reminder table value to calendar item). <br>
     * 
     * @param cur
     *            cur from reminder table
     * @param ci
     *            calendar item you want set
     */
    protected void setReminder(Cursor cur, CalendarItem ci) {
        if (cur == null || ci == null) {
            return;
        }
        try {
            int cid = cur.getColumnIndexOrThrow(Reminders.MINUTES);
            ci.addReminder(String.valueOf(cur.getLong(cid)));
            cid = cur.getColumnIndexOrThrow(Reminders.METHOD);
            ci.setRemMethod(String.valueOf(cur.getLong(cid)));

        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * All five columns are read before anything is added. A missing column adds no attendee for
     * that row.
     */
    protected void setAttendees(Cursor cur, CalendarItem ci) {
        if (cur == null || ci == null) {
            return;
        }
        try {
            String attendeeEmail = cur.getString(cur
                    .getColumnIndexOrThrow(Attendees.ATTENDEE_EMAIL));
            String attendeeName = cur.getString(cur
                    .getColumnIndexOrThrow(Attendees.ATTENDEE_NAME));
            int attendeeRelationship = cur.getInt(cur
                    .getColumnIndexOrThrow(Attendees.ATTENDEE_RELATIONSHIP));
            int attendeeStatus = cur.getInt(cur
                    .getColumnIndexOrThrow(Attendees.ATTENDEE_STATUS));
            int attendeeType = cur.getInt(cur
                    .getColumnIndexOrThrow(Attendees.ATTENDEE_TYPE));
            ci.addAttendee(attendeeRelationship, attendeeStatus, attendeeType,
                    attendeeName, attendeeEmail);

        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Returns null for a null item or no attendees. Each row's EVENT_ID is ci.getKey(), so the key
     * must already be set.
     */
    protected LinkedList<ContentValues> getAttendee(CalendarItem ci) {
        LinkedList<ContentValues> atts = null;
        if (ci == null) {
            return atts;
        }
        LinkedList<RAttendee> attendees = ci.getAttendees();
        if (attendees == null || attendees.size() <= 0) {
            return null;
        }
        atts = new LinkedList<ContentValues>();
        for (int i = 0; i < attendees.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.clear();
            RAttendee attendee = attendees.get(i);
            cv.put(Attendees.EVENT_ID, ci.getKey());
            cv.put(Attendees.ATTENDEE_NAME, attendee.mName);
            cv.put(Attendees.ATTENDEE_EMAIL, attendee.mEmail);
            cv.put(Attendees.ATTENDEE_RELATIONSHIP, attendee.mRelationship);
            cv.put(Attendees.ATTENDEE_STATUS, attendee.mStatus);
            cv.put(Attendees.ATTENDEE_TYPE, attendee.mType);
            atts.add(cv);
        }
        return atts;
    }

    /**
     * 
     * getReminders:(get the ContentValues of the calendar item for Reminder
     * table).<br>
     * 
     * @param ci
     *            calendar item you wanted get ContentValues
     * @return list of ContentValues
     */
    protected LinkedList<ContentValues> getReminders(CalendarItem ci) {
        // Returns null for a null item or no reminders. Null or empty minute entries are skipped,
        // so the list can come back empty but not null.
        LinkedList<ContentValues> rems = null;
        if (ci == null) {
            return rems;
        }
        LinkedList<String> reminders = ci.getReminders();
        if (reminders == null || reminders.size() <= 0) {
            return null;
        }
        rems = new LinkedList<ContentValues>();
        for (int i = 0; i < reminders.size(); i++) {
            if (!StringUtil.isNullOrEmpty(reminders.get(i))) {
                // A missing method defaults to METHOD_ALARM and is written back onto the item, so
                // all its reminders share that method.
                if (StringUtil.isNullOrEmpty(ci.getRemMethod())) {
                    ci.setRemMethod(String.valueOf(CalendarContract.Reminders.METHOD_ALARM));
                }
                ContentValues cv = new ContentValues();
                cv.clear();
                cv.put(CalendarContract.Reminders.MINUTES, reminders.get(i));
                cv.put(CalendarContract.Reminders.METHOD, ci.getRemMethod());
                cv.put(CalendarContract.Reminders.EVENT_ID, ci.getKey());
                rems.add(cv);
            }
        }
        return rems;
    }
}
