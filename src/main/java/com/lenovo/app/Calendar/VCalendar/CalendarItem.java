/*
 * Holds one calendar event as strings, epoch-millisecond times, a reminder list, attendee objects
 * and an RRule, and converts it to and from vCalendar text. getVCalendar, and getContent through
 * it, writes most non-empty fields as a vCalendar 1.0 block with a VALARM section and
 * DALARM/AALARM lines. getCompareString writes a smaller subset flattened onto one line so two
 * items can be compared. setVCalendar, and setContent through it, hands the text to
 * ICalendar.parseCalendar and copies the first VEVENT's properties into the fields. It turns
 * VALARM triggers or DALARM times into minutes before the start, and rewrites a vCalendar 1.0
 * recurrence before setRRule parses it into the RRule. Both writers take the rule from the RRule
 * object, because getRRule overwrites mRRule from it, and setRRule reads mDtStart, so the start
 * should be set before the rule.
 */
package com.lenovo.app.Calendar.VCalendar;

import android.provider.CalendarContract.Attendees;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * clone copies the reminder list, but the attendee list, the RRule and the other references stay
 * shared between the copy and the original.
 */
public class CalendarItem implements Cloneable {
    public static final String MIME = "text/x-vcalendar";
    /**
     * Every line getVCalendar writes ends with this CR LF pair; setVCalendar_Old splits on it and
     * nextIsTag skips its length.
     */
    public static final String NL = "\r\n";
    private static final String VCALENDAR_BEGIN = "BEGIN:VCALENDAR";
    private static final String VCALENDAR_PRODID = "PRODID:-//SyncCalendar//examplevendor//EN";
    private static final String VCALENDAR_VER = "VERSION:1.0";
    private static final String VCALENDAR_END = "END:VCALENDAR";

    /**
     * Constants without a trailing colon are names looked up in the parsed tree by setVCalendar;
     * those ending in ':' are line prefixes that getVCalendar writes and setVCalendar_Old searches
     * for.
     */
    private static final String VEVENT = "VEVENT";
    private static final String VEVENT_BEGIN = "BEGIN:VEVENT";
    private static final String UID = "UID:";
    private static final String SUMMARY = "SUMMARY;CHARSET=UTF-8:";
    private static final String SUMMARY_5545 = "SUMMARY";
    private static final String DESCRIPTION = "DESCRIPTION;CHARSET=UTF-8:";
    private static final String DESCRIPTION_5545 = "DESCRIPTION";
    private static final String URL = "URL:";
    private static final String URL_5545 = "URL";
    private static final String LOCATION = "LOCATION;CHARSET=UTF-8:";
    private static final String LOCATION_5545 = "LOCATION";
    private static final String TIMEZONE = "TIMEZONE:";
    private static final String TIMEZONE_5545 = "TIMEZONE";
    private static final String DTSTART = "DTSTART:";
    private static final String DTSTART_5545 = "DTSTART";
    private static final String DTEND = "DTEND:";
    private static final String DTEND_5545 = "DTEND";
    private static final String ALLDAY_DTSTART = "DTSTART;VALUE=DATE:";
    private static final String ALLDAY_DTEND = "DTEND;VALUE=DATE:";
    private static final String VEVENT_END = "END:VEVENT";

    private static final String VALARM = "VALARM";
    private static final String VALARM_BEGIN = "BEGIN:VALARM";
    private static final String DALARM = "DALARM";
    private static final String AALARM = "AALARM";
    private static final String TRIGGER_5545 = "TRIGGER";
    private static final String TRIGGER = "TRIGGER:";
    private static final String ACTION = "ACTION:";
    private static final String VALARM_END = "END:VALARM";

    /**
     * getVCalendar writes DESCRIPTION_HTC for a multi-line description; setVCalendar_Old checks
     * all three of these prefixes only after the plain ones, which they do not contain.
     */
    private static final String SUMMARY_HTC = "SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
    private static final String LOCATION_HTC = "LOCATION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
    private static final String DESCRIPTION_HTC = "DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
    /**
     * Parameter names and the one encoding value that setVCalendar checks before decoding SUMMARY,
     * DESCRIPTION and LOCATION.
     */
    private static final String CHARSET = "CHARSET";
    private static final String ENCODING = "ENCODING";
    private static final String QUOTED_PRINTABLE = "QUOTED-PRINTABLE";

    private static final String STATUS = "STATUS:";
    private static final String STATUS_5545 = "STATUS";
    private static final String RRULE = "RRULE:";
    private static final String RRULE_5545 = "RRULE";
    /**
     * updateRRuleForCompatible replaces the "?" with one of the four frequency words below and
     * then appends BYDAY or BYMONTHDAY, INTERVAL and COUNT or UNTIL.
     */
    private static final String BASE_RULE = "FREQ=?;WKST=SU";
    private static final String WEEKLY = "WEEKLY";
    private static final String MONTHLY = "MONTHLY";
    private static final String DAILY = "DAILY";
    private static final String YEARLY = "YEARLY";
    private static final String EQUEL = "=";
    private static final String BYDAY = "BYDAY";
    private static final String BYMONTHDAY = "BYMONTHDAY";
    private static final String SEMICOLON = ";";
    private static final String COLON = ":";
    /**
     * getVCalendar writes this line and setVCalendar_Old reads it back; setVCalendar does not look
     * for it.
     */
    private static final String ORIGINAL_EVENT = "ORIGINAL_EVENT:";

    /**
     * The x- properties are written with the colon forms and read back by name in setVCalendar;
     * x-CALENDAR_ID is read at calendar level, not inside the VEVENT.
     */
    private static final String XVISIBILITY = "x-VISIBILITY";
    private static final String VISIBILITY = "x-VISIBILITY:";
    private static final String XTRANSPARENCY = "x-TRANSPARENCY";
    private static final String TRANSPARENCY = "x-TRANSPARENCY:";
    private static final String XCALENDAR_ID = "x-CALENDAR_ID";
    private static final String CALENDAR_ID = "x-CALENDAR_ID:";
    private static final String XALLDAY = "x-ALLDAY";
    private static final String ALL_DAY = "x-ALLDAY:";
    public final static String ATTENDEE = "ATTENDEE";
    private final static String DURATION = "DURATION:";
    private final static String DURATION_5545 = "DURATION";
    private final static String VALUE = "VALUE";
    private final static String DATE = "DATE";
    // ATTENDEE sub properties
    private final static String ATTENDEE_ROLE = "ROLE";
    private final static String ATTENDEE_STATUS = "STATUS";
    private final static String ATTENDEE_RSVP = "RSVP";
    private final static String ATTENDEE_CN = "CN";
    // prefix stripped from the attendee mail address
    private final static String ATTENDEE_MAIL = "mailto:";

