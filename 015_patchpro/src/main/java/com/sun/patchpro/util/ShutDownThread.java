package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.io.File;

/**
 * Shutdown hook of the command line programs. A program may stop (Ctrl-C, kill,
 * System.exit) while it reads a secret value with the terminal's echo turned
 * off; this hook turns the echo back on so the user's shell is not left silent,
 * and notes the end of the process in the log.
 */
public class ShutDownThread extends Thread {

    public ShutDownThread() {
        super("ShutDownThread");
    }

    public void run() {
        PatchProLog.getInstance().println(this, 7, "Process shutting down.");
        if (System.console() == null) {
            return;
        }
        try {
            Process stty = new ProcessBuilder("stty", "echo")
                .redirectInput(new File("/dev/tty"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            stty.waitFor();
        } catch (Exception e) {
            // Nothing more can be done while the process ends.
        }
    }
}
