/* Stand-in for the outside simple-database library (not available): a small working replacement written from its callers. */
package com.sun.database.simpleadapter.memory;

import com.sun.database.simpledatabase.SimpleDatabase;

/**
 * A SimpleDatabase held only in memory. Closing it keeps the records, so it can still be read.
 */
public class MemoryAdapter extends SimpleDatabase {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty database of records of the given class, indexed by the given keys.
     * @throws NoSuchFieldException if a key cannot be read from the record class
     */
    public MemoryAdapter(Class<?> recordClass, String[] keys) throws NoSuchFieldException {
        define(recordClass, keys);
    }
}
