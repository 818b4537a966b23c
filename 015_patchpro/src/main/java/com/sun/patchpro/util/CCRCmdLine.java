package com.sun.patchpro.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads properties of the client configuration registry (CCR), where the Sun
 * Connection software keeps the system's registration (for example its asset id
 * in "cns.assetid"), through the registry's command line tool. The tool's exit
 * codes 1 to 6 become the matching exceptions.
 */
public class CCRCmdLine {

    /** The registry's command line tool; "-g name" prints the value of a property. */
    static final String CCR_COMMAND = "/usr/lib/cc-ccr/bin/ccr";

    private static CCRCmdLine instance = null;

    private CCRCmdLine() {
    }

    /**
     * @return the one instance
     */
    public static synchronized CCRCmdLine getInstance() {
        if (instance == null) {
            instance = new CCRCmdLine();
        }
        return instance;
    }

    /**
     * Returns the value of a registry property, without surrounding blanks.
     *
     * @param name the property name, for example "cns.assetid"
     * @return the value
     * @exception PropertyNotDefinedException the property is not declared (code 1)
     * @exception PropertyNotSpecifiedException the property is declared but has no value (code 2)
     * @exception LockException the registry is locked by another process (code 3)
     * @exception InvalidParameterException the tool rejects the request (code 4)
     * @exception CCRIOException the registry cannot be read (code 5)
     * @exception PrivilegedAccessDeniedException the caller may not read the property (code 6)
     * @exception IOException the tool cannot be run, or fails in another way
     */
    public String get(String name)
            throws PropertyNotDefinedException, PropertyNotSpecifiedException, LockException,
                   InvalidParameterException, CCRIOException, PrivilegedAccessDeniedException,
                   IOException {
        Process process = new ProcessBuilder(CCR_COMMAND, "-g", name).start();
        process.getOutputStream().close();
        String output = readAll(process.getInputStream());
        String errors = readAll(process.getErrorStream()).trim();
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            throw new IOException("Interrupted while reading the CCR property " + name);
        }

        String message = "CCR property " + name + ": " + CCR_COMMAND + " returned error code "
                         + exitCode + (errors.length() > 0 ? " (" + errors + ")" : "");
        switch (exitCode) {
        case 0:
            return output.trim();
        case 1:
            throw new PropertyNotDefinedException(message);
        case 2:
            throw new PropertyNotSpecifiedException(message);
        case 3:
            throw new LockException(message);
        case 4:
            throw new InvalidParameterException(message);
        case 5:
            throw new CCRIOException(message);
        case 6:
            throw new PrivilegedAccessDeniedException(message);
        default:
            throw new IOException(message);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes());
        } finally {
            in.close();
        }
    }
}
