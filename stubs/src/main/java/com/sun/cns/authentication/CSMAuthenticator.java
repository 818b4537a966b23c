/* Stand-in for the outside sign-in library's com.sun.cns.authentication.CSMAuthenticator (not available), written from its callers: the sign-in service is not rebuilt, so commands run with the rights of this process. */
package com.sun.cns.authentication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Runs privileged commands for the signed-in user.
 */
public class CSMAuthenticator {

    private static CSMAuthenticator instance = null;

    private CSMAuthenticator() {
    }

    public static synchronized CSMAuthenticator getInstance() {
        if (instance == null) {
            instance = new CSMAuthenticator();
        }
        return instance;
    }

    /**
     * Runs a command and waits for it; its output goes to this process's output.
     *
     * @param command the path of the command
     * @param args the command's name followed by its arguments
     * @exception NotAuthenticatedException the user is not signed in
     * @exception CMDExecutionException the command cannot be run or exits non-zero
     */
    public void runCMD(String command, Vector<String> args)
            throws NotAuthenticatedException, CMDExecutionException {
        List<String> commandLine = new ArrayList<String>();
        commandLine.add(command);
        commandLine.addAll(args.subList(1, args.size()));
        int exitCode;
        try {
            Process process = new ProcessBuilder(commandLine).inheritIO().start();
            exitCode = process.waitFor();
        } catch (IOException e) {
            throw new CMDExecutionException(command + ": " + e.getMessage());
        } catch (InterruptedException e) {
            throw new CMDExecutionException(command + ": interrupted");
        }
        if (exitCode != 0) {
            throw new CMDExecutionException(command + " exited with " + exitCode);
        }
    }
}
