/*
 * Copies an input stream into a caller-owned StringBuffer on its own thread; join it before
 * reading the buffer to see every line. Each line gets its newline re-added, and any Throwable
 * prints its message and ends the copy.
 */
package com.sun.patchpro.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RuntimeStreamReader extends java.lang.Thread {

    BufferedReader reader;
    StringBuffer output;

    public RuntimeStreamReader(InputStream stream, StringBuffer output) {
        super();

        reader = new BufferedReader(new InputStreamReader(stream));
        this.output = output;
    }

    public void run() {
        String s;

        try {
            while ((s = reader.readLine()) != null) {
                output.append(s + "\n");
            }
        } catch (Throwable t) {
            System.out.println(t.getMessage());
        }
    }
}
