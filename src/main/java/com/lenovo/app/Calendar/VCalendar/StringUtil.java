/*
 * Holds a static check that treats a null or zero-length string as empty.
 */
package com.lenovo.app.Calendar.VCalendar;

/**
 * String checks used by the vCalendar classes.
 */
public class StringUtil {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
