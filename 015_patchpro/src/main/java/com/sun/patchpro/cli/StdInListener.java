package com.sun.patchpro.cli;

import com.sun.patchpro.model.CancelManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Listens on standard input for a cancel request while pprosvc runs (property
 * patchpro.cancel.enable): a line "cancel" asks the CancelManager to cancel,
 * and the running phase ends at its next check. Other lines are ignored; at the
 * end of input the listener stops.
 */
public class StdInListener extends Thread {

    public StdInListener() {
        super("StdInListener");
        // A listener still waiting for input must not keep the program alive.
        setDaemon(true);
    }

    public void run() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            // readLine blocks until a line arrives; null means end of input, which ends the
            // thread.
            while ((line = in.readLine()) != null) {
                // Case and surrounding spaces are ignored, so " Cancel " counts; each such line
                // calls requestCancel again.
                if (line.trim().equalsIgnoreCase("cancel")) {
                    CancelManager.getInstance().requestCancel();
                }
            }
        } catch (IOException e) {
            // Standard input is gone: no cancel request can come any more.
        }
    }
}
