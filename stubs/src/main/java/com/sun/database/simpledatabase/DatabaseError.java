/* Stand-in for the outside simple-database library (not available): a small working replacement written from its callers. */
package com.sun.database.simpledatabase;

/**
 * Unrecoverable database failure, such as an unreadable key or a store that cannot be written.
 */
public class DatabaseError extends Error {

    private static final long serialVersionUID = 1L;

    public DatabaseError(String message) {
        super(message);
    }

    public DatabaseError(Throwable cause, String message) {
        super(message, cause);
    }
}
