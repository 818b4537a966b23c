package com.sun.patchpro.server;

/**
 * Thrown when the file system patch service provider cannot be created.
 */
public class FileSystemPatchServiceProviderException extends Exception {

    /**
     * Checked and outside the PatchProException tree; carries only a message.
     */
    public FileSystemPatchServiceProviderException(String message) {
        super(message);
    }
}
