/* Stand-in for the outside sign-in library's com.sun.cns.authentication.CMDExecutionException (not available), written from its callers. */
package com.sun.cns.authentication;

/**
 * A command run through CSMAuthenticator could not be run or ended with a failure.
 */
public class CMDExecutionException extends Exception {

    public CMDExecutionException(String message) {
        super(message);
    }
}
