package com.sun.patchpro.manipulators;

/**
 * Just place constants here.
 */
public final class PProConst {

    /**
     * The name of the property used to specify the name of the log file.
     */
    public static final String PROP_LOG_FILE = "patchpro.log.file" ;
    /**
     * The name of the property used to specify
     * if patch installation should run in debug mode or not.
     */
    public static final String PROP_INSTALL_DEBUG = "patchpro.patch.install.debug" ;

    /**
     * The name of the property used to specify
     * if patchpro should run in debug mode or not.
     */
    public static final String PROP_DEBUG = "patchpro.debug";

    /**
     * Private constructor, to prevent instantiation of the class.
     */
    private PProConst() {
    }
}
