/*
 * Splits the text into lines, joins the continuation lines, then walks them with the open
 * components chained by parent links: BEGIN opens a Component under the current one, END closes
 * it, and any other line becomes a Property of the open component through parseLine. Parameter,
 * Property and Component are filled only inside this class and read from outside through their
 * getters.
 */
package com.lenovo.app.Calendar.VCalendar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser of vCalendar / iCalendar text into a tree of components (BEGIN:X ... END:X) that hold
 * properties of the form NAME;PARAM=VALUE;PARAM=VALUE:value.
 */
public class ICalendar {

    /** Thrown for text that is not a well-formed calendar. */
    public static class FormatException extends Exception {
        public FormatException(String msg) {
            super(msg);
        }
    }

    public static class Parameter {
        public String name;
        public String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class Property {
        private final String mName;
        private final List<Parameter> mParameters = new ArrayList<Parameter>();
        /**
         * Set by parseLine to the text after the first unquoted ':', so it is never null for a
         * parsed property.
         */
        private String mValue;

        Property(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }

        /** The first parameter of that name, case ignored; null when there is none. */
        public Parameter getFirstParameter(String name) {
            for (Parameter p : mParameters) {
                if (p.name.equalsIgnoreCase(name)) {
                    return p;
                }
            }
            return null;
        }
    }

    public static class Component {
        private final String mName;
        private final Component mParent;
        private final List<Component> mChildren = new ArrayList<Component>();
        private final List<Property> mProperties = new ArrayList<Property>();

        Component(String name, Component parent) {
            mName = name;
            mParent = parent;
        }

        public String getName() {
            return mName;
        }

        /** The components nested in this one, in file order; empty when none. */
        public List<Component> getComponents() {
            // The internal list itself, so a caller's change alters the tree.
            return mChildren;
        }

        /** The first property of that name, case ignored; null when there is none. */
        public Property getFirstProperty(String name) {
            for (Property p : mProperties) {
                if (p.getName().equalsIgnoreCase(name)) {
                    return p;
                }
            }
            return null;
        }

        /** Every property of that name, case ignored, in file order; null when there is none. */
        public List<Property> getProperties(String name) {
            List<Property> list = null;
            for (Property p : mProperties) {
                if (p.getName().equalsIgnoreCase(name)) {
                    if (list == null) {
                        list = new ArrayList<Property>();
                    }
                    list.add(p);
                }
            }
            // Callers must check for null; no empty list is returned.
            return list;
        }
    }

    /**
     * Parses text holding one outer component (normally BEGIN:VCALENDAR ... END:VCALENDAR) and
     * returns it. Lines end with CRLF; text without any CRLF may use LF alone. A bare LF inside a
     * CRLF text stays part of the value, as files this app wrote before hold multi-line
     * descriptions unescaped. A
     * line starting with a space or tab continues the one before, and so does the line after a
     * quoted-printable value ending in a soft break '='. The final line needs no line end. Blank
     * lines are skipped, and text after the outer END is ignored.
     *
     * @throws FormatException for a line without ':', a property or BEGIN outside the outer
     *         component, an END that does not match the open BEGIN, or a component left open.
     */
    public static Component parseCalendar(String text) throws FormatException {
        if (text == null) {
            throw new FormatException("no text");
        }
        // Only one separator is used. For example, "A\r\nB\nC" gives "A" and "B\nC". split also
        // drops trailing empty pieces.
        String[] rawLines = text.contains("\r\n") ? text.split("\r\n") : text.split("\n");
        LinkedList<String> lines = new LinkedList<String>();
        for (String raw : rawLines) {
            if (!lines.isEmpty() && raw.length() > 0
                    && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t')) {
                // Only the first space or tab is removed; for example, "DESCRIPTION:ab" followed
                // by " cd" becomes "DESCRIPTION:abcd".
                lines.add(lines.removeLast() + raw.substring(1));
            } else if (!lines.isEmpty() && isSoftBreak(lines.getLast())) {
                String last = lines.removeLast();
                // The '=' is dropped and the next raw line is joined whatever it starts with. The
                // result may end in '=' again, and then the following line joins as well.
                lines.add(last.substring(0, last.length() - 1) + raw);
            } else {
                lines.add(raw);
            }
        }

        Component root = null;
        // The innermost open component; null before the first BEGIN and after the outer END.
        Component current = null;
        for (String line : lines) {
            if (line.trim().length() == 0) {
                continue;
            }
            Property p = parseLine(line);
            String name = p.getName();
            if (name.equalsIgnoreCase("BEGIN")) {
                if (root != null && current == null) {
                    throw new FormatException("BEGIN after the end: " + line);
                }
                // The component name is the BEGIN value, trimmed, with its case kept.
                Component c = new Component(p.getValue().trim(), current);
                if (current == null) {
                    root = c;
                } else {
                    current.mChildren.add(c);
                }
                current = c;
            } else if (name.equalsIgnoreCase("END")) {
                // Only the innermost open component may be closed, with case ignored; for example,
                // END:VEVENT inside an open VALARM throws.
                if (current == null || !current.getName().equalsIgnoreCase(p.getValue().trim())) {
                    throw new FormatException("END does not match: " + line);
                }
                current = current.mParent;
                if (current == null) {
                    // Closing the outer component stops the walk, so later lines are never parsed.
                    break;
                }
            } else {
                if (current == null) {
                    throw new FormatException("property outside a component: " + line);
                }
                current.mProperties.add(p);
            }
        }
        // root is null when no BEGIN was seen, for example when the text has only blank lines.
        if (root == null || current != null) {
            throw new FormatException("component not closed");
        }
        return root;
    }

