/*
 * Holds a rule as ordered key/value parts, read by paser and printed back by toString, together
 * with a separately kept month and a list of exception dates that are read and written as one
 * EXCEPTION: line. The rule parts and the exceptions are independent: clear empties only the rule,
 * and paserException only appends.
 */
package com.lenovo.app.Calendar.VCalendar;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A recurrence rule in the "KEY=VALUE;KEY=VALUE" form the app stores (EventDefine.REPEAT_*), for
 * example "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=15", plus the dates excepted from it, which travel on
 * their own "EXCEPTION:" line.
 */
public class RRule {
    private static final String BYMONTH = "BYMONTH";
    private static final String EXCEPTION = "EXCEPTION:";

    /** Parts in the order read, so a parsed rule prints back the same. */
    private final LinkedHashMap<String, String> mParts = new LinkedHashMap<String, String>();
    /**
     * Follows BYMONTH when a rule is parsed; setMonthOfYear changes only this field, never the
     * parts, so toString does not print it.
     */
    private String mMonthOfYear;
    private LinkedList<String> mException;

    public RRule() {
    }

    /**
     * Empties the rule, so toString gives "". The exception dates are kept: they come from their
     * own line, which may be read before the rule.
     */
    public void clear() {
        mParts.clear();
        mMonthOfYear = null;
    }

    /**
     * Reads "FREQ=WEEKLY;WKST=SU;BYDAY=MO,TU,WE,TH,FR" into its parts. Empty pieces, such as the
     * one after the trailing ';' of "FREQ=DAILY;WKST=SU;", and pieces without '=' are skipped.
     * Keys are taken in upper case.
     */
    public void paser(String rrule) {
        // Nothing is cleared first: the new parts add to and override those already held, so call
        // clear before replacing a rule.
        if (StringUtil.isNullOrEmpty(rrule)) {
            return;
        }
        for (String piece : rrule.trim().split(";")) {
            int eq = piece.indexOf('=');
            // eq > 0 also skips a piece like "=X" that has an empty key.
            if (eq > 0) {
                String key = piece.substring(0, eq).trim().toUpperCase();
                String value = piece.substring(eq + 1).trim();
                // A repeated key keeps its first position but takes the later value; for example,
                // "FREQ=DAILY;FREQ=WEEKLY" prints as "FREQ=WEEKLY".
                mParts.put(key, value);
                if (BYMONTH.equals(key)) {
                    mMonthOfYear = value;
                }
            }
        }
    }

    /**
     * The BYMONTH of the rule, or the month set with setMonthOfYear; null when neither.
     */
    public String getMonthOfYear() {
        return mMonthOfYear;
    }

    /** month is "1" to "12". */
    public void setMonthOfYear(String month) {
        mMonthOfYear = month;
    }

    /** The day is not kept: toString leaves it out, and the rule falls on the start's day. */
    public void setDayOfMonth(String day) {
    }

    /**
     * The rule text, "" when empty: the parts as read, so "FREQ=DAILY;WKST=SU;" prints as
     * "FREQ=DAILY;WKST=SU". The month and day set from the start time are not added; the rule
     * falls on the start's month and day without them.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> part : mParts.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(part.getKey()).append('=').append(part.getValue());
        }
        return sb.toString();
    }

    /**
     * Reads an "EXCEPTION:" line whose dates are separated by ';', e.g.
     * "EXCEPTION:20240315T020000Z;20240322T020000Z". The dates add to those read before.
     */
    public void paserException(String line) {
        if (StringUtil.isNullOrEmpty(line)) {
            return;
        }
        int i = line.indexOf(EXCEPTION);
        // The prefix is optional, and any text before it is dropped; for example, "EXCEPTION:A;B"
        // adds A and B.
        String value = i == -1 ? line : line.substring(i + EXCEPTION.length());
        for (String date : value.split(";")) {
            if (date.trim().length() > 0) {
                // The list is created only when a date is read, so getException stays null until
                // then.
                if (mException == null) {
                    mException = new LinkedList<String>();
                }
                mException.add(date.trim());
            }
        }
    }

    /** The excepted dates, or null when there are none. */
    public LinkedList<String> getException() {
        // The list itself, so a caller's changes reach getExceptionString.
        return mException;
    }

    /** The "EXCEPTION:" line for the excepted dates, without line end; null when none. */
    public String getExceptionString() {
        if (mException == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(EXCEPTION);
        for (int i = 0; i < mException.size(); i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(mException.get(i));
        }
        return sb.toString();
    }
}
