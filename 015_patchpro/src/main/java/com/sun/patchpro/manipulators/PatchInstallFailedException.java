/*
 * Carries a numeric reason code alongside the message of an install failure, so callers can branch
 * on getReasonCode instead of parsing text. The constructors chain into the two-argument form,
 * which is the only one that stores the code. A message-only failure gets NO_REASON_CODE, and a
 * code-only failure gets an empty message.
 */
package com.sun.patchpro.manipulators;

public class PatchInstallFailedException extends InstallFailedException
{
    /**
     * Set once by the constructor and not changed afterwards by this class; the values come from
     * the constants below.
     */
    int reasonCode;
    public static final int NO_REASON_CODE	=    0;
    public static final int PATCHADD_USAGE_ERROR	    =    1;
    public static final int PATCHADD_PATCH_ALREADY_APPLIED =    2;
    public static final int PATCHADD_NON_ROOT_UID	    =    3;
    public static final int PATCHADD_SAVES_FILES_FAILED    =    4;
    public static final int PATCHADD_PKGADD_FAILED	    =    5;
    
    public static final int PATCHADD_PKGADD_NOT_FOUND	= 9;
    public static final int PATCHADD_NOT_ENOUGH_SPACE	= 18;
    public static final int PATCHADD_UNPOPULATED_KEYSTORE	= 41;
    public static final int PATCHADD_UNKNOWN_FAILURE	= 49;
    public static final int NON_SUPPORTED_TARGET_FORMAT	= 50;
    public static final int PATCH_INSTALLER_CLASS_NOT_FOUND	= 51;
    public static final int CANT_LOAD_PATCH_INSTALLER_CLASS	= 52;
    public static final int CANT_INSTANTIATE_PATCH_INSTALLER	= 53;
    public static final int PATCH_SOURCE_NOT_EXIST	= 54;
    public static final int WRONG_CLASS	= 55;
    public static final int FAILED_TO_INSTALL	= 56;
    public static final int PATCH_INSTALL_INTERRUPTED	= 57;
    
 
    public PatchInstallFailedException(String message)
    {
	this(NO_REASON_CODE, message);
    }
    
    public PatchInstallFailedException(int reason)
    {
	this(reason, "");
    }

    public PatchInstallFailedException(int reason, String message)
    {
        super(message);
	reasonCode = reason;
    }
	
    public int getReasonCode()
    {
	return(reasonCode);
    }    
}
