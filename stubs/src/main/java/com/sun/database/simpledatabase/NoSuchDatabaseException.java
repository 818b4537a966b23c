/* Stand-in for the outside simple-database library (not available): a small working replacement written from its callers. */
package com.sun.database.simpledatabase;

/**
 * Thrown when a stored database cannot be found or read.
 */
public class NoSuchDatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchDatabaseException(String message) {
        super(message);
    }
}
