/* Stand-in for the outside simple-database library (not available): a small working replacement written from its callers. */
package com.sun.database.simpledatabase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of records of one class, indexed by keys. A key is a path read from each record by
 * reflection: dot-separated steps, each a field name ("realization") or a no-argument method call
 * ("getBasename()"), e.g. "realization.getBasename()". Key values are compared as strings; a null
 * key value is not indexed. Each record gets a handle, its position in insertion order. Keys are
 * unique unless duplicates are allowed for them.
 */
public abstract class SimpleDatabase implements Serializable {

    private static final long serialVersionUID = 1L;

    private Class<?> recordClass;
    private String[] keys;
    private boolean[] duplicates;
    private List<Object> records;
    private List<Map<String, List<Integer>>> indexes;
    private transient Map<String, Member> members;

    protected SimpleDatabase() {
    }

    /**
     * Sets the record class and keys and empties the database.
     * @throws NoSuchFieldException if a key cannot be read from the record class
     */
    protected void define(Class<?> recordClass, String[] keys) throws NoSuchFieldException {
        for (String key : keys) {
            Class<?> type = recordClass;
            for (String step : key.split("\\.")) {
                Member member = member(type, step);
                type = member instanceof Field ? ((Field) member).getType()
                        : ((Method) member).getReturnType();
            }
        }
        this.recordClass = recordClass;
        this.keys = keys.clone();
        this.duplicates = new boolean[keys.length];
        this.records = new ArrayList<>();
        this.indexes = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            indexes.add(new HashMap<>());
        }
    }

    /**
     * Lets several records share a value of the given key, or forbids it again.
     */
    public synchronized void allowDuplicates(String key, boolean allow) throws NoSuchFieldException {
        duplicates[keyIndex(key)] = allow;
    }

    /**
     * Stores a record and indexes its key values.
     * @throws DuplicateEntryException if a unique key value is already taken
     * @throws IllegalAccessException if the record is of the wrong class or its keys cannot be read
     */
    public synchronized void addObject(Object record)
            throws DuplicateEntryException, IllegalAccessException {
        store(record);
    }

    private void store(Object record) throws DuplicateEntryException, IllegalAccessException {
        if (!recordClass.isInstance(record)) {
            throw new IllegalAccessException("Not a " + recordClass.getName() + ": " + record);
        }
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            try {
                values[i] = keyValue(record, keys[i]);
            } catch (NoSuchFieldException | InvocationTargetException e) {
                throw new IllegalAccessException("Cannot read key " + keys[i] + ": " + e);
            }
            if (!duplicates[i] && values[i] != null && indexes.get(i).containsKey(values[i])) {
                throw new DuplicateEntryException(keys[i] + " " + values[i] + " is already stored.");
            }
        }
        int handle = records().size();
        records.add(record);
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                indexes.get(i).computeIfAbsent(values[i], v -> new ArrayList<>()).add(handle);
            }
        }
    }

    /**
     * Returns the first stored record whose key has the given value.
     */
    public synchronized Object findObject(String key, String value)
            throws NoSuchObjectException, NoSuchFieldException {
        return getObject(handles(keyIndex(key), value).get(0));
    }

    /**
     * Returns the handles (Integer) of all records whose key has the given value, oldest first.
     * @throws NoSuchObjectException if there are none
     */
    public synchronized Enumeration<Integer> findList(String key, String value)
            throws NoSuchObjectException, NoSuchFieldException {
        return Collections.enumeration(new ArrayList<>(handles(keyIndex(key), value)));
    }

    /**
     * Returns the handle of the first record whose key number keyIndex (in constructor order)
     * has the given value.
     */
    public synchronized int findObjectHandle(int keyIndex, String value)
            throws NoSuchObjectException, NoSuchFieldException {
        if (keyIndex < 0 || keyIndex >= keys.length) {
            throw new NoSuchFieldException("No key number " + keyIndex + ".");
        }
        return handles(keyIndex, value).get(0);
    }

    /**
     * Returns the record with the given handle.
     */
    public synchronized Object getObject(int handle) throws NoSuchObjectException {
        if (handle < 0 || handle >= records().size()) {
            throw new NoSuchObjectException("No record with handle " + handle + ".");
        }
        return records.get(handle);
    }

    /**
     * Enumerates all records in insertion order.
     */
    public synchronized Enumeration<Object> elements() {
        return Collections.enumeration(new ArrayList<>(records()));
    }

    /**
     * Releases the database; the in-memory form has nothing to release.
     */
    public void closeDatabase() {
    }

    /**
     * Drops all records; any later use throws DatabaseError.
     */
    protected synchronized void release() {
        records = null;
        indexes = null;
    }

    /**
     * Writes the record class, keys, duplicate flags and record list, in that order.
     */
    protected synchronized void writeState(ObjectOutputStream out) throws IOException {
        out.writeObject(recordClass);
        out.writeObject(keys);
        out.writeObject(duplicates);
        out.writeObject(new ArrayList<>(records()));
    }

    /**
     * Replaces the contents with what writeState wrote, re-adding every record.
     */
    protected synchronized void readState(ObjectInputStream in)
            throws IOException, ClassNotFoundException, NoSuchFieldException,
            DuplicateEntryException, IllegalAccessException {
        Class<?> storedClass = (Class<?>) in.readObject();
        String[] storedKeys = (String[]) in.readObject();
        boolean[] storedDuplicates = (boolean[]) in.readObject();
        List<?> storedRecords = (List<?>) in.readObject();
        define(storedClass, storedKeys);
        duplicates = storedDuplicates.clone();
        for (Object record : storedRecords) {
            store(record);
        }
    }

    private List<Object> records() {
        if (records == null) {
            throw new DatabaseError("The database is closed.");
        }
        return records;
    }

    private int keyIndex(String key) throws NoSuchFieldException {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                return i;
            }
        }
        throw new NoSuchFieldException(key + " is not a key of this database.");
    }

    private List<Integer> handles(int keyIndex, String value) throws NoSuchObjectException {
        records();
        List<Integer> found = value == null ? null : indexes.get(keyIndex).get(value);
        if (found == null || found.isEmpty()) {
            throw new NoSuchObjectException("No record with " + keys[keyIndex] + " " + value + ".");
        }
        return found;
    }

    /**
     * Follows a key path from the record; returns null when a step gives null.
     */
    private String keyValue(Object record, String key)
            throws NoSuchFieldException, IllegalAccessException, InvocationTargetException {
        Object value = record;
        for (String step : key.split("\\.")) {
            if (value == null) {
                return null;
            }
            Member member = member(value.getClass(), step);
            value = member instanceof Field ? ((Field) member).get(value)
                    : ((Method) member).invoke(value);
        }
        return value == null ? null : value.toString();
    }

    /**
     * Finds the field, or the method if the step ends in "()", searching superclasses too.
     */
    private Member member(Class<?> type, String step) throws NoSuchFieldException {
        if (members == null) {
            members = new HashMap<>();
        }
        String cacheKey = type.getName() + "#" + step;
        Member member = members.get(cacheKey);
        if (member != null) {
            return member;
        }
        boolean isMethod = step.endsWith("()");
        String name = isMethod ? step.substring(0, step.length() - 2) : step;
        for (Class<?> c = type; c != null && member == null; c = c.getSuperclass()) {
            try {
                member = isMethod ? c.getDeclaredMethod(name) : c.getDeclaredField(name);
            } catch (NoSuchMethodException | NoSuchFieldException e) {
                // look in the superclass
            }
        }
        if (member == null && isMethod) {
            try {
                member = type.getMethod(name);
            } catch (NoSuchMethodException e) {
                // reported below
            }
        }
        if (member == null) {
            throw new NoSuchFieldException(type.getName() + " has no " + step + ".");
        }
        try {
            ((AccessibleObject) member).setAccessible(true);
        } catch (RuntimeException e) {
            // public members stay usable without it
        }
        members.put(cacheKey, member);
        return member;
    }
}
