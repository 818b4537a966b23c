package com.sun.patchpro.util;

/**
 * Helpers for the hand-written XML that hosts, hardware components and patches
 * produce.
 */
public class XMLFormatUtilities {

    /**
     * Returns the indentation for one nesting level: one tab per level, so
     * level 0 (or below) gives the empty string and level 2 gives two tabs.
     *
     * @param level the nesting level
     * @return the indentation string
     */
    public static String indent(int level) {
        // One tab per level: level 3 gives "\t\t\t", three characters, and a negative level skips
        // the loop.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < level; i++) {
            buffer.append('\t');
        }
        return buffer.toString();
    }
}