    // NOTE: If add a new tag, must update this TAG array
    private static final String[] TAGS = {
            "BEGIN:", "END:",
            "PRODID:",
            "VERSION:",
            "UID:", "SUMMARY;CHARSET=UTF-8:", "DESCRIPTION;CHARSET=UTF-8:", "URL:", "LOCATION;CHARSET=UTF-8:", "TIMEZONE:", "STATUS:",
            "DTSTART:", "DTEND:", "DTSTART;VALUE=DATE:", "DTEND;VALUE=DATE:",
            "TRIGGER:", "ACTION:",
            "RRULE:",
            "x-VISIBILITY:", "x-TRANSPARENCY:",
            "x-CALENDAR_ID:",
            "x-ALLDAY:",
            "DURATION:",
            "EXCEPTION:",
            "ORIGINAL_EVENT:"
    };

    /**
     * Text fields stay null until set, and getVCalendar and getCompareString skip any that are
     * null or empty.
     */
    private String mCalendarId;
    private String mCalendarDisplayName;
    private String mEventId;
    private String mTitle;
    private String mDescription;
    private String mHtmlUri;
    private String mLocation;
    private String mTimezone;
    private String mStatus;
    private String original_evnet;

    /**
     * Epoch milliseconds, zero until set; getVCalendar writes DTSTART and DTEND from them whatever
     * their value.
     */
    private long mDtStart;
    private long mDtEnd;
    /**
     * Kept only through its getter and setter; getVCalendar does not write it.
     */
    private String mRDate;

    /**
     * Written as the ACTION line inside the VALARM block.
     */
    private String mRemMethod;
    /**
     * Holds the last reminder value parsed; getRemMinutes reads the first entry of mReminders
     * instead.
     */
    private String mRemMinutes;
    /**
     * Each entry is a reminder as a string of minutes before the start, such as "15"; entry 0
     * drives the DALARM and AALARM lines.
     */
    private LinkedList<String> mReminders;

    /**
     * Text copy of the rule: setRRule parses it into rule, and getRRule replaces it with
     * rule.toString().
     */
    private String mRRule;
    private RRule rule;

    /**
     * "1" marks an all-day event; any other value is only stored and written back.
     */
    private String mAllDay;
    private String mVisibility;
    private String mTransparency;
    private String duration;
    private LinkedList<RAttendee> mAttendees;

    /**
     * Last text accepted by a parser or built by getVCalendar.
     */
    private String mVCalendar;

    public String getOriginalEvnet() {
        return original_evnet;
    }

    public void setOriginalEvnet(String original_evnet) {
        this.original_evnet = original_evnet;
    }

    /**
     * Scans attendees in list order and returns the email of the first whose relationship equals
     * Attendees.RELATIONSHIP_ORGANIZER, or null when none matches or the list is empty.
     */
    public String getOwnerAccount(){
        if(mAttendees!=null){
            for(RAttendee attendee:mAttendees){
                Log.i("CalendarLogTag", "mRelationship = " + attendee.mRelationship);
                if (attendee.mRelationship == Attendees.RELATIONSHIP_ORGANIZER) {
                    return attendee.mEmail;
                }
            }
        }

        return null;
    }

    /**
     * Starts with the device's default time zone ID, an empty RRule and empty reminder and
     * attendee lists; the event id stays null.
     */
    public CalendarItem() {
        mTimezone = TimeZone.getDefault().getID();
        rule = new RRule();
        mReminders = new LinkedList<String>();
        mAttendees = new LinkedList<RAttendee>();
    }

    public CalendarItem(String key) {
        setEventId(key);
        mTimezone = TimeZone.getDefault().getID();
        rule = new RRule();
        mReminders = new LinkedList<String>();
        mAttendees = new LinkedList<RAttendee>();
    }

    /**
     * The bytes are decoded with the platform default charset, and the boolean from setVCalendar
     * is dropped, so the caller cannot tell whether parsing worked.
     */
    public CalendarItem(String key, byte[] content) {
        setEventId(key);
        mTimezone = TimeZone.getDefault().getID();
        rule = new RRule();
        mReminders = new LinkedList<String>();
        mAttendees = new LinkedList<RAttendee>();

        setVCalendar(new String(content));
    }

    public String getKey() {
        return getEventId();
    }

    public void setKey(String key) {
        setEventId(key);
    }

    /**
     * Rebuilds the text on each call and encodes it with the platform default charset.
     */
    public byte[] getContent() {
        return getVCalendar().getBytes();
    }

    /**
     * Decodes with the platform default charset; returns setVCalendar's result.
     */
    public boolean setContent(byte[] content) {
        return setVCalendar(new String(content));
    }

    /**
     * Builds a reduced text of title, times, all-day flag, location, description, reminders, rule
     * and exceptions for comparing items; fields such as UID, URL, status and attendees are left
     * out.
     */
    public String getCompareString() {
        StringBuffer vcal = new StringBuffer();

        //SUMMARY
        if (!StringUtil.isNullOrEmpty(mTitle)) {
            vcal.append(SUMMARY).append(mTitle).append(NL);
        }

        long start = mDtStart;
        long end = mDtEnd;
        // Both times drop their seconds and milliseconds, so items that differ only below a minute
        // compare equal: 90500 minus (90500 % 60000) gives 60000.
        start = start - (start % DateUtils.MINUTE_IN_MILLIS);
        end = end - (end % DateUtils.MINUTE_IN_MILLIS);

        //ALLDAY
        if ("1".equals(mAllDay)) {
            //all day events time zone is utc
            start = DateTime.getUTC(DateTime.getGMT(start, mTimezone));
            // For an all-day item both times pass through DateTime.getGMT with mTimezone and then
            // DateTime.getUTC before being written.
            end = DateTime.getUTC(DateTime.getGMT(end, mTimezone));
        }

        //DTSTART
        vcal.append(DTSTART).append(start).append(NL);

        //DTEND
        if (end > DateTime.DT_MIN) {
            // DTEND is written only when the truncated end is above DateTime.DT_MIN.
            vcal.append(DTEND).append(end).append(NL);
        }

        //ALL_DAY
        if (!StringUtil.isNullOrEmpty(mAllDay)) {
            vcal.append(ALL_DAY).append(mAllDay).append(NL);
        }

        if (!StringUtil.isNullOrEmpty(mLocation)) {
            vcal.append(LOCATION).append(mLocation).append(NL);
        }

        if (!StringUtil.isNullOrEmpty(mDescription)) {
            vcal.append(DESCRIPTION).append(mDescription).append(NL);
        }

        //TRIGGER
        if (mReminders != null) {
            // Empty or null reminder entries are skipped, so a list of ["", "10"] gives a single
            // TRIGGER:10 line.
            for (int i = 0; i < mReminders.size(); i++) {
                if (!StringUtil.isNullOrEmpty(mReminders.get(i))) {
                    vcal.append(TRIGGER).append(mReminders.get(i)).append(NL);
                }
            }
        }

        //RRULE
        getRRule();
        // mRRule was just refreshed by getRRule, so the text comes from the RRule object, not from
        // the string last passed to setRRule.
        if (!StringUtil.isNullOrEmpty(mRRule)) {
            vcal.append(RRULE).append(mRRule).append(NL);
        }

        // Exceptions held by the RRule are written as one text appended after the rule.
        if (rule != null && rule.getException() != null) {
            vcal.append(rule.getExceptionString()).append(NL);
        }

        // CR characters are removed and LF characters become spaces, so the result is a single
        // line such as "SUMMARY;CHARSET=UTF-8:Lunch DTSTART:60000 ".
        String s = new String(vcal);
        s = s.replaceAll("\r", "");
        s = s.replaceAll("\n", " ");
        return s;
    }


