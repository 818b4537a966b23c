package com.sun.patchpro.database;

/**
 * Thrown when a patch database builder cannot build or download the patch database.
 */
public class DBBuilderFailedException extends Exception {

    public DBBuilderFailedException(String message) {
        super(message);
    }

    /**
     * Wraps the underlying failure; the message becomes the cause's toString.
     */
    public DBBuilderFailedException(Throwable cause) {
        super(cause);
    }
}
