/*
 * Static helpers that turn vCalendar property values back into plain strings: decoding undoes
 * backslash escapes, and decodeQuotedPrintable turns =XX sequences into bytes and reads them in
 * the named charset. Both return null or empty input unchanged.
 */
package com.lenovo.app.Calendar.VCalendar;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decoding of vCalendar property values.
 */
public class Charset {
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Undoes the text escapes of a value: "\n" or "\N" becomes a line break, and "\,", "\;" and
     * "\\" become the character after the backslash. Other text is kept as it is.
     */
    public static String decoding(String text) {
        if (StringUtil.isNullOrEmpty(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash as the last character has nothing after it and is kept. Any other
            // escaped character is emitted without the backslash, so "\t" gives "t".
            if (c == '\\' && i + 1 < text.length()) {
                char n = text.charAt(++i);
                if (n == 'n' || n == 'N') {
                    sb.append('\n');
                } else {
                    sb.append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes quoted-printable text: "=XX" is the byte XX, and "=" at the end of a line is a soft
     * line break that is dropped. The bytes are read in charset, UTF-8 when none is named. For
     * example "=E4=BD=A0" gives the one character U+4F60.
     */
    public static String decodeQuotedPrintable(String text, String charset) {
        if (StringUtil.isNullOrEmpty(text)) {
            return text;
        }
        if (StringUtil.isNullOrEmpty(charset)) {
            charset = DEFAULT_CHARSET;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '=') {
                // A soft break may end in CR, LF or CRLF; the '=' and the whole line end are
                // skipped.
                if (i + 1 < len && (text.charAt(i + 1) == '\r' || text.charAt(i + 1) == '\n')) {
                    // soft line break
                    i++;
                    if (text.charAt(i) == '\r' && i + 1 < len && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                } else if (i + 2 < len && Character.digit(text.charAt(i + 1), 16) >= 0
                        && Character.digit(text.charAt(i + 2), 16) >= 0) {
                    // Two hex digits give one byte; for example, "=C3" writes 12 * 16 + 3 = 195.
                    // An '=' with no hex pair after it is written as a literal '='.
                    out.write(Character.digit(text.charAt(i + 1), 16) * 16
                            + Character.digit(text.charAt(i + 2), 16));
                    i += 2;
                } else {
                    out.write(c);
                }
            } else {
                // Literal characters go in as UTF-8 bytes; an ASCII character is one byte, so it
                // reads back the same under ASCII-compatible charsets.
                byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        try {
            return new String(out.toByteArray(), charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to UTF-8 instead of failing.
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
