package com.sun.patchpro.util;

/**
 * Thrown by the install method of the Installer interface when, for any
 * reason, an Installable cannot be installed correctly.
 *
 */

public class InstallFailedException extends Exception
{
    /**
     * Standard constructor.
     *
     * @param message the reason why the exception has been thrown.
     */
    public InstallFailedException(String message)
    {
        // Only a message is carried; subclasses such as PatchInstallFailedException add detail.
        super(message);
    }
}