    /**
     * Returns the comparison text, so logging an item shows that reduced form.
     */
    public String toString() {
        return getCompareString();
    }

    public String getCalendarId() {
        return mCalendarId;
    }

    public void setCalendarId(String calId) {
        mCalendarId = calId;
    }

    public String getCalendarDisplayName() {
        return mCalendarDisplayName;
    }

    public void setCalendarDisplayName(String calendarDisplayName) {
        this.mCalendarDisplayName = calendarDisplayName;
    }

    /**
     * The event id doubles as the key used by getKey and setKey and is written as UID.
     */
    private String getEventId() {
        return mEventId;
    }

    private void setEventId(String eventId) {
        this.mEventId = eventId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public void setTimezone(String timeZone) {
        this.mTimezone = timeZone;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getHtmlUri() {
        return mHtmlUri;
    }

    public void setHtmlUri(String htmlUri) {
        this.mHtmlUri = htmlUri;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public long getDtStart() {
        return mDtStart;
    }

    public void setDtStart(long dtStart) {
        this.mDtStart = dtStart;
    }

    public long getDtEnd() {
        return mDtEnd;
    }

    public void setDtEnd(long dtEnd) {
        // Logs every new end time.
        Log.i("CalendarLogTag", "setDtEnd = " + dtEnd);
        this.mDtEnd = dtEnd;
    }

    public String getAllDay() {
        return mAllDay;
    }

    public void setAllDay(String allDay) {
        this.mAllDay = allDay;
    }

    /**
     * Has a side effect: mRRule is overwritten with rule.toString() on each call; with no rule it
     * returns null and leaves mRRule alone.
     */
    public String getRRule() {
        if (rule == null) {
            return null;
        }

        mRRule = rule.toString();
        return mRRule;
    }

    /**
     * Clears the shared RRule before parsing; a null or empty argument leaves the rule empty but
     * keeps the old mRRule text until the next getRRule replaces it.
     */
    public void setRRule(String rrule) {
        RRule rule = getRule();
        rule.clear();

        if (!StringUtil.isNullOrEmpty(rrule)) {
            mRRule = rrule;
            rule.paser(rrule);

            String monthOfYear = rule.getMonthOfYear();
            // A rule without a month of year gets the month and day of mDtStart, so the start time
            // must be set before this is called or the zero default is used.
            if (StringUtil.isNullOrEmpty(monthOfYear)) {
                long dtStart = mDtStart;
                rule.setMonthOfYear(DateTime.getMonth(dtStart));
                rule.setDayOfMonth(DateTime.getDay(dtStart));
            }
        }
    }

    public String getRDate() {
        return mRDate;
    }

    public void setRDate(String rdate) {
        this.mRDate = rdate;
    }

    public String getVisibility() {
        return mVisibility;
    }

    public void setVisibility(String v) {
        mVisibility = v;
    }

    public String getTransparency() {
        return mTransparency;
    }

    public void setTransparency(String trans) {
        mTransparency = trans;
    }

    /**
     * Reads entry 0 of the reminder list, not mRemMinutes; null when the list is null or empty.
     */
    public String getRemMinutes() {
        if (mReminders != null && mReminders.size() > 0) {
            return mReminders.get(0);
        }
        return null;
    }

    /**
     * Replaces entry 0 when the list has entries, otherwise adds it as the only entry, creating
     * the list if it is null.
     */
    public void setRemMinutes(String remMinutes) {
        if (mReminders == null) {
            mReminders = new LinkedList<String>();
            mReminders.add(remMinutes);
        } else if (mReminders.size() <= 0) {
            mReminders.add(remMinutes);
        } else {
            mReminders.set(0, remMinutes);
        }
    }

    public String getRemMethod() {
        return mRemMethod;
    }

    public void setRemMethod(String remMethod) {
        mRemMethod = remMethod;
    }

    /**
     * Returns the live list, so changes by the caller show up in the next getVCalendar.
     */
    public LinkedList<String> getReminders() {
        return mReminders;
    }

    /**
     * Stores the given list itself; a null list is accepted, and the methods here check for null
     * before use.
     */
    public void setReminders(LinkedList<String> rems) {
        mReminders = rems;
    }

    /**
     * Creates an empty RRule on first use, so callers get a non-null rule.
     */
    public RRule getRule() {
        if (rule == null) {
            rule = new RRule();
        }
        return rule;
    }

    /**
     * Writes a vCalendar 1.0 block in a fixed order: calendar header, x-CALENDAR_ID, the VEVENT
     * fields, DTSTART and DTEND, the VALARM block, rule, x- fields, duration, exceptions,
     * attendees, then DALARM and AALARM.
     */
    public String getVCalendar() {
        StringBuffer vcal = new StringBuffer();
        String s;
        //VCALENDAR  BEGIN END
        vcal.append(VCALENDAR_BEGIN).append(NL);
        // PRODID and VERSION are written on every call, ahead of any field.
        vcal.append(VCALENDAR_PRODID).append(NL);
        vcal.append(VCALENDAR_VER).append(NL);

        // The calendar id goes before BEGIN:VEVENT, at calendar level, where setVCalendar looks
        // for it.
        if (!StringUtil.isNullOrEmpty(mCalendarId)) {
            vcal.append(CALENDAR_ID).append(mCalendarId).append(NL);
        }
        //VEVENT BEGIN END
        vcal.append(VEVENT_BEGIN).append(NL);
        // The event id, also used as the key, becomes the UID line.
        if (!StringUtil.isNullOrEmpty(mEventId)) {
            vcal.append(UID).append(mEventId).append(NL);
        }


        //SUMMARY
        if (!StringUtil.isNullOrEmpty(mTitle)) {
            vcal.append(SUMMARY).append(mTitle).append(NL);
        }

        //DESCRIPTION
        // A line break would end the line, so a value holding one is written quoted-printable.
        if (!StringUtil.isNullOrEmpty(mDescription)
                && (mDescription.contains("\n") || mDescription.contains("\r"))) {
            // "=" is escaped first so the "=0D" and "=0A" added next are not escaped again: "a=b",
            // LF, "c" becomes "a=3Db=0Ac".
            vcal.append(DESCRIPTION_HTC).append(mDescription.replace("=", "=3D").replace("\r", "=0D")
                    .replace("\n", "=0A")).append(NL);
        } else if (!StringUtil.isNullOrEmpty(mDescription)) {
            vcal.append(DESCRIPTION).append(mDescription).append(NL);
        }

        //URL
        if (!StringUtil.isNullOrEmpty(mHtmlUri)) {
            vcal.append(URL).append(mHtmlUri).append(NL);
        }

        //LOCATION
        if (!StringUtil.isNullOrEmpty(mLocation)) {
            vcal.append(LOCATION).append(mLocation).append(NL);
        }

        //TIMEZONE
        if (!StringUtil.isNullOrEmpty(mTimezone)) {
            // The constructors set a default zone ID, so this line is written unless setTimezone
            // was given null or an empty string.
            vcal.append(TIMEZONE).append(mTimezone).append(NL);
        }

        //STATUS
        if (!StringUtil.isNullOrEmpty(mStatus)) {
            vcal.append(STATUS).append(mStatus).append(NL);
        }
        //ORIGINAL_EVENT
        if (!StringUtil.isNullOrEmpty(original_evnet)) {
            // Written as plain text with no charset or escaping.
            vcal.append(ORIGINAL_EVENT).append(original_evnet).append(NL);
        }
        //DTSTART
        String tz = TimeZone.getTimeZone("GMT").toString();
        final Time st = new Time();

        // format2445 gives a date-time in the form YYYYMMDDTHHMMSS with no zone mark, so the "Z"
        // is appended here.
        st.set(mDtStart);
        st.switchTimezone(tz);
        String dtStart = st.format2445();
        if (!StringUtil.isNullOrEmpty(dtStart)) {
            vcal.append(DTSTART).append(dtStart).append("Z").append(NL);
        }

        //DTEND
        final Time st2 = new Time();
        // The end is written even when mDtEnd is still zero.
        st2.set(mDtEnd);
        st2.switchTimezone(tz);
        s = st2.format2445();
        if (!StringUtil.isNullOrEmpty(s)) {
            vcal.append(DTEND).append(s).append("Z").append(NL);
        }


        //x-ALLLDAY
        if (!StringUtil.isNullOrEmpty(mAllDay)) {
            vcal.append(ALL_DAY).append(mAllDay).append(NL);
        }

        //VALARM BEGIN END
        vcal.append(VALARM_BEGIN).append(NL);
        //TRIGGER
        if (mReminders != null) {
            // The VALARM block is opened and closed even when there are no reminders or method,
            // giving an empty alarm section.
            for (int i = 0; i < mReminders.size(); i++) {
                if (!StringUtil.isNullOrEmpty(mReminders.get(i))) {
                    vcal.append(TRIGGER).append(mReminders.get(i)).append(NL);
                }
            }
        }
        //ACTON
        if (!StringUtil.isNullOrEmpty(mRemMethod)) {
            // ACTION is written after all TRIGGER lines of the same block.
            vcal.append(ACTION).append(mRemMethod).append(NL);
        }


        vcal.append(VALARM_END).append(NL);

        //RRULE
        getRRule();
        // As in getCompareString, the rule text is regenerated from the RRule object just before
        // being written.
        if (!StringUtil.isNullOrEmpty(mRRule)) {
            vcal.append(RRULE).append(mRRule).append(NL);
        }

        //x-VISIBILITY
        if (!StringUtil.isNullOrEmpty(mVisibility)) {
            vcal.append(VISIBILITY).append(mVisibility).append(NL);
        }

        //x-TRANSPARENCY
        if (!StringUtil.isNullOrEmpty(mTransparency)) {
            vcal.append(TRANSPARENCY).append(mTransparency).append(NL);
        }

        //DURATION
        if (!StringUtil.isNullOrEmpty(duration)) {
            // The duration string is written as stored, with no check against DTEND.
            vcal.append(DURATION).append(duration).append(NL);
        }


        // Exceptions from the RRule follow the duration line.
        if (rule != null && rule.getException() != null) {
            vcal.append(rule.getExceptionString()).append(NL);
        }

        // Each attendee writes its own line through RAttendee.getVCalendar.
        if (mAttendees != null && mAttendees.size() > 0) {
            for (RAttendee attendess : mAttendees) {
                vcal.append(attendess.getVCalendar()).append(NL);
            }
        }

        if (mReminders != null && !mReminders.isEmpty()) {
            // alarm time = start time (GMT) minus the first reminder in minutes
            st.parse(dtStart);
            String min = mReminders.getFirst();
            // The first reminder must be a plain integer string; setVCalendar turns an iCalendar
            // TRIGGER duration into one. Only the first reminder produces DALARM and AALARM, and
            // both get the same time.
            st.minute -= Integer.parseInt(min);
            st.switchTimezone(tz);
            s = st.format2445();
            // DALARM and AALARM share the time s computed from the first reminder.
            vcal.append(DALARM + COLON).append(s).append("Z").append(NL);
            vcal.append(AALARM + COLON).append(s).append("Z").append(NL);
        }

        //VEVENT BEGIN END
        vcal.append(VEVENT_END).append(NL);
        //VCALENDAR  BEGIN END
        vcal.append(VCALENDAR_END).append(NL);

        // The generated text replaces whatever mVCalendar held, including text passed to a parser.
        mVCalendar = new String(vcal);
        return mVCalendar;
    }

    /**
     * Line-based parser kept beside setVCalendar: each CRLF-terminated line goes to the first
     * branch whose prefix it contains, and that prefix is removed everywhere in the line to give
     * the value.
     */
    public void setVCalendar_Old(String vcal) {
        String startTime = null;
        String endTime = null;
        String dAlarm = null;

        if (StringUtil.isNullOrEmpty(vcal)) {
            return;
        }
        // Text without BEGIN:VCALENDAR is ignored with no field changed.
        int i = vcal.indexOf(VCALENDAR_BEGIN);
        if (i == -1) {
            return;
        }
        mVCalendar = vcal;

        // Only the reminder list is reset; attendees parsed here are added to those already held.
        if (mReminders == null) {
            mReminders = new LinkedList<String>();
        } else {
            mReminders.clear();
        }

        int nLen = vcal.length();
        // i marks the start of a line and j its CR LF; a last line without a trailing CR LF is
        // never read, and END:VCALENDAR stops the loop.
        int j = vcal.indexOf(NL, i);
        int jL = NL.length();
        while (j != -1 && j <= nLen) {
            String s = vcal.substring(i, j);
            if (VCALENDAR_END.equals(s)) {
                break;
            }

            // Branch order matters because contains() is used: x-CALENDAR_ID is checked before
            // every other prefix.
            if (s.contains(CALENDAR_ID)) {
                mCalendarId = s.replace(CALENDAR_ID, "");
            } else if (s.contains(SUMMARY)) {
                mTitle = Charset.decoding(s.replace(SUMMARY, ""));
            } else if (s.contains(DESCRIPTION)) {
                mDescription = Charset.decoding(s.replace(DESCRIPTION, ""));
            } else if (s.contains(URL)) {
                mHtmlUri = s.replace(URL, "");
            } else if (s.contains(LOCATION)) {
                mLocation = Charset.decoding(s.replace(LOCATION, ""));
            } else if (s.contains(TIMEZONE)) {
                mTimezone = s.replace(TIMEZONE, "");
            } else if (s.contains(STATUS)) {
                mStatus = s.replace(STATUS, "");

            } else if (s.contains(ORIGINAL_EVENT)) {
                original_evnet = s.replace(ORIGINAL_EVENT, "");

            } else if (s.contains(DTSTART)) {
                // "DTSTART;VALUE=DATE:" does not contain "DTSTART:", so an all-day start falls
                // through to the ALLDAY_DTSTART branch below.
                startTime = s.replace(DTSTART, "");
            } else if (s.contains(DTEND)) {
                endTime = s.replace(DTEND, "");
            } else if (s.contains(ALLDAY_DTSTART)) {
                // A date-only value gets a midnight UTC time so it parses like a date-time:
                // YYYYMMDD becomes YYYYMMDDT000000Z.
                startTime = s.replace(ALLDAY_DTSTART, "") + "T000000Z";
                mAllDay = "1";
            } else if (s.contains(ALLDAY_DTEND)) {
                endTime = s.replace(ALLDAY_DTEND, "") + "T000000Z";
                mAllDay = "1";
            } else if (s.contains(ALL_DAY)) {
                mAllDay = s.replace(ALL_DAY, "");
            } else if (s.contains(TRIGGER)) {
                // The TRIGGER value is stored as written, without the duration conversion
                // setVCalendar applies.
                mRemMinutes = s.replace(TRIGGER, "");
                if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                    mReminders.add(mRemMinutes);
                }
            } else if (s.contains(ACTION)) {
                mRemMethod = s.replace(ACTION, "");
            } else if (s.contains(RRULE)) {
                mRRule = s.replace(RRULE, "");
            } else if (s.contains(VISIBILITY)) {
                mVisibility = s.replace(VISIBILITY, "");
            } else if (s.contains(TRANSPARENCY)) {
                mTransparency = s.replace(TRANSPARENCY, "");
            } else if (s.contains("EXCEPTION:")) {
                // The whole line, prefix included, goes to the rule's exception parser.
                getRule().paserException(s);
            } else if (s.contains(ATTENDEE)) {
                RAttendee attendess = new RAttendee();
                attendess.setVCalendar(s);
                mAttendees.add(attendess);

            } else if (s.contains(DALARM + COLON)) {
                dAlarm = s.replace(DALARM + COLON, "");

            } else if (s.contains(SUMMARY_HTC)) {
                mTitle = s.replace(SUMMARY_HTC, "");
                Log.i("CalendarLogTag", "mTitle-->>" + mTitle);
            } else if (s.contains(DESCRIPTION_HTC)) {
                mDescription = s.replace(DESCRIPTION_HTC, "");
            } else if (s.contains(LOCATION_HTC)) {
                mLocation = s.replace(LOCATION_HTC, "");
            }
            i = j + jL;
            j = vcal.indexOf(NL, i);
        }
        // Times are converted after the loop so that a TIMEZONE line anywhere in the text is
        // already in mTimezone.
        if (!StringUtil.isNullOrEmpty(startTime)) {
            mDtStart = DateTime.getGMT(startTime, mTimezone);
            if ("1".equals(mAllDay)) {
                mDtStart = DateTime.getAlldayTime(mDtStart, mTimezone);
                // After an all-day start is converted, mTimezone is reset to the device default,
                // so an all-day end is converted in that zone instead.
                mTimezone = TimeZone.getDefault().getID();
            }
        }
        if (!StringUtil.isNullOrEmpty(endTime)) {
            mDtEnd = DateTime.getGMT(endTime, mTimezone);
            if ("1".equals(mAllDay)) {
                mDtEnd = DateTime.getAlldayTime(mDtEnd, mTimezone);
                mTimezone = TimeZone.getDefault().getID();
            }
        }

        // A DALARM becomes a reminder in minutes before the start: start 09:00 and alarm 08:45
        // give diff 15.
        if (!StringUtil.isNullOrEmpty(dAlarm) && !StringUtil.isNullOrEmpty(startTime)) {
            Log.i("CalendarLogTag", "dtAlarm-->> mDtStart=" + mDtStart);
            long diff = 0;
            final Time dAlarmTime = new Time();
            dAlarmTime.parse(dAlarm);
            dAlarmTime.switchTimezone(mTimezone);
            if ("1".equals(mAllDay)) {
                diff = (mDtStart - dAlarmTime.toMillis(true)) / DateUtils.MINUTE_IN_MILLIS;
            } else {
                final Time gmtTime = new Time();
                gmtTime.parse(startTime);
                gmtTime.switchTimezone(mTimezone);
                diff = (gmtTime.toMillis(true) - dAlarmTime.toMillis(true)) / DateUtils.MINUTE_IN_MILLIS;
                // For a timed event mDtStart and mDtEnd are recomputed here from Time.parse,
                // replacing the DateTime.getGMT values set above.
                mDtStart = gmtTime.toMillis(true);
                if (!StringUtil.isNullOrEmpty(endTime)) {
                    final Time gmtTime2 = new Time();
                    gmtTime2.parse(endTime);
                    gmtTime2.switchTimezone(mTimezone);
                    mDtEnd = gmtTime2.toMillis(true);
                }
            }
            mRemMinutes = String.valueOf(diff);
            if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                mReminders.add(mRemMinutes);
            }
        }
        // Unlike setVCalendar, the rule is parsed without updateRRuleForCompatible; the log call
        // runs getVCalendar, which replaces mVCalendar with generated text.
        setRRule(mRRule);
        Log.d("CalendarLogTag", "setVCalendar  " + getVCalendar());
    }

    /**
     * Shallow copy except the reminder list; returns null if super.clone throws.
     */
    @Override
    public Object clone() {
        Object o = null;

        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }

        CalendarItem sc = (CalendarItem) o;

        if (mReminders != null) {
            sc.mReminders = new LinkedList<String>();
            sc.mReminders.addAll(mReminders);
        }

        return o;
    }

