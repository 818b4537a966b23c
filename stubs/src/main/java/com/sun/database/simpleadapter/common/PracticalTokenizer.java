/* Stand-in for the outside simple-database library (not available): a small working replacement written from its callers. */
package com.sun.database.simpleadapter.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Splits delimited text into fields, line by line. Each line gives one field per
 * delimiter-separated piece, empty pieces included, so "a||b|" gives "a", "", "b" and "".
 * Fields are returned as read: no quoting, escaping or trimming (a "\r" before the newline is
 * dropped). A blank line gives no field. After each line comes an end-of-line token if
 * eolIsSignificant(true) was called, and after the last line an end-of-stream token.
 */
public class PracticalTokenizer {

    private static final int TT_FIELD = -1;
    private static final int TT_EOF = -2;
    private static final int TT_EOL = -3;

    /** Type of the last token: -1 for a field, -2 for end of stream, -3 for end of line. */
    public int ttype;

    /** Text of the last field, or null after an end-of-line or end-of-stream token. */
    public String sval;

    private final String delimiter;
    private final Reader in;
    private boolean eolIsSignificant = false;
    private boolean inLine = false;
    private boolean eolPending = false;
    private boolean atEnd = false;

    /**
     * @param delimiter the string that separates fields
     * @param in the text to split
     */
    public PracticalTokenizer(String delimiter, Reader in) {
        if (delimiter == null || delimiter.isEmpty()) {
            throw new IllegalArgumentException("A field delimiter is required.");
        }
        this.delimiter = delimiter;
        this.in = new BufferedReader(in);
    }

    /**
     * Sets whether line ends are returned as tokens.
     */
    public void eolIsSignificant(boolean flag) {
        eolIsSignificant = flag;
    }

    /**
     * Reads the next token and returns its type, also left in ttype.
     */
    public int nextToken() throws IOException {
        while (true) {
            sval = null;
            if (eolPending) {
                eolPending = false;
                if (eolIsSignificant) {
                    return ttype = TT_EOL;
                }
            }
            StringBuilder field = new StringBuilder();
            int c = atEnd ? -1 : in.read();
            while (c != -1 && c != '\n') {
                field.append((char) c);
                int start = field.length() - delimiter.length();
                if (start >= 0 && field.indexOf(delimiter, start) == start) {
                    field.setLength(start);
                    inLine = true;
                    sval = field.toString();
                    return ttype = TT_FIELD;
                }
                c = in.read();
            }
            if (c == -1) {
                atEnd = true;
            } else {
                eolPending = true;
                if (field.length() > 0 && field.charAt(field.length() - 1) == '\r') {
                    field.setLength(field.length() - 1);
                }
            }
            if (inLine || field.length() > 0) {
                inLine = false;
                sval = field.toString();
                return ttype = TT_FIELD;
            }
            if (atEnd) {
                return ttype = TT_EOF;
            }
        }
    }
}
