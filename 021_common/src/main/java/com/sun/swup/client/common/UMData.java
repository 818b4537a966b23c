package com.sun.swup.client.common;

/**
 * Data shared by the Update Manager client classes for the life of the process.
 */
public class UMData {

    /**
     * Debug output is on when the system property "swup.debug" is "true".
     */
    private static boolean debug = Boolean.getBoolean("swup.debug");
    private static String encodedFileName = null;
    private static String currentPatchSource = null;
    private static String currentPatchset = null;

    /**
     * The debug flag is read once when the class loads; changing swup.debug later has no effect.
     */
    public static boolean getDebug() {
        return debug;
    }

    /**
     * The encoded name of the analysis file, or null when it must be built again.
     */
    public static String getEncodedFileName() {
        return encodedFileName;
    }

    /**
     * Setting null makes the analysis file name be built again.
     */
    public static void setEncodedFileName(String name) {
        encodedFileName = name;
    }

    /**
     * Records the patch source that the analysis file name was built from.
     */
    public static void setCurrentPatchSource(String source) {
        currentPatchSource = source;
    }

    /**
     * The name of the patch set (collection) analyzed, or null until it is known.
     */
    public static String getCurrentPatchset() {
        return currentPatchset;
    }

    /**
     * The patch set is held for the whole process until it is set again; null makes it unknown
     * again.
     */
    public static void setCurrentPatchset(String patchset) {
        currentPatchset = patchset;
    }
}
