/* Stand-in for the outside simple-database library (not available): a small working replacement written from its callers. */
package com.sun.database.simpleadapter.ndbm;

import com.sun.database.simpledatabase.DatabaseError;
import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.NoSuchDatabaseException;
import com.sun.database.simpledatabase.SimpleDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A SimpleDatabase kept in a local file named by a file: URL. The file is a Java object stream
 * holding, in order, the record class, the key array (String[]), the duplicate flags (boolean[],
 * one per key) and the records (java.util.List). Added records are written to the file at once.
 */
public class NDBMAdapter extends SimpleDatabase {

    private static final long serialVersionUID = 1L;

    private final File file;

    /**
     * Opens the existing store at the URL.
     * @throws NoSuchDatabaseException if there is no readable store there
     */
    public NDBMAdapter(URL url) throws NoSuchDatabaseException {
        if (!"file".equals(url.getProtocol())) {
            throw new NoSuchDatabaseException("Not a local database: " + url + ".");
        }
        file = new File(url.getFile());
        if (!file.isFile()) {
            throw new NoSuchDatabaseException("No database at " + file + ".");
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            readState(in);
        } catch (IOException | ClassNotFoundException | ClassCastException | NoSuchFieldException
                | DuplicateEntryException | IllegalAccessException e) {
            throw new NoSuchDatabaseException("Unreadable database " + file + ": " + e + ".");
        }
    }

    /**
     * Stores the record and rewrites the file.
     */
    @Override
    public synchronized void addObject(Object record)
            throws DuplicateEntryException, IllegalAccessException {
        super.addObject(record);
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (ObjectOutputStream out = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(temp)))) {
                writeState(out);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DatabaseError(e, "Could not write database " + file + ".");
        }
    }

    /**
     * Drops the records held in memory; the file keeps them.
     */
    @Override
    public void closeDatabase() {
        release();
    }
}
