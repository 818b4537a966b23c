/*
 * Supplies the filesystem locations used by the program. The classes and config directories can be
 * overridden by system properties and otherwise fall back to fixed base paths, while the other
 * paths are fixed. One shared instance is created lazily. A static helper rebuilds any overrides
 * that are set as -D command-line options.
 */
package com.sun.patchpro.util;

import java.io.File;

/**
 * The InstallationParameters class defines the location of various PatchPro files and directories.
 *
 *
 */
public class InstallationParameters {

    // Installation specific parameters

    // Base Directory paths
    private static final String BASE_CLASSES_PATH = "/usr/lib/patch";
    private static final String BASE_LIB_PATH = "/usr/lib/patch";
    private static final String BASE_CONFIGDIR_PATH = "/etc/patch";
    private static final String BASE_BINDIR_PATH = "/usr/sbin";

    // Filenames
    private static final String USERCONFIG_NAME = "patch.conf";
    private static final String PASSWORDCONFIG_NAME = "secret.conf";

    // System Property names/keys
    private static final String PROP_CLASSES_DIRECTORY_PATH =
    "installparm.classes.dir";
    private static final String  PROP_CONFIGDIR_PATH =
    "installparm.config.dir";


    private static InstallationParameters instParms;

    private String pproBaseDir = null;
    private String ppcfgBaseDir = null;

    /**
     * Returns the single instance of this class
     *
     */
    static public synchronized InstallationParameters getInstance() {
        // Because the method is synchronized, concurrent first calls still create only one
        // instance.
        if (instParms == null) {
            instParms = new InstallationParameters();
        }
        return instParms;
    }

    public String getClassesDirectoryPath() {
        String retval;
        try {
            // System.getProperty can throw, for example a SecurityException under a security
            // manager. A failed read is treated the same as an unset property.
            retval = System.getProperty(PROP_CLASSES_DIRECTORY_PATH);
        } catch (Exception e) {
            retval = null;  // the property could not be read
        }

        if (retval == null) {
            retval = BASE_CLASSES_PATH;
        }
        return retval;
    }

    public String getLibraryDirectoryPath() {
        return BASE_LIB_PATH;
    }

    public String getBinDirectoryPath() {
        return BASE_BINDIR_PATH;
    }

    public String getUserConfigFilePath() {
        // With no override and "/" as the separator, this gives "/etc/patch/patch.conf".
        return getConfigDirectoryPath() + File.separator + USERCONFIG_NAME;
    }

    public String getPWConfigFilePath() {
        return getConfigDirectoryPath() + File.separator + PASSWORDCONFIG_NAME;
    }

    public String getConfigDirectoryPath() {
        String retval;
        try {
            retval = System.getProperty(PROP_CONFIGDIR_PATH);
        } catch (Exception e) {
            retval = null;  // the property could not be read
        }
        if (retval == null) {
            retval = BASE_CONFIGDIR_PATH;
        }
        return retval;
    }

    public static String getInstallParmSystemProps() {
        // Starts empty, so the result is "" when neither property is set.
        String retval = "";
        String s;
        try {
            s = System.getProperty(PROP_CONFIGDIR_PATH);
        } catch (Exception e) {
            // the property could not be read
            s = null;
        }
        if (s != null) {
            // If the config property is "/opt/cfg", this appends "
            // -Dinstallparm.config.dir=/opt/cfg ". The config option always comes before the
            // classes option, and each is padded with spaces.
            retval = retval + " -D" + PROP_CONFIGDIR_PATH
            + "=" + s + " ";
        }
        try {
            s = System.getProperty(PROP_CLASSES_DIRECTORY_PATH);
        } catch (Exception e) {
            // the property could not be read
            s = null;
        }
        if (s != null) {
            retval = retval + " -D" + PROP_CLASSES_DIRECTORY_PATH
            + "=" + s + " ";
        }
        return retval;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private InstallationParameters() {
    }
}
