package com.sun.patchpro.util;

/**
 * Conversions of property values.
 */
public class StrUtil {

    /**
     * Converts a number of seconds, given as text, to milliseconds; for example
     * "1800" gives 1800000.
     *
     * @param seconds whole seconds; surrounding blanks are ignored
     * @return the same time in milliseconds
     * @exception NumberFormatException if the text is not a whole number
     */
    public static int toMillisec(String seconds) {
        return Integer.parseInt(seconds.trim()) * 1000;
    }
}
