package com.sun.patchpro.util;

/**
 * Thrown by Installer objects when attempting to install a single new patch
 *  onto the system. Instances of this class have error codes that are
 * compatible with codes returned by Solaris package tools such as pkgadd
 *  and patchadd.
 */
public class PatchInstallFailedException extends InstallFailedException {

    /**
     * Holds either a patchadd exit status or one of the installer codes from 50 upward, and is
     * fixed at construction.
     */
    int reasonCode;

    // compatible with Solaris patchadd return codes
    public static final int NO_REASON_CODE = 0;
    /**
     * These values match the numeric exit statuses of patchadd, so a nonzero exit value can be
     * passed through unchanged.
     */
    public static final int PATCHADD_USAGE_ERROR = 1;
    public static final int PATCHADD_PATCH_ALREADY_APPLIED = 2;
    public static final int PATCHADD_NON_ROOT_UID = 3;
    public static final int PATCHADD_SAVES_FILES_FAILED = 4;
    public static final int PATCHADD_PKGADD_FAILED = 5;
    public static final int PATCHADD_PKGADD_NOT_FOUND = 9;
    public static final int PATCHADD_NOT_ENOUGH_SPACE = 18;
    
    // installer specific reason codes
    public static final int NON_SUPPORTED_TARGET_FORMAT = 50;
    public static final int PATCH_INSTALLER_CLASS_NOT_FOUND = 51;
    public static final int CANT_LOAD_PATCH_INSTALLER_CLASS = 52;
    public static final int CANT_INSTANTIATE_PATCH_INSTALLER = 53;
    public static final int PATCH_SOURCE_NOT_EXIST = 54;
    public static final int WRONG_CLASS = 55;
    public static final int FAILED_TO_INSTALL = 56;
    public static final int PATCH_INSTALL_INTERRUPTED = 57;
 

    public PatchInstallFailedException(String message) {
        // Reason code 0 means no particular cause was recorded.
        this(NO_REASON_CODE, message);
    }


    /**
     * Construct a new PatchInstallFailedException setting the reason code
     * to a specific value.
     */
    public PatchInstallFailedException(int reasonCode) {
        // The message is empty, so callers must rely on getReasonCode() for detail.
        this(reasonCode, "");
    }
    


    public PatchInstallFailedException(int reasonCode, String message) {
        super(message);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return this.reasonCode;
    }
}
