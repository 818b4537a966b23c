package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * Thrown when the entitlement file cannot be downloaded.
 */
public class DownloadEntitlementFileException extends PatchProException {

    /**
     * Message-only form of PatchProException; no key, remedy or severity is set here.
     */
    public DownloadEntitlementFileException(String message) {
        super(message);
    }
}
