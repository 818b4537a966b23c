package com.sun.patchpro.cli;

import java.io.File;

/**
 * The terminal of the command line programs, used to read secret values
 * (passwords) without showing them.
 */
public class TTY {

    /**
     * @return whether the program talks with a user at a terminal, that is
     *         whether its standard input and output are a terminal
     */
    public static boolean isaTTY() {
        return System.console() != null;
    }

    /**
     * Stops the terminal from showing what the user types.
     */
    public static void echoOff() {
        stty("-echo");
    }

    /**
     * Lets the terminal show what the user types again.
     */
    public static void echoOn() {
        stty("echo");
    }

    /**
     * Runs stty on the controlling terminal; without one nothing changes.
     */
    private static void stty(String setting) {
        try {
            // stty acts on its standard input, so input comes from /dev/tty, the controlling
            // terminal; its output is discarded.
            Process stty = new ProcessBuilder("stty", setting)
                .redirectInput(new File("/dev/tty"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            // Waits so that echo is already changed when the caller goes on to read.
            stty.waitFor();
        } catch (Exception e) {
            // No terminal or no stty: the value is read with echo as it is.
        }
    }
}
