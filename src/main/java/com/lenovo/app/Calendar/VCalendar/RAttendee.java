/*
 * Turns an attendee into one ATTENDEE property line and back. getVCalendar maps the int codes to
 * words through the STATUS and RSVP tables, whose indexes are the Attendees codes, and
 * setVCalendar parses a line with ICalendar.parseLine and maps the words back through the same
 * tables. The fields are public and may be set directly in between.
 */
package com.lenovo.app.Calendar.VCalendar;

import android.provider.CalendarContract.Attendees;

/**
 * One attendee of an event, as read from and written to an ATTENDEE line, for example
 * "ATTENDEE;ROLE=ORGANIZER;STATUS=ACCEPTED;RSVP=YES;CN=Li Lei:lilei@example.com". The int fields
 * hold the CalendarContract.Attendees values: mRelationship ATTENDEE_RELATIONSHIP (1 attendee,
 * 2 organizer), mStatus ATTENDEE_STATUS (0 none, 1 accepted, 2 declined, 3 invited, 4 tentative)
 * and mType ATTENDEE_TYPE (0 none, 1 required, 2 optional), which the line carries as RSVP
 * (YES / NO).
 */
public class RAttendee {
    private static final String ATTENDEE = "ATTENDEE";
    private static final String MAILTO = "mailto:";
    private static final String ORGANIZER = "ORGANIZER";
    /**
     * Index 0 is null because "none" is never written. "NEEDS ACTION" has a space, and
     * setVCalendar turns '-' into ' ' so that NEEDS-ACTION matches it.
     */
    private static final String[] STATUS = {null, "ACCEPTED", "DECLINED", "NEEDS ACTION", "TENTATIVE"};
    private static final String[] RSVP = {null, "YES", "NO"};

    public int mRelationship;
    public int mStatus;
    public int mType;
    public String mName;
    public String mEmail;

    public RAttendee() {
    }

    /**
     * @param type ATTENDEE_TYPE; CalendarItem.addAttendee passes it as "type"
     */
    public RAttendee(int relationship, int status, int type, String name, String email) {
        mRelationship = relationship;
        mStatus = status;
        mType = type;
        mName = name;
        mEmail = email;
    }

    /** The ATTENDEE line, without line end. */
    public String getVCalendar() {
        StringBuilder sb = new StringBuilder(ATTENDEE);
        // Every relationship except organizer is written as ATTENDEE.
        sb.append(";ROLE=").append(mRelationship == Attendees.RELATIONSHIP_ORGANIZER ? ORGANIZER : ATTENDEE);
        // A code of 0, or one past the table, writes no STATUS.
        if (mStatus > 0 && mStatus < STATUS.length) {
            sb.append(";STATUS=").append(STATUS[mStatus]);
        }
        if (mType > 0 && mType < RSVP.length) {
            sb.append(";RSVP=").append(RSVP[mType]);
        }
        if (!StringUtil.isNullOrEmpty(mName)) {
            // The name is quoted so that a ';' or ':' in it does not end the parameter; parseLine
            // removes the quotes when reading.
            sb.append(";CN=\"").append(mName).append('"');
        }
        sb.append(':');
        // The email is written bare, without a mailto: prefix.
        if (mEmail != null) {
            sb.append(mEmail);
        }
        return sb.toString();
    }

    /** Reads one ATTENDEE line as getVCalendar writes it; a line that does not parse is ignored. */
    public void setVCalendar(String line) {
        try {
            ICalendar.Property p = ICalendar.parseLine(line);
            setVCalendar(value(p, "ROLE"), value(p, "STATUS"), value(p, "RSVP"), value(p, "CN"),
                    p.getValue().replace(MAILTO, ""));
        } catch (ICalendar.FormatException e) {
            // A line that fails to parse leaves every field unchanged.
            e.printStackTrace();
        }
    }

    private static String value(ICalendar.Property p, String name) {
        ICalendar.Parameter para = p.getFirstParameter(name);
        return para == null ? null : para.value;
    }

    /**
     * Takes the parameter texts of an ATTENDEE line; any may be null. ROLE ORGANIZER, OWNER
     * (vCalendar 1.0) or CHAIR (iCalendar) make the organizer; any other role an attendee. STATUS
     * CONFIRMED counts as accepted, and NEEDS-ACTION or SENT as invited.
     */
    public void setVCalendar(String role, String status, String rsvp, String cn, String email) {
        mRelationship = (ORGANIZER.equalsIgnoreCase(role) || "OWNER".equalsIgnoreCase(role)
                || "CHAIR".equalsIgnoreCase(role)) ? Attendees.RELATIONSHIP_ORGANIZER : Attendees.RELATIONSHIP_ATTENDEE;
        mStatus = Attendees.ATTENDEE_STATUS_NONE;
        if (status != null) {
            // For example, "needs-action" becomes "NEEDS ACTION", which is index 3, invited.
            String s = status.toUpperCase().replace('-', ' ');
            if ("CONFIRMED".equals(s)) {
                mStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
            } else if ("SENT".equals(s)) {
                mStatus = Attendees.ATTENDEE_STATUS_INVITED;
            }
            // Runs after the CONFIRMED and SENT checks; a table match overrides them.
            for (int i = 1; i < STATUS.length; i++) {
                if (STATUS[i].equals(s)) {
                    mStatus = i;
                }
            }
        }
        mType = Attendees.TYPE_NONE;
        for (int i = 1; i < RSVP.length; i++) {
            // A null rsvp never matches, so the type stays TYPE_NONE; "yes" gives 1.
            if (RSVP[i].equalsIgnoreCase(rsvp)) {
                mType = i;
            }
        }
        mName = cn;
        mEmail = email;
    }
}
