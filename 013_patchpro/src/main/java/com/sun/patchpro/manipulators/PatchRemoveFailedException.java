/*
 * Attaches a numeric reason code to a patch-removal failure, so callers can branch on the cause
 * rather than parse the message. Both one-argument constructors go through the two-argument one,
 * defaulting the code to NO_REASON_CODE (0) or the message to an empty string.
 */
package com.sun.patchpro.manipulators;

public class PatchRemoveFailedException extends RemoveFailedException {

	/**
	 * This field hides the parent's reasonCode; super(message) leaves the parent's copy at zero,
	 * so getReasonCode here returns this field instead.
	 */
	int reasonCode;

	public static final int NO_REASON_CODE = 0;
	public static final int PATCHRM_USAGE_ERROR = 1;		// usage error
	public static final int PATCHRM_PATCH_NOT_APPLIED = 2;	// patch not installed
	public static final int PATCHRM_NON_ROOT_UID = 3;		// non-root attempt
	public static final int PATCHRM_NO_BACKOUT_DATA = 4;	// non-null exit from remove_inst
	public static final int PATCHRM_PKGADD_FAILED = 5;		// eg removal blocked by subsequent patch
	public static final int PATCHRM_PKGADD_NOT_FOUND = 9;	// non-SunOS

	public static final int PATCH_REMOVER_CLASS_NOT_FOUND = 51;
	public static final int CANT_LOAD_PATCH_REMOVER_CLASS = 52;
	public static final int CANT_INSTANTIATE_PATCH_REMOVER = 53;
	public static final int WRONG_CLASS = 55;
	public static final int FAILED_TO_BACKOUT = 56;
	public static final int PATCH_REMOVE_INTERRUPTED = 57;

	public PatchRemoveFailedException (String message) {

		this(NO_REASON_CODE, message);
	}

	public PatchRemoveFailedException (int reasonCode) {

		this(reasonCode, "");
	}

	public PatchRemoveFailedException (int reasonCode, String message) {

		super(message);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {

		return(reasonCode);
	}
}
