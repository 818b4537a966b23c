package com.sun.patchpro.util;

/**
 * String helpers for the command line programs.
 */
public class StringUtilities {

    /**
     * Returns the last part of a '/'-separated path: "ReadMe/README.123456-01"
     * gives "README.123456-01", "category/" gives "" and a name without '/' is
     * returned as it is.
     *
     * @param path the path
     * @return the text after the last '/'
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
