package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * Thrown when a category, collection or database file cannot be downloaded.
 */
public class DownloadDocumentFileException extends PatchProException {

    /**
     * Message-only form of PatchProException; no key, remedy or severity is set here.
     */
    public DownloadDocumentFileException(String message) {
        super(message);
    }
}