    /** A quoted-printable value ending in '=' continues on the next line. */
    private static boolean isSoftBreak(String line) {
        int colon = line.indexOf(':');
        // Only the name and parameters before the first ':' are searched, so
        // "DESCRIPTION;ENCODING=QUOTED-PRINTABLE:abc=" counts and a value merely containing that
        // word does not.
        return line.endsWith("=") && colon != -1
                && line.substring(0, colon).toUpperCase().contains("QUOTED-PRINTABLE");
    }

    /**
     * Parses one unfolded line "NAME;PARAM=VALUE;PARAM=\"VA;LUE\":value". The name ends at the
     * first ';' or ':'; parameter values may be quoted, and ';' or ':' inside quotes do not end
     * them. A parameter without '=' gets its text as both name and value, except that a bare
     * QUOTED-PRINTABLE, BASE64 or 8BIT (vCalendar 1.0 "SUMMARY;QUOTED-PRINTABLE:...") is the value
     * of ENCODING. The value is the rest of the line after the first unquoted ':'.
     */
    static Property parseLine(String line) throws FormatException {
        int len = line.length();
        int i = 0;
        while (i < len && line.charAt(i) != ';' && line.charAt(i) != ':') {
            i++;
        }
        // i == 0 means an empty name, and i == len means neither ';' nor ':' was found.
        if (i == len || i == 0) {
            throw new FormatException("not a property: " + line);
        }
        Property p = new Property(line.substring(0, i).trim());
        // The loop runs while a ';' ends the previous part; the check at the end of each pass
        // guarantees that i is still inside the line.
        while (line.charAt(i) == ';') {
            int start = ++i;
            boolean quoted = false;
            // A quote toggles quoting, so CN="Li; Lei" stays one parameter.
            while (i < len && (quoted || (line.charAt(i) != ';' && line.charAt(i) != ':'))) {
                if (line.charAt(i) == '"') {
                    quoted = !quoted;
                }
                i++;
            }
            // A parameter that runs to the end of the line has no ':' after it; for example,
            // "SUMMARY;LANGUAGE=en" throws.
            if (i == len) {
                throw new FormatException("no value: " + line);
            }
            String param = line.substring(start, i);
            int eq = param.indexOf('=');
            if (eq == -1) {
                String bare = param.trim();
                boolean encoding = bare.equalsIgnoreCase("QUOTED-PRINTABLE") || bare.equalsIgnoreCase("BASE64")
                        || bare.equalsIgnoreCase("8BIT");
                p.mParameters.add(new Parameter(encoding ? "ENCODING" : bare, bare));
            } else {
                String value = param.substring(eq + 1).trim();
                // Only one enclosing pair of quotes is removed; quotes inside are kept.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                p.mParameters.add(new Parameter(param.substring(0, eq).trim(), value));
            }
        }
        // The value is not trimmed and may contain more ':'; for example, "ATTENDEE:mailto:a@b"
        // gives "mailto:a@b".
        p.mValue = line.substring(i + 1);
        return p;
    }
}
