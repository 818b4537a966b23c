/* Stand-in for the outside sign-in library's com.sun.cns.authentication.NotAuthenticatedException (not available), written from its callers. */
package com.sun.cns.authentication;

/**
 * The user is not signed in, so CSMAuthenticator may not run a command for them.
 */
public class NotAuthenticatedException extends Exception {

    public NotAuthenticatedException(String message) {
        super(message);
    }
}
