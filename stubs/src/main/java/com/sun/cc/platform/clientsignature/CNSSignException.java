/* Stand-in for the outside client-signature library's com.sun.cc.platform.clientsignature.CNSSignException (not available), written from its callers. */
package com.sun.cc.platform.clientsignature;

/**
 * Thrown when data cannot be signed with this client's key.
 */
public class CNSSignException extends Exception {

    public CNSSignException(String message) {
        super(message);
    }

    public CNSSignException(String message, Throwable cause) {
        super(message, cause);
    }
}
