/*
 * Holds string constants that mark where each program stage starts and ends and that name each
 * stage's outcome. Each stage block pairs a "STATUS <STAGE> BEGIN" tag and a "STATUS <STAGE> END"
 * tag with result codes, each written as the stage word, a dot and a number. Across stages the
 * same numbers recur for the same kind of result: 0 for success, 253 for cancellation, 254 for
 * pending and 255 for a generic error, wherever a stage defines them. All values are literal
 * compile-time constants, so Java inlines them into the classes that use them, and changing one
 * means recompiling those classes.
 */
package com.sun.patchpro.util;

/*
 * Status tags and result codes for each program stage.
 */
public class TaggedStatusMessages {
    /*
     * Analyze
     */
    public static final String STATUS_ANALYZE_BEGIN = "STATUS ANALYZE BEGIN";
    /**
     * In every block the stage word in the tags is spelled the same as the prefix of that block's
     * codes, here ANALYZE.
     */
    public static final String STATUS_ANALYZE_END = "STATUS ANALYZE END";

	/**
	 * In ANALYZE, the codes from 1 to 5 are numbered one after another and cover entitlement and
	 * patch-server failures.
	 */
	public static final String ANALYZE_CODE_SUCCESS = "ANALYZE.0";
	public static final String ANALYZE_CODE_ENTITLEMENT_SERVER_NOT_AVAILABLE = "ANALYZE.1";
	public static final String ANALYZE_CODE_PATCH_SERVER_PROXY_ERROR = "ANALYZE.2";
	public static final String ANALYZE_CODE_ENTITLEMENT_RESOURCE_NOT_LOCATED = "ANALYZE.3";
	public static final String ANALYZE_CODE_ENTITLEMENT_INFORMATION_INACCESSIBLE = "ANALYZE.4";
	public static final String ANALYZE_CODE_PATCH_ENTITLEMENT_DENIED = "ANALYZE.5";

    /**
     * The CCR codes take 6 to 12 and the next code takes 13, so every ANALYZE value is distinct
     * and a new one has to avoid all of them, including 253 and 255.
     */
    public static final String ANALYZE_CODE_CCR_PROPERTY_NOT_DEFINED = "ANALYZE.6";
    public static final String ANALYZE_CODE_CCR_PROPERTY_NOT_SPECIFIED = "ANALYZE.7";
    public static final String ANALYZE_CODE_CCR_ERROR_LOCKED = "ANALYZE.8";
    public static final String ANALYZE_CODE_CCR_ERROR_INVALID_PARAMETER = "ANALYZE.9";
    public static final String ANALYZE_CODE_CCR_ERROR_IO = "ANALYZE.10";
    public static final String ANALYZE_CODE_CCR_ERROR_PRIVILEGED_ACCESS_DENIED = "ANALYZE.11";
    public static final String ANALYZE_CODE_CCR_ERROR_GENERIC = "ANALYZE.12";

	public static final String ANALYZE_CODE_SERVER_NOT_RESPONDING = "ANALYZE.13";

	/**
	 * The cancelled number 253 is the same in ANALYZE, INSTALL, REMOVE and DOWNLOAD_PATCH.
	 */
	public static final String ANALYZE_CODE_CANCELLED = "ANALYZE.253";

	/**
	 * The generic error number 255 is shared by six stages, ANALYZE through DOWNLOAD_DETECTORS.
	 */
	public static final String ANALYZE_CODE_GENERIC_ERROR = "ANALYZE.255";

    /*
     * Install
     */
    public static final String STATUS_INSTALL_BEGIN = "STATUS INSTALL BEGIN";
    public static final String STATUS_INSTALL_END = "STATUS INSTALL END";

	public static final String INSTALL_CODE_SUCCESS = "INSTALL.0";

    /**
     * The INSTALL numbers leave gaps: they run from 1 to 5 and then jump to 9 and 18.
     */
    public static final String INSTALL_CODE_USAGE_ERROR = "INSTALL.1";

    public static final String INSTALL_CODE_PATCH_ALREADY_APPLIED = "INSTALL.2";
	public static final String INSTALL_CODE_NON_ROOT_UID = "INSTALL.3";
	public static final String INSTALL_CODE_SAVES_FILES_FAILED = "INSTALL.4";
    public static final String INSTALL_CODE_PKGADD_FAILED = "INSTALL.5";
    public static final String INSTALL_CODE_PKGADD_NOT_FOUND = "INSTALL.9";

    public static final String INSTALL_CODE_NOT_ENOUGH_SPACE = "INSTALL.18";

    /**
     * REBOOT and MANUAL hold the same string, "INSTALL.252", so equals() gives the same result for
     * both, and a string switch cannot list both as case labels because Java rejects duplicate
     * case labels.
     */
    public static final String INSTALL_CODE_REBOOT = "INSTALL.252";
    public static final String INSTALL_CODE_MANUAL = "INSTALL.252";
    public static final String INSTALL_CODE_CANCELLED = "INSTALL.253";
    /**
     * The pending number 254 is defined only here and in REMOVE.
     */
    public static final String INSTALL_CODE_PENDING = "INSTALL.254";
    public static final String INSTALL_CODE_GENERIC_ERROR = "INSTALL.255";

