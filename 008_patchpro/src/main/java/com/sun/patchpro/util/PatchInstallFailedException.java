package com.sun.patchpro.util;

/*
 * InstallFailedException carrying a reason code.
 */

public class PatchInstallFailedException extends InstallFailedException {

    /*
     * Reason code
     */
    int reasonCode;

    /*
     * Reason code: no reason!
     */
    public static final int NO_REASON_CODE = 0;

    /* 
     * Reason code: usage error
     */
    public static final int PATCHADD_USAGE_ERROR = 1;

    /* 
     * Reason code: patch already applied
     */
    public static final int PATCHADD_PATCH_ALREADY_APPLIED = 2;

    /* 
     * Reason code: non root uid
     */
    public static final int PATCHADD_NON_ROOT_UID = 3;

    /* 
     * Reason code: saving files failed
     */
    public static final int PATCHADD_SAVES_FILES_FAILED = 4;

    /* 
     * Reason code: pkgadd failed
     */
    public static final int PATCHADD_PKGADD_FAILED = 5;

    /* 
     * Reason code: This patch is obsolete
     */
    public static final int PATCHADD_PATCH_IS_OBSOLETE = 6;

    /* 
     * Reason code: Bad patch
     */
    public static final int PATCHADD_PATCH_IS_CORRUPT = 7;

    /* 
     * Reason code: Pkgadd not found
     */
    public static final int PATCHADD_PKGADD_NOT_FOUND = 9;


    /* 
     * Reason code: not enough space available
     */
    public static final int PATCHADD_NOT_ENOUGH_SPACE = 18;

    /* 
     * Reason code: unpopulated keystore
     */
    public static final int PATCHADD_UNPOPULATED_KEYSTORE = 41;

    /* 
     * Reason code: unknown failure
     */
    public static final int PATCHADD_UNKNOWN_FAILURE = 49;

    /*
     * MONK Specific Reason Codes:
     */
    
    public static final int NON_SUPPORTED_TARGET_FORMAT = 50;

    /**
     * Codes 1 to 49 have PATCHADD names; codes from 50 on are the installer-side reasons that
     * follow.
     */
    public static final int PATCH_INSTALLER_CLASS_NOT_FOUND = 51;
    public static final int CANT_LOAD_PATCH_INSTALLER_CLASS = 52;
    public static final int CANT_INSTANTIATE_PATCH_INSTALLER = 53;
    public static final int PATCH_SOURCE_NOT_EXIST = 54;
    public static final int WRONG_CLASS = 55;

    public static final int FAILED_TO_INSTALL = 56;
    public static final int PATCH_INSTALL_INTERRUPTED = 57;
    

    public PatchInstallFailedException(String message) {
	// A message without a code gets NO_REASON_CODE, which is 0.
	this(NO_REASON_CODE, message);
    }

    public PatchInstallFailedException(int freason) {
	// A code without a message gets an empty message, not null.
	this(freason, "");
    }

    public PatchInstallFailedException(int freason, String message) {
	super(message);
	reasonCode = freason;
    }

    public int getReasonCode() {
	return reasonCode;
    }
}
