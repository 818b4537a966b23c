/* Stand-in for the outside simple-database library (not available): a small working replacement written from its callers. */
package com.sun.database.simpledatabase;

/**
 * Thrown when no record matches a lookup.
 */
public class NoSuchObjectException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchObjectException() {
        super();
    }

    public NoSuchObjectException(String message) {
        super(message);
    }
}
