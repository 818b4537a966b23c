package com.sun.patchpro.manipulators;

import com.sun.patchpro.patch.Patch;

import java.io.File;
import java.io.IOException;

/**
 * <code>Manipulable</code> specifies that a patch or set of patches can be manipulated to install them or remove them
 * from a host or to determine how to do so.
 * 
 */
public interface Manipulable {

    // Strategies

    /**
     * Specifies that the patch is to be removed.
     */
    public static final int REMOVE = 5;

    /**
     * Specifies that the patch is to be installed.
     */
    public static final int INSTALL = 1;

    /**
     * Specifies that the patch is to be deferred.
     */
    public static final int DEFER = 2;

    /**
     * Specifies that the patch is to be sequestered.
     */
    public static final int SEQUESTER = 3;

    /**
     * Specifies that handling the patch failed.
     */
    public static final int FAIL = 4;

    /**
     * Specifies that the patch can be ignored.
     */
    public static final int IGNORE = 6;

    /**
     * Further strategy codes. Together with those above they form one set of distinct values, so a
     * new code must not reuse any of 1 to 10.
     */
    public static final int OBSOLETE = 7;

    public static final int REMOVERFAULT = 8;

    public static final int FORBIDDEN = 9;

    public static final int BLOCKED = 10;

    public String getProblem();

    public String getRemedy();

    public int getStrategy(boolean theExhaustive);

    public int getInstallStrategy(boolean theExhaustive);

    public int getRemoveStrategy(boolean theExhaustive);
    
    public Installable getInstaller() throws InstallFailedException;

    public Verifiable getVerifier() throws VerifyFailedException;

    public Removable getRemover() throws RemoveFailedException;

    public void sequester() throws IOException;

    public void defer() throws CannotDeferException;

    public void setCurrent(String path) throws NoSuchImageException;

    public void setCurrent(File filename) throws NoSuchImageException;

    public String getCurrent() throws NoSuchImageException;

    public Patch getPatch();

    public int getImageType();

    public void move(File directory) throws IOException;

    public void copy(File directory) throws IOException;

    public void delete() throws IOException;

    public void deleteAll() throws IOException;

    // Suffix Array

    static public String[] suffixArray = { ".jar", ".tar.Z", ".zip", ".tar" };

    /**
     * Image type codes, separate from the strategy codes: JARFILE and BLOCKED are both 10, so a
     * value is only meaningful together with its kind. The entries of suffixArray line up with
     * these in order, e.g. ".zip" at index 2 for ZIPFILE.
     */
    static public final int JARFILE = 10;
    static public final int TARZFILE = 11;
    static public final int ZIPFILE = 12;
    static public final int TARFILE = 13;

    /**
     * An already unpacked patch directory. Installer.extractPatch leaves it as it is.
     */
    static public final int DIRECTORY = 19;

}