    /*
     * Remove
     */
    public static final String STATUS_REMOVE_BEGIN = "STATUS REMOVE BEGIN";
    public static final String STATUS_REMOVE_END = "STATUS REMOVE END";

	public static final String REMOVE_CODE_SUCCESS = "REMOVE.0";
    /**
     * REMOVE has no failure codes of its own and keeps only the shared 0, 253, 254 and 255.
     */
    public static final String REMOVE_CODE_CANCELLED = "REMOVE.253";
    public static final String REMOVE_CODE_PENDING = "REMOVE.254";
    public static final String REMOVE_CODE_GENERIC_ERROR = "REMOVE.255";

    /*
     * Download Patch
     */
    public static final String STATUS_DOWNLOAD_PATCH_BEGIN = "STATUS DOWNLOAD_PATCH BEGIN";
    public static final String STATUS_DOWNLOAD_PATCH_END = "STATUS DOWNLOAD_PATCH END";

	public static final String DOWNLOAD_PATCH_CODE_SUCCESS = "DOWNLOAD_PATCH.0";

    /**
     * The DOWNLOAD_PATCH failure codes run from 1 to 6 with no gaps.
     */
    public static final String DOWNLOAD_PATCH_CODE_PATCH_NOT_FOUND = "DOWNLOAD_PATCH.1";
    public static final String DOWNLOAD_PATCH_CODE_MALFORMED_PATCH_STRING = "DOWNLOAD_PATCH.2";
	public static final String DOWNLOAD_PATCH_CODE_FAILED_TO_VALIDATE = "DOWNLOAD_PATCH.3";
	public static final String DOWNLOAD_PATCH_CODE_UNKNOWN_HTTP_RESPONSE_CODE = "DOWNLOAD_PATCH.4";
	public static final String DOWNLOAD_PATCH_CODE_BAD_CERT = "DOWNLOAD_PATCH.5";
	public static final String DOWNLOAD_PATCH_CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE = "DOWNLOAD_PATCH.6";

    public static final String DOWNLOAD_PATCH_CODE_CANCELLED = "DOWNLOAD_PATCH.253";
    public static final String DOWNLOAD_PATCH_CODE_GENERIC_ERROR = "DOWNLOAD_PATCH.255";

    /*
     * Download Patch DB
     */
    public static final String STATUS_DOWNLOAD_PATCHDB_BEGIN = "STATUS DOWNLOAD_PATCHDB BEGIN";
    public static final String STATUS_DOWNLOAD_PATCHDB_END = "STATUS DOWNLOAD_PATCHDB END";

    public static final String DOWNLOAD_PATCHDB_CODE_SUCCESS = "DOWNLOAD_PATCHDB.0";

	/**
	 * DOWNLOAD_PATCHDB has two codes of its own, 1 and 2, besides success and the generic error.
	 */
	public static final String DOWNLOAD_PATCHDB_CODE_UNAVAILABLE = "DOWNLOAD_PATCHDB.1";
	public static final String DOWNLOAD_PATCHDB_CODE_INTERRUPTED = "DOWNLOAD_PATCHDB.2";

    public static final String DOWNLOAD_PATCHDB_CODE_GENERIC_ERROR = "DOWNLOAD_PATCHDB.255";

    /*
     * Download Detectors
     */
    public static final String STATUS_DOWNLOAD_DETECTORS_BEGIN = "STATUS DOWNLOAD_DETECTORS BEGIN";
    public static final String STATUS_DOWNLOAD_DETECTORS_END = "STATUS DOWNLOAD_DETECTORS END";

    /**
     * DOWNLOAD_DETECTORS has only two outcomes, 0 for success and 255 for the generic error.
     */
    public static final String DOWNLOAD_DETECTORS_CODE_SUCCESS = "DOWNLOAD_DETECTORS.0";

    public static final String DOWNLOAD_DETECTORS_CODE_GENERIC_ERROR = "DOWNLOAD_DETECTORS.255";

    /*
     * Patch Sequencing
     */
    public static final String STATUS_PATCH_SEQUENCER_BEGIN = "STATUS PATCH_SEQUENCER BEGIN";
    public static final String STATUS_PATCH_SEQUENCER_END = "STATUS PATCH_SEQUENCER END";

    public static final String PATCH_SEQUENCER_CODE_SUCCESS = "PATCH_SEQUENCER.0";

	/**
	 * The sequencer codes go no further than 2; this block defines no 253, 254 or 255 value.
	 */
	public static final String PATCH_SEQUENCER_CODE_EXISTS = "PATCH_SEQUENCER.1";
	public static final String PATCH_SEQUENCER_CODE_OBSOLETED = "PATCH_SEQUENCER.2";

    /*
     * Progress
     */
    public static final String STATUS_PROGRESS = "STATUS PROGRESS";
}