    /**
     * Tells whether the text after the CR LF at i, up to and including the next ':', is one of
     * TAGS: "\r\nUID:7" gives "UID:" and true, "\r\nabc:d" gives false; with no ':' left it
     * returns true.
     */
    protected boolean nextIsTag(String v, int i) {
        int j = v.indexOf(':', i);
        if (j == -1) {
            return true;
        }

        i += NL.length();
        j++;
        String s = v.substring(i, j);
        for (int k = 0; k < TAGS.length; k++) {
            if (TAGS[k].equals(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The value is added as given, even when null or empty.
     */
    public void addReminder(String rem) {
        if (mReminders == null) {
            mReminders = new LinkedList<String>();
        }
        mReminders.add(rem);
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Adds to the list the constructors create; the attendee is not checked against existing ones.
     */
    public void addAttendee(int relationship,
                            int status, int type, String name, String email) {
        this.mAttendees.add(new RAttendee(relationship, status, type, name, email));
    }

    public LinkedList<RAttendee> getAttendees() {
        return mAttendees;
    }

    /**
     * Returns false for null or empty text, text without BEGIN:VCALENDAR, a parse failure or a
     * calendar with no child components; true once the first VEVENT is read.
     */
    public boolean setVCalendar(String vcal) {
        String dAlarm = null;

        if (StringUtil.isNullOrEmpty(vcal)) {
            return false;
        }
        int i = vcal.indexOf(VCALENDAR_BEGIN);
        if (i == -1) {
            return false;
        }
        // mVCalendar is replaced and the reminders and attendees are cleared before parsing, so
        // they have already changed even when this method later returns false.
        mVCalendar = vcal;

        if (mReminders == null) {
            mReminders = new LinkedList<String>();
        } else {
            mReminders.clear();
        }
        // Attendees are cleared along with reminders, so parsing replaces both lists rather than
        // adding to them.
        mAttendees.clear();

        Log.i("CalendarLogTag", "setVCalendar()-->> vcal=" + vcal);

        // A FormatException is printed and leaves calendar null, which turns into the false return
        // below.
        ICalendar.Component calendar = null;
        try {
            calendar = ICalendar.parseCalendar(vcal);
        } catch (ICalendar.FormatException e) {
            e.printStackTrace();
        }

        if (calendar == null) {
            Log.e("CalendarLogTag", "ICalendar.parseCalendar exception happened.");
            return false;
        }

        List<ICalendar.Component> calChild = calendar.getComponents();
        if (calChild != null && !calChild.isEmpty()) {
            // x-CALENDAR_ID is read from the calendar itself, matching where getVCalendar writes
            // it.
            ICalendar.Property calPro = calendar.getFirstProperty(XCALENDAR_ID);
            if (calPro != null) {
                mCalendarId = calPro.getValue();
            }


            int aSize = calChild.size();
            for (i = 0; i < aSize; i++) {
                ICalendar.Component event_comp = calChild.get(i);
                // Only components named VEVENT are read, and the break at the end stops after the
                // first one.
                if (event_comp != null && event_comp.getName().equals(VEVENT)) {
                    ICalendar.Property summary, description, location, status,
                            url, timezone, dtstart, dtend, duration, allday, rrule, visibility, transparency;
                    summary = event_comp.getFirstProperty(SUMMARY_5545);
                    description = event_comp.getFirstProperty(DESCRIPTION_5545);
                    location = event_comp.getFirstProperty(LOCATION_5545);
                    status = event_comp.getFirstProperty(STATUS_5545);
                    url = event_comp.getFirstProperty(URL_5545);
                    timezone = event_comp.getFirstProperty(TIMEZONE_5545);
                    dtstart = event_comp.getFirstProperty(DTSTART_5545);
                    dtend = event_comp.getFirstProperty(DTEND_5545);
                    duration = event_comp.getFirstProperty(DURATION_5545);
                    allday = event_comp.getFirstProperty(XALLDAY);
                    rrule = event_comp.getFirstProperty(RRULE_5545);
                    visibility = event_comp.getFirstProperty(XVISIBILITY);
                    transparency = event_comp.getFirstProperty(XTRANSPARENCY);

                    // The CHARSET parameter, or UTF-8 when missing, picks the charset used to
                    // decode a QUOTED-PRINTABLE value; without that encoding the text is kept as
                    // given.
                    if (summary != null) {
                        String text = summary.getValue();
                        String charset = "UTF-8";
                        ICalendar.Parameter para = summary.getFirstParameter(CHARSET);
                        if (para != null) {
                            charset = para.value;
                        }

                        para = summary.getFirstParameter(ENCODING);
                        if (para != null) {
                            if (para.value.equals(QUOTED_PRINTABLE)) {
                                text = Charset.decodeQuotedPrintable(text, charset);
                            }
                        }
                        mTitle = text;
                    }
                    if (description != null) {
                        String text = description.getValue();
                        String charset = "UTF-8";
                        ICalendar.Parameter para = description.getFirstParameter(CHARSET);
                        if (para != null) {
                            charset = para.value;
                        }
                        para = description.getFirstParameter(ENCODING);
                        if (para != null) {
                            if (para.value.equals(QUOTED_PRINTABLE)) {
                                text = Charset.decodeQuotedPrintable(text, charset);
                            }
                        }
                        mDescription = text;
                    }
                    if (location != null) {
                        String text = location.getValue();
                        String charset = "UTF-8";
                        ICalendar.Parameter para = location.getFirstParameter(CHARSET);
                        if (para != null) {
                            charset = para.value;
                        }
                        para = location.getFirstParameter(ENCODING);
                        if (para != null) {
                            if (para.value.equals(QUOTED_PRINTABLE)) {
                                text = Charset.decodeQuotedPrintable(text, charset);
                            }
                        }
                        mLocation = text;
                    }
                    if (status != null) {
                        mStatus = status.getValue();
                    }
                    if (url != null) {
                        mHtmlUri = url.getValue();
                    }
                    // The zone is read before DTSTART and DTEND so both convert in it; a VEVENT
                    // without TIMEZONE resets it to the device default.
                    if (timezone != null) {
                        mTimezone = timezone.getValue();
                    } else {
                        mTimezone = TimeZone.getDefault().getID();
                    }
                    if (dtstart != null) {
                        // Time.parse reads the date or date-time value, and switchTimezone
                        // converts it into mTimezone before toMillis.
                        String text = dtstart.getValue();
                        Time start = new Time();
                        start.parse(text);
                        start.switchTimezone(mTimezone);

                        mDtStart = start.toMillis(true);

                        // VALUE=DATE on DTSTART marks the item all-day; a missing parameter leaves
                        // mAllDay as it was.
                        ICalendar.Parameter para = dtstart.getFirstParameter(VALUE);
                        if (para != null) {
                            if (para.value.equals(DATE)) {
                                mAllDay = "1";
                                Log.i("CalendarLogTag", "setVCalendar()-->> dtstart--mAllDay=" + mAllDay);
                            }
                        }
                        Log.i("CalendarLogTag", "setVCalendar()-->> mDtStart=" + mDtStart);
                    }
                    if (dtend != null) {
                        String text = dtend.getValue();
                        Time end = new Time();
                        end.parse(text);
                        end.switchTimezone(mTimezone);

                        // Without DTEND, mDtEnd keeps its previous value.
                        mDtEnd = end.toMillis(true);
                    }
                    if (duration != null) {
                        this.duration = duration.getValue();
                    }
                    if (allday != null) {
                        // x-ALLDAY, when present, overrides the "1" set from VALUE=DATE.
                        mAllDay = allday.getValue();
                    }
                    // DTEND of an all-day event is the day after it; the item holds the last day (as setEvent).
                    if ("1".equals(mAllDay) && dtend != null) {
                        // Example: an all-day event with DTEND one day after DTSTART ends up with
                        // mDtEnd equal to mDtStart.
                        mDtEnd -= DateUtils.DAY_IN_MILLIS;
                    }
                    if (rrule != null) {
                        mRRule = rrule.getValue();
                    }
                    if (visibility != null) {
                        mVisibility = visibility.getValue();
                    }
                    if (transparency != null) {
                        mTransparency = transparency.getValue();
                    }
                    // Attendees are appended to mAttendees, emptied at the start of this method.
                    List<ICalendar.Property> attendees = event_comp.getProperties(ATTENDEE);
                    if (attendees != null && !attendees.isEmpty()) {
                        Log.i("CalendarLogTag", "setVCalendar()-->> aattendeeSize=" + attendees.size());
                        for (ICalendar.Property property : attendees) {
                            String role = null;
                            String xstatus = null;
                            String rsvp = null;
                            String cn = null;

                            ICalendar.Parameter attendee_role = property
                                    .getFirstParameter(ATTENDEE_ROLE);
                            if (attendee_role != null) {
                                role = attendee_role.value;

                            }
                            ICalendar.Parameter attendee_status = property
                                    .getFirstParameter(ATTENDEE_STATUS);
                            if (attendee_status != null) {
                                xstatus = attendee_status.value;

                            }
                            ICalendar.Parameter attendee_rsvp = property
                                    .getFirstParameter(ATTENDEE_RSVP);
                            if (attendee_rsvp != null) {
                                rsvp = attendee_rsvp.value;

                            }

                            ICalendar.Parameter attendee_cn = property
                                    .getFirstParameter(ATTENDEE_CN);
                            if (attendee_cn != null) {
                                cn = attendee_cn.value;
                            }

                            // Every "mailto:" in the value is removed, leaving the plain address
                            // for RAttendee.
                            String attendeeValue = property.getValue();

                            attendeeValue = attendeeValue.replace(
                                    ATTENDEE_MAIL, "");

                            RAttendee attendee = new RAttendee();
                            attendee.setVCalendar(role, xstatus, rsvp, cn, attendeeValue);

                            mAttendees.add(attendee);

                        }
                    }

                    // alarmExist turns true when the VEVENT has any child component, VALARM or
                    // not, and DALARM lines are then not read.
                    boolean alarmExist = false;
                    List<ICalendar.Component> eventChild = event_comp.getComponents();
                    if (eventChild != null && !eventChild.isEmpty()) {
                        alarmExist = true;
                        int eSize = eventChild.size();
                        for (int j=0; j<eSize; j++) {
                            ICalendar.Component alarm_comp = eventChild.get(j);
                            if (alarm_comp != null && alarm_comp.getName().equals(VALARM)) {
                                List<ICalendar.Property> amTriggers = alarm_comp.getProperties(TRIGGER_5545);
                                if (amTriggers != null && !amTriggers.isEmpty()) {
                                    for (ICalendar.Property amTrigger : amTriggers) {
                                        // Each TRIGGER of each VALARM becomes one reminder,
                                        // converted by getTriggerMinutes.
                                        mRemMinutes = getTriggerMinutes(amTrigger.getValue());
                                        if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                                            mReminders.add(mRemMinutes);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (!alarmExist) {
                        // vCalendar 1.0: reminders come as absolute DALARM times
                        List<ICalendar.Property> dalarms = event_comp.getProperties(DALARM);
                        Log.i("CalendarLogTag", "setVCalendar()-->> dalarms=" + dalarms);
                        if (dalarms != null && !dalarms.isEmpty()) {
                            for (ICalendar.Property domAlarm : dalarms) {
                                if (domAlarm != null) {
                                    Log.i("CalendarLogTag", "setVCalendar()-->> dalarm=" + domAlarm.getValue());
                                    dAlarm = domAlarm.getValue();
                                    final Time dAlarmTime = new Time();
                                    dAlarmTime.parse(dAlarm);
                                    dAlarmTime.switchTimezone(mTimezone);
                                    Log.i("CalendarLogTag", "setVCalendar()-->> dalarm=" + dAlarmTime);
                                    // Start 09:00 with DALARM 08:30 gives (start minus alarm) /
                                    // 60000 = 30 minutes.
                                    long diff = (mDtStart - dAlarmTime.toMillis(true)) / DateUtils.MINUTE_IN_MILLIS;
                                    mRemMinutes = String.valueOf(diff);
                                    Log.i("CalendarLogTag", "setVCalendar()-->> mRemMinutes=" + mRemMinutes);

                                    if (!StringUtil.isNullOrEmpty(mRemMinutes)) {
                                        mReminders.add(mRemMinutes);
                                    }
                                }
                            }
                        }
                    }

                    // Later VEVENTs in the same text are ignored.
                    break;
                }
            }
        } else {
            // A calendar with no child components fails even if it has properties.
            return false;
        }
        // A vCalendar 1.0 rule is converted once, with or without DALARM lines.
        if (!StringUtil.isNullOrEmpty(mRRule)) {
            updateRRuleForCompatible();
        }
        // setRRule runs last, after mDtStart is known, since it may copy the start's month and day
        // into the rule.
        setRRule(mRRule);
        return true;
    }

    /**
     * A TRIGGER is either the minutes before the start, as this app writes it, or an iCalendar
     * duration from the start: "-PT15M" gives "15", "-P1DT2H" gives "1560" and "PT5M" gives "-5".
     */
    private static String getTriggerMinutes(String trigger) {
        // A value with no 'P' is taken as minutes already, e.g. "15".
        if (!trigger.contains("P")) {
            return trigger;
        }
        long minutes = 0;
        long n = 0;
        for (char c : trigger.toCharArray()) {
            if (Character.isDigit(c)) {
                // Digits build up a number until a unit letter ends it.
                n = n * 10 + (c - '0');
            } else {
                // 'P', 'T' and '-' add nothing and only reset the number; seconds are divided
                // down, so "PT90S" adds 1: "-PT1H30M" gives 60 + 30 = 90.
                minutes += c == 'W' ? n * 7 * 24 * 60 : c == 'D' ? n * 24 * 60 : c == 'H' ? n * 60
                        : c == 'M' ? n : c == 'S' ? n / 60 : 0;
                n = 0;
            }
        }
        // A leading '-' means before the start, so the minutes stay positive; a trigger after the
        // start becomes negative.
        return String.valueOf(trigger.startsWith("-") ? minutes : -minutes);
    }

    /**
     * Rewrites a vCalendar 1.0 rule in mRRule into the "FREQ=...;WKST=SU" form. The form is picked
     * by the first character: 'W', 'M', 'D' or 'Y'. Any other first character leaves mRRule
     * untouched, including the 'F' of a rule that was already converted. mRRule must be non-empty,
     * because charAt(0) is read without a check. The number after the letters becomes INTERVAL
     * when above 1, and a last token "#n" with n above 0 becomes COUNT, or a date UNTIL: "W2 MO
     * #10" gives "FREQ=WEEKLY;WKST=SU;BYDAY=MO;INTERVAL=2;COUNT=10".
     */
    private void updateRRuleForCompatible() {
        // The first letter of the first token picks the frequency.
        char ruleType = mRRule.charAt(0);
        String freq = null;
        String byStr = null;
        // Only a monthly rule that is not "MP" switches this to false, which makes the by-part
        // BYMONTHDAY.
        boolean byDay = true;
        // The tokens are split on single spaces, so for "W2 MO #10" they are [W2, MO, #10].
        String[] spliArr = mRRule.split(" ");
        switch (ruleType) {
            case 'W': {
                freq = WEEKLY;
                // Tokens are split on single spaces, and those from index 1 up to the last are
                // joined as BYDAY, leaving the last one out. For "W1 MO WE #5" the tokens are [W1,
                // MO, WE, #5]. That gives "MO,WE" and the rule "FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE".
                // Without weekdays, as in "W1 #0", there is no BYDAY and the start's weekday is
                // taken, as for a bare "W1".
                byStr = spliArr.length > 1 ? spliArr[1] : "";
                int len = spliArr.length;
                if (len >= 3) {
                    for (int i = 2; i < len - 1; ++i) {
                        byStr += ("," + spliArr[i]);
                    }
                }
                // byStr is kept only as comma-joined two-letter codes, such as "MO,WE"; anything
                // else, like "#0", drops BYDAY.
                if (!byStr.matches("[A-Z]{2}(,[A-Z]{2})*")) {
                    byStr = null;
                }
                break;
            }
            case 'M': {
                freq = MONTHLY;
                // A rule by position, "MP", takes the position with the day, counting "1-" from
                // the month's end: "MP1 1+ MO #0" gives "BYDAY=1MO", "MP1 1- FR #0" gives
                // "BYDAY=-1FR". A rule without the end token, as "MD1 15", has no third token.
                // Otherwise, as in "MD1 15 #0", the second token becomes BYMONTHDAY,
                // giving "BYMONTHDAY=15".
                byStr = (spliArr[1].endsWith("-") ? "-" : "") + spliArr[1].replaceAll("[+-]", "")
                        + (spliArr.length > 2 ? spliArr[2] : "");
                if (spliArr[1] != null) {
                    // A monthly rule by day, such as "MD1 15 #0", keeps the second token as
                    // BYMONTHDAY=15.
                    if (!mRRule.startsWith("MP")) {
                        byStr = spliArr[1];
                        byDay = false;
                    }
                }
                break;
            }
            // Daily and yearly rules keep only FREQ and the interval and end; every other token
            // is dropped, e.g. "D1 #0" gives "FREQ=DAILY;WKST=SU".
            case 'D': {
                freq = DAILY;
                break;
            }
            case 'Y': {
                freq = YEARLY;
                break;
            }
        }

        // An unknown first letter leaves freq null and mRRule unchanged.
        if (freq != null) {
            String format = BASE_RULE;
            format = format.replace("?", freq);
            if (byStr != null) {
                if (byDay) {
                    format = format + SEMICOLON + BYDAY + EQUEL + byStr;
                } else {
                    format = format + SEMICOLON + BYMONTHDAY + EQUEL + byStr;
                }
            }
            // The interval is the digits of the first token: "MP2" gives "2" and INTERVAL=2, while
            // "W1" gives 1 and adds nothing.
            String interval = spliArr[0].replaceAll("\\D", "");
            if (interval.length() > 0 && Integer.parseInt(interval) > 1) {
                format = format + SEMICOLON + "INTERVAL" + EQUEL + interval;
            }
            // The last token decides the end: "#10" gives COUNT=10, "#0" matches neither pattern
            // and adds no end, and a YYYYMMDDTHHMMSS value, with or without Z, becomes UNTIL.
            String end = spliArr[spliArr.length - 1];
            if (end.matches("#[1-9]\\d*")) {
                format = format + SEMICOLON + "COUNT" + EQUEL + end.substring(1);
            } else if (end.matches("\\d{8}T\\d{6}Z?")) {
                format = format + SEMICOLON + "UNTIL" + EQUEL + end;
            }
            mRRule = format;
            Log.i("CalendarLogTag", "setVCalendar()-->> mRRule=" + mRRule);
        }
    }
}
